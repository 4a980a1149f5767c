/*
 * Runs the form screen that creates or edits one appointment, covering date, time, duration,
 * servant group, participating customers, chosen services, map location, reminders, notes and a
 * running timer record. onCreate reads the appointment id and start time from the launching intent
 * and wires every button; onStart reloads settings and customer names, then either fills
 * still-unset fields from the stored row through loadAppointment or applies defaults for a new
 * entry. Pickers, customer and service lists and the map report back through onActivityResult
 * keyed by request code, while dialog choices arrive through the Handler.Callback fields. Fields
 * hold sentinel values (-1, -2, "-1", "?") until set, so a reload on restart keeps what the user
 * already chose. saveAppointment writes everything through AppointmentRepository, sends
 * confirmations, refreshes notifications and finishes with a result.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import app.core.AdRequestFactory;
import app.core.AppointmentCache;
import app.core.CacheMap;
import app.core.ConfigDatabase;
import app.core.ConfirmDeleteDialog;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.DurationDialog;
import app.core.FooterMenu;
import app.core.GroupSelectDialog;
import app.core.ItemOptionsDialog;
import app.core.ListDialog;
import app.core.PendingRow;
import app.core.PermissionHelper;
import app.core.PhoneActions;
import app.core.ReminderHelper;
import app.core.RtcTimer;
import app.core.ServantDao;
import app.core.ServantRepo;
import app.core.ServiceStore;
import app.core.SubscriptionPeriods;
import app.core.SuggestionAdapter;
import app.core.UiHelper;
import app.core.WebCalUpdateHelper;
import app.core.WhatsAppContactDialog;
import app.reminder.CacheRefresher;
import app.reminder.AutoSmsSender;
import app.reminder.ReminderSmsSender;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.map.MapOverlayHelper;

import common.BatteryOptimizer;

import views.CustomerItemView;
import items.ServiceItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Many fields are static, so their values belong to the class rather than to one screen instance;
 * onCreate resets the ones that must start fresh (the date and time, selectedCustomerId,
 * dateOrTimeChanged and the appointment id).
 */
public class AddAppointmentActivity extends Activity {
	/**
	 * Alias of the activity, used as the Context and Activity argument inside the many anonymous
	 * listeners and callbacks below, where a bare this would mean the listener.
	 */
	private final Activity host = this;
	
	private FooterMenu hintHelper;
	/**
	 * Minutes of the appointment; -1 means not chosen yet. onStart fills a config default for a
	 * new entry, loadAppointment fills the stored value when editing, and saveAppointment replaces
	 * anything below 5 with the time slot size.
	 */
	private int durationMinutes = -1;
	/**
	 * Reminder mode passed to ReminderHelper for label and icon; -2 means not loaded yet, so
	 * loadAppointment only overwrites -2 and onStart turns a leftover -2 into -1. saveAppointment
	 * treats any value other than -1 as a reminder that needs the battery exemption.
	 */
	int reminderMode = -2;
	int smsReminderMode = -2;
	/**
	 * Selected servant group row id; -1 means none, and saveAppointment refuses to save with -1.
	 * showServantGroup is the usual place that assigns it.
	 */
	long servantId = -1;
	String locationText = "";
	/**
	 * Comma-separated customer ids taking part, parsed with AppointmentRepository.parseIdList.
	 * "-1" means the stored list has not been loaded yet and "" means no participants; adding id 7
	 * to "3" gives "3,7", and adding 7 to "" gives "7".
	 */
	String personIds = "-1";
	/**
	 * Encoded service selection parsed by AppointmentRepository.parseServiceItems; "?" means not
	 * loaded yet. onStart turns "?" into "" for a new entry, and saveAppointment only writes the
	 * column when the value is not "?".
	 */
	String serviceIds = "?";
	/**
	 * Appointment map location; -1 in both coordinates means no location. onResume reloads both
	 * values from shared preferences, which onCreate resets to -1 and loadAppointment fills from
	 * the stored row.
	 */
	double latitude = -1;
	double longitude = -1;
	/**
	 * Row id of the appointment being edited, read from the "appointment_db_id" extra in onCreate;
	 * -1 selects the new-appointment paths in onStart, onDestroy and saveAppointment.
	 */
	private static long appointmentId; // '-1' if it's a new appointment
	/**
	 * Cache of customer id to "surname name", rebuilt by loadCustomerNames and searched by exact
	 * trimmed text in the customer filter listeners.
	 */
	private static CacheMap<Long, String> customerNameById = new CacheMap<>();
    /**
     * Customer whose name exactly matches the filter text, or -1. It decides whether the add
     * button opens the customer list (-1 and empty text) or the user editor.
     */
    static long selectedCustomerId;
    AutoCompleteTextView customerFilterEdit;
	private static String[] customerNames;
	private static ArrayAdapter<String> customerAdapter;
	static ContentValues settings;
	/**
	 * Appointment start, in Calendar numbering for the month since the values go straight into
	 * Calendar.set and the fallback in onCreate reads Calendar.MONTH.
	 */
	private static int year, month, day, hour, minute;
	EditText titleEdit, noteEdit;
	private final Handler handler = new Handler();
	
	private LinearLayout selectedPersonRow = null;

	/**
	 * Timer view helper bound to rtcRecordId; it is stopped in onDestroy and refreshed after the
	 * duration dialog.
	 */
	RtcTimer rtcDurationHelper;
	/**
	 * Row that holds the timer start and duration values: the appointment itself when editing, or
	 * the scratch row made by createRtcRecord for a new appointment.
	 */
	long rtcRecordId = 0;
	
	private DatabaseHelper dbHelper;
	static String appointmentTable;
	/**
	 * True when the loaded row's state equals APPOINTMENT_STATE_IN_CACHE; such an appointment
	 * cannot be deleted here and gets no type 2 confirmation when its date or time changes.
	 */
	private boolean inCache;
	
	/**
	 * Snapshot of the first loaded values; the null checks at the end of loadAppointment keep the
	 * first snapshot across later onStart reloads, and saveAppointment compares against it to
	 * decide on a web calendar update.
	 */
	private Integer origYear = null;
	private Integer origMonth = null;
	private Integer origDay = null;
	private Integer origHour = null;
	private Integer origMinute = null;
	private Integer origDuration = null;
	private Boolean origInCache = null;
	private Long origServantId = null;
	
	private ConfigDatabase settingsHelper;
	private AdView adView;

	/**
	 * Set only when a picker returns a date or time different from the one it was given; it stops
	 * loadAppointment from overwriting the edited date and time, recolors the labels, adds return
	 * extras and resets the stored state to OK on save.
	 */
	static boolean dateOrTimeChanged = false;
	
	/**
	 * Receives the duration list choice as a button id in arg1 and turns it into minutes; for
	 * example btn_rsvDur_1h5 gives 90 and btn_rsvDur_4h5 gives 270. An unknown id returns before
	 * any update, leaving the duration and the OK button as they were.
	 */
	Handler.Callback durationCallback = new Handler.Callback() {
		@Override public boolean handleMessage(Message message) {
			int dialogId = message.arg1;
			
			switch (dialogId) {
			case R.id.btn_rsvDur_5min:
				durationMinutes = 5;
				break;

			case R.id.btn_rsvDur_10min:
				durationMinutes = 10;
				break;

			case R.id.btn_rsvDur_15min:
				durationMinutes = 15;
				break;

			case R.id.btn_rsvDur_30min:
				durationMinutes = 30;
				break;

			case R.id.btn_rsvDur_45min:
				durationMinutes = 45;
				break;

			case R.id.btn_rsvDur_1h:
				durationMinutes = 60;
				break;

			case R.id.btn_rsvDur_1h5:
				durationMinutes = 90;
				break;

			case R.id.btn_rsvDur_2h:
				durationMinutes = 120;
				break;

			case R.id.btn_rsvDur_2h5:
				durationMinutes = 150;
				break;

			case R.id.btn_rsvDur_3h:
				durationMinutes = 180;
				break;

			case R.id.btn_rsvDur_3h5:
				durationMinutes = 210;
				break;

			case R.id.btn_rsvDur_4h:
				durationMinutes = 240;
				break;
				
			case R.id.btn_rsvDur_4h5:
				durationMinutes = 270;
				break;
				
			case R.id.btn_rsvDur_5h:
				durationMinutes = 300;
				break;
				
			case R.id.btn_rsvDur_6h:
				durationMinutes = 360;
				break;
				
			case R.id.btn_rsvDur_7h:
				durationMinutes = 420;
				break;
				
			case R.id.btn_rsvDur_8h:
				durationMinutes = 480;
				break;
				
			case R.id.btn_rsvDur_10h:
				durationMinutes = 600;
				break;
				
			case R.id.btn_rsvDur_12h:
				durationMinutes = 720;
				break;
				
			default:
				return true;
			}
			
			// The label and icon are refreshed first, then AppointmentCache.checkAvailability is
			// asked about the new span with the current date, servant and this appointment's id;
			// when it returns true the OK button is made non-clickable, otherwise clickable again.
			updateDurationButton();
			if (AppointmentCache.checkAvailability(host, dbHelper, year, month, day, hour, minute, durationMinutes, servantId, appointmentId, settings)) {
				((ImageButton) findViewById(R.id.ok_btn)).setClickable(false);
			} else {
				((ImageButton) findViewById(R.id.ok_btn)).setClickable(true);
			}
			return true;						
		}
	};
	
	/**
	 * Receives the servant chosen in GroupSelectDialog as a Long in obj; showServantGroup both
	 * redraws the button and stores the id, but only when that servant row can be loaded.
	 */
	Handler.Callback servantCallback = new Handler.Callback() {
		@Override public boolean handleMessage(Message message) {
			long servantId = (Long) message.obj;
			
			showServantGroup(servantId);
			return true;
		}
	};
	
