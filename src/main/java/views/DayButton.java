package views;

import android.app.Activity;
import android.widget.Button;

/**
 * Day header button of a calendar column.
 * The grid builder passes (YEAR, MONTH, DAY_OF_MONTH) and reads the fields back in that order as
 * (day, month, year): so `day` holds the year and `year` the day of the month.
 */
public class DayButton extends Button {
    public int day;
    public int month;
    public int year;
    public int dayOfWeek;
    public boolean active;
    public boolean today;

    public DayButton(Activity activity, int day, int month, int year, int dayOfWeek, boolean active, boolean today) {
        super(activity);
        this.day = day;
        this.month = month;
        this.year = year;
        this.dayOfWeek = dayOfWeek;
        this.active = active;
        this.today = today;
    }
}
