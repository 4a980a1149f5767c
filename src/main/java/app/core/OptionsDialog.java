/*
 * Shows a bottom-anchored options menu dialog and reports which option was tapped back to the
 * caller. showOptionsDialog builds and shows the dialog, then wires every option button to
 * dispatchOptionClick. dispatchOptionClick posts a Message whose arg1 is the tapped button's view
 * id to a Handler built on the caller's callback, then dismisses the dialog. The group-message
 * button is hidden unless the device can send SMS and the stored GSM setting is not "N".
 */
package app.core;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

public class OptionsDialog {

	public OptionsDialog()
	{
	}

    /**
     * The callback tells options apart only by msg.arg1, which holds the clicked button's resource
     * id, such as R.id.app_opt_search. sendMessage queues the message on the Handler's looper, so
     * the callback runs after this method returns and after dismiss. Always returns true.
     */
    public static boolean dispatchOptionClick(View clickedView, Dialog oDlg, Handler.Callback callback) {
		Resources appRes = clickedView.getContext().getResources();
		int[] optionSelections = appRes.getIntArray(R.array.RESERV_DURATIONS);
	
		Handler EventsHandler = new Handler(callback);
		Message eMsg = new Message();
        eMsg.arg1 = clickedView.getId();

		EventsHandler.sendMessage(eMsg);
        oDlg.dismiss();
        return true;
	}

	/**
	 * The dialog is cancelable, so the back key or an outside tap closes it without calling the
	 * callback; only a button tap produces a message.
	 */
	public static void showOptionsDialog(View chosenView, String selOptions, Handler.Callback callback) {
		final Dialog oDlg = new Dialog(chosenView.getContext(), R.style.notitle_dialog_style);
		oDlg.setContentView(R.layout.app_options_dialog);
		oDlg.setTitle(chosenView.getContext().getResources().getText(R.string.app_options_label_text));
        UiHelper.applyDialogTitleStyle(oDlg);
		((TextView) oDlg.findViewById(android.R.id.title)).setBackgroundColor(oDlg.getContext().getResources().getColor(R.color.dialog_title_bgColor));
		oDlg.setCancelable(true);
		// Any exception while hiding the system title view is swallowed so dialog setup can
		// continue.
		try {
			((TextView) oDlg.findViewById(android.R.id.title)).setVisibility(View.GONE);
		} catch (Exception e) {
	    }

		// Anchoring the window at Gravity.BOTTOM makes the menu appear along the bottom edge of
		// the screen instead of centered.
		Window window = oDlg.getWindow();
		WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
		windowLayoutParams.gravity = Gravity.BOTTOM;
		window.setAttributes(windowLayoutParams);
	
		oDlg.show();
		
		// All option buttons share the same dispatch path; the View passed to onClick is the
		// button itself, so its id identifies the option.
		Button btn_settings = (Button) oDlg.findViewById(R.id.app_opt_settings); 
		btn_settings.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			dispatchOptionClick(v, oDlg, callback);
		} });

		Button btn_contacts = (Button) oDlg.findViewById(R.id.app_opt_customers); 
		btn_contacts.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			dispatchOptionClick(v, oDlg, callback);
		} });

		Button btn_export = (Button) oDlg.findViewById(R.id.app_opt_save2file); 
		btn_export.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			dispatchOptionClick(v, oDlg, callback);
		} });
		
		Button btn_search = (Button) oDlg.findViewById(R.id.app_opt_search); 
		btn_search.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			dispatchOptionClick(v, oDlg, callback);
		} });

		Button btn_reminders = (Button) oDlg.findViewById(R.id.app_opt_tasks);
		btn_reminders.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			dispatchOptionClick(v, oDlg, callback);
		} });

		Button btn_dayweekSwitch = (Button) oDlg.findViewById(R.id.app_opt_dayWeekSwitch); 
		btn_dayweekSwitch.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			dispatchOptionClick(v, oDlg, callback);
		} });

		Button btn_mapview = (Button) oDlg.findViewById(R.id.app_opt_mapView); 
		btn_mapview.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			dispatchOptionClick(v, oDlg, callback);
		} });

		// show group msg button only if phone is SMS capable and GSM use is enabled
        ContentValues configs = ConfigDatabase.loadConfig(chosenView.getContext());
		// The stored useGsm value is trimmed before comparing, so " N" also hides the button; any
		// other value keeps it visible and clickable.
		Button btn_grpmsg = (Button) oDlg.findViewById(R.id.app_opt_grpmsg);
		if (!PhoneActions.isSmsCapable(chosenView.getContext())  ||
				configs.getAsString(chosenView.getContext().getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("N"))
			btn_grpmsg.setVisibility(View.GONE);
		else btn_grpmsg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			dispatchOptionClick(v, oDlg, callback);
		} });
		
		Runnable RRA = new Runnable() {
			public void run() {
				if (oDlg !=null) try {
					if (oDlg.isShowing()) oDlg.dismiss();
				} catch (Exception e) {
			    }
			}
		};

		// An outside tap cancels the dialog, which, like the back key, skips dispatchOptionClick,
		// so no message reaches the callback.
		oDlg.setCanceledOnTouchOutside(true);
	}
	
}
