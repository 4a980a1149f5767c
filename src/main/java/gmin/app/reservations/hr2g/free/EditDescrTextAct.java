/*
 * Lets the user edit a title and a description for one stored record, then writes both back.
 * onCreate reads the record id, table name, two column names and a header text from the intent,
 * and wires icon buttons that append a separator or a current date and time stamp. onStart fills
 * the two fields from the stored row, and OK trims both fields and saves them through PhotoTable,
 * but only when the table name matches the photo table resource. The DatabaseHelper opened in
 * onCreate is shared by the load and the save and is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import app.core.DatabaseHelper;
import app.core.FooterMenu;
import app.core.PhotoTable;
import app.core.UiHelper;

public class EditDescrTextAct extends Activity {
    
    /**
     * Created in onCreate and used by both the load in onStart and the write in saveChanges, so it
     * must stay open until onDestroy.
     */
    private DatabaseHelper db;
    
    /**
     * Taken from the "rid" extra and -1 when that extra is absent, in which case nothing is loaded
     * and saving only cancels.
     */
    private long recordId;
    
    /**
     * Compared with the db_tbl_cuphoto string resource; with any other name the fields start empty
     * and OK writes nothing.
     */
    private String tableName; 
    /**
     * Used as keys both when reading the loaded ContentValues and when building the update, so
     * load and save touch the same two columns.
     */
    private String titleColumn;
    private String descrColumn;
    
    Activity activity = this;
    
    private FooterMenu helper;
    
    /**
     * Trims both fields before storing, e.g. "  Beach  " is stored as "Beach", and passes them
     * with the record id to PhotoTable.update3. With no record id it sets RESULT_CANCELED instead,
     * and finish() runs on every path.
     */
    private void saveChanges(View v) {
        Intent intent = new Intent();
        if (recordId > -1) {
            ContentValues newValues = new ContentValues();
            newValues.put(titleColumn, ((EditText) findViewById(R.id.title_etv)).getText().toString().trim());
            newValues.put(descrColumn, ((EditText) findViewById(R.id.descr_etv)).getText().toString().trim());
            if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))) {
                PhotoTable.update3(recordId, newValues, activity, db);
            }
        } else {
            setResult(RESULT_CANCELED, intent);    
        }
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_desc_act);
        TextView hdrlabel = findViewById(R.id.hdr_label);
        hdrlabel.setText(getIntent().getStringExtra("tl"));
        db = new DatabaseHelper(getApplicationContext());
        recordId = getIntent().getLongExtra("rid", -1);
        tableName = getIntent().getStringExtra("tn");
        titleColumn = getIntent().getStringExtra("dcn1");
        descrColumn = getIntent().getStringExtra("dcn2");
        ((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = findViewById(R.id.descr_etv);
                // Appends the separator at the end of the description, not at the cursor.
                et.append("\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.ico_dt_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both formats follow the device locale and clock setting, so the appended stamp
                // has the form " * date  time *  " in the user's own style.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                EditText et = findViewById(R.id.title_etv);
                et.append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });
        ((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                EditText et = findViewById(R.id.descr_etv);
                et.append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });
        //buttons
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges(v);
            }
        }); 
        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        helper = new FooterMenu();
        helper.setup(activity);
    }

    @Override
    protected void onDestroy() {
        // Releases the helper shared by onStart and saveChanges; the null check covers the case
        // where onCreate never assigned it.
        SQLiteOpenHelper db = this.db;
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Loading here rather than in onCreate means the fields are refilled from the stored row
        // each time the screen starts again, replacing any unsaved edits.
        super.onStart();
        //gui layout
        if (recordId > -1) {
            ContentValues values = null;
            if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))) {
                values = PhotoTable.loadValues(recordId, activity, db);
            }
            // values stays null for any table other than the photo table, and then the fields keep
            // their current text.
            if (values != null) {
                ((EditText) findViewById(R.id.title_etv)).setText(values.getAsString(titleColumn));
                ((EditText) findViewById(R.id.descr_etv)).setText(values.getAsString(descrColumn));
            }
        }
    }

}
