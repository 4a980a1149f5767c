/*
 * A screen for editing one history entry, which has a closing comment and a completion date. The
 * entry id arrives as the "id" extra. onStart loads the stored values into the header and the
 * comment field. Tapping the header opens DatePickerAct, and onActivityResult stores the chosen
 * day in completionTime. OK writes the comment and the date back. The top-right button asks for
 * confirmation, and messageCallback then deletes the entry. Each exit sets a result for the
 * caller.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.core.ConfirmDeleteDialog;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.FooterMenu;
import app.core.HistoryRepository;
import app.core.UiHelper;

import history.ui.HistoryFooterBinder;

public class ActEditHistoryEntry extends Activity {
	private Activity activity = this;
	DatabaseHelper dbHelper = null;
	private FooterMenu footerMenu;

	/**
	 * -1 marks "not known yet" for both fields. loadEntry and saveEntry test for it.
	 */
	long entryId = -1;
	long completionTime = -1;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_edit_history_entry);

		// Without an id, the screen closes at once with RESULT_CANCELED, before the database
		// helper is created.
		entryId = getIntent().getLongExtra("id", -1);
		if (entryId == -1) { setResult(RESULT_CANCELED); finish(); return; }

		dbHelper = new DatabaseHelper(getApplicationContext());

		new Handler();
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { Intent i = new Intent(); setResult(RESULT_CANCELED, i); finish(); } });

		findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The dialog reports the chosen button through messageCallback, which performs the
				// delete.
				ConfirmDeleteDialog.showConfirmDeleteDialog(view, "?", messageCallback, false);
			} });

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { saveEntry(view.getId()); } });

		findViewById(R.id.hdr_label).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The picker is opened on the current completion date, so nothing happens until a
				// date has been loaded.
				if (completionTime == -1) {
					return;
				}

				Calendar indicator = Calendar.getInstance();
				indicator.setTimeInMillis(completionTime);
				Intent intHistory = new Intent(getApplicationContext(), DatePickerAct.class);
				intHistory.putExtra("svi", R.id.hdr_label);
				intHistory.putExtra("y", indicator.get(Calendar.YEAR));
				intHistory.putExtra("m", indicator.get(Calendar.MONTH));
				intHistory.putExtra("d", indicator.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(intHistory, 13926);
			} });

		footerMenu = new FooterMenu(); footerMenu.setup(activity);
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The chosen date is applied only when all six extras are present, although only the to_*
		// values are read.
		if (requestCode == 13926 && intent != null) {
			if (intent.hasExtra("to_year") && intent.hasExtra("fy") &&
					intent.hasExtra("to_month") && intent.hasExtra("fm") &&
					intent.hasExtra("to_day") && intent.hasExtra("fd")) {

				Calendar indicator = Calendar.getInstance();
				indicator.set(Calendar.YEAR, intent.getIntExtra("to_year", -1));
				indicator.set(Calendar.MONTH, intent.getIntExtra("to_month", -1));
				indicator.set(Calendar.DAY_OF_MONTH, intent.getIntExtra("to_day", -1));
				// The time of day is fixed at 12:01 on the chosen date.
				indicator.set(Calendar.HOUR_OF_DAY, 12);
				indicator.set(Calendar.MINUTE, 1);

				completionTime = indicator.getTimeInMillis();
				((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDayMonthYear(activity, indicator));
			}
		}

	}
	/**
	 * onStart runs again on each return from the picker. loadEntry therefore reloads the header
	 * and refills the comment field from the stored row, but keeps a completionTime already set.
	 */
	@Override protected void onStart() {
		super.onStart();
		loadEntry();
	}
	/**
	 * The helper is null when onCreate finished early, hence the check.
	 */
	@Override protected void onDestroy() {
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}
	@Override protected void onPause() { super.onPause(); }
	@Override protected void onResume() { super.onResume(); }

	private void hideKeyboard() {
		if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}
	private void loadEntry() {
		// Returns quietly when the row is not found, leaving the fields empty.
		ContentValues entry = HistoryRepository.getValuesById(entryId, activity, dbHelper);
		if (entry == null) return;

		Calendar indicator = Calendar.getInstance();
		// The stored timestamp is only taken once, so a date picked in this session is not
		// overwritten by a reload.
		if (completionTime == -1)
			completionTime = entry.getAsLong(getString(R.string.tc_hist_complete_ts));

		indicator.setTimeInMillis(completionTime);
		((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDayMonthYear(activity, indicator));

		((EditText) findViewById(R.id.comment_et)).setText(entry.getAsString(activity.getString(R.string.tc_hist_closing_comment)));
		new HistoryFooterBinder().bindFooter(activity, dbHelper, entryId);
		hideKeyboard();
	}
	private void saveEntry(int butId) {
		ContentValues updatedEntry = new ContentValues();
		String comment = ((EditText) findViewById(R.id.comment_et)).getText().toString();
		if (comment == null) comment = "";
		updatedEntry.put(activity.getString(R.string.tc_hist_closing_comment), comment);

		// Without a known date, only the comment column is updated.
		if (completionTime != -1)
			updatedEntry.put(activity.getString(R.string.tc_hist_complete_ts), completionTime);
		HistoryRepository.update2(entryId, updatedEntry, activity, dbHelper);

		hideKeyboard();
		setResult(RESULT_OK); finish();
	}
	/**
	 * Deletion runs only when the dialog reports the ok_btn id in arg1. The screen then finishes
	 * with RESULT_OK. Other buttons leave the entry and the screen as they are.
	 */
	Handler.Callback messageCallback = new Handler.Callback() { @Override public boolean handleMessage(Message mesg) {
			if (mesg.arg1 == R.id.ok_btn) {
				HistoryRepository.deleteById(entryId, activity, dbHelper);
				setResult(RESULT_OK);
				finish();
		} return false; } };
}
