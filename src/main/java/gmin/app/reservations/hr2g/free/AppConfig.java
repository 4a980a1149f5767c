package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.core.AppointmentCache;
import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.UiHelper;
import views.HourButton;

/**
 * Lays out the main calendar grid: the time-slot rows of the hour column (R.id.hours) and,
 * through CalendarGridBuilder.populateDayBar, the day headers and day columns.
 * The rows run from the working hours of the config (show_from_hour .. show_to_hour), widened to the
 * hours of the appointments in the shown days, in steps of time_slot_size minutes.
 * View changes are posted to the UI handler, in the order they are made.
 */
public class AppConfig {

    // first hour row and number of time-slot rows of the grid built last
    private static int startHour = 0;
    private static int slotCount = 0;

    public static int getStartHour() {
        return startHour;
    }

    public static int getSlotCount() {
        return slotCount;
    }

    /**
     * Rebuilds the grid for viewDays days starting at year/month/day (month 0-based).
     */
    public static void refresh(final Activity activity, DatabaseHelper dbHelper, ConfigDatabase cfgDb, Handler handler,
                               int year, int month, int day, int viewDays) {
        int timeSlot = 30;
        try {
            timeSlot = Integer.parseInt(ConfigDatabase.getConfigValue(activity, activity.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception ex) {
        }
        if (timeSlot <= 0) timeSlot = 30;

        // working hours, in minutes of the day
        int workFrom = parseMinutes(ConfigDatabase.getConfigValue(activity, activity.getString(R.string.app_cfg_param_show_from_hour)), 0);
        int workTo = parseMinutes(ConfigDatabase.getConfigValue(activity, activity.getString(R.string.app_cfg_param_show_to_hour)), 24 * 60);

        int fromHour = workFrom / 60;
        int toHour = (workTo + 59) / 60;

        // widen to the hours used by the appointments of the shown days
        int[] usedHours = AppointmentCache.queryHourRangeForDays(activity, dbHelper, year, month, day, viewDays < 1 ? 1 : viewDays);
        if (usedHours[0] != -1 && usedHours[0] < fromHour) fromHour = usedHours[0];
        if (usedHours[1] != -1 && usedHours[1] > toHour) toHour = usedHours[1];
        if (toHour < fromHour) toHour = fromHour;

        // one row per time slot, the last one at toHour:00
        int rowCount = (toHour - fromHour) * 60 / timeSlot + 1;
        startHour = fromHour;
        slotCount = rowCount;

        SharedPreferences gpSettings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float scaleDivider = gpSettings.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
        int rowHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scaleDivider);
        int paddingLeft = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft);
        int paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);

        final ArrayList<HourButton> rows = new ArrayList<HourButton>();
        for (int i = 0; i < rowCount; i++) {
            int minutes = fromHour * 60 + i * timeSlot;
            final HourButton hb = new HourButton(activity, (minutes / 60) % 24, minutes % 60);
            hb.blocked = minutes < workFrom || minutes >= workTo;

            UiHelper.applyTextStyle(activity, hb, R.style.dataForm_labelStyle);
            hb.setText(DateTimeFormats.formatClock(activity, hb.hour, hb.minute));
            hb.setContentDescription("hourBtn" + i);
            hb.setSingleLine();
            hb.setGravity(Gravity.CENTER);
            hb.setBackgroundResource(R.drawable.day_hour_selector);
            hb.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
            hb.setPadding(paddingLeft, 0, paddingRight, 0);
            hb.setTextSize(TypedValue.COMPLEX_UNIT_PX, hb.getTextSize() / scaleDivider);

            if (activity instanceof CsAppMl21Activity) {
                hb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CsAppMl21Activity) activity).selectHour(v);
                    }
                });
                hb.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((CsAppMl21Activity) activity).showHourPopup(v);
                        return true;
                    }
                });
            }
            rows.add(hb);
        }

        final LinearLayout hoursLayout = (LinearLayout) activity.findViewById(R.id.hours);
        final int rowHeightX = rowHeight;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // the date button shows the first shown day (also after a date picked in another screen)
                if (activity instanceof CsAppMl21Activity) {
                    ((CsAppMl21Activity) activity).updateDateButton();
                }
                hoursLayout.removeAllViews();
                for (HourButton hb : rows) {
                    hoursLayout.addView(hb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rowHeightX));
                }
            }
        });

        CalendarGridBuilder.populateDayBar(activity, dbHelper, cfgDb, handler, year, month, day, rowCount);
    }

    /**
     * Shows the grid from the tapped day on (the day the activity has just been set to).
     */
    public static void loadDayView(CsAppMl21Activity activity, DatabaseHelper dbHelper, ConfigDatabase cfgDb, Handler handler,
                                   int year, int month, int day, int viewDays) {
        refresh(activity, dbHelper, cfgDb, handler, year, month, day, viewDays);
    }

    // "HH:MM" -> minutes of the day
    private static int parseMinutes(String time, int defaultValue) {
        try {
            String[] parts = time.split(":");
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
