/*
 * Shows a dialog with three fixed group-message mode buttons. A click on any of them sends its id
 * in arg1 and its label in obj to the caller's callback, then dismisses the dialog. The cancel
 * button only dismisses.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import gmin.app.reservations.hr2g.free.R;
import app.ui.StyledDialog;

public class MassMsgTargetDialog {
    /**
     * Unlike ListDialog.dispatchChoice, this casts v to Button unconditionally, so only Button
     * views may reach it. The three ids wired below are its only callers here.
     */
    static public boolean dispatchChoice(View v , final Dialog d, Handler.Callback hCallback){
        Handler handler = new Handler(hCallback); // Create a new handler for result handling
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = ((Button)v).getText().toString();
        handler.sendMessage(msg);
        d.dismiss();
        return true;
    }

    static public void showMassMsgTargetDialog(Activity c, String sTitle, Handler.Callback hCallback){
        final StyledDialog dialog = new StyledDialog(c, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.mass_msg_target_dlg);
        dialog.setTitle(sTitle);
        UiHelper.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);


        // These are the views whose clicks are forwarded. The callback tells the modes apart by
        // comparing arg1 with these ids.
        int[] btns = new int[]{
                 R.id.btn_grpmsg_mode_cugrp
                ,R.id.btn_grpmsg_mode_rsvgrp
                ,R.id.btn_grpmsg_mode_rsvdate
        };

        for(int id : btns){
            dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dispatchChoice(view, dialog, hCallback);
                }
            });
        }


        dialog.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();  // When cancel button is clicked, close the dialog
            }
        });

        dialog.show();
    }
}
