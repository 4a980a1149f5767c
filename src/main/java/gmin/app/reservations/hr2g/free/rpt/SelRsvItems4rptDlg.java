/*
 * Shows a dialog-style screen where the user picks a from/to date and a set of report options, and
 * saves each choice at once in the app's private SharedPreferences under keys taken from string
 * resources. onCreate loads a start day and a range length from the launching Intent into static
 * fields, then initUi restores the saved dates and checkbox states and wires the listeners. The
 * date buttons open DatePickerAct with request codes that onActivityResult matches to update
 * fromMillis/toMillis and the stored values. OK first makes sure BackupUploader has a saved folder
 * grant, then runs ReportTask, which builds an HTML calendar report and a full text report on a
 * background thread.
 */
package gmin.app.reservations.hr2g.free.rpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import saf.util.BackupUploader;
import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.UiHelper;
import app.report.HtmlReports;

public class SelRsvItems4rptDlg extends Activity {

    /**
     * Static, so the values outlive a single instance; onCreate resets them on every creation
     * before reading the Intent extras. ReportTask builds its report range from these fields.
     */
    static int year, month, day; // Selected date (day of month)
    static int rangeDays;        // Number of days in the report range
    /**
     * Stay -1 until initUi loads them; from holds a day at 00:00:00 and to holds a day at
     * 23:59:00, so a single day still gives from < to.
     */
    static long fromMillis = -1, toMillis = -1;
    /**
     * Alias for this Activity, used by the anonymous listeners and by ReportTask, where a bare
     * this would mean the inner object.
     */
    Activity activity = this;


    /**
     * Locks the dialog while ReportTask runs and before OK is clicked again from code; disabled
     * controls are dimmed to 0.79 alpha.
     */
    private void setControlsEnabled(boolean bEn) {
        // -- Enable or disable all controls
        float alpha = (bEn)?  1 : 0.79f;

        findViewById(R.id.html_from_btn).setEnabled(bEn);
        findViewById(R.id.html_from_btn).setAlpha(alpha);

        findViewById(R.id.html_to_btn).setEnabled(bEn);
        findViewById(R.id.html_to_btn).setAlpha(alpha);

        findViewById(R.id.dlg_cancel_btn).setEnabled(bEn);
        findViewById(R.id.dlg_cancel_btn).setAlpha(alpha);

        findViewById(R.id.dlg_ok_btn).setEnabled(bEn);
        findViewById(R.id.dlg_ok_btn).setAlpha(alpha);


        // Only CheckBoxes sitting directly inside a RelativeLayout child of html_items_dialog1 are
        // toggled; CheckBoxes nested any deeper are left alone, and their alpha is not changed.
        for(int i=0; i < ((LinearLayout)findViewById(R.id.html_items_dialog1)).getChildCount(); i++) {
            if( ((LinearLayout)findViewById(R.id.html_items_dialog1)).getChildAt(i) instanceof RelativeLayout ) {
                 RelativeLayout rl = (RelativeLayout)( ((LinearLayout)findViewById(R.id.html_items_dialog1)).getChildAt(i) );
                for(int k=0; k < rl.getChildCount(); k++) {
                    if(rl.getChildAt(k) instanceof CheckBox) {
                        rl.getChildAt(k).setEnabled(bEn);
                    }
                }
            }
        }

    }

