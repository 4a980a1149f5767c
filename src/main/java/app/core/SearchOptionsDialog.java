/*
 * Shows a bottom-anchored search options dialog with from/to, save and delete buttons and,
 * optionally, three text-search checkboxes backed by the app's private shared preferences. Every
 * button tap or checkbox change is routed through handleOptionClick, which posts a Message
 * carrying a view id to the caller's Handler.Callback. Button taps close the dialog after posting,
 * while checkbox changes leave it open. Each checkbox change is written to preferences before the
 * callback is notified.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

public class SearchOptionsDialog {

	/**
	 * Wraps the callback in a new Handler on the calling thread's looper and enqueues a Message
	 * whose arg1 is the view id, so the callback runs later from that looper rather than inside
	 * this call; always returns true.
	 */
	public static boolean handleOptionClick(View v, Dialog dlg, Handler.Callback c){
		Handler handler = new Handler(c);
		Message m = new Message();
		m.arg1 = v.getId();
		handler.sendMessage(m);
		// The three checkbox ids keep the dialog open so several options can be toggled in turn;
		// any other id, e.g. srch_opt_save, dismisses it, and the already-queued message is still
		// delivered afterwards.
		if(!( v.getId() == R.id.opt_highlight_cb || v.getId() == R.id.opt_title_cb || v.getId() == R.id.opt_descr_cb ))
			dlg.dismiss();
		return true;
	}//handleOptionClick	

	/**
	 * v supplies the Context and is captured by the checkbox listeners; cFromTxt and cToTxt become
	 * the labels of the from/to buttons.
	 */
	public static void showSearchOptions(final View v, String title, final Handler.Callback c, String cFromTxt, String cToTxt, boolean showAllowTextSearchOpts){
			final Dialog dlg = new Dialog(v.getContext(), R.style.notitle_dialog_style);
			dlg.setContentView(R.layout.search_options_dialog);
			dlg.setTitle(v.getContext().getResources().getText(R.string.app_options_label_text));
			UiHelper.applyDialogTitleStyle(dlg);
			dlg.setCancelable(true);
			// Any exception while hiding the system title view, such as a null lookup, is
			// swallowed so the dialog is still shown.
			try{
				TextView tv = (TextView)dlg.findViewById(android.R.id.title);
				tv.setVisibility(View.GONE);
			}catch(Exception e){}
			Window w = dlg.getWindow();
	        WindowManager.LayoutParams lp = w.getAttributes();
	        // Anchors the dialog window to the bottom of the screen.
	        lp.gravity = Gravity.BOTTOM;
	        w.setAttributes(lp);
			dlg.show();
			
			// All four buttons share one path: the tapped button's own id becomes arg1, and the
			// dialog closes.
			Button bFrom = (Button)dlg.findViewById(R.id.srch_opt_from);
			bFrom.setText(cFromTxt);
			bFrom.setOnClickListener(new OnClickListener(){
				public void onClick(View v) { 
					handleOptionClick(v, dlg, c);
				}			
			});
			Button bTo = (Button)dlg.findViewById(R.id.srch_opt_to);
			bTo.setText(cToTxt);
			bTo.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					handleOptionClick(v, dlg, c);
				}				
			});
			Button bSave = (Button)dlg.findViewById(R.id.srch_opt_save);
			bSave.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					handleOptionClick(v, dlg, c);
				}				
			});
			Button bDel = (Button)dlg.findViewById(R.id.srch_opt_del);
			bDel.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					handleOptionClick(v, dlg, c);
				}				
			});

			if( !showAllowTextSearchOpts ){
				dlg.findViewById(R.id.textsearch_cboxes_ll).setVisibility( View.GONE );
			}
			else{
				dlg.findViewById(R.id.textsearch_cboxes_ll).setVisibility( View.VISIBLE );
				// The preference file is named after the package; missing keys default to true, so
				// on first use all three boxes start checked.
				SharedPreferences store = v.getContext().getSharedPreferences(v.getContext().getPackageName(), Context.MODE_PRIVATE);
				((CheckBox) dlg.findViewById(R.id.opt_title_cb))
						.setChecked(store.getBoolean(v.getContext().getString(R.string.appShPref_searchInTitle), true));
				((CheckBox) dlg.findViewById(R.id.opt_descr_cb))
						.setChecked(store.getBoolean(v.getContext().getString(R.string.appShPref_searchInDescr), true));
				((CheckBox) dlg.findViewById(R.id.opt_highlight_cb))
						.setChecked(store.getBoolean(v.getContext().getString(R.string.appShPref_highlightText), true));
				((CheckBox) dlg.findViewById(R.id.opt_title_cb)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
					// Listeners are attached only after the initial setChecked calls, so loading
					// stored values neither rewrites preferences nor notifies the callback.
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						Editor edit = v.getContext().getSharedPreferences(v.getContext().getPackageName(), Context.MODE_PRIVATE).edit();
							edit.putBoolean( v.getContext().getString(R.string.appShPref_searchInTitle), arg1);
						// commit writes synchronously, so the new value is stored before the
						// message is enqueued.
						edit.commit();
						handleOptionClick(dlg.findViewById(R.id.opt_title_cb), dlg, c);
					}
				});
				((CheckBox) dlg.findViewById(R.id.opt_descr_cb)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						Editor edit = v.getContext().getSharedPreferences(v.getContext().getPackageName(), Context.MODE_PRIVATE).edit();
							edit.putBoolean( v.getContext().getString(R.string.appShPref_searchInDescr), arg1);
						edit.commit();
						// The view passed is a checkbox, so the dialog stays open after this
						// change.
						handleOptionClick(dlg.findViewById(R.id.opt_title_cb), dlg, c);
					}
				});
				((CheckBox) dlg.findViewById(R.id.opt_highlight_cb)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						Editor edit = v.getContext().getSharedPreferences(v.getContext().getPackageName(), Context.MODE_PRIVATE).edit();
						edit.putBoolean(v.getContext().getString(R.string.appShPref_highlightText), arg1);
						edit.commit();
						// Same order as the other checkboxes: the highlight flag is persisted
						// first, then the callback is notified with the dialog left open.
						handleOptionClick(dlg.findViewById(R.id.opt_title_cb), dlg, c);
					}
				});

			}
	}
}
