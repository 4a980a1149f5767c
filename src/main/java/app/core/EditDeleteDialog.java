/*
 * Shows a cancelable dialog with edit, delete and cancel buttons for one item and reports the
 * chosen action through the caller's Handler.Callback. Both the edit and delete buttons go through
 * sendActionMessage. It packs the clicked button id, the type code and the item id into a Message,
 * then closes the dialog. Cancel only closes it.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import gmin.app.reservations.hr2g.free.R;

import app.ui.StyledDialog;

public class EditDeleteDialog {

    public static void showEditDeleteDialog(
              final long id
            , final int tp
            , View anchor
            , String dialogTitle
            , final Handler.Callback callback) {
        Context ctx = anchor.getContext();
        final StyledDialog dialog = new StyledDialog(ctx, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.edit_delete_dialog);
        dialog.setTitle(dialogTitle);
        UiHelper.applyDialogTitleStyle(dialog);

        dialog.setCancelable(true);

        // Type 4 hides the top separator here and the edit button below, leaving delete and
        // cancel.
        if (tp == 4) {
            dialog.findViewById(R.id.top_sep_ln).setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActionMessage(v, dialog, callback, id, tp);
            }
        });

        dialog.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendActionMessage(v, dialog, callback, id, tp);
            }
        });

        ((ImageButton) dialog.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (tp == 4) {
            dialog.findViewById(R.id.edit_btn).setVisibility(View.GONE);
        }

        dialog.show();
    }

    public static boolean sendActionMessage(
            View v, Dialog dialog, Handler.Callback callback, long id, int tp
    ) {
        // The Handler uses the calling thread's Looper, so the callback runs later from the
        // message queue, not inside this call.
        Handler messageHandler = new Handler(callback);
        Message message = new Message();
        // The callback tells edit from delete by this view id; arg2 carries tp and obj carries the
        // boxed item id.
        message.arg1 = v.getId();
        message.arg2 = tp;
        message.obj = (Long) id;

        // send the message to the handler
        messageHandler.sendMessage(message);

        dialog.dismiss();

        // Always returns false.
        return false;
    }
}
