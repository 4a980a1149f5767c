/*
 * Edits the closing comment of one history entry, identified by the "id" intent extra, with "md"
 * choosing the theme. onCreate sets the theme and layout, wires the buttons, and finishes with
 * RESULT_CANCELED when no id was passed. onStart fills the date header, title and current comment
 * once. OK writes the edited text back through HistoryRepository and returns RESULT_OK. The
 * DatabaseHelper opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.HistoryRepository;
import app.core.UiHelper;

public class DlgAddHistClosingComment extends Activity {

    private Activity activity = this ;

    DatabaseHelper dbHelper = null ;
    /**
     * -1 means no entry was passed; onCreate finishes the activity on it.
     */
    long entryId = -1 ;
    int mode = 1 ; // 0: activity theme, otherwise dialog theme
    private boolean entryLoaded = false ;

    private void hideKeyboard() {
        // Only an EditText focus is handled, and both focus checks guard against a null window
        // token.
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
            InputMethodManager inputManager = (InputMethodManager)activity.getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            IBinder binder = activity.getCurrentFocus().getWindowToken();
            inputManager.hideSoftInputFromWindow(binder, 0);
        }
    }
    /**
     * Stores the EditText text under the column key taken from resources, updates that row by
     * entryId, then hides the keyboard before closing.
     */
    private void saveComment(final int resId) {
        final ContentValues values = new ContentValues();

        String s = ((EditText) findViewById(R.id.comment_et)).getText().toString() ;
        if (s == null) s = "" ;
        values.put(activity.getString(R.string.tc_hist_closing_comment),
                s
        );
        HistoryRepository.update2(entryId, values, activity, dbHelper);

        hideKeyboard();
        setResult(RESULT_OK);
        finish();
    }
    private void loadEntry() {
        final ContentValues values = HistoryRepository.getValuesById(entryId, activity, dbHelper);
        // When the entry is not found, the views keep their layout defaults and nothing is filled.
        if (values == null) return;

        Calendar cal = Calendar.getInstance();
        // The completion timestamp, in milliseconds, is shown as the day-month-year header.
        cal.setTimeInMillis(values.getAsLong(getString(R.string.tc_hist_complete_ts)));
        ((TextView)findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDayMonthYear(activity, cal));

        String entryTitle = "" ;
        // The title is shown only when it is non-null and non-empty; otherwise the view is set to
        // GONE so no blank line remains.
        if (values.getAsString(activity.getString(R.string.tc_hist_title)) != null
                && !values.getAsString(activity.getString(R.string.tc_hist_title)).isEmpty())
            entryTitle = values.getAsString(activity.getString(R.string.tc_hist_title)) ;
        if (!entryTitle.isEmpty()) ((TextView)findViewById(R.id.entry_title_tv)).setText(entryTitle) ;
        else ((TextView)findViewById(R.id.entry_title_tv)).setVisibility(View.GONE) ;

        ((EditText)findViewById(R.id.comment_et))
                .setText(values.getAsString(activity.getString(R.string.tc_hist_closing_comment)));

        hideKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryId = getIntent().getLongExtra("id", -1) ;
        // Any value other than 0, including the default 1, selects the dialog theme.
        mode = getIntent().getIntExtra("md", 1) ;

        // The theme and FEATURE_NO_TITLE must be set before setContentView inflates the views.
        if (mode == 0) UiHelper.applyTheme(activity);
        else UiHelper.applyDialogTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_history_entry_dlg);
        // Checked after setContentView, so the window is already set up when the activity finishes
        // early.
        if (entryId == -1) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        dbHelper = new DatabaseHelper(getApplicationContext());
        final Handler appHandler = new Handler();

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        // The description view is hidden here, and the comment box is given at least four lines.
        findViewById(R.id.entry_desc_tv).setVisibility(View.GONE) ;
        ((EditText)findViewById(R.id.comment_et)).setMinLines(4) ;

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment(v.getId()) ;
            }
        });
    }
    @Override
    protected void onDestroy() {
        // dbHelper is still null when onCreate returned early for a missing id.
        if (dbHelper != null) dbHelper.close() ;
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
        // onStart runs on every return to the foreground, so the flag stops loadEntry from
        // overwriting text the user has already typed.
        if (!entryLoaded) {
            loadEntry() ;
            entryLoaded = true ;
        }
    }
}
