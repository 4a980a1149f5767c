/*
 * Reads the display size from the context's resources and uses the width to size dialogs.
 * showConfirmDialog wraps an AlertDialog and reports the answer through a Handler.Callback, which
 * is called directly from the button click rather than posted to a Handler.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;

import gmin.app.reservations.hr2g.free.R;

/**
 * Screen size helpers and a plain yes/no dialog.
 */
public class DeviceScreen {

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    // makes the dialog as wide as the screen less the dialog margins
    public static void adjustDialogSize(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        Context ctx = dialog.getContext();
        // Example: 1080 px wide with a 24 px margin gives 1080 - 48 = 1032 px.
        int width = getScreenWidth(ctx) - 2 * ctx.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        // If the margins leave no positive width, the dialog falls back to the full width; its
        // height always follows the content.
        window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // asks the question; the callback gets arg1 = 1 for OK, 0 for cancel
    public static void showConfirmDialog(Activity activity, String title, String message, final Handler.Callback cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                send(cb, 1);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                send(cb, 0);
            }
        });
        // The dialog can also be cancelled with back or a tap outside; neither button listener
        // runs then, so the callback is not called.
        builder.show();
    }

    /**
     * A null callback is ignored; handleMessage runs synchronously on the calling thread.
     */
    private static void send(Handler.Callback cb, int answer) {
        if (cb == null) return;
        Message msg = new Message();
        msg.arg1 = answer;
        cb.handleMessage(msg);
    }
}
