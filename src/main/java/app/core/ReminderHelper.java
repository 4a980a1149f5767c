package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.ui.StyledDialog;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

/**
 * Shared business logic for reminder time calculations and the reminder picker dialog.
 */
public class ReminderHelper {

    /**
     * Calculate the absolute time in millis for a reminder option relative to the
     * reservation's date+time.
     * Option codes: 1..6 = 5m, 15m, 30m, 1h, 2h, 4h before; 7..10 = day before at 8, 11, 16, 19 o'clock.
     * @param reminderOption reminder option code (-1 = no reminder)
     * @param reservationDateTime the reservation date and time in millis
     * @return the reminder trigger time in millis, or -1 for no reminder
     */
    public static long getReminderTime(int reminderOption, long reservationDateTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(reservationDateTime);
        cal.set(Calendar.SECOND, 0);

        switch (reminderOption) {
            case 1:   cal.add(Calendar.MINUTE, -5);   break;
            case 2:   cal.add(Calendar.MINUTE, -15);  break;
            case 3:   cal.add(Calendar.MINUTE, -30);  break;
            case 4:   cal.add(Calendar.MINUTE, -60);  break;
            case 5:   cal.add(Calendar.MINUTE, -120); break;
            case 6:   cal.add(Calendar.MINUTE, -240); break;
            case 7:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                cal.set(Calendar.HOUR_OF_DAY, 8);
                cal.set(Calendar.MINUTE, 0);
                break;
            case 8:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                cal.set(Calendar.HOUR_OF_DAY, 11);
                cal.set(Calendar.MINUTE, 0);
                break;
            case 9:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                cal.set(Calendar.HOUR_OF_DAY, 16);
                cal.set(Calendar.MINUTE, 0);
                break;
            case 10:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                cal.set(Calendar.HOUR_OF_DAY, 19);
                cal.set(Calendar.MINUTE, 0);
                break;
        }

        if (reminderOption == -1)
            return -1;
        else
            return cal.getTimeInMillis();
    }

    /**
     * Returns the localized label for a reminder option code.
     * @param typeOfReminder reminder option code (-1 = no reminder)
     * @return the label string, or empty string for unknown types
     */
    public static String getReminderLabel(Context ctx, int typeOfReminder) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);

        switch (typeOfReminder) {
        case -1:  return ctx.getString(R.string.text_No);
        case 1:   return "5 " + ctx.getString(R.string.text_unit_minutes);
        case 2:   return "15 " + ctx.getString(R.string.text_unit_minutes);
        case 3:   return "30 " + ctx.getString(R.string.text_unit_minutes);
        case 4:   return "1 " + ctx.getString(R.string.text_unit_hours);
        case 5:   return "2 " + ctx.getString(R.string.text_unit_hours);
        case 6:   return "4 " + ctx.getString(R.string.text_unit_hours);
        case 7:
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(Calendar.HOUR_OF_DAY, 8);
            cal.set(Calendar.MINUTE, 0);
            return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                    + " " + ctx.getString(R.string.text_rmd_dayBefore);
        case 8:
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(Calendar.HOUR_OF_DAY, 11);
            cal.set(Calendar.MINUTE, 0);
            return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                    + " " + ctx.getString(R.string.text_rmd_dayBefore);
        case 9:
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(Calendar.HOUR_OF_DAY, 16);
            cal.set(Calendar.MINUTE, 0);
            return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                    + " " + ctx.getString(R.string.text_rmd_dayBefore);
        case 10:
            cal.add(Calendar.DAY_OF_MONTH, -1);
            cal.set(Calendar.HOUR_OF_DAY, 19);
            cal.set(Calendar.MINUTE, 0);
            return DateTimeFormats.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                    + " " + ctx.getString(R.string.text_rmd_dayBefore);
        }
        return "";
    }

    /**
     * Returns the clock icon resource for a reminder option, using theme attributes.
     * @param ctx context for theme attribute resolution
     * @param reminderType reminder option code
     * @return drawable resource ID
     */
    public static int getClockIconRes(Context ctx, int reminderType) {
        int res;
        switch (reminderType) {
        case 1:   res = R.attr.ic_clock2_5m_drawable;  break;
        case 2:   res = R.attr.ic_clock2_15m_drawable; break;
        case 3:   res = R.attr.ic_clock2_30m_drawable; break;
        case 4:   res = R.attr.ic_clock2_1h_drawable;  break;
        case 5:   res = R.attr.ic_clock2_2h_drawable;  break;
        case 6:   res = R.attr.ic_clock2_4h_drawable;  break;
        case 7:   res = R.attr.ic_clock2_8am_drawable; break;
        case 8:   res = R.attr.ic_clock2_11am_drawable;break;
        case 9:   res = R.attr.ic_clock2_4pm_drawable; break;
        case 10:  res = R.attr.ic_clock2_7pm_drawable; break;
        default:
            res = R.attr.ic_clock2_off_drawable;
        }
        return UiHelper.getThemeAttrResource(ctx, res);
    }

    /**
     * Converts a reminder option button view ID to a reminder option code.
     * @param optionId the view ID of the reminder option button
     * @return reminder option code, or -1 for the no-reminder button and unknown IDs
     */
    static int idToReminderCode(Context ctx, int optionId) {
        switch (optionId) {
        case R.id.btn_normd:    return -1;
        case R.id.rmd_5m:       return 1;
        case R.id.rmd_15m:      return 2;
        case R.id.rmd_30m:      return 3;
        case R.id.rmd_1h:       return 4;
        case R.id.rmd_2h:       return 5;
        case R.id.rmd_4h:       return 6;
        case R.id.rmd_1d8:      return 7;
        case R.id.rmd_1d11:     return 8;
        case R.id.rmd_1d16:     return 9;
        case R.id.rmd_1d19:     return 10;
        }
        return -1;
    }

    /**
     * Display a reminder picker dialog with buttons for each option.
     * @param activity the parent activity
     * @param title dialog title string
     * @param layoutRes layout resource for the dialog content
     * @param buttonIds array of button view IDs
     * @param callback handler to receive the result (message.arg1 = reminder code)
     */
    public static void showReminderDialog(Activity activity, String title,
            int layoutRes, final int[] buttonIds, final Handler.Callback callback) {
        final StyledDialog dlg = new StyledDialog(activity, R.style.custom_dialog_style);
        dlg.setContentView(layoutRes);
        dlg.setTitle(title);
        DateTimeFormats.applyTitleStyle(dlg);
        dlg.setCancelable(true);
        dlg.show();

        // set up clicking on any button
        for (int i = 0; i < buttonIds.length; i++) {
            final int optionId = buttonIds[i];
            Button b = (Button) dlg.findViewById(optionId);
            if (b != null) {
                b.setText(getReminderLabel(activity, idToReminderCode(activity, optionId)));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleOptionClick(view, dlg, callback);
                    }
                });
            }
        }

        ImageButton cancel = (ImageButton) dlg.findViewById(R.id.dlg_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }

    public static boolean handleOptionClick(View v, Dialog dlg,
            Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        Context ctx = v.getContext();
        Button b = (Button) v;
        message.arg1 = idToReminderCode(ctx, b.getId());
        message.obj = b.getText().toString();
        handler.sendMessage(message);
        dlg.dismiss();
        return true;
    }
}