	/**
	 * Handles a button pressed in the per-customer options dialog: obj carries the customer row id
	 * and arg1 the pressed view id. The customer values are loaded first and a missing customer
	 * returns false without acting.
	 */
	Handler.Callback personActionCallback = new Handler.Callback() {
		@Override public boolean handleMessage(Message message) {
			final long rowId = (Long) message.obj;
			int actionId = message.arg1;			
			final ContentValues cvUser = CustomerTable.loadUserValues(rowId, host, dbHelper);
			String tn, email;
			
			if (cvUser == null) return false;
			tn = cvUser.getAsString(host.getString(R.string.tc_user_tel_no));
			
			switch (actionId) {
				case R.id.call_btn:
				case R.id.call_btn_ll:
					// Phone numbers shorter than 4 characters after trimming are treated as
					// unusable, and the call is skipped.
					if (tn.trim().length() < 4) break;							
					PhoneActions.dialNumber(host, tn);
					break;			
				
				case R.id.sms_btn:
				case R.id.sms_btn_ll:
				case R.id.email_btn:
				case R.id.email_btn_ll: {
					// Builds the message from the configured template by replacing placeholders in
					// order: start date and time, duration, GPS coordinates, the two name forms
					// from getDisplayName (0 and 1) and the configured signature. It uses the
					// form's current values, saved or not.
					String smsPattern = ConfigDatabase.getConfigValue(host, host.getString(R.string.appCfg_msgExtTemplate));
					Calendar cal = Calendar.getInstance();
					cal.set(year, month, day, hour, minute, 0);
					smsPattern = smsPattern.replace(getApplicationContext().getString(R.string.smsPattern_date),
							DateTimeFormats.formatDateTime(host, cal)).replace(host.getString(R.string.smsPattern_duration), DateTimeFormats.formatDuration(host, durationMinutes));
					String coords = MapOverlayHelper.formatCoordinates(latitude, longitude);
					smsPattern = smsPattern.replace(host.getString(R.string.smsPattern_gpsLocation), coords);
					smsPattern = smsPattern.replace(host.getString(R.string.smsPattern_fname), CustomerTable.getDisplayName(host, dbHelper, rowId, 0));
					smsPattern = smsPattern.replace(host.getString(R.string.smsPattern_name), CustomerTable.getDisplayName(host, dbHelper, rowId, 1));
					smsPattern = smsPattern.replace(host.getString(R.string.smsPattern_signature), 
							ConfigDatabase.getConfigValue(host, host.getString(R.string.app_cfg_param_sms_sign)));
					
					// SMS and email share the text built above; the SMS branch breaks out of the
					// switch, and the email branch needs an address of at least 4 characters and
					// opens a chooser for a message/rfc822 send intent.
					if (actionId == R.id.sms_btn || actionId == R.id.sms_btn_ll) {
						if (tn.trim().length() < 4) break;							
						PhoneActions.sendSms(host, tn, smsPattern, false);
						break;
					}
					
					if (actionId == R.id.email_btn || actionId == R.id.email_btn_ll) {
						email = cvUser.getAsString(host.getString(R.string.tc_user_email));
						if (email.trim().length() < 4) break;
						Intent emailIntent;	
						emailIntent = new Intent(Intent.ACTION_SEND);			
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
						emailIntent.putExtra(Intent.EXTRA_TEXT, smsPattern);
						emailIntent.setType("message/rfc822");
						host.startActivity(Intent.createChooser(emailIntent, host.getResources().getString(R.string.text_email)));
					}
				}
				break;
					
				case R.id.gpsloc_btn:
				case R.id.gpsloc_btn_ll: {
					// Shows the customer's stored location on the map; the map opens unless both
					// coordinates are -1, and the progress overlay shown here is hidden again by
					// onActivityResult.
					ContentValues cv = CustomerTable.loadLatLng(rowId, host, dbHelper);
					if (cv == null || cv.size() == 0) break;
					if (cv.getAsDouble("lat") != -1 || cv.getAsDouble("lng") != -1) {
						((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(android.view.View.VISIBLE);
						
						Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
						intent.putExtra("lat", cv.getAsDouble("lat"));
						intent.putExtra("lng", cv.getAsDouble("lng"));
						// Uses the same request code as the appointment location button, so a
						// location picked here is copied into the appointment by onActivityResult.
						startActivityForResult(intent, 43615);
					}					
				}
				break;			
				
				case R.id.whatsapp_btn:
				case R.id.whatsapp_ll: {			
				 	// The prefix is "surname name" when the surname text is non-empty, otherwise
				 	// just the empty surname text; it is passed with the phone number to the
				 	// WhatsApp dialog.
				 	String fn = "" + cvUser.getAsString(getString(R.string.tc_user_surname));
				 	String extPrefix = !fn.isEmpty()
				 			? fn + " " + cvUser.getAsString(getString(R.string.tc_user_name))
				 			: fn;
					WhatsAppContactDialog.showWhatsAppDialog(host, tn, extPrefix);
				}
				break;
					
				case R.id.edit_btn:
				case R.id.edit_btn_ll: {	
					Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
					intent.putExtra("user_db_id", rowId);
					// The editor's result comes back through the ADD_USER_ACTIVITY_ID branch of
					// onActivityResult, which reloads the names and adds the returned id to the
					// participants.
					startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));	
				}
				break;
				
				case R.id.delete_btn:
				case R.id.delete_btn_ll: {														
					// Removes only this customer from the appointment's participants, not the
					// customer record; after confirmation personIds is rebuilt from the remaining
					// ids, so removing 7 from "3,7,9" gives "3,9".
					ConfirmDeleteDialog.showConfirmDeleteDialog(findViewById(R.id.delete_btn), "?", new Handler.Callback() {
						@Override public boolean handleMessage(Message message) {

							if (message.arg1 != R.id.ok_btn) return false;
							List<Long> items = AppointmentRepository.parseIdList(personIds);
							items.remove(rowId);
							
							personIds = "";
							for (long itemId: items) {
								if (personIds.length() == 0) {
									personIds = "" + itemId;
								} else {
									personIds += "," + itemId;
								}								
							}
								
							// The redraw is posted so it runs after the dialog callback returns;
							// clearing the filter text also resets selectedCustomerId through the
							// text watcher.
							handler.post(new Runnable() {
								@Override public void run() {
									selectedCustomerId = -1;
							    	customerFilterEdit.setText("");
							    	
							    	showPersons(personIds);			
								}
							});
							return false;
						}				
					}, false);
				}				
				default:
					break;
			}
			return true;
		}
	};
	
	/**
	 * Receives the reminder choice with the mode in arg1 and its display label in obj; a null
	 * label leaves mode, label and icon untouched.
	 */
	Handler.Callback reminderCallback = new Handler.Callback() {
		@Override public boolean handleMessage(Message message) {
			
			if (message.obj == null) return true;
			reminderMode = message.arg1;
			TextView reminderTv = (TextView) findViewById(R.id.rsv_rmdmins_btn);
			reminderTv.setText((String) message.obj);

			updateReminderIcon();
			return true;						
		}
	};
	
	Handler.Callback smsReminderCallback = new Handler.Callback() {
		@Override public boolean handleMessage(Message message) {
			
			if (message.obj == null) return true;
			smsReminderMode = message.arg1;
			TextView reminderTv = (TextView) findViewById(R.id.rsv_sms_rmdmins_btn);
			reminderTv.setText((String) message.obj);
			updateSmsReminderIcon();			
			
			return true;						
		}
	};
	
