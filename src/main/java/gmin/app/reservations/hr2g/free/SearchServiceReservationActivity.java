/*
 * Shows the reservations of one chosen servant within a from/to date range, and returns a tapped
 * row's date and time to the calling activity. onCreate wires the views, loads config and restores
 * both dates from saved timestamps. onStart, a date change, a servant pick or a configuration
 * change all go through runSearch, which starts a LoadReservationsTask. On a worker thread that
 * task calls buildReservationRows, which queries the database and posts every view change through
 * uiHandler. The same screen also offers a check-box selection mode for deleting rows and an HTML
 * report export, both driven by menuCallback.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import saf.util.BackupUploader;
import app.core.AdRequestFactory;
import app.core.CacheMap;
import app.core.ConfigDatabase;
import app.core.ConfirmDeleteDialog;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.GroupSelectDialog;
import app.core.SearchOptionsDialog;
import app.core.ServantDao;
import app.core.ServantRepo;
import app.core.SubscriptionPeriods;
import app.core.UiHelper;
import common.DeviceScreen;
import app.report.HtmlReports;

public class SearchServiceReservationActivity extends Activity {
    /**
     * Created when the activity is instantiated on the main thread, so posted runnables run on the
     * UI thread; buildReservationRows runs on a worker thread and must route every view change
     * through this handler.
     */
    Handler uiHandler = new Handler();

    /**
     * Static, so it is shared by all instances; it records which date option opened the picker,
     * and onActivityResult updates fromDate only for srch_opt_from and updates toDate for any
     * other value.
     */
    static int pendingDateOption = -1;

    /**
     * The load currently in flight; runSearch and onActivityResult cancel it before replacing it,
     * and onDestroy cancels it and clears it.
     */
    LoadReservationsTask loadTask = null;
    DatabaseHelper dbHelper = null;
    /**
     * Settings from ConfigDatabase.loadConfig; the save option reads the backup path from it.
     */
    ContentValues config = null;

    /**
     * Shows the picked servant's label and icon; the export file name is also built from its text.
     */
    private Button serviceButton = null;
    /**
     * Filled by loadServants with "surname name" keyed by the servant row _id.
     */
    private CacheMap<Long, String> servantNames = new CacheMap<Long, String>();

    // Selected servant id, -1 when none
    long servantId = -1;

    // Measured row check box width, -1 when no row was built
    int checkBoxWidth = -1;

    /**
     * Restored in onCreate from saved timestamps; a picked from date is set to 00:00:00 and a
     * picked to date to 23:56:00 before being saved again.
     */
    Calendar fromDate = null;
    Calendar toDate = null;

    //Colors
    static int dateTextColor;
    /**
     * The row text colors are static and read from theme attributes in onCreate, so every row
     * built afterwards uses the current theme's values.
     */
    static int durationTextColor;
    static int infoTextColor;
    static int noteTextColor;

    // Ad View
    private AdView adView;

    /**
     * Alias of this, used inside the anonymous classes and runnables below.
     */
    Activity activity = this;

    //------------------------------------------------------------------------------
    // Loads the reservation rows in background
    //------------------------------------------------------------------------------
    class LoadReservationsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * With a null handler every phase returns at once, so no button is toggled and no rows are
         * built.
         */
        private Handler uiHandler = null;
        /**
         * Compared with the reservation group column; runSearch passes the selected servantId
         * here.
         */
        private long groupId = -1;

        public LoadReservationsTask(Handler uiHandler, long groupId) {
            this.groupId = groupId;
            this.uiHandler = uiHandler;
        }

        @Override
        protected void onPreExecute() {
            // The search and OK buttons stay disabled from here until onPostExecute runs.
            if (uiHandler == null)
                return;

            // onPreExecute already runs on the UI thread; the change is still queued through the
            // handler.
            uiHandler.post(new Runnable() {
                public void run() {
                    ((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(false);
                    ((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(false);
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (uiHandler == null)
                return 0;

            try {
                // Pauses 200 ms before querying; an interrupt, which cancel(true) can deliver, is
                // caught and ignored, so the rows are still built afterwards.
                Thread.sleep(200);
            } catch (Exception e) {
            }

            // Runs the query and builds views on this worker thread; all view changes are posted
            // to the UI thread.
            buildReservationRows(groupId);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // AsyncTask skips onPostExecute for a cancelled task, so the buttons are re-enabled
            // only when the task that replaced it finishes.
            if (uiHandler == null)
                return;

            uiHandler.post(new Runnable() {
                public void run() {
                    ((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(true);
                    ((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(true);
                }
            });
        }
    }

    //Charge les données de la liste des services
    private boolean loadServants() {
        // Only _id, surname and name are read below; the other columns are fetched but unused
        // here.
        String[] columns = {
                "_id",
                this.getApplicationContext().getResources().getString(R.string.tc_servant_name),
                this.getApplicationContext().getResources().getString(R.string.tc_servant_surname),
                this.getApplicationContext().getResources().getString(R.string.tc_servant_is_default),
                this.getApplicationContext().getResources().getString(R.string.tc_servant_available),
                this.getApplicationContext().getResources().getString(R.string.tc_servant_const_id),
        };

        Cursor cur = null;

        String tableName = this.getApplicationContext().getResources().getString(R.string.db_tbl_servant);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads the whole servant table with no selection and no ordering.
        cur = db.query(tableName, columns, null, null, null, null, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                Long current = new Long(0);

                do {
                    // Maps each _id to "surname name"; a repeated id overwrites the earlier entry.
                    servantNames.put(
                            cur.getLong(cur.getColumnIndex("_id")),
                            cur.getString(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_servant_surname))) + " " +
                            cur.getString(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_servant_name)))
                    );
                } while (cur.moveToNext());
            }
        }

        if (cur != null)
            cur.close();

        // Returns true whether or not any rows were found.
        return true;
    }

    /**
     * Sets the button background from the servant's const id, sets white text and the label, and
     * stores the id that later searches and the export use.
     */
    private void showSelectedServant(long servantId, int servantConstId, String label) {
        serviceButton.setBackgroundResource(ServantDao.getServiceIcon(this.getApplicationContext(), servantConstId));
        serviceButton.setTextColor(Color.WHITE);
        serviceButton.setText(label);

        this.servantId = servantId;
    }

    /**
     * Invoked by the group select dialog; msg.obj carries the picked servant id as a boxed Long,
     * which is unboxed here.
     */
    Handler.Callback servantPickedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long servantPickedId = (long) msg.obj;

            ContentValues cv = ServantRepo.getServantById(getApplicationContext(), servantPickedId);
            // The label joins surname and name directly, as read from ServantRepo.getServantById.
            String servantLabel = cv.getAsString(getResources().getString(R.string.tc_servant_surname)) +
                    cv.getAsString(getResources().getString(R.string.tc_servant_name));

            showSelectedServant(
                    servantPickedId,
                    cv.getAsInteger(getResources().getString(R.string.tc_servant_const_id)),
                    servantLabel
            );

            ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);

            // servantId was just set by showSelectedServant, so any real pick starts a search at
            // once.
            if (servantId != -1)
                runSearch((ImageView) findViewById(R.id.search_btn));

            return true;
        }
    };

    //---------------------------------------------------------------------
    //                     MENU "OPZIONI DI RICERCA"
    //---------------------------------------------------------------------

    // GESTIONE MENU "OPZIONI DI RICERCA"
    final Handler.Callback menuCallback = new Handler.Callback() {
        // Dispatches on msg.arg1, which holds the view id of the chosen option; unknown ids do
        // nothing and the method still returns true.
        @Override
        public boolean handleMessage(Message msg) {
            Intent pickerDateIntent = null;
            Calendar calToProcess = null;

            switch (msg.arg1) {
                case R.id.srch_opt_from:
                    // Remembered so onActivityResult knows which calendar the picker result
                    // belongs to.
                    pendingDateOption = msg.arg1;

                    pickerDateIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                    // The picker receives the option id and the current year, 0-based Calendar
                    // month and day of fromDate.
                    pickerDateIntent.putExtra("svi", R.id.srch_opt_from);
                    pickerDateIntent.putExtra("y", fromDate.get(Calendar.YEAR));
                    pickerDateIntent.putExtra("m", fromDate.get(Calendar.MONTH));
                    calToProcess = fromDate;
                    pickerDateIntent.putExtra("d", calToProcess.get(Calendar.DAY_OF_MONTH));

                    // The request code comes from resources; onActivityResult routes picker
                    // results by their extras, not by this code.
                    startActivityForResult(pickerDateIntent, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;

                case R.id.srch_opt_to:
                    pendingDateOption = msg.arg1;

                    pickerDateIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                    // Same as the from branch, but seeded from toDate.
                    pickerDateIntent.putExtra("svi", R.id.srch_opt_to);
                    pickerDateIntent.putExtra("y", toDate.get(Calendar.YEAR));
                    pickerDateIntent.putExtra("m", toDate.get(Calendar.MONTH));
                    calToProcess = toDate;
                    pickerDateIntent.putExtra("d", calToProcess.get(Calendar.DAY_OF_MONTH));

                    startActivityForResult(pickerDateIntent, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;

                case R.id.srch_opt_del:
                    // cb_rows_ll holds the check-box column; the option does nothing when no row
                    // was built.
                    LinearLayout layout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);

                    if (layout.getChildCount() > 0) {
                        // The click reruns the search so the lists are rebuilt before selection
                        // mode is toggled.
                        findViewById(R.id.search_btn).performClick();
                        ListUiHelper.toggleSelectionMode(activity);
                    }
                    break;

                case R.id.srch_opt_save:
                    // A report needs a picked servant; with servantId at -1 the option is ignored.
                    if (servantId == -1)
                        break;

                    BackupUploader buploader = new BackupUploader();

                    // Without a saved folder, access is requested first; onActivityResult with
                    // request code 17032 stores the folder and sends this same message again.
                    if (!buploader.hasSavedUri(activity)) {
                        buploader.requestTreeAccess(activity);
                        break;
                    }

                    // The file name is the button text with spaces replaced by underscores, then
                    // each date formatted by %tY%tm%td as a four-digit year, two-digit month and
                    // two-digit day with no separators; a label "A B" gives
                    // A_B-YYYYMMDD-YYYYMMDD.html.
                    HtmlReports.exportGroupReport(
                            activity,
                            dbHelper,
                            servantId,
                            fromDate,
                            toDate,
                            config.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)),
                            (serviceButton.getText().toString().replace(" ", "_") + "-" +
                                    String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-" +
                                    String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate)) + ".html"
                    );
                    break;

                default:
                    break;
            }

            return true;
        }
    };

    //---------------------------------------------------------------------
    //                     OK / SELEZIONA APPUNTAMENTO
    //---------------------------------------------------------------------

    // GESTIONE BOTTONE "OK"
    public boolean onOkClicked(final View view) {
        // Any view other than the OK button is ignored, but true is still returned.
        if (view.getId() != R.id.ok_btn)
            return true;

        Intent data = new Intent();
        // Returns -1 for every date part and an empty time, the same values onDestroy sets, so the
        // caller gets no picked reservation.
        data.putExtra("to_year", -1);
        data.putExtra("to_month", -1);
        data.putExtra("to_day", -1);
        data.putExtra("to_time", "");

        setResult(Activity.RESULT_OK, data);
        finish();

        return true;
    }

    //---------------------------------------------------------------------
    //                     LISTA DI RISERVE
    //---------------------------------------------------------------------

    // GESTIONE BOTTONE "SEARCH"
    public boolean runSearch(View view) {
        // Acts only when called with the search button view; onStart, callbacks and performClick
        // all pass that view.
        if (view.getId() != R.id.search_btn)
            return true;

        // Cancels the previous load before a new task is created with the current servantId.
        if (loadTask != null && !loadTask.isCancelled())
            loadTask.cancel(true);

        loadTask = new LoadReservationsTask(uiHandler, servantId);
        loadTask.execute();

        return true;
    }

    // Construit les lignes
    public void buildReservationRows(long groupId) {
        LinearLayout.LayoutParams textRowParams = null;
        LinearLayout.LayoutParams checkBoxParams = null;
        LinearLayout.LayoutParams labelLabelParams = null;
        LinearLayout.LayoutParams spacerParams = null;
        LinearLayout.LayoutParams colorBoxParams = null;

        String fieldValue = "";

        TextView label1 = null;
        TextView label2 = null;
        TextView label3 = null;
        TextView label4 = null;
        TextView label5 = null;
        RecipientCheckBox rowCheckBox = null;

        // One LayoutParams object is shared by every label in every row; the left margin is twice
        // dialog_btn_padding.
        labelLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        labelLabelParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0);

        // The check-box rows and the text rows both use 1.07 times edit_text_height, so the two
        // parallel columns stay level; with a 48 px height, (int) 51.36 gives 51 px.
        checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) ((getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f)));
        checkBoxParams.setMargins(0, 0, 0, 0);
        checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

        textRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f)));
        textRowParams.setMargins(0, 0, 0, 0);
        textRowParams.gravity = Gravity.CENTER_VERTICAL;

        // One pixel wide, for the thin check box that leads each text row.
        spacerParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        spacerParams.setMargins(0, 0, 0, 0);
        spacerParams.gravity = Gravity.CENTER_VERTICAL;

        // Sized from the group color box dimensions, with a top margin of 0.8 times
        // dialog_btn_margin.
        colorBoxParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        colorBoxParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), (int) (getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) * 0.8f), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) * 1, 0);
        colorBoxParams.gravity = Gravity.CENTER_VERTICAL;

        // Supprime toutes les lignes
        uiHandler.post(new Runnable() {
            public void run() {
                ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
                ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();
                ((CheckBox) findViewById(R.id.all_cb)).setChecked(false);
            }
        });

        String[] columns = {
                "_id",
                getResources().getString(R.string.tc_rsv_persons_list),
                getResources().getString(R.string.tc_rsv_year),
                getResources().getString(R.string.tc_rsv_month),
                getResources().getString(R.string.tc_rsv_day),
                getResources().getString(R.string.tc_rsv_hour),
                getResources().getString(R.string.tc_rsv_minute),
                getResources().getString(R.string.tc_rsv_grp_id),
                getResources().getString(R.string.tc_rsv_state),
                getResources().getString(R.string.tc_rsv_title),
                getResources().getString(R.string.tc_rsv_note),
                getResources().getString(R.string.tc_rsv_duration)
        };

        Cursor cur = null;

        String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Keeps rows of the group whose state is not the in-cache state, with dates inside the
        // range. Each date is rebuilt as YYYY-MM-DD from stored parts: the 0-based month gets 1
        // added, and substr('0'||x,-2) pads it to two digits, so a stored month 2 and day 5 become
        // '03' and '05'. The '-0 day' modifier leaves the date as it is. BETWEEN includes both
        // ends and compares dates only, so times are ignored. The range values are written into
        // the SQL, not bound.
        String whereClause =
                getResources().getString(R.string.tc_rsv_grp_id) + " = ? AND " +
                        getResources().getString(R.string.tc_rsv_state) + " <> ? " +
                        " AND ( strftime('%Y-%m-%d', " + getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' )" +
                        " BETWEEN strftime('%Y-%m-%d', " + fromDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + fromDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + fromDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' )" +
                        " AND strftime('%Y-%m-%d', " + toDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + toDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + toDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) )";

        // Sorts chronologically by year, month, day, hour and minute.
        String orderBy =
                activity.getString(R.string.tc_rsv_year) + "," +
                        activity.getString(R.string.tc_rsv_month) + "," +
                        activity.getString(R.string.tc_rsv_day) + "," +
                        activity.getString(R.string.tc_rsv_hour) + "," +
                        activity.getString(R.string.tc_rsv_minute);

        // Bound to the two ? placeholders in order: the group id, then the excluded state, both as
        // strings.
        String[] whereClauseArgs = {
                groupId + "",
                getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + ""
        };

        // A single Calendar reused for each row; only its date fields are set, and only the date
        // is formatted.
        Calendar cal = Calendar.getInstance();

        cur = db.query(tableName, columns, whereClause, whereClauseArgs, null, null, orderBy, null);
        // Looks up the platform's btn_check drawable by name; getIdentifier returns 0 when no such
        // resource exists.
        int defaultCheckIcon = android.content.res.Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

        // Stays -1 only if no row is built, which the block after the loop uses to leave selection
        // mode.
        checkBoxWidth = -1;

        // Icon resource by group id; the lookup below is unboxed into setBackgroundResource, so
        // each shown group needs an entry.
        HashMap<Long, Integer> groupColorPerGroupId = ServantDao.getIconsByConstId(activity, dbHelper);

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    long rsvId = cur.getLong(cur.getColumnIndex("_id"));
                    String personsList = "";
                    int reservationYear = cur.getInt(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_year)));
                    int reservationMonth = cur.getInt(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_month)));
                    int reservationDay = cur.getInt(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_day)));
                    int reservationHour = cur.getInt(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_hour)));
                    int reservationMinute = cur.getInt(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_minute)));
                    long reservationGroup = cur.getLong(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));
                    String reservationPersonsList = cur.getString(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));
                    String reservationTitle = cur.getString(cur.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_title)));

                    // Repeats the group filter already applied by the query.
                    if (reservationGroup == groupId) {
                        cal.set(reservationYear, reservationMonth, reservationDay);

                        // Gives the day without a leading zero, the abbreviated month name and the
                        // four-digit year, in the default locale.
                        String dateFragment = String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
                        String timeFragment = DateTimeFormats.formatClock(this.getApplicationContext(), reservationHour, reservationMinute);

                        label1 = new TextView(this.getApplicationContext());
                        label1.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                        UiHelper.applyTextStyle(activity, label1, R.style.dataForm_labelStyle);
                        label1.setText(dateFragment + "  " + timeFragment);
                        label1.setTextColor(dateTextColor);
                        label1.setSingleLine(true);
                        label1.setEllipsize(TextUtils.TruncateAt.END);
                        label1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        int duration = cur.getInt(cur.getColumnIndex(activity.getString(R.string.tc_rsv_duration)));
                        String durationFragment = "";

                        // Duration is in minutes, split into hours and remaining minutes, each
                        // padded left-justified (value to width 2, unit to 3): 135 gives the hours
                        // part for 2 plus " " and the minutes part for 15. Below 60 only the
                        // minutes part appears, with a leading space; 0 gives an empty string.
                        if (duration / 60 > 0)
                            durationFragment = String.format("%-2s %-3s", duration / 60, activity.getString(R.string.text_unit_hours));

                        if (duration % 60 > 0)
                            durationFragment += " " + String.format("%-2s %-3s", duration % 60, activity.getString(R.string.text_unit_minutes));

                        label5 = new TextView(this.getApplicationContext());
                        label5.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                        UiHelper.applyTextStyle(activity, label5, R.style.dataForm_labelStyle);
                        label5.setText(durationFragment);
                        label5.setTextColor(durationTextColor);
                        label5.setSingleLine(true);
                        label5.setEllipsize(TextUtils.TruncateAt.END);
                        label5.setGravity(Gravity.CENTER_VERTICAL);

                        View vColorBar = new View(activity);
                        vColorBar.setClickable(false);
                        vColorBar.setBackgroundResource(groupColorPerGroupId.get(reservationGroup));

                        label3 = new TextView(this.getApplicationContext());
                        label3.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                        label3.setGravity(Gravity.CENTER_VERTICAL);
                        UiHelper.applyTextStyle(activity, label3, R.style.dataForm_labelStyle);
                        label3.setTextColor(infoTextColor);
                        // The title is passed through buildHighlightedSnippet with an empty second
                        // argument and 35; the note below uses 50.
                        label3.setText(ListUiHelper.buildHighlightedSnippet(activity, reservationTitle, "", 35, false));
                        label3.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        label3.setSingleLine(true);
                        label3.setEllipsize(TextUtils.TruncateAt.END);

                        // Builds "( surname name, surname name )" from the id list. The space
                        // after a surname is added only when it is non-empty, and ids with no user
                        // row are skipped. Past 100 characters the text is cut to 100 plus "..."
                        // and the loop stops.
                        if (reservationPersonsList != null && !reservationPersonsList.isEmpty()) {
                            for (Long id : AppointmentRepository.parseIdList(reservationPersonsList)) {
                                ContentValues currentUser = CustomerTable.loadUserValues(id, this, this.dbHelper);

                                if (currentUser != null) {
                                    String curName = currentUser.getAsString(getResources().getString(R.string.tc_user_surname));
                                    if (!curName.isEmpty())
                                        curName += " ";
                                    curName += currentUser.getAsString(getResources().getString(R.string.tc_user_name));

                                    personsList += (!personsList.isEmpty()) ? ", " : "( ";
                                    personsList += curName;

                                    if (personsList.length() > 100) {
                                        personsList = personsList.substring(0, 100) + "...";
                                        break;
                                    }
                                }
                            }

                            // Closes the bracket only when at least one name was added; an empty
                            // or missing list leaves personsList empty.
                            if (!personsList.isEmpty())
                                personsList += " )";
                        }

                        // Always created, but it is styled and added to the row only when
                        // personsList is non-empty.
                        label4 = new TextView(activity.getApplicationContext());

                        if (!personsList.isEmpty()) {
                            label4.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                            label4.setGravity(Gravity.CENTER_VERTICAL);
                            UiHelper.applyTextStyle(activity, label4, R.style.dataForm_labelStyle);
                            label4.setText(personsList);
                            label4.setTextColor(infoTextColor);
                            label4.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                            label4.setSingleLine(true);
                            label4.setEllipsize(TextUtils.TruncateAt.END);
                        }

                        fieldValue = (String) cur.getString(cur.getColumnIndex(activity.getString(R.string.tc_rsv_note)));
                        // Line breaks become spaces so the note fits the single-line label.
                        fieldValue = fieldValue.replace("\n", " ");

                        label2 = new TextView(activity.getApplicationContext());
                        label2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                        label2.setGravity(Gravity.CENTER_VERTICAL);
                        UiHelper.applyTextStyle(activity, label2, R.style.dataForm_labelStyle);
                        label2.setTextColor(noteTextColor);
                        label2.setText(ListUiHelper.buildHighlightedSnippet(activity, fieldValue, "", 50, false));
                        label2.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                        label2.setSingleLine(true);
                        label2.setEllipsize(TextUtils.TruncateAt.END);

                        // Each check box carries its reservation id; processCheckedRows works on
                        // the checked rows.
                        rowCheckBox = new RecipientCheckBox(this, rsvId);
                        rowCheckBox.setButtonDrawable(defaultCheckIcon);
                        rowCheckBox.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The last measured width is kept in checkBoxWidth; it sets the text row
                        // minimum width and tells the code after the loop that a row was built.
                        checkBoxWidth = rowCheckBox.getMeasuredWidth();

                        TextView spacerLabel = new TextView(this.getApplicationContext());
                        spacerLabel.setPadding(0, 0, 0, 0);
                        UiHelper.applyTextStyle(activity, spacerLabel, R.style.dataForm_labelStyle);
                        spacerLabel.setText("");

                        // One pixel wide check box leading the text row
                        CheckBox spacerCheckBox = new CheckBox(activity);
                        spacerCheckBox.setButtonDrawable(defaultCheckIcon);
                        spacerCheckBox.setWidth(1);
                        spacerCheckBox.setBackgroundColor(1122867);

                        // The check-box column holds just a check box and an empty label per
                        // reservation; the matching text goes in text_rows_ll, so row i of each
                        // column belongs to the same reservation.
                        final LinearLayout row = new LinearLayout(activity);
                        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
                        row.addView(rowCheckBox);
                        row.addView(spacerLabel, labelLabelParams);

                        // Final copy for the posted runnable; the same params object is used for
                        // every check-box row.
                        final LinearLayout.LayoutParams rowParams = checkBoxParams;

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(row, rowParams);
                            }
                        });

                        final LinearLayout textRow = new LinearLayout(activity);
                        textRow.setOrientation(LinearLayout.HORIZONTAL);

                        // Stretches the text row to nearly the screen width: with the check-box
                        // column visible it subtracts 1.5 times the check box width (1080 px
                        // screen, 96 px box: 1080 - 144 = 936), otherwise two layout margins.
                        // Widths of 10 px or less are not applied.
                        if (checkBoxWidth > 10) {
                            int deviceW = DeviceScreen.getScreenWidth(activity);

                            if (findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE)
                                deviceW = deviceW - ((int) (checkBoxWidth * 1.5f));
                            else
                                deviceW = deviceW - getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2;

                            if (deviceW > 10)
                                textRow.setMinimumWidth(deviceW);
                        }

                        // Order inside a text row: spacer check box, color bar, date and time,
                        // duration, then the optional title and persons, and last the note.
                        textRow.addView(spacerCheckBox, spacerParams);
                        textRow.addView(vColorBar, colorBoxParams);
                        textRow.addView(label1, labelLabelParams);
                        textRow.addView(label5, labelLabelParams);

                        if (!reservationTitle.isEmpty())
                            textRow.addView(label3, labelLabelParams);
                        if (!personsList.isEmpty())
                            textRow.addView(label4, labelLabelParams);

                        textRow.addView(label2, labelLabelParams);
                        textRow.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.todoRowBackground));
                        textRow.setPadding(0, 0, 0, 0);

                        // Récupération au clic
                        final int toYear = reservationYear;
                        final int toMonth = reservationMonth;
                        final int toDay = reservationDay;
                        final String timeLabel = timeFragment;

                        textRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a row returns its date and time to the caller and closes
                                // the screen.
                                Intent data = new Intent();
                                data.putExtra("to_year", toYear);
                                data.putExtra("to_month", toMonth);
                                data.putExtra("to_day", toDay);
                                data.putExtra("to_time", timeLabel);

                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                        });

                        final LinearLayout.LayoutParams params = textRowParams;

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(textRow, params);
                            }
                        });
                    }
                } while (cur.moveToNext());
            }
        }

        // With no row built, selection mode is left: the select-all row, check-box column and
        // delete button are hidden and OK is shown.
        if (checkBoxWidth == -1) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                }
            });

        }

        // Closed after the loop, once every posted runnable has captured what it needs.
        if (cur != null) {
            cur.close();
            cur = null;
        }
    }

    //------------------------------------------------------------------------------
    // Backup folder and date picker results
    //------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Canceled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // Folder access result: the tree URI is stored, the backup path in config is updated,
            // and the save option is re-sent synchronously through menuCallback, but only if a URI
            // is now saved.
            if (requestCode == 17032) {
                BackupUploader uploader = new BackupUploader();
                uploader.saveTreeUri(activity, intent);

                if (uploader.hasSavedUri(getApplicationContext())) {
                    ConfigDatabase.updateBackupPath(getApplicationContext());

                    Message m = new Message();
                    m.arg1 = R.id.srch_opt_save;

                    menuCallback.handleMessage(m);
                }
                return;
            }

            // Date picker result; other OK results without all three extras are ignored.
            if (intent.hasExtra("to_year") && intent.hasExtra("to_month") && intent.hasExtra("to_day")) {
                if (pendingDateOption == R.id.srch_opt_from) {
                    fromDate.set(Calendar.YEAR, intent.getExtras().getInt("to_year"));
                    fromDate.set(Calendar.MONTH, intent.getExtras().getInt("to_month"));
                    fromDate.set(Calendar.DAY_OF_MONTH, intent.getExtras().getInt("to_day"));
                    // The from date starts at midnight and is saved with the true flag, the same
                    // flag onCreate uses to restore it.
                    fromDate.set(Calendar.HOUR_OF_DAY, 0);
                    fromDate.set(Calendar.MINUTE, 0);
                    fromDate.set(Calendar.SECOND, 0);

                    ListUiHelper.saveTimestamp(getApplicationContext(), true, fromDate.getTimeInMillis());
                } else {
                    toDate.set(Calendar.YEAR, intent.getExtras().getInt("to_year"));
                    toDate.set(Calendar.MONTH, intent.getExtras().getInt("to_month"));
                    toDate.set(Calendar.DAY_OF_MONTH, intent.getExtras().getInt("to_day"));
                    // The to date is set to 23:56:00 and saved with the false flag; the query
                    // compares dates only, so this time does not narrow the results.
                    toDate.set(Calendar.HOUR_OF_DAY, 23);
                    toDate.set(Calendar.MINUTE, 56);
                    toDate.set(Calendar.SECOND, 00);

                    ListUiHelper.saveTimestamp(getApplicationContext(), false, toDate.getTimeInMillis());
                }

                ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDayMonthYear(activity, fromDate) + "  -  " + DateTimeFormats.formatDayMonthYear(activity, toDate));

                // Reloads with the new range for the current servant.
                if (loadTask != null && !loadTask.isCancelled())
                    loadTask.cancel(true);

                loadTask = new LoadReservationsTask(uiHandler, servantId);
                loadTask.execute();
            }
        }
    }

    //---------------------------------------------------------------------
    //								VIE
    //---------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // Rebuilds the rows, since the text row minimum width depends on the screen width.
        findViewById(R.id.search_btn).performClick();
    }

    //---------------------------------------------------------------------
    //							CONSTRUCTEUR
    //---------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Colors
        UiHelper.applyTheme(activity);

        UiHelper.getThemeAttrColor(activity, R.attr.textColor_r1);
        dateTextColor = UiHelper.getThemeAttrColor(activity, R.attr.textColor_r2);
        durationTextColor = UiHelper.getThemeAttrColor(activity, R.attr.textColor_r3);
        UiHelper.getThemeAttrColor(activity, R.attr.textColor_r4);
        UiHelper.getThemeAttrColor(activity, R.attr.textColor_r5);
        infoTextColor = UiHelper.getThemeAttrColor(activity, R.attr.textColor_r6);
        noteTextColor = UiHelper.getThemeAttrColor(activity, R.attr.textColor_trd);

        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_service_reservations_layout);

        //Ad View
        if (!SubscriptionPeriods.isTrialAvailable(activity)) {
            AdRequestFactory adRequestFactory = new AdRequestFactory();

            //AdView Initialisation
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequestFactory.buildAdRequest(activity));

            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        // Instance created only for its constructor's work
        new ConfigDatabase(this.getApplicationContext());
        // Must run before the save option, which reads the backup path from this config.
        config = ConfigDatabase.loadConfig(this.getApplicationContext());

        //Initialisation de l'accès à la base de données
        dbHelper = new DatabaseHelper(this.getApplicationContext());

        (this.serviceButton = (Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked servant arrives through servantPickedCallback, which updates the
                // button and runs a search.
                GroupSelectDialog.showGroupSelectDialog(activity, dbHelper, servantPickedCallback);
            }
        });

        ImageView searchBtn = (ImageView) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch(v);
            }
        });

        // Supprimer
        RelativeLayout cbrow_ll = (RelativeLayout) findViewById(R.id.allCboxRow_ll);
        cbrow_ll.setVisibility(View.GONE);

        LinearLayout cb_ll = (LinearLayout) findViewById(R.id.cb_rows_ll);
        cb_ll.setVisibility(View.GONE);

        ListUiHelper.setupSelectAllCheckbox(activity);

        ((ImageButton) findViewById(R.id.delBtn_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vwDeleteButton) {
                // Called first with true; the confirm dialog opens only when the call returns a
                // positive value, and confirmCallback later repeats it with false.
                if (ListUiHelper.processCheckedRows(activity, dbHelper, true) <= 0)
                    return;

                ConfirmDeleteDialog.showConfirmDeleteDialog(vwDeleteButton, "?", confirmCallback, false);
            }
        });

        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);

        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vwDeleteCanceltButton) {
                onOkClicked(vwDeleteCanceltButton);
            }
        });

        // Both bounds come from the saved timestamps, true for the start and false for the end.
        if (fromDate == null) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(ListUiHelper.getSavedTimeMillis(getApplicationContext(), true));
        }

        if (toDate == null) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(ListUiHelper.getSavedTimeMillis(getApplicationContext(), false));
        }

        ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDayMonthYear(activity, fromDate) + "  -  " + DateTimeFormats.formatDayMonthYear(activity, toDate));


        //--- MENU
        final View.OnClickListener mnuRecListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton okBtn = (ImageButton) findViewById(R.id.ok_btn);
                String dlgTitle = getBaseContext().getResources().getString(R.string.app_options_label_text);

                SearchOptionsDialog.showSearchOptions(
                        okBtn,
                        dlgTitle,
                        menuCallback,
                        String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
                        String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
                        false
                );
            }
        };

        View menuBtn = findViewById(R.id.menu_btn);
        menuBtn.setOnClickListener(mnuRecListener);

        ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText("?");
        servantId = -1;

        // Fills servantNames.
        loadServants();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the same options dialog as the menu button.
        ImageButton okBtn = (ImageButton) findViewById(R.id.ok_btn);
        String dlgTitle = getBaseContext().getResources().getString(R.string.app_options_label_text);

        SearchOptionsDialog.showSearchOptions(
                okBtn,
                dlgTitle,
                menuCallback,
                String.format(Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate),
                String.format(Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate),
                false
        );

        // Returning false keeps the system options menu from being shown.
        return false;
    }

    final Handler.Callback confirmCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only the OK button of the confirm dialog applies the change (processCheckedRows with
            // false) and reloads the list; anything else returns false.
            switch (msg.arg1) {
                case R.id.ok_btn:
                    ListUiHelper.processCheckedRows(activity, dbHelper, false);
                    runSearch((ImageView) findViewById(R.id.search_btn));
                    return true;

                default:
                    break;
            }

            return false;
        }
    };

    @Override
    protected void onDestroy() {
        // Releases the ad, stops the running load and closes the database helper.
        if (adView != null)
            adView.destroy();

        if (loadTask != null && !loadTask.isCancelled())
            loadTask.cancel(true);

        loadTask = null;

        if (dbHelper != null)
            dbHelper.close();

        // Leaves the same no-selection result as onOkClicked.
        Intent data = new Intent();
        data.putExtra("to_year", -1);
        data.putExtra("to_month", -1);
        data.putExtra("to_day", -1);
        data.putExtra("to_time", "");

        setResult(Activity.RESULT_OK, data);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In selection mode, Back rebuilds the list and leaves selection mode instead of closing
        // the screen; otherwise the screen finishes with RESULT_OK and no data.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (activity.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) {
                findViewById(R.id.search_btn).performClick();
                ListUiHelper.toggleSelectionMode(activity);
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }

            // The Back key is always consumed here; other keys go to the default handling.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Pauses and resumes the ad together with the activity, when one was created.
        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();

        runSearch(findViewById(R.id.search_btn));
    }
}
