/*
 * Searches stored appointments within a saved date range, either for one person picked from the
 * user table or for free text in titles and notes, and lists each hit as a tappable row. A search
 * starts from the search button, from an exact name in the autocomplete field, from the options
 * dialog or after a date is picked, and each start cancels the running SearchTask before launching
 * a new one. The task pauses briefly, then populateResults queries SQLite on the background
 * thread, builds the views there and posts every change to the UI thread through the shared
 * handler. The from/to Calendars, the current mode and the name map are shared by all these paths,
 * and the dates round-trip through a picker activity and are persisted on every change. Tapping a
 * row returns or opens its date and time, checked rows can be deleted, and a report can be
 * exported as an HTML file into a user-granted folder.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import saf.util.BackupUploader;
import app.core.AdRequestFactory;
import app.core.CacheMap;
import app.core.ConfirmDeleteDialog;
import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.SearchOptionsDialog;
import app.core.ServantDao;
import app.core.SubscriptionPeriods;
import app.core.SuggestionAdapter;
import app.core.UiHelper;
import common.DeviceScreen;
import app.report.HtmlReports;

/**
 * Fields are spread through the class body, and several are static, so their values are shared by
 * every instance and outlive re-creation of the activity.
 */
public class SearchReservationActivity extends Activity {

	/**
	 * Maps each user row _ID to "surname name". Typed text is trimmed and matched against these
	 * trimmed values, which is how a person search turns a name into an id.
	 */
	private CacheMap<Long, String>  userNames = new CacheMap<Long, String>();

	/**
	 * Filled in onCreate with the trimmed names, but only in person mode and only when users
	 * exist, then handed to the suggestion adapter.
	 */
	private static String[] names = null; // autocomplete support

	private static ArrayAdapter<String> adapter = null; // autocomplete
	// dictionary adapter
	
		
	long selectedUserId = -1;
	
	/**
	 * Person id from the "cid" extra, or -1 when absent. The options callback re-runs searches
	 * with it, and onCreate puts the matching name into the editor.
	 */
	long clientId = -1;
	
	/**
	 * Measured width of the last checkbox built by populateResults. It is reset to -1 before each
	 * query, so -1 afterwards means no row was rendered and the selection controls get hidden.
	 */
	int checkBoxWidth = -1;

    // search by person or by text in notes
    public static int MODE_PERSON = 0;
    public static int MODE_TEXT = 1;
    /**
     * Read from the "md" extra in onCreate, with 0 (person) as the default. It is read both on the
     * UI thread and by populateResults on the worker thread.
     */
    private static int currentMode;
	     
    // date range of the search
	Calendar fromDate = null;
	/**
	 * Both are loaded from saved preferences in onCreate. onActivityResult moves them to the start
	 * and the late evening of a picked day, but the SQL in populateResults uses only their year,
	 * month and day.
	 */
	Calendar toDate = null;	