	/**
	 * Deletes only a stored appointment that is not in cache: a type 2 auto confirmation is sent
	 * while the row still exists, then the row is deleted, notifications are rebuilt and the
	 * screen closes with RESULT_OK.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override public boolean handleMessage(Message message) {
			if (message.arg1 != R.id.ok_btn) return false;
			if (appointmentId != -1 && !inCache) {
				AutoSmsSender.sendAutoConfirmation(appointmentId, 2, host, dbHelper);
				AppointmentRepository.deleteAppointment(appointmentId, host, dbHelper);
				new CacheRefresher().refreshNotifications(host, dbHelper);
				setResult(Activity.RESULT_OK);
				finish();
			}
			return false;
		}
		
	};
			
	/**
	 * Reads id, name and surname of every customer, rebuilds customerNameById with "surname name"
	 * values, and then rebuilds the filter adapter through setupCustomerFilter; it returns true in
	 * every case.
	 */
	private boolean loadCustomerNames() {
		// - load customer names
		new CacheMap<Long, String>();
		SQLiteDatabase db = null;
		Cursor c = null;
        String userTable = getApplicationContext().getResources().getString(R.string.db_tbl_user);
		String cols[] = {"_id", getApplicationContext().getResources().getString(R.string.tc_user_name), getApplicationContext().getResources().getString(R.string.tc_user_surname)};
		db = dbHelper.getReadableDatabase();
		c = db.query(userTable, cols, null, null, null, null, null, null);
		
		// cache
		customerNameById.clear();
		customerNameById.trimTo(-1);
		
		if (c != null && c.moveToFirst()) {
			Long userId = new Long(0);
			
			do {
				userId = c.getLong(c.getColumnIndex("_id"));
				customerNameById.put(userId, c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname))) +
						" " + c.getString(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name))));
			} while (c.moveToNext());
		} 
		
		if (c != null) c.close();

		setupCustomerFilter();
		return true;
	}

	/**
	 * Redraws the services block: one label per service whose row can be loaded, adding up prices
	 * and default durations. An item price of -1 falls back to the catalogue price, so items at 20
	 * and -1 (catalogue 15) sum to 35.
	 */
	private void showServices() {

		((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).removeAllViews();		

		List<ServiceItem> openOrders = AppointmentRepository.parseServiceItems(serviceIds);		
		double sumPrices = 0;
		int sumDurationsMins = 0;
		boolean first = true;
		
		for (ServiceItem orderItem: openOrders) {
			ContentValues cv = ServiceStore.getServiceValues(orderItem.getServiceId(), host, dbHelper);
			
			if (cv != null && cv.size() > 0) {
				sumPrices += orderItem.getPrice() != -1 ? orderItem.getPrice() : 
					cv.getAsDouble(host.getString(R.string.tc_srvc_price));
				sumDurationsMins += cv.getAsInteger(host.getString(R.string.tc_srvc_def_dur_mins));  
				
				TextView entryTv = new TextView(host);
				UiHelper.applyTextStyle(host, entryTv, R.style.dataForm_labelStyle);
				entryTv.setTextColor(UiHelper.getThemeAttrColor(host, R.attr.textWhiteColor));
				entryTv.setSingleLine();
				
				entryTv.setPadding(host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight) * 1, 
						host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
							host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
								host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
				entryTv.setText(cv.getAsString(host.getString(R.string.tc_srvc_name)));
				((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(entryTv);
				
				// Marks that at least one service row exists, so the total line below is only
				// added when something was drawn.
				first = false;
			}
		}
				
		if (!first) {
			// format duration and sum prices
			String costsLabel = DateTimeFormats.formatDuration(host, sumDurationsMins);	

			
			// Whole sums print without decimals and others with two, so 35.0 shows "35" and 35.5
			// shows "35.50". The currency is the first token of the payment units config split on
			// comma or space, so "abc, def" gives "abc".
			String sumStr = String.format((sumPrices % 1.0) != 0.0 ? "%.2f" : "%.0f", sumPrices); 
			String currencySymb = ConfigDatabase.getConfigValue(host, getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
			sumStr = costsLabel + " / " + sumStr + " " + currencySymb;
			
			TextView summaryTv = new TextView(host); 			
			UiHelper.applyTextStyle(host, summaryTv, R.style.dataForm_labelStyle);
			summaryTv.setTextColor(UiHelper.getThemeAttrColor(host, R.attr.textColor_r2)); 

			summaryTv.setSingleLine();
			summaryTv.setPadding(host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight) * 1, 
									host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1,
										host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
											host.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
			summaryTv.setText(getString(R.string.text_SumC) + "  " + sumStr);

            ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(summaryTv);
		}
	}
	
	/**
	 * Rebuilds the date and time buttons and the header from the static start fields, with seconds
	 * zeroed.
	 */
	private void updateDateTimeLabels() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		
		((Button) findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));		
		((Button) findViewById(R.id.time_btn)).setText(DateTimeFormats.formatClock(host, 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
		
		// After a picker change the gray and yellow in-cache styling set by loadAppointment is
		// replaced by white text.
		if (dateOrTimeChanged) {
			((Button) findViewById(R.id.date_btn)).setTextColor(
					UiHelper.getThemeAttrColor(host, R.attr.textWhiteColor)); 
			((Button) findViewById(R.id.time_btn)).setTextColor(
					UiHelper.getThemeAttrColor(host, R.attr.textWhiteColor)); 
			
			((TextView) findViewById(R.id.hdr_label)).setTextColor(
					UiHelper.getThemeAttrColor(host, R.attr.textWhiteColor));
		}
		
		// The "** … **" markers that loadAppointment puts around an in-cache header are kept only
		// while the date and time are unchanged; once changed the header is drawn without them.
		if (!dateOrTimeChanged && ((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**")) {
			((TextView) findViewById(R.id.hdr_label)).setText("** " 
					+ DateTimeFormats.formatWeekdayShort(getApplicationContext(), cal) + " - " + 
					DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) + " - " + 
					DateTimeFormats.formatTime(getApplicationContext(), cal) + " **");			
		} else {
			((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatWeekdayShort(getApplicationContext(), cal) + " - " + 
					DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) + " - " + 
					DateTimeFormats.formatTime(getApplicationContext(), cal));
		}		
	}
	
	/**
	 * Maps durationMinutes to a label and clock icon from the theme; a value with no case, such as
	 * 20, hits the early return below and leaves the button showing its previous text.
	 */
	private void updateDurationButton() {
		
		int resBtnText = -1;
		int resBtnIco = -1;
		int resItmBg = -1;
		
		switch (durationMinutes) {
		case 5:
			resBtnText = R.string.text_rsvDur_5min;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_5m_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_a_bg);
			break;

		case 10:
			resBtnText = R.string.text_rsvDur_10min;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_10m_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_a_bg);
			break;

		case 15:
			resBtnText = R.string.text_rsvDur_15min;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_15m_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_a_bg);
			break;

		case 30:
			resBtnText = R.string.text_rsvDur_30min;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_30m_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_a_bg);
			break;

		case 45:
			resBtnText = R.string.text_rsvDur_45min;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_45m_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_a_bg);
			break;

		case 60:
			resBtnText = R.string.text_rsvDur_1h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_1h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;

		case 90:
			resBtnText = R.string.text_rsvDur_1h5;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_1h5_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);			
			break;

		case 120:
			resBtnText = R.string.text_rsvDur_2h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_2h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;

		case 150:
			resBtnText = R.string.text_rsvDur_2h5;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_2h5_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;

		case 180:
			resBtnText = R.string.text_rsvDur_3h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_3h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;

		case 210:
			resBtnText = R.string.text_rsvDur_3h5;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_3h5_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;

		case 240:
			resBtnText = R.string.text_rsvDur_4h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_4h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;
			
		case 270:
			resBtnText = R.string.text_rsvDur_4h5;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_4h5_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;
			
		case 300:
			resBtnText = R.string.text_rsvDur_5h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_5h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;
			
		case 360:
			resBtnText = R.string.text_rsvDur_6h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_6h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;
			
		case 420:
			resBtnText = R.string.text_rsvDur_7h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_7h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;
			
		case 480:
			resBtnText = R.string.text_rsvDur_8h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_8h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;
			
		case 600:
			resBtnText = R.string.text_rsvDur_10h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_10h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;
			
		case 720:
			resBtnText = R.string.text_rsvDur_12h;
			resBtnIco = UiHelper.getThemeAttrResource(host, R.attr.ic_clock2_12h_drawable);
			resItmBg = UiHelper.getThemeAttrResource(host, R.attr.dialog_item_btn_b_bg);
			break;

		default:
			break;
		}

		if (resBtnText == -1) return;
		TextView durationTv = (TextView) host.findViewById(R.id.rsv_duration_btn);   
		durationTv.setText(host.getString(resBtnText)); 
		
		if (resBtnIco == -1) return;
		ImageView durationIv = (ImageView) findViewById(R.id.rsv_duration_btn_ico);   
		durationIv.setImageResource(resBtnIco); 
	}
	
	/**
	 * The icon is picked by ReminderHelper from reminderMode, so it must be called after each
	 * change of that field.
	 */
	private void updateReminderIcon() { 
		ImageView rmdIco = (ImageView) findViewById(R.id.rsv_rmdmins_btn_ico);
        rmdIco.setImageResource(ReminderHelper.getClockIconRes(host, reminderMode));		
	}
	
	private void updateSmsReminderIcon() { 
		((ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico)).setImageResource(
				ReminderHelper.getClockIconRes(host, smsReminderMode));					
	}
	
	/**
	 * Draws the chosen servant group on its button and stores the id; when the servant row cannot
	 * be loaded it returns early and servantId keeps its previous value.
	 */
	private void showServantGroup(long servantId) {
		ContentValues cv = ServantDao.getServant(servantId, host, dbHelper);
		
		if (cv == null) return;
		
		((Button) host.findViewById(R.id.customer_group_sel_btn)).setBackgroundResource(
				ServantDao.getServiceIcon(host, cv.getAsInteger(host.getString(R.string.tc_servant_const_id)))
				);
		
		((Button) host.findViewById(R.id.customer_group_sel_btn)).setTextColor(Color.WHITE);
		((Button) host.findViewById(R.id.customer_group_sel_btn)).setText( 
				 cv.getAsString(host.getString(R.string.tc_servant_surname)) +
				 cv.getAsString(host.getString(R.string.tc_servant_name)));		
		this.servantId = servantId;
	}
	
	/**
	 * Rebuilds the participant rows by walking all customer summaries and keeping those whose id
	 * is in the given list, so the rows follow loadSummaries order rather than the order of the id
	 * string.
	 */
	private void showPersons(String ids) {
		TextView entryTv = new TextView(host);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
															LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 0;
		layoutParams.bottomMargin = 0;

		((LinearLayout) findViewById(R.id.rsv_persons_ll)).removeAllViews();		
		ArrayList<PendingRow> customers;
		customers = CustomerTable.loadSummaries(host, dbHelper);
		final List<Long> partIds = AppointmentRepository.parseIdList(ids);
		
		if (customers == null) return;
		for (final PendingRow customer: customers) {
			// Ids that match no customer summary simply produce no row.
			if (!partIds.contains(customer.getId())) continue;
			
			LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT );
			rowLayoutParams.leftMargin = host.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 4;
			rowLayoutParams.rightMargin = host.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 2;

        	LinearLayout ll = new LinearLayout(host);			
			ll.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
							getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
			ll.setLayoutParams(rowLayoutParams);
        	ll.setOrientation(LinearLayout.HORIZONTAL);
        	ll.setBackgroundResource(R.drawable.list_text_row_sel);
        	ll.setClickable(true);
			
			View servantIndicator = new View(host); 
			ContentValues servantCv = ServantDao.getServant(
					customer.getValues().getAsLong(host.getString(R.string.tc_user_group_id)), host, dbHelper);
			int servantConstId = -1;
			if (servantCv != null)
				servantConstId = servantCv.getAsInteger(host.getString(R.string.tc_servant_const_id));
			// A customer whose group servant cannot be loaded, or whose servant constant id is -1,
			// gets no row even when listed in ids.
			if (servantConstId == -1) continue;
			servantIndicator.setBackgroundResource(ServantDao.getServiceIcon(host, servantConstId));
			layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), 
												getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
			layoutParams.topMargin = (int) (host.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 0.52F);
			layoutParams.bottomMargin = 0;
			servantIndicator.setLayoutParams(layoutParams);
						
			entryTv = new CustomerItemView(host, customer.getId());
			entryTv.setSingleLine();
														
			entryTv.setText("  " + customer.getValues().getAsString(host.getString(R.string.tc_user_surname)) 
					+ " " +	customer.getValues().getAsString(host.getString(R.string.tc_user_name)));
			UiHelper.applyTextStyle(host, entryTv, R.style.dataForm_labelStyle);
			entryTv.setTextColor(UiHelper.getThemeAttrColor(host, R.attr.textWhiteColor));
			entryTv.setPadding( 0, host.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),
					0, host.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));
			
			ll.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					boolean useSms;
					
					// Remembered so onRequestPermissionsResult can click this row again once a
					// permission request succeeds.
					selectedPersonRow = (LinearLayout) view;

					// SMS actions are offered unless the GSM setting is exactly "N" after
					// trimming.
					useSms = !settings.getAsString(host.getString(R.string.app_cfg_param_useGsm)).trim().equals("N");										 
					
					ItemOptionsDialog.showItemDialog(host, dbHelper, 
							customer.getValues().getAsString(host.getString(R.string.tc_user_surname)) +
							" " + customer.getValues().getAsString(host.getString(R.string.tc_user_name)), 
							customer.getValues().getAsString(host.getString(R.string.tc_user_tel_no)), 
							customer.getId(), useSms, personActionCallback);							
				}
	    	});

            ll.addView(servantIndicator);
            ll.addView(entryTv);
            ((LinearLayout) findViewById(R.id.rsv_persons_ll)).addView(ll, rowLayoutParams);
		}

		// clean partIds
		List<Long> partIdsClone = AppointmentRepository.parseIdList(ids);
		
		for (int i = 0; i < partIdsClone.size(); i++) {
			if (partIdsClone.get(i) == -1) {
				partIdsClone.remove(i);
			}
		}		
	}
		
	/**
	 * Only for a new appointment: zeroes the timer start and duration in the shared scratch
	 * record, so the next new form that reuses it through createRtcRecord starts at zero.
	 */
	private void saveRtcDuration() {
		if (appointmentId >= 0) return;
		
		ContentValues cv = new ContentValues();
		cv.put(getString(R.string.tc_rsv_rtc_start_ts), 0); 
		cv.put(getString(R.string.tc_rsv_rtc_duration_ms), 0);
		AppointmentRepository.updateAppointment(rtcRecordId, cv, host, dbHelper);	
	}
	
	/**
	 * Uses row id 0 as a scratch timer record for new appointments; when that row already exists
	 * it is reused with rtcRecordId 0, otherwise a row with _id 0 is inserted and the insert
	 * result is kept.
	 */
	private void createRtcRecord() {
		rtcRecordId = 0;
		int rr_id = 0;
		ContentValues cv = AppointmentRepository.loadAppointment(rr_id, host, dbHelper);
		
		if (cv != null && cv.size() > 0) {
			return;
		}
		
		if (cv == null) cv = new ContentValues();
		cv.clear();
		
		cv.put("_id", 0);		
		rtcRecordId = AppointmentRepository.insertAppointment(cv, host, dbHelper);
	}
	
	/**
	 * Sets up the autocomplete filter only when customer names exist; the names array follows the
	 * map's value order and is trimmed to match the comparisons in the listeners.
	 */
	private void setupCustomerFilter() {
		if (!customerNameById.isEmpty()) {
			int i = 0;
			AddAppointmentActivity.customerNames = new String[customerNameById.size()];

			for (Iterator<String> it = customerNameById.values().iterator(); it.hasNext();) {
				AddAppointmentActivity.customerNames[i++] = it.next().trim();
			}	
			
			customerFilterEdit = (AutoCompleteTextView) findViewById(R.id.cu_filter_edit);
			AddAppointmentActivity.customerAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, 
					customerNames, customerNameById);
			customerFilterEdit.setAdapter(AddAppointmentActivity.customerAdapter);          
			
			customerFilterEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// find the selected customer id
					for (Map.Entry<Long, String> entry: customerNameById.entrySet()) {
						// The loop does not stop at the first match, so every customer whose
						// trimmed name equals the picked text is added to the participants.
						if (customerAdapter.getItem(position).equals(entry.getValue().trim())) {
							selectedCustomerId = entry.getKey();
							
							// Appends the id only when absent; an empty list becomes just the id,
							// so picking 7 on "" gives "7" and on "3" gives "3,7".
							List<Long> pids = AppointmentRepository.parseIdList(personIds);
							if (!pids.contains(AddAppointmentActivity.selectedCustomerId)) {
								if (personIds.length() == 0) {
									personIds = "" + AddAppointmentActivity.selectedCustomerId;
								} else {
									personIds += "," + AddAppointmentActivity.selectedCustomerId;
								}
							}

							(new Handler()).post(new Runnable() {
								@Override public void run() {
						        	selectedCustomerId = -1;
							    	customerFilterEdit.setText("");

						        	showPersons(personIds);
						        	
						            // hide keyboard and clear focus
						            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						            imm.hideSoftInputFromWindow(customerFilterEdit.getWindowToken(), 0);
						            customerFilterEdit.clearFocus();
								}
							});							
						}	
					}
				}        
			}); 			
			
            customerFilterEdit.addTextChangedListener(new TextWatcher() {
            	
				// Looks for a customer whose trimmed name equals the typed text. Unknown non-empty
				// text shows the add icon, empty text shows the customer list icon, and an exact
				// match shows the edit icon, stores the id as selection and hides the keyboard.
				@Override public void afterTextChanged(Editable text) {
					String typedText = customerFilterEdit.getText().toString();
					if (typedText == null) return;
					typedText = typedText.trim();
					
					Long cuId = -1L;
					for (Map.Entry<Long, String> e: customerNameById.entrySet()) {
						if (typedText.equals(e.getValue().trim())) {
							cuId = e.getKey();
							break;
						}
					}	
					
					// change the image-ressource of the "add user" button to match the current operation 
					if (cuId == -1 && !typedText.isEmpty()) {
						((ImageView) (findViewById(R.id.add_cu_iv))).setImageResource( 
								(UiHelper.getThemeAttrResource(host, R.attr.ic_customer_add_form_btn)));
						return;
					} else 	if (cuId == -1 && typedText.isEmpty()) {
						((ImageView) (findViewById(R.id.add_cu_iv))).setImageResource( 
							(UiHelper.getThemeAttrResource(host, R.attr.ic_customers_form_btn)));
						return;
					} 
					((ImageView) (findViewById(R.id.add_cu_iv))).setImageResource( 
							(UiHelper.getThemeAttrResource(host, R.attr.formBtnEditIco)));

					// apply
					selectedCustomerId = cuId;

					// close keyboard			    	
		            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(customerFilterEdit.getWindowToken(), 0);
		            customerFilterEdit.clearFocus();					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {		            
					// Every edit clears the selection first; afterTextChanged sets it again only
					// on an exact name match.
					selectedCustomerId = -1;
				}
			});		
		}	
		
	}
	
	/**
	 * Reads the stored appointment row and fills only the fields still at their sentinel or empty,
	 * so values the user changed before a restart survive the reload that onStart triggers. Date
	 * and time are taken only while no picker changed them.
	 */
	private void loadAppointment(long appointmentId) {
		SQLiteDatabase db = null;
		Cursor c = null;
		String cols[] = {getResources().getString(R.string.tc_rsv_year),
				getResources().getString(R.string.tc_rsv_month),
				getResources().getString(R.string.tc_rsv_day),				
				getResources().getString(R.string.tc_rsv_hour),
				getResources().getString(R.string.tc_rsv_minute),				
				getResources().getString(R.string.tc_rsv_duration),
				getResources().getString(R.string.tc_rsv_title),				
				getResources().getString(R.string.tc_rsv_note),
				getResources().getString(R.string.tc_rsv_grp_id),
				getResources().getString(R.string.tc_rsv_state),
				getResources().getString(R.string.tc_reminder_mode),
				getResources().getString(R.string.tc_sms_reminder_mode),
				getResources().getString(R.string.tc_rsv_progress_note),
				getResources().getString(R.string.tc_rsv_persons_list),
				getResources().getString(R.string.tc_rsv_srvcs),
				getResources().getString(R.string.tc_rsv_loc_lat),
				getResources().getString(R.string.tc_rsv_loc_lng)
		};
		String userIdFilterClause = "_id = ?";
		String userIdFilterParam[] = { "" + appointmentId };
		db = dbHelper.getReadableDatabase();
		c = db.query(appointmentTable, cols, userIdFilterClause, userIdFilterParam, null, null, null, null);
		
		if (c != null && c.moveToFirst()) {
			if (!dateOrTimeChanged) {
			year = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_rsv_year)));
			month = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_rsv_month)));
			day = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_rsv_day)));
			
			hour = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_rsv_hour)));
			minute = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_rsv_minute)));
			}

			// show gps location
			if (this.latitude == -1 && this.longitude == -1) {
				this.latitude = c.getDouble(c.getColumnIndex(getResources().getString(R.string.tc_rsv_loc_lat))); 
				this.longitude = c.getDouble(c.getColumnIndex(getResources().getString(R.string.tc_rsv_loc_lng)));
				
				SharedPreferences pref = getApplicationContext().getSharedPreferences(
						getApplicationContext().getPackageName(), 0);
				SharedPreferences.Editor editor = pref.edit();
				editor.putFloat(getString(R.string.appShPref_retValGpsLat), new Float(latitude));
				editor.putFloat(getString(R.string.appShPref_retValGpsLng), new Float(longitude));
				editor.commit();
				
				ImageView locIco = (ImageView) findViewById(R.id.location_iv);
				locIco.setImageResource(UiHelper.getThemeAttrResource(host, R.attr.formBtnMapLocOFFico)); 				
			} else {
				ImageView locIco = (ImageView) findViewById(R.id.location_iv);
				locIco.setImageResource(UiHelper.getThemeAttrResource(host, R.attr.formBtnMapLocONico)); 				
			}
			
			// Stored duration, services and reminder modes are only taken while their fields are
			// still at -1, "?" or -2.
			if (this.durationMinutes == -1) {
				this.durationMinutes = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_rsv_duration)));
			}
			
			if (this.serviceIds.equals("?")) {
				this.serviceIds = c.getString(c.getColumnIndex(getResources().getString(R.string.tc_rsv_srvcs)));
			}
			
			if (this.reminderMode == -2) {
				this.reminderMode = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_reminder_mode)));
			}
			
			TextView reminderTv = (TextView) findViewById(R.id.rsv_rmdmins_btn);
			reminderTv.setText(ReminderHelper.getReminderLabel(host, reminderMode));
			updateReminderIcon();			
			
			if (this.smsReminderMode == -2) {
				this.smsReminderMode = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_sms_reminder_mode)));
			}
			
			reminderTv = (TextView) findViewById(R.id.rsv_sms_rmdmins_btn);
			reminderTv.setText(ReminderHelper.getReminderLabel(host, smsReminderMode));
			updateSmsReminderIcon();			
			
			// Title, note and progress note from the row only fill empty fields, keeping text
			// typed before a reload.
			String tString = c.getString(c.getColumnIndex(getResources().getString(R.string.tc_rsv_note)));
			if (titleEdit.getText().toString().trim().length() == 0)
				titleEdit.setText(c.getString(c.getColumnIndex(getResources().getString(R.string.tc_rsv_title))));
			if (noteEdit.getText().toString().trim().length() == 0)
				noteEdit.setText(tString);
			
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, day, hour, minute, 0);
			
			// A row in APPOINTMENT_STATE_IN_CACHE gets gray date and time, a yellow header wrapped
			// in "**" and sets inCache; any other state gets white text.
			int state = c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_state)));
			int inProgr = getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE);
			if (state == inProgr) {
				((Button) findViewById(R.id.date_btn)).setTextColor(UiHelper.getThemeAttrColor(
						host, R.attr.textGrayColor)); 
				
				((Button) findViewById(R.id.time_btn)).setTextColor(UiHelper.getThemeAttrColor(
						host, R.attr.textGrayColor)); 
				
				((TextView) findViewById(R.id.hdr_label)).setTextColor(UiHelper.getThemeAttrColor(
						host, R.attr.textYellowColor)); 				
				((TextView) findViewById(R.id.hdr_label)).setText("** " 
						+ DateTimeFormats.formatWeekdayShort(getApplicationContext(), cal) + " - " + 
						DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) + " - " + 
						DateTimeFormats.formatTime(getApplicationContext(), cal) + " **");
				inCache = true;
			} else {
				((Button) findViewById(R.id.date_btn)).setTextColor(UiHelper.getThemeAttrColor(
						host, R.attr.textWhiteColor)); 
				
				((Button) findViewById(R.id.time_btn)).setTextColor(UiHelper.getThemeAttrColor(
						host, R.attr.textWhiteColor)); 
				
				((TextView) findViewById(R.id.hdr_label)).setTextColor(UiHelper.getThemeAttrColor(
						host, R.attr.textWhiteColor)); 
				((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatWeekdayShort(getApplicationContext(), cal) + " - " + 
						DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) + " - " + 
						DateTimeFormats.formatTime(getApplicationContext(), cal));
			}
			
			// The stored participant list is used only while personIds still holds "-1".
			if (personIds.equals("-1")) {
				personIds = c.getString(c.getColumnIndex(host.getString(R.string.tc_rsv_persons_list)));				 
			}				
			showPersons(personIds);
			
			// The stored group id is applied only when no servant has been chosen yet in this
			// screen.
			if (servantId == -1) {
				showServantGroup(c.getLong(c.getColumnIndex(host.getString(R.string.tc_rsv_grp_id))));
			}
			
			EditText appointmentProgressNote = (EditText) findViewById(R.id.progress_edit);
			if (appointmentProgressNote.getText().toString().trim().length() == 0)
				((EditText) findViewById(R.id.progress_edit)).setText(
						c.getString(c.getColumnIndex(getResources().getString(R.string.tc_rsv_progress_note))));
		}			 
		
		if (personIds.equals("-1")) {
			personIds = c.getString(c.getColumnIndex(host.getString(R.string.tc_rsv_persons_list)));				 
		}				
		showPersons(personIds);		
		if (c != null) c.close();
		
		// save reference values for comparison
		if (origYear == null) origYear = new Integer(year);
		if (origMonth == null) origMonth = new Integer(month);
		if (origDay == null) origDay = new Integer(day);
		if (origHour == null) origHour = new Integer(hour);
		if (origMinute == null) origMinute = new Integer(minute);
		if (origDuration == null) origDuration = new Integer(durationMinutes);
		if (origServantId == null) origServantId = new Long(servantId);
		if (origInCache == null) origInCache = new Boolean(inCache);		
	}
			
	@Override
	protected void onActivityResult(int requestCode, 	
			int resultCode, Intent intent) {
		
	    // The progress overlay started before the child screen is hidden on every return, whatever
	    // the result; non-OK results then stop here.
	    super.onActivityResult(requestCode, resultCode, intent);

		try {
			((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(android.view.View.GONE);	  
		} catch (Exception e) {	    	
		}
		
		if (resultCode != RESULT_OK) return;
		
		// Date picker return: a missing value or a year outside 1971 to 2100 is ignored. The date
		// is applied, but the change flag and labels are only updated when it differs from the fy,
		// fm and fd extras.
		if (requestCode == 13926) {
			if (intent.getIntExtra("to_year", -1) == -1 || intent.getIntExtra("to_month", -1) == -1 || 
				intent.getIntExtra("to_day", -1) == -1 ||
				intent.getIntExtra("to_year", -1) < 1971 || intent.getIntExtra("to_year", -1) > 2100) return;

			if (intent.getIntExtra("svi", -1) == R.id.date_btn) {
				// return from DatePickerAct
				year = intent.getIntExtra("to_year", -1);
				month = intent.getIntExtra("to_month", -1);
				day = intent.getIntExtra("to_day", -1);

				if (!(year == intent.getIntExtra("fy", -1) && month == intent.getIntExtra("fm", -1)
								&& day == intent.getIntExtra("fd", -1))) {
					dateOrTimeChanged = true;
					updateDateTimeLabels();			
				}			
			}
		}
		
		// Time picker return: hour and minute are applied, and the change flag is set only when
		// they differ from the fh and fm extras.
		if (requestCode == 12763) {
			if (intent.getIntExtra("h", -1) == -1 || intent.getIntExtra("m", -1) == -1) return;

			if (intent.getIntExtra("svi", -1) == R.id.time_btn) {
				// return from "TimePickerDlgAct" activity
				hour = intent.getIntExtra("h", -1);
				minute = intent.getIntExtra("m", -1);			
				
				if (!(hour == intent.getIntExtra("fh", -1) && minute == intent.getIntExtra("fm", -1))) {
					dateOrTimeChanged = true;
					updateDateTimeLabels();
				}
			}
		}
		
		// User editor return: names are reloaded so the filter knows the customer; a returned id
		// of -1 closes this screen, otherwise the id is appended once to the participants.
		if (requestCode == getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID)) {
			// refresh customer name list
			loadCustomerNames();
			AddAppointmentActivity.selectedCustomerId = (long) intent.getLongExtra("user_db_id", -1);
			if (AddAppointmentActivity.selectedCustomerId == -1) {
				finish();
			} else {
				List<Long> pids = AppointmentRepository.parseIdList(personIds);
				
				if (!pids.contains(AddAppointmentActivity.selectedCustomerId)) {
					if (personIds.length() == 0) {
						personIds = "" + AddAppointmentActivity.selectedCustomerId;
					} else {
						personIds += "," + AddAppointmentActivity.selectedCustomerId;
					}
				}							

				(new Handler()).post(new Runnable() {
					@Override public void run() {
			        	selectedCustomerId = -1;
				    	customerFilterEdit.setText("");

			        	showPersons(personIds);		        	
					}
				});
			}
		}
		
		// Servant editor return: the returned id is used only when none was set, then the button
		// is redrawn; the method returns so later branches are skipped.
		if (requestCode == getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID)) {
			// the returned servant id is only applied when none is set yet
			
			if (servantId == -1) servantId = (long) intent.getLongExtra("servant_db_id", -1);
			showServantGroup(servantId);
			return;
		}		
		
		// Text editor return: the "dcn" extra names the column that was edited and "t" carries the
		// text, which is written into the matching field on the next handler turn.
		if (requestCode == getResources().getInteger(R.integer.EDIT_TEXT_ACTIVITY_ID)) {
			if (intent.getStringExtra("dcn").equals(host.getString(R.string.tc_rsv_note))) {
				handler.post(new Runnable() {
					@Override	public void run() {
						((EditText) findViewById(R.id.appt_note)).setText(intent.getStringExtra("t"));
					}
				});
			} else if (intent.getStringExtra("dcn").equals(host.getString(R.string.tc_rsv_progress_note))) {
				handler.post(new Runnable() {
					@Override	public void run() {
						((EditText) findViewById(R.id.progress_edit)).setText(intent.getStringExtra("t"));
					}
				});
			}
		}

		// Participant picker return: the "iss" string replaces personIds as a whole, and an empty
		// string leaves no participants.
		if (requestCode == host.getResources().getInteger(R.integer.SELEVENTPARTICIPANTS_ACT_ID)) {
			// convert data from returned string and show persons
			if (!intent.hasExtra("iss")) return;
		
			if (!intent.getStringExtra("iss").isEmpty()) {
				List<Long> partIds = AppointmentRepository.parseIdList(intent.getStringExtra("iss"));
				
				for (int i = 0; i < partIds.size(); i++) {
					if (partIds.get(i) == -1) {
						partIds.remove(i);
					}
				}							
			}
			
			personIds = intent.getStringExtra("iss");
		}
		
		// Service picker return: the encoded selection replaces serviceIds and the block is
		// redrawn with new sums.
		if (requestCode == 43612 &&
				intent != null && intent.hasExtra("svi")) {
			serviceIds = intent.getStringExtra("svi");
			showServices();
		}
		
		// Map return: the chosen coordinates are copied into the fields; the location icon is set
		// in onResume, which also reads the location from shared preferences.
		if (requestCode == 43615 &&
				intent != null && intent.hasExtra("lat") && intent.hasExtra("lng")) {

			latitude = intent.getDoubleExtra("lat", -1);
			longitude = intent.getDoubleExtra("lng", -1);
		}	
		
		// Customer list return: names are reloaded and a returned "pid" other than -1 is appended
		// once to the participants before the rows are redrawn.
		if (requestCode == host.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID)) {
			loadCustomerNames();
			if (intent != null && intent.hasExtra("pid")) {
				long newId = intent.getLongExtra("pid", -1);
				if (newId == -1) return;
				List<Long> pids = AppointmentRepository.parseIdList(personIds);
				if (!pids.contains(newId)) {
					if (personIds.length() == 0) {
						personIds = "" + newId;
					} else {
						personIds += "," + newId;
					}
				}							

				(new Handler()).post(new Runnable() {
					@Override public void run() {
			        	selectedCustomerId = -1;
				    	customerFilterEdit.setText("");

			        	showPersons(personIds);	        	
					}
				});
			}
		}
	}

	@Override
	protected void	onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		UiHelper.applyTheme(host);
		
		// Must run before setContentView, as the platform only accepts window features before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_appointment_layout);
		
		// The ad view is loaded and shown only when SubscriptionPeriods reports no trial
		// available; otherwise it stays hidden.
		if (!SubscriptionPeriods.isTrialAvailable(host)) {
			// init ad-view
			AdRequestFactory adRequestFactory = new AdRequestFactory();

			// Look up the AdView as a resource and load a request.
			adView = (AdView) this.findViewById(R.id.adView);
			adView.loadAd(adRequestFactory.buildAdRequest(this.host));
			findViewById(R.id.adView).setVisibility(android.view.View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(android.view.View.GONE);
		}		
		
		// The shared location is reset to -1 so onResume starts with no location until
		// loadAppointment or the map stores one.
		this.latitude = -1;
		this.longitude = -1;	
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				getApplicationContext().getPackageName(), 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(getString(R.string.appShPref_retValGpsLat), -1);
		editor.putFloat(getString(R.string.appShPref_retValGpsLng), -1);
		editor.commit();			
		
		this.dbHelper = new DatabaseHelper(getApplicationContext());
		AddAppointmentActivity.appointmentTable = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
		
		selectedCustomerId = -1;
		servantId = -1;
		// -1 when the intent carries no id, which puts the screen in create mode.
		appointmentId = (long) getIntent().getLongExtra("appointment_db_id", -1);
		
		// read initial time from intent
		Intent intent = getIntent();
		year = intent.getIntExtra("year", -1);
		month = intent.getIntExtra("month", -1);
		day = intent.getIntExtra("day", -1);
		hour = intent.getIntExtra("hour", -1);
		minute = intent.getIntExtra("minute", -1);
		dateOrTimeChanged = false;
		
		this.inCache = false;
		
		// fall back to the current time, rounded down to the time slot size
		if (hour == -1 || minute == -1 || day == -1 || month == -1  || year == -1) {			
			int timeSlotSizeMins = Integer.parseInt(ConfigDatabase.getConfigValue(host, 
					host.getString(R.string.app_cfg_param_time_slot_size)));			
			year = Calendar.getInstance().get(Calendar.YEAR);
			month = Calendar.getInstance().get(Calendar.MONTH);
			day = Calendar.getInstance().get(Calendar.DATE);

			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			minute = Calendar.getInstance().get(Calendar.MINUTE) / timeSlotSizeMins * 
						timeSlotSizeMins;
		}
		
		this.settingsHelper = new ConfigDatabase(getApplicationContext());	
		settings = ConfigDatabase.loadConfig(getApplicationContext());

        ImageButton deleteBtn = (ImageButton) findViewById(R.id.delete_btn);

        // The delete button is hidden for a new appointment and, for a stored one, opens a
        // confirmation handled by deleteCallback.
        if (AddAppointmentActivity.appointmentId == -1) {
			// do not allow to delete not existing appointments
			deleteBtn.setVisibility(View.GONE);
		} else {
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					ConfirmDeleteDialog.showConfirmDeleteDialog(v, "", deleteCallback, false);			
				}
			});
		}		

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, 0);		
		((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatWeekdayShort(getApplicationContext(), cal) + " - " + 
				DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal) + " - " + 
				DateTimeFormats.formatTime(getApplicationContext(), cal));							

		((View) findViewById(R.id.date_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The svi extra echoes which button asked, and onActivityResult checks it before
				// applying the date.
				Intent dateIntent = new Intent(getApplicationContext(), DatePickerAct.class);
				
				dateIntent.putExtra("svi", R.id.date_btn);
				dateIntent.putExtra("y", year);
				dateIntent.putExtra("m", month);
				dateIntent.putExtra("d", day);
				startActivityForResult(dateIntent, 13926);
			}
			
		});				
		
		
		((View) findViewById(R.id.time_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int timeSlotSizeMins = Integer.parseInt(ConfigDatabase.getConfigValue(host, 
						host.getString(R.string.app_cfg_param_time_slot_size)));
								
				// The picker gets the current hour and minute, and svi is checked against the time
				// button on return.
				Intent timeIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
				timeIntent.putExtra("h", hour);
				timeIntent.putExtra("m", minute);
				timeIntent.putExtra("mg", 5);
								
				timeIntent.putExtra("svi", R.id.time_btn);
				timeIntent.putExtra("tt", "");
				startActivityForResult(timeIntent, 12763);
			}
			
		});				
		
		titleEdit = ((EditText) findViewById(R.id.title_edit));		
		noteEdit = (EditText) findViewById(R.id.appt_note);		
		customerFilterEdit = (AutoCompleteTextView) findViewById(R.id.cu_filter_edit);
		customerFilterEdit.setHint(getString(R.string.text_entername_or_click_btn));
		
		(findViewById(R.id.add_cu_iv)).setOnClickListener(new View.OnClickListener() {
			// With no selection and no typed text the customer list opens; otherwise the user
			// editor opens with the selected id (-1 for an unmatched name) and the typed text
			// under the user name column key.
			@Override	public void onClick(View view) {
				String typedText = customerFilterEdit.getText().toString().trim();				
				Intent intent = null;

				if (selectedCustomerId == -1 && typedText.isEmpty()) {
					intent = new Intent(getApplicationContext(), CustomersActivity.class);
					intent.putExtra("ppm", true);
					
					startActivityForResult(intent,	getApplicationContext().getResources()
							.getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));	
				} else {
					// navigate to the user's detail view
					intent = new Intent(getApplicationContext(), CreateUserActivity.class);
					intent.putExtra("user_db_id", selectedCustomerId);
					intent.putExtra(host.getString(R.string.tc_user_name), customerFilterEdit.getText().toString().trim());
					startActivityForResult(intent,
							getApplicationContext().getResources()
							.getInteger(R.integer.ADD_USER_ACTIVITY_ID));
				}				
			}
        });		

		((Button) findViewById(R.id.customer_group_sel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override	public void onClick(View v) {
				// The chosen group comes back through servantCallback.
				GroupSelectDialog.showGroupSelectDialog(host, dbHelper, servantCallback);
			}
		});
								
		((ImageButton) findViewById(R.id.edit_cu_group_btn)).setOnClickListener(new View.OnClickListener() {
			@Override	public void onClick(View v) {
		        Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
		        intent.putExtra("servant_id", servantId);
		        
		        startActivityForResult(intent,	getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
			}
		});		

		// The duration list reports the pressed button to durationCallback.
		findViewById(R.id.rsv_duration_btn_ll).setOnClickListener(new View.OnClickListener() { 			
			@Override	public void onClick(View v) {
				ListDialog.showListDialog(host, 
						host.getString(R.string.text_reserv_duration), ListDialog.TYPE_RSV_DUR_AUTO, durationCallback);
			}
		});		
		
		// rtcRecordId must be fixed here, before the RtcTimer below is built with it.
		if (appointmentId >= 0) {
			rtcRecordId = appointmentId;			
		} else {
			createRtcRecord();
		}
		
		(findViewById(R.id.rsv_rtc_duration_btn_ll)).setOnClickListener(new View.OnClickListener() { 			
			@Override	public void onClick(View v) {
				DurationDialog dur = new DurationDialog();
				// After the duration dialog closes, the timer view is refreshed from the record so
				// it shows the edited values.
				dur.showDurationDialog(host, dbHelper, handler, new Handler.Callback() {
					@Override public boolean handleMessage(Message message) {
						
						if (rtcDurationHelper != null) {
														
							rtcDurationHelper.refresh(host, dbHelper, handler, null,
									(TextView) (findViewById(R.id.rsv_rtc_duration_btn)), 
									rtcRecordId, true);
						}
						return false;
					} 
				}, rtcRecordId);
			}
		});
		
		rtcDurationHelper = new RtcTimer(host, dbHelper, handler, null,
				(TextView) (findViewById(R.id.rsv_rtc_duration_btn)), 
				rtcRecordId, true);			
		
		(findViewById(R.id.rsv_rmdmins_btn_ll)).setOnClickListener(new View.OnClickListener() { 			
			@Override	public void onClick(View arg0) {
				// The reminder choice comes back through reminderCallback with the mode in arg1.
				ReminderHelper.showReminderDialog(host, host.getString(R.string.text_Remind), R.layout.sel_rmd_dlg, 
						new int[] {R.id.btn_normd,
						R.id.rmd_5m, R.id.rmd_15m, /* 30 min */ R.id.rmd_30m, /* 1 h */ R.id.rmd_1h,
						/* 2 h */ R.id.rmd_2h, /* 4 h */ R.id.rmd_4h, /* 1 d 8 */ R.id.rmd_1d8,
						/* 1 d 11 */ R.id.rmd_1d11, /* 1 d 16 */ R.id.rmd_1d16, /* 1 d 19 */ R.id.rmd_1d19}, reminderCallback);							
			}
		});
		
		(findViewById(R.id.rsv_sms_rmdmins_btn_ll)).setOnClickListener(new View.OnClickListener() { 			
			@Override	public void onClick(View arg0) {		
				// The SMS reminder dialog needs an SMS-capable device and the SMS service; without
				// the service a notice is posted instead.
				if (!PhoneActions.isSmsCapable(host)) return;
				
				ReminderSmsSender reminderSmsSender = new ReminderSmsSender();				
				if (!ReminderSmsSender.hasSmsService(host)) /* final check */ {
					handler.post(new Runnable() {
						@Override 
						public void run() {							
							ReminderSmsSender.showSmsLibRequired(host);
						}											
					});
					return;
				}
				
				ReminderHelper.showReminderDialog(host, host.getString(R.string.text_SmsRemind), R.layout.sel_sms_rmd_dlg, 
						new int[] { R.id.btn_normd,
						/* 15 min */ R.id.rmd_15m, /* 30 min */ R.id.rmd_30m, /* 1 h */ R.id.rmd_1h,
						/* 2 h */ R.id.rmd_2h, /* 4 h */ R.id.rmd_4h, /* 1 d 8 */ R.id.rmd_1d8,
						/* 1 d 11 */ R.id.rmd_1d11, /* 1 d 16 */ R.id.rmd_1d16, /* 1 d 19 */ R.id.rmd_1d19}, 
						smsReminderCallback);
			}
		});
		
		// A new appointment starts with the configured default reminder modes; a value that fails
		// to parse leaves -1.
		if (appointmentId == -1) {
			// read application reminder settings
			reminderMode = -1; 
			try {
				this.reminderMode = Integer.parseInt(ConfigDatabase.getConfigValue(host, 
						host.getString(R.string.appCfg_defaultRsvRmd)));
			} catch (Exception e) {				
			}
			
			TextView reminderTv = (TextView) findViewById(R.id.rsv_rmdmins_btn);
			reminderTv.setText(ReminderHelper.getReminderLabel(host, reminderMode));
			updateReminderIcon();
			
			this.smsReminderMode = -1;
			try {
				this.smsReminderMode = Integer.parseInt(ConfigDatabase.getConfigValue(host, 
						host.getString(R.string.appCfg_defaultRsvSmsRmd)));
			} catch (Exception e) {				
			}
			
			reminderTv = (TextView) findViewById(R.id.rsv_sms_rmdmins_btn);
			reminderTv.setText(ReminderHelper.getReminderLabel(host, smsReminderMode));
			updateSmsReminderIcon();
		}
		
		// The SMS reminder row is hidden when the device cannot send SMS or the GSM setting is
		// "N".
		if (!PhoneActions.isSmsCapable(host) || 
				settings.getAsString(host.getString(R.string.app_cfg_param_useGsm)).trim().equals("N")) {
			findViewById(R.id.rsv_sms_rmd_lbl).setVisibility(View.GONE);
			findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
		}		
		
		((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() { 			
			@Override	public void onClick(View arg0) {				
				EditText et = ((EditText) findViewById(R.id.appt_note)); 
				// Appends a separator line to the note field.
				et.append("\n" + "------" + "\n");
			}
		});			
				
		((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() { 			
			@Override	public void onClick(View arg0) {		
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(host.getApplicationContext());
        		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(host.getApplicationContext());
        		EditText et = ((EditText) findViewById(R.id.appt_note)); 
				// Appends the current date and time in the device's formats to the note field.
				et.append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
			}
		});	
		
		((ImageView) findViewById(R.id.ico_hrsep2)).setOnClickListener(new View.OnClickListener() { 			
			@Override	public void onClick(View arg0) {				
				EditText et = ((EditText) findViewById(R.id.progress_edit)); 
				et.append("\n" + "------" + "\n");
			}
		});			
				
		((ImageView) findViewById(R.id.ico_dt2)).setOnClickListener(new View.OnClickListener() { 			
			@Override	public void onClick(View arg0) {	
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(host.getApplicationContext());
        		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(host.getApplicationContext());
        		EditText et = ((EditText) findViewById(R.id.progress_edit)); 
				et.append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
			}
		});	
				
		((ImageView) findViewById(R.id.add_srvc_iv)).setOnClickListener(new View.OnClickListener() {
			@Override	public void onClick(View view) {
				// The current selection is passed in so the picker can start from it, and the
				// result returns through the 43612 branch.
				Intent intent = new Intent(getApplicationContext(), ServiceSelectAct.class);

				intent.putExtra("svi", serviceIds);
				startActivityForResult(intent, 43612);
			}
        });	
				
		((ImageView) findViewById(R.id.location_iv)).setOnClickListener(new View.OnClickListener() {
			@Override	public void onClick(View view) {
				((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(android.view.View.VISIBLE);
				
				// Opens the map with the current location and address text; the result returns
				// through the 43615 branch.
				Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
				intent.putExtra("l4", 0);
				intent.putExtra("lat", latitude);
				intent.putExtra("lng", longitude);
				intent.putExtra("ee", 123);
				intent.putExtra("lt", locationText);
				
				startActivityForResult(intent, 43615);
			}
        });		
		    
		((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(android.view.View.GONE);
		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View okView) {
				((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(android.view.View.VISIBLE);
				
				// let UI thread render
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							saveAppointment(okView);
						} catch (Exception e) {   
						}
					} }, 20);							
			}
		});									
		
		this.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel uses saveAppointment too, which only takes its cancel branch for this
				// view id.
				saveAppointment(view);
			}
		});		
		
		this.hintHelper = new FooterMenu();
		hintHelper.setup(host);
	}
	
	@Override
	protected void onDestroy() {
		// The timer is stopped before the scratch record is zeroed for a new appointment, and the
		// database is closed last, after all writes.
		if (rtcDurationHelper != null)
			rtcDurationHelper.stopTimer();
		if (appointmentId == -1)
			saveRtcDuration();
		
		if (adView != null) adView.destroy();
		if (dbHelper != null)
			dbHelper.close();
	    super.onDestroy();
	}	
	
	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
		// When PermissionHelper returns 0 and a participant row was remembered, that row is
		// clicked again to reopen its options dialog.
		int result = PermissionHelper.onRequestPermissionsResult(this, new Handler(), requestCode, permissions, grantResults);
		
		if (result == 0 && selectedPersonRow != null) {
			selectedPersonRow.performClick();
			selectedPersonRow = null;
		}
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (adView != null)
			adView.resume();
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				getApplicationContext().getPackageName(), 0);
		// Shared preferences are the source of the location on every resume; both at -1 shows the
		// location-off icon.
		this.latitude = pref.getFloat(getString(R.string.appShPref_retValGpsLat), (float) -1);
		this.longitude = pref.getFloat(getString(R.string.appShPref_retValGpsLng), (float) -1);
		
		if (latitude == -1 && longitude == -1) {
			((ImageView) findViewById(R.id.location_iv)).setImageResource(
					UiHelper.getThemeAttrResource(host, R.attr.formBtnMapLocOFFico)); 				
		} else {
			((ImageView) findViewById(R.id.location_iv)).setImageResource(
					UiHelper.getThemeAttrResource(host, R.attr.formBtnMapLocONico)); 				
		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Settings and customer names are reloaded on each start, so changes made in other screens
		// show up here.
		AddAppointmentActivity.settings = ConfigDatabase.loadConfig(getApplicationContext()); 

		loadCustomerNames();
    	setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_appointment));
		
		if (appointmentId != -1) {
			loadAppointment(appointmentId);
		} else {
			// A new appointment's default duration comes from the configured default, or the time
			// slot size when that default is 0; a default of 0 with a 30-minute slot gives 30.
			if (durationMinutes == -1) {
				durationMinutes = settings.getAsInteger(
					(settings.getAsInteger(getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur)) == 0) ?
							getApplicationContext().getResources().getString(R.string.app_cfg_param_time_slot_size) : getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur));
			}
			
			// "-1" still means not loaded, so a new appointment shows no participant rows.
			if (personIds.equals("-1")) {
				showPersons("");
			} else {
				showPersons(personIds);
			}				
			
			if (serviceIds.equals("?")) {
				serviceIds = "";
			}
			
			// A new appointment with no group yet takes the default servant from ServantRepo.
			if (servantId == -1) {
				servantId = ServantRepo.getDefaultServantId(getApplicationContext());
			}	
		}
		
		// Both paths end by redrawing servant, services and duration; reminder modes still at -2
		// fall back to -1.
		showServantGroup(servantId);
		showServices();
		
		updateDurationButton();

		if (reminderMode == -2) {
			reminderMode = -1;
			TextView reminderTv = (TextView) findViewById(R.id.rsv_rmdmins_btn);
			reminderTv.setText(ReminderHelper.getReminderLabel(host, reminderMode));		
			updateReminderIcon();			
		}
		
		if (smsReminderMode == -2) {
			smsReminderMode = -1;
			TextView reminderTv = (TextView) findViewById(R.id.rsv_sms_rmdmins_btn);
			reminderTv.setText(ReminderHelper.getReminderLabel(host, smsReminderMode));		
			updateSmsReminderIcon();			
		}
		
		updateDateTimeLabels();
	}

	/**
	 * Handles only the OK and cancel views. For OK it checks, in order, a chosen group, that the
	 * group is available, the battery exemption when any reminder is on, and SMS service and
	 * permissions for an SMS reminder; each failed check hides the overlay and returns without
	 * saving.
	 */
	public boolean saveAppointment(View v) {
		Intent retIntent = new Intent();
		
		if (v.getId() == R.id.ok_btn) {
			if (servantId == -1) {
				// mandatory group was not selected
				((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
				return false;
			}
			
			ContentValues cv = ServantDao.getServant(servantId, host, dbHelper);
			// A missing servant row or an availability value of 0 stops the save with a timed
			// message.
			if (cv == null || (cv.getAsInteger(getString(R.string.tc_servant_available)) == 0
					)) {
				UiHelper.showTimedMessage(host,
						getString(R.string.text_SelectedGroupIsDisabled));
				((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
				
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
				return true;
			}

			// Any reminder needs the battery exemption; without it a hint is shown whose callback
			// asks for the exemption, and the save stops.
			if (reminderMode != -1 || smsReminderMode != -1) {
				final BatteryOptimizer bo = new BatteryOptimizer();
				if (!bo.isExempt(host)) {
					UiHelper.showUsageHint(host, host.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							bo.requestExemption(host);
							return false;
						}
					});
					try {
						findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);						
					} catch (Exception e) {
					}	
							
					return false;
				}
			}
			
			if (PhoneActions.isSmsCapable(host) && smsReminderMode != -1) {

				ReminderSmsSender reminderSmsSender = new ReminderSmsSender();				
				if (!ReminderSmsSender.hasSmsService(host)) /* final check */ {
					handler.post(new Runnable() {
						@Override 
						public void run() {							
							ReminderSmsSender.showSmsLibRequired(host);
						}											
					});
					((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
					return true;
				}

				// Missing SMS permissions open the SMS library's list screen in a new task, and
				// the save stops.
				if (!ReminderSmsSender.hasSmsPermissions(host)) {
					Intent intent = new Intent();	  				
					intent.setClassName(host.getString(R.string.libsms_pkg), 
							host.getString(R.string.libsms_pkg) + ".ItemsListAct");					  
	  				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("po", true);
					intent.putExtra("thi", UiHelper.getThemeIndex(host));
					host.startActivity(intent);
					
					((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
					return true;
				}
			}
			
			// A duration below 5 becomes the time slot size, so -1 with a 15-minute slot is saved
			// as 15.
			if (durationMinutes < 5) durationMinutes = settings.getAsInteger(
					getApplicationContext().getResources().getString(R.string.app_cfg_param_time_slot_size));
			
			final String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);

			ContentValues cvAppointment = new ContentValues();
			Calendar.getInstance();
			
			// The new date goes back to the caller only when a picker changed it.
			if (dateOrTimeChanged) {
				retIntent.putExtra("y", year);
				retIntent.putExtra("m", month);
				retIntent.putExtra("d", day);
			}
			
			cvAppointment.clear();
            cvAppointment.put(getResources().getString(R.string.tc_rsv_year), year);
            cvAppointment.put(getResources().getString(R.string.tc_rsv_month), month);
            cvAppointment.put(getResources().getString(R.string.tc_rsv_day), day);
            
            cvAppointment.put(getResources().getString(R.string.tc_rsv_hour), hour);
            cvAppointment.put(getResources().getString(R.string.tc_rsv_minute), minute);
            
            cvAppointment.put(getResources().getString(R.string.tc_rsv_duration), durationMinutes);
            cvAppointment.put(getResources().getString(R.string.tc_rsv_title), titleEdit.getText().toString().trim());
            cvAppointment.put(getResources().getString(R.string.tc_rsv_note), noteEdit.getText().toString().trim());
            cvAppointment.put(getResources().getString(R.string.tc_rsv_grp_id), servantId);
            cvAppointment.put(getResources().getString(R.string.tc_reminder_mode), reminderMode);
            cvAppointment.put(getResources().getString(R.string.tc_sms_reminder_mode), smsReminderMode);
            cvAppointment.put(getResources().getString(R.string.tc_rsv_progress_note), 
            		((EditText) findViewById(R.id.progress_edit)).getText().toString().trim());
            cvAppointment.put(getResources().getString(R.string.tc_rsv_persons_list), personIds);
            
            cvAppointment.put(getResources().getString(R.string.tc_rsv_loc_lat), latitude);
            cvAppointment.put(getResources().getString(R.string.tc_rsv_loc_lng), longitude);

            // "?" means the services were never loaded, so the stored column is left unchanged.
            if (!serviceIds.equals("?"))
            	cvAppointment.put(getResources().getString(R.string.tc_rsv_srvcs), serviceIds);
            
            // A changed date or time sets the state back to APPOINTMENT_STATE_OK, which also takes
            // an in-cache appointment out of that state.
            if (dateOrTimeChanged) {
                cvAppointment.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), 
                    		getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));            	
            }
            
			long createdOrModifiedRowId = -1;
			
			// Existing appointment with changed date or time: a type 2 confirmation goes out
			// before the update (unless in cache) and a type 1 confirmation after it, so each sees
			// the matching row values.
			if (appointmentId != -1) {
				if (dateOrTimeChanged && !inCache) {
					AutoSmsSender.sendAutoConfirmation(appointmentId, 2, host, dbHelper);			
				}

				createdOrModifiedRowId = appointmentId;

				new StringBuilder().append("").append(appointmentId);
				AppointmentRepository.updateAppointment(appointmentId, cvAppointment, host, dbHelper);
							
				if (dateOrTimeChanged) {
					AutoSmsSender.sendAutoConfirmation(appointmentId, 1, host, dbHelper);
				}				
			} else {
				// fetch data from RTC
				ContentValues rcv = AppointmentRepository.loadAppointment(rtcRecordId, host, dbHelper);
				if (rcv != null && rcv.size() > 0) {
					cvAppointment.put(getString(R.string.tc_rsv_rtc_start_ts), rcv.getAsLong(getString(R.string.tc_rsv_rtc_start_ts))); 
					cvAppointment.put(getString(R.string.tc_rsv_rtc_duration_ms), rcv.getAsLong(getString(R.string.tc_rsv_rtc_duration_ms))); 
					saveRtcDuration();
				}
				
                cvAppointment.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), 
                		getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
				
				// save new data
				createdOrModifiedRowId = AppointmentRepository.insertAppointment(cvAppointment, host, dbHelper);
				
				// schedule web-calendar update
				(new WebCalUpdateHelper()).saveWebCalUpdateTime(host, System.currentTimeMillis(), 2);
				AutoSmsSender.sendAutoConfirmation(createdOrModifiedRowId, 1, host, dbHelper);
			}
			
			// An edit counts as changed when date, time, duration, servant or the in-cache flag
			// differ from the first-load snapshot; title, notes and participants do not count.
			boolean changed = false;
			if (appointmentId >= 0) { 
				if ((origYear != null && origYear.intValue() != year) ||
						(origMonth != null && origMonth.intValue() != month) ||
						(origDay != null && origDay.intValue() != day) ||
						(origHour != null && origHour.intValue() != hour) ||
						(origMinute != null && origMinute.intValue() != minute) ||
						(origDuration != null && origDuration.intValue() != durationMinutes) ||
						(origServantId != null && origServantId.longValue() != servantId) ||
						(origInCache != null && origInCache.booleanValue() != inCache)) {					
					changed = true;				
				}
			}
			
			if (changed)
				(new WebCalUpdateHelper()).saveWebCalUpdateTime(host, System.currentTimeMillis(), 2);			
			
			// Notifications are rebuilt from the saved data before returning RESULT_OK with the
			// optional date extras.
			final CacheRefresher cacheRefresher = new CacheRefresher();
			cacheRefresher.refreshNotifications(host, dbHelper);
			
			setResult(RESULT_OK, retIntent);
			finish();
		}

		// Cancel returns RESULT_CANCELED with -1 for both ids and saves nothing.
		if (v.getId() == R.id.cancel_btn) {
			retIntent.putExtra("appointment_db_id", -1L);
			retIntent.putExtra("user_id", -1L);			
			setResult(RESULT_CANCELED, retIntent);
			finish();
		}

		return true;
	}
}
