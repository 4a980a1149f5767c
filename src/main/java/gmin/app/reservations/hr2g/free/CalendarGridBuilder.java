/*
 * Builds the day-by-day calendar grid of a reservation screen. populateDayBar creates one header
 * DayButton and one DayLinearLayout column for each of the configured number of days, starting at
 * the given date. For each day it calls buildAppointments, which reads that day's OK-state
 * appointments from SQLite and packs them into side-by-side RelativeLayout sub-columns with grid
 * lines and an optional grey area. loadAppointmentItems runs a similar query but returns
 * AppointmentItem records with row and column positions instead of views. Most changes to attached
 * views are posted through mHandler, and the handler runs them in posting order.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.PendingRow;
import app.core.ServantDao;
import app.core.ServantRepo;
import app.core.UiHelper;
import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;
import views.AppointmentItem;
import views.DayButton;
import views.HourButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Buduje widok siatki kalendarza dla jednego lub wielu dni.
 *
 */
public class CalendarGridBuilder {
   /**
    * Numbers the "dayApptBtn" content descriptions. populateDayBar resets it to 0, so numbering
    * runs on across all days of one bar build.
    */
   static int buttonCounter = 0;
   /**
    * Passed unchanged to every AppointmentButton constructor. It is not assigned anywhere in this
    * class, so it keeps its initial value of 1 here.
    */
   static float scale = 1;

   /**
    * Dodaje poziome linie siatki do podanego kontenera.
    * Liczba linii zależy od godzin i rozmiaru kroku czasowego.
    */
   private static void addGridLines(
      Activity activity,
      Handler mHandler,
      SharedPreferences gpSettings,
      RelativeLayout column,
      int buttonWidth,
      int startHour,
      int timeSlot,
      int hours,
      int buttonLeftMargin
   ) {
      // The preference defaults to true, so grid lines are drawn when the key has never been
      // stored.
      if (gpSettings.getBoolean(activity.getString(R.string.shPref_showGridLines), true) == false) return;
      // A divider above 1 shrinks pixel sizes. For example, 2.0 halves the row height.
      float scaleDivider = gpSettings.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
      // Row height in pixels. Each line's topMargin is a multiple of it, so lines fall exactly on
      // appointment row boundaries.
      int appointmentButtonMinHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scaleDivider);

      // Number of rows between two drawn lines. 15-minute slots give 4 and 10-minute slots give 6,
      // which is one line per hour. 30-minute slots give 2, also hourly. 5-minute slots give 6,
      // one line every 30 minutes. Any other slot size gives 1, which draws a line under every
      // row.
      int gridsItemsBeforeBlank = 1;
      switch (timeSlot) {
         case 15:
            gridsItemsBeforeBlank = 4;
            break;
         case 30:
            gridsItemsBeforeBlank = 2;
            break;
         case 10:
            gridsItemsBeforeBlank = 6;
            break;
         case 5:
            gridsItemsBeforeBlank = 6;
            break;
      }

      // Starting one above the step delays the first line. With a step of 4, rows 0 to 3 are
      // skipped and the first line lands at row 4, then rows 8, 12 and so on. No line is ever
      // drawn at row 0.
      int countForBlank = gridsItemsBeforeBlank + 1;

      // hours is the number of time-slot rows (callers pass AppConfig.getSlotCount()), so i counts
      // rows, not clock hours.
      for (int i = 0; i < hours; i++) {
         if (--countForBlank > 0) continue;
         countForBlank = gridsItemsBeforeBlank;

         RelativeLayout.LayoutParams gridLineParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
         );

