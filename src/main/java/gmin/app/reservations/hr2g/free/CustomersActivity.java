/*
 * Builds a filterable list of customers from the pipe-separated strings returned by UserQueries.
 * Each row shows a group color box and a CustomerItemView with the matched text highlighted. A tap
 * either returns the customer id to the caller (pick mode) or opens an action dialog for calling,
 * SMS, e-mail, WhatsApp, map location, reservation search or editing. refreshList rebuilds every
 * row from scratch on start, resume, configuration change, return from a child activity and each
 * filter keystroke. A row tap stores its CustomerItemView in selectedItem, which the dialog and
 * handleMenuClick then read for the customer id.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.map.MapCustomersOSMAct;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import common.DeviceScreen;
import app.ui.StyledDialog;

import app.core.DatabaseHelper;
import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.FooterMenu;
import app.core.PermissionHelper;
import app.core.PhoneActions;
import app.core.ServantDao;
import app.core.UiHelper;
import app.core.UserQueries;
import app.core.WhatsAppContactDialog;
import views.CustomerItemView;

public class CustomersActivity extends Activity {

    private DatabaseHelper db = null;
    private ConfigDatabase appConfig = null;
    
	/**
	 * Static, so it is shared by every instance and replaced on each onCreate;
	 * showCustomerItemMenuPopup reads the GSM flag from it.
	 */
	static ContentValues	settings;
	
	LinearLayout	rowsLayout = null;
	AutoCompleteTextView	filterInput = null;
	/**
	 * Raw rows from UserQueries, each split on '|': field 0 is the id, fields 1 to 3 are matched
	 * against the filter and field 4 selects the group color.
	 */
	String[]	rows = null;
	Activity	activity = this;
	/**
	 * Set from the "ppm" intent extra; when true, a row tap returns the id with RESULT_OK instead
	 * of opening the dialog.
	 */
	private	boolean pickMode = false;
	private FooterMenu	syncHelper = null;

	/**
	 * Null until the first row tap; the dialog, handleMenuClick and onRequestPermissionsResult all
	 * read it, so they act on the last tapped row.
	 */
	CustomerItemView selectedItem = null;

