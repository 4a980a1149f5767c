/*
 * Settings screen that loads the stored configuration into its controls, lets the user change
 * values through dialogs and child screens, and writes the results back to the config table and
 * shared preferences. onCreate only wires listeners. onStart runs each time the screen becomes
 * visible, fills the controls from config, and skips fields whose sentinel value shows the user
 * already picked something. Reminders, distance unit, alert period, volume, grid lines and the
 * backup password are saved as soon as they change. Days, slot size, duration, visible hours,
 * group, retention, label mode, SMS options, tone and payment units are written only when OK calls
 * saveSettings. Backup and restore go through a document-tree helper and a background task, and a
 * successful restore or sync restarts the activity with an extra that makes onStart check
 * battery-optimisation exemption.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2g.free.sync.BTmainActivity;
import gmin.app.reservations.hr2g.free.webcal.ActWebCal;

import app.core.AdRequestFactory;
import app.core.BackupRestorer;
import app.core.ButtonDialog;
import app.core.ConfigDatabase;
import app.core.DatabaseBackup;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.GroupSelectDialog;
import app.core.ListDialog;
import app.core.NameEditDialog;
import app.core.OrientationHelper;
import app.core.PermissionHelper;
import app.core.PhoneActions;
import app.core.ReminderHelper;
import app.core.ServantDao;
import app.core.SubscriptionPeriods;
import app.core.UiHelper;
import app.core.VolumeDialog;
import app.core.WebCalUpdateHelper;
import app.reminder.ReminderSmsSender;
import app.report.HtmlReports;

import common.BatteryOptimizer;
import common.PhotoRepository;
import app.ui.StyledDialog;
import saf.util.BackupUploader;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/** main settings/configuration form */
public class AppConfigActivity extends Activity {

	/**
	 * Task-type codes given to BackupTask so one AsyncTask class can run either a backup (1) or a
	 * restore (2). doInBackground and onPostExecute branch on the value.
	 */
	private static int BACKUP_TASK = 1;
	private static int RESTORE_TASK = 2;
	
	/**
	 * Snapshot of the config table as name/value pairs, loaded in onCreate and reloaded in onStart
	 * and after setVolume. Reads through it see values as of the last load, not later direct
	 * writes to the table.
	 */
	ContentValues settings;
	private AdView adView;
	/**
	 * Container whose child rows each hold a day checkbox. onStart assigns it, and saveSettings
	 * walks it, so saveSettings depends on onStart having run first.
	 */
	private LinearLayout daysLayout = null;
	/**
	 * Directory for file backups. It comes from config and falls back to the external storage root
	 * when the stored value is blank, and onStart creates it if it is not a directory.
	 */
	private String backupPath = null;
	private final Activity activity = this;
	ConfigDatabase prefsHelper;
	DatabaseHelper dbHelper;
	/**
	 * After a backup, holds the path returned by DatabaseBackup.createBackup.
	 * showBackupResultDialog takes the file name from it, and an empty value makes that dialog
	 * show failure.
	 */
	String restoreFilePath = null;
	/**
	 * Document URI picked for a restore under result code 17034, then passed by the restore task
	 * to DatabaseBackup.restoreBackup.
	 */
	Uri restoreUri = null;

	Handler handler = null;
	/**
	 * Reminder tone title and URI string. While null they are read from config in onStart, so a
	 * tone picked but not yet saved survives later onStart calls until saveSettings writes both.
	 */
	String ringtoneName = null;
	String ringtoneUri = null;

	/**
	 * Row id of the selected default group. -1 means not loaded yet, so onStart fills it once from
	 * the default servant and a choice from the group dialog is not overwritten.
	 */
	private long groupId = -1;
	/**
	 * Pending calendar slot length in minutes. -1 marks it as not loaded, so onStart reads the
	 * stored value only once and keeps any dialog choice.
	 */
	private int timeSlotSize = -1;
	/**
	 * Slot size as first loaded. saveSettings compares against it to decide whether the web
	 * calendar update times need refreshing.
	 */
	private Integer savedTimeSlotSize = null;
	private int defaultRsvDuration = -1;
	/**
	 * Pending retention token (ALWAYS, DAY, WEEK, MONTH or YEAR). The empty string is the
	 * not-loaded marker that onStart replaces with the stored value.
	 */
	private String keepDays = "";
	/**
	 * Pending button-label mode, compared against the OPT_LABEL_USE_* integer resources. -1 marks
	 * it as not loaded.
	 */
	private int labelMode = -1;
	
	/**
	 * Reminder offsets in minutes as chosen in the reminder dialogs. onStart resets both to -1 and
	 * then parses the stored config values, keeping -1 when parsing fails.
	 */
	int reminderMinutes = -2;
	int smsReminderMinutes = -2;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the screen and attaches listeners only. Stored values reach the controls in
		// onStart, which follows onCreate and runs again whenever the screen returns from a child
		// activity.
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(activity);
		// Window features must be requested before setContentView, which is why this call sits
		// above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.config_panel_layout);

		// The ad banner is loaded and shown only when no trial is available. Otherwise it is
		// hidden and adView stays null, which onPause, onResume and onDestroy check before
		// touching it.
		if (SubscriptionPeriods.isTrialAvailable(activity) == false) {
			AdRequestFactory adRequestFactory = new AdRequestFactory();
			adView = (AdView) this
					.findViewById(R.id.adView);
			adView.loadAd(adRequestFactory
					.buildAdRequest(activity));
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.adView).setVisibility(View.GONE);
		
		// Config is reached three ways: a helper instance, the static loadConfig snapshot, and a
		// DatabaseHelper whose writable database saveSettings and setVolume update directly.
		prefsHelper = new ConfigDatabase(this.getApplicationContext());
		settings = ConfigDatabase.loadConfig(this.getApplicationContext());
		dbHelper = new DatabaseHelper(this.getApplicationContext());

		handler = new Handler();
		
		groupId = -1;
		// The visible-hours fields are static and may still hold values from an earlier instance.
		// Resetting them to -1 here makes onStart load them from config again.
		savedToMinute = savedToHour = savedFromMinute = savedFromHour = -1;

