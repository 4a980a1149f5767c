/*
 * Draws one selected day's appointments into a single bitmap and returns it as the only row of a
 * home-screen widget list. refresh(), called from onCreate and onDataSetChanged, resets slots to
 * one entry, so getCount reports one row and the host calls getViewAt for it. getViewAt reads the
 * servant groups and that day's appointments and works out the time window they cover. It then
 * paints time labels down the left edge, a frame, and one gradient bubble per appointment with
 * optional reminder icons and a shortened label. fillGroupColors supplies each bubble's colours
 * and resolveLabel its text, and the DatabaseHelper opened in getViewAt is closed before each
 * return.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.wdg.MyAppWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.core.ConfigDatabase;
import app.core.ServantDao;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.PendingRow;
import app.core.DateTimeFormats;

/**
 * Lays out the whole day geometrically from the widget size, the configured slot length in minutes
 * and the pixel height of one slot row.
 */
public class AppointmentListFactory implements RemoteViewsService.RemoteViewsFactory {

    /* ============================================================
       Constants
       ============================================================ */

    private static final int MAX_DRAW_CALLS_PER_ROW = 350;
    /**
     * Upper bound on passes of the label-shortening loop. Each pass removes two characters, so
     * 1000 passes cover labels of up to about 2000 characters.
     */
    private static final int MAX_TEXT_LOOP_ITERATIONS = 1000;

    /**
     * Multiplier of the slot row height that gives imgWidth, the width of the bell icon box. With
     * a 60 px row it gives (int) 28.8 = 28 px.
     */
    private static final double SMS_ICON_ASPECT = 0.48;
    /**
     * Multiplier of the slot row height that gives imgHeight. That is the bell box height and both
     * sides of the square SMS box, e.g. (int) 24.6 = 24 px for a 60 px row.
     */
    private static final double BELL_ICON_ASPECT = 0.41;

    /**
     * Pixel y of the frame's top edge, set a little below zero so the 1 px stroke is not cut off
     * at the bitmap top.
     */
    private static final float BUBBLE_LINE_TOP_Y = 1.9f;
    /**
     * Pixels by which the frame's right edge sits inside the widget width.
     */
    private static final float BUBBLE_CONTENT_SHRINK = 2f;

    /**
     * Stop positions for the three bubble gradient colours: top, 38% of the height, and bottom.
     * fillGroupColors sets the last two colours equal, so each bubble fades over its top 38% and
     * is solid below.
     */
    private static final float[] GRADIENT_POSITIONS = { 0.0f, 0.38f, 1.0f };

    /* ============================================================
       Fields
       ============================================================ */

    private Context context = null;
    /**
     * Backing list for getCount. After every refresh it holds exactly one element, which makes the
     * widget list one row tall.
     */
    private List<Integer> slots = new ArrayList<>();

    /* ============================================================
       Lifecycle
       ============================================================ */