//-------------------------------------------------------------------------------------------

	private void refreshList(String pfilter) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		params.setMargins(0,0,0,0); // l,t,r,b
		
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), 
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_h)
		);
		lparams.setMargins(
				getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, 
				getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 1, 0
		); // l,t,r,b
		lparams.gravity = Gravity.CENTER_VERTICAL;

		// Maps a group id to the drawable used as the background of the small color box at the
		// start of each row.
		HashMap<Long, Integer>	groupColors = ServantDao.getIconsByConstId(activity, db); 
		
		int textColor = UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor);
		
		rows = UserQueries.listUserNames(getApplicationContext(), db);
			
		// Old rows are dropped before rebuilding, so repeated calls never duplicate entries.
		rowsLayout.removeAllViews();
		
		// Usable width is the screen width minus the dialog margin on both sides; it is applied as
		// row minimum width only when above 100 px.
		int winWidth = DeviceScreen.getScreenWidth(activity) 
		- getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2;

		if (rows != null) {
			
			// An empty filter leaves ".*", which matches everything; otherwise the lowercased text
			// is quoted, so characters such as '.' or '+' in a phone number match literally, e.g.
			// "ann" gives ".*\Qann\E.*" and matches "joanna".
			String	pf = ".*";
			if (pfilter != "") {
				pf = ".*" + Pattern.quote(pfilter.toLowerCase()) + ".*";
			}
			
			for (String rowText : rows) {
				
				// "[|]" is needed because a bare '|' is regex alternation; rows with fewer than
				// four fields are skipped.
				String[]	eids = rowText.split("[|]");
				if (eids.length < 4) {
					continue;
				}
				
				// An id that fails to parse stays -1 and the row is skipped; the final copy lets
				// the click listener capture it.
				long pid = -1;
				try {
					pid = Long.parseLong(eids[0]);
				} catch (Exception e) {
				}
				final long pid2 = pid;
				if (pid2 < 0) {
					continue;
				}
				
				// A row is kept when any of fields 1 to 3 contains the filter, ignoring case.
				if (!(eids[1].toLowerCase().matches(pf)
					|| eids[2].toLowerCase().matches(pf)
					|| eids[3].toLowerCase().matches(pf)
					)) {
					continue;
				}
				
				View	cCkr = new View(activity);
				cCkr.setClickable(false);
				// A missing fifth field, a non-numeric group id or a group absent from the map
				// throws, and the box is left without a background.
				try {
					cCkr.setBackgroundResource(groupColors.get(Long.parseLong(eids[4].trim())));
				} catch (Exception e) {
				}

				final LinearLayout row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.todoRowBackground));
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (pickMode) {
							Intent	intn = new Intent();
							intn.putExtra("pid", pid2);
							setResult(Activity.RESULT_OK, intn);
							finish();
							return;
						}
						// The color box is child 0, so this loop finds the CustomerItemView after
						// it and opens the menu for that customer.
						for (int ix=0; ix < row.getChildCount(); ix++) {
							if (row.getChildAt(ix) instanceof CustomerItemView) {
								selectedItem = (CustomerItemView)row.getChildAt(ix);
								showCustomerItemMenuPopup(selectedItem);
								return;
							}
						}
					}
				});
					
				row.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
				);
	
				row.addView(cCkr, lparams);

				// Example: "7|Ann|Lee|555 1234|2" shows "Ann Lee  /  555 1234"; the separator is
				// left off when field 3 is blank.
				String text = eids[1] + " " + eids[2];
				if (eids.length > 3) {
					if (!eids[3].trim().isEmpty()) {
						text += "  /  " + eids[3];
					}
				}
				
				// The parsed id is passed in so that its customerId can later drive database
				// lookups from the dialog.
				TextView item = new CustomerItemView(getApplicationContext(), pid);

				UiHelper.applyTextStyle(activity, item, R.style.dataForm_labelStyle);
				item.setTextColor(textColor);
				item.setSingleLine(true);
				item.setGravity(Gravity.CENTER_VERTICAL);
				item.setText(text);
				
				// Must run after setText, because highlightMatch reads the view's current text.
				highlightMatch(item);

				// The content description is "cu_" followed by the raw id field, e.g. "cu_7".
				String itt = "cu_" + eids[0];
				item.setContentDescription(itt);
				
				item.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
				);
				
				if (winWidth > 100) {					
					row.setMinimumWidth(winWidth);
				}
				
				row.addView(item);

				rowsLayout.addView(row, params);
			}
		}
		rowsLayout.invalidate();
	}
