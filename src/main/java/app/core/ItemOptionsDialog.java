/*
 * Builds and shows a styled options dialog for one customer, identified by cid. It picks which
 * action rows to show from a config setting, device capabilities and the stored customer data.
 * Each visible action row has its buttons wired through bindButtonClicks to sendChoiceAndDismiss.
 * That method posts the button's view id and the cid to the caller's Handler.Callback and closes
 * the dialog. The search and cancel buttons are handled here instead: search starts the
 * reservation search for this customer, and cancel only dismisses.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;

public class ItemOptionsDialog {
	/**
	 * Puts the clicked view's id in arg1 and cid as a Long in obj, then posts the message through
	 * a Handler bound to the current thread's looper. The callback therefore runs on a later loop
	 * pass, after dismiss below has already run. Always returns true.
	 */
	public static boolean sendChoiceAndDismiss(final View actionButton, final Dialog dialog, final Handler.Callback cbk, final long cid) {
		Handler h = new Handler(cbk);
		Message msg = new Message();
		msg.arg1 = actionButton.getId();
		msg.obj = new Long(cid);
		h.sendMessage(msg);
		dialog.dismiss();
		return true;
	}
	
	/**
	 * Looks up the row by id and, only if it is a LinearLayout, attaches the click listener to
	 * each direct Button child. Other children and nested buttons get no listener, and a missing
	 * or non-LinearLayout row is skipped without notice.
	 */
	private static void bindButtonClicks(final Dialog dialog, final Handler.Callback cbk, final int btn_ll_id, final long cid) {
        if (dialog.findViewById(btn_ll_id) instanceof android.widget.LinearLayout) {
            for (int _i=0; _i< ((android.widget.LinearLayout)dialog.findViewById(btn_ll_id)).getChildCount(); _i++) {
                if ( ((android.widget.LinearLayout)dialog.findViewById(btn_ll_id)).getChildAt(_i) instanceof Button) {
                    ((Button)((android.widget.LinearLayout)dialog.findViewById(btn_ll_id)).getChildAt(_i)).setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            sendChoiceAndDismiss(v, dialog, cbk, cid);
                        }
                    });
                }
            }
        }
	}
	
    public static void showItemDialog(final Activity activity, final DatabaseHelper appDb, String extTitle, String addMoreInfo, final long cid, boolean show_sms_call_btns, final Handler.Callback cbk) {
		final app.ui.StyledDialog customDialog = new app.ui.StyledDialog(activity, R.style.custom_dialog_style);
		customDialog.setContentView(R.layout.cu_list_item_dialog);
		customDialog.setTitle("?");

		UiHelper.applyDialogTitleStyle(customDialog); 

		customDialog.setCancelable(true);
		customDialog.setTitle(extTitle);
        
        int cust_data_avail = 0;
        
        
        customDialog.findViewById(R.id.delete_btn_ll).setVisibility(View.VISIBLE);

        // Call and SMS rows are hidden up front when the GSM setting, after trimming, is not
        // exactly Y, or when the device lacks that capability. The loop below can hide these rows
        // but never shows them again.
        boolean useGsm = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
		if (!useGsm || PhoneActions.isVoiceCapable(activity)==false) customDialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		if (!useGsm || PhoneActions.isSmsCapable(activity)==false) customDialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);

        // bit 1: phone number available, bit 2: e-mail available
        cust_data_avail = CustomerTable.getContactFlags(cid, activity, appDb);
		
		ContentValues gpsLoc = CustomerTable.loadLatLng(cid, activity, appDb);
		// The map row appears only when a location was loaded and it is not the -1/-1 pair, which
		// is treated as no location set.
		if (gpsLoc==null || gpsLoc.size()==0 || (gpsLoc.getAsDouble("lat")==-1 && gpsLoc.getAsDouble("lng")==-1)) customDialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);
		else customDialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.VISIBLE);
        
        final int btn_ll_ids[] = { R.id.edit_btn_ll, R.id.email_btn_ll, R.id.sms_btn_ll, R.id.call_btn_ll, R.id.whatsapp_ll, R.id.gpsloc_btn_ll, R.id.delete_btn_ll };

        for (int x = 0; x<btn_ll_ids.length; x++) {
        	int btn_ll_id = btn_ll_ids[x];

            // EMAIL BTN
            if (btn_ll_id==R.id.email_btn_ll)  {
                // Flags come from getContactFlags. For example, 1 means a phone number only:
                // e-mail is hidden here while SMS, call and WhatsApp stay eligible; 3 keeps all of
                // them.
                if ( (cust_data_avail & 2) ==0 ) {
                    customDialog.findViewById(btn_ll_id).setVisibility(View.GONE);
                    // Rows hidden in this loop skip the binding step, so their buttons get no
                    // listener.
                    continue;
                };
            }

            // SMS or CALL BTN
            else if (btn_ll_id==R.id.sms_btn_ll || btn_ll_id==R.id.call_btn_ll)  {
                if (!show_sms_call_btns || (cust_data_avail & 1) ==0 ) {
                    customDialog.findViewById(btn_ll_id).setVisibility(View.GONE);
                    continue;
                };
            }

            // WHATSAPP BTN
            else if (btn_ll_id==R.id.whatsapp_ll)  {
                if ( (WhatsAppContactDialog.isWhatsAppInstalled(activity) == false) || (cust_data_avail & 1) ==0 ) {
                        // if is NOT installed OR has NO phone numbers saved...
                    customDialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
                        continue;
                    } else {
                        customDialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
                    }
                }


            // BIND ACTION LOGIC
           bindButtonClicks(customDialog, cbk, btn_ll_id, cid);
         
        }
        
        customDialog.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE); // in all cases SHOW this btn
        
        // search_btn
        customDialog.findViewById(R.id.search_btn).setOnClickListener(new android.view.View.OnClickListener() {
             public void onClick(View v) {
            	 
            	Intent i = new Intent(activity, SearchReservationActivity.class);
 		        i.putExtra("cid", cid);
 		        activity.startActivity(i);
            	customDialog.dismiss();
             }
        });
         
        // cancel_btn
        customDialog.findViewById(R.id.cancel_btn).setOnClickListener(new android.view.View.OnClickListener() {
             public void onClick(View v) { customDialog.dismiss(); }
        });    
        
        customDialog.show();   
    }
}
