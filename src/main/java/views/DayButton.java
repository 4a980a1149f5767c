/*
 * A calendar day-header button that keeps the date it stands for, its weekday and two flags as
 * public fields, which callers read and change directly.
 */
package views;

import android.app.Activity;
import android.widget.Button;

/**
 * Day header button of a calendar column.
 */
public class DayButton extends Button {
    public int day;
    public int month;
    public int year;
    public int dayOfWeek;
    public boolean active;
    public boolean today;

    /**
     * Copies each argument into its field unchanged and sets no text on the button.
     */
    public DayButton(Activity activity, int year, int month, int day, int dayOfWeek, boolean active, boolean today) {
        super(activity);
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayOfWeek = dayOfWeek;
        this.active = active;
        this.today = today;
    }
}