//-------------------------------------------------------------------------------------------
	private	void	highlightMatch(TextView prnt) {

		Spannable wordtoSpan = new SpannableString(prnt.getText());

		// The filter is read again from the input view rather than passed in, so highlighting
		// follows what is typed now.
		String	ftx = ((AutoCompleteTextView)findViewById(R.id.cu_filter_input)).getText().toString();

		if (ftx == null || ftx.isEmpty()) {
			return;
		}

		int highlightColor = UiHelper.getThemeAttrColor(activity, R.attr.textGreenColor);

		// Filters shorter than two non-space characters are not highlighted, although the list is
		// still filtered by them.
		if (ftx.trim().length() < 2) {
			return;
		}

		ArrayList<Integer>	starts = new ArrayList<Integer>();
		String wt = ftx.toLowerCase();
		starts.clear();
		int from = 0;
		int corrector = 0;
		// Scans the lowercased text for every occurrence, restarting one character after each hit,
		// so overlapping matches are all colored, e.g. "aa" in "aaa" gets spans at 0 and 1.
		while (from < prnt.getText().length()) {
			int x = prnt.getText().toString().toLowerCase().indexOf(wt.toLowerCase(), from);
			if (x >= 0) {
				starts.add(corrector, new Integer(x));
				// The span length uses the untrimmed filter length, so surrounding spaces in the
				// filter widen the colored range.
				wordtoSpan.setSpan(new ForegroundColorSpan(highlightColor), x, x + ftx.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				from = x + 1;
				corrector++;
			} else {
				from = prnt.getText().length();
			}
		}

		prnt.setText(wordtoSpan);
	}
//-------------------------------------------------------------------------------------------

	protected void onStop(){
		super.onStop();
	}

	protected void onDestroy(){
		super.onDestroy();
		// The helper opened in onCreate is closed here; every database call in this class depends
		// on it being open.
		db.close();
	}
	
	protected void onResume(){
		super.onResume();
		// Runs after onStart, which has already built an unfiltered list, so this rebuild applies
		// whatever text is still in the filter box.
		CustomerTable.reset(activity, db);
		String	ftxt = "";
		if (filterInput != null && filterInput.getEditableText().toString() != null) {
			ftxt = filterInput.getEditableText().toString().trim();
		}
		refreshList(ftxt);
	}
 
	protected void onStart() {
		super.onStart();
		try {
			// Hides the progress overlay that the map button shows before it starts the location
			// activity.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		} catch (Exception e) {
		}
		// Resets the customer data held by CustomerTable before listing, so edits made elsewhere
		// appear.
		CustomerTable.reset(activity, db);
		refreshList("");
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	UiHelper.applyTheme(activity);
		
    	getIntent();
    	
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.customers_list);

	    if (getIntent() != null) {
	    	// Pick mode is only enabled when the extra is present; it also hides the import
	    	// button, whose listener is then never set.
	    	if (getIntent().hasExtra("ppm")) {
	    		pickMode = getIntent().getBooleanExtra("ppm", false);
	    		findViewById(R.id.import_btn).setVisibility(View.GONE);
	    	}
	    }

    	// Created after setContentView and before onStart, which is the first caller of
    	// refreshList that needs db and rowsLayout.
    	db = new DatabaseHelper(getApplicationContext());
    	appConfig = new ConfigDatabase(getApplicationContext());

    	settings = ConfigDatabase.loadConfig(getApplicationContext());

		// set title
		setTitle(getApplicationContext().getResources().getString(R.string.app_name));
		
		new Handler();
		
		rowsLayout = (LinearLayout)findViewById(R.id.customerRows_layout);
		
		// ---------------------------------------------
		// setup textfield 'filter' edits
		
		filterInput = (AutoCompleteTextView)findViewById(R.id.cu_filter_input);
		filterInput.setHint(getApplicationContext().getResources().getString(R.string.text_name_tel_prompt));

		// add listener to editable filter fields 
		filterInput.addTextChangedListener(new TextWatcher() {
			
			// Every keystroke rebuilds the whole list with the raw, untrimmed text.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshList(""+s);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// unimplemented
			}
			
			public void afterTextChanged(Editable s) {
				// unimplemented
			}
		});
		
		
		ImageButton	mapShow = (ImageButton)findViewById(R.id.map_btn);
		mapShow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				Intent intent = new Intent(CustomersActivity.this, MapCustomersOSMAct.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.MAINMAP_VIEW_ACT_ID));
			}
		});

		ImageButton	addContact = (ImageButton)findViewById(R.id.add_new_btn);
		addContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent	addUser = new Intent(getApplicationContext(), CreateUserActivity.class);
				// A new customer is requested with -1; the edit action sends the selected
				// customer's id under the same key instead.
				addUser.putExtra("user_db_id", -1);
				startActivityForResult(addUser, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
			}
		});

		if (!pickMode) {
			findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent	addUser = new Intent(getApplicationContext(), PhoneContactsListAct.class);
					startActivity(addUser);
				}
			});
		}

		syncHelper = new FooterMenu();
		syncHelper.setup(activity);

		}