    public AppointmentListFactory(final Context context,
                                  final Intent intent) {
        // Kept for resource, configuration and database access in every later call.
        this.context = context;
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /* ============================================================
       Helper Methods
       ============================================================ */

    private void initSlots(final Context context) {
        // Clears slots and adds a single 0, so repeated refreshes never grow the list beyond one
        // entry.
        List<Integer> timeSlots = new ArrayList<>();
        timeSlots.clear();
        slots.clear();
        timeSlots.add(0, 0);
        slots.addAll(timeSlots);
    }

    /**
     * Row layout with nothing set on it. It is used when there are no groups, when the drawing
     * area is smaller than one row, or when the bitmap cannot be created.
     */
    private RemoteViews createEmptyView() {
        RemoteViews rv = new RemoteViews(
                context.getPackageName(), R.layout.app_widget_row);
        return rv;
    }

    /**
     * Builds comma-separated names from a person id list string.
     */
    private static String buildPersonNames(final Context ctx,
                                           final DatabaseHelper db,
                                           final String tc_rsv_persons_list) {

        String program = "";
        String personNames = "";

        // Each parsed id is looked up separately, and ids with no name values are skipped. Names
        // are joined as "surname firstname" with ", " between people. For example, (Smith, Anna)
        // then (Lee, empty) gives "Smith Anna, Lee": the space is added only when both parts are
        // present.
        ArrayList<Long> lst = AppointmentRepository.parseIdList(tc_rsv_persons_list);

        if (lst.size() > 0) {
            for (Long item : lst) {
                ContentValues cvn = CustomerTable.loadNameValues(item, ctx, db);
                if (cvn == null)
                    continue;

                // comma separator
                if (personNames.length() > 0)
                    personNames = personNames + ", ";

                // surname
                if (cvn.getAsString(ctx.getString(R.string.tc_user_surname)).length() > 0) {
                    program = cvn.getAsString(ctx.getString(R.string.tc_user_surname));
                    personNames = personNames + program;
                    if (cvn.getAsString(ctx.getString(R.string.tc_user_name)).length() > 0) {
                        program = " ";
                        personNames = personNames + program;
                    }
                }

                // first name
                if (cvn.getAsString(ctx.getString(R.string.tc_user_name)).length() > 0) {
                    program = cvn.getAsString(ctx.getString(R.string.tc_user_name));
                    personNames = personNames + program;
                }
            }
        }

        return personNames;
    }

    /**
     * Resolves the appointment label according to configuration.
     */
    private String resolveLabel(final Context ctx,
                                final DatabaseHelper db,
                                final long id,
                                String tc_rsv_title,
                                final String tc_rsv_persons_list,
                                final String servantName) {

        // The configured label mode is parsed as an int, so a non-numeric value throws
        // NumberFormatException to the caller. In title mode an empty title falls back to the
        // person names, then to servantName. In name mode the person names are used, else
        // servantName. Any other mode uses servantName directly.
        int tmp = Integer.parseInt(
                ConfigDatabase.getConfigValue(
                        ctx, ctx.getString(R.string.app_cfg_param_use_as_label)));

        String program = servantName;

        if (tmp == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            if (tc_rsv_title.length() == 0)
                tc_rsv_title = buildPersonNames(ctx, db, tc_rsv_persons_list);

            if (tc_rsv_title.length() != 0)
                program = tc_rsv_title;

        } else if (tmp == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            tc_rsv_title = buildPersonNames(ctx, db, tc_rsv_persons_list);

            if (tc_rsv_title.length() != 0)
                program = tc_rsv_title;
            else
                program = servantName;
        }

        // servantName comes from a map lookup and may be null; it is turned into "" so the caller
        // can measure and draw the result.
        if (program == null)
            program = "";

        return program;
    }

    /**
     * Fills bubble gradient colors for a servant group.
     */
    private void fillGroupColors(final int[] gradientColors, final int constantId) {

        // Matches constantId against the fifteen SERVANTn_CONST_ID resources in order. It writes
        // that group's highlight colour into slot 0 and its low colour into slots 1 and 2. When
        // nothing matches, the array is left as it was, so in getViewAt the bubble keeps the
        // previous bubble's colours, or all zeros (transparent) for the first one.
        if (constantId == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group1_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group1_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group1_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group2_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group2_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group2_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group3_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group3_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group3_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group4_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group4_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group4_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group5_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group5_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group5_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group6_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group6_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group6_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group7_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group7_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group7_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group8_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group8_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group8_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group9_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group9_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group9_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group10_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group10_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group10_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group11_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group11_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group11_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group12_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group12_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group12_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group13_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group13_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group13_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group14_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group14_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group14_lColor);
        } else if (constantId == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
            gradientColors[0] = context.getResources().getColor(R.color.cu_group15_hColor);
            gradientColors[1] = context.getResources().getColor(R.color.cu_group15_lColor);
            gradientColors[2] = context.getResources().getColor(R.color.cu_group15_lColor);
        }
    }

    /**
     * Only rebuilds the slot list. All database reading and drawing happen later in getViewAt.
     */
    private void refresh() {
        initSlots(context);
    }

    /* ============================================================
       RemoteViewsFactory overrides
       ============================================================ */

