/*
 * Shows a centered confirm-delete dialog whose OK and Cancel buttons both go through
 * handleDeleteConfirm. That method posts one Message to the caller's Handler.Callback and then
 * dismisses the dialog. The callback tells the buttons apart by msg.arg1, which holds the clicked
 * view's id, and reads msg.arg2 as 1 when the phone-book checkbox is ticked and 0 otherwise.
 */
package app.core;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import gmin.app.reservations.hr2g.free.R;
import app.ui.StyledDialog;

public class ConfirmDeleteDialog {

    /**
     * Precondition: d must contain the del_pbook_also_cb checkbox, because cb is used without a
     * null check. The checkbox state is read even when its row is hidden, so arg2 reflects it
     * either way.
     */
    public static boolean handleDeleteConfirm(View v, final Dialog d, Handler.Callback hCallback){
        Handler handler = new Handler(hCallback); // Create a new handler for result handling
        CheckBox cb = (CheckBox) d.findViewById(R.id.del_pbook_also_cb);
        int checkval = 0;
        if(cb.isChecked())
            checkval = 1;
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.arg2 = checkval;
        // sendMessage only queues the message on the looper of the thread running this click, so
        // the callback runs after this method has returned and the dialog has been dismissed.
        handler.sendMessage(msg);
        d.dismiss();
        return true;
    }
    public static void showConfirmDeleteDialog(View view, String title, Handler.Callback hCallback, boolean hasPhoneBook) {
        final Dialog dialog = new StyledDialog(view.getContext(), R.style.custom_dialog_style);
        dialog.setContentView(R.layout.confirm_delete_dialog);
        dialog.setTitle(title);
        UiHelper.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);
        Window win = dialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.CENTER;
        // Clears the blur-behind flag so the window under the dialog is not blurred.
        params.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        win.setAttributes(params);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handleDeleteConfirm(view, dialog, hCallback);
            }
        });
        // Cancel takes the same path as OK, so cancelling also delivers a message; the callback
        // must compare arg1 with ok_btn. Dismissing with the back key sends no message at all.
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handleDeleteConfirm(view, dialog, hCallback);
            }
        });
        // Shows the "delete from phone book too" row only when the caller says a phone-book entry
        // exists.
        if(hasPhoneBook)
            dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.VISIBLE);
        else
            dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.GONE);
        dialog.show();
    }
}
