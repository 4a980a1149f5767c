/*
 * Runs the screen for creating or editing a to-do task. onCreate reads the task ids from the
 * launching intent, wires the buttons, and for a new task sets a default reminder from
 * configuration. The first onStart then fills the fields from the stored task, or proposes a
 * rounded due time for a new one. The date and time pickers return through onActivityResult and
 * change dueTimeMillis, while the reminder dialog changes reminderMode through reminderCallback.
 * OK checks the title and may require a battery-optimisation exemption, then inserts or updates
 * the row and finishes with RESULT_OK.
 */
package gmin.app.reservations.hr2g.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TimePickerDlgAct;

import java.util.Calendar;
import java.util.Locale;

import common.BatteryOptimizer;

import app.core.AdRequestFactory;
import app.core.DatabaseHelper;
import app.core.ConfigDatabase;
import app.core.ConfirmDeleteDialog;
import app.core.UiHelper;
import app.core.FooterMenu;
import app.core.ReminderHelper;
import app.core.SubscriptionPeriods;
import app.core.DateTimeFormats;
import app.core.TodoTaskRepository;

public class CreateTaskActivity  extends Activity {
	private Activity activity = this;
	DatabaseHelper taskDatabase = null;

	/**
	 * Set by loadTask on the first onStart, then read and adjusted by both picker launches and
	 * their results, and saved on OK.
	 */
	long dueTimeMillis = -1;

	/**
	 * -1 means a new task: OK inserts a row instead of updating, and the delete button is hidden.
	 */
	long taskId;
	/**
	 * When not -1, OK leaves title and description unwritten and the delete button is hidden.
	 */
	long rootTaskId;
	/**
	 * When rootTaskId is set, a value other than -1 still lets due time and reminder mode be
	 * saved.
	 */
	long sourceTaskId;
	/**
	 * loadTask reads the stored mode only while it is still -2, so a mode already set in onCreate
	 * or by the dialog is kept.
	 */
	int reminderMode = -2;// -2 = not loaded yet
	private boolean taskLoaded = false;
	private AdView adView;
	private FooterMenu footerMenu;

	Handler.Callback reminderCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A message without a label is ignored, so the previous mode and button text stay
			// unchanged.
			if (msg.obj == null) return true;
			reminderMode = msg.arg1;
			((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText((String) msg.obj);
			updateReminderIcon();
			return true;
		}
	};

