/*
 * Builds and shows a dialog that lists the persons attached to one reservation, in one of two
 * modes. In call mode (mode 1), each row that has a phone number opens either a WhatsApp chat or
 * the dialer. In selection mode (mode 2), each row carries a checkbox, and the OK button fills a
 * configured message template and passes it to an e-mail chooser or to the SMS sender. Rows are
 * LinearLayout children of the items_list_ll container; the private helpers walk that view tree to
 * find checked ItemCheckBox views and reload each person by the id the box carries. The static
 * reservationDate is refreshed by formatReservationDate before the title and the template read it.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.map.MapOverlayHelper;
import app.ui.StyledDialog;
import widget.ItemCheckBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class ContactDialog {

	/**
	 * Formatted date and time of the most recently loaded reservation. It is read by the title
	 * and, at click time, by the OK handler, so a later call to showContactOptions rewrites it
	 * under any dialog that is still open.
	 */
	private static String reservationDate = "";

	/**
	 * Shows the persons of a reservation, either to call them or to pick recipients of an e-mail or SMS.
	 * @param mode - CALL=1, SELECT RECIPIENTS=2
	 * @param action - EMAIL=3, SMS=4
	 * @param triggerId - id of the view that opened the dialog; the WhatsApp ids open a chat instead of a call
	 */
	public static void showContactOptions(final Activity _context,final DatabaseHelper database, ConfigDatabase prefs, final int mode, final int action, final long _rsvId, 
			Handler.Callback callback, final Dialog isDlgToDismiss, final int triggerId){
		final StyledDialog dialog = new StyledDialog(_context,R.style.custom_dialog_style);
	    dialog.setContentView(R.layout.sel_persons4msg_dlg);
	    UiHelper.applyDialogTitleStyle(dialog);

		 dialog.setCancelable(true);
		 ((LinearLayout)dialog.findViewById(R.id.items_list_ll)).removeAllViews();
		 // If the reservation cannot be loaded, the method returns before anything is shown, and
		 // isDlgToDismiss stays open because its dismissal is only reached at the end.
		 final ContentValues rsvContent = AppointmentRepository.loadAppointment(_rsvId, _context, database);
		  if(rsvContent==null) return;
		 Calendar rsvTime=Calendar.getInstance();
		 // Must run before the title is set, since the mode 2 titles append reservationDate.
		 formatReservationDate(_context,rsvContent,rsvTime);  //(re)init: ContactDialog.reservationDate
		 // Mode 1 gets a plain call title; mode 2 titles depend on the action, and any action
		 // other than 3 or 4 leaves the title unset.
		 if(mode==1){
			 dialog.setTitle(_context.getString(R.string.text_call));
		 }
		 else{
			 if(action==3)  dialog.setTitle(_context.getString(R.string.text_email) +":  " + reservationDate );
			 else
			 if(action==4)  dialog.setTitle(_context.getString(R.string.text_sms) +":  " + reservationDate );
		 }

		 // Person ids come from the reservation's persons-list column, and their order is the
		 // order of the rows below.
		 final ArrayList<Long> userIdsArr = AppointmentRepository.parseIdList(rsvContent.getAsString(_context.getString(R.string.tc_rsv_persons_list)));
		 ContentValues userInfo = new ContentValues(); //  to reuse
		 final LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	     lParams1.gravity=Gravity.CENTER_VERTICAL;
	     lParams1.topMargin=_context.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
	     lParams1.bottomMargin=_context.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
	     double imgRate = 1.3;
	     // The icon is a square 1.3 times the default text size; for example, 20 px text gives
	     // (int)26.0 = 26 px per side.
	     int imgWidth=(int)(_context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*imgRate);
	     int imgHeight=(int)(_context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize)*imgRate);
	     final LinearLayout.LayoutParams lParamsImg = new LinearLayout.LayoutParams(imgWidth, imgHeight);
	     lParamsImg.setMargins(_context.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
	     lParamsImg.gravity=Gravity.CENTER_VERTICAL;
	     final LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		 lParams4.setMargins(0, _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
	     lParams4.gravity=Gravity.CENTER_VERTICAL;
	     final LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 lParams3.setMargins(_context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
	     lParams3.gravity=Gravity.CENTER_VERTICAL;
	     final int bwidth1 = _context.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
		 final LinearLayout.LayoutParams lineSeparatorParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, bwidth1);
		 lineSeparatorParams1.setMargins(_context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), _context.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV), _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
		 final LinearLayout.LayoutParams lineSeparatorParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, bwidth1);
		 lineSeparatorParams2.setMargins(_context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0, _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
		 Resources sysRes=Resources.getSystem();
		 // Looks up the platform's own btn_check drawable by name so every checkbox uses the
		 // system check mark; getIdentifier yields 0 when no such resource exists.
		 int checkMarkId=sysRes.getIdentifier("btn_check", "drawable", "android");

		((RadioGroup)dialog.findViewById(R.id.radio_grp)).removeAllViews();
		((LinearLayout)dialog.findViewById(R.id.items_list_ll)).removeAllViews();
		
		/*  separator */
		Button sep = new Button(_context);
		// In mode 2 the alpha byte is 0x00, so separators keep their spacing but are fully
		// transparent; in mode 1 they are drawn as partly transparent lines.
		int sepColor = 0x77AAAAAA;
		if(mode==2) sepColor=0x00112233;
		sep.setBackgroundColor(sepColor);
		((LinearLayout)dialog.findViewById(R.id.items_list_ll)).addView(sep,lineSeparatorParams1);
		
		/*  select all row */
		if(mode==2){
			 // The select-all box carries -1 as its item id instead of a person id. Because it is
			 // an ItemCheckBox inside a row layout, the helper scans also reach it and pass -1 to
			 // CustomerTable.loadUserValues.
			 final ItemCheckBox selAll = new ItemCheckBox(_context, -1L);
			 selAll.setButtonDrawable(checkMarkId);
			 selAll.setChecked(false);
			 selAll.setSingleLine();
			 selAll.setText("");
			 selAll.setPadding(0, _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 3*_context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			 selAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				 @Override
				 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					 // Sets every enabled ItemCheckBox in each row layout to the new state, so
					 // persons lacking the chosen channel stay unchecked. Each change fires that
					 // box's own listener, which re-evaluates the OK button.
					 for(int i=0;i<((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildCount();i++){
						 if(((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout){
							 LinearLayout ll = (LinearLayout)((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i);
						     for(int k=0;k<ll.getChildCount();k++){
						    	 if(ll.getChildAt(k) instanceof ItemCheckBox){ 
						    		 if(((ItemCheckBox)ll.getChildAt(k)).isEnabled()==true)  ((ItemCheckBox)ll.getChildAt(k)).setChecked(isChecked);
						    	 }
						     }
						 }						 
					 }
				 }
			 });
			 LinearLayout ll = new LinearLayout(_context);
			 ll.setBackgroundResource(R.drawable.td_row_selector);
			 ll.setLayoutParams(lParams1);
			 ll.setOrientation(LinearLayout.HORIZONTAL);
		     ll.setClickable(true);
		     TextView label = new TextView(_context);
		     UiHelper.applyTextStyle(_context,label,R.style.dataForm_labelStyle);
		     ll.addView(selAll,lParams3);
			 ll.addView(label,lParams4);
			 (  (LinearLayout)dialog.findViewById(R.id.items_list_ll)  ).addView(ll,lParams1);
			 
		/*separator */
			 Button sep2 = new Button(_context);
			 sep2.setBackgroundColor(sepColor);
			((LinearLayout)dialog.findViewById(R.id.items_list_ll)).addView(sep2,lineSeparatorParams2);
		 }
		

		/* inspect persons*/
		 Iterator<Long> iter = userIdsArr.iterator();
		 // Builds one row plus one separator per person id. An id whose data fails to load is
		 // skipped with continue, so it gets neither a row nor a separator, and its freshly
		 // created layout is discarded.
		 while (iter.hasNext()){
			 
			 final long currentUid = iter.next();
 			 LinearLayout ll = new LinearLayout(_context);
 			 ll.setBackgroundResource(R.drawable.td_row_selector);
			 ll.setOrientation(LinearLayout.HORIZONTAL);
		     ll.setClickable(true);
     		 userInfo = CustomerTable.loadUserValues(currentUid, _context, database);
			 if(userInfo==null) continue;
			 final String currentPhone= userInfo.getAsString(_context.getString(R.string.tc_user_tel_no));
			 String userLabel = userInfo.getAsString(_context.getString(R.string.tc_user_surname));
			 // The label is "surname name". When the surname is null or empty, the first name is
			 // not appended and the label stays empty; for example, surname "Lee" with name "Ana"
			 // gives "Lee Ana".
			 if(userLabel==null) userLabel="";
			 if(userLabel.isEmpty()==false) userLabel += " "+userInfo.getAsString(_context.getString(R.string.tc_user_name));
			 final String pname= userLabel;
			 // Channel bit mask: value 1 means a phone number is present, value 2 means an e-mail
			 // address is present. For example, a person with both gets 3, and a person with only
			 // e-mail gets 2.
			 int supportedCom=0;
			 if(userInfo.getAsString(_context.getString(R.string.tc_user_tel_no)).isEmpty()==false) supportedCom |= 1;
			 if(userInfo.getAsString(_context.getString(R.string.tc_user_email)).isEmpty()==false) supportedCom |= 2;
			
		     TextView label = new TextView(_context);
		     UiHelper.applyTextStyle(_context,label,R.style.dataForm_labelStyle);
		     label.setSingleLine();
    	     label.setTextColor(UiHelper.getThemeAttrColor(_context, R.attr.textWhiteColor));
		     label.setText("  " + userLabel);
		     label.setPadding(0, _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		     float multi = 0.70f;
		     if(mode == 2) multi = 0.73f;
		     // Minimum label width is 70% (73% in mode 2) of the footer button minimum width; for
		     // example, 200 px gives 140 px, or 146 px in mode 2.
		     label.setMinWidth((int)(multi*_context.getResources().getDimensionPixelSize(R.dimen.dialog_2fotterBtn_minWidth)));
		     label.setGravity(Gravity.CENTER);

			 if(mode==2){
				 final ItemCheckBox cBox = new ItemCheckBox(_context, currentUid);
				 cBox.setButtonDrawable(checkMarkId);
				 cBox.setChecked(false);
				 cBox.setSingleLine();
				 cBox.setText("");
				 cBox.setPadding(0, _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, _context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
				 // In selection mode the row itself takes no clicks; only the checkbox toggles
				 // selection.
				 ll.setClickable(false);
				 // The box is disabled and dimmed to 0.6 when the person lacks the channel the
				 // action needs: e-mail (3) needs bit 2, and SMS (4) needs bit 1. Disabled boxes
				 // get no listener and are skipped by select-all.
				 if((action==3 && (supportedCom & 0x02)==0) || ( action==4 && (supportedCom & 0x01)==0 )) {
					 cBox.setAlpha(0.6f);
					 label.setAlpha(0.6f);
					 cBox.setEnabled(false);
				 }
				 else{
					 cBox.setAlpha(1.0f);
					 label.setAlpha(1.0f);
					 cBox.setEnabled(true);
					 cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						 @Override
						 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							 // Rescans all rows after any change and stops at the first checked
							 // box. OK is enabled only while at least one box is checked, and this
							 // scan includes the select-all box.
							 boolean checked=false;
							 for(int i=0;i<((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildCount();i++){
								 if(((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout){
									 LinearLayout ll = (LinearLayout)((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i);
								     for(int k=0;k<ll.getChildCount();k++){
								    	 if(ll.getChildAt(k) instanceof ItemCheckBox){
								    		 if( ((ItemCheckBox)ll.getChildAt(k)).isChecked()==true){
								    			 checked=true;
								    			 break;
								    		 }
								    	 }
								     }
								 }
								 if(checked==true) break;
							 }
							 
							 ImageButton okBtn = (ImageButton)dialog.findViewById(R.id.ok_btn);
							 if(checked==true){
								 okBtn.setEnabled(true);
								 okBtn.setImageResource(R.drawable.ic_ok);
							 }
							 else{
								 okBtn.setEnabled(false);
								 okBtn.setImageResource(R.drawable.ic_ok_off);
							 }
						 }
					 });
				 }

				 ll.addView(cBox,lParams3);
				 ll.addView(label,lParams4);
				 (  (LinearLayout)dialog.findViewById(R.id.items_list_ll)  ).addView(ll,lParams1);
			 }
			 else
			 if(mode==1){
				 ImageView imgv = new ImageView(_context);
				 // Rows without a phone number are disabled and dimmed, and they never receive a
				 // click listener, in either the WhatsApp or the dial branch.
				 boolean phoneAvail= (supportedCom & 0x01)==0? false:true;
				 boolean enableRow= phoneAvail;
				 if(!phoneAvail){
					   imgv.setAlpha(0.6f);
					   label.setAlpha(0.6f);
				 }
				 else{
					 imgv.setAlpha(1.0f);
					 label.setAlpha(1.0f);
				 }
				 ll.setEnabled(enableRow);
				 // Either of the two WhatsApp trigger views makes every row open a WhatsApp chat;
				 // any other trigger id makes the rows dial the number.
				 if(triggerId==R.id.whatsapp_btn || triggerId==R.id.whatsapp_ll){
					    imgv.setImageResource(R.drawable.ic_whatsapp);
					    if(phoneAvail==true) ll.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
								 // The dismissal is posted, so it runs after this click callback
								 // returns and before or around the start of the next action.
								 dismissDialog(dialog);
								 WhatsAppContactDialog.showWhatsAppDialog(_context, currentPhone, pname);
							 }
					     });
				 }
				 else{
				        imgv.setImageResource(R.drawable.ic_call_cn);
						if(phoneAvail==true) ll.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
								 dismissDialog(dialog);
								 PhoneActions.dialNumber(_context, currentPhone);
							 }
					    });
				 }
				 ll.addView(imgv,lParamsImg);
				 ll.addView(label,lParams4);
				 (  (LinearLayout)dialog.findViewById(R.id.items_list_ll)  ).addView(ll,lParams1);
			 }
			 
			 
			 /*separator */
			 Button sep3 = new Button(_context);
			 sep3.setBackgroundColor(sepColor);
			((LinearLayout)dialog.findViewById(R.id.items_list_ll)).addView(sep3,lineSeparatorParams2);
		  }
		
		 if(mode==2){
		      ImageButton okBtn = (ImageButton)dialog.findViewById((R.id.ok_btn));
			  okBtn.setOnClickListener(new View.OnClickListener() {
			     @Override
			     public void onClick(View v) {
			    	 // The selection dialog is closed first; the rows remain reachable through the
			    	 // dialog object, so the scans below still read the checkbox states.
			    	 dialog.dismiss();
			         // Fills the configured template in order: date, then duration, then
			         // coordinates. Name, first-name and signature placeholders are filled later
			         // on the copy.
			         String msgTemplate = ConfigDatabase.getConfigValue(_context, _context.getString(R.string.appCfg_msgExtTemplate));
			         msgTemplate = msgTemplate.replace(_context.getString(R.string.smsPattern_date), reservationDate);
			         String tmp2 = DateTimeFormats.formatDuration(_context, rsvContent.getAsInteger(_context.getString(R.string.tc_rsv_duration)));
			         msgTemplate = msgTemplate.replace(_context.getString(R.string.smsPattern_duration), tmp2);
			         msgTemplate = msgTemplate.replace(_context.getString(R.string.smsPattern_gpsLocation), MapOverlayHelper.formatCoordinates(
			        		 rsvContent.getAsDouble(_context.getString(R.string.tc_rsv_loc_lat)), rsvContent.getAsDouble(_context.getString(R.string.tc_rsv_loc_lng))) );
			         String msgCopy=msgTemplate;
			         String fName="";
			         String name="";
			         
			         // With nothing checked the handler ends here; the dialog is already
			         // dismissed, so the user sees no message.
			         if(countCheckedContacts(dialog,_context,database)==0) return;
			         // One recipient gets both the first-name and the name placeholder, filled
			         // with display name variants 0 and 1. With several recipients, only one
			         // placeholder gets a comma-separated list of variant 2, preferring the
			         // first-name placeholder, and the other one is replaced with an empty string.
			         if(countCheckedContacts(dialog,_context,database)==1){
			        	 fName = collectNames(dialog,_context,database,0);
			        	 name = collectNames(dialog,_context,database,1);
			         }
			         else{
			        	 if(msgCopy.contains(_context.getString(R.string.smsPattern_fname))) fName = collectNames(dialog,_context,database,2);
			        	 else if(msgCopy.contains(_context.getString(R.string.smsPattern_name))) name = collectNames(dialog,_context,database,2);
			         }
			         
			         msgCopy = msgCopy.replace(_context.getString(R.string.smsPattern_fname), fName);
			         msgCopy = msgCopy.replace(_context.getString(R.string.smsPattern_name), name);
			         msgCopy = msgCopy.replace(_context.getString(R.string.smsPattern_signature), ConfigDatabase.getConfigValue(_context, _context.getString(R.string.app_cfg_param_sms_sign)) );
			         if(action==3){
			        	String emailAddresses= collectContacts(dialog,_context,database,action);
		                // Only an address string of at least 4 characters after trimming starts
		                // the chooser. A shorter result falls through to the dismissal at the end
		                // of the handler without sending anything.
		                if(emailAddresses.trim().length()>=4){
				        	final Intent mailInt = new Intent(Intent.ACTION_SEND);
				            // All selected addresses go as one comma-joined string in a
				            // single-element array, not one array element per address.
				            mailInt.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddresses});
				            mailInt.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
				            mailInt.putExtra(android.content.Intent.EXTRA_TEXT,  msgCopy);
				            // The message/rfc822 type makes the chooser offer only apps that
				            // handle e-mail.
				            mailInt.setType("message/rfc822");
				            dismissDialog(dialog);
						    _context.startActivity(Intent.createChooser(mailInt,_context.getString(R.string.text_email)));
						    return;
		                }
			         }

			         else if(action==4){
			        	String phoneNos = collectContacts(dialog,_context,database,action);
			        	// Phone numbers are passed as one comma-joined string; as with e-mail,
			        	// fewer than 4 non-space characters sends nothing.
			        	if(phoneNos.trim().length()>=4){
				        	dismissDialog(dialog);
							// send SMS(with info msg) to persons
							PhoneActions.sendSms(_context, phoneNos, msgCopy, false);
							return;
			        	}
					  }
			         
			         else return;
				     dismissDialog(dialog);
			      }
			    });
		     // OK starts disabled with the off icon until a checkbox listener finds a checked box.
		     okBtn.setEnabled(false);
		     okBtn.setImageResource(R.drawable.ic_ok_off);
     	}

		else{
		  // Outside selection mode, the OK button and its gap are hidden, leaving cancel as the
		  // only footer button with its own background.
		  dialog.findViewById(R.id.ok_btn).setVisibility(View.GONE);
		  dialog.findViewById(R.id.ok_cancel_gap).setVisibility(View.GONE);
		  dialog.findViewById(R.id.cancel_btn).setBackgroundResource(R.drawable.r_dlg_fotter_btn_selector);
		 }

		 /* cancel botton*/
		 ImageButton cancelBtn = (ImageButton)dialog.findViewById((R.id.cancel_btn));
	     cancelBtn.setOnClickListener(new View.OnClickListener() {
	    	 @Override
	    	 public void onClick(View v) {
	    		 dialog.dismiss();
	    	 }
	     });

	     // The caller's dialog is closed only after this one is fully built, through a posted
	     // dismissal, and then this dialog is shown.
	     dismissDialog(isDlgToDismiss);
	     dialog.show();
	}
	
	private static String collectContacts(final Dialog dialog,final Activity _context,final DatabaseHelper database, int action){
		String tmp="";
		String emailAddresses="";
	    for(int i=0;i<((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildCount();i++){
	    	 if(((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout){
	    		 LinearLayout ll = (LinearLayout)((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i);
	   		     for(int k=0;k<ll.getChildCount();k++){
	   		    	  if(ll.getChildAt(k) instanceof ItemCheckBox){ 
	   		    		 if(((ItemCheckBox)ll.getChildAt(k)).isChecked()==true){
	   		    			ContentValues uInfo = CustomerTable.loadUserValues(((ItemCheckBox)ll.getChildAt(k)).itemId, _context, database);
	   		    	    	if(uInfo==null) continue;
	   		    	    	tmp="";
	   		    	    	if(action==3){
	   		    	    	     tmp=_context.getString(R.string.tc_user_email);
	   		    	    	}
	   		    	    	else if(action==4) tmp=_context.getString(R.string.tc_user_tel_no);
	   		    			// tmp holds a column name, which is empty only when the action is
	   		    			// neither 3 nor 4, so no value is appended in that case.
	   		    			if(tmp.trim().length()>0){
	   		    				if(emailAddresses.length()>0) emailAddresses += ",";
	   		    			    emailAddresses +=	uInfo.getAsString(tmp);
	   		    			}
	   		    		 }
	   		    	  }
	   		    }
	    	 }						 
	    }

	    return emailAddresses;
	}
	
	/**
	 * Joins the display names of all checked persons with ", ". blockCount is passed unchanged to
	 * CustomerTable.getDisplayName to choose which form of the name it returns.
	 */
	private static String collectNames(final Dialog dialog,final Activity _context,final DatabaseHelper database, int blockCount){
		String names="";
	    for(int i=0;i<((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildCount();i++){
	    	 if(((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout){
	    		 LinearLayout ll = (LinearLayout)((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i);
	   		     for(int k=0;k<ll.getChildCount();k++){
	   		    	  if(ll.getChildAt(k) instanceof ItemCheckBox){ 
	   		    		 if(((ItemCheckBox)ll.getChildAt(k)).isChecked()==true){
	   		    			ContentValues uInfo = CustomerTable.loadUserValues(((ItemCheckBox)ll.getChildAt(k)).itemId, _context, database);
	   		    	    	if(uInfo==null) continue;
   		    			    if(names.length()>0) names += ", ";
   		    			    names += CustomerTable.getDisplayName(_context,database,((ItemCheckBox)ll.getChildAt(k)).itemId, blockCount);
	   		    		 }
	   		    	  }
	   		    }
	    	 }						 
	    }

	    return names;
	}
	
	
	/**
	 * Counts checked boxes whose person still loads. The OK handler calls it twice, so every
	 * checked person is loaded from the database two extra times.
	 */
	private static int countCheckedContacts(final Dialog dialog,final Activity _context,final DatabaseHelper database){
		 int count=0;
	    for(int i=0;i<((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildCount();i++){
	    	 if(((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout){
	    		 LinearLayout ll = (LinearLayout)((LinearLayout)dialog.findViewById(R.id.items_list_ll)).getChildAt(i);
	   		     for(int k=0;k<ll.getChildCount();k++){
	   		    	  if(ll.getChildAt(k) instanceof ItemCheckBox){ 
	   		    		 if(((ItemCheckBox)ll.getChildAt(k)).isChecked()==true){
	   		    			ContentValues uInfo = CustomerTable.loadUserValues(((ItemCheckBox)ll.getChildAt(k)).itemId, _context, database);
	   		    	    	if(uInfo==null) continue;
	   		    	    	count++;
	   		    		 }
	   		    	  }
	   		    }
	    	 }						 
	    }
	    return count;
	}
	
	
	/**
	 * Posts the dismissal through a Handler bound to the calling thread's looper. The null and
	 * isShowing checks run when the post executes, so a null dialog or a second call on an already
	 * closed dialog does nothing.
	 */
	private static void dismissDialog(final Dialog dialog) {
		(new Handler()).post(new Runnable(){@Override public void run() {
		if(dialog == null) return;
		if(dialog.isShowing()==false) return;
		dialog.dismiss();}});
	}

	private static void formatReservationDate(Context _context, ContentValues values,
			Calendar rsvTime) {
		// Seconds are zeroed so the formatted time ends at the minute; milliseconds keep the value
		// from Calendar.getInstance.
		rsvTime.set(Calendar.SECOND,0);
		// Calendar.set counts months from 0 (0 = January), and the stored month value is passed to
		// it as that index without any change.
		rsvTime.set(values.getAsInteger(_context.getString(R.string.tc_rsv_year)),
				values.getAsInteger(_context.getString(R.string.tc_rsv_month)), 
				values.getAsInteger(_context.getString(R.string.tc_rsv_day)), 
				values.getAsInteger(_context.getString(R.string.tc_rsv_hour)), 
				values.getAsInteger(_context.getString(R.string.tc_rsv_minute)));
		reservationDate = DateTimeFormats.formatDateTime(_context, rsvTime);
	}
	
}