		// A blank stored path is replaced by the external storage root, so BackupTask and the
		// directory check in onStart get a non-empty path.
		backupPath = settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));
		if (backupPath.trim().equals(""))
			backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		// Shows the current theme name on the button; a click switches the theme.
		UiHelper.setThemeNameText(activity, (Button) findViewById(R.id.uiThemeSel_btn));
		findViewById(R.id.uiThemeSel_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UiHelper.switchTheme(activity);
					}
				});

		// Slot, duration, retention and label-mode buttons each open a list dialog. The chosen
		// option's view id comes back in msg.arg1 of the matching callback, which only updates the
		// pending field and the button text.
		Button btn = (Button) findViewById(R.id.calTimeslot_btn);
		btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ListDialog.showListDialog(activity,
								activity.getString(R.string.text_CalendarTimeSlotC),
								ListDialog.TYPE_CAL_TIMESLOT,
								timeSlotCallback);
					}
				});
		
		btn = (Button) findViewById(R.id.defaultRsvDur_btn);
		btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ListDialog.showListDialog(activity,
								activity.getString(R.string.text_DefaultVisitDurationC),
								ListDialog.TYPE_RSV_DUR,
								durationCallback);
					}
				});
		
		btn = (Button) findViewById(R.id.deleteAfter_btn);
		btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ListDialog.showListDialog(activity,
								activity.getString(R.string.text_keep_days),
								ListDialog.TYPE_DELETE_AFTER,
								keepDaysCallback);
					}
				});

		btn = (Button) findViewById(R.id.rsvBtnLabelMode_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ListDialog.showListDialog(activity,
						activity.getString(R.string.text_use_as_btn_label),
						ListDialog.TYPE_RSV_BTN_TEXT,
						labelModeCallback);
			}
		});

		// Opens the time picker with the current start time and slot size. The "svi" extra carries
		// this button's id, so the shared result code 12763 can tell a start pick from an end
		// pick.
		btn = (Button) findViewById(R.id.from_btn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent newActivity = new Intent(
							getApplicationContext(),
							TimePickerDlgAct.class);

					newActivity.putExtra("h", savedFromHour); 
					newActivity.putExtra("m", savedFromMinute); 
					newActivity.putExtra("mg", timeSlotSize);
					newActivity.putExtra("svi", R.id.from_btn);
					newActivity.putExtra("tt", "");
					startActivityForResult(newActivity, 12763);
				} catch (Exception e) {}
			}

		});

		// Same as the start picker but for the end of the visible hours, identified by to_btn in
		// the "svi" extra.
		btn = (Button) findViewById(R.id.to_btn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent newActivity = new Intent(
							getApplicationContext(),
							TimePickerDlgAct.class);

					newActivity.putExtra("h", savedToHour); 
					newActivity.putExtra("m", savedToMinute); 
					newActivity.putExtra("mg", timeSlotSize);
					newActivity.putExtra("svi", R.id.to_btn);
					newActivity.putExtra("tt", "");
					startActivityForResult(newActivity, 12763);
				} catch (Exception e) {}
			}

		});
				
		// The backup path, backup and restore views all call handleBackupAction, which branches on
		// the clicked view's id.
		findViewById(R.id.backup_path).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleBackupAction(v, "");
			}
		});
		// The OK button is the only caller of saveSettings in this class. saveSettings writes the
		// pending values and closes the screen.
		ImageButton ibtn = (ImageButton) this.findViewById(R.id.ok_btn);
		ibtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				saveSettings(v);
			}
		});

		findViewById(R.id.webcalendar_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(
						getApplicationContext(),
						ActWebCal.class);
				startActivityForResult(newActivity, 31045);  
			}
			
		});
		
		// Opens the group picker. groupSelectCallback receives the chosen row id and updates the
		// group button.
		Button b = (Button)this.findViewById(R.id.group_select_btn);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupSelectDialog.showGroupSelectDialog(activity, dbHelper, groupSelectCallback);
			}
		});
		
		// Reordering needs the default servant's id. If no default servant exists, the click does
		// nothing.
		ImageView iv = (ImageView)this.findViewById(R.id.sort_groups_btn);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContentValues servant = ServantDao.getDefaultServant(activity, dbHelper);
				if (servant == null)
					return;

				Intent newActivity = new Intent(
						getApplicationContext(),
						SetGrpListPositionAct.class);

				newActivity.putExtra("id", servant.getAsLong(BaseColumns._ID)); 
				startActivityForResult(newActivity, 83930);  
			}
			
		});
		
		findViewById(R.id.enable_groups_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(getApplicationContext(), ActGroupMenuItems.class);
				startActivityForResult(newActivity, 83941);
			}
		});
		
		// The password field is edited through a dialog rather than typed in place.
		// passwordCallback stores the result in shared preferences, not in the config table.
		findViewById(R.id.bcp_password_et).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String oldPwd = ((TextView)findViewById(R.id.bcp_password_et)).getText().toString();
				if (oldPwd == null)
					oldPwd = "";
				
				NameEditDialog.showNameEditDialog(activity,
						getString(R.string.text_PasswordC),
						oldPwd, 
						passwordCallback);
			}
		});
		
		findViewById(R.id.bcp_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleBackupAction(v, "");
			}
		});
		
		findViewById(R.id.rst_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleBackupAction(v, "");
			}
		});
		
		// Starts the sync screen with ACTION_PICK under request code 119. A successful result
		// makes onActivityResult restart this activity.
		findViewById(R.id.sync_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(activity, BTmainActivity.class);
				newActivity.setAction(Intent.ACTION_PICK);
				startActivityForResult(newActivity, 119);
			}
		});
		
		// On devices that can neither send SMS nor place calls, the SMS/call option and signature
		// rows are hidden. onStart and saveSettings skip those settings under the same test.
		if (PhoneActions.isSmsCapable(activity) || 
				PhoneActions.isVoiceCapable(activity) == true) {
			
		} else {
			((RelativeLayout)findViewById(R.id.useSmsCall_rl)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.smsSignText_ll)).setVisibility(View.GONE);
		}
		
		// Opens the system ringtone picker limited to notification sounds. The pick returns under
		// request code 121.
		findViewById(R.id.rmdAlert_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.text_rmdAudioName));	
				// Passing a null existing URI means no current tone is marked in the picker, even
				// when one is stored.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				startActivityForResult(intent, 121);
			}
		});
		
		// The volume dialog opens with the volume parsed from the settings snapshot. setVolume
		// reloads the snapshot after each change, so the next opening sees the new value.
		findViewById(R.id.rmdVol_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VolumeDialog.showVolumeDialog(activity, 
						dbHelper, 
						Integer.parseInt(settings.getAsString(activity.getString(R.string.appCfg_rmdVolume))), 
						ringtoneUri, 
						volumeCallback);
			}
		});
		
		// The five choices map to 3, 5, 10, 15 or 30 seconds in alertPeriodCallback, which saves
		// the choice immediately.
		findViewById(R.id.alertPeriod_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ButtonDialog.showButtonDialog(activity, 
						alertPeriodCallback, 
						R.layout.sel_alert_period_dlg, 
						new int[] {R.id.per_3000ms, R.id.per_5000ms, R.id.per_10000ms, R.id.per_15000ms, R.id.per_30000ms}, 
						activity.getString(R.string.text_AlarmRepeatingC), 
						17); 		
			}
		});
		
		((ImageView)findViewById(R.id.mem_mgr_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the disk-space screen without expecting a result.
				Intent intent = new Intent(activity, DiskSpaceInfoAct.class);
				intent.setAction(Intent.ACTION_PICK);
				activity.startActivity(intent);
			}
		});
		
		((CheckBox)findViewById(R.id.setGridLines_cb)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Grid-line visibility goes to shared preferences as soon as the box changes,
				// instead of waiting for OK.
				SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(getString(R.string.shPref_showGridLines), isChecked);
				editor.commit();
			}
		});
		
		// The auto-SMS boxes reflect config values "1" or anything else. They are set here, before
		// the listener below is attached, so loading them does not trigger the SMS-service check.
		if (ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_autoSmsOnRsvCreated)).equals("1"))
			((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(true);
		else
			((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(false);
		
		if (ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_autoSmsOnRsvCancelled)).equals("1"))
			((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(true);
		else
			((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
		
		// Shared by both auto-SMS boxes. Checking either one while no SMS service is available
		// leads to both being unchecked and the requirement message being shown.
		CompoundButton.OnCheckedChangeListener smsServiceCheckCb = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					ReminderSmsSender rmdSender = new ReminderSmsSender();
					if (ReminderSmsSender.hasSmsService(activity) == false) {

						// The uncheck runs 120 ms later on the handler rather than inside this
						// listener, so the check change in progress finishes first. The unchecked
						// events it causes do nothing, because the listener acts only on checked
						// events.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(false);
								((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
								
								ReminderSmsSender.showSmsLibRequired(activity);
							}
						}, 120);
					}
				}
			}
		};
		((CheckBox)findViewById(R.id.sms_oncreated_cb)).setOnCheckedChangeListener(smsServiceCheckCb);
		((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setOnCheckedChangeListener(smsServiceCheckCb);
		
		// Each template button opens the same editor with mode "md" 0 to 4. All five return under
		// 31044, which reloads every template label through loadMessageTemplates.
		findViewById(R.id.msg_simple_pattern_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(activity, EditMessageTemplatesAct.class);
				newActivity.putExtra("md", new Integer(0));
				startActivityForResult(newActivity, 31044);  
			}
		});
		
		findViewById(R.id.msg_ext_pattern_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(activity, EditMessageTemplatesAct.class);
				newActivity.putExtra("md", new Integer(1));
				startActivityForResult(newActivity, 31044);  
			}
		});
		
		findViewById(R.id.sms_rmd_pattern_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(activity, EditMessageTemplatesAct.class);
				newActivity.putExtra("md", new Integer(2));
				startActivityForResult(newActivity, 31044);  
			}
		});
		
		findViewById(R.id.sms_oncreated_pattern_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(activity, EditMessageTemplatesAct.class);
				newActivity.putExtra("md", new Integer(3));
				startActivityForResult(newActivity, 31044);  
			}
		});
		
		findViewById(R.id.sms_oncancelled_pattern_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(activity, EditMessageTemplatesAct.class);
				newActivity.putExtra("md", new Integer(4));
				startActivityForResult(newActivity, 31044);  
			}
		});

		// The distance unit is stored as 0 for km and any other integer for mi. An unparsable
		// value leaves the button text as set in the layout.
		try {
			if (Integer.parseInt(ConfigDatabase
				.getConfigValue(activity, getString(R.string.appCfg_distanceUnit))) == 0)
				((Button)findViewById(R.id.units_btn_iv)).setText("km"); 
			else
				((Button)findViewById(R.id.units_btn_iv)).setText("mi");
		} catch (Exception e) {}
		
		((Button)findViewById(R.id.units_btn_iv)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles and saves at once. A stored 0 becomes 1 and the label "mi"; any other
				// number becomes 0 and "km". A parse failure leaves both the stored value and the
				// label unchanged.
				try {
					int value = 0;
					if (Integer.parseInt(ConfigDatabase
						.getConfigValue(activity, getString(R.string.appCfg_distanceUnit))) == 0)
						value = 1;
					else
						value = 0;
					
					ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit), "" + value);
					
					if (value == 0)
						((Button)findViewById(R.id.units_btn_iv)).setText("km"); 
					else
						((Button)findViewById(R.id.units_btn_iv)).setText("mi");
					
				} catch (Exception e) {}
			}
		});
		
		findViewById(R.id.paid_info_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent newActivity = new Intent(activity, PurchaseProdAct.class);
				startActivity(newActivity);
			}
			
		});
		
		
		// The version text and the store button share one try block. If showVersion throws, the
		// store button is left without a listener.
		try {
			final PhotoRepository pm = new PhotoRepository();
			pm.showVersion(this.getApplicationContext(), 
					((TextView)findViewById(R.id.appVersion_tv)));
			
			findViewById(R.id.appStore_btn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						pm.openStore(activity, "", false);
					}
					
				});
		} catch (Exception e) {}

		// Shows the stored backup password, or an empty field when none is stored.
		SharedPreferences appPrefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
		((TextView)findViewById(R.id.bcp_password_et)).setText(appPrefs.getString(getString(R.string.appBackupPass_shPrefName), ""));
		
		// Opens the default reminder choices. reminderCallback saves the chosen minutes straight
		// to config.
		findViewById(R.id.defaultRsvRmd_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReminderHelper.showReminderDialog(activity, 
						activity.getString(R.string.text_Remind), 
						R.layout.sel_rmd_dlg,
						new int[] {R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, 
								R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19},
						reminderCallback);
			}
		});
		
		// The SMS reminder default needs an SMS-capable device and an available SMS service.
		// Without the service, the requirement message is posted and the dialog is not opened.
		findViewById(R.id.defaultRsvSmsRmd_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (PhoneActions.isSmsCapable(activity) == false){
					
					return;
				}
				
				ReminderSmsSender rmdSender = new ReminderSmsSender();
				if (ReminderSmsSender.hasSmsService(activity) == false) {

					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							
							ReminderSmsSender.showSmsLibRequired(activity);
						}
					});
					
					return;
				}
				
				ReminderHelper.showReminderDialog(activity, 
						activity.getString(R.string.text_SmsRemind), 
						R.layout.sel_sms_rmd_dlg,
						new int[] {R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, 
								R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19},
						smsReminderCallback);
			}
		});

		
	}

	
	/**
	 * Receives the reminder dialog's choice. msg.arg1 is the offset in minutes and msg.obj its
	 * label; a null label leaves everything unchanged. The value is written to config here, not in
	 * saveSettings.
	 */
	Handler.Callback reminderCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
		
			if (msg.obj == null)
				return true;
			
			reminderMinutes = msg.arg1;
			
			((TextView)AppConfigActivity.this.findViewById(R.id.rsv_rmdmins_btn))
				.setText((String)msg.obj);
			
			updateReminderIcon();
			
			ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_defaultRsvRmd), "" + reminderMinutes);
			
			return true;
		}
	};
	
	/**
	 * Same flow as reminderCallback for the default SMS reminder, stored under its own config key
	 * and shown on its own button and icon.
	 */
	Handler.Callback smsReminderCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
		
			if (msg.obj == null)
				return true;
			
			smsReminderMinutes = msg.arg1;
			
			((TextView)AppConfigActivity.this.findViewById(R.id.rsv_sms_rmdmins_btn))
				.setText((String)msg.obj);
			
			updateSmsReminderIcon();
			
			ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_defaultRsvSmsRmd), "" + smsReminderMinutes);
			
			return true;
		}
	};
	
	/**
	 * The icon is picked from reminderMinutes, so this must run after that field is updated.
	 */
	private void updateReminderIcon() {
		((ImageView)findViewById(R.id.rsv_rmdmins_btn_ico))
			.setImageResource(
					ReminderHelper.getClockIconRes(activity, reminderMinutes)
			);
	}
	
	/**
	 * SMS counterpart of updateReminderIcon, driven by smsReminderMinutes.
	 */
	private void updateSmsReminderIcon() {
		((ImageView)findViewById(R.id.rsv_sms_rmdmins_btn_ico))
			.setImageResource(
					ReminderHelper.getClockIconRes(activity, smsReminderMinutes)
			);
	}

	/**
	 * Writes false under the "ntbcp" shared-preference key and disables and hides the cloud
	 * checkbox and icon. onStart calls this every time, so BackupTask later reads false from that
	 * key and runs the HTML report export.
	 */
	private void hideCloudBackup() {
		SharedPreferences showcbcp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = showcbcp.edit();
		editor.putBoolean("ntbcp", false); 
		editor.commit();
		
		((CheckBox)findViewById(R.id.cloud_cb)).setOnClickListener(null);
		((ImageView)findViewById(R.id.cloud_ico)).setImageResource(R.drawable.ic_cloud_bcp_off);
		((CheckBox)findViewById(R.id.cloud_cb)).setChecked(false);
		((CheckBox)findViewById(R.id.cloud_cb)).setEnabled(false);
		
		((ImageView)findViewById(R.id.cloud_ico)).setVisibility(View.GONE);
		((CheckBox)findViewById(R.id.cloud_cb)).setVisibility(View.GONE);
	}
	
	/**
	 * Visible-hours start and end as shown on the buttons, with -1 meaning not loaded. Because
	 * they are static, every instance shares them, which is why onCreate resets them.
	 */
	static int savedFromHour,
			savedFromMinute,
			savedToHour,
			savedToMinute
	;
	
	/**
	 * First-loaded hour and minute values, set only while still null. saveSettings compares
	 * against them to detect a change in the visible hours.
	 */
	private Integer savedFromHourObj = null;
	private Integer savedFromMinuteObj = null;
	private Integer savedToHourObj = null;
	private Integer savedToMinuteObj = null;
	
	/**
	 * Splits the stored start time on ':' into hour and minute; "8:30" gives 8 and 30. It then
	 * records the first-load snapshot and labels the button. Parse errors are swallowed by the
	 * catch.
	 */
	private void loadFromHour() {
		
		try {
			
			String fromHourTime = ConfigDatabase.getConfigValue(activity, 
					activity.getString(R.string.app_cfg_param_show_from_hour));
			savedFromHour = Integer.parseInt( fromHourTime.split(":")[0].trim() );
			savedFromMinute = Integer.parseInt( fromHourTime.split(":")[1].trim() );
			
			if (savedFromHourObj == null)
				savedFromHourObj = new Integer(savedFromHour);
			if (savedFromMinuteObj == null)
				savedFromMinuteObj = new Integer(savedFromMinute);
			((Button) findViewById(R.id.from_btn)).setText(
					DateTimeFormats.formatClock(getApplicationContext(), savedFromHour, savedFromMinute));
			
		} catch (Exception e) {}

	}
	
	/**
	 * Same as loadFromHour for the stored end time, the to-fields and the end button.
	 */
	private void loadToHour() {
		
		try {
			
			String string = ConfigDatabase.getConfigValue(activity, 
					activity.getString(R.string.app_cfg_param_show_to_hour));
			savedToHour = Integer.parseInt( string.split(":")[0].trim() );
			savedToMinute = Integer.parseInt( string.split(":")[1].trim() );
			if (savedToHourObj == null)
				savedToHourObj = new Integer(savedToHour);
			if (savedToMinuteObj == null)
				savedToMinuteObj = new Integer(savedToMinute);
			((Button) findViewById(R.id.to_btn)).setText(
					DateTimeFormats.formatClock(getApplicationContext(), savedToHour, savedToMinute));
			
		} catch (Exception e) {}
	}
	
	/**
	 * Saves the edited backup password to shared preferences and echoes it in the field. A
	 * non-String msg.obj returns false and changes nothing.
	 */
	Handler.Callback passwordCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			if (false == (msg.obj instanceof String))
				return false;
			
			String pass = (String)msg.obj;
			if (pass == null)
				pass = "";
			
			if (pass.isEmpty() == false) {
				if (pass.length() > 32)
					pass = pass.substring(0, 31);
			}
			
			SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.appBackupPass_shPrefName), pass);
			editor.commit();

			((TextView)findViewById(R.id.bcp_password_et)).setText(pass);

			return true;
		}
	};
	
	/**
	 * Passes the chosen volume from msg.arg1 to setVolume, which stores it and updates the label.
	 */
	Handler.Callback volumeCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			int vol = msg.arg1;
			
			setVolume(vol);
			
			return true;
		}
	};
	
	/**
	 * msg.obj must be the chosen row id as a Long. An unknown id returns false and leaves the
	 * button as it is. The label is the surname directly followed by the name.
	 */
	Handler.Callback groupSelectCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			long id = (Long)msg.obj;
			
			ContentValues cv = ServantDao.getServant(id, activity, dbHelper);
			if (cv == null)
				return false;
			
			String groupLabel = cv.getAsString(
					getResources().getString(R.string.tc_servant_surname))
					+
					cv.getAsString(
							getResources().getString(R.string.tc_servant_name))
							;
			
			setGroupButton(id, 
					cv.getAsInteger(
							getResources().getString(R.string.tc_servant_const_id)), 
					groupLabel);
			
			return true;
		}
	};
	
	/**
	 * Maps the chosen option id to a slot length of 5, 10, 15, 30 or 60 minutes. Unknown ids
	 * return without changing anything. The value reaches config only through saveSettings.
	 */
	Handler.Callback timeSlotCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case R.id.btn_calTimeslot_5min:
				timeSlotSize = 5;
				break;
			case R.id.btn_calTimeslot_10min:
				timeSlotSize = 10;
				break;
			case R.id.btn_calTimeslot_15min:
				timeSlotSize = 15;
				break;
			case R.id.btn_calTimeslot_30min:
				timeSlotSize = 30;
				break;
			case R.id.btn_calTimeslot_60min:
				timeSlotSize = 60;
				break;
			// Ids not in the list are treated as a dismissed dialog; the pending value and the
			// label stay as they are.
			default:
				return true;
			}

			updateTimeSlotButton();
			
			return true;
		}
	};
	
	/**
	 * Maps option ids to minutes, with 0 for the automatic option. For example, the 1h5 option
	 * gives 60 + 30 = 90, which updateDurationButton maps back to the same option's label.
	 */
	Handler.Callback durationCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case R.id.btn_rsvDur_auto_ll:
				defaultRsvDuration = 0;
				break;
			case R.id.btn_rsvDur_1h:
				defaultRsvDuration = 1 * 60;
				break;
			case R.id.btn_rsvDur_1h5:
				defaultRsvDuration = (1 * 60) + 30;
				break;
			case R.id.btn_rsvDur_2h:
				defaultRsvDuration = 2 * 60;
				break;
			case R.id.btn_rsvDur_2h5:
				defaultRsvDuration = (2 * 60) + 30;
				break;
			case R.id.btn_rsvDur_3h:
				defaultRsvDuration = 3 * 60;
				break;
			case R.id.btn_rsvDur_3h5:
				defaultRsvDuration = (3 * 60) + 30;
				break;
			case R.id.btn_rsvDur_4h:
				defaultRsvDuration = 4 * 60;
				break;
			case R.id.btn_rsvDur_4h5:
				defaultRsvDuration = (4 * 60) + 30;
				break;
			case R.id.btn_rsvDur_5h:
				defaultRsvDuration = 5 * 60;
				break;
			case R.id.btn_rsvDur_6h:
				defaultRsvDuration = 6 * 60;
				break;
			case R.id.btn_rsvDur_7h:
				defaultRsvDuration = 7 * 60;
				break;
			case R.id.btn_rsvDur_8h:
				defaultRsvDuration = 8 * 60;
				break;
			case R.id.btn_rsvDur_10h:
				defaultRsvDuration = 10 * 60;
				break;
			case R.id.btn_rsvDur_12h:
				defaultRsvDuration = 12 * 60;
				break;
			case R.id.btn_rsvDur_5min:
				defaultRsvDuration = 5;
				break;
			case R.id.btn_rsvDur_10min:
				defaultRsvDuration = 10;
				break;
			case R.id.btn_rsvDur_15min:
				defaultRsvDuration = 15;
				break;
			case R.id.btn_rsvDur_30min:
				defaultRsvDuration = 30;
				break;
			case R.id.btn_rsvDur_45min:
				defaultRsvDuration = 45;
				break;
			default:
				return true;
			}
			
			updateDurationButton();
			
			return true;
		}
	};
	
	/**
	 * Resolves the chosen option to one of the OPT_LABEL_USE_* integer resources. The number later
	 * stored is whatever that resource holds.
	 */
	Handler.Callback labelModeCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case R.id.btn_rsvBtnText_name:
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_NAME);
				break;
			case R.id.btn_rsvBtnText_grp:
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP);
				break;
			case R.id.btn_rsvBtnText_title:
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE);
				break;
			default:
				return true;
			}
			
			updateLabelModeButton();
			
			return true;
		}
	};
	
	/**
	 * Maps slot minutes back to a label; 60 reuses the one-hour duration text. Any other value,
	 * including the -1 marker, leaves the button text unchanged.
	 */
	private void updateTimeSlotButton() {
		
		int btnLabelResId = -1;
		
		switch (timeSlotSize) {
        case 5:
        	btnLabelResId = R.string.text_rsvDur_5min;
        	break;
        case 10:
        	btnLabelResId = R.string.text_rsvDur_10min;
        	break;
        case 15:
        	btnLabelResId = R.string.text_rsvDur_15min;
        	break;
        case 30:
        	btnLabelResId = R.string.text_rsvDur_30min;
        	break;
        case 60:
        	btnLabelResId = R.string.text_rsvDur_1h;
        	break;
		default:
			break;
		}
		
		if (btnLabelResId == -1)
			return;
		
		((Button) activity.findViewById(R.id.calTimeslot_btn)).setText(
				activity.getString(btnLabelResId));

	}
	
	/**
	 * Reverse of durationCallback, turning minutes into the option label. Values with no matching
	 * case keep the current button text.
	 */
	private void updateDurationButton() {
		
		int btnLabelResId = -1;
		
		switch (defaultRsvDuration) {
        case 0:
        	btnLabelResId = R.string.text_rsvDur_auto;
        	break;
        case 5:
        	btnLabelResId = R.string.text_rsvDur_5min;
        	break;
        case 10:
        	btnLabelResId = R.string.text_rsvDur_10min;
        	break;
        case 15:
        	btnLabelResId = R.string.text_rsvDur_15min;
        	break;
        case 30:
        	btnLabelResId = R.string.text_rsvDur_30min;
        	break;
        case 45:
        	btnLabelResId = R.string.text_rsvDur_45min;
        	break;
        case (1 * 60):
        	btnLabelResId = R.string.text_rsvDur_1h;
        	break;
        case (1 * 60) + 30:
        	btnLabelResId = R.string.text_rsvDur_1h5;
        	break;
        case (2 * 60):
        	btnLabelResId = R.string.text_rsvDur_2h;
        	break;
        case (2 * 60) + 30:
        	btnLabelResId = R.string.text_rsvDur_2h5;
        	break;
        case (3 * 60):
        	btnLabelResId = R.string.text_rsvDur_3h;
        	break;
        case (3 * 60) + 30:
        	btnLabelResId = R.string.text_rsvDur_3h5;
        	break;
        case (4 * 60):
        	btnLabelResId = R.string.text_rsvDur_4h;
        	break;
        case (4 * 60) + 30:
        	btnLabelResId = R.string.text_rsvDur_4h5;
        	break;
        case (5 * 60):
        	btnLabelResId = R.string.text_rsvDur_5h;
        	break;
        case (6 * 60):
        	btnLabelResId = R.string.text_rsvDur_6h;
        	break;
        case (7 * 60):
        	btnLabelResId = R.string.text_rsvDur_7h;
        	break;
        case (8 * 60):
        	btnLabelResId = R.string.text_rsvDur_8h;
        	break;
        case (10 * 60):
        	btnLabelResId = R.string.text_rsvDur_10h;
        	break;
        case (12 * 60):
        	btnLabelResId = R.string.text_rsvDur_12h;
        	break;
		default:
			break;
		}
		
		if (btnLabelResId == -1)
			return;
		
		((Button) activity.findViewById(R.id.defaultRsvDur_btn)).setText(
				activity.getString(btnLabelResId));
	}
	
	/**
	 * Turns the retention token into its label. Null, empty or unknown tokens keep the current
	 * button text.
	 */
	private void updateKeepDaysButton() {
		
		if (keepDays == null || keepDays.isEmpty())
			return;
		
		int keepButtonTextResId = -1;
		
		if (keepDays.equals("ALWAYS")) {
			keepButtonTextResId = R.string.text_keep_always;
		} else if (keepDays.equals("DAY")) {
			keepButtonTextResId = R.string.text_keep_1d;
		} else if (keepDays.equals("WEEK")) {
			keepButtonTextResId = R.string.text_keep_1w;
		} else if (keepDays.equals("MONTH")) {
			keepButtonTextResId = R.string.text_keep_1m;
		} else if (keepDays.equals("YEAR")) {
			keepButtonTextResId = R.string.text_keep_1y;
		}

		if (keepButtonTextResId == -1)
			return;
		
		((Button) activity.findViewById(R.id.deleteAfter_btn)).setText(
				activity.getString(keepButtonTextResId));
	}
	
	/**
	 * Compares labelMode with each OPT_LABEL_USE_* resource in turn. -1 or any unmatched value
	 * keeps the current text.
	 */
	private void updateLabelModeButton() {
		
		int btnLabelResId = -1;
		
		if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
			btnLabelResId = R.string.text_use_title;
		} else if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
			btnLabelResId = R.string.text_use_name;
		} else if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP)) {
			btnLabelResId = R.string.text_group_name;
		}

		if (btnLabelResId == -1)
			return;
		
		((Button) activity.findViewById(R.id.rsvBtnLabelMode_btn)).setText(
				activity.getString(btnLabelResId));
	}
	
	/**
	 * update button label and stored config value
	 * @param rmdVolume
	 */
	public void setVolume(int rmdVolume) {
		// Writes the volume directly into the config row named by appCfg_rmdVolume, without
		// waiting for OK.
		String tableName = activity.getString(R.string.db_tbl_config);	
	    ContentValues valuesToUpdate = new ContentValues(); 
	    valuesToUpdate.clear();
	    valuesToUpdate.put(activity.getString(R.string.tc_cfg_param_value), ""+rmdVolume);
	    String whereClause = activity.getString(R.string.tc_cfg_param_name) + " = ?";
	    String[] whereValues = new String[] {activity.getString(R.string.appCfg_rmdVolume)};
		@SuppressWarnings("unused")
		long rows = dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);

		// Reloads the snapshot so the volume dialog reads the new value the next time it opens.
		settings = ConfigDatabase.loadConfig(this.getApplicationContext());
		

		int maxVolume;
		AudioManager audioManager = (AudioManager) activity.getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// The label is the volume as a percentage of the music stream maximum, using integer
		// division. With 7 out of a maximum of 15, 700 / 15 gives "46 %".
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		((Button)findViewById(R.id.rmdVol_btn)).setText(
				((rmdVolume * 100) / maxVolume) + " %");
	}
	
	/**
	 * Maps the retention option to the token that saveSettings writes and updateKeepDaysButton
	 * displays. Unknown ids change nothing.
	 */
	Handler.Callback keepDaysCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.arg1) {
			case R.id.btn_deleteAfter_never:
				keepDays = "ALWAYS";
				break;
			case R.id.btn_deleteAfter_1d:
				keepDays = "DAY";
				break;
			case R.id.btn_deleteAfter_1w:
				keepDays = "WEEK";
				break;
			case R.id.btn_deleteAfter_1m:
				keepDays = "MONTH";
				break;
			case R.id.btn_deleteAfter_1y:
				keepDays = "YEAR";
				break;
			default:
				return true;
			}
			
			updateKeepDaysButton();
			
			return true;
		}
	};
	
	/**
	 * Maps the option id to milliseconds and stores it in config immediately. An unmatched id maps
	 * to 0.
	 */
	Handler.Callback alertPeriodCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			int period = 0;
			
			switch (msg.arg1) {
			case R.id.per_3000ms:
				period = 3000;
				break;
			case R.id.per_5000ms:
				period = 5000;
				break;
			case R.id.per_10000ms:
				period = 10000;
				break;
			case R.id.per_15000ms:
				period = 15000;
				break;
			case R.id.per_30000ms:
				period = 30000;
				break;
			default:
				period = 0;
				break;
			}
			
			((Button) findViewById(R.id.alertPeriod_btn)).setText(
					activity.getString(
					alertPeriodLabelRes(period)));
			
			ConfigDatabase.setConfigValue(activity, 
					activity.getString(R.string.appCfg_alertPeriodMs), 
					period + ""); 
					
			
			return true;
		}
	};
	
	/**
	 * Returns the label resource for the five known periods in milliseconds, and -1 for any other
	 * value.
	 */
	private int alertPeriodLabelRes(int period) {
		switch (period) {
		case 3000:
			return R.string.text_3secs;
		case 5000:
			return R.string.text_5secs;
		case 10000:
			return R.string.text_10secs;
		case 15000:
			return R.string.text_15secs;
		case 30000:
			return R.string.text_30secs;

		default:
			break;
		}
		
		return -1;
	}
	
	/**
	 * Fills the signature and the five template buttons from config. The created and cancelled
	 * templates have line breaks replaced by spaces so they show on one button line. It runs from
	 * onStart on capable devices and after each template edit returns.
	 */
	private void loadMessageTemplates() {
		((EditText)findViewById(R.id.sms_sign)).setText(
				ConfigDatabase.getConfigValue(
						activity, getString(R.string.app_cfg_param_sms_sign)));
		
		((Button)findViewById(R.id.msg_simple_pattern_btn)).setText(
				ConfigDatabase.getConfigValue(
						activity, getString(R.string.appCfg_msgSimpleTemplate)));
		
		((Button)findViewById(R.id.msg_ext_pattern_btn)).setText(
				ConfigDatabase.getConfigValue(
						activity, getString(R.string.appCfg_msgExtTemplate)));

		((Button)findViewById(R.id.sms_rmd_pattern_btn)).setText(
				ConfigDatabase.getConfigValue(
						activity, getString(R.string.appCfg_msgRmdTemplate)));

		((Button)findViewById(R.id.sms_oncreated_pattern_btn)).setText(
				ConfigDatabase.getConfigValue(
						activity, getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate)).replace("\n", " "));

		((Button)findViewById(R.id.sms_oncancelled_pattern_btn)).setText(
				ConfigDatabase.getConfigValue(
						activity, getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate)).replace("\n", " "));
		
	}
	
	// show-days value as first loaded, used to detect changes on save
	private String savedShowDays = null;

	/** dismiss settings panel */
	public boolean saveSettings(View view) {
	  // Set to 1 when the shown days, slot size or visible hours differ from their first-loaded
	  // values. A change then refreshes the web calendar update times.
	  int hasBeenChanged = 0;	  

	  AutoCompleteTextView customer = (AutoCompleteTextView)findViewById(R.id.customer_edit);
	  // All writes happen only for the OK button. Any other view just sets the result and
	  // finishes.
	  if (view.getId() == R.id.ok_btn) {
	    String tableName = activity.getApplicationContext().getResources().getString(R.string.db_tbl_config);
      
	    // store selected days
	    String selectedDays = ""; 
	    // The day number is the row's index in daysLayout, except row 0, which is stored as 7;
	    // checked rows 0, 1 and 5 give "7,1,5". onStart decodes by checkbox id (1 is chk_monday
	    // through 7 is chk_sunday), so the rows must run Sunday, Monday through Saturday for
	    // values to round-trip.
	    for (int i = 0; i < daysLayout.getChildCount(); i++) {
	    	if (daysLayout.getChildAt(i) instanceof LinearLayout) {
	    		LinearLayout ll = (LinearLayout)daysLayout.getChildAt(i);
	    		if (ll != null) {
	    			for (int j = 0; j < ll.getChildCount(); j++) {
	    				if (ll.getChildAt(j) instanceof android.widget.CheckBox) {
	    					CheckBox cb = (CheckBox)ll.getChildAt(j);
	    					if (cb.isChecked() == true) {
	    						String value = "" + i;
	    						if (i == 0) value = "" + 7;
	    						
	    						if (selectedDays.length() == 0)
	    							selectedDays = value;
	    						else
	    							selectedDays += "," + value;
	    					}
	    				}
	    			}
	    		}
	    	}
	    }

	    ContentValues valuesToUpdate = new ContentValues(); 
	    valuesToUpdate.clear();
	    valuesToUpdate.put(activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), selectedDays);
	    // The new list counts as a change only when it differs, as text, from the list loaded in
	    // onStart.
	    if (savedShowDays != null && savedShowDays.equals(selectedDays) == false) {
	    	hasBeenChanged = 1;
	    }
	    String whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
	    String[] whereValues = new String[] {
	      	""+activity.getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days) };
		// Each setting is a row in the config table keyed by parameter name. An SQL update touches
		// only existing rows, so a missing row is not created here.
		@SuppressWarnings("unused")
		long rows = dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);
		
		valuesToUpdate.clear();
		valuesToUpdate.put(
				activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), timeSlotSize);
	    // Slot size is written as an integer and counted as a change when it differs from the
	    // first-loaded value.
	    if (savedTimeSlotSize != null && savedTimeSlotSize.intValue() != timeSlotSize) {
	    	hasBeenChanged = 1;
	    }
	    whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
	    whereValues = new String[] {
	      	""+activity.getApplicationContext().getResources().getString(R.string.app_cfg_param_time_slot_size) };
		dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);

		valuesToUpdate.clear();
		valuesToUpdate.put(
				activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), defaultRsvDuration);
	    whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
	    whereValues = new String[] { getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur) };
		dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);
	    
		// Times are written only once loaded or picked (non-negative), as "H:MM" with the hour
		// unpadded. Hour 9 and minute 5 give "9:05"; hour 14 and minute 30 give "14:30".
		if (savedFromHour >= 0 && savedFromMinute >= 0) {
			String timeString = "";
			if (savedFromMinute < 10)
				timeString = savedFromHour + ":0" + savedFromMinute;
			else
				timeString = savedFromHour + ":" + savedFromMinute;
			valuesToUpdate.clear();
			valuesToUpdate.put(activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), timeString);
		    whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
	        whereValues = new String[] {
	          ""+activity.getApplicationContext().getResources().getString(R.string.app_cfg_param_show_from_hour)
	        };
			dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);

		    // A change counts when either the hour or the minute differs from the snapshot taken
		    // on first load.
		    if ((savedFromHourObj != null && 
		    		savedFromHourObj.intValue() != savedFromHour) ||
		    		(savedFromMinuteObj != null &&
		    				savedFromMinuteObj.intValue() != savedFromMinute))
		    	hasBeenChanged = 1;
		}
		
		if (savedToHour >= 0 && savedToMinute >= 0) {
			String timeString = "";
			if (savedToMinute < 10)
				timeString = savedToHour + ":0" + savedToMinute;
			else
				timeString = savedToHour + ":" + savedToMinute;
			valuesToUpdate.clear();
			valuesToUpdate.put(activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), timeString);
		    whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
	        whereValues = new String[] {
	          ""+activity.getApplicationContext().getResources().getString(R.string.app_cfg_param_show_to_hour)
	        };
			dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);

		    if ((savedToHourObj != null && 
		    		savedToHourObj.intValue() != savedToHour) ||
		    		(savedToMinuteObj != null && 
		    				savedToMinuteObj.intValue() != savedToMinute))
		    	hasBeenChanged = 1;
		}
		
	    // The group picked on this screen becomes the default servant only here, when OK is
	    // pressed.
	    ServantDao.setDefaultServant(activity, dbHelper, groupId);

	    valuesToUpdate.clear(); 
	    valuesToUpdate.put(activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), keepDays);
	    whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
	    whereValues = new String[] {
	      	""+activity.getApplicationContext().getResources().getString(R.string.app_cfg_param_keep_days) };
		dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);

	    valuesToUpdate.clear(); 
	    valuesToUpdate.put(activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_value), labelMode);
	    whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
	    whereValues = new String[] {
	      	""+activity.getApplicationContext().getResources().getString(R.string.app_cfg_param_use_as_label) };
		dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);
		
		// The SMS/call flag and signature are saved only on capable devices, matching the rows
		// hidden in onCreate. The flag is stored as "Y" or "N", which onStart compares against
		// "Y".
		if (PhoneActions.isSmsCapable(activity) || 
				PhoneActions.isVoiceCapable(activity) == true) {
			

		    valuesToUpdate.clear(); 
			if (((CheckBox)findViewById(R.id.useSmsCall_cb)).isChecked() == true) 
				valuesToUpdate.put(getResources().getString(R.string.tc_cfg_param_value), "Y");
			else
			    valuesToUpdate.put(getResources().getString(R.string.tc_cfg_param_value), "N");
			whereClause = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereValues = new String[] {
			      	""+getResources().getString(R.string.app_cfg_param_useGsm) };
			dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);
			
		    valuesToUpdate.clear(); 
	    	valuesToUpdate.put(getResources().getString(R.string.tc_cfg_param_value), 
	    			((EditText)findViewById(R.id.sms_sign)).getText().toString().trim());
			whereClause = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereValues = new String[] {
			      	""+getResources().getString(R.string.app_cfg_param_sms_sign) };
			dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues);
		 
		}
		
		// Auto-SMS flags are saved as "1" or "0", the values that onCreate compares against "1".
		if (((CheckBox)findViewById(R.id.sms_oncreated_cb)).isChecked() == true)
			ConfigDatabase.setConfigValue(activity, 
					activity.getString(R.string.appCfg_autoSmsOnRsvCreated), 
					"1");
		else
			ConfigDatabase.setConfigValue(activity, 
					activity.getString(R.string.appCfg_autoSmsOnRsvCreated), 
					"0");
		
		if (((CheckBox)findViewById(R.id.sms_oncancelled_cb)).isChecked() == true)
			ConfigDatabase.setConfigValue(activity, 
					activity.getString(R.string.appCfg_autoSmsOnRsvCancelled), 
					"1");
		else
			ConfigDatabase.setConfigValue(activity, 
					activity.getString(R.string.appCfg_autoSmsOnRsvCancelled), 
					"0");
		
	    // Tone title and URI are written as held. The title may be the "?" placeholder that
	    // onStart sets when nothing is stored.
	    valuesToUpdate.clear(); 
    	valuesToUpdate.put(getResources().getString(R.string.tc_cfg_param_value), 
    			ringtoneName);	
		whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        whereValues = new String[] {
        		""+getResources().getString(R.string.appCfg_rmdToneName) };
		dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues); 
		
	    valuesToUpdate.clear(); 
    	valuesToUpdate.put(getResources().getString(R.string.tc_cfg_param_value), 
    			ringtoneUri);	
		whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        whereValues = new String[] {
        		""+getResources().getString(R.string.appCfg_rmdToneUriStr) };
		dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues); 
		
		// Payment units are written trimmed and only when the field is not empty. An empty field
		// keeps the stored value.
		if (((EditText)findViewById(R.id.paymentUnits_et)).getText().toString() != null
				&&
				((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().isEmpty() == false) {
			
		    valuesToUpdate.clear(); 
	    	valuesToUpdate.put(getResources().getString(R.string.tc_cfg_param_value), 
	    			((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().trim());
			whereClause = activity.getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			whereValues = new String[] {
			      	""+getResources().getString(R.string.appCfg_paymentUnits) };
			dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues); 
		}

	  }

	  // A detected change stamps the current time into the web calendar update times for kinds 1
	  // and 2 before RESULT_OK is set.
	  if (view.getId() == R.id.ok_btn) {
		  if (hasBeenChanged == 1) {
			  WebCalUpdateHelper wcuh = new WebCalUpdateHelper();
			  wcuh.saveWebCalUpdateTime(activity, System.currentTimeMillis(), 1);
			  wcuh.saveWebCalUpdateTime(activity, System.currentTimeMillis(), 2);
		  }
	      setResult(RESULT_OK);
	  } else if (view.getId() == R.id.cancel_btn)
	      setResult(RESULT_CANCELED);
	  finish();

	  // The screen is finished on every path, and the return value is false in all cases.
	  return false;
	}
	
	/**
	 * Dispatches on the clicked view's id. It returns false for the backup-path view and true for
	 * every other path, including the early return after a permission request.
	 */
	public boolean handleBackupAction(View v, String bpath) {

		// Asks for a document tree for backups. onActivityResult code 17032 saves a returned tree
		// and updates the stored backup path without starting a backup.
		if (v.getId() == R.id.backup_path) {
			BackupUploader backupUploader = new BackupUploader();
			backupUploader.requestTreeAccess(activity);
			return false;
		}
		
		if (v.getId() == R.id.bcp_btn) {
			BackupUploader backupUploader = new BackupUploader();
			// With a saved tree URI the backup task starts at once. Otherwise tree access is
			// requested, and code 17033 in onActivityResult saves the tree and then starts the
			// backup.
			if (true == backupUploader.hasSavedUri(activity))
				new BackupTask(BACKUP_TASK, 
						getResources().getString(R.string.text_backup_waitMsg))
					.execute();
			else
				backupUploader.requestDocumentTreeAccess(activity);
		}
		else if (v.getId() == R.id.rst_btn) {
			// If the helper reports it had to request permissions, the restore stops here.
			// onRequestPermissionsResult calls this method again for rst_btn when the helper
			// returns 0.
			if (true == PermissionHelper.requestPermissions(this, new Handler(), 1))
				return true;
			
			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

			BackupUploader backupUploader = new BackupUploader();
			Uri initialUri = null;
			// The file picker opens at the saved backup tree when one exists, and with no starting
			// location otherwise. The picked file is handled under code 17034.
			if (backupUploader.hasSavedUri(activity) == false)
				initialUri = null;
			else
				initialUri = backupUploader.getSavedUri(activity);
			backupUploader.startFilePicker(activity, initialUri);
		}

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode,
				resultCode,
				intent);
		
		// Every branch below requires RESULT_OK, so cancelled pickers and child screens are
		// ignored.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		if (requestCode == 17032) {
			BackupUploader backupUploader = new BackupUploader();
			backupUploader.saveTreeUri(activity, intent);
			if (backupUploader.hasSavedUri(activity) == false )
				return;
			
			ConfigDatabase.updateBackupPath(activity);
		}

		else if (requestCode == 17033) {
			// Code 17033 stores the granted tree and updates the backup path, then runs the backup
			// that was waiting for access.
			BackupUploader backupUploader = new BackupUploader();
			backupUploader.saveTreeUri(activity, intent);
			if (backupUploader.hasSavedUri(activity) == false )
				return;
			
			ConfigDatabase.updateBackupPath(activity);
			
			new BackupTask(BACKUP_TASK, 
					getResources().getString(R.string.text_backup_waitMsg))
				.execute();
		}
		
		else if (requestCode == 17034) {
			BackupUploader backupUploader = new BackupUploader();
			// Keeps a persisted grant for the picked file. Only names ending in the backup zip
			// suffix start a restore; other files are ignored without a message.
			restoreUri = backupUploader.takePersistableUri(activity, intent);

			String path = backupUploader.getDisplayName(getApplicationContext(), restoreUri);
			if (path.endsWith(getString(R.string.text_bcp_zipFileSuffix)) == false)
				return;

			new BackupTask(RESTORE_TASK, 
					getResources().getString(R.string.text_restore_waitMsg))
				.execute();
			
			return;
		}
		
		else if (requestCode == 31043) {

		}
		else if (requestCode == getResources().getInteger(R.integer.MY_FILE_MANAGER_ACTIVITY_ID)) {
			
			// File-manager result: the returned directory becomes backupPath and is written to
			// config at once.
			String actionStringValue = intent.getStringExtra(
					getResources().getString(R.string.app_cfg_param_bcp_path) );
			
			backupPath = actionStringValue;
			String pathSubString = backupPath.replace("/mnt", "");
			if (pathSubString.length() > 12)
				pathSubString.substring(0, 7);
			
		    String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_config);	
		    ContentValues valuesToUpdate = new ContentValues(); 
		    valuesToUpdate.put(getResources().getString(R.string.tc_cfg_param_value), backupPath);	
			String whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
	        String[] whereValues = new String[] {
	        		""+getResources().getString(R.string.app_cfg_param_bcp_path) };
			dbHelper.getWritableDatabase().update(tableName, valuesToUpdate, whereClause, whereValues); 
		}

		// Restore started from a path returned under 83928. The path is kept in restoreFilePath
		// before the restore task runs.
		if (requestCode == 83928) {

			if (intent.hasExtra(
					getResources().getString(R.string.app_cfg_param_bcp_path)) == false)
				return;
			
			restoreFilePath = intent.getStringExtra(
					getResources().getString(R.string.app_cfg_param_bcp_path) );
			
		    new BackupTask(RESTORE_TASK, 
		    		getResources().getString(R.string.text_restore_waitMsg))
		    	.execute();
		}
		
		if (requestCode == 121) {
			
			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			ringtoneName = (String) (Object) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
			
			// The title comes from the Ringtone for the picked URI. With no URI or no ringtone,
			// both fields become null and the button shows "-".
			Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), uri); 
			ringtoneName = (ringtone != null ? ringtone.getTitle(this.getApplicationContext()) : null);

			ringtoneUri = (uri != null ? uri.toString() : null);
			
			if (ringtoneName != null)
			((Button)AppConfigActivity.this.findViewById(R.id.rmdAlert_btn))
				.setText(ringtoneName);
			else
			((Button)AppConfigActivity.this.findViewById(R.id.rmdAlert_btn))
				.setText("-");
		}
		
		// Time-picker result. Results without "svi", or with -1 as hour or minute, are dropped;
		// "svi" then chooses which static pair and which button are updated.
		if (requestCode == 12763) {

			if (intent.hasExtra("svi") == false)
				return;
			
			int h = intent.getIntExtra("h", -1);
			int m = intent.getIntExtra("m", -1);
			
			if (h == -1 || m == -1)
				return;

			if (intent.getIntExtra("svi", -1) == R.id.from_btn) {
				Calendar c =Calendar.getInstance();

				savedFromHour = intent.getIntExtra("h", 0);
				savedFromMinute = intent.getIntExtra("m", 0);
				// Seconds are zeroed; only hour and minute feed the formatted label.
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.HOUR_OF_DAY, savedFromHour);
				c.set(Calendar.MINUTE, savedFromMinute);
				((Button)findViewById(R.id.from_btn)).setText(
						DateTimeFormats.formatTime(getApplicationContext(), c));
			} else
				if (intent.getIntExtra("svi", -1) == R.id.to_btn) {
					Calendar c =Calendar.getInstance();
					savedToHour = intent.getIntExtra("h", 0);
					savedToMinute = intent.getIntExtra("m", 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.HOUR_OF_DAY, savedToHour);
					c.set(Calendar.MINUTE, savedToMinute);
					((Button)findViewById(R.id.to_btn)).setText(
							DateTimeFormats.formatTime(getApplicationContext(), c));
				}
			
		}
		
		// A template editor returned, so every template label is reloaded from config.
		if (requestCode == 31044) {
			loadMessageTemplates();
		}
		
		// After a sync, waits 400 ms, then finishes and starts a fresh copy of this activity in a
		// new task with "rst" set to 1. onStart then reloads everything and runs the reminder and
		// battery check.
		if (requestCode == 119) {
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {

					activity.setResult(RESULT_OK);
					activity.finish();			

					Intent intent = new Intent(activity,
							activity.getClass())
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("rst", 1);
					activity.startActivity(intent);
					AppConfigActivity.this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}, 400);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the ad view if one was loaded and closes the DatabaseHelper opened in onCreate.
		super.onDestroy();

		if (adView != null)
			adView.destroy();
		
		if (dbHelper != null)
			dbHelper.close();
	}
	
	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		
		// When the permission helper returns 0 for this result, the restore flow is rerun as if
		// rst_btn had been clicked.
		if (PermissionHelper.onRequestPermissionsResult(this, new Handler(), 
				requestCode,
				permissions,
				grantResults) == 0)
			handleBackupAction(findViewById(R.id.rst_btn), "");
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

		// The "rst" extra is read and then removed from the intent, so the battery check runs once
		// per restart rather than on every later onStart.
		int restoredConfig = 0;
		try {
			restoredConfig = getIntent().getIntExtra("rst", 0);
			getIntent().removeExtra("rst");
		} catch (Exception e) {}

		if (restoredConfig == 1) {
			// After a restore or sync restart, if future reminders exist and the app is not exempt
			// from battery optimisation, a hint is shown. Its callback requests the exemption.
			if (AppointmentRepository.hasFutureReminders(activity, dbHelper)) {

				final BatteryOptimizer battOpt = new BatteryOptimizer();
				if (battOpt.isExempt(activity) == false) {

					UiHelper.showUsageHint(activity, 
							activity.getString(R.string.text_batteryOptimiserOFFrequired), 
							null,
							new Handler.Callback() {

								@Override
								public boolean handleMessage(Message msg) {

									battOpt.requestExemption(activity);
									return false;
								}
							});
				}
			}
		}
		
		// Reloads the snapshot so values written by callbacks or child screens are visible below.
		settings = ConfigDatabase.loadConfig(this.getApplicationContext());

		if (backupPath.trim().equals(""))
			backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		String pathSubString = backupPath.replace("/mnt", "");
		if (pathSubString.length() > 12)
			pathSubString.substring(0, 7);
		
		// Runs on every start, so the cloud controls stay hidden and the "ntbcp" preference is
		// kept false.
		hideCloudBackup();

		setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));

		String showDays;
		
		daysLayout = (LinearLayout) findViewById(R.id.days_chk_layout);
		
		// restore state from config
		showDays = settings.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));
		
        // The shown-days list is copied only on the first onStart, giving saveSettings a fixed
        // baseline for change detection.
        if (savedShowDays == null) {
        	savedShowDays = new String(showDays);
        }
	    // An empty stored list leaves the boxes as laid out. Otherwise all boxes are cleared and
	    // each listed day is checked; "1,3,7" checks the Monday, Wednesday and Sunday boxes, and
	    // numbers outside 1 to 7 are skipped.
	    if (showDays.length() > 0) {
		    	for (int i = 0; i < daysLayout.getChildCount(); i++) {
				    	if (daysLayout.getChildAt(i) instanceof LinearLayout) {
				    		LinearLayout ll = (LinearLayout)daysLayout.getChildAt(i);
				    		if (ll != null) {
				    			for (int j = 0; j < ll.getChildCount(); j++) {
				    				if (ll.getChildAt(j) instanceof android.widget.CheckBox) {
				    					((CheckBox)ll.getChildAt(j)).setChecked(false);
				    				}
				    			}
				    		}
				    	}
				}
			    String[] split = showDays.split(",");
			    for (int i = 0; i < split.length; i++) {
			    		CheckBox cb = null;
			    		int day = Integer.parseInt(split[i]);
			    		switch (day) {
			    		case 1:
				    		cb = (CheckBox) findViewById(R.id.chk_monday);
			    			break;
			    		case 2:
				    		cb = (CheckBox) findViewById(R.id.chk_tuesday);
			    			break;
			    		case 3:
				    		cb = (CheckBox) findViewById(R.id.chk_wednesday);
			    			break;
			    		case 4:
				    		cb = (CheckBox) findViewById(R.id.chk_thursday);
			    			break;
			    		case 5:
				    		cb = (CheckBox) findViewById(R.id.chk_friday);
			    			break;
			    		case 6:
				    		cb = (CheckBox) findViewById(R.id.chk_saturday);
			    			break;
			    		case 7:
				    		cb = (CheckBox) findViewById(R.id.chk_sunday);
			    			break;
			    		}
			    		if (cb != null)
			    			cb.setChecked(true);
			    }
	      }
	    
	    // Slot size and duration are read from config only while still -1, so a dialog choice made
	    // before returning here is kept. The slot snapshot is taken once.
	    if (timeSlotSize == -1) {
	    	timeSlotSize = settings.getAsInteger(
					getResources().getString(R.string.app_cfg_param_time_slot_size));
	    	if (savedTimeSlotSize == null)
	    		savedTimeSlotSize = new Integer(timeSlotSize);
	    }
	    updateTimeSlotButton();
	    
	    if (defaultRsvDuration == -1) {
	    	defaultRsvDuration = settings.getAsInteger(
					getResources().getString(R.string.appCfg_defaultRsvDur));
	    }
	    updateDurationButton();
	    
	    // Reminder offsets are reread from config on every start, since their callbacks save
	    // immediately. Each stays -1 if the stored value is not a number.
	    reminderMinutes = -1;
	    try {
	    	reminderMinutes = Integer.parseInt(
						ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd)));
	    } catch (Exception e) {}
	    
	    ((TextView)AppConfigActivity.this.findViewById(R.id.rsv_rmdmins_btn))
			.setText(ReminderHelper.getReminderLabel(activity, reminderMinutes));
	    
	    updateReminderIcon();
	    
	    
	    smsReminderMinutes = -1;
	    try {
	    	smsReminderMinutes = Integer.parseInt(
						ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_defaultRsvSmsRmd)));
	    } catch (Exception e) {}
	    
	    ((TextView)AppConfigActivity.this.findViewById(R.id.rsv_sms_rmdmins_btn))
			.setText(ReminderHelper.getReminderLabel(activity, smsReminderMinutes));
	    
	    updateSmsReminderIcon();
	    
      // Visible hours load only while still -1, so a time picked but not yet saved survives a
      // return from another screen.
      if (savedFromHour == -1)
    	  loadFromHour();
      if (savedToHour == -1)
    	  loadToHour();
      

      // Loads the default group once. With no default servant, the null lookup throws, the catch
      // swallows it, and groupId stays -1.
      if (groupId == -1)	
    	  try {  
		    ContentValues servant = 
		    		ServantDao.getDefaultServant(activity, dbHelper);
		    
		    groupId = servant.getAsLong(BaseColumns._ID);
		    
			String groupLabel = servant.getAsString(
					getResources().getString(R.string.tc_servant_surname))
					+
					servant.getAsString(
							getResources().getString(R.string.tc_servant_name))
							;
			
		    setGroupButton(groupId, 
		    		servant.getAsInteger(
							getResources().getString(R.string.tc_servant_const_id)), 
					groupLabel);
    	  } catch (Exception e) {}
      
      // Retention and label mode are read from config only while still at their not-loaded
      // markers, then shown.
      if (keepDays == null || keepDays.isEmpty()) {
    	  keepDays = settings.getAsString(
    			  activity.getResources().getString(R.string.app_cfg_param_keep_days));
      }
      updateKeepDaysButton();
      

      if (labelMode == -1) {
    	  labelMode = settings.getAsInteger(
    			  getResources().getString(R.string.app_cfg_param_use_as_label));
      }
      updateLabelModeButton();
	    
      // Grid lines are shown by default when no preference is stored.
      SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
      if (prefs.getBoolean(getString(R.string.shPref_showGridLines), true) == true)
      	((CheckBox)findViewById(R.id.setGridLines_cb)).setChecked(true);
	  else
    	((CheckBox)findViewById(R.id.setGridLines_cb)).setChecked(false);
      
      // SMS/call settings and templates are shown only on capable devices, where the stored flag
      // "Y" checks the box.
      if (PhoneActions.isSmsCapable(activity) || 
				PhoneActions.isVoiceCapable(activity) == true) {
	    	  
			if (settings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"))
					((CheckBox)findViewById(R.id.useSmsCall_cb)).setChecked(true);
			else
					((CheckBox)findViewById(R.id.useSmsCall_cb)).setChecked(false);
			
			loadMessageTemplates();
      }

      // Makes sure the backup directory exists; failures are ignored.
      File backupDir = new File(backupPath);
      if(backupDir.isDirectory() == false) {
    	  try {
    		  backupDir.mkdirs();
    	  } catch (Exception e) {}
      }

      // The tone comes from config only when not already picked. A null or empty title is shown as
      // "?".
      if (ringtoneName == null)
    	  ringtoneName = settings.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneName));
      if (ringtoneUri == null)
    	  ringtoneUri = settings.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneUriStr));
      if (ringtoneName == null)
    	  ringtoneName = "?";
      if (ringtoneName.isEmpty())
    	  ringtoneName = "?";
      ((Button)findViewById(R.id.rmdAlert_btn))
		.setText(ringtoneName);
      
      // The volume label uses the same percentage formula as setVolume.
      int rmdVolume = Integer.parseInt(
    		  settings.getAsString(
    				  getApplicationContext().getResources().getString(R.string.appCfg_rmdVolume)));

	  int maxVolume;
	  AudioManager audioManager = (AudioManager) activity.getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
	  maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	  ((Button)findViewById(R.id.rmdVol_btn)).setText(
			((rmdVolume * 100) / maxVolume) + " %");
		
		// The alert period defaults to 10000 ms when the stored value is missing or not a number.
		int period = 10000;
		try {
			period = Integer.parseInt(
					ConfigDatabase.getConfigValue(activity, 
					activity.getString(R.string.appCfg_alertPeriodMs)));
		} catch (Exception e) {}
		
		((Button) findViewById(R.id.alertPeriod_btn)).setText(
				activity.getString(
				alertPeriodLabelRes(period)));
		
		
		// Payment units are filled from config only while the field is empty, so an unsaved edit
		// survives.
		if (((EditText)findViewById(R.id.paymentUnits_et)).getText().toString() == null
				||
				((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().isEmpty())
			((EditText)findViewById(R.id.paymentUnits_et)).setText(
					settings.getAsString(
							activity.getString(R.string.appCfg_paymentUnits)));
		
		String lastSyncTs = settings.getAsString(
				getApplicationContext().getResources().getString(R.string.app_cfg_param_lastSyncTs));
		// The last sync time in milliseconds is shown only when the stored text is longer than
		// three characters. It is formatted as day of month, short month name, four-digit year and
		// 24-hour time in the default locale.
		if (lastSyncTs != null && lastSyncTs.trim().length() > 3) {
			long ts = Long.parseLong(lastSyncTs);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(ts);
			((TextView)findViewById(R.id.sync_date)).setText(String.format(Locale.getDefault(), 
					"%te-%tb-%tY %tR", 
					c, c, c, c));
		}
	  }

	  /**
	   * Shows the group's icon and label on the button and records id as groupId. saveSettings
	   * later stores that id as the default servant.
	   */
	  private void setGroupButton(long id, int constId, String str) {
		  
		  ((Button)activity.findViewById(R.id.group_select_btn)).setBackgroundResource(ServantDao.getServiceIcon(activity, constId));
		  ((Button)activity.findViewById(R.id.group_select_btn)).setTextColor(Color.WHITE);
		  ((Button)activity.findViewById(R.id.group_select_btn)).setText(str);
		  
		  groupId = id;
	  }

	  /**
	   * Runs a backup or restore off the UI thread. onPreExecute shows a progress overlay, and
	   * onPostExecute reports the outcome.
	   */
	  class BackupTask extends AsyncTask<Void, Void, Integer>{

	    	/**
	    	 * Set only by the restore branch. A backup's outcome is judged in
	    	 * showBackupResultDialog from restoreFilePath instead.
	    	 */
	    	boolean resultOk = false;
	    	String message;
	    	int taskType;
	    	
	    	public BackupTask(int taskType, String message) {
	    		this.message = message;
	    		this.taskType = taskType;
	    	}

	    	@Override
	    	protected Integer doInBackground(Void... voids){

	    		if (this.taskType == BACKUP_TASK) {
	    			
	    			// The created backup's path is kept in restoreFilePath for the result dialog.
	    			// The HTML report export then runs when the "ntbcp" flag reads false, and any
	    			// export error is ignored.
	    			restoreFilePath = DatabaseBackup.createBackup(backupPath, activity, dbHelper);
	    			
	    			SharedPreferences showcbcp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	    			boolean showbcp = showcbcp.getBoolean("ntbcp", false);
	    			if (showbcp == false) {
	    			try {
	    				HtmlReports.exportFullReport(activity, dbHelper, false);
	    			} catch (Exception e) {}
	    			}
	    		} else
	    			if (this.taskType == RESTORE_TASK) {
	    			// Restores from the URI picked under 17034, using
	    			// BackupRestorer.currentVersion. The boolean result decides which message
	    			// onPostExecute shows.
	    			resultOk = DatabaseBackup.restoreBackup(false, BackupRestorer.currentVersion, restoreUri, activity, dbHelper);
	    			}
	    		
	    		// The return value is fixed at 1 and not used by onPostExecute.
	    		return 1;
	    	}

	    	@Override
	    	protected void onPostExecute(Integer result){

	    		if (activity == null)
	    			return;

	    		// The progress overlay is hidden before either outcome is shown.
	    		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

    			if (this.taskType == RESTORE_TASK) {
		    		if (resultOk){
	
		    			((TextView)findViewById(R.id.progress_spinner_tv)).setText( getResources().getString(R.string.text_ok) );
		    			
		    			// A successful restore shows the OK text, then after 400 ms restarts the
		    			// activity with "rst" set to 1, the same path a sync uses, so all settings
		    			// reload from the restored data.
		    			new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								activity.setResult(RESULT_OK);
								activity.finish();		

								Intent intent = new Intent(activity,
										activity.getClass()).
										setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("rst", 1);
								activity.startActivity(intent);
								activity.overridePendingTransition(android.R.anim.fade_in, 
										android.R.anim.fade_out);
							}
						}, 400);
		    		}
		    		else{
		    			// A failed restore shows a timed failure message and keeps the screen
		    			// open.
		    			UiHelper.showTimedMessage(activity,  activity.getString(R.string.text_failed));
		    		}
	    		} else 
	    			if (this.taskType == BACKUP_TASK) {
	    				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

	    				showBackupResultDialog();
	    		}
	    	}

	    	@Override
	    	protected void onPreExecute(){
	    		
	    		// Locks the current orientation before the task runs, then shows the overlay with
	    		// the task's message.
	    		OrientationHelper.lockCurrentOrientation(activity);
	    		
	    		((TextView)findViewById(R.id.progress_spinner_tv)).setText(message);
		    	findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
	    	} 
	    }
		 
		/**
		 * Shows where the backup landed and offers sharing it. The file name is found in the saved
		 * document tree; if there is no saved tree or the file is not found, no dialog appears.
		 */
		public void showBackupResultDialog() {
			
			String fileName = "";
			
			// Takes the file name after the last separator, so a path ending in "/b.zip" gives
			// "b.zip"; without a separator the name stays empty.
			if (restoreFilePath != null && restoreFilePath.contains(File.separator))
				fileName = restoreFilePath.substring(restoreFilePath.lastIndexOf(File.separator) + 1);
			
	    	BackupUploader monthlyAppointmentsUploader = new BackupUploader();
	    	Uri outstaticUri = monthlyAppointmentsUploader.getSavedUri(activity);
	    	if (outstaticUri == null)
	    		return;
	    	
	        androidx.documentfile.provider.DocumentFile parent = androidx.documentfile.provider.DocumentFile.fromTreeUri(activity, outstaticUri);

	        androidx.documentfile.provider.DocumentFile documentHelper = parent.findFile(fileName);
	        if (documentHelper == null) {
	            return;
	        }

	        Uri url = documentHelper.getUri();
			
			// The shown path is the part after the last ':' of the document URI path with a
			// leading separator. A path ending "...:Dir/f.zip" shows as "/Dir/f.zip".
			String path = File.separator + url.getPath().substring(url.getPath().lastIndexOf(":") + 1);
			// The title says device storage when the part before the first ':' contains the
			// dirUriStrPattern_primary resource, and SD card otherwise.
			int titleResId = R.string.text_SDcardStorageC;
			if (url.getPath().substring(0, url.getPath().indexOf(":")).contains(
							getString(R.string.dirUriStrPattern_primary)))
				titleResId = R.string.text_DeviceStorageC; 
			
		    final StyledDialog dlg= new StyledDialog(activity, R.style.custom_dialog_style);
		    dlg.setContentView(R.layout.bcp_result_dlg);
		    UiHelper.applyDialogTitleStyle(dlg);
		    dlg.setCancelable(true);
		    
		    // A non-empty backup path gets the location title and path. An empty one gets red
		    // failure text, a cancel icon and no share button.
		    if (restoreFilePath != null && restoreFilePath.isEmpty() == false) {
		    	dlg.setTitle(getString(titleResId));
		    	((TextView)dlg.findViewById(R.id.alert_text1)).setMaxLines(6);
		    	((TextView)dlg.findViewById(R.id.alert_text1)).setText(path);
		    } else {
		        dlg.setTitle(" !"); 
		    	((TextView)dlg.findViewById(R.id.alert_text1)).setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textRedColor)); 
		    	((TextView)dlg.findViewById(R.id.alert_text1)).setText(getString(R.string.text_failed));
		    	((ImageButton)dlg.findViewById(R.id.ok_btn)).setImageResource(R.drawable.ic_cancel);
		    	dlg.findViewById(R.id.share_btn).setVisibility(View.GONE);
		    }

		    // Shares the backup document with ACTION_SEND and a read grant. The subject is the app
		    // name, the backup label and the current date and time.
		    dlg.findViewById(R.id.share_btn)
	    		.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setDataAndType(url, "application/x-binary");
						sendIntent.putExtra(Intent.EXTRA_STREAM, url);
						sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						String email_body = getString(R.string.app_name)
								+ " - "
								+ getString(R.string.text_BackupC)
								+ "  "
								+ DateTimeFormats.formatDateTime(
										getApplicationContext(),
										Calendar.getInstance());
						sendIntent
								.putExtra(
										Intent.EXTRA_SUBJECT,
										email_body);

						startActivity(Intent.createChooser(
								sendIntent,
								getResources().getText(
										R.string.text_Send)));

						dlg.dismiss();
					}
				});
		    // OK only closes the dialog.
		    dlg.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		    dlg.show();
	    	
		}
	}
