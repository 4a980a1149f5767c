/*
 * Fills the history screen's footer with the details of one stored history entry, loaded by id
 * through HistoryRepository. The entry's reservation start timestamp picks one of two panels: -1
 * fills and shows the to-do panel, any other value fills and shows the reservation panel, and each
 * time the other panel is hidden. Each text field is shown only when its stored value is
 * non-empty; otherwise it is cleared and collapsed. Participants are stored as an id list and are
 * resolved to customer display names before display.
 */
package history.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.HistoryRepository;

public class HistoryFooterBinder {

    public void bindFooter(Activity activity, DatabaseHelper dataSource, long entryId) {
        // A null result means no entry matched the id, and the method returns without changing any
        // view.
        ContentValues values = HistoryRepository.getValuesById(
                entryId, activity, dataSource);
        if (values == null) return;

        // The calendar starts at the completion time, and each branch below then overwrites it.
        // Unboxing the Long fails with a NullPointerException if the entry has no completion
        // timestamp, so every entry must carry one.
        Calendar cal =Calendar.getInstance();
        cal.setTimeInMillis(
                values.getAsLong(activity.getString(R.string.tc_hist_complete_ts)));

        // A start timestamp of -1 marks an entry that is not a reservation. The Long is unboxed
        // for this comparison, so the value must be present.
        if ( values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)) == -1) {

            // A due timestamp of -1 means there is no due date, and in that case the due-date view
            // is not touched at all.
            if ( values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)) != -1) {

                cal.setTimeInMillis( values.getAsLong(
                        activity.getString(R.string.tc_hist_td_due_ts)));

                cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));

                // A null or empty formatted string hides the due-date view instead of showing a
                // blank line.
                String tmp = DateTimeFormats.formatDateTime(activity, cal);
                if (tmp != null && !tmp.isEmpty()) {
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(tmp);
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
                }
            }
            // Each view is cleared as well as set to GONE, so text from an entry bound earlier
            // cannot stay in it when the new value is empty.
            String tmp = values.getAsString(activity.getString(R.string.tc_hist_title));
            if (tmp!=null && !tmp.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setText(tmp);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.GONE);
            }
            tmp = values.getAsString(activity.getString(R.string.tc_hist_desc));
            if (tmp!=null && !tmp.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText(tmp);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.GONE);
            }
            tmp = values.getAsString(activity.getString(R.string.tc_hist_progress));
            if (tmp!=null && !tmp.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setText(tmp);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.GONE);
            }

            // The to-do panel becomes visible only after its fields are filled, and the
            // reservation panel is hidden so that only one panel shows.
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);
        } else {

            // This binder never shows the employee line or the adults/children line for
            // reservations.
            activity.findViewById( R.id.fotter_rsv_employee_tv).setVisibility(View.GONE);

            // The duration text is set and shown without an empty check, unlike the other fields.
            cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            String timePeriod = values.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
            ((TextView)activity.findViewById(R.id.fotter_rsv_rsv_label)).setText( timePeriod );
            activity.findViewById(R.id.fotter_rsv_rsv_label).setVisibility(View.VISIBLE);

            String title = values.getAsString(activity.getString(R.string.tc_hist_title));
            if (title != null && !title.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_title_tv)).setText(title);
                activity.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_title_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.GONE);
            }

            activity.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.GONE);

            // The participants field holds a list of customer ids, not display text. The non-empty
            // check only decides whether the participants view is shown.
            String tmpm = values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
            if (tmpm != null && !tmpm.isEmpty()) {
                // The variable is reset so it can collect the resolved names.
                tmpm = "";

                // Each parsed id is looked up in the customer table, and its display name is added
                // on its own line. For example, ids whose names are "Ann", an empty name and "Bob"
                // produce "Ann\nBob".
                for (long id: AppointmentRepository.parseIdList(values.getAsString(
                        activity.getString(R.string.tc_hist_rsv_participants_text)))) {
                    String displayText = CustomerTable.getDisplayName(activity, dataSource, id, 2);
                    if (displayText!=null && !displayText.isEmpty()) {
                        // A newline goes in only between names, so the text has no leading or
                        // trailing line break and names that resolve empty leave no gap.
                        if (!tmpm.isEmpty())
                            tmpm += "\n";
                        tmpm += displayText;
                    }
                }

                ((TextView) activity.findViewById(R.id.fotter_rsv_participants_tv)).setText(tmpm);
                // The view is shown even if no id resolved to a name, in which case it is visible
                // but blank.
                activity.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_participants_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.GONE);
            }

            // Resource, services, description and progress follow the same rule: show non-empty
            // text, otherwise clear and collapse the view.
            String tmp = values.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text));
            if (tmp != null && !tmp.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_resource_tv)).setText(tmp);
                activity.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_resource_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.GONE);
            }

            tmp = values.getAsString(activity.getString(R.string.tc_hist_rsv_services_text));
            if (tmp!=null && !tmp.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setText(tmp);
                activity.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.GONE);
            }

            tmp = values.getAsString(activity.getString(R.string.tc_hist_desc));
            if (tmp!=null && !tmp.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_descr_tv)).setText(tmp);
                activity.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_descr_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.GONE);
            }

            tmp = values.getAsString(activity.getString(R.string.tc_hist_progress));
            if (tmp!=null && !tmp.isEmpty()) {
                ((TextView) activity.findViewById(R.id.fotter_rsv_progress_tv)).setText(tmp);
                activity.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) activity.findViewById(R.id.fotter_rsv_progress_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.GONE);
            }

            // The to-do panel is hidden and the reservation panel is shown, mirroring the swap at
            // the end of the to-do branch.
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);
        }
    }
}
