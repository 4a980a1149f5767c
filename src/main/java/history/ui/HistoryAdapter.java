/*
 * Feeds history entries into a RecyclerView. Each row is inflated from history_row, and its stored
 * values are looked up through HistoryRepository. It then shows either a task layout (due date,
 * group, item) or a reservation layout (date, resource, participants). A touch listener on each
 * row times presses to tell short taps from long presses: taps open the entry footer in the
 * activity, and long presses toggle the item's selected flag. styleRow repaints rows from that
 * flag, and the header button switches between a trash icon and the history-length icon depending
 * on hasSelection; getSelectedIds hands the chosen entries to callers.
 */
package history.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;

import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.HistoryRepository;
import app.core.UiHelper;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder> {

    /**
     * Set on each ACTION_UP: true after a long press, false after a tap. It decides whether the
     * header button or the entry footer is updated.
     */
    private boolean selectionMode = false;

    private ActHistoryLog activity;
    private DatabaseHelper dataSource;
    /**
     * Static, so every adapter instance shares one list and each constructor call replaces it.
     */
    private static ArrayList<HistoryItem> rows;

    /**
     * The list is kept by reference, so the caller's later edits to it are what the adapter reads.
     */
    public HistoryAdapter(ActHistoryLog a, DatabaseHelper ds, ArrayList<HistoryItem> ri) {
        activity = a;
        dataSource = ds;
        rows = ri;
    }

    @Override
    public HistoryAdapter.RowHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself. The root of history_row
        // must be a LinearLayout or the cast fails.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_row, parent, false);
        HistoryAdapter.RowHolder vh = new HistoryAdapter.RowHolder(v);

        return vh;
    }

    /**
     * Binds one row. All text fields are first made visible again because a recycled holder may
     * still carry the GONE state left by a previous binding of the other row type. Each branch
     * then hides the fields it does not use.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {

        ((TextView)holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.rowLayout.findViewById(R.id.td_due_date_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.rowLayout.findViewById(R.id.grp_name_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.rowLayout.findViewById(R.id.item_name_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.rowLayout.findViewById(R.id.rsv_date_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(View.VISIBLE);

        Calendar cal = Calendar.getInstance();
        // An appointmentId of zero or less marks a task entry; anything above zero is a
        // reservation.
        if (rows.get(position).appointmentId <= 0) {
            ((ImageView) holder.rowLayout.findViewById(R.id.row_ico)).setImageResource(
                    UiHelper.getThemeAttrResource(activity, R.attr.ic_tdl_tasksonly_drawable));

            ContentValues values = HistoryRepository.getValuesById(
                    rows.get(position).entryId, activity, dataSource);
            // With no stored values the method returns at once, before the comment text, styling
            // and touch listener are set for this position.
            if (values == null || values.size()==0) return;

            // The due time is read as epoch milliseconds under the key named by a string resource,
            // and only the day, month and year are shown.
            cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));

            ((TextView)holder.rowLayout.findViewById(R.id.td_due_date_tv)).setText(
                    DateTimeFormats.formatDayMonthYear(activity, cal));
            ((TextView)holder.rowLayout.findViewById(R.id.grp_name_tv)).setText(
                    rows.get(position).groupName);
            ((TextView)holder.rowLayout.findViewById(R.id.item_name_tv)).setText(
                    rows.get(position).itemName);

            ((TextView)holder.rowLayout.findViewById(R.id.rsv_date_tv)).setVisibility(View.GONE);
            ((TextView)holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setVisibility(View.GONE);
            ((TextView)holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setVisibility(View.GONE);
            ((TextView)holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(View.GONE);
        } else {
            ContentValues values = HistoryRepository.getValuesById(
                    rows.get(position).entryId, activity, dataSource);
            // Same early return as the task branch when nothing is stored for the entry.
            if (values == null || values.size()==0) return;

            ((ImageView) holder.rowLayout.findViewById(R.id.row_ico)).setImageResource(
                    UiHelper.getThemeAttrResource(activity, R.attr.ic_go2cal_drawable));

            // Reservations show their start time, formatted with both date and time.
            cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));

            ((TextView)holder.rowLayout.findViewById(R.id.rsv_date_tv)).setText(
                    DateTimeFormats.formatDateTime(activity, cal));
            ((TextView)holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setText(
                    values.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text)));

            // Builds a comma-separated list of participant names from the stored id list. Ids
            // whose display name is null or empty are skipped, so ids 7, 8 and 9 with names X,
            // empty and Y give "X, Y".
            String txtNameList = "";
            for (long id : AppointmentRepository.parseIdList(
                    values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text)))) {
                String displayText = CustomerTable.getDisplayName(activity, dataSource, id, 2);
                if (displayText!=null && !displayText.isEmpty()) {
                    // The separator is added only once a name is already present, so the text
                    // never starts with a comma.
                    if (!txtNameList.isEmpty()) txtNameList += ", ";
                    txtNameList += displayText;
                }
            }

            ((TextView)holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setText(txtNameList);

            ((TextView)holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(View.GONE);
            ((TextView)holder.rowLayout.findViewById(R.id.td_due_date_tv)).setVisibility(View.GONE);
            ((TextView)holder.rowLayout.findViewById(R.id.grp_name_tv)).setVisibility(View.GONE);
            ((TextView)holder.rowLayout.findViewById(R.id.item_name_tv)).setVisibility(View.GONE);
        }
        ((TextView)holder.rowLayout.findViewById(R.id.updt_comment_tv)).setText(
                rows.get(position).comment);


        // Styling runs after the texts are set so the colours match the current selected flag.
        styleRow(holder, position);

        // a short tap shows the entry, a long press toggles its selection
        holder.rowLayout.setOnTouchListener(new View.OnTouchListener() {
            // Per-row listener state: the time of the last ACTION_DOWN, used to measure the press
            // length on ACTION_UP.
            long touchDownTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownTime = System.currentTimeMillis();
                    // Gives instant feedback with a translucent gray highlight while the finger is
                    // down.
                    holder.rowLayout.setBackgroundColor(0x55a9a9a9);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // On cancel only unselected rows drop the highlight; selected rows keep their
                    // look.
                    if (!rows.get(position).selected)
                        holder.rowLayout.setBackgroundColor(0xc0c0c0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    long currTime = System.currentTimeMillis();
                    // Presses shorter than 700 ms count as taps. Down at 1000 and up at 1500 gives
                    // 500, a tap; up at 1800 gives 800, a long press.
                    if (currTime - touchDownTime < 700) {
                        selectionMode = false;
                        // A tap on an unselected row shows its footer and returns early, skipping
                        // the restyle and header updates below. A tap on a selected row falls
                        // through, and its footer is shown at the end.
                        if (!rows.get(position).selected) {
                            holder.rowLayout.setBackgroundColor(0xc0c0c0);

                            activity.showEntryFooter(rows.get(position).entryId);

                            return true;
                        }
                    } else {
                        // A long press flips the selected flag and runs the selection handling
                        // below.
                        selectionMode = true;
                        if (rows.get(position).selected) {
                            rows.get(position).selected = false;
                            holder.rowLayout.setBackgroundColor(0xc0c0c0);
                        } else {
                            rows.get(position).selected = true;
                        }
                    }

                    // Repaints the row from its new selected flag, replacing the touch highlight.
                    styleRow(holder, position);

                    if (selectionMode) {
                        // With at least one row selected, the header button becomes a clickable
                        // trash button, white on themes below index 4 and black otherwise.
                        if (hasSelection()) {
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(
                                    UiHelper.getThemeAttrResource(activity, R.attr.actHeaderSearchButtonBg));
                            activity.findViewById(R.id.top_right_btn).setClickable(true);
                            if (UiHelper.getThemeIndex(activity) < 4)
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_white);
                            else
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_black);
                        } else {
                            // Once the last selection is cleared, the button stops being clickable
                            // and gets the history-length icon back.
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(
                                    UiHelper.getThemeAttrResource(activity, R.attr.todoRowBackground));
                            activity.findViewById(R.id.top_right_btn).setClickable(false);

                            updateHistoryIcon();
                        }

                        // The entry footer is hidden whenever selection handling ran.
                        activity.findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                    }
                    else {
                        activity.showEntryFooter(rows.get(position).entryId);
                    }
                }

                // Every event is consumed, so the row gets no click or long-click callbacks from
                // the framework.
                return true;
            }
        });
    }

    /**
     * Sets background and text colours from the item's selected flag. Binding and touch handling
     * both call it, so the two paths always agree.
     */
    private void styleRow(RowHolder holder, int position) {
        if (!rows.get(position).selected) {
            holder.rowLayout.setBackgroundColor(0x112233);

            ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setTextColor(
                    UiHelper.getThemeAttrColor(activity, R.attr.textColor_r6));
            ((TextView) holder.rowLayout.findViewById(R.id.grp_name_tv)).setTextColor(
                    UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
            ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setTextColor(
                    UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setTextColor(
                    UiHelper.getThemeAttrColor(activity, R.attr.textColor_r6));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setTextColor(
                    UiHelper.getThemeAttrColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setTextColor(
                    UiHelper.getThemeAttrColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setTextColor(
                    UiHelper.getThemeAttrColor(activity, R.attr.textColor_r2));
            ((TextView) holder.rowLayout.findViewById(R.id.updt_comment_tv)).setTextColor(
                    UiHelper.getThemeAttrColor(activity, R.attr.textColor_r3));
        } else {
            holder.rowLayout.setBackgroundColor(0x50b0b0b0);

            // Selected rows gray out every text field in one loop instead of using per-field
            // colours.
            int[] ids = {R.id.td_due_date_tv, R.id.grp_name_tv, R.id.item_name_tv, R.id.updt_comment_tv,
                    R.id.rsv_date_tv, R.id.rsv_resource_name_tv, R.id.rsv_employee_tv, R.id.rsv_participants_tv };
            for (int id:ids)
                ((TextView) holder.rowLayout.findViewById(id)).setTextColor(
                        UiHelper.getThemeAttrColor(activity, R.attr.textGrayColor));
        }
    }

    // shows the icon of the selected history length in the header button
    private void updateHistoryIcon() {
        // Reads the stored length choice from the app's private preferences. It defaults to 3,
        // which maps to the 7-day icon.
        int histLogDaysPrefValue = activity.
                getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getInt(
                        activity.getString(R.string.appShPref_viewHistoryLogLen),
                        3);
        int resId = -1;
        // Values 1 to 5 map to icons; any other value leaves resId at -1, which is passed on
        // unchanged.
        switch (histLogDaysPrefValue) {
            case 5:   resId = R.attr.ic_listlen_all_drawable; break;
            case 4:   resId = R.attr.ic_listlen_30d_drawable; break;
            case 3:   resId = R.attr.ic_listlen_7d_drawable; break;
            case 2:   resId = R.attr.ic_listlen_2d_drawable; break;
            case 1:   resId = R.attr.ic_listlen_0d_drawable; break;
        }

        ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(
                UiHelper.getThemeAttrResource(activity, resId));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (rows == null)
            return 0;
        return rows.size();
    }

    /**
     * Caches the inflated row layout; the views inside it are looked up by id on each bind.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;

        public RowHolder(LinearLayout v) {
            super(v);
            rowLayout = v;
        }
    }

    /**
     * Scans rows in order and stops at the first selected one; an empty list gives false.
     */
    public boolean hasSelection() {
        for (HistoryItem ri:rows)
            if (ri.selected)
                return true;
        return false;
    }


    /**
     * Collects the entryId of each selected row in list order. It returns an empty list, not null,
     * when nothing is selected.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> selIds = new ArrayList<Long>();
        for (HistoryItem ri:rows) {
            if (ri.selected) {
                selIds.add(ri.entryId);
            }
        }
        return selIds;
    }
}