    void initUi() {

        // Load SharedPreferences
        SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // A single editor is shared by both default-date branches below; each branch commits its
        // own value.
        SharedPreferences.Editor editor = shPref.edit();

        // Set last From date
        Calendar cal = Calendar.getInstance();
        // A missing key reads as 0, so any value above 0 means a date saved by an earlier visit.
        fromMillis = shPref.getLong(getString(R.string.appShPref_htmlDlg_from), 0);
        String txt;
        if( fromMillis > 0) {
            cal.setTimeInMillis(fromMillis);

        } else {
            // Save current date
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            editor.putLong(getString(R.string.appShPref_htmlDlg_from), cal.getTimeInMillis());
            editor.commit();
            fromMillis = cal.getTimeInMillis();
        }

        // cal now holds either the saved start or today at midnight, and the To branch below
        // builds on it.
        txt = DateTimeFormats.formatDayMonthYear(activity, cal);
        ((Button)findViewById(R.id.html_from_btn)).setText(txt);

        // Set last To date
        toMillis = shPref.getLong(getString(R.string.appShPref_htmlDlg_to), 0);
        if( toMillis > 0) {
            cal.setTimeInMillis(toMillis);
        } else {
            // Save current date plus 30 days
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.add(Calendar.DAY_OF_MONTH, 30);
            editor.putLong(getString(R.string.appShPref_htmlDlg_to), cal.getTimeInMillis());
            editor.commit();
            toMillis = cal.getTimeInMillis();
        }
        txt = DateTimeFormats.formatDayMonthYear(activity, cal);
        ((Button)findViewById(R.id.html_to_btn)).setText(txt);


        // Checkboxes
        ((CheckBox)findViewById(R.id.groups_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), true));
        ((CheckBox)findViewById(R.id.customers_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), true));
        ((CheckBox)findViewById(R.id.services_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), true));
        ((CheckBox)findViewById(R.id.payments_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), true));

        ((CheckBox)findViewById(R.id.rsv_dur_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlRsv_dur), true));
        ((CheckBox)findViewById(R.id.rsv_title_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlRsv_title), true));
        ((CheckBox)findViewById(R.id.rsv_participants_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlRsv_participants), true));
        ((CheckBox)findViewById(R.id.rsv_srvcs_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlRsv_srvcs), true));
        ((CheckBox)findViewById(R.id.rsv_desc_cb)).setChecked(
                shPref.getBoolean(getString(R.string.appShPref_htmlRsv_desc), true));


        // From button
        findViewById(R.id.html_from_btn).setOnClickListener(new View.OnClickListener() {
            // Sends the current start day as y/m/d (month zero-based, as Calendar returns it) plus
            // the button id as svi; the picked date comes back in onActivityResult under request
            // code 17485.
            public void onClick(View v) {
                // Open full calendar
                Intent intent = new Intent(activity, DatePickerAct.class);

                // Extras - for calling DatePickerAct to show itself
                intent.putExtra("svi", v.getId());        // Selected view

                // Set current date&time to calendar
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(fromMillis);
                intent.putExtra("y", cal.get(Calendar.YEAR));        // calendar year
                intent.putExtra("m", cal.get(Calendar.MONTH));       // calendar month
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));// calendar day

                startActivityForResult(intent, 17485);
            }
        });

        // To button
        findViewById(R.id.html_to_btn).setOnClickListener(new View.OnClickListener() {
            // Same as the From button but seeded from toMillis; the answer is matched in
            // onActivityResult by request code 17486.
            public void onClick(View v) {
                // Open full calendar
                Intent intent = new Intent(activity, DatePickerAct.class);

                // Extras - for calling DatePickerAct to show itself
                intent.putExtra("svi", v.getId());        // Selected view

                // Set current date&time to calendar
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(toMillis);
                intent.putExtra("y", cal.get(Calendar.YEAR));        // calendar year
                intent.putExtra("m", cal.get(Calendar.MONTH));       // calendar month
                intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));// calendar day

                startActivityForResult(intent, 17486);
            }
        });


        // CheckBoxes
        ((CheckBox)findViewById(R.id.groups_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The checkbox listeners are attached only after the restored states have been set
            // above, so restoring does not write back to the prefs. Each one commits its flag at
            // once, so the next opening reads the latest choice.
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), newSelState);
                editor.commit();
            }
        });
        ((CheckBox)findViewById(R.id.customers_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), newSelState);
                editor.commit();
            }
        });
        ((CheckBox)findViewById(R.id.services_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), newSelState);
                editor.commit();
            }
        });
        ((CheckBox)findViewById(R.id.payments_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), newSelState);
                editor.commit();
            }
        });

        ((CheckBox)findViewById(R.id.rsv_dur_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_dur), newSelState);
                editor.commit();

            }
        });

        ((CheckBox)findViewById(R.id.rsv_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_title), newSelState);
                editor.commit();
            }
        });
        ((CheckBox)findViewById(R.id.rsv_participants_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_participants), newSelState);
                editor.commit();
            }
        });
        ((CheckBox)findViewById(R.id.rsv_srvcs_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_srvcs), newSelState);
                editor.commit();
            }
        });
        ((CheckBox)findViewById(R.id.rsv_desc_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean newSelState) {
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putBoolean(getString(R.string.appShPref_htmlRsv_desc), newSelState);
                editor.commit();
            }
        });


        // Cancel and confirm
        findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            // Leaves without building anything; the caller gets RESULT_CANCELED.
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Without a saved folder grant, OK only asks for access and builds no report; once
                // access comes back under request code 17032, onActivityResult clicks OK again
                // from code.
                BackupUploader uploader = new BackupUploader();

                // Check if backup path was selected
                if ( !uploader.hasSavedUri(activity) )
                    uploader.requestTreeAccess(activity);
                else {
                    // Start report creation
                    new ReportTask(activity, "...").execute();
                }

            }
        });     // OnClickListener().


    }


    /**
     * Runs report creation off the UI thread: onPreExecute locks the controls, doInBackground
     * writes both reports, and onPostExecute unlocks them and reports a failure.
     */
    class ReportTask extends AsyncTask<Void, Void, Integer> {
        Activity activity;
        /**
         * Each holds either what the report call returned or the text_file_not_saved string;
         * onPostExecute compares against that string to detect a failure.
         */
        String htmlResult = "";
        String textResult = "";

        public ReportTask(Activity act, String title) {
            activity = act;
        }


        protected void onPreExecute() {
            // Without an Activity the controls are left enabled and doInBackground does no work.
            if(activity == null) return;

            setControlsEnabled(false);

        }   // onPreExecute.


        protected Integer doInBackground(Void... param) {

            // Both helpers are built on the application context, so they do not hold the dialog
            // Activity.
            DatabaseHelper dh = new DatabaseHelper(SelRsvItems4rptDlg.this.getApplicationContext());
            ConfigDatabase cd = new ConfigDatabase(SelRsvItems4rptDlg.this.getApplicationContext());
            int ex = 1;

            if(activity != null) {

                // The range comes from the static day fields: the start is that day at 01:00, and
                // the end is midnight rangeDays later. With day 5 June and rangeDays 7, the range
                // runs from 5 June 01:xx to 12 June 00:00:00. Calendar.add carries past month
                // ends, so 28 February + 7 gives 7 March in a non-leap year.
                Calendar fromCal = Calendar.getInstance();
                fromCal.set(Calendar.YEAR, year);
                fromCal.set(Calendar.MONTH, month);
                fromCal.set(Calendar.DATE, day);
                fromCal.set(Calendar.HOUR_OF_DAY, 1);
                Calendar toCal = Calendar.getInstance();
                toCal.set(Calendar.YEAR, year);
                toCal.set(Calendar.MONTH, month);
                toCal.set(Calendar.DATE, day);
                toCal.set(Calendar.SECOND, 0);
                toCal.set(Calendar.MINUTE, 0);
                toCal.set(Calendar.HOUR_OF_DAY, 0);
                toCal.add(Calendar.DATE, rangeDays);

                try {
                    // Create report
                    htmlResult = HtmlReports.exportCalendarReport(activity, dh, cd, 1L, fromCal, toCal, true);

                    // Wait till the viewer is no longer shown (at most 7 s)
                    ActHtmlViewerCL.requestClose();
                    // Polls every 50 ms for at most 7000 ms, about 140 checks, so a viewer that
                    // never closes cannot hold the task for longer than that.
                    long ms = System.currentTimeMillis();
                    while(ActHtmlViewerCL.isShown() && (System.currentTimeMillis() - ms < 7000) ) {
                        Thread.sleep(50);
                    }

                } catch (Exception e) {
                    // Any exception here, an interrupted sleep included, turns the HTML result
                    // into the failure text.
                    htmlResult = activity.getString(R.string.text_file_not_saved);
                }

                // This block is separate from the HTML one, so the text report is still tried even
                // when the HTML report failed.
                try {
                    // Wait a bit, before opening a dialog
                    Thread.sleep(250);
                    BackupUploader uploader = new BackupUploader();

                    // Check if backup path was selected
                    if (!uploader.hasSavedUri(SelRsvItems4rptDlg.this.activity)) {
                        uploader.requestTreeAccess(SelRsvItems4rptDlg.this.activity);
                    } else {
                        // Create report text file
                        textResult = HtmlReports.exportFullReport(activity, dh, true);
                    }
                } catch (Exception e) {
                    textResult = activity.getString(R.string.text_file_not_saved);
                }

            } // if(activity != null)

            // ex is never changed from 1; success is judged from the two result strings, not from
            // this value.
            return ex;

        }   // doInBackground().


        /**
         * Runs on the UI thread. Controls are re-enabled first, so the dialog stays usable
         * whatever the outcome.
         */
        protected void onPostExecute(Integer ex) {
            // Show results of reading from db
            setControlsEnabled(true);

            // A single dialog is shown when either report failed, even if both did; a run where
            // both succeed shows nothing from here.
            if( activity.getString(R.string.text_file_not_saved).equals(htmlResult) || activity.getString(R.string.text_file_not_saved).equals(textResult)) {
                String htmlViewToastText = activity.getString(R.string.text_file_not_saved);
                HtmlReports.showSaveResultDialog(activity, true, htmlViewToastText);
            }

        } // onPostExecute().

    } // ReportTask class


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK is dropped, including a cancelled date picker, and the
        // OK-button check at the end is skipped too.
        if ( resultCode != RESULT_OK ) return;

        // Process RESULT_OK
        if (requestCode == 17032) {

            // Stores the grant returned in data and then checks it again; only a grant that was
            // really saved updates the backup path and restarts OK.
            BackupUploader uploader = new BackupUploader();
            uploader.saveTreeUri(activity, data);


            // Check if backup path was selected
            if ( uploader.hasSavedUri(getApplicationContext()) ) {
                // Update the backup path
                ConfigDatabase.updateBackupPath(getApplicationContext());
                // Run Ok again
                setControlsEnabled(false);
                // Controls are locked first, then OK is clicked from code; this time the saved URI
                // is found and ReportTask starts.
                findViewById(R.id.dlg_ok_btn).callOnClick();
            }

            // Returns here so that the date-range check below does not run for the folder-grant
            // result.
            return;
        }

        // Process change of the FROM date
        if( requestCode == 17485 ) {

            // Both pickers answer with to_year/to_month/to_day; a missing or non-positive year
            // leaves the start date unchanged.
            if( data != null &&  data.getIntExtra("to_year", -1) > 0) {
                // Save new date&time to calendar
                Calendar cal = Calendar.getInstance();
                // set(y, m, d) keeps the current time of day, so the next lines force the start to
                // 00:00:00.
                cal.set(data.getIntExtra("to_year", -1), data.getIntExtra("to_month", -1), data.getIntExtra("to_day", -1));
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                fromMillis = cal.getTimeInMillis();
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putLong(getString(R.string.appShPref_htmlDlg_from), cal.getTimeInMillis());
                editor.commit();

                // Update button text
                Button dpBtn = (Button) findViewById(R.id.html_from_btn);
                dpBtn.setText(DateTimeFormats.formatDayMonthYear(activity, cal));
            }
        }

        // Process change of the TO date
        if( requestCode == 17486 ) {
            if( data != null &&  data.getIntExtra("to_year", -1) > 0) {
                // Save new date&time to calendar
                Calendar cal = Calendar.getInstance();
                // The end day is forced to 23:59:00, so choosing the same day for both dates keeps
                // from before to.
                cal.set(data.getIntExtra("to_year", -1), data.getIntExtra("to_month", -1), data.getIntExtra("to_day", -1));
                cal.set( Calendar.SECOND, 0 );
                cal.set( Calendar.MINUTE, 59 );
                cal.set( Calendar.HOUR_OF_DAY, 23 );
                toMillis = cal.getTimeInMillis();
                SharedPreferences shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shPref.edit();
                editor.putLong(getString(R.string.appShPref_htmlDlg_to), cal.getTimeInMillis());
                editor.commit();

                // Update button text
                Button dpBtn = (Button) findViewById(R.id.html_to_btn);
                dpBtn.setText(DateTimeFormats.formatDayMonthYear(activity, cal));
            }
        }


        // Runs after every OK result other than 17032. OK is disabled only when from is strictly
        // after to: a start of 10 May 00:00 and an end of 9 May 23:59 disable it, while the same
        // day for both leaves it enabled.
        if( fromMillis > toMillis) {
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setEnabled (false);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha (100);
        } else {
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setEnabled (true);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha (255);
        }

    } // onActivityResult()


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check color theme
        UiHelper.applyDialogTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.html_rpt_items_dlg);


        // -1 marks the date as not yet known; the check below uses it to fall back to today.
        year   = -1;   // Not set yet
        month  = -1;
        day    = -1;
        rangeDays = 7;

        // -- Get range of days to be displayed
        if( getIntent() != null ) {
            // vd sets how many days the report covers, and defaults to 7 when the extra is
            // missing.
            rangeDays = getIntent().getIntExtra("vd", 7);
        }

        // -- Get clean date, if set
        if( getIntent() != null && getIntent().hasExtra("y") && getIntent().hasExtra("m") && getIntent().hasExtra("d") ) {
            // Read only when all three extras are present, so a partial set leaves year at -1.
            year  = getIntent().getIntExtra("y", -1);
            month = getIntent().getIntExtra("m", -1);
            day   = getIntent().getIntExtra("d", -1);
        }


        // -- If no date was selected
        if ( year == -1 ) {
            // Set calendar to the current date
            Calendar cal = Calendar.getInstance();
            // Fallback: each extra that is present wins, and each missing one takes today's year,
            // month or day.
            year  = getIntent().getIntExtra("y", cal.get(Calendar.YEAR));
            month = getIntent().getIntExtra("m", cal.get(Calendar.MONTH));
            day   = getIntent().getIntExtra("d", cal.get(Calendar.DAY_OF_MONTH));
        }

        // Must come after setContentView, because initUi looks up its views by id.
        initUi();

    } // onCreate().


    @Override
    protected void onDestroy() {
        // onDestroy, onPause, onResume and onStart only call the superclass; no state is saved or
        // reloaded at these points.
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }



}
