/*
 * Shows a styled, cancelable dialog from a layout and turns clicks on chosen buttons into a
 * Handler message whose arg1 is the clicked view's id. showButtonDialog wires each listed button
 * to sendViewIdAndDismiss, which posts that id to the caller's callback and closes the dialog. An
 * optional cancel_btn only closes it and sends nothing.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.reservations.hr2g.free.R;

import app.ui.StyledDialog;

public class ButtonDialog {

    /**
     * The message is queued on the current thread's looper, so the callback runs after dismiss has
     * already been called.
     */
    public static boolean sendViewIdAndDismiss(View v, Dialog dlg, Handler.Callback cb) {
        Handler selHdl = new Handler(cb);

        Message sdMsg = new Message();
        sdMsg.arg1 = v.getId();
        selHdl.sendMessage(sdMsg);

        dlg.dismiss();

        return true;
    }

    public static void showButtonDialog(Activity activity,
        final Handler.Callback callback, int contentViewResourceId, int[] buttonIds, String title, int gravity) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(contentViewResourceId);

        dialog.setTitle(title);
        UiHelper.applyDialogTitleStyle(dialog);

        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = gravity;
        window.setAttributes(wlp);

        // Each id must exist in the content layout, or findViewById returns null and the call
        // throws.
        for (int i : buttonIds) {
            dialog.findViewById(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendViewIdAndDismiss(view, dialog, callback);
                }
            });
        }

        // This runs after the loop, so if cancel_btn is also in buttonIds its listener is replaced
        // here and it dismisses without sending its id.
        if (dialog.findViewById(R.id.cancel_btn) != null){
            dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();
    }

}
