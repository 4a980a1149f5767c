/*
 * Lists every servant row from ServantDao as a check box labelled with the surname followed by the
 * name. OK writes tc_servant_available as 1 or 0 for every listed row, changed or not, and returns
 * RESULT_OK. Cancel writes nothing. One DatabaseHelper, opened in onCreate, serves both loading
 * and saving and is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.DatabaseHelper;
import app.core.PendingRow;
import app.core.ServantDao;
import app.core.UiHelper;

/**
 * Chooses which groups (servants) the group menus offer: one check box per group,
 * checked = enabled (servant column tc_servant_available). OK saves the choices.
 */
public class ActGroupMenuItems extends Activity {

    private DatabaseHelper dbHelper;
    /**
     * Maps each row id to its box in load order, so saving walks the rows in the order they appear
     * on screen.
     */
    private final Map<Long, CheckBox> groupBoxes = new LinkedHashMap<Long, CheckBox>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_group_menu_items);

        dbHelper = new DatabaseHelper(getApplicationContext());

        LinearLayout rows = (LinearLayout) findViewById(R.id.data_rows);
        for (PendingRow row : ServantDao.loadServants(this, dbHelper)) {
            ContentValues cv = row.getValues();
            CheckBox cb = new CheckBox(this);
            // Surname and name are joined with no separator between them.
            cb.setText(cv.getAsString(getString(R.string.tc_servant_surname))
                    + cv.getAsString(getString(R.string.tc_servant_name)));
            Integer available = cv.getAsInteger(getString(R.string.tc_servant_available));
            // Only 0 means disabled; a missing value (null) or any other number such as 2 leaves
            // the box checked.
            cb.setChecked(available == null || available != 0);
            rows.addView(cb);
            groupBoxes.put(row.getId(), cb);
        }

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves before finish so the caller sees the new values when it receives
                // RESULT_OK.
                saveChoices();
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Runs one update per listed row, including rows whose box was not changed.
     */
    private void saveChoices() {
        for (Map.Entry<Long, CheckBox> e : groupBoxes.entrySet()) {
            ContentValues cv = new ContentValues();
            cv.put(getString(R.string.tc_servant_available), e.getValue().isChecked() ? 1 : 0);
            ServantDao.updateServant(e.getKey(), cv, this, dbHelper);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that failed before the helper was created.
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
