package gmin.app.reservations.hr2g.free.shape;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The column of one day in the calendar grid; its children are the sub-columns of overlapping appointments.
 * weight: Y of the last touch in the column (the slot picked there).
 */
public class DayLinearLayout extends LinearLayout {
    public int day;
    public int month;
    public int year;
    /**
     * Stays -1 until a touch in the column sets it.
     */
    public float weight = -1;
    /**
     * Fixed at construction.
     */
    private final boolean active;
    private boolean daySelected = false;

    public DayLinearLayout(Activity activity, int year, int month, int day, boolean active) {
        super(activity);
        setOrientation(LinearLayout.HORIZONTAL);
        this.year = year;
        this.month = month;
        this.day = day;
        this.active = active;
    }

    /** false for a weekday that is not in the shown (working) days */
    public boolean getActive() {
        return active;
    }

    /** Marks this day as the selected day (see CalendarGridBuilder.getSelectedDay). */
    public void select() {
        daySelected = true;
    }

    public void resetSelection() {
        daySelected = false;
    }

    /**
     * Returns only this flag. View.setSelected() does not change it; only select() and
     * resetSelection() do.
     */
    @Override
    public boolean isSelected() {
        return daySelected;
    }
}
