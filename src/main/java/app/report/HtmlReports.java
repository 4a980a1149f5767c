/*
 * Builds the app's HTML reports from the SQLite data: one group's appointments, one person's or a
 * text search's appointments, a full dump or filtered summary, a calendar grid, and an open-task
 * list. Every export follows the same path: open a FileWriter in an "HTML" subfolder, append the
 * raw header resource, stream table rows from database cursors, append the shared footer and
 * closing tags, then build a Uri with getFileUri and usually start ActHtmlViewerCL with the extras
 * "fp" and "thx". The static COLORS array is shared state that writeDayColumn refills before
 * reading it. The calendar report must call writeTimeAxis before writeDayColumn, because the row
 * count it returns sizes each day column. Write errors are mostly swallowed, so a report can come
 * out partial; only a file that cannot be opened shows showSaveResultDialog.
 */
package app.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2g.free.AppConfig;
import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.CalendarGridBuilder;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.PendingRow;
import app.core.AppointmentCache;
import app.core.ServantDao;
import app.core.ServantRepo;
import app.core.TodoTaskRepository;
import app.core.UiHelper;
import app.core.UserQueries;
import views.AppointmentItem;
import saf.util.BackupUploader;

public class HtmlReports {

    /**
     * Palette that writeDayColumn indexes by each item's color index. loadGroupColors overwrites
     * entries 1 to 15 on every day column, and entry 0 is never rewritten. It is a mutable static
     * array, so all callers share it, and a color index must stay within 0..15.
     */
    static final String[] COLORS = {
              "#ffffff"
            , "#aaccaa"
            , "#aabbfe"
            , "#dd9988"
            , "#cccc88"
            , "#99cec3"
            , "#c692de"
            , "#db91de"
            , "#c2d587"
            , "#77b6c6"
            , "#d1b777"
            , "#b7cafa"
            , "#a7daea"
            , "#b1ceb7"
            , "#fba7da"
            , "#e7b1a1"
    };


    /**
     * Appends one summary row: the sum label, max(0, colSpan - 3) empty cells, then the cell
     * holding the price table. For example, colSpan 4 runs the loop once (j = 2), giving label,
     * one empty cell and the price. colSpan 3 gives only the label and the price. A colSpan below
     * 2 writes nothing, and an IOException is dropped silently.
     */
    private static void writeTotalRow(Context c, FileWriter out, double sumTotal, int colSpan) {

        int j;

        if( colSpan < 2 ) {
            return;
        }

        // The "#.##" pattern prints at most two decimals and drops trailing zeros, so 12.5 prints
        // as "12.5", 10.0 as "10" and 3.456 as "3.46".
        DecimalFormat decimalFormat = new DecimalFormat( "#.##" );
        // Only the first token of the payment-units setting is shown, split on space or comma, so
        // a setting of "EUR, USD" yields the postfix " EUR".
        String pricePostfix = " " + ConfigDatabase.getConfigValue( c, c.getString(R.string.appCfg_paymentUnits) ).split("[\\ ,]")[0].trim();

        // The price cell wraps a small inner table that pairs the price label with the bold
        // formatted sum and its unit.
        String tablePrice = "<td id=\"cdt1\">"
                + "<table class=\"bwrdo\">"
                + "<tr><td id=\"c1\"><i>" + c.getString( R.string.text_PriceC) + "</i></td>"
                + "<td id=\"rgt\">&nbsp;<b>" + decimalFormat.format( sumTotal   ) + "</b> "  + pricePostfix + "</td></tr>"
                + "</table>"
                + "</td>";

        try {
            out.append("<tr>");

            out.append("<td id=\"cdt1\"><i><b>" + c.getString( R.string.text_SumC) + "</b></i></td>" );

            // j starts at 2 because the label cell and the price cell account for two of the
            // colSpan columns. That leaves colSpan - 3 filler cells.
            for(  j = 2; j< colSpan -1; j++) {
                out.append("<td></td>");
            }
            out.append("<td>" + tablePrice + "</td>");

            out.append("</tr>");
        }
        catch (IOException e){}
    }


