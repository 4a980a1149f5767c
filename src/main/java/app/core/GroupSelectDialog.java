/*
 * Builds a selection dialog in code instead of from a layout. It lays out a vertical LinearLayout
 * of full-width buttons, one per row returned by ServantDao.loadServants, inside a ScrollView so
 * that long lists scroll. Each label and background come from the row's ContentValues, keyed by
 * column names held in string resources. A tap passes the chosen id to the caller through a
 * Handler wrapping its callback. That Handler is created in onClick on the UI thread, so the
 * callback runs there later from the message queue, after dismiss has been called.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import gmin.app.reservations.hr2g.free.R;
import app.ui.StyledDialog;

import java.util.ArrayList;

/**
 * Dialog listing the servants (staff "groups") in their list order; a tap sends
 * a Message whose obj is the servant's _id (Long) to the callback and closes the dialog.
 */
public class GroupSelectDialog {

    public static void showGroupSelectDialog(final Activity activity, DatabaseHelper dbHelper, final Handler.Callback callback) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
        list.setPadding(pad, pad, pad, pad);

        // An empty list gives a dialog with only its title.
        ArrayList<PendingRow> servants = ServantDao.loadServants(activity, dbHelper);
        for (final PendingRow servant : servants) {
            Button btn = new Button(activity);
            // Surname and name are joined directly with no space between them, e.g. "Smith" and
            // "Anna" show as "SmithAnna".
            btn.setText(servant.getValues().getAsString(activity.getString(R.string.tc_servant_surname))
                    + servant.getValues().getAsString(activity.getString(R.string.tc_servant_name)));
            // The background image is picked by ServantDao.getServiceIcon from the row's const id
            // column.
            btn.setBackgroundResource(ServantDao.getServiceIcon(activity,
                    servant.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id))));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    // The callback receives the row's _id in msg.obj as a Long; arg1 stays 0.
                    msg.obj = Long.valueOf(servant.getId());
                    new Handler(callback).sendMessage(msg);
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The bottom margin spaces the buttons apart.
            lp.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
            list.addView(btn, lp);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        dialog.setContentView(scroll);
        dialog.setTitle(activity.getString(R.string.text_Group));
        UiHelper.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);
        dialog.show();
    }
}