    /**
     * Copied from theme attributes in onCreate and applied to the labels built for each result
     * row.
     */
    static int dateTextColor;
    static int durationTextColor;
    static int personTextColor;
    static int noteTextColor;

	
	// 
	public boolean onOkClicked(View view) {
		// Leaving through the OK button hands back -1 for each date part and an empty time, which
		// a caller can tell apart from a row tap that returns a real date.
		if (view.getId() == R.id.ok_btn) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra( "to_year", -1 );
			returnIntent.putExtra( "to_month", -1 );
			returnIntent.putExtra( "to_day", -1 );
			returnIntent.putExtra( "to_time", "" );

			setResult(RESULT_OK, returnIntent);
			finish();
		}		
		return true;
	}	
	
	//
	public boolean onSearchClicked(View view) {
		// Empty text does nothing. In person mode the trimmed text must equal one stored name
		// exactly, and since selectedUserId stays -1 in this class, the search runs only when a
		// name matched. Text mode always runs. Any running task is cancelled first.
		if (view.getId() == R.id.search_btn) {
			String filterText = customerEdit.getText().toString();
			if (filterText == null || filterText.isEmpty()) {
				return true;
			}			

			filterText = filterText.trim();

			long userId = selectedUserId;			
			
			do {
				if (currentMode == MODE_PERSON) {
					// A linear scan. With duplicate names, the first entry in the map's iteration
					// order wins.
					for (Map.Entry<Long, String> entry : userNames.entrySet()) {
						String name   = entry.getValue().trim();
						if ( filterText.equals(name) ) {
							userId = entry.getKey();
							break;
						}
					}
				}
				
				// have to check if user change text field and only than re-execute search 
				if ( userId != selectedUserId
					 || currentMode == MODE_TEXT
					 ) {
					// cancel(true) interrupts the worker thread, but populateResults itself does
					// not check for cancellation.
					if (searchTask != null && !searchTask.isCancelled()) {
						searchTask.cancel(true);
					}					
					searchTask = null;
						
					searchTask = new SearchTask(handler, userId);
					searchTask.execute();
				}
			
			} while(false);
		}
		return true;
	}	
	
	// populate map of user names
	private boolean loadUserNames() {
		new CacheMap<Long, String>();

		// load users
		String table = this.getApplicationContext().getResources().getString(R.string.db_tbl_user);
		// Reads _ID, name and surname of every user row, with no filter or order, and stores them
		// keyed by id after clearing the map.
		String[] columns = new String[]{
			 BaseColumns._ID
			,this.getApplicationContext().getResources().getString(R.string.tc_user_name) 
			,this.getApplicationContext().getResources().getString(R.string.tc_user_surname) 
		};
		String order = null;
		
		Cursor cursor = dbHelper.getReadableDatabase().query(table, columns, null, null, null, null, order, null);
		userNames.clear();
		userNames.trimTo(selectedUserId);

		if (null != cursor && cursor.moveToFirst()) {
			Long id = new Long(0L);
			do {
				id   = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				// Surname comes first, so autocomplete entries and the text compared in searches
				// both have the form "surname name".
				String name = cursor.getString(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_user_surname))) 
						+ " " + cursor.getString(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_user_name)))
						;
				userNames.put(id,name);
			} while(cursor.moveToNext());
		}
		if (null != cursor) {
			// close cursor - don't need it anymore
			cursor.close();
		}
		
		return true;
	}	
	
	// running search task
	SearchTask searchTask = null;
	
	// execute task in background with delays
	class SearchTask extends AsyncTask<Void, Void, Integer> {

		// handler used to post UI updates
		private Handler callbackHandler = null;
		
		/**
		 * Person id used by populateResults to drop rows in person mode; text mode ignores it for
		 * filtering.
		 */
		private long targetId = -1;
		
		public SearchTask(Handler callbackHandler, long userId) {
			this.targetId = userId;
			this.callbackHandler = callbackHandler;
		}
		
		@Override
		protected void onPreExecute() {
		}

		// consume time before loading data, and disable 'search' button
		@Override
		protected Integer doInBackground(Void... params) {
		
			// Without a handler no UI can be touched, so the task does nothing.
			if (callbackHandler == null) {
				return 0;
			}
			
			// disable buttons while searching
			callbackHandler.post(new Runnable() {
				@Override
				public void run() {
					((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(false);
					((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(false);
					
					UiHelper.hideKeyboard(activity,customerEdit);
				}
			});
				
			// short delay
			try {
				// The buttons were disabled and the keyboard hidden through the handler just
				// before this pause. An interrupt from cancel(true) only ends the 200 ms sleep
				// early.
				Thread.sleep(200);
			} catch(Exception ignored) {
			}
		
			// populateResults runs on this worker thread and posts its own view changes. Any
			// exception it throws is swallowed, so a failed search leaves whatever rows were
			// already posted.
			try {			
				// populate data
				populateResults(targetId);
			} catch(Exception ignored) {
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread and is not called for a cancelled task. The
			// buttons are re-enabled through the handler, like the other updates.
			if (callbackHandler == null) {
				return;
			}
			
			// enable buttons again
			callbackHandler.post(new Runnable() {
				@Override
				public void run() {
					((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(true);
					((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(true);
				}
			});							
		}
	}	
	
	/**
	 * Created along with the activity on the main thread, so it is bound to the main looper. Every
	 * runnable posted from the worker runs on the UI thread in posting order.
	 */
	Handler handler = new Handler();

	// load display search results 
	public void populateResults(long userId) {

		// Returns early on blank text, so an empty field never clears the previous list. All views
		// are created on the calling thread; only the clearing and the addView calls are posted to
		// the handler.
		String filterText = customerEdit.getText().toString();
		if (filterText == null || filterText.trim().isEmpty()) {
			return;
		}
		filterText = filterText.trim();

		do {
			
			Calendar cal = Calendar.getInstance();
	
			Cursor cursor = null;
		
			// The search-scope and highlight flags default to true when the preference was never
			// set.
			SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
			boolean srchTitle = prefs.getBoolean(getString(R.string.appShPref_searchInTitle), true);
			boolean srchDescr = prefs.getBoolean(getString(R.string.appShPref_searchInDescr), true);
			boolean srchProgress = prefs.getBoolean(getString(R.string.appShPref_searchInProgress), true);
			boolean srchHilight = prefs.getBoolean(getString(R.string.appShPref_highlightText), true);
			boolean srchTasks = prefs.getBoolean(getString(R.string.appShPref_searchIncludeTasks), true);

			
			String srchTextRawEscaped;


            if (currentMode == MODE_TEXT) {
                // validate input text
                srchTextRawEscaped = customerEdit.getText().toString().trim();
                if ( srchTextRawEscaped == null
                        || srchTextRawEscaped.isEmpty() ) {
                    return;
                }

                // Escapes LIKE wildcards so they match literally through the ESCAPE clause below.
                // For example, "50%" becomes "50\%", and the bound pattern becomes "%50\%%".
                srchTextRawEscaped = srchTextRawEscaped.replace("%", "\\%").replace("_", "\\_");
            } else {
                // Person mode has no text pattern; filtering there happens per row on the persons
                // list.
                srchTextRawEscaped = "";
            }


			
				// create layouts "on the fly" - don't use xml
			LinearLayout.LayoutParams 	lpWrapContentsWrapContentOneNext = new LinearLayout.LayoutParams(
					 LinearLayout.LayoutParams.WRAP_CONTENT	
					,LinearLayout.LayoutParams.MATCH_PARENT
				);
				// Shared by the date, duration, title, person and note labels: wrap width, full
				// height, a left margin of twice the button padding and a top margin of one button
				// margin.
				lpWrapContentsWrapContentOneNext.setMargins(
					   getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2
					,getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
	                ,0
	                ,0
				);
	
				// Checkbox rows and text rows both use 1.07 times the edit-text height, so rows in
				// the two parallel columns have equal height.
				LinearLayout.LayoutParams 	lpWrapContentLabelNext = new LinearLayout.LayoutParams(
						 LinearLayout.LayoutParams.WRAP_CONTENT
					,(int)(1.07f * getResources().getDimensionPixelSize(R.dimen.edit_text_height))
				);
	            	lpWrapContentLabelNext.setMargins(0, 0, 0, 0);
	            	lpWrapContentLabelNext.gravity = Gravity.CENTER_VERTICAL;
				
				LinearLayout.LayoutParams 	lpMatchContentWrapContentNext = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT
					,(int)(1.07f * getResources().getDimensionPixelSize(R.dimen.edit_text_height))
				);
					lpMatchContentWrapContentNext.setMargins(0, 0, 0, 0);
					lpMatchContentWrapContentNext.gravity = Gravity.CENTER_VERTICAL;
				
				// One pixel wide; used for the hidden checkbox at the start of each text row.
				LinearLayout.LayoutParams 	lpChbxNext = new LinearLayout.LayoutParams(
						 1
						,LinearLayout.LayoutParams.WRAP_CONTENT
				);
					lpChbxNext.setMargins(0, 0, 0, 0);
					lpChbxNext.gravity = Gravity.CENTER_VERTICAL;
				
	            // Box showing the group indicator, sized from the grpColorBox dimensions, with a
	            // top margin of 0.8 times the button margin.
	            LinearLayout.LayoutParams 	lpGroupColorBox = new LinearLayout.LayoutParams(
	                     getResources().getDimensionPixelSize(R.dimen.grpColorBox_w)
	                    ,getResources().getDimensionPixelSize(R.dimen.grpColorBox_h)
	            );
	            	lpGroupColorBox.setMargins(
	            			 getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)
	            			,(int)(0.8f * getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin))
	            			,getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)*1
	            			,0
	            	);
	            	lpGroupColorBox.gravity = Gravity.CENTER_VERTICAL;
	            
	
		// clear previous results
		this.handler.post(new Runnable() {
			// Posted before any row runnable, so the handler clears both columns and unchecks
			// select-all before the new rows arrive.
			@Override
			public void run() {
				((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
				((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();		

				((CheckBox)findViewById(R.id.all_cb)).setChecked(false);
			}
		});							
				
			// load appointments from db			
			String table = this.getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
	
			// The persons list column holds the ids of the people taking part; it is parsed for
			// each row below.
			String[] columns = new String[]{
				 BaseColumns._ID
				,this.getResources().getString(R.string.tc_rsv_year)
				,this.getResources().getString(R.string.tc_rsv_month)
				,this.getResources().getString(R.string.tc_rsv_day)
				,this.getResources().getString(R.string.tc_rsv_hour)
				,this.getResources().getString(R.string.tc_rsv_minute)
				,this.getResources().getString(R.string.tc_rsv_grp_id)
				,this.getResources().getString(R.string.tc_rsv_state)
				,this.getResources().getString(R.string.tc_rsv_title)
				,this.getResources().getString(R.string.tc_rsv_note)
				,this.getResources().getString(R.string.tc_rsv_duration)
				,this.getResources().getString(R.string.tc_rsv_persons_list)
			};
				
		
			// Builds a yyyy-mm-dd string from each row's columns and from both Calendars, then
			// compares them with BETWEEN, which includes both ends. get(1), get(2) and get(5) are
			// Calendar YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, hence +1, and
			// substr('0'||n,-2) pads to two digits: month index 2 gives '03', and day 15 gives
			// '015', cut to '15'. The first placeholder excludes rows in the cached state.
			String selection = ""
					+ this.getResources().getString(R.string.tc_rsv_state)+" <> ? "

                    // ... time period of interest
                    + " AND ( "
                    + "strftime('%Y-%m-%d', "
                    + this.getResources().getString(R.string.tc_rsv_year)
                    + "||'-'||substr('0' || (" + this.getResources().getString(R.string.tc_rsv_month) + "+1), -2) "
                    + "||'-'||substr('0' || (" + this.getResources().getString(R.string.tc_rsv_day) + "), -2), "
                    + " '-0 day' ) "
                    + "BETWEEN "
                    + "strftime('%Y-%m-%d', " + (fromDate.get(1))
                    + "||'-'||substr('0' || (" + (fromDate.get(2)) + "+1), -2) "
                    + "||'-'||substr('0' || (" + (fromDate.get(5)) + "), -2), "
                    + " '-0 day' ) "
                    + "AND "
                    + "strftime('%Y-%m-%d', " + (toDate.get(1))
                    + "||'-'||substr('0' || (" + (toDate.get(2)) + "+1), -2) "
                    + "||'-'||substr('0' || (" + (toDate.get(5)) + "), -2), "
                    + " '-0 day' ) "
                    + ")";


            // Text mode matches title||note when both scopes are on, and either column alone
            // otherwise. With both off, the left side is '', which never matches, because the
            // pattern always wraps non-empty text in %.
            if ( currentMode == MODE_TEXT ) {
                selection += " AND ";

                // concatenate searched columns
                boolean orReq = false;
                if (srchTitle == true) {
                    selection += this.getResources().getString(R.string.tc_rsv_title);
                    orReq = true;
                }

                if (srchDescr == true) {
                    if (orReq == true) {
                        selection += "||";
                    }
                    selection += this.getResources().getString(R.string.tc_rsv_note);
                }

                if (!srchTitle && !srchDescr)
                    selection += "''";
                selection += " LIKE ? ESCAPE '\\'";
            }

			// order by date and time
			String order = ""
					+ activity.getString(R.string.tc_rsv_year)
					+ ","
					+ activity.getString(R.string.tc_rsv_month)
					+ ","
					+ activity.getString(R.string.tc_rsv_day)
					+ ","
					+ activity.getString(R.string.tc_rsv_hour)
					+ ","
					+ activity.getString(R.string.tc_rsv_minute)
					;

            // Values line up with the ? marks: the excluded state first, then the LIKE pattern,
            // which exists only in text mode.
            String where[];
            if ( currentMode == MODE_TEXT ) {
                where = new String[]{
                        "" + (getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))
                        , "%" + srchTextRawEscaped + "%"
                };
            } else {
                where = new String[]{
                        "" + (getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))
                };
            }


			cursor = dbHelper.getReadableDatabase().query(table, columns, selection, where, null, null, order, null);

			//
			Resources res = Resources.getSystem();
			// Looks up the platform checkbox drawable by name in the system resources. The id is
			// applied to both checkboxes of every row.
			int idCheckboxBtnResource = res.getIdentifier("btn_check", "drawable", "android");

			// Stays -1 only if no row passes the filters, which triggers hiding the selection
			// controls after the loop.
			checkBoxWidth = -1;

			// get one indication for each group
			HashMap<Long, Integer> grpId2Icon = ServantDao.getIconsByConstId(this.activity, this.dbHelper);

			// move to first appointment in db
			if (null != cursor && cursor.moveToFirst()) {
				do {

					//... the other check - drop non matching rows if search is limited to user
					ArrayList<Long> usersIdsList = AppointmentRepository.parseIdList(cursor.getString(cursor.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
					// Person filtering happens here rather than in SQL: a row whose parsed persons
					// list lacks userId is skipped before any view is built.
					if ( currentMode == MODE_PERSON
							&& ! usersIdsList.contains(userId)
							) {
						continue;
					}

					//... appointment id
					long appointmentId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

					//... date and time
					final int year  = cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_year)));
					final int month = cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_month)));
					final int day   = cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_day)));
					
					int hour   = cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_hour)));
					int minute = cursor.getInt(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_minute)));
					
					//... group color
					long grpId = cursor.getLong(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));
							
					//... reg users list
					String usersList  = cursor.getString(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));

					//... title
					String title = cursor.getString(cursor.getColumnIndex(this.getApplicationContext().getResources().getString(R.string.tc_rsv_title)));

					
					// cal is reused for every row and only year, month and day are set. The
					// pattern gives the day without padding, the short month name and the
					// four-digit year, such as "7 Mar" followed by the year in an English locale.
					cal.set(year, month, day);
					String dateAndDayInfoStr = String.format(Locale.getDefault(), "%te %tb %tY",cal,cal,cal);

					final String timeStr = DateTimeFormats.formatClock(this.getApplicationContext(), hour, minute);
                    dateAndDayInfoStr += "  " + timeStr;


					TextView dateAndDayInfo = new TextView(this.getApplicationContext());						
					dateAndDayInfo.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,0,0);
					UiHelper.applyTextStyle(activity, dateAndDayInfo, R.style.dataForm_labelStyle);
					dateAndDayInfo.setText(dateAndDayInfoStr);
					dateAndDayInfo.setTextColor(SearchReservationActivity.dateTextColor);
					dateAndDayInfo.setSingleLine(true);
					dateAndDayInfo.setEllipsize(TextUtils.TruncateAt.END);
					dateAndDayInfo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);


					// display duration
					String text_ = "";

					// The value is treated as minutes: 135 gives "2" hours and "15" minutes
					// through division and remainder by 60. 60 shows only hours, 45 shows only
					// minutes with a leading space, and 0 leaves the label empty.
					int duration_h = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.tc_rsv_duration)));

					if (duration_h / 60 > 0) {
						// ... display hours
						text_ = String.format("%-2s %-3s", (duration_h / 60), activity.getString(R.string.text_unit_hours));
					}

					// display minutes
					if (duration_h % 60 > 0) {
						text_ += " " + String.format("%-2s %-3s", (duration_h % 60), activity.getString(R.string.text_unit_minutes));
					}

					TextView durationInfo = new TextView(this.getApplicationContext());
					durationInfo.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,0,0);
					UiHelper.applyTextStyle(activity, durationInfo, R.style.dataForm_labelStyle);
					durationInfo.setText(text_);
					durationInfo.setTextColor(SearchReservationActivity.durationTextColor);
					durationInfo.setSingleLine(true);
					durationInfo.setEllipsize(TextUtils.TruncateAt.END);
					durationInfo.setGravity(Gravity.CENTER_VERTICAL);

					//... group colors
					View groupColors = new View(activity);
					groupColors.setClickable(false);
					// The background comes from the per-group map loaded before the loop, keyed by
					// the row's group id.
					groupColors.setBackgroundResource(grpId2Icon.get(grpId));


					//... appointment title
					TextView titleInfo = new TextView(this.getApplicationContext());
					titleInfo.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
					titleInfo.setGravity(Gravity.CENTER_VERTICAL);
					UiHelper.applyTextStyle(activity, titleInfo, R.style.dataForm_labelStyle);
					titleInfo.setTextColor(SearchReservationActivity.personTextColor);
					// Highlighting is requested only in text mode, with titles searched and the
					// highlight preference on. 35 here and 50 for notes are the values passed to
					// the snippet builder.
					titleInfo.setText(ListUiHelper.buildHighlightedSnippet(activity, title, filterText, 35, (currentMode == MODE_TEXT && srchTitle && srchHilight) ));
					titleInfo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					titleInfo.setSingleLine(true);
					titleInfo.setEllipsize(TextUtils.TruncateAt.END);


					// parse list of ids from 'users list' string/field and display name-last name information for each user found
					String usersNameInfoStr = "";

					// Resolves each id in the persons list to a name and skips ids with no user
					// record. The result looks like "( A B, C D )": the first name opens with "(
					// ", later names join with ", ", and " )" is added after the loop.
					if (usersList != null && ! usersList.isEmpty() ) {

						ArrayList<Long> usersIds = AppointmentRepository.parseIdList(usersList);

						for (Long u : usersIds) {
							ContentValues v = CustomerTable.loadUserValues(u, activity, dbHelper);
							if (v != null) {

								String surname_ = v.getAsString(activity.getString(R.string.tc_user_surname));
								// When the surname is empty, the surname and its space are left
								// out, leaving just the name.
								String name_ = ( ( surname_.isEmpty() == false )
										? surname_ + " "
										: ""

								) + v.getAsString(activity.getString(R.string.tc_user_name));

								usersNameInfoStr += ( ( usersNameInfoStr != null && usersNameInfoStr.isEmpty() == false )
										? ", "
										: "( "

								) + name_;


								// cut text after 100 chars
								if (usersNameInfoStr.length() > 100) {
									// Past 100 characters, the text is cut to exactly 100, marked
									// with "...", and no more names are read. The closing " )" is
									// still appended afterwards.
									usersNameInfoStr = usersNameInfoStr.substring(0, 100) + "...";
									break;
								}
							}
						}

						if ( usersNameInfoStr != null && usersNameInfoStr.isEmpty() == false ) {
							usersNameInfoStr += " )";
						}
					}


					//... add names of users who take part in event
					TextView usersNamesInfo = new TextView(activity.getApplicationContext());

					if ( usersNameInfoStr != null && usersNameInfoStr.isEmpty() == false ) {
						usersNamesInfo.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
						usersNamesInfo.setGravity(Gravity.CENTER_VERTICAL);
						UiHelper.applyTextStyle(activity, usersNamesInfo, R.style.dataForm_labelStyle);
						usersNamesInfo.setText(usersNameInfoStr);
						usersNamesInfo.setTextColor(SearchReservationActivity.personTextColor);
						usersNamesInfo.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						usersNamesInfo.setSingleLine(true);
						usersNamesInfo.setEllipsize(TextUtils.TruncateAt.END);
					}


					//... note
					String note = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.tc_rsv_note))).toString().replace("\n", " ");

					// Newlines in the note are replaced with spaces so the single-line label shows
					// one run of text. Highlighting here follows the description scope.
					TextView noteInfo = new TextView(activity.getApplicationContext());
					noteInfo.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
					noteInfo.setGravity(Gravity.CENTER_VERTICAL);
					UiHelper.applyTextStyle(activity, noteInfo, R.style.dataForm_labelStyle);
					noteInfo.setTextColor(SearchReservationActivity.noteTextColor);
					noteInfo.setText(ListUiHelper.buildHighlightedSnippet(activity, note, filterText, 50, (currentMode == MODE_TEXT && srchDescr && srchHilight)));
					noteInfo.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
					noteInfo.setSingleLine(true);
					noteInfo.setEllipsize(TextUtils.TruncateAt.END);



					//.... create check box
					CheckBox chBox = new RecipientCheckBox(activity, appointmentId);
					// The selectable checkbox carries the appointment id. Its measured width is
					// stored in checkBoxWidth and later sizes the text row.
					chBox.setButtonDrawable(idCheckboxBtnResource);
					chBox.measure(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					checkBoxWidth = chBox.getMeasuredWidth();				
				
					
					//... empty label next to the check box
					TextView noLabel = new TextView(activity.getApplicationContext());						
					noLabel.setPadding(0, 0, 0, 0);
					UiHelper.applyTextStyle(activity, noLabel, R.style.dataForm_labelStyle);
					noLabel.setText( "" );
				
					// A second checkbox, 1 pixel wide with a fully transparent background (alpha
					// byte 0x00), is placed at the start of the text row using the same drawable.
					CheckBox chBox_ = new CheckBox(activity);										
					chBox_.setButtonDrawable( idCheckboxBtnResource );
					chBox_.setWidth( 1 );
					chBox_.setBackgroundColor( 0x00112233 );

					
					//... here we create layout and add check box to it
					final LinearLayout chLayout = new LinearLayout(activity);
					chLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	             		chLayout.setOrientation(LinearLayout.HORIZONTAL);
	             		chLayout.setPadding(
	  	            				getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
	  	            				0,
	  	            				getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
	  	            				0);
	             		
					// The checkbox-column entry: the checkbox followed by an empty label.
					chLayout.addView(chBox);
					chLayout.addView(noLabel, lpWrapContentsWrapContentOneNext);
					
					// add layout to cb list 
					final LinearLayout.LayoutParams lp_ = lpWrapContentLabelNext;
	
					// Posted in the same order as the text row below, so entry i of cb_rows_ll and
					// entry i of text_rows_ll refer to the same appointment.
					this.handler.post(new Runnable() {
						public void run() {
							((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(chLayout,lp_);
						}});	
									
	
					//...  build subject row on the fly
					final LinearLayout rowLayout = new LinearLayout(activity);
						rowLayout.setOrientation(LinearLayout.HORIZONTAL);
						// A row gets a minimum width only after a checkbox measured wider than 10
						// px. The width is the screen width minus 1.5 checkbox widths while the
						// checkbox column shows, and minus two layout margins otherwise. For
						// example, 1080 px and a 96 px checkbox give 936 px.
						if (checkBoxWidth > 10) {
							int width = DeviceScreen.getScreenWidth(activity);
							if (findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) {
								// ... reserve space for check-box visibility
								width -= (int)(1.5f*checkBoxWidth) ;
							} else {
								width -= 2 * this.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
							}
                            if (width > 10) {
				rowLayout.setMinimumWidth(width);
                            }
						}
						
						rowLayout.addView(chBox_, lpChbxNext);
					 		 
						rowLayout.addView(groupColors, lpGroupColorBox); 
							
						rowLayout.addView(dateAndDayInfo, lpWrapContentsWrapContentOneNext);
						rowLayout.addView(durationInfo, lpWrapContentsWrapContentOneNext);
						// Title and person labels are added only when they have text; the date,
						// duration and note labels are always present.
						if (! title.isEmpty() ) {
							// ... add title only if not empty
							rowLayout.addView(titleInfo, lpWrapContentsWrapContentOneNext);
						}
						if ( usersNameInfoStr != null && usersNameInfoStr.isEmpty() == false ) {
							// ... add users name info label
							rowLayout.addView(usersNamesInfo, lpWrapContentsWrapContentOneNext);
						}
						rowLayout.addView(noteInfo, lpWrapContentsWrapContentOneNext);
					
						rowLayout.setBackgroundResource( UiHelper.getThemeAttrResource(activity, R.attr.todoRowBackground ) );
	
						rowLayout.setPadding(0, 0, 0, 0);
					
					rowLayout.setOnClickListener(new View.OnClickListener() {
						 @Override	          
						 public void onClick(View v) { 


                            // Opened with a "cid" extra in person mode, a tap starts
                            // CsAppMl21Activity at the row's date and time and keeps this screen
                            // open. Otherwise the date and time go back as the result and this
                            // screen closes. The month passed is the zero-based table value.
                            if (currentMode == MODE_PERSON && getIntent() != null && getIntent().hasExtra("cid") ) {

                                Intent mainAp = new Intent(activity, CsAppMl21Activity.class);
                                mainAp.putExtra("to_year", year);
                                mainAp.putExtra("to_month", month);
                                mainAp.putExtra("to_day", day);
                                mainAp.putExtra("to_time", timeStr);


                                startActivity(mainAp);

                            } else {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("to_year", year);
                                returnIntent.putExtra("to_month", month);
                                returnIntent.putExtra("to_day", day);
                                returnIntent.putExtra("to_time", timeStr);

                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }


                        }									
					});
					
					final LinearLayout.LayoutParams lp_ltr_ = lpMatchContentWrapContentNext;
					
	
					this.handler.post(new Runnable() {
						public void run() {
							((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(rowLayout,lp_ltr_);
						}});	
	
					
				} while (cursor.moveToNext()); // move to next row in db 		
			}
		
			// No rendered rows: the select-all row, checkbox column and delete button are hidden
			// and OK is shown, which leaves selection mode.
			if ( checkBoxWidth == -1 ) {
				this.handler.post(new Runnable() {
					          @Override
					          public void run() {
									findViewById(R.id.allCboxRow_ll ).setVisibility( View.GONE );								
									findViewById(R.id.cb_rows_ll ).setVisibility( View.GONE );								
	
									findViewById(R.id.delBtn_btn ).setVisibility( View.GONE );								
									findViewById(R.id.ok_btn ).setVisibility( View.VISIBLE );								
								}});
			}			
			
			if (null != cursor) {
				// close cursor - don't need it anymore
				cursor.close();
			}
			
		} while(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if ( resultCode != RESULT_OK ) {
			return;
		}

        // This request code is handled as the folder-access result. The granted URI is saved, and
        // if one is then stored, the backup path is updated and the save option is replayed
        // through optionsCallback so the report export continues. Any other code is treated as a
        // date-picker result.
        if ( requestCode == 17032 ) {

            // handle account manager request result
            BackupUploader bpUploader = new BackupUploader();

            // pass result to uploader
            bpUploader.saveTreeUri(activity, data);

            if (bpUploader.hasSavedUri(this.getApplicationContext())) {
	                // update backup path
	                ConfigDatabase.updateBackupPath(this.getApplicationContext());

	                // ... create report file in bp
                    Message msg = new Message();
                    msg.arg1 = R.id.srch_opt_save;

                    optionsCallback.handleMessage(msg);
            }

		} else {

            // see if data contains encoded data for month and year
            if (data.hasExtra("to_year")
                    && data.hasExtra("to_month")
                    && data.hasExtra("to_day")) {

                // pickerSource, set when a date option opened the picker, decides which end of the
                // range receives the date.
                if (pickerSource == R.id.srch_opt_from) {
                    fromDate.set(Calendar.YEAR, data.getExtras().getInt("to_year"));
                    fromDate.set(Calendar.MONTH, data.getExtras().getInt("to_month"));
                    fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("to_day"));

                    // The start is moved to midnight and saved as the new default start.
                    fromDate.set(Calendar.HOUR_OF_DAY, 0);
                    fromDate.set(Calendar.MINUTE, 0);
                    fromDate.set(Calendar.SECOND, 0);

                    ListUiHelper.saveTimestamp(this.getApplicationContext(), true, fromDate.getTimeInMillis());
                } else {

                    toDate.set(Calendar.YEAR, data.getExtras().getInt("to_year"));
                    toDate.set(Calendar.MONTH, data.getExtras().getInt("to_month"));
                    toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("to_day"));

                    // The end gets a late-evening time and is saved as well; only its date part
                    // reaches the SQL.
                    toDate.set(Calendar.HOUR_OF_DAY, 23);
                    toDate.set(Calendar.MINUTE, 56);
                    toDate.set(Calendar.SECOND, 0);

                    ListUiHelper.saveTimestamp(this.getApplicationContext(), false, toDate.getTimeInMillis());
                }

                ((TextView) findViewById(R.id.hdr_label)).setText(
                        DateTimeFormats.formatDayMonthYear(this.activity, fromDate)
                                + "  -  "
                                + DateTimeFormats.formatDayMonthYear(this.activity, toDate)
                );

                // re-run search
                String filterText = customerEdit.getText().toString().trim();

                // Text mode goes through onSearchClicked. Person mode restarts the task only when
                // the field text equals a stored name.
                if (currentMode == MODE_TEXT) {
                    onSearchClicked(findViewById(R.id.search_btn));
                } else
                for (Map.Entry<Long, String> entry : userNames.entrySet()) {
                    String name = entry.getValue().trim();
                    if (filterText.equals(name)) {
                        if (searchTask != null && !searchTask.isCancelled()) {
                            searchTask.cancel(true);
                        }
                        searchTask = null;

                        searchTask = new SearchTask(handler, entry.getKey() );
                        searchTask.execute();

                        break;
                    }

                } // .. on each name

            } // ... activity returned time & date
		}
	}


	/**
	 * Receives the dialog choice in msg.arg1. Changing a scope option restarts the search with
	 * clientId, the id from the "cid" extra, rather than with an id found from the typed name.
	 */
	final Handler.Callback optionsCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch ( msg.arg1 ) {
				case R.id.opt_title_cb:
				case R.id.opt_descr_cb:
				case R.id.opt_highlight_cb:
					if ( searchTask != null && ! searchTask.isCancelled() ) {
						searchTask.cancel(true);
					}

					searchTask = new SearchTask(handler, clientId);
					searchTask.execute();

					return true;

					case R.id.srch_opt_del:


                    // Acts only when checkbox rows exist: it clicks search and then toggles
                    // selection mode.
                    LinearLayout selectionModeLayout = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                    if ( selectionModeLayout.getChildCount() > 0 ) {

                        // .... use EVENT to cancel selection mode.
                        findViewById(R.id.search_btn).performClick();

                        ListUiHelper.toggleSelectionMode(activity);
                    }
                    return true;

					// Both date options open DatePickerAct at the current value of that end and
					// record which end is being edited. The result arrives in onActivityResult.
					case R.id.srch_opt_from:
						pickerSource = R.id.srch_opt_from;
						Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                        intent.putExtra("svi", R.id.srch_opt_from );
						intent.putExtra("y", fromDate.get(Calendar.YEAR));
						intent.putExtra("m", fromDate.get(Calendar.MONTH));
						intent.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
						startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
						//
						return true;

					case R.id.srch_opt_to:
						pickerSource = R.id.srch_opt_to;
						Intent intent2 = new Intent(getApplicationContext(), DatePickerAct.class);
                        intent2.putExtra("svi", R.id.srch_opt_to );
						intent2.putExtra("y", toDate.get(Calendar.YEAR));
						intent2.putExtra("m", toDate.get(Calendar.MONTH));
						intent2.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));
						startActivityForResult(intent2, getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
						//
						return true;

					// In person mode the field must equal a stored name, or nothing is exported.
					// Text mode continues with the id left at -1.
					case R.id.srch_opt_save:

						String textSearchTerm  = customerEdit.getText().toString().trim();

						// try to find user id by name
						long fnalUserId = selectedUserId;
						for (Map.Entry<Long, String> entry : userNames.entrySet()) {
							String name   = entry.getValue().trim();
							if ( textSearchTerm.equals(name) && currentMode == MODE_PERSON) {
								fnalUserId = entry.getKey();
								break;
							}
						}

						// no user found and not a text search - no report
						if ( fnalUserId == selectedUserId && currentMode != MODE_TEXT) {
							return true;
						}

						String searchTerm  = customerEdit.getText().toString();
						if (searchTerm == null) {
							searchTerm = "";
						}
						searchTerm = searchTerm.trim();

						// Person mode turns "A B" into "A_B-<from>-<to>.html", where each date is
						// year, month and day digits run together by %tY%tm%td. Text mode uses the
						// prefix string in place of the name.
						String outputTextFileName = (currentMode == MODE_PERSON)
								?
								( textSearchTerm.replace(" ","_") + "-" + String.format( Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-" + String.format( Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html" )
								:
								(
										getString(R.string.text_TextSearch_htmlPrefix) + "-"
										+ String.format( Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-"
										+ String.format( Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate)
										+ ".html"
								)
									;

						// check if backup account is linked
						BackupUploader bpUploader = new BackupUploader();
						// Without a saved folder URI, access is requested and the export stops
						// here. onActivityResult replays this option once access is granted.
						if (bpUploader.hasSavedUri(activity) == false) {
							bpUploader.requestTreeAccess(activity);
							return true;
						}

						// ... create report file in bp
						HtmlReports.exportReservationReport(
								 activity
								,dbHelper
								,fnalUserId
								,fromDate
								,toDate
								,settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path))
								,outputTextFileName
								,searchTerm
                                ,currentMode
						);

						//
						return true;
			}

			return true;
		}
	};

	/**
	 * Runs after the delete dialog is confirmed; other arg1 values return false. The delete
	 * button's own call passes true and opens the dialog only when it counts at least one row.
	 * This call passes false, then the list is reloaded.
	 */
	final Handler.Callback okCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if ( msg.arg1 != R.id.ok_btn ) {
				return false;
			}

			// delete checked rows and refresh results
			ListUiHelper.processCheckedRows(activity, dbHelper, false);
			onSearchClicked((ImageView) findViewById(R.id.search_btn));

			return true;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-running the search rebuilds the rows, whose minimum width depends on the current
		// screen width.
		super.onConfigurationChanged(newConfig);
		
		// just start search
		findViewById(R.id.search_btn).performClick();
	}

	/**
	 * -1 until a date option is chosen. Any value other than srch_opt_from routes a picked date to
	 * toDate.
	 */
	static int pickerSource = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Theme attributes are resolved right after the theme is applied and stored in the static
		// colors used when rows are built.
		UiHelper.applyTheme(this.activity);

        int persons_color 	= UiHelper.getThemeAttrColor(this.activity, R.attr.textColor_r1 );
        SearchReservationActivity.dateTextColor 	= UiHelper.getThemeAttrColor(this.activity, R.attr.textColor_r2 );
        SearchReservationActivity.durationTextColor 	= UiHelper.getThemeAttrColor(this.activity, R.attr.textColor_r3 );
        int description_color 	= UiHelper.getThemeAttrColor(this.activity, R.attr.textColor_r4 );
        int title_color 	= UiHelper.getThemeAttrColor(this.activity, R.attr.textColor_r5 );
        SearchReservationActivity.personTextColor 	= UiHelper.getThemeAttrColor(this.activity, R.attr.textColor_r6 );
        SearchReservationActivity.noteTextColor 	= UiHelper.getThemeAttrColor(this.activity, R.attr.textColor_trd );


		// hide caption
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The no-title feature is requested just before this call, since Android needs window
		// features requested before content is set.
		setContentView(R.layout.search_reservation_layout);

		// advertisement panel
		if (SubscriptionPeriods.isTrialAvailable(this.activity) == false) {
			// The ad loads only when SubscriptionPeriods reports no trial available; otherwise the
			// ad view is hidden.
			AdRequestFactory adRequestFactory = new AdRequestFactory();

			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequestFactory.buildAdRequest(activity));


			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}


		if (null != this.getIntent()) {
			this.clientId = this.getIntent().getLongExtra("cid", -1);
		}

        if (null != this.getIntent()) {
            // The mode also picks the hint set on the editor below.
            currentMode = this.getIntent().getIntExtra("md", 0);
        }
		
		new ConfigDatabase(getApplicationContext());
		settings = ConfigDatabase.loadConfig(getApplicationContext());
		
		dbHelper = new DatabaseHelper(this.getApplicationContext());

        customerEdit = (AutoCompleteTextView) findViewById(R.id.customer_edit);
        customerEdit.setHint( ( (currentMode == MODE_PERSON) ? this.getApplicationContext().getResources().getString(R.string.text_enter_personname_prompt)    : this.getApplicationContext().getResources().getString(R.string.text_enter_text_prompt)));
        // Reset to -1 and not changed elsewhere in this class, so it acts as the "no person" value
        // in the comparisons.
        selectedUserId = -1;

		((ImageView) findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchClicked(v);
			}
		});

		((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
					
		// hide check box list
		((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);

		ListUiHelper.setupSelectAllCheckbox(this.activity);
					
		// support delete by selection
		ImageButton removeBtn = (ImageButton) findViewById(R.id.delBtn_btn);
		removeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The call with true returns the number of checked rows. The confirmation dialog,
				// which calls okCallback, opens only when that count is positive.
				int cnt = ListUiHelper.processCheckedRows(activity,dbHelper, true);
				if (cnt > 0) {							
					ConfirmDeleteDialog.showConfirmDeleteDialog(v,"?", okCallback, false);
				}
			}
		});

		findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
		findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);

		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOkClicked(v);
			}
		});						

		// by default get dates from preferences
		if (this.fromDate == null) {
			// Dates are filled only when null, from the times saved by earlier picks. The header
			// then shows both ends.
			this.fromDate = Calendar.getInstance();
			fromDate.setTimeInMillis(ListUiHelper.getSavedTimeMillis(this.getApplicationContext(), true));
		}

		if (this.toDate == null) {
			this.toDate = Calendar.getInstance();
			toDate.setTimeInMillis(ListUiHelper.getSavedTimeMillis(this.getApplicationContext(), false));
		}

		((TextView) findViewById(R.id.hdr_label)).setText( DateTimeFormats.formatDayMonthYear(this.activity, fromDate)
				+ "  -  "
				+ DateTimeFormats.formatDayMonthYear(this.activity, toDate) );

		
		// options panel		
		findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
	   		@Override
			public void onClick(View v) {
	   			
	   			// 
	   			ImageButton siblingBtn = (ImageButton) findViewById(R.id.ok_btn);

					// The options dialog is anchored to the OK button and receives both dates as
					// text, plus whether text mode is active.
					SearchOptionsDialog.showSearchOptions(siblingBtn
										,getBaseContext().getResources().getString(R.string.app_options_label_text)
										,optionsCallback
										, ( ""
												+ String.format( Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate)
												)
										, ( ""
												+ String.format( Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate)
										 )
								    , currentMode == MODE_TEXT
					);

			}	
		}); // ///////////////
		
		
		// Names must be loaded before the autocomplete setup and the "cid" lookup below, since
		// both read userNames.
		loadUserNames();

		// autocomplete for person names
		if ( currentMode == MODE_PERSON && this.userNames.isEmpty() == false ) {
							
			int i = 0;
			SearchReservationActivity.names = new String[this.userNames.size()];
			for (String name : this.userNames.values()) {
				SearchReservationActivity.names[i++] = name.trim();
			}
							
							
			customerEdit = (AutoCompleteTextView) findViewById(R.id.customer_edit);
			SearchReservationActivity.adapter = new SuggestionAdapter( this, android.R.layout.simple_dropdown_item_1line, names, this.userNames);
							
			customerEdit.setAdapter(SearchReservationActivity.adapter);						
							
							// Picking or typing an exact stored name hides the keyboard and
							// restarts the search with that user's id. Partial text does nothing.
							customerEdit.addTextChangedListener(new TextWatcher() {
								@Override
								public void afterTextChanged(Editable arg0) {
									String filterText = customerEdit.getText().toString().trim();
									for (Map.Entry<Long, String> entry : userNames.entrySet()) {
										String name   = entry.getValue().trim();
										if ( filterText.equals(name) ) {
											
											// remove keyboard after user pick a name
											UiHelper.hideKeyboard(activity, customerEdit);
											
											if (searchTask != null && !searchTask.isCancelled()) {
												searchTask.cancel(true);
											}											
											searchTask = null;
											
											searchTask = new SearchTask(handler, entry.getKey());
											searchTask.execute();
											
											break;
										}
									}
								}
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count,
										int after) {
								}
								@Override
								public void onTextChanged(CharSequence s, int start, int before,
										int count) {
								}
							});
		}


		// ... caller requested to display search results for user
		if ( clientId != -1 ) {
			// do we have such user in our local db
			for ( Map.Entry<Long, String> e : userNames.entrySet() ) {
				// In person mode with users present, setting the text fires the watcher above,
				// which starts the search for this person.
				if ( e.getKey() == clientId ) {

					// ... put user name in editor field
					customerEdit.setText( e.getValue() );

					break;
				}
			}
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// 
		ImageButton siblingBtn = (ImageButton) findViewById(R.id.ok_btn);
		
		// The menu key opens the same custom options dialog. Returning false keeps the system
		// options menu from showing.
		SearchOptionsDialog.showSearchOptions(siblingBtn
				,getBaseContext().getResources().getString(R.string.app_options_label_text)
				,optionsCallback
				, ( ""
						+ String.format( Locale.getDefault(), "%te %tb %tY", fromDate, fromDate, fromDate)
				  )
				, ( ""
						+ String.format( Locale.getDefault(), "%te %tb %tY", toDate, toDate, toDate)
				   )
				, currentMode == MODE_TEXT
		);


		return false;
	}
	
	// components
	Activity activity = this;
	
	private AdView adView;

	/** Called when the activity is finally finished. */
	@Override
	protected void onDestroy() {
		// Releases the ad, cancels the search and closes the database, then sets the same empty
		// result as the OK button.
		if (adView != null) {
			adView.destroy();
		}
		
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
		}
		searchTask = null;
		
		if (dbHelper != null) {
			dbHelper.close();
		}		

		Intent returnIntent = new Intent();
		returnIntent.putExtra( "to_year", -1 );
		returnIntent.putExtra( "to_month", -1 );
		returnIntent.putExtra( "to_day", -1 );
		returnIntent.putExtra( "to_time", "" );

		setResult(RESULT_OK, returnIntent);

		super.onDestroy();
	}

	/**
	 * Configuration loaded in onCreate; the save option reads the backup path from it.
	 */
	ContentValues settings = null;						
	
	DatabaseHelper dbHelper = null;

	AutoCompleteTextView customerEdit;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {


		// Back first leaves selection mode when the checkbox column is visible, by clicking search
		// and toggling. Only otherwise does it finish, with RESULT_OK and no data.
		switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
	    	// reset activity state

			if ( activity.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE ) {

				// .... use EVENT to cancel selection mode.
				findViewById(R.id.search_btn).performClick();
				ListUiHelper.toggleSelectionMode(activity);

			} else {
				setResult(RESULT_OK);
				finish();
			}

	        return true;
	        
	    default:
	    	return super.onKeyDown(keyCode, event);
		}			
	}	

	@Override
	protected void onPause() {
		// The ad view is paused and resumed along with the activity.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onStart() {
		// Each start clears both columns and runs the search again, so returning to the screen
		// reloads results from the database.
		super.onStart();

        // purge old data
        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();
		
		// populate list view with data from db
		SearchReservationActivity.this.onSearchClicked(this.findViewById(R.id.search_btn));
	}	
}
