package views;

import android.content.Context;
import android.widget.Button;

/**
 * One time-slot row of the calendar's hour column (text = the time label).
 * selected: the row picked for placing an appointment; blocked: the slot lies outside the working hours.
 */
public class HourButton extends Button {
    public int hour;
    public int minute;
    public boolean selected = false;
    public boolean blocked = false;

    public HourButton(Context context, int hour, int minute) {
        super(context);
        this.hour = hour;
        this.minute = minute;
    }
}
