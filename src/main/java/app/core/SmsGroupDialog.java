/*
 * Shows a dialog for editing one message text. On send, it posts a Handler message to the caller's
 * callback with the send button's id in arg1 and the entered text in obj, then closes. Cancel
 * closes it without a message.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import gmin.app.reservations.hr2g.free.R;

import app.ui.StyledDialog;

public class SmsGroupDialog {

    public static boolean sendMessageText(View v, Dialog dlg, Handler.Callback cb) {
        // The layout must contain msg_text_et, since both this method and showSmsGroupDialog read
        // it without a null check.
        EditText et = dlg.findViewById(R.id.msg_text_et);
        String groupMessageText = et.getText().toString();
        if (groupMessageText == null)
            groupMessageText = "";

        Handler selHdl = new Handler(cb);

        Message sdMsg = new Message();
        sdMsg.arg1 = v.getId();
        sdMsg.obj = groupMessageText;
        // The message is queued on the current thread's looper, so the callback receives it after
        // the dialog is dismissed.
        selHdl.sendMessage(sdMsg);

        dlg.dismiss();

        return true;
    }
    public static void showSmsGroupDialog(Activity activity, String dialogTitleText, String initialMessageText, final Handler.Callback callback) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.sms_2_grp_dlg);
        dialog.setTitle(dialogTitleText);
        UiHelper.applyDialogTitleStyle(dialog);

        dialog.setCancelable(true);

        EditText et = dialog.findViewById(R.id.msg_text_et);
        // The field starts with the caller's text, which the user may edit before sending.
        et.setText(initialMessageText);

        dialog.findViewById(R.id.send_msg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessageText(view, dialog, callback);
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
