/*
 * Edits the name and note of one servant record whose id arrives as the servant_id extra. onCreate
 * binds the fields, drops the delete button and wires the buttons. onStart then loads the row from
 * the servant table into the form each time the screen starts. OK writes the trimmed name and note
 * back to that row and returns the id with RESULT_OK; Cancel returns it with RESULT_CANCELED. The
 * record's list position is set on a separate screen opened from the sort button, and this screen
 * only displays it.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.core.DatabaseHelper;
import app.core.UiHelper;
import app.core.FooterMenu;

public class UpdateServantActivity extends Activity {

	/**
	 * Stays -1 until the intent supplies servant_id; the sort button does nothing while it is -1.
	 */
	long servantId = -1;
	/**
	 * Static, and set in onCreate from a string resource before onStart first reads it in
	 * loadServant.
	 */
	static String tableName;
	private FooterMenu activityHelper;

	private EditText nameEdit = null;
	private EditText noteEdit = null;

	private Dialog dialog = null;

	/**
	 * Fills the form from the row whose _id equals id, with column names taken from string
	 * resources. The stored list position is zero-based and is shown one higher, so position 0
	 * appears as 1. With no matching row the fields keep their current text. Because onStart calls
	 * this on every start, returning from the position screen reloads the row and replaces unsaved
	 * edits in the name and note fields.
	 */
	private void loadServant(long id) {
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		String[] clmnsToRet = { "_id",
				getApplicationContext().getResources().getString(R.string.tc_servant_name), 
				getApplicationContext().getResources().getString(R.string.tc_servant_surname), 
				getApplicationContext().getResources().getString(R.string.tc_servant_note), 
				getApplicationContext().getResources().getString(R.string.tc_grp_list_position),
				getApplicationContext().getResources().getString(R.string.tc_servant_const_id)
		};

		String whereClause = "_id = ?";
		String[] args = { id + "" };
		Cursor cursor = db.getReadableDatabase().query(tableName, clmnsToRet, whereClause,
				args, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			this.nameEdit.setText(cursor.getString(cursor
					.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_name))));
			this.noteEdit.setText(cursor.getString(cursor
					.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_note))));
			((Button) findViewById(R.id.dialog_position_btn)).setText((cursor.getInt(cursor
					.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_grp_list_position))) + 1)
					+ "");

		}
		if (cursor != null)
			cursor.close();
		db.close();
	}
	// Click handler
	public boolean handleClick(View v) {
		Intent data = new Intent();
		// Only name and note are written; the position is left to the other screen. The update
		// affects the single row with this id, or no row if it does not exist.
		if (v.getId() == R.id.ok_btn) {
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			ContentValues values = new ContentValues();
			values.clear();
			values.put(getApplicationContext().getResources().getString(R.string.tc_servant_name), this.nameEdit
					.getText().toString().trim());
			values.put(getApplicationContext().getResources().getString(R.string.tc_servant_note), this.noteEdit
					.getText().toString().trim());

			String whereClause = "_id = ?";
			String[] args = { this.servantId + "" };

			db.getWritableDatabase().update(tableName, values, whereClause, args);
			db.close();

			// Both outcomes return servant_db_id, so the caller knows which record the screen was
			// opened for.
			data.putExtra("servant_db_id", servantId);
			this.setResult(RESULT_OK, data);
			finish();
		}

		if (v.getId() == R.id.cancel_btn) {
			data.putExtra("servant_db_id", servantId);
			this.setResult(RESULT_CANCELED, data);
			finish();
		}

		v.getId();

		// Always reports the click as handled, whatever the view.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.edit_cu_group);

		if (getIntent() != null && getIntent().hasExtra("servant_id")) {
			this.servantId = getIntent().getLongExtra("servant_id", -1);
		}

		this.nameEdit = (EditText) this.findViewById(R.id.cu_group_name);
		this.noteEdit = (EditText) this.findViewById(R.id.note);

		((LinearLayout)((ImageButton)findViewById(R.id.ok_btn)).getParent()).removeView(findViewById(R.id.delete_btn));

		tableName = this.getApplicationContext().getResources()
				.getString(R.string.db_tbl_servant);

		((ImageView)this.findViewById(R.id.sort_groups_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(servantId == -1)
					return;
				// Opens the position screen for this record with request code 12523. The new
				// position appears when onStart reloads the row on return.
				Intent intent1 = new Intent(getApplicationContext(),SetGrpListPositionAct.class);
				intent1.putExtra("id", servantId);
				UpdateServantActivity.this.startActivityForResult(intent1,
						12523);
			}
		});

		((ImageButton)this.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UpdateServantActivity.this.handleClick(v);
			}
		});
		((ImageButton)this.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UpdateServantActivity.this.handleClick(v);
			}
		});
        this.activityHelper = new FooterMenu();
        this.activityHelper.setup(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent data = new Intent();
		data.putExtra("servant_db_id", servantId);
		this.setResult(RESULT_CANCELED, data);
		if (this.dialog != null)
			this.dialog.dismiss();

	}

	@Override
	protected void onStart() {
		super.onStart();
		this.loadServant(servantId);
	}

}