//-------------------------------------------------------------------------------------------
	public void showCustomerItemMenuPopup(View  vw) {

		// The tapped view must be a TextView; its displayed text becomes the dialog title.
		TextView	rv = (TextView)vw;

		final StyledDialog dialog = new StyledDialog(CustomersActivity.this, R.style.custom_dialog_style);

		dialog.setContentView(R.layout.cu_list_item_dialog);
		dialog.setTitle(rv.getText().toString());

		DeviceScreen.adjustDialogSize(dialog);
		dialog.setCancelable(true);

		dialog.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				handleMenuClick(dialog, view);
			}
		});

		dialog.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {handleMenuClick(dialog, view);
			}
		});
		dialog.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

		// Call and SMS rows are hidden unless the stored GSM flag is "Y" and the device can place
		// calls or send SMS, respectively.
		boolean useGsm = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

		if (!(useGsm && PhoneActions.isVoiceCapable(activity))) {
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}

		if (!(useGsm && PhoneActions.isSmsCapable(activity))) {
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		}

		// bit 1: phone number present, bit 2: e-mail present
		int contactFlags = CustomerTable.getContactFlags(selectedItem.customerId, activity, db);
		if ((contactFlags & 2) != 0) {
			Button mb = (Button)dialog.findViewById(R.id.email_btn);
			mb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					handleMenuClick(dialog, view);
				}
			});
		}
		else {
			dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		}
		
		// The cached settings are checked again; call and SMS get listeners only when a phone
		// number is stored, so both survive only if all three conditions hold.
		if (settings.getAsString(getResources().getString(R.string.
								app_cfg_param_useGsm)).trim().equals("Y")) {
			if ((contactFlags & 1) != 0) {
				Button mb = (Button)dialog.findViewById(R.id.sms_btn);
				mb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						handleMenuClick(dialog, view);
					}
				});
				mb = (Button)dialog.findViewById(R.id.call_btn);
				mb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						handleMenuClick(dialog, view);
					}
				});
			}
			else {
				dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
				dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
			}
		}
		else {
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}

		// WhatsApp needs both the app on the device and a stored phone number (flag bit 1).
		if (!WhatsAppContactDialog.isWhatsAppInstalled(activity)	|| (contactFlags & 1) == 0) {
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}
		else {
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View view) {
					handleMenuClick(dialog, view);
				}
			});
		}

		Button glm = (Button) dialog.findViewById(R.id.gpsloc_btn);
		final ContentValues	latLng = CustomerTable.loadLatLng(selectedItem.customerId, activity, db);
	
		// Coordinates of -1 for both lat and lng mean no stored location, so the map entry is
		// hidden.
		if (latLng.getAsDouble("lat") == -1 && latLng.getAsDouble("lng") == -1) {
			dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);
		}
		else {
			glm.setVisibility(View.VISIBLE);
			glm.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
			glm.setEnabled(true);
			glm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					if (latLng.getAsDouble("lat") == -1 && latLng.getAsDouble("lng") == -1) {
						return;
					}
					((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
					Intent mpView = new Intent(getApplicationContext(), MapItemLocationAct.class);
					mpView.putExtra("lat", latLng.getAsDouble("lat"));
					mpView.putExtra("lng", latLng.getAsDouble("lng"));
					startActivityForResult(mpView, 12934);
				}
			});
			dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.VISIBLE);
		}

		// Cancel goes through handleMenuClick too, which only dismisses the dialog for this id.
		ImageButton	cb = (ImageButton) dialog.findViewById(R.id.cancel_btn);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				handleMenuClick(dialog, view);
			}
		});

		dialog.show();
	}