    /**
     * Writes the appointment table used by the full and calendar reports. Each column except the
     * date can be switched off through a shared preference, and every toggle defaults to true. It
     * reads all appointments not in the cache state, ordered by date and time, and filters them in
     * Java against the day-aligned bounds groupId..groupId2, where -1 leaves that side open. Rows
     * are skipped when their servant is missing or marked unavailable. Service totals are summed
     * for the optional total row, and a topOffset other than -1 wraps the table in an absolutely
     * positioned div at that pixel height.
     */
    private static void writeReservations(Activity act, DatabaseHelper dbHelper, ConfigDatabase cfgDb, long groupId, long groupId2, FileWriter out, int topOffset) {

        // The preferences file is named after the package and opened private. The same file and
        // keys are read by the other exports.
        SharedPreferences sharedPreferences = act.getSharedPreferences( act.getPackageName(), Context.MODE_PRIVATE);

        // The calendar report passes a pixel offset so the table sits below the grid. The full
        // report passes -1 and gets the table in normal document flow.
        if( topOffset != -1 ) {
            try {
                out.append("<div  style=\" position: absolute; top: " + topOffset + "px; left: 20px; text-align: center; color: #000;\">");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        try {
            // The header cells must match, in order and under the same preference keys and
            // defaults, the cells written for each row and for the total row further down.
            // Otherwise the columns shift.
            out.append("<table class=\"bbrdo\"><tr>");

            // appointment column
            out.append("<th>" + act.getString( R.string.text_appoitment_date ) + "</th>" );

            // duration column
            if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_dur), true ) == true )
                out.append( "<th>" + act.getString( R.string.text_reserv_duration ) + "</th>" );

            // customers/users column
            if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_participants), true ) == true )
                out.append("<th>" + act.getString( R.string.text_Participants ) + "</th>" );

            // title column
            if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_title), true ) == true )
                out.append("<th>" + act.getString( R.string.text_Title ) + "</th>" );

            // services column
            if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_srvcs), true ) == true )
                out.append("<th>" + act.getString(R.string.text_ServicesC) + "</th>");

            // description column
            if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_desc), true ) == true )
                out.append("<th>" + act.getString( R.string.text_Description ) + "</th>" );

            out.append("</tr>");
        }
        catch (IOException e){}

        int tY, tM, tD, tH, tMin, tDuration;

        String selection, grpIds, grpIds2, srvcsIds, participantsIds;
        String timeText, durationText, noteText, progressText;
        ContentValues servantValues;
        String[] selectionArgs;

        // One Calendar instance is reused, first to align the bounds and then to hold each row's
        // date for the range check and the labels.
        Calendar calendar  = Calendar.getInstance();

        ArrayList<Long> array;

        ContentValues txtValues;
        Cursor cursor;
        SQLiteDatabase db;

        // day of the first time limit from 00:00, day of the second until 23:59
        if( groupId != -1l ) {
            // Zeroing hour, minute and second moves the start bound back to the beginning of its
            // day. Appointments earlier on that same day then still pass the check below.
            calendar.setTimeInMillis( groupId);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            groupId = calendar.getTimeInMillis();
        }
        if( groupId2 != -1l ) {
            // Sets the end bound to 23:59 of its day, so appointments on the last day are kept up
            // to that minute.
            calendar.setTimeInMillis( groupId2);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            groupId2 = calendar.getTimeInMillis();
        }

        // get appointment list
        grpIds  = act.getString( R.string.db_tbl_appointment );
        // The comma list serves as the ORDER BY clause, so rows arrive chronologically and then by
        // duration. The variable is reused later for the weekday label.
        grpIds2 = act.getString( R.string.tc_rsv_year )
                + "," + act.getString( R.string.tc_rsv_month )
                + "," + act.getString( R.string.tc_rsv_day )
                + "," + act.getString( R.string.tc_rsv_hour )
                + "," + act.getString( R.string.tc_rsv_minute )
                + "," + act.getString( R.string.tc_rsv_duration)
        ;

        String[] grpIds3     = {
                act.getString( R.string.tc_rsv_year )
                , act.getString( R.string.tc_rsv_month )
                , act.getString( R.string.tc_rsv_day )
                , act.getString( R.string.tc_rsv_hour )
                , act.getString( R.string.tc_rsv_minute )
                , act.getString( R.string.tc_rsv_duration)
                , act.getString( R.string.tc_rsv_title )
                , act.getString(R.string.tc_rsv_note)
                , act.getString(R.string.tc_rsv_progress_note)
                , act.getString(R.string.tc_rsv_grp_id)
                , act.getString(R.string.tc_rsv_persons_list)
                , act.getString(R.string.tc_rsv_srvcs)
        };
        // Appointments in the cache state are excluded. Their state number comes from an integer
        // resource and is passed as a bound argument.
        selection    = act.getString( R.string.tc_rsv_state ) + " <> ? ";
        selectionArgs = new String[] { "" + act.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };

        db = dbHelper.getReadableDatabase();
        // The arguments are table, columns, WHERE, its arguments, no GROUP BY, no HAVING, the
        // ORDER BY list and no LIMIT.
        cursor = db.query(
                grpIds
                , grpIds3
                , selection
                , selectionArgs
                , null
                , null
                , grpIds2
                , null
        );

        // sumTotal is set only once the cursor has at least one row, because the total row is
        // written only inside that branch.
        double sumTotal;

        new ContentValues();

        if(cursor != null && cursor.moveToFirst()) {
            sumTotal = 0.0d;

            do{


                // The stored month is passed straight to Calendar.set, so it must be zero-based
                // like Calendar.MONTH. The SQL in the other exports adds 1 for the same reason.
                tY       = cursor.getInt(   cursor.getColumnIndex(         act.getString( R.string.tc_rsv_year )  ));
                tM       = cursor.getInt(   cursor.getColumnIndex(         act.getString( R.string.tc_rsv_month ) ));
                tD       = cursor.getInt(   cursor.getColumnIndex(         act.getString( R.string.tc_rsv_day )   ));
                tH       = cursor.getInt(   cursor.getColumnIndex(         act.getString( R.string.tc_rsv_hour )  ));
                tMin     = cursor.getInt(   cursor.getColumnIndex(         act.getString( R.string.tc_rsv_minute )));
                tDuration = cursor.getInt(  cursor.getColumnIndex( act.getString( R.string.tc_rsv_duration) ));

                // The appointment's group id selects the servant record. A null result, or an
                // available flag of 0, makes the continue jump to the loop condition, which
                // advances the cursor.
                servantValues = ServantDao.getServant(
                        cursor.getLong(   cursor.getColumnIndex(         act.getString( R.string.tc_rsv_grp_id ) ))
                        , act
                        , dbHelper
                );

                if( null      == servantValues  )   continue;

                if( servantValues.getAsInteger(  act.getString( R.string.tc_servant_available )  ) == 0 )   continue;

                calendar.set( tY, tM, tD, tH, tMin );

                // && binds tighter than ||, so this reads as (start set and before start) or (end
                // set and after end). With groupId -1 and groupId2 set, only the end bound is
                // tested.
                if ((groupId != -1) && (calendar.getTimeInMillis() < groupId) || (groupId2 != -1) && (calendar.getTimeInMillis() > groupId2))
                    continue;

                // Day of month, abbreviated month name and four-digit year, all in the default
                // locale.
                grpIds    = String.format( Locale.getDefault(), "%te %tb %tY"       , calendar, calendar, calendar );
                // Shortens the locale's weekday abbreviation to at most two letters: the first in
                // upper case and the second, if present, in lower case. For example, "WED" becomes
                // "We".
                grpIds2   = String.format( Locale.getDefault(), "%ta"      , calendar, calendar ).substring(0, 1).toUpperCase();
                if( String.format( Locale.getDefault(), "%ta"      , calendar, calendar ).length() > 1 )
                    grpIds2   = grpIds2 + String.format( Locale.getDefault(), "%ta"      , calendar, calendar ).substring(1, 2).toLowerCase();

                timeText     = DateTimeFormats.formatClock( act, tH, tMin );

                // formatDuration can put a newline between hours and minutes, and that text goes
                // into the cell as is.
                durationText = formatDuration(   act, tDuration );

                cursor.getString(cursor.getColumnIndex( act.getString( R.string.tc_rsv_note) ));

                // Participant names are joined with ",<br>". Customers that no longer load are
                // skipped before a separator is added, so no empty entries appear.
                participantsIds = "";

                array = AppointmentRepository.parseIdList(
                         cursor.getString(cursor.getColumnIndex( act.getString( R.string.tc_rsv_persons_list) )));

                for(Long uId: array) {
                    txtValues = CustomerTable.loadNameValues(uId, act, dbHelper);

                    if(null == txtValues)
                        continue;

                    if( participantsIds.length() > 0)
                        participantsIds = participantsIds + ",<br>" ;

                    // The surname and a following space are written only when the surname is
                    // non-empty. Otherwise the cell shows just the first name.
                    if( txtValues.getAsString(  act.getString( R.string.tc_user_surname) ).length() > 0  )
                        participantsIds = participantsIds + htmlText( txtValues.get( act.getString( R.string.tc_user_surname) ) ) + " " ;

                    participantsIds   = participantsIds + htmlText(txtValues.get(   act.getString( R.string.tc_user_name) )) ;
                }

                // The services summary carries the services text under "txt" and its price under
                // "tot". A null summary leaves the services cell empty and adds nothing to the
                // total.
                txtValues = AppointmentRepository.buildServicesSummary(
                         cursor.getString(  cursor.getColumnIndex( act.getString( R.string.tc_rsv_srvcs) ))
                        , act
                        , dbHelper
                );

                if(null != txtValues) {
                    srvcsIds = txtValues.getAsString("txt");

                    sumTotal = sumTotal + (txtValues.getAsDouble("tot"));
                }
                else  {
                    srvcsIds = "";
                }

                // The progress note is attached under a dashed line only when it has text. Its
                // newlines become <br> once encoded, so note "A" and progress "B" print as A, the
                // dashes, then B on three lines.
                noteText     = cursor.getString(cursor.getColumnIndex( act.getString( R.string.tc_rsv_note) ));
                progressText = cursor.getString(cursor.getColumnIndex( act.getString( R.string.tc_rsv_progress_note ) ));
                if( progressText != null && !progressText.isEmpty() )
                    noteText = noteText + "\n-------\n" + progressText;

                // Data cells follow the header order and use the same preference checks. Only the
                // date cell is unconditional.
                try {
                    out.append("<tr>");

                    // print date and time
                    out.append("<td><b>" + (grpIds2) + "</b>&nbsp;&nbsp;&nbsp;" + (grpIds) + "&nbsp;&nbsp;&nbsp;<b>" + timeText + "</b></td>");

                    // print duration
                    if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_dur), true ) == true )
                        out.append( "<td>" + durationText + "</td>" );

                    // print participants
                    if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_participants), true ) == true )
                        out.append( "<td>" + participantsIds + "</td>" );

                    // print title
                    if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_title), true ) == true )
                        out.append( "<td>" +  htmlText( cursor.getString(cursor.getColumnIndex(act.getString( R.string.tc_rsv_title) )) )  + "</td>");

                    // print services
                    if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_srvcs), true ) == true )
                        out.append( "<td>" +  TextUtils.htmlEncode(srvcsIds).replace("\n", "<br>") + "</td>" );

                    // print description
                    if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlRsv_desc), true ) == true )
                        out.append( "<td>" + TextUtils.htmlEncode(noteText).replace("\n", "<br>")  + "</td>" );
                    out.append("</tr>");
                }
                catch (IOException e){}

            } while(cursor.moveToNext());

            cursor.close();

            // Add total price row, but respect report config (appShPref_htmlDlg_inc_payments)
            if( sharedPreferences.getBoolean( act.getString( R.string.appShPref_htmlDlg_inc_payments ), true ) == true ) {
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                String pricePostfix = " " + ConfigDatabase.getConfigValue(
                        act,
                        act.getString(R.string.appCfg_paymentUnits)
                ).split("[\\ ,]")[0].trim();

                String tablePrice = "<td id=\"cdt1\">"
                        + "<table class=\"bwrdo\">"
                        + "<tr><td id=\"c1\"><i>" + act.getString(R.string.text_PriceC) + "</i></td>"
                        + "<td id=\"rgt\">&nbsp;<b>" + decimalFormat.format(sumTotal) + "</b> " + pricePostfix + "</td></tr>"
                        + "</table>"
                        + "</td>";

                try {
                    out.append("<tr>");

                    out.append("<td id=\"cdt1\"><i><b>" + act.getString(R.string.text_SumC) + "</b></i></td>");

                    // With the services column hidden, the price goes into the cell right after
                    // the label. Otherwise one empty cell is written per visible column before
                    // services, the price sits under services, and a blank follows under
                    // description. With all columns shown, that is label, three blanks, price and
                    // one blank, matching the six headers.
                    if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_srvcs), true) != true) {
                        // services column is hidden, so the total goes into the next cell
                        out.append(tablePrice);
                    } else {
                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_dur), true) == true)
                            out.append("<td></td>");

                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_participants), true) == true)
                            out.append("<td></td>");

                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_title), true) == true)
                            out.append("<td></td>");

                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_srvcs), true) == true)
                            out.append(tablePrice);

                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_desc), true) == true)
                            out.append("<td></td>");
                    }

                    out.append("</tr>");
                } catch (IOException e){}
            }

            // Closes the table, and also the positioning div when an offset was used.
            try {
                out.append("</table>");

                if( topOffset != -1 )
                    out.append("</div>");
            }
            catch (IOException e){}
        }
    }

    /**
     * Writes the closing credit line with the quoted app name and a suffix string. Callers still
     * append "</body></html>" and close the writer afterwards.
     */
    public static void writeFooter(FileWriter out, Context c) {
        try {
            out.append("<div class=\"lbl\" style=\" left: 20px; text-align: center; color: #000;\">" + "'" +c.getString( R.string.app_name) + "' " + c.getResources().getString(R.string.text_fotterLogoSuffix) + "</div>");
        }
        catch (IOException io) {}
    }

    /**
     * Converts minutes into "<h> <hours unit>" and/or "<m> <minutes unit>", with a newline when
     * both parts appear. For example, 90 gives "1 h", newline, "30 min" (using the unit strings),
     * 60 gives only the hour part, and 45 gives only "45 min". Zero, or any value below 60 that
     * leaves no positive remainder, returns an empty string.
     */
    private static String formatDuration(Context c, int tDuration) {
        String   tTime = "";

        if( tDuration >= 60 )  {
            tTime = tDuration / 60 + " " + c.getString( R.string.text_unit_hours );
        }
        int tMinutes = tDuration % 60;
        if( tMinutes > 0 ) {
            // Both parts exist only when the duration is 60 or more with a non-zero remainder,
            // which means it is always greater than 60. So the newline is always written between
            // them.
            if(  tDuration > 60 )  {
                tTime = tTime + "\n";
            }
            tTime += tMinutes + " " + c.getString( R.string.text_unit_minutes );
        }

        return tTime;
    }


    /**
     * Writes one group's appointments between two calendar days: a header with the group's name,
     * note and range, a five-column table, a total row and the footer, then opens the viewer.
     * Group, state and date range are all filtered in SQL. The viewer's Uri is built from the
     * configured backup path rather than from fPath, so the file is only found when fPath names
     * that same folder.
     */
    public static void exportGroupReport(
            Activity act,
            DatabaseHelper dbHelper,
            long gId, Calendar calendarFrom, Calendar calendarTo,
            String fPath,
            String fName
    ) {

        int tY, tM, tD, tH, tMin, tDuration;

        String selection, grpIds, grpIds2, participantsIds, timeText;
        ContentValues gValues;
        ContentValues values;

        Resources res = act.getResources();

        FileWriter out;
        try {
            // The HTML subfolder is created on demand. If either the folder or the writer fails,
            // out becomes null and the export stops.
            File f = new File( fPath + "/HTML" );
            if (!f.exists())
                f.mkdirs();

            f = new File(f, fName );

            out = new FileWriter( f );
        }
        catch(Exception e) {
            out = null;
        }

        // Nothing is written when the file cannot be opened. A failure dialog is shown instead,
        // and no viewer is started.
        if( out == null) {
            showSaveResultDialog(act, false, "");
            return;
        }

        // append report header
        try {
            // readRawResource returns null on a read error, and Writer.append(null) writes the
            // four characters "null" instead of failing.
            out.append(  readRawResource( act, R.raw.rpt_hdr1) );
        }
        catch(IOException  e){}


        // The servant's fields are looked up by column name. htmlText turns a missing field into
        // the text "null".
        gValues = ServantRepo.getServantById(act, gId);

        // print report header (group, description, interval)
        try {
            // The range line uses full month names (%tB), while the appointment rows of
            // writeReservations use abbreviated ones.
            out.append(
                    "<table class=\"bbrdo\"><tr>"
                            + "<td id=\"c1\"><i>" + act.getResources().getString( R.string.text_Group ) + ":</i></td>"
                            + "<td><b>" + htmlText(gValues.get(res.getString(R.string.tc_servant_surname))) + " " +  htmlText(gValues.get( res.getString( R.string.tc_servant_name) )) + "</b></td>"
                            + "</tr>"
                            + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_Description ) + ":</i></td><td>" + (TextUtils.htmlEncode(gValues.get(res.getString(R.string.tc_servant_note)).toString()).replace("\n", "<br>"))   + "</td></tr>"
                            + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_report ) + ":</i></td>"
                    + "<td id=\"nowrp\"><b>" + String.format( Locale.getDefault(), "%te %tB %tY"       , calendarFrom, calendarFrom, calendarFrom ) + "&nbsp; .... &nbsp;"
                    + String.format( Locale.getDefault(),"%te %tB %tY"       , calendarTo, calendarTo, calendarTo  )  + "</b></td></tr>"
                            + "</table>"
                            + "<p>"
            );
        }
        catch(IOException  e){}


        // get appointment list
        grpIds  = res.getString( R.string.db_tbl_appointment );

        String[] grpIds3      = {
                "_id"
                , res.getString( R.string.tc_rsv_year  )
                , res.getString( R.string.tc_rsv_month )
                , res.getString( R.string.tc_rsv_day   )
                , res.getString( R.string.tc_rsv_hour  )
                , res.getString( R.string.tc_rsv_minute)
                , res.getString( R.string.tc_rsv_duration)
                , res.getString( R.string.tc_rsv_grp_id )
                , res.getString( R.string.tc_rsv_state )
                , res.getString( R.string.tc_rsv_title )
                , res.getString( R.string.tc_rsv_note  )
                , res.getString( R.string.tc_rsv_progress_note )
                , res.getString( R.string.tc_rsv_persons_list )
                , res.getString( R.string.tc_rsv_srvcs )
        };
        // Each side is turned into the string 'YYYY MM DD' by strftime and compared with an
        // inclusive BETWEEN, so string order equals date order. The stored month is zero-based,
        // hence the +1. substr('0' || x, -2) pads to two digits: month 2 becomes '03' and day 15
        // becomes '15'. The '-0 day' modifier leaves the date unchanged. The range days are
        // inlined as plain numbers, while group and state are bound.
        selection    =
                res.getString( R.string.tc_rsv_grp_id ) + " = ?"
                + "AND "
                + res.getString( R.string.tc_rsv_state ) + " <> ? "
                + " AND ( "
                + "strftime('%Y %m %d', " + (res.getString( R.string.tc_rsv_year )  + "||'-'||" + "substr('0' || (" + res.getString( R.string.tc_rsv_month ) + "+1), -2)" + " ||'-'||" + "substr('0' || (" + res.getString( R.string.tc_rsv_day ) +"), -2)" + ",  '-0 day' )" ) + " BETWEEN "
                + "strftime('%Y %m %d', " + (calendarFrom.get( Calendar.YEAR )+ "||'-'||" + "substr('0' || (" + calendarFrom.get( Calendar.MONTH ) + "+1), -2)"  + " ||'-'||" + "substr('0' || (" + calendarFrom.get( Calendar.DAY_OF_MONTH ) +"), -2)" + ",  '-0 day' )" ) + " AND "
                + "strftime('%Y %m %d', " + (calendarTo.get( Calendar.YEAR ) + "||'-'||" + "substr('0' || (" + calendarTo.get( Calendar.MONTH ) + "+1), -2)"  + " ||'-'||" + "substr('0' || (" + calendarTo.get( Calendar.DAY_OF_MONTH ) +"), -2)" + ",  '-0 day' )" )
                + " )"
        ;

        grpIds2 = res.getString( R.string.tc_rsv_year)
                + "," + res.getString( R.string.tc_rsv_month)
                + "," + res.getString( R.string.tc_rsv_day  )
                + "," + res.getString( R.string.tc_rsv_hour  )
                + "," + res.getString( R.string.tc_rsv_minute )
        ;

        // The bound values follow the order of the placeholders: group id first, then the excluded
        // cache state.
        String[] selectionArgs = { ""+gId, ""+res.getInteger( R.integer.APPOINTMENT_STATE_IN_CACHE) };

        Calendar calendar  = Calendar.getInstance();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                grpIds
                , grpIds3
                , selection
                , selectionArgs
                , null
                , null
                , grpIds2
                , null
        );


        // write table header
        try {
            out.append("<table class=\"bbrdo\">");

            out.append("<tr>");
            out.append("<th>" + act.getResources().getString( R.string.text_appoitment_date ) + "</th>");
            out.append( "<th>" + act.getResources().getString( R.string.text_Participants ) + "</th>" );
            out.append( "<th>" + act.getResources().getString( R.string.text_Title ) + "</th>" );
            out.append( "<th>" + act.getResources().getString( R.string.text_ServicesC ) + "</th>" );
            out.append( "<th>" + act.getResources().getString( R.string.text_Description ) + "</th>" );
            out.append("</tr>");
        }
        catch (IOException e){}


        double sumTotal;

        sumTotal = 0.0d;

        // With no matching rows, the table keeps its header, a zero total row and the footer.
        if(cursor != null && cursor.moveToFirst()) {

            do{
                tY       = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_year )  ));
                tM       = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_month ) ));
                tD       = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_day )   ));
                tH       = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_hour )  ));
                tMin     = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_minute )));
                tDuration = cursor.getInt(  cursor.getColumnIndex(         res.getString( R.string.tc_rsv_duration)));

                // Only the date is set for the label. The hour and minute shown in the cell come
                // from the row through formatClock.
                calendar.set( tY, tM, tD );
                grpIds    = String.format( Locale.getDefault(), "%te %tB %tY"       , calendar, calendar, calendar );

                // The time cell shows the start clock, with the bold duration on the next line.
                timeText  = DateTimeFormats.formatClock( act, tH, tMin ) +  "<br>"
                        + "    <b>" + formatDuration(   act, tDuration ) + "</b>";

                cursor.getString(cursor.getColumnIndex( res.getString( R.string.tc_rsv_note) ));


                participantsIds = "";

                ArrayList<Long> u = AppointmentRepository.parseIdList( cursor.getString(cursor.getColumnIndex( res.getString(R.string.tc_rsv_persons_list)) ) );

                for( Long uId : u ) {
                    values = CustomerTable.loadNameValues( uId, act, dbHelper);

                    if(null == values)
                        continue;

                    if( participantsIds.length() > 0)
                        participantsIds = participantsIds + ",<br>" ;

                    if( values.getAsString(  res.getString( R.string.tc_user_surname) ).length() > 0  )
                        participantsIds = participantsIds + htmlText( values.get( res.getString( R.string.tc_user_surname) ) ) + " " ;

                    participantsIds   = participantsIds + htmlText(values.get(   res.getString( R.string.tc_user_name) )) ;
                }

                values = AppointmentRepository.buildServicesSummary(
                        cursor.getString( cursor.getColumnIndex( res.getString( R.string.tc_rsv_srvcs) ))
                        , act
                        , dbHelper
                );

                // grpIds2 is reused here to hold the services text. It is reset for each row so a
                // row without services shows an empty cell.
                grpIds2 = "";

                // Each key is checked before it is read, so a summary missing "tot" leaves the
                // running total unchanged.
                if(null != values) {
                    if( values.containsKey("txt") )
                        grpIds2 = values.getAsString("txt");
                    if( values.containsKey("tot") )
                        sumTotal   = sumTotal + (values.getAsDouble("tot"));
                }

                try {
                    // The description cell always puts the "-----" separator between note and
                    // progress, even when the progress note is empty.
                    out.append("<tr>" +
                            "<td id=\"cdt1\">"
                            + (grpIds) + " " + (timeText) + "</td>"
                            + "<td>"
                            + participantsIds + "</td>"
                            + "<td>" +  htmlText( cursor.getString(cursor.getColumnIndex(res.getString( R.string.tc_rsv_title) )) )  + "</td>"
                            + "<td>" +  TextUtils.htmlEncode(grpIds2).replace("\n", "<br>") + "</td>"
                            + "<td>" + TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex( res.getString( R.string.tc_rsv_note) ))).replace("\n", "<br>")
                            + "<br>-----<br>"
                             + TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex( res.getString( R.string.tc_rsv_progress_note) ))).replace("\n", "<br>")
                            + "</td>" +
                            "</tr>"
                    );
                }
                catch (IOException e){}

            } while(cursor.moveToNext());

            cursor.close();
        }


        //----------------------
        // Add total price row
        //----------------------
        writeTotalRow( act, out, sumTotal,  4 );


        // The footer and closing tags must come after the table. flush and close finish the file
        // before the viewer reads it.
        try {
            out.append("</table>");

            writeFooter( out, act );

            out.append("</body></html>");
            out.flush();

            out.close();
        }
        catch(IOException e){}


        // display generated HTML into WEB VIEW activity

        Intent htmlViewerActivity;

        // The Uri is built from the configured backup path plus "HTML" and may point to a
        // storage-framework copy (see getFileUri).
        Uri    fileUri = getFileUri( act,
                ConfigDatabase.getConfigValue( act, act.getResources().getString(R.string.app_cfg_param_bcp_path)) + File.separator + "HTML",
                fName);

        // The viewer takes the file Uri as a string under "fp" and the current theme index under
        // "thx".
        htmlViewerActivity = new Intent(act, ActHtmlViewerCL.class);
        htmlViewerActivity.putExtra("fp", fileUri.toString() );
        htmlViewerActivity.putExtra( "thx",  UiHelper.getThemeIndex( act ));

        // bring the viewer to front if it is already running
        htmlViewerActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        htmlViewerActivity.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        act.startActivity( htmlViewerActivity );
    }


    /**
     * Writes appointments in a date range for one person (MODE_PERSON) or for a text search
     * (MODE_TEXT). In person mode the header lists the person's contact details, and rows are kept
     * only when the id is in the participant list. In text mode the header repeats the search
     * text, and SQL adds a LIKE on title and/or note. Any other mode filters by date range and
     * state only.
     */
    public static void exportReservationReport(Activity act, DatabaseHelper dbHelper, long id, Calendar calendarFrom, Calendar calendarTo, String fPath, String fName, String textFilter, int searchMode) {

        int tY, tM, tD, tH, tMin, tDuration;
        String selection, grpIds, grpIds2, participantsIds, timeText;
        ContentValues gValues;
        ContentValues values;
        String escapedFilter = textFilter;

        // In text mode a null or empty filter ends the call before any file is created, so no
        // dialog or viewer appears.
        if( searchMode == SearchReservationActivity.MODE_TEXT ) {
            // filter on full text match
            if( textFilter == null )
                return;
            if( textFilter.isEmpty() )
                return;

            // Percent and underscore are escaped so they match literally under ESCAPE '\'. For
            // example, "50%_off" is bound as "%50\%\_off%".
            escapedFilter = textFilter.replace("%", "\\%").replace("_", "\\_");
        }

        Resources res = act.getResources();

        FileWriter out = null;
        try {
            File f = new File( fPath + "/HTML" );
            if( !f.exists() )
                f.mkdirs();

            f = new File(f, fName );

            out = new FileWriter( f );
        }
        catch(Exception e) {
        }

        if( out == null) {
            showSaveResultDialog(act, false, "");
            return;
        }

        // append report header
        try {
            out.append(  readRawResource( act, R.raw.rpt_hdr1) );
        }
        catch(IOException  e){}

        // print report header (person or search text, interval)
        try {
            // A missing or empty user record ends the export after the header resource, before any
            // table is written and without opening the viewer.
            if( searchMode  == SearchReservationActivity.MODE_PERSON ) {
                gValues = UserQueries.loadUserValues(act, id);
                if( null == gValues )
                    return;
                if( gValues.size() == 0 )
                    return;

                out.append(
                          "<table class=\"bbrdo\">"
                        + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_personName ) + ":</i></td>"
                        + "<td><b>" + htmlText(gValues.get(res.getString(R.string.tc_user_surname))) + " " +  htmlText(gValues.get( res.getString( R.string.tc_user_name) )) + "</b></td>"
                        + "</tr>"
                        + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_tel_no ) + ":</i></td><td>" + htmlText(gValues.get(res.getString(R.string.tc_user_tel_no))) + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_email ) + ":</i></td><td>" + htmlText(gValues.get(res.getString(R.string.tc_user_email)))   + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_address ) + ":</i></td><td>" + htmlText(gValues.get(res.getString(R.string.tc_user_address)))   + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_Description ) + ":</i></td><td>" + (TextUtils.htmlEncode(gValues.get(res.getString(R.string.tc_user_note)).toString()).replace("\n", "<br>"))   + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_report ) + ":</i></td>"
                        + "<td id=\"nowrp\"><b>" + String.format( Locale.getDefault(), "%te %tB %tY"       , calendarFrom, calendarFrom, calendarFrom ) + "&nbsp; .... &nbsp;"
                        + String.format( Locale.getDefault(),"%te %tB %tY"       , calendarTo, calendarTo, calendarTo  )  + "</b></td></tr>"
                        + "</table>"
                        + "<p>"
                );
            } else {
                // For a text search the description row shows the unescaped filter, HTML-encoded,
                // between ellipses.
                out.append(
                          "<table class=\"bbrdo\">"
                        + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_Description ) + ":</i></td>"
                        + "<td>... " + htmlText(textFilter) + " ... " + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + act.getResources().getString( R.string.text_report ) + ":</i></td>"
                        + "<td id=\"nowrp\"><b>" + String.format( Locale.getDefault(), "%te %tB %tY"       , calendarFrom, calendarFrom, calendarFrom ) + "&nbsp; .... &nbsp;"
                        + String.format( Locale.getDefault(),"%te %tB %tY"       , calendarTo, calendarTo, calendarTo  )  + "</b></td></tr>"
                        + "</table>"
                        + "<p>"
                );
            }
        }
        catch(IOException  e){}

        // get appointment list
        grpIds  = res.getString( R.string.db_tbl_appointment );

        String[] grpIds3      = {
                "_id"
                , res.getString( R.string.tc_rsv_year  )
                , res.getString( R.string.tc_rsv_month )
                , res.getString( R.string.tc_rsv_day   )
                , res.getString( R.string.tc_rsv_hour  )
                , res.getString( R.string.tc_rsv_minute)
                , res.getString( R.string.tc_rsv_duration)
                , res.getString( R.string.tc_rsv_grp_id )
                , res.getString( R.string.tc_rsv_state )
                , res.getString( R.string.tc_rsv_title )
                , res.getString( R.string.tc_rsv_note  )
                , res.getString( R.string.tc_rsv_progress_note )
                , res.getString( R.string.tc_rsv_persons_list )
                , res.getString( R.string.tc_rsv_srvcs )
        };
        // the person filter is applied on the participants list while reading the rows
        selection    =
              res.getString( R.string.tc_rsv_state ) + " <> ? "
            + " AND ( "
            + "strftime('%Y %m %d', " + (res.getString( R.string.tc_rsv_year )  + "||'-'||" + "substr('0' || (" + res.getString( R.string.tc_rsv_month ) + "+1), -2)" + " ||'-'||" + "substr('0' || (" + res.getString( R.string.tc_rsv_day ) +"), -2)" + ",  '-0 day' )" ) + " BETWEEN "
            + "strftime('%Y %m %d', " + (calendarFrom.get( Calendar.YEAR )+ "||'-'||" + "substr('0' || (" + calendarFrom.get( Calendar.MONTH ) + "+1), -2)"  + " ||'-'||" + "substr('0' || (" + calendarFrom.get( Calendar.DAY_OF_MONTH ) +"), -2)" + ",  '-0 day' )" ) + " AND "
            + "strftime('%Y %m %d', " + (calendarTo.get( Calendar.YEAR ) + "||'-'||" + "substr('0' || (" + calendarTo.get( Calendar.MONTH ) + "+1), -2)"  + " ||'-'||" + "substr('0' || (" + calendarTo.get( Calendar.DAY_OF_MONTH ) +"), -2)" + ",  '-0 day' )" )
            + " )"
        ;

        // add selection if search for TEXT was requested
        if( searchMode == SearchReservationActivity.MODE_TEXT ) {
            SharedPreferences sharedPreferences
                    = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);

            // The title and description preferences decide which columns are concatenated for the
            // LIKE test. Both default to true.
            boolean bSearchInTitle = sharedPreferences.getBoolean(act.getString(R.string.appShPref_searchInTitle), true);
            boolean bSearchInDescr = sharedPreferences.getBoolean(act.getString(R.string.appShPref_searchInDescr), true);
            sharedPreferences.getBoolean(act.getString(R.string.appShPref_searchInProgress), true);
            sharedPreferences.getBoolean(act.getString(R.string.appShPref_searchIncludeTasks), true);

            // With both switches on, the clause becomes "AND title||note LIKE ? ESCAPE '\'", so a
            // match may span the end of the title and the start of the note. In SQLite a NULL on
            // either side makes the concatenation NULL, and such a row does not match.
            selection += " AND ";
            boolean bFilterAppended = false;
            if( bSearchInTitle ) {
                selection += act.getString(R.string.tc_rsv_title);
                bFilterAppended = true;
            }
            if( bSearchInDescr ) {
                if( bFilterAppended == true)
                    selection += "||";
                selection += act.getString(R.string.tc_rsv_note);
            }

            // With both switches off, the left side is the literal '', and it cannot match
            // "%text%" for the non-empty filter checked above. The report then has no rows.
            if( !bSearchInTitle && !bSearchInDescr )
                selection += "''";
            selection += " LIKE ? ESCAPE '\\'";
        }


        grpIds2 = res.getString( R.string.tc_rsv_year)
                + "," + res.getString( R.string.tc_rsv_month)
                + "," + res.getString( R.string.tc_rsv_day  )
                + "," + res.getString( R.string.tc_rsv_hour  )
                + "," + res.getString( R.string.tc_rsv_minute )
                ;

        String[] selectionArgs;
        // The pattern is the escaped filter wrapped in % on both sides. It is the second argument
        // because the state placeholder comes first in the clause.
        if( searchMode == SearchReservationActivity.MODE_TEXT )
            selectionArgs = new String[] { ""+res.getInteger( R.integer.APPOINTMENT_STATE_IN_CACHE), "%" + escapedFilter + "%" };
        else
            selectionArgs = new String[] { ""+res.getInteger( R.integer.APPOINTMENT_STATE_IN_CACHE) };

        Calendar calendar  = Calendar.getInstance();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                grpIds
                , grpIds3
                , selection
                , selectionArgs
                , null
                , null
                , grpIds2
                , null
        );


        // write table header
        try {
            // The column order here is date, title, services, participants and description. This
            // differs from the group report.
            out.append("<table class=\"bbrdo\">");

            out.append("<tr>");
            out.append("<th>" + act.getResources().getString( R.string.text_appoitment_date ) + "</th>");
            out.append("<th>" + act.getResources().getString( R.string.text_Title ) + "</th>" );
            out.append("<th>" + act.getResources().getString(R.string.text_ServicesC) + "</th>");
            out.append("<th>" + act.getResources().getString( R.string.text_Participants ) + "</th>" );
            out.append("<th>" + act.getResources().getString(R.string.text_Description) + "</th>");
            out.append("</tr>");
        }
        catch (IOException e){}


        double sumTotal = 0.0d;
        ArrayList<Long> al;    // participants array

        if(cursor != null && cursor.moveToFirst()) {

            do{
                // Participants are parsed first so that rows for other persons can be dropped
                // before any lookups. The continue in this do-while still runs the moveToNext
                // condition.
                al = AppointmentRepository.parseIdList( cursor.getString(cursor.getColumnIndex( act.getString(R.string.tc_rsv_persons_list)) ) );

                if( searchMode == SearchReservationActivity.MODE_PERSON ) {
                    // id is boxed to Long, and List.contains compares with equals, so the match is
                    // by numeric value.
                    if (!al.contains(id))
                        continue;
                }

                tY       = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_year )  ));
                tM       = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_month ) ));
                tD       = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_day )   ));
                tH       = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_hour )  ));
                tMin     = cursor.getInt(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_minute )));
                tDuration = cursor.getInt(  cursor.getColumnIndex(         res.getString( R.string.tc_rsv_duration)));

                cursor.getLong(   cursor.getColumnIndex(         res.getString( R.string.tc_rsv_grp_id )  ));

                calendar.set( tY, tM, tD );
                grpIds    = String.format( Locale.getDefault(), "%te %tB %tY"       , calendar, calendar, calendar );

                timeText  = DateTimeFormats.formatClock( act, tH, tMin ) +  "<br>"
                        + "    <b>" + formatDuration(   act, tDuration ) + "</b>";

                cursor.getString( cursor.getColumnIndex( res.getString(R.string.tc_rsv_note)) );

                values = AppointmentRepository.buildServicesSummary(
                        cursor.getString( cursor.getColumnIndex( res.getString( R.string.tc_rsv_srvcs) ))
                        , act
                        , dbHelper
                );

                // grpIds2 is reset for each row to hold that row's services text.
                grpIds2 = "";

                if(null != values) {
                    if( values.containsKey("txt") )
                        grpIds2 = values.getAsString("txt");
                    if( values.containsKey("tot") )
                        sumTotal   = sumTotal + (values.getAsDouble("tot"));
                }


                participantsIds = "";
                // Names are joined with "<br>" only, with no comma. Each comes from
                // CustomerTable.getDisplayName and is HTML-encoded.
                for( int iP=0; iP<al.size(); iP++) {
                    if( participantsIds.isEmpty() == false)
                        participantsIds += "<br>";
                    participantsIds += htmlText( CustomerTable.getDisplayName(
                            act,
                            dbHelper,
                            al.get( iP )
                            , 2
                    ) );
                }


                try {
                                    out.append("<tr>"
                                  +   "<td id=\"cdt1\">"
                                  +     (grpIds) + " " + (timeText) + "</td>"
                                  + "<td>" +  htmlText( cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_rsv_title) )) )  + "</td>"
                                  + "<td>" +  TextUtils.htmlEncode(grpIds2).replace("\n", "<br>") + "</td>"
                                  + "<td>" + participantsIds + "<br>"
                                  +   "<td>" + TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(res.getString( R.string.tc_rsv_note) ))).replace("\n", "<br>")
                                  + "<br>-----<br>"
                                  +  TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex( res.getString( R.string.tc_rsv_progress_note) ))).replace("\n", "<br>")
                                  +"</td>" +
                                  "</tr>"
                                );
                }
                catch (IOException e){}

            } while(cursor.moveToNext());

            cursor.close();
        }


        //----------------------
        // Add total price row
        //----------------------
        writeTotalRow( act, out, sumTotal,  3   );

        try {
            out.append("</table>");

            // -- footer
            writeFooter( out, act );

            out.append("</body></html>");
            out.flush();

            out.close();
        }
        catch(IOException e){}

        // display generated HTML into WEB VIEW activity

        Intent htmlViewerActivity;

        // As in the group report, the Uri comes from the configured backup path, not from fPath.
        Uri    fileUri = getFileUri( act,
                ConfigDatabase.getConfigValue( act, act.getResources().getString(R.string.app_cfg_param_bcp_path)) + File.separator + "HTML",
                fName);

        htmlViewerActivity = new Intent(act, ActHtmlViewerCL.class);
        htmlViewerActivity.putExtra("fp", fileUri.toString() );
        htmlViewerActivity.putExtra( "thx",  UiHelper.getThemeIndex( act ));

        // bring the viewer to front if it is already running
        htmlViewerActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        htmlViewerActivity.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        act.startActivity( htmlViewerActivity );
    }




    /**
     *
     * @param filtered  value of <b>false</b> produces a FULL DUMP (BACKUP) of database entries as HTML-TABLES. <br/>
     *      No filter- or usage- information gets printed.
     *      value of <b>true</b> produces a HTML-TABLE report which respects the report filters and opens the viewer.
     *
     * @return '/HTML/... - location of report relative filestore root
     */
    public synchronized static String exportFullReport(Activity act, DatabaseHelper dbHelper, boolean filtered) {

        String grpIds;

        // cfgDb is created only to be handed to writeReservations for the appointment section.
        ConfigDatabase  cfgDb = new ConfigDatabase( act );
        ContentValues cfgData = ConfigDatabase.loadConfig( act );
        Resources res = act.getResources();

        Calendar.getInstance();

        SharedPreferences sharedPreferences
                = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);

        Calendar begin = Calendar.getInstance();
        long tBegin;
        long tEnd;

        // The default start is today at 00:00:00. It names the file and the heading even when the
        // report is unfiltered.
        begin.setTimeInMillis( System.currentTimeMillis() );
        begin.set( Calendar.SECOND       , 0 );
        begin.set( Calendar.MINUTE       , 0 );
        begin.set( Calendar.HOUR_OF_DAY  , 0 );
        tBegin = begin.getTimeInMillis();

        // A saved "from" value of 0 means no start was chosen in the report dialog. In that case
        // filtered reports keep today's midnight.
        long tTmp = sharedPreferences.getLong(act.getString(R.string.appShPref_htmlDlg_from), 0l);

        if( filtered ) {

            if( tTmp > 0l ) {
                begin.setTimeInMillis( tTmp );
                tBegin = tTmp;
            }

            // A missing or non-positive "to" value becomes -1, which writeReservations treats as
            // no upper bound.
            tEnd = sharedPreferences.getLong(act.getString(R.string.appShPref_htmlDlg_to), 0l);
            if( tEnd <= 0l )
                tEnd = -1l;
        } else {
            // The unfiltered dump passes -1 for both bounds, so writeReservations lists every
            // appointment not in the cache state.
            tBegin = -1l;
            tEnd = -1l;
        }

        /** filter time range for reservations and prepare file name **/
        String dateRange = DateTimeFormats.formatDayMonthYear( act, begin ) + " ... ";

        // The name is the backup file name without ".html", an underscore, then the start as
        // four-digit year, month and day, such as "<base>_YYYYMMDD". FileWriter overwrites an
        // existing file of that name.
        String fName     = res.getString( R.string.backup_file_name).replace(".html", "") + "_"
                + String.format(Locale.getDefault(), "%tY%tm%td", begin, begin, begin);

        // Only a set end adds "-YYYYMMDD" to the name and the end date to the heading. begin is
        // reused to hold the end from here on. Without an end, the heading stays "<start> ... ".
        if( tEnd > 0 ) {
            begin.setTimeInMillis( tEnd );

            dateRange =  dateRange
                    + DateTimeFormats.formatDayMonthYear( act, begin );

            fName = fName + "-"
             +  String.format(Locale.getDefault(), "%tY%tm%td", begin, begin, begin);
        }

        fName = fName + ".html";


        // A blank configured backup path falls back to the external storage root. The resolved
        // fPath is also used for the viewer Uri below.
        String fPath = cfgData.getAsString(act.getResources().getString(R.string.app_cfg_param_bcp_path));
        if( fPath.trim().equals("") )
            fPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        FileWriter out = null;

        try {
            File f = new File( fPath + "/HTML" );
            if( false == f.exists() )
                f.mkdirs();

            f = new File(f, fName);

            out = new FileWriter( f );
        }
        catch(Exception e) {
        }

        // The failure text resource is returned in place of a path, so callers get a string either
        // way.
        if( out == null) {
            showSaveResultDialog(act, false, "");
            return res.getString( R.string.text_failed);
        }


        // append report header
        try {
            out.append( readRawResource( act, R.raw.rpt_hdr1) );
        }
        catch(IOException  e){}


        // print report header (interval)
        try {
            out.append( "<table class=\"bbrdo\">"
                    + "<tr>"
                    + "<td id=\"c1\"><i>" + act.getResources().getString( R.string.text_report ) + "</i></td>"
                    + "<td><b>"  + dateRange + "</b></td>"
                    + "</tr>"
                    + "</table>"
                    + "<p>"
            );
        }
        catch(IOException  e){}


        /** Write groups **/

        boolean bShowGroups = sharedPreferences.getBoolean(
                act.getString(R.string.appShPref_htmlDlg_inc_groups),
                true);
        // Equivalent to !filtered || bShowGroups: the dump always includes groups, and a filtered
        // report includes them only when the preference allows.
        if( false == filtered || (filtered == true && bShowGroups == true) ) {

            try {

                out.append("<table class=\"bbrdo\">");

                out.append("<tr>");
                out.append("<th>" + act.getResources().getString(R.string.text_Group) + "</th>");
                out.append("<th>" + act.getResources().getString(R.string.text_Description) + "</th>");
                out.append("</tr>");

            } catch (IOException e) {
            }

            // get group list
            grpIds = res.getString(R.string.db_tbl_servant);

            String[] grpIds3 = {
                    res.getString(R.string.tc_servant_name),
                    res.getString(R.string.tc_servant_surname),
                    res.getString(R.string.tc_servant_note)
            };


            // Lists every servant in database order, without any filter or sort.
            Cursor cursor = dbHelper.getReadableDatabase().query(
                    grpIds
                    , grpIds3
                    , null
                    , null
                    , null
                    , null
                    , null
                    , null
            );

            if (cursor != null && cursor.moveToFirst()) {

                new Long( 0 );

                do {
                    // Catching Exception rather than IOException means a row that fails for any
                    // reason, such as a null field, is skipped and the loop goes on.
                    try {

                        out.append("<tr>" +
                           "<td id=\"cgrpnm\">"
                        + htmlText(cursor.getString( cursor.getColumnIndex(  res.getString( R.string.tc_servant_surname)          ) ))
                        + ' '
                        + htmlText(cursor.getString( cursor.getColumnIndex(  res.getString( R.string.tc_servant_name)          ) ))
                        + "</td>"

                        + "<td>"
                        + TextUtils.htmlEncode(cursor.getString( cursor.getColumnIndex(  res.getString( R.string.tc_servant_note)          )))
                        .replace("\n", "<br>")
                        + "</td>"

                        + "</tr>"
                        );

                    } catch (Exception e) {
                    }

                } while (cursor.moveToNext());

                cursor.close();
            }

            try {
                out.append("</table>");
            } catch (IOException e) {
            }
        }

        /** Write services **/

        boolean bShowServices = sharedPreferences.getBoolean(
                act.getString(R.string.appShPref_htmlDlg_inc_srvcs),
                true);
        // Same gate as for groups: always in the dump, and by preference in a filtered report.
        if( false == filtered || (filtered == true && bShowServices == true) ) {

            try {

                out.append("<table class=\"bbrdo\">");

                out.append("<tr>");
                out.append("<th>" + act.getResources().getString(R.string.text_Service) + "</th>");
                // The colon is stripped from these label strings so they read as plain column
                // headings.
                out.append("<th>" + act.getResources().getString(R.string.text_reserv_duration).replace(":", "") + "</th>");
                out.append("<th>" + act.getResources().getString(R.string.text_PriceC).replace(":", "") + "</th>");
                out.append("<th>" + act.getResources().getString(R.string.text_Description) + "</th>");
                out.append("</tr>");
            } catch (IOException e) {
            }

            // get service list
            grpIds = res.getString(R.string.db_tbl_service);

            String[] grpIds3 = {
                    res.getString(R.string.tc_srvc_name),
                    res.getString(R.string.tc_srvc_def_dur_mins),
                    res.getString(R.string.tc_srvc_price),
                    res.getString(R.string.tc_srvc_note)
            };


            Cursor cursor = dbHelper.getReadableDatabase().query(
                    grpIds
                    , grpIds3
                    , null
                    , null
                    , null
                    , null
                    , null
                    , null
            );

            // Here the setting is trimmed before it is split on comma or space, so leading blanks
            // do not affect which token becomes the unit.
            String priceUnit = ConfigDatabase.getConfigValue(act, res.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
            priceUnit = " " + priceUnit;

            if (cursor != null && cursor.moveToFirst()) {

                new Long(0);

                do {
                    try {

                        out.append( "<tr>" +
                                  "<td id=\"cgrpnm\">"
                                    + htmlText(cursor.getString(cursor.getColumnIndex(res.getString( R.string.tc_srvc_name))))
                                    + "</td>"

                                    + "<td>"
                                    + formatDuration(   act, cursor.getInt( cursor.getColumnIndex(res.getString( R.string.tc_srvc_def_dur_mins)) ))
                                    + "</td>"

                                    + "<td>"
                                    + htmlText(cursor.getString(cursor.getColumnIndex(res.getString( R.string.tc_srvc_price))))
                                    + priceUnit
                                    + "</td>"

                                    + "<td>"
                                    + TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(res.getString( R.string.tc_srvc_note)))).replace("\n", "<br>")
                                    + "</td>" +
                                "</tr>"
                        );

                    } catch (Exception e) {
                    }

                } while (cursor.moveToNext());

                cursor.close();
            }

            try {
                out.append("</table>");
            } catch (IOException e) {
            }
        }

        /** Write users **/

        boolean bShowUsers = sharedPreferences.getBoolean(
                act.getString(R.string.appShPref_htmlDlg_inc_customers),
                true);
        // Same gate as the other sections: always in the dump, and by preference in a filtered
        // report.
        if( false == filtered || (filtered == true && bShowUsers == true) ) {

            try {

                out.append("<table class=\"bbrdo\">");

                out.append("<tr>");
                out.append("<th>" + res.getString( R.string.text_CustomerC     ) + "</th>");
                // Telephone and e-mail share one column, stacked with a line break, in both the
                // header and each row.
                out.append("<th>" + res.getString( R.string.text_tel_no ) +
                        "<br>" + res.getString( R.string.text_email ) + "</th>");
                out.append("<th>" + res.getString( R.string.text_address     ) + "</th>");
                out.append("<th>" + res.getString( R.string.text_Description ) + "</th>");
                out.append("</tr>");
            } catch (IOException e) {
            }

            // get customer list
            grpIds = res.getString(R.string.db_tbl_user);

            String[] grpIds3 = {
                    res.getString(R.string.tc_user_surname),
                    res.getString(R.string.tc_user_name),
                    res.getString(R.string.tc_user_tel_no),
                    res.getString(R.string.tc_user_email),
                    res.getString(R.string.tc_user_address),
                    res.getString(R.string.tc_user_note)
            };


            Cursor cursor = dbHelper.getReadableDatabase().query(
                    grpIds
                    , grpIds3
                    , null
                    , null
                    , null
                    , null
                    , null
                    , null
            );

            if (cursor != null && cursor.moveToFirst()) {

                new Long(0);

                do {
                    try {
                        out.append( "<tr>" +
                             "<td id=\"cgrpnm\">"
                             + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_user_surname))))
                             + ' '
                             + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_user_name))))
                             + "</td>"

                             + "<td>"
                             + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_user_tel_no))))
                             + "<br>"
                             + htmlText(cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_user_email))))
                             + "</td>"

                             + "<td>"
                             + (TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(res.getString(R.string.tc_user_address))))
                             .replace("\n", "<br>"))
                             + "</td>"

                             + "<td>"
                             + (TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndex(res.getString( R.string.tc_user_note))))
                             .replace("\n", "<br>"))
                             + "</td>" +
                             "</tr>"
                        );
                    } catch (Exception e) {
                    }

                } while (cursor.moveToNext());

                cursor.close();
            }

            try {
                out.append("</table>");
            } catch (IOException e) {
            }
        }


        // -- reservations
        writeReservations( act, dbHelper, cfgDb, tBegin, tEnd, out,  -1 );

        try {
            // footer
            writeFooter( out, act );

            out.append( "</body></html>" );
            out.flush();

            out.close();
        }
        catch(IOException e){}

        // The Uri is still built for the unfiltered dump, even though only the filtered branch
        // uses it. Building it may copy the file to a storage-framework folder.
        Uri    fileUri = getFileUri( act,
                fPath + File.separator + "HTML",
                fName);

        // Only filtered reports open the viewer, and without the reorder flag. The dump returns
        // just the relative path.
        if( filtered ) {

            Intent htmlViewerActivity;

            htmlViewerActivity = new Intent(act, ActHtmlViewerCL.class);
            htmlViewerActivity.putExtra("fp", fileUri.toString() );
            htmlViewerActivity.putExtra( "thx",  UiHelper.getThemeIndex( act ));

            htmlViewerActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            act.startActivity( htmlViewerActivity );
        }

        return "/HTML/" + fName;
    }


    /**
     * create calendar grid report as HTML file
     *
     * @return  the relative file path on fileStore <br>
     *           example:  "/HTML/Rpt_19700101.html"
     */
    public synchronized static String exportCalendarReport(Activity act, DatabaseHelper dbHelper, ConfigDatabase calendarCfg, long typeFilter, Calendar calendarFrom, Calendar calendarTo, boolean openViewer) {

        // Both bounds are captured before the loop below advances calendarFrom. writeReservations
        // therefore gets the original range, while the caller's calendarFrom is left moved
        // forward.
        long tBegin = calendarFrom.getTimeInMillis();
        long tEnd   = calendarTo.getTimeInMillis();

        ContentValues cfgData = ConfigDatabase.loadConfig( act );

        String fPath = cfgData.getAsString(act.getResources().getString(R.string.app_cfg_param_bcp_path));
        if( fPath.trim().equals("") )
            fPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The name depends only on the start day, so a second report starting on the same day
        // overwrites the first.
        String fName = "Rpt_" + String.format(Locale.getDefault(), "%tY%tm%td", calendarFrom, calendarFrom, calendarFrom) + ".html";

        FileWriter out = null;

        try {
            File f = new File( fPath + "/HTML" );
            if( !f.exists() )
                f.mkdirs();

            f = new File(f, fName);

            out = new FileWriter( f );
        }
        catch(Exception e) {
        }

        // The not-saved text resource is returned in place of a path.
        if( out == null) {
            showSaveResultDialog(act, false, "");
            return( act.getResources().getString(R.string.text_file_not_saved));
        }


        try {
            // The tc raw resource is written before the common report header, ahead of any grid
            // content.
            out.append( readRawResource( act, R.raw.tc1) );

            // append report header
            out.append( readRawResource( act, R.raw.rpt_hdr1) );
        }
        catch(IOException  e){}

        // number of time slot rows
        int lY = writeTimeAxis( calendarFrom.get( Calendar.YEAR ),  calendarFrom.get( Calendar.MONTH ), calendarFrom.get( Calendar.DAY_OF_MONTH ), act, dbHelper, calendarCfg, out);

        // Day columns start at x = 81 px, to the right of the time labels. maxDays caps the loop
        // through the break below.
        int left = 81;
        int maxDays = 9;
        int day = 0;
        // - --- one column per day
        while( calendarFrom.getTimeInMillis() +1000l < calendarTo.getTimeInMillis() ) {
            // Each call returns the left edge for the next day, so the columns are laid out side
            // by side with no overlap.
            left = writeDayColumn(
                      lY
                    , left
                    , calendarFrom.get( Calendar.YEAR )
                    , calendarFrom.get( Calendar.MONTH )
                    , calendarFrom.get( Calendar.DAY_OF_MONTH )
                    , true
                    , act, dbHelper, calendarCfg, out);

            calendarFrom.add( Calendar.DAY_OF_MONTH, 1 );

            day++;
            if( day > maxDays )
                break;  // at most 10 days
        }


        //footer
        try {
            // Rows are 33 px tall and the first starts at 33 px. The footer therefore goes one row
            // below the last slot: with 20 rows it sits at 693 px.
            out.append( "<div class=\"lbl\" style=\" position: absolute; top: " +((lY+1)*33)+"px; left: 20px; text-align: center; color: #000;\">" + "'" +act.getString( R.string.app_name) + "' " + act.getResources().getString(R.string.text_fotterLogoSuffix) + "</div>" );
            // Three more rows of gap put the appointment table at (lY + 3) * 33 px. With 20 rows
            // that is 759 px.
            lY += 3;

            // -- reservations
            writeReservations( act, dbHelper, calendarCfg, tBegin, tEnd, out,  lY * 33 );

            out.append( "</body></html>" );
            out.flush();

            out.close();
        }
        catch(IOException e){}

        Uri    fileUri = getFileUri( act,
                ConfigDatabase.getConfigValue( act, act.getResources().getString(R.string.app_cfg_param_bcp_path)) + File.separator + "HTML",
                fName);

        if( openViewer == true ) {
            Intent htmlViewerActivity;


            htmlViewerActivity = new Intent(act, ActHtmlViewerCL.class);
            htmlViewerActivity.putExtra("thx", UiHelper.getThemeIndex(act));
            htmlViewerActivity.putExtra("fp", fileUri.toString());

            // bring the viewer to front if it is already running
            htmlViewerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            htmlViewerActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            act.startActivity(htmlViewerActivity);
        }

        return "/HTML/" + fName;
    }


    /**
     * Writes the open to-do tasks whose due time is not after filterDate_UnixTS. filterSettings 1
     * keeps only tasks tied to an appointment, 2 keeps only those without one, and any other value
     * keeps all. Done tasks and tasks more than 5370 days from today are left out. Each row shows
     * the signed day distance and clock time, a title, a description and a progress text, and the
     * viewer is opened at the end.
     */
    public static void exportTasksReport(int filterSettings
            , int fcy
            , int fcm
            , long filterDate_UnixTS
            , Activity act, DatabaseHelper dbActivity) {

        new ConfigDatabase( act );

        ContentValues cfgData = ConfigDatabase.loadConfig( act );
        String fPath = cfgData.getAsString( act.getString( R.string.app_cfg_param_bcp_path ));
        if( fPath.trim().equals("") ) {
            fPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        File f = null;
        FileWriter out;

        // open report file
        try {
            File dir = new File( fPath + "/HTML" );
            if( !dir.exists() )
                dir.mkdirs();

            // The file name is a fixed resource string, so each task report replaces the previous
            // one.
            f = new File(dir, act.getString( R.string.tasksHtml_fileName ));

            out = new FileWriter( f );
        } catch(Exception e) { out = null; }

        if( null == out ) {
            showSaveResultDialog(act, false, "");

            return;
        }

        // append report header
        try { out.append( readRawResource( act, R.raw.rpt_hdr1) ); } catch(IOException  e){}

        Calendar cal = Calendar.getInstance();

        // -----------------
        // append title & parameter table
        // -----------------
        try {
            out.append( "<table class=\"bbrdo\">"
                    + "<tr>"
                    + "<td id=\"c1\"><i>" + act.getResources().getString( R.string.text_report ) + "</i></td>"
                    + "<td><b>"  + String.format(Locale.getDefault(),"%te %tB %tY", cal, cal, cal) + "</b></td>"
                    + "</tr>"
                    + "<tr><td>" + act.getResources().getString( R.string.text_Tasks ) + "</td><td>" + ToDoTasksActivity.getFilterDescription(filterSettings, fcy, fcm, act) + "</table>"
                    + "<p>"
            );
        }
        catch(IOException  e){}

        // -----------------
        // append header table for task entries
        // -----------------
        try {
            out.append("<table class=\"bbrdo\">"
                            + "<tr>"
                            + "<th>" + act.getResources().getString(R.string.text_Due) + "</th>"
                            + "<th>" + act.getResources().getString(R.string.text_Title) + "</th>"
                            + "<th>" + act.getResources().getString(R.string.text_Description) + "</th>"
                            + "<th>" + act.getResources().getString(R.string.text_Progress) + "</th>"
                            + "</tr>"
            );
        } catch (IOException e) {}


        // A null task list ends the export after the header tables, without a footer or the
        // viewer.
        ArrayList<PendingRow> pendingTasks = TodoTaskRepository.getAllTodoTasks( act, dbActivity );
        if( null == pendingTasks )
            return;

        String rsvServantNames;

        Calendar.getInstance();

        // tDayStart is the end of yesterday (23:59:59) and tDayEnd the end of today. calendarDue
        // is then reused for each task's due time.
        Calendar calendarDue = Calendar.getInstance();
        calendarDue.add(Calendar.DAY_OF_MONTH, -1);
        calendarDue.set(Calendar.HOUR_OF_DAY, 23);   // end of yesterday
        calendarDue.set(Calendar.MINUTE, 59);
        calendarDue.set(Calendar.SECOND, 59);
        long tDayStart = calendarDue.getTimeInMillis();
        calendarDue.add(Calendar.DAY_OF_MONTH, 1);   // end of today
        long tDayEnd = calendarDue.getTimeInMillis();

        // Servant full names are loaded once, keyed by id, rather than queried for each task.
        HashMap<Long,String> servantNames = ServantDao.getFullNames( act, dbActivity );


        ContentValues rValues = null;
        for(PendingRow pendingTask: pendingTasks) {
            // -- filter

            // filter due date
            if( pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_due_ts) ) > filterDate_UnixTS )
                continue;

            // filter type
            if( filterSettings == 2 ) {
                // settings == 2 -> tasks without appointment!
                if( pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_rsv_id) ).longValue() != -1l )
                    continue;
            }
            if( filterSettings == 1 ) {
                // settings == 1 -> tasks with appointment!
                if( pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_rsv_id) ).longValue() == -1l )
                    continue;
            }

            // Tasks with the done flag set to 1 are never listed.
            if( pendingTask.getValues().getAsInteger( act.getString(R.string.tc_todotask_done) ).intValue() == 1)
                continue;

            // appointment task without sub item: due time is the appointment time
            if(
                    pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_rsv_id) ).longValue()   != -1l
                            && pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_subitem_id) ).longValue() == -1l
                    )  {
                // An appointment task without a sub-item uses the appointment's own time as its
                // due time instead of the stored due timestamp.
                calendarDue.setTimeInMillis(
                        ToDoTasksActivity.getAppointmentTime(
                                pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_rsv_id) ).longValue()
                                , act
                                , dbActivity
                        )
                );
            } else {
                calendarDue.setTimeInMillis( pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_due_ts) ).longValue() );
            }

            // The clock is read before the counting loop changes calendarDue's date. Hour and
            // minute stay the same, since the loop moves only whole days.
            String fromClock  = DateTimeFormats.formatClock( act, calendarDue.get( Calendar.HOUR_OF_DAY), calendarDue.get( Calendar.MINUTE) );

            // count the days between the due date and today, skip the task after 5370 days
            int nDueIsAge = 0;
            // Counts whole days to today. A future due time steps back one day at a time until it
            // falls inside today: due tomorrow at 10:00 takes one step and gives +1. A past due
            // time steps forward: yesterday at 10:00 becomes today at 10:00 after one step and
            // gives -1. Anything within today stays 0.
            if( calendarDue.getTimeInMillis() > tDayEnd ) {
                // due date is in the future
                while (calendarDue.getTimeInMillis() > tDayEnd) {
                    calendarDue.add(Calendar.DAY_OF_MONTH, -1);
                    nDueIsAge++;

                    if(nDueIsAge > 5370) {
                        break;
                    }
                }

                // After more than 5370 steps the count stops and the task is dropped from the
                // report.
                if(nDueIsAge > 5370) {
                    continue;       //do not show
                }

            } else if( calendarDue.getTimeInMillis() < tDayStart ) {
                // due date is in the past
                while (calendarDue.getTimeInMillis() < tDayStart) {
                    calendarDue.add(Calendar.DAY_OF_MONTH, +1);
                    nDueIsAge--;

                    if(nDueIsAge < -5370) {
                        break;
                    }
                }

                if(nDueIsAge < -5370) {
                    continue;       //do not show
                }
            }

            // The label is "&nbsp;0" for today, "+3" for three days ahead, or "-2" for two days
            // ago, with the minus coming from the number itself. The singular day unit is used
            // only for exactly +1, so -1 gets the plural unit.
            int nDueAgeDays = nDueIsAge;
            String dueAgePrefixPostfix = "";
            if( nDueIsAge == 0 )       dueAgePrefixPostfix += "&nbsp;";
            else if(nDueIsAge>0)       dueAgePrefixPostfix += "+";


            dueAgePrefixPostfix += nDueIsAge ;
            dueAgePrefixPostfix += "&nbsp;&nbsp;";

            if( 1 == nDueAgeDays ) {
                dueAgePrefixPostfix += act.getString(R.string.text_unit_day) ;
            } else {
                dueAgePrefixPostfix += act.getString(R.string.text_unit_days) ;
            }

            String textMain;
            String textDescription;
            String textProgress;
            if(
                    pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_rsv_id) ).longValue() != -1l    // task from appointment
            ) {

                // The appointment is loaded only for appointment tasks. If it is missing, the task
                // is skipped, so rValues below always belongs to the current task.
                rValues = AppointmentRepository.loadAppointment(
                          pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_rsv_id) )
                        , act, dbActivity
                );
                if( null == rValues )
                    continue;

                // The servant's name comes from the preloaded map by group id and is null when the
                // id is not in the map.
                rsvServantNames = servantNames.get( rValues.getAsLong( act.getString(R.string.tc_rsv_grp_id)) );

                textMain        = ToDoTasksActivity.buildAppointmentTitle(
                          act
                        , dbActivity
                        , rsvServantNames
                        , rValues.getAsString(act.getString(R.string.tc_rsv_title))
                        , rValues.getAsString( act.getString(R.string.tc_rsv_persons_list))
                );
            } else {
                // plain task
                textMain    = pendingTask.getValues().getAsString( act.getString(R.string.tc_todotask_title));
            }

            // Appointment tasks show the appointment's note and progress note. Plain tasks show
            // their own description and progress fields.
            if(
                    pendingTask.getValues().getAsLong( act.getString(R.string.tc_todotask_rsv_id) ).longValue() != -1l
            ) {
                textDescription = rValues.getAsString( act.getString(R.string.tc_rsv_note));
                textProgress    = rValues.getAsString( act.getString(R.string.tc_rsv_progress_note));
            } else {
                textDescription = pendingTask.getValues().getAsString( act.getString(R.string.tc_todotask_desc));
                textProgress    = pendingTask.getValues().getAsString( act.getString(R.string.tc_todotask_progress));
            }

            try  {
                out.append("<tr>"
                     +     "<td id=\"cgrpnm\">"
                        + dueAgePrefixPostfix + "&nbsp;&nbsp;&nbsp;" + (fromClock) + "</td>"

                     + "<td>"
                        + htmlText(textMain)
                     + "</td>"

                  + "<td>"
                  +   TextUtils.htmlEncode(textDescription).replace("\n", "<br>")
                  + "</td>"

                  + "<td>"
                  +   TextUtils.htmlEncode(textProgress).replace("\n", "<br>")
                  + "</td></tr>"
                );
            } catch (Exception e) {
            }

        } // -------------- end for loop

        // ---- close

        try {
            out.append("</table>");

            // -- footer
            writeFooter( out, act );

            // end report
            out.append("</body></html>");
            out.flush();

            out.close();
        }
        catch(IOException e){}


        Intent htmlViewerActivity;

        // f is always set here, because out can only be non-null after f was assigned.
        String fName  = f.getName();

        // The Uri uses the configured path again, not the external-storage fallback chosen when
        // the file was opened.
        fPath         = ConfigDatabase.getConfigValue( act, act.getResources().getString(R.string.app_cfg_param_bcp_path));
        Uri    fileUri;
        fileUri       = getFileUri( act, fPath+ File.separator + "HTML", fName);

        htmlViewerActivity = new Intent(act, ActHtmlViewerCL.class);
        htmlViewerActivity.putExtra( "fp",  fileUri.toString() );
        htmlViewerActivity.putExtra( "thx",  UiHelper.getThemeIndex( act ));

        // bring the viewer to front if it is already running
        htmlViewerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        htmlViewerActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        act.startActivity(htmlViewerActivity);

    }


    // fills COLORS[1..15] with the group colors of the resources as "#rrggbb"
    private static void loadGroupColors(Context c) {
        // COLORS has 16 entries, so i runs from 1 to 15 and each case above is reached. Entry 0 is
        // left as it is.
        for( int i = 1; i < COLORS.length; i++ ) {
            int colorRes = -1;
            switch (i) {
                case 1:
                    colorRes = R.color.cu_group1_hColor;
                    break;
                case 2:
                    colorRes = R.color.cu_group2_hColor;
                    break;
                case 3:
                    colorRes = R.color.cu_group3_hColor;
                    break;
                case 4:
                    colorRes = R.color.cu_group4_hColor;
                    break;
                case 5:
                    colorRes = R.color.cu_group5_hColor;
                    break;
                case 6:
                    colorRes = R.color.cu_group6_hColor;
                    break;
                case 7:
                    colorRes = R.color.cu_group7_hColor;
                    break;
                case 8:
                    colorRes = R.color.cu_group8_hColor;
                    break;
                case 9:
                    colorRes = R.color.cu_group9_hColor;
                    break;
                case 10:
                    colorRes = R.color.cu_group10_hColor;
                    break;
                case 11:
                    colorRes = R.color.cu_group11_hColor;
                    break;
                case 12:
                    colorRes = R.color.cu_group12_hColor;
                    break;
                case 13:
                    colorRes = R.color.cu_group13_hColor;
                    break;
                case 14:
                    colorRes = R.color.cu_group14_hColor;
                    break;
                case 15:
                    colorRes = R.color.cu_group15_hColor;
                    break;
                default:
                    break;
            }
            // "%x" prints the ARGB color without leading zeros. An opaque 0xFF336699 prints as
            // "ff336699", loses its first two digits below, and becomes "#336699".
            COLORS[i] = String.format("%x", Integer.valueOf(ContextCompat.getColor(c, colorRes)));
            // drop the alpha part
            if( COLORS[i].length() > 6 ) {
                COLORS[i] = COLORS[i].substring(2, COLORS[i].length());
            }
            COLORS[i] = "#" + COLORS[i];
        }
    }

    /**
     * writes the time labels of the calendar grid
     *
     * @return number of written time slot rows
     */
    public static int writeTimeAxis(int year, int month, int day, Activity act, DatabaseHelper dbHelper, ConfigDatabase cfgDb, FileWriter out) {
        // Reads the slot size in minutes and the "H:MM" start and end hours from the config. The
        // minute parts are parsed but not kept, so a non-numeric minute still throws
        // NumberFormatException here.
        ContentValues cfgData = ConfigDatabase.loadConfig( act );
        int slotSize = Integer.parseInt(cfgData.getAsString(act.getResources()
                .getString(R.string.app_cfg_param_time_slot_size)));
        String fromTime = cfgData.getAsString(act.getResources().getString(R.string.app_cfg_param_show_from_hour));
        String toTime   = cfgData.getAsString(act.getResources().getString(R.string.app_cfg_param_show_to_hour));
        int fromHour = Integer.parseInt(fromTime.split(":")[0].trim());
        Integer.parseInt(fromTime.split(":")[1].trim());
        int toHour = Integer.parseInt(toTime.split(":")[0].trim());
        Integer.parseInt(toTime.split(":")[1].trim());

        // widen the range to the hours used by reservations
        int[] usedHours = AppointmentCache.queryHourRangeForDays(act, dbHelper, year, month, day, 7);
        // The end hour is widened to the hours used by appointments over seven days from the given
        // day. A -1 from the query means no appointments and leaves the configured hour.
        if( usedHours[0] != -1 && usedHours[0] < fromHour ) {
            fromHour = usedHours[0];
        }
        if( usedHours[1] != -1 && usedHours[1] > toHour ) {
            toHour = usedHours[1];
        }
        // the day items (CalendarGridBuilder) count their rows from the first hour of the calendar grid
        fromHour = AppConfig.getStartHour();

        Calendar calendar = Calendar.getInstance();
        int top = 33;
        int rows = 0;
        // Each hour from fromHour to toHour gets one row per slot, but the last hour gets only its
        // first slot because of the break. With 30-minute slots from 8 to 10 that is 2 + 2 + 1 = 5
        // rows. slotSize must be positive for the inner loop to end.
        do {
            calendar.set(Calendar.HOUR_OF_DAY, fromHour);
            calendar.set(Calendar.MINUTE, 0);
            for( int minute = 0; minute < 60; minute += slotSize ) {
                String timeLabel;
                // Hours of 24 or more wrap to the next day's clock, so 25 is labelled as 1.
                if( fromHour >= 24 ) {
                    timeLabel = DateTimeFormats.formatClock(act, fromHour % 24, minute);
                } else {
                    timeLabel = DateTimeFormats.formatClock(act, fromHour, minute);
                }
                int left = 3;
                // Labels shorter than 8 characters are shifted right by 9 px per missing character
                // to right-align them. A 4-character label starts at 3 + 4 * 9 = 39 px.
                if( timeLabel.length() < 8 ) {
                    left = 3 + (8 - timeLabel.length()) * 9;
                }
                try {
                    out.append("<div class=\"hr\" style=\"position: absolute; top: " + top
                            + "px; left: 1px; \"></div>");
                    out.append("<div class=\"lbl\" style=\"position: absolute; top: " + (top + 4) + "px; left: " + left
                            + "px;\">" + timeLabel + "</div>");
                } catch (IOException e) {}
                // Every slot advances the vertical position by the fixed 33 px row height that
                // writeDayColumn also uses.
                top += 33;
                rows++;
                if( fromHour == toHour ) {
                    break;
                }
            }
        } while( ++fromHour <= toHour );
        return rows;
    }

    /**
     * writes the reservations of one day as a column of the calendar grid
     *
     * @return left position for the next day column
     */
    public static int writeDayColumn(int rowCount, int left, int year, int month, int day, boolean withLabels, Activity act, DatabaseHelper dbHelper, ConfigDatabase cfgDb,
            FileWriter out) {
        // Colors are reloaded on every call because COLORS is shared and mutable. The calendar is
        // set to 01:00 of the requested day for both the item query and the weekday of the header.
        loadGroupColors(act);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        ArrayList<AppointmentItem> items = CalendarGridBuilder.loadAppointmentItems(act, dbHelper, cfgDb, rowCount,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0);
        int columns;
        int right;
        if( items != null ) {
            columns = 1;
            right = 0;
            for( AppointmentItem item : items ) {
                // Items are placed on the 33 px grid below the header row, and each sub-column is
                // 136 px wide. A row-2 item in sub-column 1 with left 81 sits at top 99 and x 217.
                int top = item.getRow() * 33 + 33;
                int itemLeft = item.getColumn() * 136 + left;
                // right keeps the left edge of the rightmost item, and columns counts the
                // sub-columns. Both size the separator and the header.
                if( right < itemLeft ) {
                    right = itemLeft;
                }
                if( columns < item.getColumn() + 1 ) {
                    columns = item.getColumn() + 1;
                }
                // The block is drawn with borders: 132 px wide (two 66 px sides) and 2 *
                // halfHeight tall. Two slots give halfHeight 31, so 62 px.
                int halfHeight = item.getSlotCount() * 33 / 2 - 2;
                int itemTop = top + 2;
                try {
                    String color = COLORS[item.getColorIndex()];
                    out.append("<div class=\"gc3\" style=\"position: absolute; border-top: " + halfHeight
                            + "px solid " + color + "; border-bottom: " + halfHeight + "px solid " + color
                            + "; border-left: " + 66 + "px solid " + color + "; border-right: " + 66 + "px solid "
                            + color + "; top: " + itemTop + "px; left: " + itemLeft + "px;\"></div>");
                    // Multi-slot blocks roughly center their label: a label under 16 characters
                    // gets halfHeight - 13 (18 px for two slots), a longer one halfHeight - 17.
                    // Single-slot blocks use 4 px.
                    int paddingTop = item.getSlotCount() > 1
                            ? (item.getLabel().length() < 16 ? halfHeight - 8 - 5 : halfHeight - 17)
                            : 4;
                    if( withLabels ) {
                        out.append("<div class=\"lbl\" style=\"position: absolute; top: " + itemTop + "px; left: "
                                + itemLeft + "px; width: " + 132 + "px; height: " + (halfHeight * 2)
                                + "px; padding-top: " + paddingTop
                                + "px;  color: #ffffff; text-align: center;\">" + htmlText(item.getLabel()) + "</div>");
                    }
                } catch (IOException e) {}
            }
        } else {
            // When loading the items returns null, the day is one empty sub-column starting at
            // left. The next day then begins 140 px further right.
            int itemLeft = left + 0;
            right = itemLeft <= 0 ? 0 : itemLeft;
            columns = 1;
        }

        // vertical separator after the day column
        try {
            out.append("<div style=\"position: absolute; top: 33px; left: " + (right + 136 + 0) + "px; border-top: "
                    + (rowCount * 33) + "px solid #000; border-left: 1px solid #000; \"></div>");
        } catch (IOException e) {}

        // day header, Sundays highlighted
        try {
            String background;
            String textStyle;
            if( calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ) {
                background = "#ffdddd";
                textStyle = "color: #cc0000; font-weight:bold;";
            } else {
                background = "#ececec";
                textStyle = "color: #000; font-weight:normal;";
            }
            // The header spans all sub-columns of the day, and a day with two sub-columns gets a
            // 272 px header. Sundays get a pink background and red bold text.
            int width = columns * 136;
            out.append("<div class=\"\" style=\"position: absolute; border-top: 16px solid " + background
                    + "; border-bottom: 16px solid " + background + "; border-left: " + (width / 2 - 2) + "px solid "
                    + background + "; border-right: " + (width / 2 - 2) + "px solid " + background
                    + "; top: 0px; left: " + left + "px;\"></div>");
            out.append("<div class=\"lbl\" style=\"position: absolute; top: 0px; left: " + left + "px; width: "
                    + (width - 2) + "px; height: 33px; padding-top: 4px;  text-align: center; "
                    + (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "color: #AA0000; font-weight:bold;" : textStyle)
                    + " \">" + String.format(Locale.getDefault(), "%ta %te %tb", calendar, calendar, calendar)
                    + "</div>");
        } catch (IOException e) {}
        // The next column starts 4 px past the separator. With left 81 and items in sub-columns 0
        // and 1, right is 217, the separator is at 353, and the result is 357.
        return right + 136 + 4;
    }

    /**
     * Uri of a written report for the viewer: the copy in the backup folder chosen
     * through the storage access framework when one is set, else the file itself.
     */
    private static Uri getFileUri(Activity act, String dir, String fileName) {
        BackupUploader uploader = new BackupUploader();
        // If a folder was saved but the copy returns null, the plain file Uri is used as well.
        Uri uri = uploader.hasSavedUri(act) ? uploader.copyFileToSaf(act, dir, fileName) : null;
        return uri != null ? uri : Uri.fromFile(new File(dir, fileName));
    }

    private static String htmlText(Object value) {
        // String.valueOf turns null into the text "null" before encoding. TextUtils.htmlEncode
        // then escapes <, >, &, and both quote characters.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Reads the resource as UTF-8 line by line and ends each line with '\n'. CRLF endings
     * therefore come out as LF, and non-empty content always ends with a newline. An IOException
     * returns null instead of partial text.
     */
    private static String readRawResource(Context c, int resId) {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream inputStream = c.getResources().openRawResource(resId);
            InputStreamReader inputreader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputreader);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
                builder.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Shows the report result in an OK dialog, which closes the dialog when pressed. It does
     * nothing for a null or finishing activity, and a failure of show() is ignored. Every call in
     * this class passes saved = false with an empty path.
     */
    public static synchronized void showSaveResultDialog(Activity act, boolean saved, String filePath) {
        if( act != null && !act.isFinishing() ) {
            AlertDialog dialog = new AlertDialog.Builder(act).create();
            DialogInterface.OnClickListener listener;
            if( saved ) {
                dialog.setTitle(act.getResources().getString(R.string.text_report));
                // "/mnt" is removed from the displayed path, so "/mnt/sdcard/HTML/x.html" is shown
                // as "/sdcard/HTML/x.html".
                dialog.setMessage(act.getResources().getString(R.string.text_file_saved) + ":\n"
                        + filePath.replace("/mnt", ""));
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                };
            } else {
                dialog.setTitle(act.getResources().getString(R.string.text_report));
                dialog.setMessage(act.getResources().getString(R.string.text_file_not_saved));
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                };
            }
            dialog.setButton("OK", listener);
            try {
                dialog.show();
            } catch (Exception e) {}
        }
    }
}
