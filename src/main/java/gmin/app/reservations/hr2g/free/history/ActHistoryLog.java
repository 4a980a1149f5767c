/*
 * Shows a searchable list of history entries loaded from the app database, with a footer panel for
 * one entry, a length limit chosen from a dialog, and deletion of selected rows. onCreate builds
 * the views, reads the stored limit and the "md" display mode, and wires the listeners; onResume
 * then calls refreshList, which loads rows through HistoryRepository, filters them by the search
 * text and gives a fresh HistoryAdapter to the RecyclerView. The limit dialog, the delete
 * confirmation, a search edit and a successful return from the edit screen each end in
 * refreshList. historyStore is the single DatabaseHelper passed to every repository and table
 * call.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;

import history.ui.HistoryAdapter;
import history.ui.HistoryFooterBinder;
import history.ui.HistoryItem;

import app.core.DatabaseHelper;
import app.core.ButtonDialog;
import app.core.ConfirmDeleteDialog;
import app.core.CustomerTable;
import app.core.DateTimeFormats;
import app.core.HistoryRepository;
import app.core.PendingRow;
import app.core.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import common.DeviceScreen;

public class ActHistoryLog extends Activity {

    // list length limits, stored in the shared preferences
    private static final int VIEW_DAY = 1 ;
    /**
     * Each value is written to the preferences as an int and read back on the next start, so
     * renumbering these would change what a saved limit means.
     */
    private static final int VIEW_NEXT_2DAYS = 2 ;
    private static final int VIEW_NEXT_WEEK = 3 ;
    private static final int VIEW_NEXT_MONTH = 4 ;
    private static final int VIEW_ALL = 5 ;

    /**
     * Request code for the edit screen; onActivityResult refreshes only when this code comes back
     * with RESULT_OK.
     */
    private static final int REQUEST_EDIT_ENTRY = 6895 ;

    /**
     * Alias of this activity for use as a Context inside the anonymous listeners and callbacks
     * below.
     */
    private Activity activity = this ;
    private RecyclerView recyclerView ;
    /**
     * Replaced with a new HistoryAdapter on every refreshList; the delete callbacks cast it to
     * HistoryAdapter, so they rely on onResume having filled it before the user can click.
     */
    private RecyclerView.Adapter adapter ;
    private RecyclerView.LayoutManager layoutManager ;
    private DatabaseHelper historyStore ;

    /**
     * Null or empty means no filtering; the search watcher stores text only once it has at least
     * two characters.
     */
    private String searchText = null ;
    /**
     * Overwritten in onCreate by the stored preference, with VIEW_NEXT_WEEK as the fallback there
     * too.
     */
    private int historyLimit = VIEW_NEXT_WEEK ;
    /**
     * Passed unchanged to HistoryRepository.loadRecent; it can be replaced by the "md" intent
     * extra.
     */
    private int displayMode = 3 ;

    /**
     * Gives the footer 40% of the screen height, e.g. 2000 px gives 800 px. It sets both the
     * minimum and the layout height, and skips any height of 20 or less.
     */
    private void adjustFooterHeight() {
        int screenHeight = DeviceScreen.getScreenHeight(activity);
        if (screenHeight > 20) findViewById(R.id.fotter_infobar_rl).setMinimumHeight((int) (screenHeight * 0.4f));
        if (screenHeight > 20) findViewById(R.id.fotter_infobar_rl).getLayoutParams().height = (int) (screenHeight * 0.4f);
    }
    /**
     * Stretches the list to the screen width less the dialog margin on both sides, e.g. 1080 px
     * with a 16 px margin gives 1048 px; widths of 10 or less are ignored.
     */
    private void adjustRecyclerWidth() {
        int screenWidth = DeviceScreen.getScreenWidth(activity);
        if (screenWidth > 10) findViewById(R.id.rows_recycler_view)
                .setMinimumWidth(screenWidth - getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*2);
    }
    /**
     * Rebuilds the whole list from the database on every call rather than updating the old
     * adapter, so selections held by the previous adapter are dropped.
     */
    private void refreshList() {

        updateLimitIcon() ;
        SharedPreferences sharedPref = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        ArrayList<HistoryItem> myDataset = new ArrayList<>();
        int count = 0;
        Calendar nowtime = Calendar.getInstance();
        final List<PendingRow> rowRefs = HistoryRepository.loadRecent(
                activity, historyStore, historyLimit, displayMode) ;
        for (PendingRow s : rowRefs) {
            boolean bAdd = true ;
            // A row is kept if any one text field contains the search text; the match is
            // case-sensitive, so "ann" does not find "Ann".
            if (searchText != null && !searchText.isEmpty()) {
                bAdd = false ;
                if (s.getValues().getAsString(getString(R.string.tc_hist_title)) != null
                        && s.getValues().getAsString(getString(R.string.tc_hist_title)).contains(searchText) )
                    bAdd = true;
                if (s.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)) != null
                        && s.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)).contains(searchText) )
                    bAdd = true;
                if (s.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)) != null
                        && s.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)).contains(searchText) )
                    bAdd = true;
                // The participants field holds ids, not names, so each id is resolved to a display
                // name and the names are joined with ", " before matching. Because the joined
                // string is searched, a query like "Ann, Bo" can match across two neighbouring
                // names.
                if (s.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)) != null
                        && !s.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)).isEmpty() ) {
                    String participantList = "";
                    List<Long> ids = AppointmentRepository.parseIdList(
                            s.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)));
                    for (Long id : ids) {
                        String name = CustomerTable.getDisplayName(activity, historyStore, id, 2);
                        // Ids with no name are skipped so the join has no empty entries between
                        // commas.
                        if (name != null && !name.isEmpty()) {
                            if (!participantList.isEmpty()) participantList += ", ";
                            participantList += name;
                        }
                    }
                    if (participantList.contains(searchText)) bAdd = true;
                }
                if (s.getValues().getAsString(getString(R.string.tc_hist_desc)) != null
                        && s.getValues().getAsString(getString(R.string.tc_hist_desc)).contains(searchText) )
                    bAdd = true;
                if (s.getValues().getAsString(getString(R.string.tc_hist_progress)) != null
                        && s.getValues().getAsString(getString(R.string.tc_hist_progress)).contains(searchText) )
                    bAdd = true;
                if (s.getValues().getAsString(getString(R.string.tc_hist_closing_comment)) != null
                        && s.getValues().getAsString(getString(R.string.tc_hist_closing_comment)).contains(searchText) )
                    bAdd = true;
            }
            if (bAdd) {
                // HistoryItem(id, start_ts, completed_ts, title, description, comment)
                String shortComment = s.getValues().getAsString(getString(R.string.tc_hist_closing_comment)) ;
                // Caps the comment shown in the row at 50 characters: a 60-character comment
                // becomes its first 47 characters plus "...".
                if (shortComment != null && shortComment.length() > 50)
                    shortComment = shortComment.substring(0, (47)) + "...";
                // count grows with each added item, so this appends in the order the repository
                // returned the rows.
                myDataset.add(count++,
                        new HistoryItem(
                                s.getId(),
                                s.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)),
                                s.getValues().getAsLong(getString(R.string.tc_hist_complete_ts)),
                                s.getValues().getAsString(getString(R.string.tc_hist_title)),
                                "",
                                shortComment
                        )
                );
            }
        }

        adapter = new HistoryAdapter(
                this,
                historyStore,
                myDataset);
        recyclerView.setAdapter(adapter);
    }
    /**
     * Maps historyLimit to a theme attribute and shows its drawable on the top-right button; -1
     * marks an unknown limit, in which case the button is left as it was.
     */
    private void updateLimitIcon() {

        int resid = -1 ;
        switch (historyLimit) {
            case VIEW_DAY : resid = R.attr.ic_listlen_0d_drawable ;
                break;
            case VIEW_NEXT_2DAYS : resid = R.attr.ic_listlen_2d_drawable ;
                break;
            case VIEW_NEXT_WEEK: resid = R.attr.ic_listlen_7d_drawable ;
                break;
            case VIEW_NEXT_MONTH: resid = R.attr.ic_listlen_30d_drawable ;
                break;
            case VIEW_ALL: resid = R.attr.ic_listlen_all_drawable ;
                break;
            default : // do nothing
        }
        if (resid == -1) return;
        findViewById(R.id.top_right_btn).setBackgroundResource(
                UiHelper.getThemeAttrResource(activity, R.attr.todoRowBackground)) ;
        findViewById(R.id.top_right_btn).setClickable(false);
        ((ImageView) findViewById(R.id.top_right_btn)).setImageResource(UiHelper.getThemeAttrResource(activity, resid)) ;

    }
    /**
     * Fills and shows the footer for one entry looked up by id; if no row is found the footer is
     * left untouched.
     */
    public void showEntryFooter(long id) {
        final ContentValues values = HistoryRepository.getValuesById(id, activity, historyStore);
        if (values == null) return;

        adjustFooterHeight();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(values.getAsLong(getString(R.string.tc_hist_complete_ts)));
        ((TextView) findViewById(R.id.fotter_ib_tv1)).setText(DateTimeFormats.formatDayMonthYear(activity, cal));

        String shortComment = values.getAsString(getString(R.string.tc_hist_closing_comment)) ;
        // Hides the comment view entirely when there is no comment, so an empty line takes no
        // space.
        if (shortComment == null || shortComment.isEmpty()) {
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setText("") ;
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.GONE) ;
        } else {
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setText(shortComment) ;
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.VISIBLE) ;
        }

        new HistoryFooterBinder().bindFooter(activity, historyStore, id);
        // The listener is set anew each time the footer is shown so it captures the current id.
        findViewById(R.id.fotter_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the footer before leaving means it is closed when this screen comes back
                // after editing.
                findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                Intent resourcesIntent = new Intent(activity, ActEditHistoryEntry.class);
                resourcesIntent.putExtra("id", id);
                startActivityForResult(resourcesIntent, REQUEST_EDIT_ENTRY);
            }
        });
        findViewById(R.id.fotter_infobar_rl).setVisibility(View.VISIBLE);
    }

    /**
     * Runs after the delete confirmation dialog; only the OK button deletes, each selected id is
     * removed one by one, and the list is reloaded once at the end.
     */
    Handler.Callback confirmCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                List<Long> listItems = ((HistoryAdapter)adapter).getSelectedIds() ;
                for (Long id : listItems)
                    HistoryRepository.deleteById(
                            id,
                            activity,
                            historyStore
                            ) ;
                refreshList();
            }
            return false;
        }
    };
    /**
     * Maps the pressed dialog button to a limit; cancel or any other id keeps the old limit, which
     * is still written back and the list reloaded.
     */
    Handler.Callback limitCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.limit_today: historyLimit = VIEW_DAY ;
                    break;
                case R.id.limit_in2days: historyLimit = VIEW_NEXT_2DAYS ;
                    break;
                case R.id.limit_in7days: historyLimit = VIEW_NEXT_WEEK ;
                    break;
                case R.id.limit_inMonth: historyLimit = VIEW_NEXT_MONTH ;
                    break;
                case R.id.limit_all: historyLimit = VIEW_ALL ;
                    break;
                default : // do nothing
            }
            // Any failure while saving the preference is swallowed, so the new limit still applies
            // for this session.
            try {
                SharedPreferences sharedPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putInt(getString(R.string.appShPref_viewHistoryLogLen), historyLimit);
                sharedPrefEditor.commit() ;
            } catch (Exception ex) { }
            updateLimitIcon() ;
            refreshList();
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed edit leaves the list as it is.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_EDIT_ENTRY) {
            refreshList() ;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the sizes that depend on screen dimensions when the activity receives a
        // configuration change such as rotation.
        adjustRecyclerWidth();
        adjustFooterHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied and the title feature requested before setContentView, since
        // Android requires window features to be set before the content view exists.
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);
        findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);// initial hide fotter-bars

        historyStore = new DatabaseHelper(getApplicationContext());

        final Handler appHandler = new Handler();

        // The display mode from the caller wins over the default of 3 only when the extra is
        // present.
        if (getIntent() != null && getIntent().hasExtra("md"))
            displayMode = getIntent().getIntExtra("md", 3) ;
        try {
            SharedPreferences sharedPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            historyLimit = sharedPref.getInt(getString(R.string.appShPref_viewHistoryLogLen), VIEW_NEXT_WEEK);
        } catch (Exception ex) { }
        updateLimitIcon() ;

        // The adapter is not attached here; refreshList in onResume supplies it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.rows_recycler_view);
        recyclerView.setLayoutManager(layoutManager); // use a linear layout manager

        findViewById(R.id.menu_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the limit dialog; the pressed button id reaches limitCallback as msg.arg1.
                ButtonDialog.showButtonDialog(
                        activity,
                        limitCallback,
                        R.layout.todo_limit_dlg,
                        new int[]{R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days, R.id.limit_inMonth, R.id.limit_all
                                , R.id.dlg_cancel_btn},
                        activity.getString(R.string.text_Limit),
                        Gravity.CENTER);
            }
        });
        ((EditText)findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Texts shorter than two characters clear the filter instead of leaving the last
                // search in place, so deleting back to one character shows every row again.
                if (s.toString() == null) return;
                if (s.toString().length() >= 2) searchText = s.toString();
                else searchText = "";

                refreshList();
            }
        });
        findViewById(R.id.top_right_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete dialog only opens when the adapter reports at least one selected row.
                if (((HistoryAdapter)adapter).hasSelection())
                    ConfirmDeleteDialog.showConfirmDeleteDialog(
                            view, "?", confirmCallback, false) ;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press closes an open footer and keeps the activity; the next one finishes
        // it with RESULT_OK.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById(R.id.fotter_infobar_rl).getVisibility() == View.VISIBLE) {
                findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                return false;
            }
            setResult(RESULT_OK);

            finish();
        }
        super.onKeyDown(keyCode, event);
        return false;
    }
    @Override
    protected void onPause() {
        // Nothing is saved on pause; the limit is written to the preferences as soon as it is
        // chosen.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here means the list is also rebuilt whenever the activity returns to the
        // foreground, not only after an edit.
        refreshList();

        adjustRecyclerWidth();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        // Only delegates to the superclass; the database helper created in onCreate is not closed
        // in any lifecycle method shown here.
        super.onStop();

    }

}