	Handler.Callback deleteCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Only the confirm dialog's OK proceeds, and it reuses the delete path, which deletes
			// the task and finishes with RESULT_OK.
			if (msg.arg1 != R.id.ok_btn) return false;
			handleButtonClick(((ImageButton) findViewById(R.id.delete_btn)).getId());
			return false;
		}
	};

	/**
	 * An id other than delete or OK skips all saving and just finishes with RESULT_OK.
	 */
	private void handleButtonClick(int clickedViewId) {
		if (clickedViewId == R.id.delete_btn) {
			TodoTaskRepository.deleteTodoTask(taskId, activity, taskDatabase);
		} else if (clickedViewId == R.id.ok_btn) {
			// Any reminder mode other than -1 needs the app exempt from battery optimisation
			// before the task is saved.
			if (reminderMode != -1) {
				final BatteryOptimizer batteryOptimizer = new BatteryOptimizer();
				if (!batteryOptimizer.isExempt(activity)) {
					String question = activity.getString(R.string.text_batteryOptimiserOFFrequired);
					UiHelper.showUsageHint(activity, question, null, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							batteryOptimizer.requestExemption(activity);
							return false;
						}});
					try {
						findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
					} catch (Exception e) {
					}
					// Returns without saving or finishing, so the user can press OK again once the
					// exemption is granted.
					return;
				}
			}
			ContentValues vls = new ContentValues();
			vls.clear();
			String ttl = ((EditText) findViewById(R.id.title_et)).getText().toString();
			// An empty title shows the title label with its colon removed and saves nothing.
			if (ttl == null || ttl.isEmpty()) {
				UiHelper.showTimedMessage(activity, getString(R.string.text_Title).replace(":", ""));
				return;
			}
			// Only a task without a root gets its title and description written, both trimmed.
			if (rootTaskId == -1) {
				String desc = ((EditText) findViewById(R.id.desc_text)).getText().toString();
				vls.put(activity.getString(R.string.tc_todotask_desc), desc.trim());
				vls.put(activity.getString(R.string.tc_todotask_title), ttl.trim());
			}
			if (rootTaskId == -1 || sourceTaskId != -1) {
				vls.put(activity.getString(R.string.tc_todotask_due_ts), dueTimeMillis);
				vls.put(getResources().getString(R.string.tc_todotask_reminder_mode), reminderMode);
			}
			// The progress note is written in every save case.
			vls.put(activity.getString(R.string.tc_todotask_progress), ((EditText) findViewById(R.id.progress_note)).getText().toString().trim());

			// The ContentValues hold only the columns chosen above, so an update leaves the other
			// columns of the row as they are.
			if (taskId != -1) {
				TodoTaskRepository.updateTodoTask(taskId, vls, activity, taskDatabase);
			} else if (taskId == -1) {
				// A new row starts not done, with done timestamp -1 and a creation timestamp of
				// now.
				vls.put(activity.getString(R.string.tc_todotask_done), 0);
				vls.put(activity.getString(R.string.tc_todotask_done_ts), -1);
				vls.put(activity.getString(R.string.tc_create_ts), System.currentTimeMillis());
				TodoTaskRepository.insertTodoTask(vls, activity, taskDatabase);
			}
		}
		Intent intn = new Intent();
		setResult(Activity.RESULT_OK, intn);
		finish();
	}

	private void loadTask() {
		if (taskId != -1) {
			// A missing row leaves every field blank and dueTimeMillis at -1.
			ContentValues vls = TodoTaskRepository.getTodoTaskValues(taskId, activity, taskDatabase);
			if (vls == null) {
				return;
			}
			dueTimeMillis = vls.getAsLong(activity.getString(R.string.tc_todotask_due_ts));

			((EditText) findViewById(R.id.title_et)).setText(vls.getAsString(activity.getString(R.string.tc_todotask_title)));
			((EditText) findViewById(R.id.desc_text)).setText(vls.getAsString(activity.getString(R.string.tc_todotask_desc)));
			((EditText) findViewById(R.id.progress_note)).setText(vls.getAsString(activity.getString(R.string.tc_todotask_progress)));
			if (reminderMode == -2) {
				reminderMode = vls.getAsInteger(getResources().getString(R.string.tc_todotask_reminder_mode));
			}
			((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.getReminderLabel(activity, reminderMode));
			updateReminderIcon();
		} else {
			// Rounds the current time down to a 5-minute (300000 ms) boundary and adds one step;
			// for example 10:07:30 becomes 10:05 and then 10:10, and exactly 10:05:00 also becomes
			// 10:10.
			dueTimeMillis = ((long) ((System.currentTimeMillis()) / (5 * 60000)) * (5 * 60000)) + (5 * 60000);
		}
		updateDateTimeViews();
	}

	private void updateDateTimeViews() {

		// The date button shows day, abbreviated month and year in the default locale; the time
		// button shows hour and minute via DateTimeFormats.
		Calendar cll = Calendar.getInstance();
		cll.setTimeInMillis(dueTimeMillis);
		((Button) findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cll, cll, cll));
		((Button) findViewById(R.id.time_btn)).setText(DateTimeFormats.formatClock(activity, cll.get(Calendar.HOUR_OF_DAY) , cll.get(Calendar.MINUTE)));
	}

	private void updateReminderIcon() {
		((ImageView) findViewById(R.id.rsv_rmdmins_btn_ico)).setImageResource(ReminderHelper.getClockIconRes(activity, reminderMode));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intn) {
		// Cancelled results and results without the "svi" control id are ignored.
		if (resultCode != Activity.RESULT_OK) return;
		if (!intn.hasExtra("svi")) return;// control id
		// 13926 is the request code the date button uses when it starts DatePickerAct.
		if (requestCode == 13926) {

			if (intn.getIntExtra("to_year", -1) == -1 || intn.getIntExtra("to_month", -1) == -1 || intn.getIntExtra("to_day", -1) == -1) return;
			// Years outside 1971 to 2100 are rejected, and dueTimeMillis stays unchanged.
			if (intn.getIntExtra("to_year", -1) < 1971 || intn.getIntExtra("to_year", -1) > 2100) return;
			if (intn.getIntExtra("svi", -1) == R.id.date_btn) {
				// Date activity
				Calendar tca_1 = Calendar.getInstance();
				// Starts from the current due time, so only the date part changes and the time of
				// day is kept; the month is zero-based, just as it was sent to the picker.
				tca_1.setTimeInMillis(dueTimeMillis);
				tca_1.set(Calendar.YEAR, intn.getIntExtra("to_year", -1));
				tca_1.set(Calendar.MONTH, intn.getIntExtra("to_month", -1));
				tca_1.set(Calendar.DAY_OF_MONTH, intn.getIntExtra("to_day", -1));
				dueTimeMillis = tca_1.getTimeInMillis();
				((Button) findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", tca_1, tca_1, tca_1));
			}
		}

		// 12763 is the request code the time button uses when it starts TimePickerDlgAct.
		if (requestCode == 12763) {
			if (intn.getIntExtra("h", -1) == -1 || intn.getIntExtra("m", -1) == -1) return;
			if (intn.getIntExtra("svi", -1) == R.id.time_btn) {
				// Time activity
				Calendar tca_1 = Calendar.getInstance();
				tca_1.setTimeInMillis(dueTimeMillis);
				// Seconds are zeroed while the date part of dueTimeMillis is kept.
				tca_1.set(Calendar.SECOND, 0);
				tca_1.set(Calendar.HOUR_OF_DAY, (int) intn.getIntExtra("h", -1));
				tca_1.set(Calendar.MINUTE, (int) intn.getIntExtra("m", -1));
				dueTimeMillis = tca_1.getTimeInMillis();
				((Button) findViewById(R.id.time_btn)).setText(DateTimeFormats.formatTime(getApplicationContext(), tca_1));
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.create_task_act);
		// The banner ad is loaded and shown only when no trial is available; otherwise the view is
		// hidden and adView stays null, which the lifecycle methods check.
		if (!SubscriptionPeriods.isTrialAvailable(activity)) {
			AdRequestFactory adv = new AdRequestFactory();
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adv.buildAdRequest(activity));
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
		// Missing extras default to -1, which the rest of the class treats as "none".
		taskId = getIntent().getLongExtra("td", -1);
		rootTaskId = getIntent().getLongExtra("rd", -1);
		sourceTaskId = getIntent().getLongExtra("sd", -1);
		ConfigDatabase configDatabase = new ConfigDatabase(getApplicationContext());
		taskDatabase = new DatabaseHelper(getApplicationContext());
		Handler handler = new Handler();
		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() { // cancel
			public void onClick(View v) {
				Intent intent = new Intent();
				CreateTaskActivity.this.setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
		// Delete is offered only for an existing task that has no root.
		if (taskId == -1 || rootTaskId != -1) {
			((ImageButton) findViewById(R.id.delete_btn)).setVisibility(View.GONE);
		}
		((Button) findViewById(R.id.date_btn)).setOnClickListener(new View.OnClickListener() { // date
			public void onClick(View v) {
				Calendar tca = Calendar.getInstance();
				tca.setTimeInMillis(dueTimeMillis);
				Intent it = new Intent(getApplicationContext(), DatePickerAct.class);
				it.putExtra("svi", R.id.date_btn);
				it.putExtra("y", tca.get(Calendar.YEAR));
				it.putExtra("m", tca.get(Calendar.MONTH));
				it.putExtra("d", tca.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(it, 13926);
			}
		});
		((Button) findViewById(R.id.time_btn)).setOnClickListener(new View.OnClickListener() { // time
			public void onClick(View v) {
				Calendar tca = Calendar.getInstance();
				tca.setTimeInMillis(dueTimeMillis);
				Intent it = new Intent(getApplicationContext(), TimePickerDlgAct.class);
				it.putExtra("h", tca.get(Calendar.HOUR_OF_DAY));
				it.putExtra("m", tca.get(Calendar.MINUTE));
				it.putExtra("mg", 5);
				it.putExtra("svi", R.id.time_btn);
				it.putExtra("tt", "");
				startActivityForResult(it, 12763);
			}
		});
		((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() { // hrsep
			public void onClick(View v) {
				((EditText) findViewById(R.id.desc_text)).append("\n------\n");
			}
		});
		((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() { // dt
			public void onClick(View v) {
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.desc_text)).append(" * " + df.format(new java.util.Date()) + "  " + tf.format(new java.util.Date()) + " *  ");
			}
		});
		((ImageView) findViewById(R.id.ico_hrsep2)).setOnClickListener(new View.OnClickListener() { // hrsep
			public void onClick(View v) {
				((EditText) findViewById(R.id.progress_note)).append("\n------\n");
			}
		});
		((ImageView) findViewById(R.id.ico_dt2)).setOnClickListener(new View.OnClickListener() { // dt
			public void onClick(View v) {
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.progress_note)).append(" * " + df.format(new java.util.Date()) + "  " + tf.format(new java.util.Date()) + " *  ");
			}
		});
		// A new task takes its reminder mode from configuration, falling back to -1 when the value
		// is missing or not an integer.
		if (taskId == -1) {
			reminderMode = -1;
			try {
				reminderMode = Integer.parseInt(ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd)));
			} catch (Exception e) {
			}
			((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.getReminderLabel(activity, reminderMode));
			updateReminderIcon();
		}
		findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() { // rsv_rmdmins_btn_ll
			public void onClick(View v) {
				// The dialog gets the eleven option view ids, and the chosen mode and label come
				// back through reminderCallback.
				ReminderHelper.showReminderDialog(activity, activity.getString(R.string.text_Remind), R.layout.sel_rmd_dlg, new int[] { R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h,
						R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19 }, reminderCallback);
			}
		});
		((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() { // delete
			public void onClick(View v) {
				// The result goes to deleteCallback, which deletes only when the dialog's OK is
				// pressed.
				ConfirmDeleteDialog.showConfirmDeleteDialog(v, "?", deleteCallback, false);
			}
		});
		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() { // ok
			public void onClick(View v) {
				handleButtonClick(v.getId());
			}
		});
		footerMenu = new FooterMenu();

		footerMenu.setup(activity);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) adView.destroy();
		// Closes the database helper opened in onCreate once the screen is destroyed.
		if (taskDatabase != null) taskDatabase.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loads only on the first start, so later starts, such as returning from a picker, do not
		// overwrite fields the user has already edited with stored values.
		if (!taskLoaded) {
			taskLoaded = true;
			loadTask();
		}
	}
}