    @Override
    public int getCount() {
        // Returns one after any refresh, because initSlots leaves a single entry.
        return slots.size();
    }

    @Override
    public long getItemId(final int position) {
        // Uses the position as the id. hasStableIds reports false, so the host does not rely on
        // these ids across data changes.
        return (long) position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view while getViewAt runs.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // Bold is used for the time label of the first slot at or after now when today is shown;
        // all other labels use normal.
        Typeface tfBold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        Typeface tfNormal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        RemoteViews rv = null;
        // w and h are the widget's pixel size. widgetTimeLineH is the height of one slot row, and
        // ButtonSpace is both the gap left under each bubble and the inset of its icons.
        int w = MyAppWidgetProvider.getWidgetWidth(this.context);
        int h = MyAppWidgetProvider.getWidgetHeight(this.context);
        int widgetTimeLineH = this.context.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        int ButtonSpace = this.context.getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin);
        // Slot length in minutes. It stays 30 when the configuration value is missing or not a
        // number.
        int step = 30;

        try {
            step = Integer.parseInt(ConfigDatabase.getConfigValue(this.context, this.context.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {
        }

        LinearLayout ln = new LinearLayout(this.context);

        //current day
        boolean todayIsSelected = false;
        // The current date and time are captured before cal is moved to the selected day, because
        // the same Calendar is reused below.
        Calendar cal = Calendar.getInstance();
        int cur_year = cal.get(Calendar.YEAR);
        int cur_day = cal.get(Calendar.DAY_OF_YEAR);
        int cur_h = cal.get(Calendar.HOUR_OF_DAY);
        int cur_m = cal.get(Calendar.MINUTE);

        //selected day
        cal.setTimeInMillis(MyAppWidgetProvider.getSelectedDay());
        // Today counts as selected only if both year and day-of-year match, so the same day number
        // in another year does not count.
        if (cal.get(Calendar.YEAR) == cur_year && cal.get(Calendar.DAY_OF_YEAR) == cur_day)
            todayIsSelected = true;

        // Pins the selected date to 09:00:00 and saves it as calTmpl. Restoring this template
        // before each hour and minute change keeps the date fields on the selected day.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 9);
        long calTmpl = cal.getTimeInMillis();

        // Opened once per getViewAt and closed on each branch before returning.
        DatabaseHelper dbHelper = new DatabaseHelper(this.context);

        HashMap<Long, Integer> grpMap = null;
        HashMap<Long, String> allMap = null;
        // grpMap maps a group id to the constant id used for colours. allMap maps a group id to
        // the full name used as a label fallback. If the first lookup throws, grpMap stays null
        // and the empty row is shown.
        try {
            grpMap = ServantDao.getConstIdsById(this.context, dbHelper);
            allMap = ServantDao.getFullNames(this.context, dbHelper);
        } catch (Exception e) {
            allMap = null;
        }

        // Without any groups there is nothing to colour bubbles with, so an empty row is returned.
        if (grpMap == null || grpMap.size() == 0) {
            rv = this.createEmptyView();
            dbHelper.close();
        } else {

            // cal still holds the selected date here, so these year, month and day fields pick
            // that day's appointments.
            ArrayList<PendingRow> arrayList = AppointmentRepository.getAppointmentsOnDay(
                    this.context, dbHelper,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            PendingRow item = null;

            //should we show bell or sms?
            boolean showBellImg = false;
            boolean showSmsImg = false;

            // The bounds start inverted (low at 1440, high at 0), so the first appointment sets
            // both. For example, 9:30 for 45 min plus 14:00 for 90 min gives adfTimeL 570 and
            // adfTimeH 930. End times are clamped to 1440, the last minute of the day.
            int adfTimeL = 1440;
            int adfTimeH = 0;
            int adtrephour, adtrepmin;
            //first and last min of all appointment
            for (int y = 0; y < arrayList.size(); y++) {
                item = arrayList.get(y);

                //if needed to show reminder clock
                if (item.getValues().getAsInteger(this.context.getString(R.string.tc_reminder_mode)) > -1)
                    showBellImg = true;
                // The icon flags become true as soon as any appointment has a reminder mode above
                // -1. They decide whether the icon bitmaps are decoded at all.
                if (item.getValues().getAsInteger(this.context.getString(R.string.tc_sms_reminder_mode)) > -1)
                    showSmsImg = true;

                adtrephour = item.getValues().getAsInteger(this.context.getString(R.string.tc_rsv_hour));
                adtrephour = (adtrephour * 60) + item.getValues().getAsInteger(this.context.getString(R.string.tc_rsv_minute));
                if (adtrephour < adfTimeL)
                    adfTimeL = adtrephour;
                adtrephour = adtrephour + item.getValues().getAsInteger(this.context.getString(R.string.tc_rsv_duration));
                if(adtrephour>1440) adtrephour=1440;
                if (adtrephour > adfTimeH) adfTimeH = adtrephour;
            }

            // Splits the minute bounds into hour and minute. 570 becomes 9:30 and 930 becomes
            // 15:30.
            int minVal = adfTimeL % 60;
            int hourVal = (adfTimeL / 60);

            int maxval = adfTimeH % 60;
            int maxhour = adfTimeH / 60;

            // An empty day leaves the bounds at 1440 and 0, so a default window is built instead.
            // It starts at the configured show-from hour (the text before ':') and spans six
            // slots. For example, "08:00" with step 30 gives 180 minutes, so the window is 8:00 to
            // 11:00. Any parse failure falls back to 10:00 to 18:00.
            if (arrayList.size() == 0) {
                try {
                    hourVal = Integer.parseInt(ConfigDatabase.getConfigValue(this.context, this.context.getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
                    minVal = 0;

                    maxhour = step * 6;
                    maxval = maxhour % 60;
                    maxhour = maxhour / 60;
                    maxhour = maxhour + hourVal;

                } catch (Exception e) {
                    hourVal = 10;
                    minVal = 0;
                    maxhour = 18;
                    maxval = 0;
                }
            }

            // tDt is the window start on the selected date. tDt1 is built from the template so its
            // date is the same day, and cal is then reset to the template.
            cal.set(Calendar.MINUTE, minVal);
            cal.set(Calendar.HOUR_OF_DAY, hourVal);
            long tDt = cal.getTimeInMillis();

            cal.setTimeInMillis(calTmpl);
            cal.set(Calendar.MINUTE, maxval);
            cal.set(Calendar.HOUR_OF_DAY, maxhour);
            long tDt1 = cal.getTimeInMillis();
            cal.setTimeInMillis(calTmpl);

            // Bitmap height is the number of whole slots times the row height, plus half a row of
            // bottom room. For example, 9:30 to 15:30 with step 30 and 60 px rows gives 12 * 60 +
            // 30 = 750.
            int tmpHeight = (int) (((tDt1 - tDt) / 60000) / step);
            tmpHeight = tmpHeight * widgetTimeLineH;
            tmpHeight = tmpHeight + (widgetTimeLineH / 2);

            // For an empty day on a widget taller than two rows, the drawing fills the widget
            // height less one and a half rows. For example, h 500 and row 60 gives 410.
            if (arrayList.size() == 0 && h > widgetTimeLineH * 2)
                tmpHeight = h - ((int) ((double) (widgetTimeLineH) * 1.5));

            // Drawing happens only when there is room for at least one row and the row height is
            // non-zero; otherwise an empty row is returned.
            if (tmpHeight >= widgetTimeLineH && tmpHeight != 0 && widgetTimeLineH != 0) {
                // -1 as an ARGB int is opaque white, the normal colour for time labels.
                int dividerColor = -1;

                // inScaled false decodes the icons at their resource pixel size without density
                // scaling. They are later stretched into rectF boxes anyway.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;

                //helpful rectangle which contains imgs
                RectF rectF = new RectF();

                Bitmap bmpTimeClock = null;
                if (showBellImg)
                    bmpTimeClock = BitmapFactory.decodeResource(this.context.getResources(),
                            R.drawable.bell, options);

                Bitmap bmpSms = null;
                if (showSmsImg)
                    bmpSms = BitmapFactory.decodeResource(this.context.getResources(),
                            R.drawable.auto_sms_gray, options);

                // Time labels are right-aligned, so the x passed to drawText is the right edge of
                // the label column.
                Paint m2paint = new Paint();
                m2paint.setColor(Color.WHITE);
                m2paint.setStyle(Paint.Style.FILL);
                m2paint.setTextAlign(Paint.Align.RIGHT);
                m2paint.setTextSize((int) ((double) (this.context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)) * 1.0));
                m2paint.setAntiAlias(true);

                int timeTextWidth = 0;
                cal.setTimeInMillis(tDt);

                // The labels are measured in the larger bold style when today is shown, because
                // one of them will be drawn that way. The paint is restored to normal afterwards.
                if (todayIsSelected == true) {
                    m2paint.setTypeface(tfBold);
                    m2paint.setTextSize((int) ((double) (this.context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)) * 1.1));
                }

                // Walks the window one step at a time, end included, and keeps the widest
                // formatted time. That width sets the label column.
                while (cal.getTimeInMillis() <= tDt1) {
                    if (timeTextWidth < m2paint.measureText(DateTimeFormats.formatTime(this.context, cal)))
                        timeTextWidth = (int) m2paint.measureText(DateTimeFormats.formatTime(this.context, cal));
                    cal.add(Calendar.MINUTE, step);
                }

                if (todayIsSelected == true) {
                    m2paint.setTypeface(tfNormal);
                    m2paint.setTextSize((int) ((double) (this.context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)) * 1.0));
                }

                int screenEdgeLeftDiv = this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);

                // The label column width is the widest label plus padding. The frame and bubbles
                // start to the right of it.
                int screenEdgeLeft = timeTextWidth + this.context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                cal.setTimeInMillis(calTmpl);
                cal.setTimeInMillis(tDt);

                Bitmap bmpBack = null;
                Canvas cnv = null;
                // If createBitmap or the Canvas throws, for example for a width of zero or less,
                // the helper is closed and an empty row is returned.
                try {
                    bmpBack = Bitmap.createBitmap(w, tmpHeight, Bitmap.Config.ARGB_8888);
                    cnv = new Canvas(bmpBack);
                } catch (Exception e) {
                    bmpBack = null;
                    cnv = null;
                    dbHelper.close();
                    return this.createEmptyView();
                }

                // yy starts at 1 so each label's baseline sits at the bottom of its row. The loop
                // ends once the hour passes maxhour or the date rolls over to the next day.
                int curDay = cal.get(Calendar.DAY_OF_MONTH);
                int textW, ll, yy;
                boolean highlightNextHour = false;
                // time labels are drawn starting from the first row line
                for (yy = 1; cal.get(Calendar.HOUR_OF_DAY) <= maxhour && cal.get(Calendar.DAY_OF_MONTH) == curDay; yy++) {

                    // Hard cap on drawn labels for very small steps or long windows.
                    if (yy > MAX_DRAW_CALLS_PER_ROW) break;

                    //paint new color if current time is reached
                    int daytmp = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
                    if (arrayList.size() == 0) {
                        m2paint.setColor(Color.LTGRAY);
                        m2paint.setTypeface(tfNormal);
                    } else if (todayIsSelected == true && highlightNextHour == false &&
                            daytmp >= (cur_h * 60) + cur_m) {
                        m2paint.setColor(0xffaae7ff);
                        m2paint.setTypeface(tfBold);
                        m2paint.setTextSize((int) ((double) (this.context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)) * 1.1));
                        highlightNextHour = true;
                    } else {
                        m2paint.setColor(dividerColor);
                        m2paint.setTypeface(tfNormal);
                        m2paint.setTextSize((int) ((double) (this.context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)) * 1.0));
                    }

                    // On an empty day only the first three labels show times, and every later row
                    // shows "...".
                    if (arrayList.size() != 0 || yy < 4) {
                        cnv.drawText(DateTimeFormats.formatTime(this.context, cal), screenEdgeLeft, yy * widgetTimeLineH, m2paint);
                    } else {
                        cnv.drawText("...", screenEdgeLeft, yy * widgetTimeLineH, m2paint);
                    }

                    // cal.add rolls the date when passing midnight, which ends the loop through
                    // the day check.
                    cal.add(Calendar.MINUTE, step);

                }

                //draw frame around the appointment area
                Paint m1paint = new Paint();
                // A white 1 px round-joined outline is used for the frame around the bubble area.
                m1paint.setStyle(Paint.Style.STROKE);
                m1paint.setStrokeCap(Paint.Cap.ROUND);
                m1paint.setStrokeWidth(1f);
                m1paint.setColor(Color.WHITE);
                m1paint.setStrokeJoin(Paint.Join.ROUND);
                m1paint.setStrokeCap(Paint.Cap.ROUND);
                m1paint.setAntiAlias(true);

                // The frame runs from the label column plus padding to just inside the widget's
                // right edge, and from near the top to just above the bitmap bottom.
                float pa = screenEdgeLeft + screenEdgeLeftDiv;
                float pb = tmpHeight - .4f;
                float pc = w - BUBBLE_CONTENT_SHRINK;

                Path pathClip = new Path();
                pathClip.moveTo(pa, pb);
                pathClip.lineTo(pa, BUBBLE_LINE_TOP_Y);
                pathClip.lineTo(pc, BUBBLE_LINE_TOP_Y);
                pathClip.lineTo(pc, pb);
                pathClip.lineTo(pa, pb);
                pathClip.close();
                cnv.drawPath(pathClip, m1paint);

                // Used for bubble labels at 0.9 of the default text size, right-aligned. It is
                // also passed to drawBitmap for the icons.
                Paint m0paint = new Paint();
                m0paint.setColor(Color.WHITE);
                m0paint.setStyle(Paint.Style.FILL);
                m0paint.setTextAlign(Paint.Align.RIGHT);
                m0paint.setTextSize((int) ((double) (this.context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)) * 0.9));
                m0paint.setAntiAlias(true);

                // Fills each bubble. Its shader is replaced for every appointment with that
                // bubble's vertical gradient.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                int[] bubbleGradientColors = new int[3];
                float[] gradientPositions = GRADIENT_POSITIONS;

                // Bubbles sit three paddings right of the frame's left edge and 10 px left of the
                // widget edge. From here on w means this narrowed width.
                screenEdgeLeft = screenEdgeLeft + (screenEdgeLeftDiv * 3);//margin left
                w = w - 10;//right margin

                paint.setTextSize(this.context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize));
                Shader bubbleShader;
                int tmpD = 0;
                float pd = 0, pe = 0, pf = 0, pg = 0;