//-------------------------------------------------------------------------------------------
	public boolean handleMenuClick(final Dialog dialog,	View view) {

		Intent iin = null;
		ContentValues cv;

		switch (view.getId()) {
			case R.id.call_btn:
			case R.id.email_btn:
			case R.id.sms_btn:
				// Call, e-mail and SMS share the loading of customer values and the message text;
				// a null record skips the action, but the dialog is still dismissed.
				cv = CustomerTable.loadUserValues(selectedItem.customerId, activity, db);
				if (cv == null) {break;}
				String tel_n = cv.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
				// Template placeholders are replaced by display names in two forms (variants 0 and
				// 1), then the signature placeholder by the configured signature.
				String msgt = ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_msgSimpleTemplate))
						.replace(getString(R.string.smsPattern_fname), CustomerTable.getDisplayName(activity, db, selectedItem.customerId, 0))
						.replace(getString(R.string.smsPattern_name), CustomerTable.getDisplayName(activity, db, selectedItem.customerId, 1));
				String signature = getString(R.string.smsPattern_signature);
				msgt = msgt.replace(signature, ConfigDatabase.getConfigValue(activity, getString(R.string.app_cfg_param_sms_sign)));

				if (view.getId() == R.id.email_btn) {
					String adrs = cv.getAsString(getString(R.string.tc_user_email)).trim();
					// Addresses under four characters are treated as absent and nothing is sent.
					if (adrs.length() < 4) {
						break;
					}
					Intent intent = new Intent(Intent.ACTION_SEND);

					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{adrs});
					intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
					intent.putExtra(Intent.EXTRA_TEXT, msgt);
					intent.setType("message/rfc822");
					startActivity(Intent.createChooser(intent, getResources().getString (R.string.text_email)));
					break;
				}

				// SMS and call both need at least four characters of phone number; the call button
				// reaches the dial step because it matched neither earlier branch.
				if (view.getId() == R.id.sms_btn) {
					if (tel_n.length() < 4) {
						break;
					}
					PhoneActions.sendSms(this, tel_n, msgt, false);
					break;
				}

				if (tel_n.length() < 4) {
					break;
				}
				PhoneActions.dialNumber(this, tel_n);

				break;

			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll:
				cv = CustomerTable.loadUserValues(selectedItem.customerId, activity, db);
				if (cv == null) {break;}
				tel_n = cv.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
				// The name passed to WhatsApp is the surname, followed by the first name only when
				// the surname is non-empty.
				String	fullName = "" + cv.getAsString(getString(R.string.tc_user_surname));
				if (!fullName.isEmpty()) {
					fullName += " " + cv.getAsString(getString(R.string.tc_user_name));
				}
				WhatsAppContactDialog.showWhatsAppDialog(activity, tel_n, fullName);
				break;

			case R.id.search_btn:
				iin = new Intent(getApplicationContext(), SearchReservationActivity.class);
				iin.putExtra("cid", selectedItem.customerId);
				startActivity(iin);
				break;

			case R.id.edit_btn:
				iin = new Intent(getApplicationContext(), CreateUserActivity.class);
				iin.putExtra("user_db_id", selectedItem.customerId);
				startActivityForResult(iin, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
				break;

			case R.id.cancel_btn:
				break;
				
			default:
				break;
		}

		// Every button, including unknown ids, ends by closing the dialog, and the method always
		// returns true.
		dialog.dismiss();
		
		return true;
	}

	//---------------------------------------------------------------------
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		// Screen width can change on rotation, so rows are rebuilt with the current filter to pick
		// up the new minimum width.
		super.onConfigurationChanged(newConfig);
		
		String	fltk = "";
		if (filterInput != null && filterInput.getEditableText().toString() != null) {
			fltk = filterInput.getEditableText().toString().trim();
		}

		refreshList(fltk);
	}
//-------------------------------------------------------------------------------------------
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning child (map, editor, location view) triggers the same path: hide the
		// overlay, reset the customer data and rebuild the full list with an empty filter.
		super.onActivityResult(requestCode, resultCode, data);
		try {
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		} catch (Exception e) {
		}
		CustomerTable.reset(activity, db);
		refreshList("");
	}	
//-------------------------------------------------------------------------------------------
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// When the helper reports 0, the click on the last tapped item is replayed so the action
		// that asked for the permission can continue.
		int pResult = PermissionHelper.onRequestPermissionsResult(this,
				new Handler(), requestCode, permissions, grantResults);

		if (pResult == 0) {
			if(selectedItem != null) {
				selectedItem.performClick();
			}
		}
	}
}