         // Offset from the column top. For example, with 30-minute slots and 40px rows, lines sit
         // at rows 2 and 4, which is 80px and 160px.
         gridLineParams.topMargin = i * appointmentButtonMinHeight;
         // The line is exactly one thin-border dimension tall, whatever the row height.
         gridLineParams.height = activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
         // A width of zero or less (the empty-day path passes -1) keeps MATCH_PARENT. Otherwise
         // the line spans the button plus its left margin on both sides.
         if (buttonWidth > 0) {
            gridLineParams.width = buttonLeftMargin * 2 + buttonWidth;
         }
         TextView gridLine = new TextView(activity);
         gridLine.setPadding(0, 0, 0, 0);
         // Not clickable, so the line does not consume taps that should reach the day column's
         // touch and long-click handlers.
         gridLine.setClickable(false);
         gridLine.setBackgroundColor(UiHelper.getThemeAttrColor(activity, R.attr.day_vLineSeparator_color));
         gridLine.setAlpha(0.75F);
         // Added directly rather than posted. In the callers shown, the column is still detached
         // and only gets posted into dayLayout later.
         column.addView(gridLine, gridLineParams);
      }
   }

   /**
    * Dodaje szary obszar, który wskazuje, że firma nie pracuje w danym czasie.
    * Obszar jest dodawany do podanego kontenera (kolumny).
    */
   private static void addOutOfServiceArea(
      Activity activity,
      Handler mHandler,
      RelativeLayout column,
      boolean singleColPerDay,
      int startH1,
      int startM1,
      int endH1,
      int endM1,
      int hourBtnStart,
      int timeSlot,
      int appointmentButtonMinHeight,
      int blockHieght,
      int buttonWidth,
      int buttonLeftMargin,
      int numOfSubColums,
      boolean fillParent
   ) {
      // The same preferences file, named after the package, that every method here reads
      // scaleDivider from.
      SharedPreferences gpSettings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
      float scaleDivider = gpSettings.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
      activity.getResources().getDimensionPixelSize(R.dimen.oos_date_btn_minWidth);
      // The grey colour comes from the current theme attribute, so it follows theme changes.
      int oosAreaColor = UiHelper.getThemeAttrColor(activity, R.attr.calDay_oosArea_color);

      RelativeLayout.LayoutParams oosBlockParams = new RelativeLayout.LayoutParams(
         RelativeLayout.LayoutParams.WRAP_CONTENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT
      );
      new RelativeLayout.LayoutParams(
         RelativeLayout.LayoutParams.WRAP_CONTENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT
      );

      // Side margins are zero so the block fills the same horizontal band as the grid lines.
      oosBlockParams.leftMargin = 0;
      oosBlockParams.rightMargin = 0;
      // With fillParent false the block is as wide as a button plus both side margins. With
      // fillParent true the width stays WRAP_CONTENT.
      if (fillParent == false) {
         oosBlockParams.width = buttonWidth + buttonLeftMargin * 2;
      }

      // Counts the slots between the first hour row and startH1:startM1. For example, with rows
      // starting at 8 and 30-minute slots, a start of 9:30 walks 480 → 510 → 540 → 570 and gives
      // 3. Both callers pass the start hour itself with minute 0, which gives 0.
      int oosAreaStartMinutes = (startH1 * 60 + startM1);
      int oosAreaEndMinutes = ((hourBtnStart) * 60);
      int timeRegionCount = 0;
      while (oosAreaEndMinutes < oosAreaStartMinutes) {
         oosAreaEndMinutes += timeSlot;
         ++timeRegionCount;
      }
      // The block always starts at the top of the column.
      oosBlockParams.topMargin = 0;
      oosBlockParams.height = 0;
      if (timeRegionCount > 0) {
         oosBlockParams.height = appointmentButtonMinHeight * timeRegionCount;
         if (scaleDivider != 1.0F) {
            oosBlockParams.height += (int) (activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom) * 1 / scaleDivider);
         }
      }

      // The height that reaches the view is blockHieght rows. Callers pass rowCount, so 20 rows of
      // 40px give an 800px block covering every slot of an inactive day.
      oosBlockParams.height = (int) (appointmentButtonMinHeight * 1) * blockHieght;

      // A plain coloured View with no content. Its size comes only from the layout params and the
      // minimum width.
      android.view.View oosBlock = new View(activity);
      oosBlock.setBackgroundColor(oosAreaColor);
      oosBlock.setPadding(0, 0, 0, 0);
      if (fillParent == false) {
         // Matches the minimum width to the params width so the block keeps a button's width even
         // while measured as wrap-content.
         oosBlock.setMinimumWidth(buttonWidth + buttonLeftMargin * 2);
      }

      // Added synchronously. The callers shown then post the column itself into the window.
      column.addView(oosBlock, oosBlockParams);
   }


   /**
    * Reads the configured number of day columns. Integer.parseInt throws NumberFormatException
    * when the stored value is null or not numeric.
    */
   public static int getViewDays(Activity activity, ConfigDatabase cfgDb) {

      int viewDays = Integer.parseInt(
         cfgDb.getConfigValue(
            activity,
            activity.getString(R.string.app_cfg_param_view_days)
         )
      );
      return viewDays;
   }

   /**
    * Builds a comma-separated label of "surname name" for every id in the list. Ids whose name
    * values cannot be loaded are skipped, and the result is an empty string when the list is empty
    * or every id is skipped. For example, two customers with surname/name pairs ("S1","N1") and
    * ("S2","") give "S1 N1, S2".
    */
   private static String buildPersonNames(Activity activity, DatabaseHelper dbHelper, String idLstString) {
      ArrayList<Long> ids = AppointmentRepository.parseIdList(idLstString);
      String label = "";
      int idCount = ids.size();
      if (idCount > 0) {
         for (Long id : ids) {
            ContentValues values = CustomerTable.loadNameValues(id, activity, dbHelper);
            if (values == null) {
               continue;
            }
            // The separator depends on text already being present, so an entry that produced
            // nothing does not leave a leading ", ".
            if (label.length() > 0) {
               label += ", ";
            }
            // The space is added only when both surname and name are non-empty, so a single part
            // never has a trailing blank.
            if (values.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) {
               label += values.getAsString(activity.getString(R.string.tc_user_surname));
               if (values.getAsString(activity.getString(R.string.tc_user_name)).length() > 0) {
                  label += " ";
               }
            }
            if (values.getAsString(activity.getString(R.string.tc_user_name)).length() > 0) {
               label += values.getAsString(activity.getString(R.string.tc_user_name));
            }
         }
      }
      return label;
   }

   /**
    * Zwraca Calendar z zaznaczonym aktualnie dniem w widoku dnia.
    */
   public static Calendar getSelectedDay(Activity activity) {
      // Returns the date of the selected day column, with hour set to 1 and the other time fields
      // kept from now. If no column is selected, it falls back to the first column's date. If the
      // container has no children, it returns today.
      LinearLayout columnsLayout = (LinearLayout) activity.findViewById(R.id.days_container);
      Calendar day = Calendar.getInstance();
      day.set(Calendar.HOUR_OF_DAY, 1);

      for (int n = 0; n < columnsLayout.getChildCount(); n++) {
         // The first child is always cast to DayLinearLayout without a type check, so the
         // container must start with a day column.
         if (n == 0) {
            day.set(Calendar.YEAR, ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(n)).year);
            day.set(Calendar.MONTH, ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(n)).month);
            day.set(Calendar.DAY_OF_MONTH, ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(n)).day);
         }

         // The first selected column wins and stops the scan, overriding the fallback date taken
         // from child 0.
         if (columnsLayout.getChildAt(n) instanceof gmin.app.reservations.hr2g.free.shape.DayLinearLayout && ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(n)).isSelected()) {
            day.set(Calendar.YEAR, ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(n)).year);
            day.set(Calendar.MONTH, ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(n)).month);
            day.set(Calendar.DAY_OF_MONTH, ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(n)).day);
            break;
         }
      }

      return day;
   }

   /**
    * Zaznacza na widoku godzin przycisk, który odpowiada współrzędnej Y dotknięcia w wybranym dniu.
    * @param dll - DayLinearLayout wybranego dnia
    */
   private static void updateHourSelection(Activity activity, DayLinearLayout dll, float hourButtonYCoord) {
      SharedPreferences gpSettings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
      float scaleDivider = gpSettings.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);

      LinearLayout hours = (LinearLayout) activity.findViewById(R.id.hours);

      // Row height, scaled the same way as the appointment buttons and grid lines.
      int layoutBtnHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scaleDivider);

      // With grid lines on, half a row is added before dividing, so the index is rounded to the
      // nearest row instead of down. For example, with 40px rows a tap at y=70 gives (70+20)/40 =
      // 2. Without grid lines it gives 70/40 = 1.
      if (gpSettings.getBoolean(activity.getString(R.string.shPref_showGridLines), true)) {
         hourButtonYCoord += ((int) (layoutBtnHeight / 2));
      }
      int yCoord = (int) hourButtonYCoord;
      // The index is compared with each child's position inside R.id.hours, not with a count of
      // HourButtons alone. An index past the last child leaves no hour button selected.
      int selButtonIndex = yCoord / layoutBtnHeight;

      // Every hour button is restyled on each touch, so at most one is left with the selected
      // background, bold text and 0.942 horizontal squeeze.
      for (int i = 0; i < hours.getChildCount(); i++) {
         if (hours.getChildAt(i) instanceof HourButton) {
            Button btn = (HourButton) hours.getChildAt(i);
            if (i != selButtonIndex) {
               btn.setBackgroundResource(R.drawable.day_hour_selector);
               ((HourButton) hours.getChildAt(i)).setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
               ((HourButton) hours.getChildAt(i)).selected = false;
               ((HourButton) hours.getChildAt(i)).setTypeface(null, Typeface.NORMAL);
               ((HourButton) hours.getChildAt(i)).setTextScaleX(1f);
            } else {
               btn.setBackgroundResource(R.drawable.day_selected_hour_selector);
               ((HourButton) hours.getChildAt(i)).setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textColor_sh1));
               ((HourButton) hours.getChildAt(i)).selected = true;
               ((HourButton) hours.getChildAt(i)).setTypeface(null, Typeface.BOLD);
               ((HourButton) hours.getChildAt(i)).setTextScaleX(0.942F);
            }
         }
      }

      LinearLayout headers = (LinearLayout) activity.findViewById(R.id.days_header);
      LinearLayout columns = (LinearLayout) activity.findViewById(R.id.days_container);

      // Every day column is reset first and only dll is selected after, so one touched column ends
      // up selected.
      for (int k = 0; k < columns.getChildCount(); k++) {
         if (columns.getChildAt(k) instanceof gmin.app.reservations.hr2g.free.shape.DayLinearLayout) {
            ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columns.getChildAt(k)).resetSelection();
         }
      }

      dll.select();

      /* kolorowanie przycisków w nagłówku */
      for (int i = 0; i < headers.getChildCount(); i++) {
         if (headers.getChildAt(i) instanceof DayButton) {
            if ((dll.day == ((DayButton) headers.getChildAt(i)).day) &&
               (dll.month == ((DayButton) headers.getChildAt(i)).month) &&
               (dll.year == ((DayButton) headers.getChildAt(i)).year)
               ) {
               ((Button) headers.getChildAt(i)).setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.mainCalDaysBarDayBtnSelectedTextColor));
            } else {
               if (((DayButton) headers.getChildAt(i)).today == false) {
                  ((Button) headers.getChildAt(i)).setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
               } else {
                  ((Button) headers.getChildAt(i)).setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
               }
            }
         }
      }

   }

   /**
    * Buduje widok dnia z rezerwacjami. Jeśli wybrany dzień jest nieczynny, to zaznacza go odpowiednio na szaro.
    *
    * @param activity          - instancja głównego activity
    * @param dbHelper          - instancja bazy danych
    * @param cfgDb             - instancja bazy danych z aktualnymi ustawieniami
    * @param mHandler          - handler wątku UI
    * @param artsMap           - mapa zasobów tła przycisków wg grupy
    * @param dayLayout         - DayLinearLayout wybranego dnia
    * @param year              - aktualny rok
    * @param month             - aktualny miesiąc
    * @param day               - aktualny dzień
    * @param layoutWidgetType  - rodzaj układu kalendarza
    * @param rowCount          - liczba rzędów do wyświetlenia (bloków czasowych)
    */
   public static int buildAppointments(
      Activity activity,
      DatabaseHelper dbHelper,
      ConfigDatabase cfgDb,
      Handler mHandler,
      HashMap<Long, Integer> artsMap,
      HashMap<Long, String> artsNames,
      final DayLinearLayout dayLayout,
      int year, int month, int day,
      final int layoutWidgetType,
      final int rowCount
   ) {
      // Fills dayLayout with the day's appointment buttons and returns how many sub-columns were
      // used, or 0 when the day has no matching appointment. The view clearing and the attaching
      // of sub-columns are posted, so they take effect later on the handler's thread. Everything
      // else is built on detached views during the call.
      SharedPreferences gpSettings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
      float scaleDivider = gpSettings.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
      LinearLayout.LayoutParams allDayColLayoutParams = new LinearLayout.LayoutParams(
         LinearLayout.LayoutParams.WRAP_CONTENT,
         LinearLayout.LayoutParams.MATCH_PARENT
      );

      // Every vertical position below is a multiple of this scaled row height.
      int buttonHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scaleDivider);
      int buttonLeftMargin = (int)(activity.getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft) / scaleDivider);
      // Both maps are keyed by sub-column index and always gain a key together. allDayLayouts
      // holds the sub-column view, and btnEndMinutes holds the end minute of the last button
      // placed in that sub-column.
      HashMap<Integer, RelativeLayout> allDayLayouts = new HashMap<Integer, RelativeLayout>();
      HashMap<Integer, Integer> btnEndMinutes = new HashMap<Integer, Integer>();
      // Posted before the posted addView calls further down, so the old views are cleared before
      // the new sub-columns are attached.
      mHandler.post(new Runnable() {
         @Override
         public void run() {
            dayLayout.removeAllViews();
         }
      });

      // Falls back to 30-minute slots when the stored value is missing or cannot be parsed. The
      // exception is swallowed.
      int timeSlot = 30;
      try {
         timeSlot = Integer.parseInt(
            cfgDb.getConfigValue(
               activity,
               activity.getString(R.string.app_cfg_param_time_slot_size)
            )
         );
      } catch (Exception ex) {
      }

      int hourBtnStart = AppConfig.getStartHour();

      int buttonLayoutWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) / scaleDivider);
      final String tableRsv = activity.getString(R.string.db_tbl_appointment);
      final String[] columns = {
         BaseColumns._ID,
         activity.getString(R.string.tc_rsv_year),
         activity.getString(R.string.tc_rsv_month),
         activity.getString(R.string.tc_rsv_day),
         activity.getString(R.string.tc_rsv_hour),
         activity.getString(R.string.tc_rsv_minute),
         activity.getString(R.string.tc_rsv_grp_id),
         activity.getString(R.string.tc_rsv_duration),
         activity.getString(R.string.tc_rsv_state),
         activity.getString(R.string.tc_rsv_title),
         activity.getString(R.string.tc_reminder_mode),
         activity.getString(R.string.tc_sms_reminder_mode),
         activity.getString(R.string.tc_rsv_persons_list)
      };
      // Only rows in the OK state for the exact year, month and day are shown.
      final String clause = activity.getString(R.string.tc_rsv_state) + " = ?  AND " +
         activity.getString(R.string.tc_rsv_year) + " = ?  AND " +
         activity.getString(R.string.tc_rsv_month) + " = ?  AND " +
         activity.getString(R.string.tc_rsv_day) + " = ?";
      // Sorting by start time, and by longer duration first on ties, matters for packing. Earlier
      // and longer appointments claim the lower sub-column indices, and the end-minute check below
      // relies on starts arriving in ascending order.
      final String order =
         activity.getString(R.string.tc_rsv_hour) + " ASC, " +
            activity.getString(R.string.tc_rsv_minute) + " ASC, " +
            activity.getString(R.string.tc_rsv_duration) + " DESC";

      final String[] values = {
         activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) + "",
         year + "",
         month + "",
         day + ""
      };
      // The cursor is closed either when the loop reaches its last row or in the empty-result
      // branch.
      final SQLiteDatabase dba = dbHelper.getReadableDatabase();
      final Cursor c = dba.query(
         tableRsv,
         columns, clause, values,
         null, null,
         order
         , null
      );

      int subColumnCount = 0;
      if (c != null && c.moveToFirst()) {
         do {
            final long rsvId = c.getLong(c.getColumnIndex(BaseColumns._ID));
            final int h = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
            final int m = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
            final int dur = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_duration)));
            final long grp = c.getLong(c.getColumnIndex(activity.getString(R.string.tc_rsv_grp_id)));
            final int reminderMode = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_reminder_mode)));
            final int smsReminderMode = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_sms_reminder_mode)));

            AppointmentButton apptBtn = new AppointmentButton(activity, rsvId, h, m, dur, grp, scale);

            apptBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            UiHelper.applyTextStyle(activity, apptBtn, R.style.dataForm_labelStyle);
            // -1 as an ARGB int is opaque white.
            apptBtn.setTextColor(-1);
            // This description is replaced further down by the numbered "dayApptBtn" one.
            apptBtn.setContentDescription(activity.getString(R.string.appointment_ok));
            apptBtn.setGravity(Gravity.CENTER);

            // A tap shows this appointment's details in the footer. rsvId is captured per row, so
            // each button refers to its own record.
            apptBtn.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  AppointmentRepository.fillFooter(rsvId, activity, dbHelper, false);
               }
            });

            // Returning true consumes the long press, so the tap listener does not also fire for
            // it.
            apptBtn.setOnLongClickListener(new View.OnLongClickListener() {
               @Override
               public boolean onLongClick(View v) {
                  ((CsAppMl21Activity) activity).showAppointmentSimpleMenuPopup(v);
                  return true;
               }
            });

            // The background comes from the appointment's group. The group's full name is the
            // default label when neither the title nor person names replace it.
            int backGroundResId = artsMap.get(grp);
            String artNames = artsNames.get(grp);

            // The label mode is read from config again for every row.
            int useAsLabel = Integer.parseInt(cfgDb.getConfigValue(activity, activity.getString(R.string.app_cfg_param_use_as_label)));
            // Title mode uses the title. An empty title falls back to the person names, and if
            // those are also empty the group name stays.
            if (useAsLabel == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
               String apptTitle = c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_title)));
               if (apptTitle.length() == 0) {
                  apptTitle = buildPersonNames(activity, dbHelper, c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
               }
               if (apptTitle.length() != 0) {
                  artNames = apptTitle;
               }
            } else if (useAsLabel == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
               String personNames = buildPersonNames(activity, dbHelper, c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
               if (personNames.length() != 0) {
                  artNames = personNames;
               }
            }
            // A group with no entry in artsNames still gets an empty label instead of null text.
            if (artNames == null) artNames = "";
            apptBtn.setBackgroundResource(backGroundResId);
            apptBtn.setContentDescription("dayApptBtn" + buttonCounter++);

            // Duration measured in slots. For example, 45 minutes with 30-minute slots gives 1.5.
            float apptWeight = dur * 1.0F / timeSlot;
            // The height scales with duration, and the bottom margin is subtracted to leave a
            // visible gap above the next stacked button. For example, a 40px scaled row with
            // weight 1.5 gives 60px, minus a 4px margin gives 56px.
            int btnHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) * apptWeight / scaleDivider);
            btnHeight -= activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);

            RelativeLayout.LayoutParams btnParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
               RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            btnParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            int startTimeMinutes = h * 60 + m;
            apptBtn.setEllipsize(TextUtils.TruncateAt.END);

            // Buttons of one slot or less are single-line. Longer ones allow as many lines as
            // whole slots, so a weight of 2.5 gives 2 lines.
            if (apptWeight <= 1.0F) {
               apptBtn.setSingleLine();
            } else {
               apptBtn.setMaxLines((int)apptWeight);
            }

            int hourBtnStartInMinutes = hourBtnStart * 60;
            for (int slotMinutes = hourBtnStartInMinutes; slotMinutes < startTimeMinutes; slotMinutes += timeSlot) {
            }

            // szukamy istniejącego layoutu z przyciskami dla nowego przycisku a jeśli nie ma, to tworzymy nowy odpowiedni
            int subColIndex2 = subColumnCount;
            int endTimeMinutes = startTimeMinutes + dur;
            for (int ii = 0; ii < allDayLayouts.size(); ii++) {
               if (btnEndMinutes.get(ii) > startTimeMinutes) {
                  continue;
               } else {
                  subColIndex2 = ii;
                  break;
               }
            }

            RelativeLayout subLayout2 = null;
            // subColumnCount always equals allDayLayouts.size() at this point, so it grows exactly
            // when a new index is about to be created.
            if (allDayLayouts.size() == 0 || subColIndex2 >= allDayLayouts.size()) {
               subColumnCount++;
            }

            if (allDayLayouts.containsKey(subColIndex2)) {
               subLayout2 = allDayLayouts.get(subColIndex2);
            } else {
               subLayout2 = new RelativeLayout(activity);
               subLayout2.setContentDescription("daySubCol" + subColIndex2);
               addGridLines(activity, mHandler, gpSettings, subLayout2, buttonLayoutWidth, hourBtnStart, timeSlot, AppConfig.getSlotCount(), buttonLeftMargin);
               if (dayLayout.getActive() == false) {
                  addOutOfServiceArea(activity, mHandler, subLayout2, true, hourBtnStart, 0, 17, 0,
                     hourBtnStart, timeSlot, buttonHeight, rowCount, buttonLayoutWidth, buttonLeftMargin, 0, false
                  );
               }
               allDayLayouts.put(new Integer(subColIndex2), subLayout2);
               btnEndMinutes.put(new Integer(subColIndex2), 0);
            }
            subLayout2 = allDayLayouts.get(subColIndex2);
            // The vertical offset is rows from the first hour times the row height, plus the
            // bottom margin. For example, rows starting at 8, a 9:30 start, 30-minute slots and
            // 40px rows give 3 × 40 = 120px plus the margin.
            btnParams1.topMargin = (int) (buttonHeight * ((startTimeMinutes * 1.0F - hourBtnStartInMinutes) / timeSlot))
               + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);

            btnParams1.leftMargin = buttonLeftMargin;
            btnParams1.width = buttonLayoutWidth;
            btnParams1.height = btnHeight;
            // Scales the style's text size down by the same divider as the button geometry.
            apptBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (apptBtn.getTextSize() / scaleDivider));
            // Buttons shorter than a slot get text sized from their own height. For example,
            // weight 0.5 and height 16px give (1 − 0.2) × 16 = 12.8px.
            if (apptWeight < 1.0F) {
               apptBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (1.0F - 0.4F * apptWeight) * btnHeight);
            }

            int paddingLeft = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);
            int paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);
            int paddingTop = 0;
            // Short buttons get a negative top padding that pulls the text up. For example, weight
            // 0.5 and height 16px give −(int)(0.5 × 0.2 × 16) = −1.
            if (apptWeight < 1) {
               paddingTop = ((int) ((1 - apptWeight) * 0.2F * btnHeight)) * -1;
            }

            // When either reminder is set, the left padding grows to an icon's width plus the
            // usual padding, so the label starts to the right of the icon.
            if (reminderMode > -1 || smsReminderMode > -1) {
               paddingLeft =
                  (int) (
                     ((activity.getResources().getDimensionPixelSize(R.dimen.rmdIcon_size) / scaleDivider)
                        + activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft)
                     )
                  );
            }
            apptBtn.setPadding(paddingLeft, paddingTop, paddingRight, 0);
            apptBtn.setText(artNames);
            subLayout2.addView(apptBtn, btnParams1);
            // Recording the end minute makes this sub-column unavailable to later appointments
            // that start before it.
            btnEndMinutes.put(subColIndex2, endTimeMinutes);

            // The bell icon is placed on the button's top-left corner. When scaled, it is nudged
            // up and to the right. Its left margin and width are then divided by scaleDivider,
            // while the top margin is not.
            if (reminderMode > -1) {
               final RelativeLayout.LayoutParams iconParams;
               iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT);

               iconParams.topMargin = btnParams1.topMargin;
               if (scaleDivider > 1.0F) {
                  iconParams.topMargin -= (int) (1.1F * scaleDivider * activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
               }
               iconParams.leftMargin = btnParams1.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
               if (scaleDivider > 1.0F) {
                  iconParams.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
               }
               iconParams.width = (int) (activity.getResources().getDimensionPixelSize(R.dimen.rmdIcon_size) / 1);
               iconParams.leftMargin /= scaleDivider;
               iconParams.width /= scaleDivider;
               ImageView rmdIcon = new ImageView(activity);
               rmdIcon.setImageResource(R.drawable.bell);
               subLayout2.addView(rmdIcon, iconParams);
            }


            // The SMS icon sits lower by its own offset and further right, at 1.4 times the
            // button's left margin. It is scaled the same way as the bell.
            if (smsReminderMode > -1) {
               final RelativeLayout.LayoutParams iconParams;
               iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT);

               int rmdIcon1TopBtnMarign = (int) (1 * (activity.getResources().getDimensionPixelSize(R.dimen.smsrmdIcon_topMarginOffset)) / scaleDivider);
               iconParams.topMargin = btnParams1.topMargin + rmdIcon1TopBtnMarign;
               if (scaleDivider > 1.0F) {
                  iconParams.topMargin -= (int) (scaleDivider * 1.1F * activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
               }
               double leftMarginOffset = (btnParams1.leftMargin * 1.4 + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
               iconParams.leftMargin = (int) (leftMarginOffset);
               if (scaleDivider > 1.0F) {
                  iconParams.leftMargin += (int) (activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
               }
               iconParams.width = (int) (activity.getResources().getDimensionPixelSize(R.dimen.smsrmdIcon_size) / 1);

               iconParams.leftMargin /= scaleDivider;
               iconParams.width /= scaleDivider;
               ImageView rmdIcon = new ImageView(activity);
               rmdIcon.setImageResource(R.drawable.auto_sms_gray);
               subLayout2.addView(rmdIcon, iconParams);
            }

            // After the last row the cursor is closed and every sub-column is posted into
            // dayLayout in index order. Each one is added with wrap-content width and match-parent
            // height.
            if (c.moveToNext() == false) {
               c.close();
               for (int n = 0; n < allDayLayouts.size(); n++) {
                  final int subX = n;
                  mHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        // Only the rightmost sub-column has its padding cleared. The size is read
                        // when the runnable runs, but the map is not changed after this point.
                        if (subX == allDayLayouts.size() - 1) {
                           allDayLayouts.get(subX).setPadding(0, 0, 0, 0);
                        }
                        dayLayout.addView(allDayLayouts.get(subX), allDayColLayoutParams);
                     }
                  });
               }
               break;
            }
         }
         while (true);
      } else if (c != null) {
         c.close();
      }

      // A day with no appointments still gets one sub-column: full-width grid lines (width −1) and
      // a fill-parent grey area when inactive. Returning 0 then tells populateDayBar to give the
      // column its fixed narrow width.
      if (allDayLayouts.size() == 0) {
         RelativeLayout sublayout = new RelativeLayout(activity);
         allDayLayouts.put(0, sublayout);
         addGridLines(activity, mHandler, gpSettings, sublayout, -1, hourBtnStart, timeSlot, AppConfig.getSlotCount(), buttonLeftMargin);
         if (dayLayout.getActive() == false) {
            addOutOfServiceArea(activity, mHandler, sublayout, true, hourBtnStart, 0, 17, 0,
               hourBtnStart, timeSlot, buttonHeight, rowCount, buttonLayoutWidth, buttonLeftMargin, 0, true
            );
         }
         mHandler.post(new Runnable() {
            @Override
            public void run() {
               dayLayout.addView(allDayLayouts.get(0));
            }
         });
         subColumnCount = 0;
      } else {
         subColumnCount = allDayLayouts.size();
      }

      // A transparent, 1px-tall button with a fixed id placed rowCount rows down in sub-column 0.
      // Its offset makes that RelativeLayout at least as tall as the whole grid, even when the
      // appointments end early.
      final Button tempBtn = new Button(activity);
      tempBtn.setId(9999);
      tempBtn.setBackgroundColor(0);
      tempBtn.setText("");

      // The height given in the constructor is replaced by 1 below. Only the topMargin of rowCount
      // rows decides the stretch.
      int bHeight = buttonHeight * rowCount;
      RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(
         RelativeLayout.LayoutParams.WRAP_CONTENT,
         bHeight
      );
      tempParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

      tempParams.topMargin = bHeight;
      tempParams.height = 1;
      final ViewGroup btnGroup = allDayLayouts.get(0);
      final RelativeLayout.LayoutParams tempParamsX = tempParams;
      mHandler.post(new Runnable() {
         @Override
         public void run() {
            btnGroup.addView(tempBtn, tempParamsX);
         }
      });

      final float scaleX = scaleDivider;

      mHandler.post(new Runnable() {
         @Override
         public void run() {
            // The spare area above the hour buttons gets padding of 60% of the large menu padding,
            // scaled down.
            int pd = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding) * 0.6f / scaleX);
            activity.findViewById(R.id.hour_btns_topSpare).setPadding(pd, pd, pd, pd);
            // Same height formula as the header day buttons in populateDayBar, so the hour
            // column's top spare lines up with the date header row.
            if (scaleX > 1) {
               activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams().height =
                  (int) (activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight) / (scaleX * 0.75f));
            } else {
               activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams().height = activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight);
            }
         }
      });

      if (subColumnCount == 0) {
         return 0;
      }

      final int columnCount = subColumnCount;

      // Width is n buttons plus n+1 margins. For example, 2 sub-columns of 100px with 5px margins
      // give 215px. It is set directly because dayLayout is only posted into the window by the
      // caller afterwards.
      dayLayout.setLayoutParams(new ViewGroup.LayoutParams(
            columnCount * buttonLayoutWidth + (columnCount + 1) * buttonLeftMargin,
            ViewGroup.LayoutParams.WRAP_CONTENT
         )
      );
      return subColumnCount;
   }


   /**
    * Returns one AppointmentItem per appointment on the given day whose group has an available
    * servant record, with its sub-column and starting row worked out. It returns null when the
    * query matched no row at all. When rows matched but every one was filtered out, it returns an
    * empty list.
    */
   public static ArrayList<AppointmentItem> loadAppointmentItems(
      Activity activity,
      DatabaseHelper dbHelper,
      ConfigDatabase cfgDb,
      int rowCount,
      int year, int month, int day,
      int dayOfThisYear
   ) {
      ArrayList<AppointmentItem> apptArryList = new ArrayList<>();
      // Loaded once and scanned per appointment to find the group's availability and name.
      ArrayList<PendingRow> pendingRows = ServantDao.loadServants(activity, dbHelper);
      HashMap<Integer, RelativeLayout> allDayLayouts = new HashMap<Integer, RelativeLayout>();

      // Per-row bookkeeping for rowCount rows. usedColumns holds the column indices taken at that
      // row, columnsUsed is the highest count seen, and count is how many items cover the row.
      SubColumnInfo[] subColInfo = new SubColumnInfo[rowCount];

      for (int i = 0; i < rowCount; i++) {
         subColInfo[i] = new SubColumnInfo();
         subColInfo[i].count = 0;
         subColInfo[i].columnsUsed = 0;
         subColInfo[i].maxSpan = 0;
         subColInfo[i].usedColumns = new ArrayList<>();
      }

      int timeSlot = 30;
      try {
         timeSlot = Integer.parseInt(
            cfgDb.getConfigValue(
               activity,
               activity.getString(R.string.app_cfg_param_time_slot_size)
            )
         );
      } catch (Exception ex) {
      }

      int hourBtnStart = AppConfig.getStartHour();

      final String tableRsv = activity.getString(R.string.db_tbl_appointment);
      final String[] columns = {
         BaseColumns._ID,
         activity.getString(R.string.tc_rsv_year),
         activity.getString(R.string.tc_rsv_month),
         activity.getString(R.string.tc_rsv_day),
         activity.getString(R.string.tc_rsv_hour),
         activity.getString(R.string.tc_rsv_minute),
         activity.getString(R.string.tc_rsv_grp_id),
         activity.getString(R.string.tc_rsv_duration),
         activity.getString(R.string.tc_rsv_state),
         activity.getString(R.string.tc_rsv_title),
         activity.getString(R.string.tc_rsv_note),
         activity.getString(R.string.tc_rsv_persons_list)
      };
      // Unlike buildAppointments, every state except the in-cache state is included here.
      final String clause = activity.getString(R.string.tc_rsv_state) + " <> ? AND " +
         activity.getString(R.string.tc_rsv_year) + " = ? AND " +
         activity.getString(R.string.tc_rsv_month) + " = ? AND " +
         activity.getString(R.string.tc_rsv_day) + " = ?";
      final String order =
         activity.getString(R.string.tc_rsv_hour) + " ASC, " +
            activity.getString(R.string.tc_rsv_minute) + " ASC, " +
            activity.getString(R.string.tc_rsv_duration) + " DESC";

      final String[] values = {
         activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "",
         year + "",
         month + "",
         day + ""
      };

      final SQLiteDatabase dba = dbHelper.getReadableDatabase();
      final Cursor c = dba.query(
         tableRsv,
         columns, clause, values,
         null, null,
         order
         , null
      );

      // Counts every row returned by the query, including rows skipped below. The null result
      // therefore depends only on the query matching nothing.
      int apptCount = 0;
      if (c != null && c.moveToFirst()) {
         do {
            apptCount++;
            final int rsvYear = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_year)));
            final int rsvMonth = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_month)));
            final int rsvDay = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_day)));

            final int h = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
            final int m = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
            final int dur = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_duration)));
            final long grp = c.getLong(c.getColumnIndex(activity.getString(R.string.tc_rsv_grp_id)));

            // getAsInteger returns an Integer that is unboxed into an int, so the servant record
            // must contain the const-id value.
            ContentValues servantRec = ServantRepo.getServantById(activity, grp);
            int szer_order_const = servantRec.getAsInteger(activity.getString(R.string.tc_servant_const_id));

            if (
               szer_order_const != activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT4_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT5_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT6_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT7_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT8_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT9_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT10_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT11_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT12_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT13_CONST_ID) &&
                  szer_order_const != activity.getResources().getInteger(R.integer.SERVANT14_CONST_ID)
               ) {
               activity.getResources().getInteger(R.integer.SERVANT15_CONST_ID);
            }

            // Scans the servant list for the appointment's group. A match marked available sets
            // servantName to surname+name with no separator, and sets servantColor to 999 as a
            // found flag. A match marked unavailable, or no match, leaves −1 and the appointment
            // produces no item.
            boolean ServantAvaliable = true;
            String servantName = "";
            int servantColor = -1;
            {
               Iterator itr = pendingRows.iterator();
               while (itr.hasNext()) {
                  PendingRow row = (PendingRow) itr.next();
                  if (row.getId() == grp) {
                     Integer servantAvailable = row.getValues().getAsInteger(activity.getString(R.string.tc_servant_available));
                     ServantAvaliable = (servantAvailable == 0) ? false : true;
                     if (ServantAvaliable == true) {
                        servantName = row.getValues().getAsString(activity.getString(R.string.tc_servant_surname)) +
                           row.getValues().getAsString(activity.getString(R.string.tc_servant_name));
                        servantColor = 999;
                        break;
                     } else {
                        break;
                     }
                  }
               }
            }

            String artNames = servantName;
            if (servantColor != -1) {

               // Same label choice as buildAppointments, except the fallback is the servant name
               // built above.
               int useAsArtBtnLabel = Integer.parseInt(cfgDb.getConfigValue(activity, activity.getString(R.string.app_cfg_param_use_as_label)));
               if (useAsArtBtnLabel == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                  String apptTitle = c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_title)));
                  if (apptTitle.length() == 0) {
                     apptTitle = buildPersonNames(activity, dbHelper, c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                  }
                  if (apptTitle.length() != 0) {
                     artNames = apptTitle;
                  }
               } else if (useAsArtBtnLabel == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                  String personNames = buildPersonNames(activity, dbHelper, c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                  if (personNames.length() != 0) {
                     artNames = personNames;
                  }
               }
               if (artNames == null) artNames = "";
               // Labels longer than 12 characters keep their first 10 plus "...". A 15-character
               // name becomes 13 characters, and one of exactly 12 characters is kept as is.
               if (artNames.length() > 12) {
                  artNames = artNames.substring(0, 10) + "...";
               }

               // Rows spanned, rounded up with a minimum of 1. For example, with 30-minute slots,
               // 45 minutes gives (45+29)/30 = 2, and 20 or 0 minutes give 1.
               int apptWeight = dur > timeSlot ? (int) ((dur + timeSlot - 1) / timeSlot) : 1;

               int startTimeMinutes = h * 60 + m;
               int hourBtnStartInMinutes = hourBtnStart * 60;
               int blankRegionCount = 0;
               // Walks to the first slot boundary at or after the start, counting rows. This
               // rounds a mid-slot start up: from 8:00 with 30-minute slots, 9:10 stops at 9:30
               // and gives row 3. Starts before the first hour give row 0.
               while (hourBtnStartInMinutes < startTimeMinutes) {
                  hourBtnStartInMinutes += timeSlot;
                  ++blankRegionCount;
               }

               int colIndex = 0;
               int regionOffset = 0;
               boolean freeColFound = false;
               int endTimeMinutes = startTimeMinutes + dur;
               // wolną podkolumnę szukamy tylko w pierwszym bloku rezerwacji, kolejne bloki zajmują tę samą
               for (; hourBtnStartInMinutes < endTimeMinutes; hourBtnStartInMinutes += timeSlot) {
                  int regionIndex = blankRegionCount + regionOffset;
                  // Rows past rowCount are not tracked, so a long appointment near the end only
                  // marks the rows that exist.
                  if (regionIndex >= subColInfo.length) break; // past the report's last row
                  // The column is chosen once, on the first covered row: the lowest index below
                  // columnsUsed that is not already taken there, or else columnsUsed itself. Later
                  // rows reuse the same index.
                  if (regionOffset == 0) {
                     for (int c2 = 0; c2 < subColInfo[regionIndex].columnsUsed; c2++) {
                        if (subColInfo[regionIndex].usedColumns.contains(c2) == false) {
                           freeColFound = true;
                           colIndex = c2;
                           break;
                        }
                     }
                     if (freeColFound == false) {
                        colIndex = subColInfo[regionIndex].columnsUsed;
                     }
                  }
                  // Example: A 9:00–10:00 takes column 0 on rows 2–3. B 9:30–10:30 finds row 3
                  // taken at 0, so it gets column 1. Row 3's columnsUsed becomes 2, and row 4 is
                  // set to 1 + 1 = 2.
                  if (freeColFound == false) {
                     subColInfo[regionIndex].columnsUsed = colIndex + 1;
                  } else {
                     ++subColInfo[regionIndex].columnsUsed;
                  }
                  subColInfo[regionIndex].usedColumns.add(new Integer(colIndex));

                  subColInfo[regionIndex].count++;
                  regionOffset++;
               }

               RelativeLayout subLayout2 = null;
               if (allDayLayouts.containsKey(colIndex)) {
                  subLayout2 = allDayLayouts.get(colIndex);
               } else {
                  subLayout2 = new RelativeLayout(activity);
                  subLayout2.setContentDescription("daySubCol" + colIndex);
                  allDayLayouts.put(new Integer(colIndex), subLayout2);
               }
               subLayout2 = allDayLayouts.get(colIndex);

               // The item's time is the day at 00:00:01. MILLISECOND is not cleared, so calTm also
               // carries the current millisecond.
               Calendar calendar = Calendar.getInstance();
               calendar.set(Calendar.YEAR, rsvYear);
               calendar.set(Calendar.MONTH, rsvMonth);
               calendar.set(Calendar.DAY_OF_MONTH, rsvDay);
               calendar.set(Calendar.HOUR_OF_DAY, 0);
               calendar.set(Calendar.MINUTE, 0);
               calendar.set(Calendar.SECOND, 1);
               long calTm = calendar.getTimeInMillis();

               // Holds the day time, label, sub-column, starting row, servant const id and the
               // number of rows spanned.
               AppointmentItem appointmentItem = new AppointmentItem(
                  calTm, artNames, colIndex, blankRegionCount, szer_order_const,
                  apptWeight
               );
               apptArryList.add(appointmentItem);
            }

            if (c.moveToNext() == false) {
               c.close();
               break;
            }
         }
         while (true);
      } else if (c != null) {
         c.close();
      }

      if (allDayLayouts.size() == 0) {
         RelativeLayout sublayout = new RelativeLayout(activity);
         allDayLayouts.put(0, sublayout);
      }

      // Returns null only when the query returned nothing. Filtered-out rows still give a
      // non-null, possibly empty, list.
      if (apptCount == 0) {
         return null;
      }

      return apptArryList;
   }

   /**
    * Buduje widok dnia.
    * @param year - bieżący rok
    * @param month - bieżący miesiąc
    * @param day - bieżący dzień
    */
   public static void populateDayBar(Activity activity, DatabaseHelper dbHelper, ConfigDatabase cfgDb, final Handler mHandler, final int year, final int month, final int day, final int rowCount) {
      // Rebuilds the header and the day columns for viewDays consecutive days, starting at
      // year/month/day. Every view change is posted through mHandler in the order of the days.
      SharedPreferences gpSettings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
      float scaleDivider = gpSettings.getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0F);
      int oosAreaColor = UiHelper.getThemeAttrColor(activity, R.attr.calDay_oosArea_color);

      // A day count outside 1–31 returns before anything is cleared, so the existing bar stays as
      // it was.
      int viewDays = getViewDays(activity, cfgDb);
      if (viewDays < 1 || viewDays > 31) return;
      final Activity activityX = activity;
      final HashMap<Long, Integer> artsMap = ServantDao.getIconsByConstId(activity, dbHelper);
      final HashMap<Long, String> artsNames = ServantDao.getFullNames(activity, dbHelper);

      // Today's date is captured before currDate is reused as the running date.
      Calendar currDate = Calendar.getInstance();
      final int currYear = currDate.get(Calendar.YEAR);
      final int currMonth = currDate.get(Calendar.MONTH);
      final int currDay = currDate.get(Calendar.DAY_OF_MONTH);

      // Moves the running date to the first shown day at 00:00:01. It is advanced by one day at
      // the end of each iteration.
      currDate.set(Calendar.YEAR, year);
      currDate.set(Calendar.MONTH, month);
      currDate.set(Calendar.DAY_OF_MONTH, day);
      currDate.set(Calendar.HOUR_OF_DAY, 0);
      currDate.set(Calendar.MINUTE, 0);
      currDate.set(Calendar.SECOND, 1);
      final LinearLayout hoursLayout = (LinearLayout) activity.findViewById(R.id.days_header);
      final LinearLayout columnsLayout = (LinearLayout) activity.findViewById(R.id.days_container);
      // Posted first, so both containers are emptied before any day's views are added.
      mHandler.post(new Runnable() {
         @Override
         public void run() {
            columnsLayout.removeAllViews();
            hoursLayout.removeAllViews();
         }
      });

      int dayBtnMinWidth = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth);
      int buttonLeftMargin = (int)(activity.getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft));

      String showDaysStr = cfgDb.getConfigValue(activity, activity.getString(R.string.app_cfg_param_show_days));
      // Restarts appointment button numbering for this build.
      buttonCounter = 0;
      for (int ix = 0; ix < viewDays; ix++) {
         // An alias of the same Calendar, not a copy. It is only read during this iteration,
         // before currDate.add moves it.
         final Calendar currDateX = currDate;
         boolean shouldBeEnabled = false;

         // The config lists weekdays as 1 = Monday … 7 = Sunday. Mapping 7 to 0 and then adding 1
         // turns them into Calendar.DAY_OF_WEEK values (Sunday = 1). For example, "1,2,7" enables
         // Monday, Tuesday and Sunday. A missing or digit-free value leaves every day disabled,
         // and a non-numeric token throws NumberFormatException.
         if (showDaysStr != null && showDaysStr.matches(".*[0-9].*")) {
            //current day of week (sunday - 1, saturday - 7)
            String[] dayTokens2 = showDaysStr.split(",");
            Iterator<String> ri2 = Arrays.asList(dayTokens2).iterator();
            while (ri2.hasNext()) {
               int cd = Integer.parseInt(ri2.next().trim());
               if (cd == 7) {
                  cd = 0;
               }
               cd++;

               int dd = currDateX.get(Calendar.DAY_OF_WEEK);
               if (cd == dd) {
                  shouldBeEnabled = true;
                  break;
               }
            }
         }

         // A two-letter weekday from the locale's short name: the first letter upper-case, the
         // second lower-case. The second letter is added only when the name is longer than one
         // character.
         String dayOfWeekStr = String.format(Locale.getDefault(), "%ta", currDateX, currDateX).substring(0, 1).toUpperCase();
         if (String.format(Locale.getDefault(), "%ta", currDateX, currDateX).length() > 1)
            dayOfWeekStr += String.format(Locale.getDefault(), "%ta", currDateX, currDateX).substring(1, 2).toLowerCase();

         boolean todayFlag;
         if (currDateX.get(Calendar.YEAR) == currYear && currDateX.get(Calendar.MONTH) == currMonth && currDateX.get(Calendar.DAY_OF_MONTH) == currDay) {
            todayFlag = true;
         } else {
            todayFlag = false;
         }
         boolean selectedFlag;
         // Only the first column can be selected, because the loop starts at the requested date.
         if (currDateX.get(Calendar.YEAR) == year && currDateX.get(Calendar.MONTH) == month && currDateX.get(Calendar.DAY_OF_MONTH) == day) {
            selectedFlag = true;
         } else {
            selectedFlag = false;
         }

         final DayButton btn = new DayButton(
            activity,
            currDateX.get(Calendar.YEAR),
            currDateX.get(Calendar.MONTH),
            currDateX.get(Calendar.DAY_OF_MONTH),
            currDateX.get(Calendar.DAY_OF_WEEK),
            shouldBeEnabled,
            todayFlag
         );

         UiHelper.applyTextStyle(activity, btn, R.style.dataForm_labelStyle);
         btn.setGravity(Gravity.CENTER);
         btn.setPadding(0, 0, 0, 0);

         // Weekday letters, three spaces, then day of month and short month name, for example "Mo
         // 5 Jan" in an English locale.
         btn.setText(dayOfWeekStr + "   " + String.format(Locale.getDefault(), "%te %tb", currDateX, currDateX));
         btn.setContentDescription("weekDayBtn" + ix);

         btn.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
         // Sunday (DAY_OF_WEEK 1) uses its own theme background.
         btn.setBackgroundResource(UiHelper.getThemeAttrResource(activity, currDateX.get(Calendar.DAY_OF_WEEK) == 1 ? R.attr.calDaysBarDay7Btn : R.attr.calDaysBarDayBtn));
         if (todayFlag) {
            btn.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
         }
         LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
         );
         btnParams.height = activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight);
         // The header height shrinks by scaleDivider × 0.75 when scaled. buildAppointments sizes
         // the hour column's top spare with the same formula.
         if (scaleDivider > 1) {
            btnParams.height = (int) (btnParams.height / (scaleDivider * 0.75F));
         }
         // The selected day's button has no left margin. Other buttons get a thin border margin on
         // both sides.
         if (selectedFlag) {
            btnParams.setMargins(0, 0, (int) (activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) / 1.0F), 0);
         } else {
            btnParams.setMargins((int) (activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) / 1.0F), 0, (int) (activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) / 1.0F), 0);
         }

         final DayLinearLayout dll = new DayLinearLayout(
            activity,
            currDateX.get(Calendar.YEAR),
            currDateX.get(Calendar.MONTH),
            currDateX.get(Calendar.DAY_OF_MONTH),
            shouldBeEnabled
         );
         dll.setContentDescription("dayCont" + ix);
         dll.setPadding(
            activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1), 0,
            activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1), 0
         );
         dll.setBackgroundColor(activity.getResources().getColor(R.color.day_container_bgColor));
         dll.setGravity(Gravity.TOP);

         int y = currDateX.get(Calendar.YEAR);
         int m = currDateX.get(Calendar.MONTH);
         int d = currDateX.get(Calendar.DAY_OF_MONTH);
         // Runs synchronously, so its posted clear-and-add runnables for dll are queued before
         // this day's header and column are attached below.
         int subCols = buildAppointments(activity,
            dbHelper,
            cfgDb,
            mHandler,
            artsMap,
            artsNames,
            dll,
            y, m, d,
            R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY,
            rowCount
         );

         double btnTextSize;
         double sizeFactor;
         // Unscaled text grows by dividing by 0.85. Scaled text is divided by scaleDivider × 0.75.
         // For example, 30px becomes 35px at scale 1 and 20px at scale 2.
         if (scaleDivider == 1.0F) {
            btnTextSize = btn.getTextSize();
            sizeFactor = 0.85;
         } else {
            btnTextSize = btn.getTextSize();
            sizeFactor = 0.75;
         }
         btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (btnTextSize / (scaleDivider * sizeFactor)));

         mHandler.post(new Runnable() {
            @Override
            public void run() {
               hoursLayout.addView(btn, btnParams);
               columnsLayout.addView(dll);
            }
         });

         // A day without appointments gets a fixed width: the narrow minimum plus two borders,
         // divided by scaleDivider. For example, 100 + 2 × 1 = 102px at scale 2 gives 51px. The
         // header button is then matched to it minus its own margins.
         if (subCols == 0) {
            int blockX1Width = activity.getResources().getDimensionPixelSize(R.dimen.oos_date_btn_minWidth);
            LinearLayout.LayoutParams lpX6 = new LinearLayout.LayoutParams(blockX1Width, LinearLayout.LayoutParams.MATCH_PARENT);
            int borderWidth2 = activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
            lpX6.width += (2 * borderWidth2);
            lpX6.width /= scaleDivider;
            mHandler.post(new Runnable() {
               @Override
               public void run() {
                  dll.setLayoutParams(lpX6);
                  btn.setWidth(lpX6.width - btnParams.leftMargin - btnParams.rightMargin);

               }
            });
         } else {
            // Otherwise the header button copies the width buildAppointments set on dll, read when
            // the runnable runs.
            mHandler.post(new Runnable() {
               @Override
               public void run() {
                  btn.setWidth(dll.getLayoutParams().width - btnParams.leftMargin - btnParams.rightMargin);
               }
            });
         }

         // A tap resets every header text colour and selects the matching active column while
         // resetting the other active ones. Inactive columns are not touched. It then stores the
         // new date on the activity and reloads the day view for the same number of days.
         btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               for (int i = 0; i < hoursLayout.getChildCount(); i++) {
                  if (hoursLayout.getChildAt(i) instanceof DayButton) {
                     boolean tod = ((DayButton) hoursLayout.getChildAt(i)).today;
                     ((Button) hoursLayout.getChildAt(i)).setTextColor(activityX.getResources().getColor(R.color.date_td_btn_textColor));
                  }
               }
               for (int k = 0; k < columnsLayout.getChildCount(); k++) {
                  if (columnsLayout.getChildAt(k) instanceof gmin.app.reservations.hr2g.free.shape.DayLinearLayout) {
                     if (((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(k)).getActive()) {
                        if (((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(k)).day == ((DayButton) view).day &&
                           ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(k)).month == ((DayButton) view).month &&
                           ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(k)).year == ((DayButton) view).year
                           ) {
                           ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(k)).select();
                        } else {
                           ((gmin.app.reservations.hr2g.free.shape.DayLinearLayout) columnsLayout.getChildAt(k)).resetSelection();
                        }
                     }
                  }
               }

               ((DayButton) view).setTextColor(activityX.getResources().getColor(R.color.date_btn_selected_textColor));

               ((CsAppMl21Activity) activityX).setDate(
                  ((DayButton) view).year,
                  ((DayButton) view).month,
                  ((DayButton) view).day
               );
               ((CsAppMl21Activity) activityX).updateDateButton();

               AppConfig.loadDayView(
                  ((CsAppMl21Activity) activity),
                  dbHelper,
                  cfgDb,
                  mHandler,
                  ((DayButton) view).year,
                  ((DayButton) view).month,
                  ((DayButton) view).day,
                  viewDays
               );
            }
         });

         // Returning false does not consume the long press, so the tap listener can still run when
         // the finger lifts.
         btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
               int currDay = ((DayButton) view).day;
               int currMonth = ((DayButton) view).month;
               int currYear = ((DayButton) view).year;

               ((CsAppMl21Activity) activity).showDayMenu(currYear, currMonth, currDay);
               return false;
            }
         });

         // On ACTION_DOWN the touch Y is stored in the column's weight field and the hour row
         // under it is highlighted. Returning false keeps the column's own touch handling,
         // including long-click detection.
         dll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
               if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                  ((DayLinearLayout) view).weight = motionEvent.getY();
                  updateHourSelection(activity, (DayLinearLayout) view, motionEvent.getY());
               }
               return false;
            }
         });

         // Shows the free-slot popup for the long-pressed column. Returning false leaves the long
         // press unconsumed.
         dll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
               ((CsAppMl21Activity) activity).showFreePlacePopup(view);

               LinearLayout hours = (LinearLayout) activity.findViewById(R.id.hours);
               Calendar clickDate = Calendar.getInstance();
               DayLinearLayout clickedDay = (DayLinearLayout) view;
               clickDate.set(Calendar.YEAR, clickedDay.day);
               clickDate.set(Calendar.YEAR, clickedDay.month);
               clickDate.set(Calendar.YEAR, clickedDay.year);
               clickDate.set(Calendar.HOUR_OF_DAY, 1);

               for (int i = 0; i < hours.getChildCount(); i++) {
                  boolean is_button = hours.getChildAt(i) instanceof Button;
               }

               return false;
            }
         });

         // One thin-border-wide, full-height divider is added after each day, both in the columns
         // and in the header, so the two rows keep the same horizontal positions.
         LinearLayout.LayoutParams lpX7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
         lpX7.height = LinearLayout.LayoutParams.MATCH_PARENT;
         lpX7.width = (activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
         lpX7.rightMargin = 0;
         lpX7.leftMargin = 0;

         final View dayVerticalDivider1 = new View(activity);
         dayVerticalDivider1.setBackgroundColor(UiHelper.getThemeAttrColor(activity, R.attr.day_vLineSeparator_color));

         final View dayVerticalDivider2 = new View(activity);
         // An ARGB value with alpha 0 is fully transparent. The header divider only takes up
         // space.
         dayVerticalDivider2.setBackgroundColor(0x0000ff00);


         // Both dividers share one LayoutParams object, so they always have the same width.
         final LinearLayout.LayoutParams lpX1 = lpX7;

         mHandler.post(new Runnable() {
            @Override
            public void run() {
               columnsLayout.addView(dayVerticalDivider1, lpX1);
               hoursLayout.addView(dayVerticalDivider2, lpX1);
            }
         });
         // Advances the running date. Month and year roll over through Calendar.add.
         currDate.add(Calendar.DAY_OF_MONTH, 1);
      }

      final LinearLayout finalColumnsLayout = columnsLayout;
      // Posted last, after every day's views, to clear the columns container's padding.
      mHandler.post(new Runnable() {
         @Override
         public void run() {
            finalColumnsLayout.setPadding(0, 0, 0, 0);
         }
      });


   }
}