                // For a 60 px row, imgHeight is 24 and imgWidth is 28.
                int imgHeight = (int) (((double) widgetTimeLineH) * BELL_ICON_ASPECT);
                int imgWidth = (int) (((double) widgetTimeLineH) * SMS_ICON_ASPECT);
                for (int u = 0; u < arrayList.size(); u++) {

                    // Colours come from the appointment's group constant id, via grpMap and
                    // fillGroupColors.
                    item = arrayList.get(u);

                    //get bubble colors
                    fillGroupColors(bubbleGradientColors, grpMap.get(item.getValues().getAsLong(this.context.getString(R.string.tc_rsv_grp_id))));

                    // Row index of the bubble: minutes after the window start divided by step,
                    // rounded down. For example, a 9:30 window start and a 14:00 appointment with
                    // step 30 give 270 / 30 = 9.
                    yy = ((item.getValues().getAsInteger(this.context.getString(R.string.tc_rsv_hour)) - hourVal) * 60) +
                            (item.getValues().getAsInteger(this.context.getString(R.string.tc_rsv_minute)) - minVal);
                    yy = (yy / step);
                    // The start minute plus the duration gives the end minute. If it passes
                    // midnight, the duration is trimmed to end at 1440. For example, 23:00 for 120
                    // min ends at 1500, 60 over, so the duration becomes 60.
                    adtrephour = (item.getValues().getAsInteger(this.context.getString(R.string.tc_rsv_hour))) * 60 +
                            item.getValues().getAsInteger(this.context.getString(R.string.tc_rsv_minute));
                    adfTimeL = item.getValues().getAsInteger(this.context.getString(R.string.tc_rsv_duration));
                    adfTimeH = adtrephour + adfTimeL;
                    if (adfTimeH > 1440) {
                        adfTimeH = adfTimeH - 1440;
                        adfTimeL = adfTimeL - adfTimeH;
                        if (adfTimeL < 0) adfTimeL = 0;
                    }

                    //draw background item
                    pa = screenEdgeLeft;
                    // Bubble top is the row start plus a third of a row. The bottom adds the
                    // duration converted to rows, less ButtonSpace. For example, row 9, 60 px
                    // rows, 90 min, step 30 and ButtonSpace 4 give top 560 and bottom 736. pf and
                    // pg keep the bottom and top for centring the text.
                    pb = yy * widgetTimeLineH + (widgetTimeLineH / 3);
                    pd = pb + ((adfTimeL * widgetTimeLineH) / step) - ButtonSpace;
                    pe = w;
                    pf = pd;
                    pg = pb;
                    // The gradient runs straight down from the bubble top to its bottom. Colours
                    // outside that range are clamped.
                    bubbleShader = new LinearGradient(pa/*x1*/, pb/*y1*/, pa/*x2*/, pd/*y2*/,
                            bubbleGradientColors, gradientPositions, Shader.TileMode.CLAMP);
                    paint.setShader(bubbleShader);
                    pathClip = new Path();
                    pathClip.moveTo(pa, pd);
                    pathClip.lineTo(pa, pb);
                    pathClip.lineTo(pe, pb);
                    pathClip.lineTo(pe, pd);
                    pathClip.lineTo(pa, pd);
                    pathClip.close();
                    cnv.drawPath(pathClip, paint);

                    // The icon inset equals ButtonSpace. The bell box is placed at the bubble's
                    // top-left, imgWidth wide and imgHeight tall.
                    ll = ButtonSpace * 1;//TEXT_MARGIN_INSIDE_BUBBLE
                    pa = screenEdgeLeft + ll;
                    pb = pg + ll;
                    pc = pa + imgWidth;
                    pd = pb + imgHeight;

                    //bell reminder image
                    if (showBellImg && item.getValues().getAsInteger(this.context.getString(R.string.tc_reminder_mode)) > -1) {
                        if (bmpTimeClock != null) {
                            try {
                                rectF.set(pa, pb, pc, pd);
                                cnv.drawBitmap(bmpTimeClock, null, rectF, m0paint);
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The SMS box is a square of side imgHeight, placed one inset further right
                    // and below the bell box with a double inset gap.
                    pa = pa + ll;
                    pb = pb + imgHeight + (ll * 2);
                    pd = pb + imgHeight;
                    pc = pa + imgHeight;

                    //sms reminder image
                    if (showSmsImg && item.getValues().getAsInteger(this.context.getString(R.string.tc_sms_reminder_mode)) > -1) {
                        if (bmpSms != null) {
                            try {
                                rectF.set(pa, pb, pc, pd);
                                cnv.drawBitmap(bmpSms, null, rectF, m0paint);
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Text room is the bubble width less one row height, and less imgHeight more
                    // when either icon is present. Negative results are raised to zero.
                    tmpD = w - screenEdgeLeft;

                    //decide max text width by defining scren edges
                    ll = widgetTimeLineH * 1;
                    textW = tmpD - ll;
                    if (item.getValues().getAsInteger(this.context.getString(R.string.tc_reminder_mode)) > -1 ||
                            item.getValues().getAsInteger(this.context.getString(R.string.tc_sms_reminder_mode)) > -1) {
                        //two extra imgs will occupy space at left edge
                        textW = (tmpD - imgHeight) - ll;
                    }

                    if (textW < 0) textW = 0;

                    // The group's full name from allMap is the fallback text when the configured
                    // title or person names are empty.
                    String msg = resolveLabel(this.context, dbHelper, item.getId(),
                            item.getValues().getAsString(this.context.getString(R.string.tc_rsv_title)),
                            item.getValues().getAsString(this.context.getString(R.string.tc_rsv_persons_list)),
                            allMap.get(item.getValues().getAsLong(this.context.getString(R.string.tc_rsv_grp_id))));

                    //we are going to truncate text to fit width of each appointment
                    //trancate text until fit
                    tmpD = (int) m0paint.measureText(msg);//text length
                    // Removes two characters per pass until the measured width fits textW. Strings
                    // under three characters become empty. "..." is added after the loop, so the
                    // drawn text can be wider than textW by the ellipsis.
                    boolean txtCut = false;
                    for (int d = 0; tmpD > textW && d < MAX_TEXT_LOOP_ITERATIONS; d++) {
                        if (msg.length() < 3) msg = "";
                        else msg = msg.substring(0, (msg.length() - 2));
                        tmpD = (int) m0paint.measureText(msg);//text length
                        txtCut = true;
                    }
                    //if text becomes trancated, draw "..."
                    if (txtCut == true) msg = msg + "...";

                    //draw
                    if (item.getValues().getAsInteger(this.context.getString(R.string.tc_reminder_mode)) > -1 ||
                            item.getValues().getAsInteger(this.context.getString(R.string.tc_sms_reminder_mode)) > -1) {
                        // Because the paint is right-aligned, x = left + half the free space +
                        // half the text width centres the text. With icons, the free space starts
                        // 2 * imgHeight right of the bubble edge. For example, left 100, w 400,
                        // text 60 gives 100 + 150 + 30 = 280. The baseline is the bubble's
                        // vertical middle plus half the text size.
                        yy = screenEdgeLeft + (imgHeight * 2);
                        yy = yy + ((w - yy) / 2) + (tmpD / 2);
                        //draw HORIZONTALLY RIGHT
                        pb = pg + ((int) (pf - pg) / 2) + (m0paint.getTextSize() / 2);
                        cnv.drawText(msg, yy, pb, m0paint);

                    } else {
                        // Without icons the text is centred across the whole bubble, shifted right
                        // by one padding.
                        yy = screenEdgeLeft + ((w - screenEdgeLeft) / 2) + (tmpD / 2) + screenEdgeLeftDiv;
                        //draw HORIZONTALLY RIGHT
                        pb = pg + ((int) (pf - pg) / 2) + (m0paint.getTextSize() / 2);
                        cnv.drawText(msg, yy, pb, m0paint);
                    }

                }

                // All database reads for this row are finished, so the helper is closed before the
                // RemoteViews is built.
                dbHelper.close();

                item = null;
                // Hides the image view, sets the bitmap and shows it again, all on the row layout.
                rv = new RemoteViews(this.context.getPackageName(), R.layout.app_widget_row);
                rv.setViewVisibility(R.id.widget_row_image, View.GONE);
                rv.setImageViewBitmap(R.id.widget_row_image, bmpBack);
                rv.setViewVisibility(R.id.widget_row_image, View.VISIBLE);

                // The fill-in intent carries the row position as an extra. The host merges it into
                // the click template intent that the widget provider sets for the list.
                Bundle extras = new Bundle();
                extras.putInt("132", position);
                arrayList = null;
                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.widget_row_image, fillInIntent);

            }//end if(tmpHeight>=widgetTimeLineH && tmpHeight!=0 && widgetTimeLineH!=0)
            else {
                // The drawing area is smaller than one row, so an empty row is returned.
                rv = this.createEmptyView();
                dbHelper.close();
            }

        }

        return (rv);
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same app_widget_row layout.
        return (1);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are reported as not stable.
        return (false);
    }

    @Override
    public void onCreate() {
        // The slot list must exist before the host's first getCount.
        refresh();
    }

    @Override
    public void onDataSetChanged() {
        // The host calls this before re-querying rows, so the single slot is reset and getViewAt
        // redraws with fresh data.
        refresh();
    }

    @Override
    public void onDestroy() {
        // Releases the slot list when the host tears down the factory.
        slots.clear();
    }

}
