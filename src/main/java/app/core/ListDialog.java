/*
 * Shows one of several prebuilt button groups in common_list_dialog, chosen by the type constant.
 * Every Button that is a direct child of that group posts its id and label to the caller's
 * callback through dispatchChoice, which then closes the dialog. The cancel button only dismisses,
 * so no message is sent.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.reservations.hr2g.free.R;
import app.ui.StyledDialog;

public class ListDialog {

    /**
     * Distinct values 1 to 7 that callers pass as type to select which group the dialog reveals.
     */
    static public int TYPE_CAL_TIMESLOT = 1;
    static public int TYPE_RSV_DUR = 2;
    static public int TYPE_RSV_DUR_AUTO = 3;
    static public int TYPE_DELETE_AFTER = 4;
    static public int TYPE_RSV_BTN_TEXT = 5;
    static public int TYPE_NUM_OF_WEEKS = 6;
    static public int TYPE_GRP_MSG_MODE = 7;


    /**
     * arg1 carries the view id and obj carries the button label, or "" for a view that is not a
     * Button. The message is delivered later on the calling thread's looper.
     */
    static public boolean dispatchChoice(View v , final Dialog d, Handler.Callback hCallback){
        Handler handler = new Handler(hCallback); // Create a new handler for result handling
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = "";
        if(v instanceof Button) {
            msg.obj = ((Button)v).getText().toString();
        }
        handler.sendMessage(msg);
        d.dismiss();
        return true;
    }

    static public void showListDialog(Activity c, String sTitle, int type, Handler.Callback hCallback){
        final StyledDialog dialog = new StyledDialog(c, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.common_list_dialog);
        dialog.setTitle(sTitle);
        UiHelper.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        ((LinearLayout) dialog.findViewById(R.id.items_list_calTimeslot)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_rsvDur)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_deleteAfter)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_rsvBtnText)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_numOfWeeks)).setVisibility(View.GONE);
        // The five groups above start hidden. items_list_grpmsg_mode is not among them, so it
        // keeps the visibility set by the layout.
        LinearLayout targetLL = null;
        if(type==TYPE_CAL_TIMESLOT) {
            targetLL = (LinearLayout) dialog.findViewById(R.id.items_list_calTimeslot);
        } else if(type==TYPE_RSV_DUR) {
            targetLL = ((LinearLayout) dialog.findViewById(R.id.items_list_rsvDur));
        } else if(type==TYPE_RSV_DUR_AUTO) {
            // TYPE_RSV_DUR_AUTO reuses the duration group but hides its auto row. TYPE_RSV_DUR
            // keeps that row and wires it below.
            targetLL = ((LinearLayout) dialog.findViewById(R.id.items_list_rsvDur));
            dialog.findViewById(R.id.btn_rsvDur_auto_ll).setVisibility(View.GONE);
        }else if(type== TYPE_DELETE_AFTER) {
            targetLL = ((LinearLayout) dialog.findViewById(R.id.items_list_deleteAfter));
        } else if(type==TYPE_RSV_BTN_TEXT) {
            targetLL = ((LinearLayout) dialog.findViewById(R.id.items_list_rsvBtnText));
        } else if (type == TYPE_NUM_OF_WEEKS) {
            targetLL = ((LinearLayout) dialog.findViewById(R.id.items_list_numOfWeeks));
        } else if (type == TYPE_GRP_MSG_MODE) {
            targetLL = ((LinearLayout) dialog.findViewById(R.id.items_list_grpmsg_mode));
        } else {
            // An unknown type, for example 0 or 8, returns here, so the dialog is built but never
            // shown.
            return;
        }
        // Covers a layout that lacks the chosen group id; the dialog is then not shown.
        if(targetLL==null)
            return;
        targetLL.setVisibility(View.VISIBLE);

        // Only plain TYPE_RSV_DUR wires the auto row. If that row is not a Button, its message
        // carries "" in obj.
        if(type==TYPE_RSV_DUR) {
            final View autobtn = dialog.findViewById(R.id.btn_rsvDur_auto_ll);
            autobtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dispatchChoice(view, dialog, hCallback);
                }
            });
        }

        // Only direct children that are Buttons get a listener; buttons nested inside inner
        // layouts of the group are not wired. Each wired click sends its own id and label.
        for(int i=0; i<targetLL.getChildCount(); i++){
            if(targetLL.getChildAt(i) instanceof Button) {
                targetLL.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dispatchChoice(view, dialog, hCallback);
                    }
                });
            }
        }

        // Cancel sends no message, so the callback cannot tell it from a back-key dismissal.
        dialog.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();  // When cancel button is clicked, close the dialog
            }
        });


        dialog.show();
    }

}
