/*
 * Drives the main reservation screen. The shown date lives in the year, month and day fields, and
 * the visible span in viewDays; after each change they are passed to AppConfig.refresh to redraw
 * the grid. loadCacheItems rebuilds a strip of appointments parked in the cache state. Popups for
 * hour slots and appointment buttons first store the tapped view in the static selectedView, and
 * their buttons call onItemMenuClick or onHourMenuClick, which read it back, so a popup must run
 * before those handlers. Date picks, searches and day-wide moves run in other activities;
 * onActivityResult copies the returned date into the fields, and onResume, which runs after each
 * result, draws it.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;
import gmin.app.reservations.hr2g.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2g.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr2g.free.wdg.WidgetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.core.AppointmentCache;
import app.core.ConfigDatabase;
import app.core.ConfirmDeleteDialog;
import app.core.ContactDialog;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.InterstitialAdTask;
import app.core.OptionsDialog;
import app.core.PermissionHelper;
import app.core.PhoneActions;
import app.core.RtcTimer;
import app.core.ServantDao;
import app.core.ServantRepo;
import app.core.SmsGroupDialog;
import app.core.SubscriptionPeriods;
import app.core.UiHelper;
import app.core.WebCalUpdateHelper;
import app.core.WhatsAppContactDialog;
import app.core.ButtonDialog;
import app.reminder.AutoSmsSender;
import app.reminder.CacheRefresher;
import app.reminder.ReminderSmsSender;
import app.common.AnalyticsPolicy;
import messaging.SmsPayload;
import app.ui.StyledDialog;
import views.HourButton;

/**
 * Lifecycle order matters here: onCreate fixes the theme, the start date and the database helper,
 * onStart reloads configValues and viewDays, and onResume redraws the grid and the cache strip
 * with those values.
 */
public class CsAppMl21Activity extends Activity {

	/**
	 * Only read in the code shown: while it is false, the map option and the GPS action show the
	 * progress overlay before starting their activity, and onActivityResult hides the overlay
	 * again.
	 */
	private boolean 			loading = false;
	/**
	 * Both this field and activityCtx hold this activity, so anonymous listeners and callbacks can
	 * hand it to helpers without writing CsAppMl21Activity.this.
	 */
	private final Activity 		activityHost = this;
	/**
	 * Stays null until setFooterPanel supplies a timer; every path that hides the footer checks
	 * for null before calling stopTimer.
	 */
	RtcTimer					footerPanel;
	private DatabaseHelper 		dbHelper;
	/**
	 * Configuration values keyed by parameter name. They are loaded in onCreate and reloaded in
	 * onStart and saveViewDays. loadViewDays, loadCacheItems, onDateArrowClick and the
	 * availability checks read them, so a stale copy would apply old settings.
	 */
	ContentValues 				configValues  = null;
	/**
	 * Displayed date in Calendar terms, so month runs from 0 to 11; -1 marks a field onCreate has
	 * not filled yet. viewDays is the number of days shown: onCreate sets it to 1 and onStart
	 * replaces it from configuration.
	 */
	int 						year=-1,month=-1,day=-1,viewDays=-1;
	/**
	 * Static and shared by every popup and handler. The popups store the tapped AppointmentButton
	 * or HourButton here, and the menu handlers and delete callbacks cast it back, so it must hold
	 * the right kind of button when they run.
	 */
	static View 				selectedView;
	/**
	 * Written by timeSetListener and used as the start time of the time dialog, so a reopened
	 * dialog shows the last picked time.
	 */
	static int 					pickedHour,pickedMinute;
	/**
	 * Theme index captured in onCreate. onStart and the settings result compare it with the
	 * current index and restart the activity when they differ, so the new theme is applied.
	 */
	private static int 	cfgStamp;
	private final Activity 	activityCtx = this;
	
	private ConfigDatabase		settings;
	/**
	 * Created in onCreate when isTrialAvailable is false, or in onResume when isLicensed is false
	 * and none exists. onPause disables its ads, onResume enables them, and the back key may show
	 * its interstitial.
	 */
	InterstitialAdTask 			adLoader;
	private AdView 				adView;
	
	/**
	 * Kept from onCreate so onStart can read its extras.
	 */
	Intent 						launchIntent = null;

	/**
	 * Created with the activity and handed to AppConfig.refresh, the ad task and the permission
	 * helper; the permission result also uses it to delay finish.
	 */
	Handler handler = new Handler();

	public CsAppMl21Activity() {
		new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(R.id.fotter_hour_tv)).setText("");
				((TextView)findViewById(R.id.fotter_dur_tv)).setText("");
				((TextView)findViewById(R.id.fotter_cu_name)).setText("");
				((TextView)findViewById(R.id.fotter_text)).setText("");
				((TextView)findViewById(R.id.fotter_text2)).setText("");
				findViewById(R.id.listview_footerA).setVisibility(View.GONE);
				findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
			}
		};
	}
	 
	/**
	 * Writes the view-day count into the config table by updating the row whose parameter name is
	 * the view-days key, then reloads configValues so later reads see the new value. The update
	 * changes nothing when that row does not exist; loadViewDays inserts the row with 7 the first
	 * time it finds the key missing.
	 */
	private void saveViewDays(int vd) {
		viewDays = vd;

        String table = getResources().getString(R.string.db_tbl_config);
        ContentValues cv= new ContentValues();
        
        cv.clear();
        cv.put(getResources().getString(R.string.tc_cfg_param_name), 	getResources().getString(R.string.app_cfg_param_view_days));
        // The count is stored as text, e.g. 14 becomes "14".
        cv.put(getResources().getString(R.string.tc_cfg_param_value),  	""+viewDays);

        String where_clause = getResources().getString(R.string.tc_cfg_param_name)+" = ?";
        String[] where_args = {getResources().getString(R.string.app_cfg_param_view_days)};
        dbHelper.getWritableDatabase().update(table, cv, where_clause, where_args);

        configValues = ConfigDatabase.loadConfig(this.getApplicationContext());
	}
	
	/**
	 * Turns the keep-days setting into the day count that onDestroy passes to the cache purge: DAY
	 * gives 1, WEEK 7, MONTH 31, YEAR 365, ALWAYS -1 and any other text 0. For example "MONTH"
	 * gives 31.
	 */
	private int getKeepDays() {
		
		String kk = ConfigDatabase.getConfigValue(activityHost, getString(R.string.app_cfg_param_keep_days));
		
		int rez = 0;
		if(kk.equals("DAY")) rez = 1;
		else if(kk.equals("WEEK")) rez = 7;
		else if(kk.equals("MONTH")) rez = 31;
		else if( kk.equals("YEAR")) rez = 365;
		else if(kk.equals("ALWAYS")) rez = -1;
		
		return rez;
	}

    // Request codes: 12927 moves all appointments of the day, 12928 copies them
    private void handleDayAllAction( int svi, int y, int m, int d ){

        // Move and copy only start DatePickerAct with the source day and the button id. The chosen
        // target date comes back to onActivityResult, which does the move or copy.
        if( svi == R.id.move_all_btn ){
            Intent intent = new Intent( this.activityCtx, DatePickerAct.class );
            intent.putExtra("svi", R.id.move_all_btn);
            intent.putExtra( "y", y );
            intent.putExtra( "m", m );
            intent.putExtra( "d", d );
            startActivityForResult( intent, 12927 );
        }else if( svi == R.id.copy_all_btn ){
            Intent intent = new Intent( this.activityCtx, DatePickerAct.class );
            intent.putExtra("svi", R.id.copy_all_btn);
            intent.putExtra( "y", y );
            intent.putExtra( "m", m );
            intent.putExtra( "d", d );
            startActivityForResult( intent, 12928 );
        }else if( svi == R.id.email_all_btn ){

        }else if( svi == R.id.sms_all_btn ){
        	
        	// Gathers contact details for every appointment on the day; a null result ends the
        	// action before any dialog opens.
        	SmsPayload smsPayload = AppointmentRepository.getContactsForDay(this.activityHost, 
            		 this.dbHelper,
             		 y,
             		 m,
             		 d);
        	
        	if (smsPayload == null) return;
        	
        	sendSmsToDay(smsPayload,y,m,d); 
                                           
        }else if( svi == R.id.delete_all_btn ) {
        	
        	// The date button only anchors the confirmation dialog.
        	Button bH = (Button) findViewById(R.id.date_buttonH);

        	ConfirmDeleteDialog.showConfirmDeleteDialog(bH, "?", new Handler.Callback(){
				@Override
				public boolean handleMessage(android.os.Message msg) {
					// Only the OK button deletes; any other button closes the dialog and leaves
					// the data unchanged.
					if (msg.arg1 != R.id.ok_btn){
						return false;
					}

					// After every appointment on y/m/d is deleted, the steps run in a fixed order:
					// notifications are refreshed from the remaining rows, the web-calendar update
					// time is saved, and the grid is redrawn for the date held in the fields, not
					// for y/m/d.
					AppointmentRepository.deleteAppointmentsOnDay(getApplicationContext(), dbHelper,  y, m, d);
					CacheRefresher cr = new CacheRefresher();
					cr.refreshNotifications( activityCtx, dbHelper );
					WebCalUpdateHelper u = new WebCalUpdateHelper();
					u.saveWebCalUpdateTime(activityHost, System.currentTimeMillis(),  2 );
					AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays);
					
					return false;
				}
        		
        	}, false); 
        
        }
        
    }


	/**
	 * Sends the automatic confirmation before deleting, while the row with db_id still exists. It
	 * then removes the row by id, refreshes notifications and saves the web-calendar update time.
	 * Callers redraw the screen themselves.
	 */
	private void deleteAppointment(long db_id){
		
		AutoSmsSender.sendAutoConfirmation( db_id, 2, activityCtx,  dbHelper );

		String table = this.getApplicationContext().getResources().getString(R.string.db_tbl_appointment );
		ContentValues cv = new ContentValues();
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.setVersion(1);
    	db.setLocale(Locale.getDefault());
    	db.setLockingEnabled(true);
    	// The id is bound as the argument of the "_id = ?" clause.
    	String where [] = {""+db_id};
    	dbHelper.getWritableDatabase().delete(table, "_id = ?", where);

    	CacheRefresher cRefr = new CacheRefresher();
    	cRefr.refreshNotifications(activityCtx, dbHelper );
    	WebCalUpdateHelper u = new WebCalUpdateHelper();
		u.saveWebCalUpdateTime(activityHost, System.currentTimeMillis(),  2 );
	}
	
	/**
	 * Returns the stored view-day count, or 7 when configValues lacks the key. In that case it
	 * also inserts the row with value 7, so that saveViewDays later has a row to update.
	 * insertOrThrow raises an exception if the insert fails.
	 */
	private  int loadViewDays() {
		
		int vd = 7; 
		if( configValues.containsKey(getResources().getString(R.string.app_cfg_param_view_days ))){
			vd = configValues.getAsInteger(getResources().getString(R.string.app_cfg_param_view_days));
		}else{
			String table = getResources().getString(R.string.db_tbl_config);
	        ContentValues cv= new ContentValues();
	        
	        cv.clear();
	        cv.put(getResources().getString(R.string.tc_cfg_param_name), 	getResources().getString(R.string.app_cfg_param_view_days));
	        cv.put(getResources().getString(R.string.tc_cfg_param_value),  	""+7);
	       
	        dbHelper.getWritableDatabase().insertOrThrow(table, null, cv);
		}
		return vd;		
	}
	
	// Fills the cache strip with buttons for the appointments parked in the cache
	private boolean loadCacheItems( Activity ctx ){

		// Cleared first, so each call after a change rebuilds the strip instead of adding
		// duplicate buttons.
		LinearLayout cache_layout = (LinearLayout)(ctx.findViewById(R.id.cache_layout));
		cache_layout.removeAllViews();
		
		String table = ctx.getString(R.string.db_tbl_appointment);
		String[] columns ={"_id",
				ctx.getString(R.string.tc_rsv_duration),
				ctx.getString(R.string.tc_rsv_grp_id), 	
				ctx.getString(R.string.tc_rsv_state),
				ctx.getString(R.string.tc_rsv_title),
				ctx.getString(R.string.tc_rsv_persons_list) 
				};
		
		// Selects only rows whose state equals APPOINTMENT_STATE_IN_CACHE, so only parked
		// appointments are listed.
		String where = this.getApplicationContext().getString(R.string.tc_rsv_state )+" = ?";
		String where_args[] = { "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
		
		Cursor c 	= dbHelper.getReadableDatabase().query(table, columns, where, where_args, null,null,null,null);                  	            
		int duration=0;
		long contentId;
		
	    // Maps each group id to the background resource for its buttons. It is looked up once per
	    // reload rather than once per row.
	    HashMap<Long,Integer> buttonIdCache = ServantDao.getIconsByConstId(ctx, dbHelper);
	    
		if(c!= null && c.moveToFirst()){
			
			do{
				final long db_id = (long) c.getInt(c.getColumnIndex("_id"));
				
				duration = c.getInt(c.getColumnIndex( 
						getApplicationContext().getResources().getString(R.string.tc_rsv_duration)
						 ));
				
				contentId = c.getLong(c.getColumnIndex(
						getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id) ));

				// Each button carries its row id and group id, plus the duration set next.
				// onItemMenuClick and onHourMenuClick pass these to checkAvailability when the
				// item is placed.
				AppointmentButton ipb = new AppointmentButton(getApplicationContext(), db_id, contentId );
            	ipb.setDuration(duration);

				ipb.setBackgroundResource(buttonIdCache.get(contentId));
				ipb.setPadding(3 * ctx.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1,
						   3*ctx.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1 );
				UiHelper.applyTextStyle(ctx, ipb, R.style.cache_queue_item_style);
				
				// Numbered by cursor position, e.g. cacheApptBtn0 for the first row.
				ipb.setContentDescription("cacheApptBtn"+c.getPosition());

				ipb.setMaxLines(1);
				ipb.setSingleLine();
				ipb.setGravity(Gravity.CENTER);
				ipb.setEllipsize(TruncateAt.END);
				// A tap marks this item as the one to place and shows its details in the footer.
				ipb.setOnClickListener(new OnClickListener() {
				 @Override
				 	 public void onClick(View v) {
						// Every button is reset to the normal cache style first, so at most one
						// stays yellow; onHourMenuClick relies on that when it picks the item.
						for (int i = 0; i < cache_layout.getChildCount(); i++) {
							UiHelper.applyTextStyle(getApplicationContext(), (AppointmentButton)cache_layout.getChildAt(i), R.style.cache_queue_item_style);
						}
						// the yellow text marks the cache item picked for the next placement
						((AppointmentButton) v).setTextColor(Color.YELLOW);
						AppointmentRepository.fillFooter(db_id, activityCtx, dbHelper, true);
				 }
				 
				});
				// A long press opens the cache item menu, which records this button in
				// selectedView.
				ipb.setOnLongClickListener(new OnLongClickListener(){
					@Override	
					public boolean onLongClick(View v) {
						showAppointmentCacheSimpleMenuPopup( v );
						return true;
					} 
					
				});
					
				// Builds the customer list as "Surname Name" entries joined by ", ", skipping
				// customers whose names cannot be loaded. For Smith John and for Lee with an empty
				// first name, the text is "Smith John, Lee".
				String person_names="";
				ArrayList<Long> p_ids = AppointmentRepository.parseIdList(c.getString(c.getColumnIndex( 	
							getResources().getString( R.string.tc_rsv_persons_list ))));
					
				ContentValues cPr4Name = new ContentValues();
				if(p_ids.size() >0){
			    	for(Long persId:p_ids){
						cPr4Name = CustomerTable.loadNameValues( persId, ctx, dbHelper);
						if(cPr4Name == null) 
							continue;
						if(person_names.length()> 0) person_names+=", ";
						if(cPr4Name.getAsString(ctx.getString(R.string.tc_user_surname)).length()>0){
							person_names += cPr4Name.getAsString(ctx.getString(R.string.tc_user_surname));
							if(cPr4Name.getAsString(ctx.getString(R.string.tc_user_name)).length()>0)
								person_names += " ";
						}
						if(cPr4Name.getAsString(ctx.getString(R.string.tc_user_name)).length()>0)
							person_names += cPr4Name.getAsString(ctx.getString(R.string.tc_user_name));								
					}
				}
					
				// Default label: the group's surname and name fields joined with no separator.
				ContentValues content_item = ServantRepo.getServantById( getApplicationContext(), contentId);
					
				String button_label = content_item.getAsString( 
						getResources().getString( R.string.tc_servant_surname ))+
						content_item.getAsString(  
								getResources().getString( R.string.tc_servant_name ));
					
				// The label setting picks the text. Title mode uses the title, then the customer
				// list, then the default. Name mode uses the customer list when it is not empty.
				// Any other mode keeps the default.
				int textUse= configValues.getAsInteger(getResources().getString( R.string.app_cfg_param_use_as_label ));
					
				if( textUse == getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)){
					String title =  c.getString(c.getColumnIndex(getResources()
						 		.getString( R.string.tc_rsv_title ))); 
					if(title.length() !=0) button_label = title;
			    	else if( person_names.length() ==0) button_label = button_label;
			    	else button_label = person_names;
				}else if( textUse == getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)){
					if( person_names.length() !=0) {
						button_label = person_names;
			        }
				}
		    	if( button_label == null) button_label = "";
					
			    // Caps the label at 20 characters: a 25-character label becomes its first 18
			    // characters plus "..", 20 in all.
			    if(button_label.length() > 20) button_label = button_label.substring(0, 18)+"..";
						
			    ipb.setText( button_label );
				// Cache buttons are 60% of the normal appointment minimum width, with equal left
				// and right margins.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						(int)(activityHost.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) * 0.6f),
						getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) );
					
				lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
				lp.rightMargin =  lp.leftMargin;
					
				cache_layout.addView(ipb,lp);
			}while(c.moveToNext() );
		}		
		// The cursor is closed whether or not it returned rows.
		if(c!= null) c.close();
		
    	return true;
	}	
  
    /**
     * Sends one message to all customers of a day through an external SMS service. When that
     * service is missing, it shows a notice and stops. Otherwise it prefills the text with the day
     * and the configured signature and opens the group dialog; pressing send there starts the
     * service.
     */
    private void sendSmsToDay(SmsPayload  smsPayload, int y, int m, int d ){

    	new ReminderSmsSender();
    	
    	if(!ReminderSmsSender.hasSmsService(activityHost)){
    		ReminderSmsSender.showSmsLibRequired(activityHost);
    		return;
    	}
    	Calendar cc = Calendar.getInstance();
    	cc.set(y, m, d,0,0,1);
    	
    	String msg = getString(R.string.text_AllAppontmentsOnDate)+" "+DateTimeFormats.formatDayMonthYear(activityHost, cc)+" ... \n"+ConfigDatabase.getConfigValue(activityHost, getString(R.string.app_cfg_param_sms_sign));
    	final String  title = getString(R.string.text_sms2all)+":  "+DateTimeFormats.formatDayMonthYear(activityHost, cc);
    	
    	SmsGroupDialog.showSmsGroupDialog( activityHost,title, msg, new Handler.Callback(){

    		@Override
    		public boolean handleMessage(android.os.Message msgA) {
    			// Only a String result is handled; any button other than send returns false
    			// without sending.
    			if(msgA.obj!= null && msgA.obj instanceof String){
    	    		
    	    		switch( msgA.arg1 ){
    	    			case R.id.send_msg_btn:
    	    					String txt = ((String)msgA.obj);
    	    					    
    	    					// Every recipient's text is overwritten with the edited message,
    	    					// so all receive the same wording.
    	    					for( int i= 0; i < smsPayload.getTexts().size(); i++){
    	    						smsPayload.getTexts().set(i, txt);
    	    					}

    	    					// Analytics runs only when its policy allows it, and any exception
    	    					// there is swallowed so the message is still sent.
    	    					if(AnalyticsPolicy.isEnabled(activityHost)) {
									try {
										FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activityHost);
										Bundle bundle = new Bundle();
										bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-hr2-free");
										bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c_hr2_free");
										bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");
										mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
									}catch(Exception fe){}
								}

    	    					// Explicit component; the extras carry the app name, contacts,
    	    					// names and texts, with the RUN action.
    	    					Intent i = new Intent();
          
           	    				i.setClassName(  "gmin.app.libsms","gmin.app.libsms.CsLibSmsSrvc" );
           	    				i.putExtra( "an", activityHost.getString( R.string.app_name ) );
           	    				i.putExtra( "cn", smsPayload.getContacts() );
           	    				i.putExtra( "tn", smsPayload.getNames() ); 
           	    				i.putExtra( "ts", smsPayload.getTexts() );
           	    				i.setAction( "RUN" );

           	    				// From Android 8.0 a service started from the background must use
           	    				// startForegroundService, so the call depends on the SDK level.
           	    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
           	    				    activityHost.startService(i);
           	    				} else {
           	    					ContextCompat.startForegroundService( activityHost, i);
           	    				}
    	    					break;
    	    			default:
    	    					return false;
    	    		}
    			}
    			return false;
    		}
			
    	});
    }
	
    /**
     * Reopens the appointment popup for selectedView. It returns false when the appointment can no
     * longer be loaded from the database.
     */
    private boolean showSelectedPopup(){
    	    	
    	ContentValues cv  = AppointmentRepository.loadAppointment( ((AppointmentButton)selectedView).getAppointmentId(), activityCtx, dbHelper );
    	if(cv  == null) return false;
    	
    	showAppointmentSimpleMenuPopup( selectedView );
    	return true; 
    }

	/**
	 * Dispatches the appointment-popup buttons using the day selected in the grid by
	 * CalendarGridBuilder, not the year/month/day fields. Most cases finish and return on their
	 * own. The two delete cases only choose a callback and fall through to one shared confirmation
	 * dialog at the end.
	 */
	public boolean onItemMenuClick (View v) {
		
		Calendar selectedDay = CalendarGridBuilder.getSelectedDay(activityCtx);
		int 				y = selectedDay.get(Calendar.YEAR);
		int 				M = selectedDay.get(Calendar.MONTH),
							d = selectedDay.get(Calendar.DAY_OF_MONTH);

		Button bH = null;
		
		int hour=0,minute=0;

		Handler.Callback cb = null; 
		
		switch(v.getId()) {
		
			// Edit opens the editor for the selected row; its result arrives in onActivityResult
			// under ADD_APPOINTMENT_ACTIVITY_ID.
			case R.id.cache_item_menu_edit:
			case R.id.hour_item_menu_edit:

			    Intent i = new Intent(this,
						AddAppointmentActivity.class);
			    i.putExtra("appointment_db_id", new Long(((AppointmentButton) selectedView).getAppointmentId()));
			    
			    startActivityForResult(i, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));

				return true;
			
			// Places the selected cache item at the hour button marked selected by selectHour.
			// When no hour is selected, a toast asks for one and nothing changes.
			case R.id.cache_item_menu_copy2hr:
			case R.id.cache_item_menu_move2hr:
				{
				    AppointmentButton btnH = (AppointmentButton) selectedView;

					LinearLayout cache_layout = (LinearLayout)(this.findViewById(R.id.cache_layout));
					LinearLayout hours_layout = (LinearLayout)(this.findViewById(R.id.hours));
					boolean selected = false;
					HourButton btnHr = null;
					
					for(int u=0; u<hours_layout.getChildCount(); u++){
						if(hours_layout.getChildAt(0) instanceof HourButton){
							btnHr  = (HourButton) hours_layout.getChildAt(u);
							if(btnHr.selected ){
							  	selected = true;
								hour = btnHr.hour;
								minute = btnHr.minute;
								break;
							}
						}
					}
					
				    if( selected == false ){
				    	Toast toast = Toast.makeText(getApplicationContext(),
				    			getResources().getString(R.string.alert_none_hour_selected), Toast.LENGTH_SHORT);
				    	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				    	toast.show();
				    	return true;
				    }

				    // Move: when checkAvailability returns true, the method returns false and
				    // changes nothing. Otherwise the cached row gets the OK state and the new date
				    // and time, its button leaves the strip, and a confirmation is sent.
				    if( v.getId() == R.id.cache_item_menu_move2hr ){
						
						if(AppointmentCache.checkAvailability(activityCtx, dbHelper,y, M, d ,
								hour, minute, 
								btnH.getDuration(), btnH.getGroupId(), 
								btnH.getAppointmentId(),
								configValues)) return false;
					
						 AppointmentCache.updateAppointment( activityCtx,  dbHelper, 
					        	 btnH.getAppointmentId(),  
					        	 getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),  
					        	 y, M, d,  hour, minute );
							     cache_layout.removeView(btnH);
							     AutoSmsSender.sendAutoConfirmation( btnH.getAppointmentId(), 1, activityCtx, dbHelper );
							     
				    }else{
				    	
				    	// Copy: the cached row is loaded, its date, time and state replaced, and
				    	// it is inserted as a new row, so the cache item stays in the strip.
				    	ContentValues cv = AppointmentRepository.loadAppointment( btnH.getAppointmentId(), this.getApplicationContext(), dbHelper );
						
				    	cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_year));
						cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_month));
						cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_day));
						cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_hour));
						cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_minute));
						cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));	
						
						cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_year),          y);
						cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_month),         M);
						cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_day),           d);
						cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_hour),          hour);
						cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_minute),        minute);
						cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state),        
								getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
						long db_id = AppointmentRepository.insertAppointment( cv, activityCtx, dbHelper );
						WebCalUpdateHelper u = new WebCalUpdateHelper();
						u.saveWebCalUpdateTime(activityCtx, System.currentTimeMillis(),  2 );
	
						AutoSmsSender.sendAutoConfirmation( db_id,  1 , activityCtx, dbHelper );
				    } 
					// The redraw runs after both move and copy.
					AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays );
				}
			    return true;

			// Inserts a duplicate of the appointment in the cache state, keeping its date and
			// time, then rebuilds the strip; the original stays where it was.
			case R.id.hour_item_menu_copy2cache:

				if(selectedView instanceof AppointmentButton){
						
					long db_id; 
				
					ContentValues cv = AppointmentRepository.loadAppointment( 
						((AppointmentButton)selectedView).getAppointmentId(), this.getApplicationContext(), dbHelper );
					cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));
					cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state),        
								getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
					db_id =	AppointmentRepository.insertAppointment( cv, activityCtx, dbHelper );

					loadCacheItems( activityCtx );  
				}
				
				return true; 
				
	       // Sends the confirmation first, then parks the row with state IN_CACHE and every date
	       // and time field set to -1. The button is removed from its RelativeLayout parent before
	       // the strip is rebuilt and the grid redrawn.
	       case R.id.hour_item_menu_move2cache:
	    	   {
				   AppointmentButton btnH = (AppointmentButton) selectedView;
				   RelativeLayout pl = (RelativeLayout) selectedView.getParent();
				   
				   if(selectedView instanceof Button ){
					   		btnH = (AppointmentButton) selectedView;

					    	AutoSmsSender.sendAutoConfirmation( btnH.getAppointmentId(),  2 , 
						    		activityCtx, dbHelper );
							AppointmentCache.updateAppointment( activityCtx,  dbHelper, 
					        	 btnH.getAppointmentId(),  
					        	 getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),  
					        	 -1, -1, -1,  -1, -1 );
							pl.removeView(btnH);
							loadCacheItems( activityCtx );
					
							AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays);
					}
	    	   }
			   
			   return true; 
			
			// Only picks the anchor and the callback; nothing is deleted until OK is pressed in
			// the shared confirmation dialog.
			case R.id.hour_item_menu_delete:
				if(!(selectedView instanceof AppointmentButton)) return true;
				
				bH = (Button) findViewById(R.id.date_buttonH);
				cb = hourDeleteCallback;
				break;
			
			// When both lat and lng are -1, no location is stored and the method returns false.
			// Otherwise the progress overlay is shown and the map activity opens with the
			// coordinates; onActivityResult hides the overlay for any result.
			case R.id.hour_item_menu_gps:
			case R.id.cache_item_menu_gps:

				if( !( selectedView instanceof AppointmentButton )) return true;

					ContentValues cv_app;
					cv_app = AppointmentRepository.getAppointmentLocation(((AppointmentButton)selectedView).getAppointmentId() ,  activityCtx, dbHelper );
					if(cv_app.getAsDouble("lat") == -1d && cv_app.getAsDouble("lng") == -1d) 
						return false;
			
					if(!loading)
						((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE); 
							
		    		Intent mapItM = new Intent(this.getApplicationContext(),MapItemLocationAct.class );
		    		mapItM.putExtra("lat", cv_app.getAsDouble("lat"));
		    		mapItM.putExtra("lng", cv_app.getAsDouble("lng"));
		    		startActivityForResult(mapItM, 12934);
						
					return true; 
						
			// Reopens the popup for selectedView; onRequestPermissionsResult takes the same path.
			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll:
				showSelectedPopup();
				return true;
			
			case R.id.cache_item_menu_delete:
								
				if(!(selectedView instanceof AppointmentButton)) return true;
				bH = (Button) findViewById(R.id.date_buttonH);
				cb = cacheDeleteCallback;
			break;

			default:
				return true;
		}

		// Shared by both delete cases; cb decides what happens when the dialog reports its button.
		ConfirmDeleteDialog.showConfirmDeleteDialog(bH, "?", cb, false);
		return true;
	}

	/**
	 * Deletes the appointment held in selectedView and redraws the grid, so selectedView must
	 * still be that button when OK is pressed.
	 */
	Handler.Callback hourDeleteCallback = new Handler.Callback(){
		
		@Override
		public boolean handleMessage(Message msg) {
			
			if(msg.arg1 != R.id.ok_btn) return false;
			
			deleteAppointment(((AppointmentButton)selectedView).getAppointmentId());
			
			AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays);
			
			return false;
		}
		
	};
	
	/**
	 * Deletes the cached appointment and removes its button from the strip directly, without a
	 * full redraw.
	 */
	Handler.Callback cacheDeleteCallback = new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			
			if(msg.arg1 != R.id.ok_btn) return false;
			
			deleteAppointment( ((AppointmentButton)selectedView).getAppointmentId() );
			
			LinearLayout 	cache_layout = (LinearLayout)(findViewById(R.id.cache_layout));
			cache_layout.removeView(((AppointmentButton)selectedView));
			
			return false;
		}

	};
	
	
	/**
	 * Deletes every appointment row, in any state, whose year, month, day, hour and minute all
	 * match. It then refreshes notifications, saves the web-calendar update time and returns true.
	 */
	private boolean deleteAppointmentAt(int y, int M, int d, int h, int m){
		
		String year=this.getApplicationContext().getResources().getString(R.string.tc_rsv_year);
		String month=this.getApplicationContext().getResources().getString(R.string.tc_rsv_month);
		String day=this.getApplicationContext().getResources().getString(R.string.tc_rsv_day);
		String hour=this.getApplicationContext().getResources().getString(R.string.tc_rsv_hour);
		String minute=this.getApplicationContext().getResources().getString(R.string.tc_rsv_minute);

		String where= 	
				this.getApplicationContext().getString(R.string.tc_rsv_year  )       +" = ? AND "+
				this.getApplicationContext().getString(R.string.tc_rsv_month )      +" = ? AND "+
				this.getApplicationContext().getString(R.string.tc_rsv_day    )     +" = ? AND "+
				this.getApplicationContext().getString(R.string.tc_rsv_hour   )    +" = ? AND "+
				this.getApplicationContext().getString(R.string.tc_rsv_minute   ) +" = ?";
			
		String where_args[]= {""+y,""+M,""+d,""+h,""+m};
		
		String table = this.getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
		dbHelper.getWritableDatabase().delete(table, where, where_args );
		CacheRefresher cRefr = new CacheRefresher();
    	cRefr.refreshNotifications(activityCtx, dbHelper );
		WebCalUpdateHelper u = new WebCalUpdateHelper();
		u.saveWebCalUpdateTime(activityHost, System.currentTimeMillis(),  2 );
		
		return true;
	}
	
	 
	/**
	 * Dispatches the hour-popup buttons; selectedView must be the HourButton stored by
	 * showHourPopup or showFreePlacePopup. Any button id without a case, such as cancel, just
	 * returns true.
	 */
	public boolean onHourMenuClick (View v) {
		
		Calendar selectedDay = CalendarGridBuilder.getSelectedDay(activityCtx);
		int y = selectedDay.get(Calendar.YEAR);
		int M = selectedDay.get(Calendar.MONTH), d = selectedDay.get(Calendar.DAY_OF_MONTH);
		
		HourButton btn = (HourButton)selectedView;
		
		switch(v.getId()) {
		
			case R.id.hour_menu_delete:
				
        		deleteAppointmentAt( y, M, d,  btn.hour,  btn.minute);
        		
        		AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays);      		
				                           
				break;
			case R.id.hour_item_menu_copy_from_cache:
			case R.id.hour_menu_copyFromCache:
			case R.id.hour_menu_put_from_cache: {

			       LinearLayout cache_layout = (LinearLayout)(findViewById(R.id.cache_layout));
			       long db_id;
			       
			       // Nothing to place when the strip is empty.
			       if(cache_layout.getChildCount()==0) break;

			       // pick the highlighted cache item, or the first one when none is highlighted
			       int i = 0;
			       for( i=0; i<cache_layout.getChildCount(); i++)
					   if(( (AppointmentButton)cache_layout.getChildAt(i)).getTextColors().getDefaultColor() == Color.YELLOW ) 
						   break;
			       // i reaches the child count only when no item is yellow, and then falls back to
			       // the first item.
			       if( i >= cache_layout.getChildCount() ) i = 0;

				   AppointmentButton alb = (AppointmentButton) cache_layout.getChildAt(i);
				   // A true result from checkAvailability stops the action with nothing changed.
				   if(AppointmentCache.checkAvailability(activityCtx, dbHelper,y, M+0, d, btn.hour, btn.minute,  alb.getDuration(),   alb.getGroupId(), alb.getAppointmentId(), configValues)) 
					   break;
						
				   // Put moves the cached row to this slot and removes its button. The other two
				   // ids insert a copy and leave the cache item.
				   if( v.getId() == R.id.hour_menu_put_from_cache){
						
					   AppointmentCache.updateAppointment(  activityCtx,  dbHelper, 
					   alb.getAppointmentId(),  
					   getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),  
					   y, M, d, btn.hour, btn.minute );
							
					db_id =  alb.getAppointmentId();
					cache_layout.removeViewAt(i);
				   }else{
						
					ContentValues cv = AppointmentRepository.loadAppointment( alb.getAppointmentId(), activityCtx, dbHelper );
						
					cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_year));
					cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_month));
					cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_day));
					cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_hour));
					cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_minute));
					cv.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));
					
					cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_year),          y);
					cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_month ),        M);
					cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_day),           d);
					cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_hour),          btn.hour);
					cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_minute),        btn.minute);
					cv.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state),        
							getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
					db_id =	AppointmentRepository.insertAppointment( cv, activityCtx, dbHelper );

					WebCalUpdateHelper u = new WebCalUpdateHelper();
					u.saveWebCalUpdateTime(activityCtx, System.currentTimeMillis(),  2 );

				   }
				   
				   // db_id is either the moved row's id or the new row's id, and both get the
				   // confirmation before the redraw.
				   AutoSmsSender.sendAutoConfirmation( db_id, 1, activityCtx, dbHelper );
	
				   AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays);
				   
				   break;}
			
			// Opens the editor with the selected day and the hour button's time filled in.
			case R.id.hour_menu_add: {
			
				Intent i = new Intent(this, AddAppointmentActivity.class);

				i.putExtra("year", y);
				i.putExtra("month", M);
				i.putExtra("day", d);
				i.putExtra("hour", btn.hour);
				i.putExtra("minute", btn.minute);

				startActivityForResult(i, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));

				break;  }

		}
		
		return true;
	}

	/**
	 * Returns each hour button to its normal drawable, colour, weight and scale and clears its
	 * selected flag. It then marks v as the selected hour with bold, slightly narrowed text.
	 * onItemMenuClick and showFreePlacePopup later search for that flag. The footer is reset
	 * because it no longer matches the selection.
	 */
	public boolean selectHour(View v) {
		LinearLayout hours_layout = (LinearLayout)(findViewById(R.id.hours));
		for (int i = 0; i < hours_layout.getChildCount(); i++) {
			if (hours_layout.getChildAt(0) instanceof Button) {
				HourButton hb = (HourButton) hours_layout.getChildAt(i);
				hb.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				hb.setBackgroundResource(R.drawable.day_hour_selector);
				hb.setTextColor(UiHelper.getThemeAttrColor(activityHost, R.attr.textWhiteColor));
				hb.selected = false;
				hb.setTypeface(null, Typeface.NORMAL);
				hb.setTextScaleX(1.0f);
				hb.invalidate();
			}
		}
		HourButton btn = (HourButton) v;
		btn.setBackgroundResource(R.drawable.day_selected_hour_selector);
		btn.setTextColor(UiHelper.getThemeAttrColor(activityHost, R.attr.textColor_sh1));
		btn.selected = true;
		btn.setTypeface(null, Typeface.BOLD);
		btn.setTextScaleX(0.942f);
		btn.invalidate();
		resetFooter();
		return true;
	}

	/**
	 * Moves the shown date back with the left arrow, forward otherwise, then redraws and returns
	 * true. When the result falls outside 1971 to 2100, it returns false and keeps the date.
	 */
	public boolean onDateArrowClick( View btn){ 
	 
		setTitle(getApplicationContext().getResources().getString(R.string.app_name));
		int offset = 1;
		resetFooter();

		if(btn.getId()==R.id.date_arr_left)
			offset = -1;

		Calendar cC = Calendar.getInstance();
		cC.set(Calendar.YEAR,year);
		cC.set(Calendar.MONTH,month);
		cC.set(Calendar.DAY_OF_MONTH,day);
		// Allowed weekdays as digits, Monday 1 to Sunday 7, e.g. "12345" for Monday to Friday.
		String allowDays = configValues.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));

		if(viewDays < 7){
			// step day by day to the next weekday that is allowed to be shown
			String wd="";  boolean fnd = false;
			// At most nine steps. Going forward from Friday with "12345", it tests Saturday "6"
			// and Sunday "7", then stops on Monday "1". If no day matches in nine steps, the date
			// ends nine days away.
			for(int i=0; i<9 && !fnd; i++){
				
				cC.add(Calendar.DAY_OF_MONTH, offset);
				
				switch ( cC.get(Calendar.DAY_OF_WEEK)){
				case Calendar.MONDAY:
					wd = "1";
					break; 	
				case Calendar.TUESDAY:
					wd= "2";
					break; 	
				case Calendar.WEDNESDAY:
					wd = "3";
					break;
				case Calendar.THURSDAY:
					wd = "4";
					break;
				case Calendar.FRIDAY:
					wd = "5";
					break;
				case Calendar.SATURDAY:
					wd = "6";
					break;
				case Calendar.SUNDAY:
					wd = "7";
					break;
				}
				
				fnd = allowDays.contains(wd);
			}		
			
		}else{
			
			// Wider views jump by whole spans: a 14-day view moves 14 days per tap.
			cC.add(Calendar.DAY_OF_MONTH,  viewDays*offset);
					
		}
		if( cC.get(Calendar.YEAR) < 1971 ||  cC.get(Calendar.YEAR) > 2100 ) return false;	
			
		year = cC.get(Calendar.YEAR);	month = cC.get(Calendar.MONTH);		day = cC.get(Calendar.DAY_OF_MONTH);

		updateDateButton();
		
		AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays);
				
		return true;
	}


	/**
	 * Puts placeholder text in the footer, hides it, shows the round add button again, and stops
	 * the footer timer when one is set.
	 */
	void resetFooter(){
		
		((TextView)findViewById(R.id.fotter_cu_name)).setText(" ... ");
		((TextView)findViewById(R.id.fotter_text)).setText("  ...  ");
		((TextView)findViewById(R.id.fotter_text2)).setText("  ...  ");
		((TextView)findViewById(R.id.fotter_hour_tv)).setText(" --:-- ");
		findViewById(R.id.listview_footerA).setVisibility(View.GONE);
		findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE); 
		if( getFooterPanel() != null )
			getFooterPanel().stopTimer(); 
	}
	
	/**
	 * Copies the date returned by other activities into the year, month and day fields. Only the
	 * move and copy branch redraws here; for the others, onResume, which Android runs after this
	 * method, draws the new date.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

        // The progress overlay is hidden for every result, matching the map and GPS actions that
        // show it.
        try{
        	findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        }catch(Exception e){}

        // Settings results are handled before the RESULT_OK check, so the theme restart happens
        // whatever result code settings returns.
        if( requestCode ==  getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)){
        	if(SubscriptionPeriods.isTrialAvailable(activityHost)) findViewById(R.id.adView).setVisibility(View.GONE);
        			
        	// theme changed in the settings: restart to apply it
        	if(cfgStamp != UiHelper.getThemeIndex(activityHost) ){
        		activityHost.finish();
        		activityHost.startActivity( new Intent(activityHost, activityHost.getClass()));
        		activityHost.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        	}
        }
			
		if( resultCode != RESULT_OK ) return;	

		if( requestCode == getResources().getInteger( R.integer.ADD_APPOINTMENT_ACTIVITY_ID ) ){
		    if( null == returnedIntent ) 
		    	return;
		    
		    // The editor returns y, m and d; if any is -1, the shown date stays.
		    int Y = returnedIntent.getIntExtra("y", -1 );
		    int M = returnedIntent.getIntExtra("m", -1 );
		    int D = returnedIntent.getIntExtra("d", -1 );
		    if( Y <= -1 || 
		    	M <= -1 || 
		    	D <= -1 ) 
		    	return;	
		
			year = 	returnedIntent.getIntExtra("y", -1 );						
		    month = returnedIntent.getIntExtra("m", -1 );
		    day = 	returnedIntent.getIntExtra("d", -1 );

		    ((HorizontalScrollView)findViewById( R.id.center_appointments_vs)).scrollTo(0,0);

		}else if( requestCode == getResources().getInteger( R.integer.DATE_SELECT_ACTIVITY_ID) ){
			
			if( null == returnedIntent ) return;

			// The date selector uses Y, M and D; a year of 0 or below is ignored.
			if( returnedIntent.getIntExtra( "Y", -1) <= 0 ) 
				return;
			year = returnedIntent.getIntExtra( "Y" , -1 );
			month = returnedIntent.getIntExtra("M", -1);
			day = returnedIntent.getIntExtra( "D" , -1 );
			
			((HorizontalScrollView)findViewById( R.id.center_appointments_vs)).scrollTo(0,0);
			
		}else if( requestCode == getResources().getInteger( R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID ) ){
			
			// Also receives the date button's picker result, since that picker starts with this
			// request code; a to_year above 0 replaces the date.
			String toDateString;
			if( null != returnedIntent && returnedIntent.getIntExtra("to_year", -1) >0 ) {	
				
			 	year = returnedIntent.getIntExtra("to_year", -1);
			 	month = returnedIntent.getIntExtra("to_month", -1);
			 	day =  returnedIntent.getIntExtra("to_day", -1);
			}
			  
			((HorizontalScrollView)findViewById( R.id.center_appointments_vs)).scrollTo(0,0);
			if( null == returnedIntent ) 
				return;	
			if( !returnedIntent.hasExtra("to_time") ) 
				return;
			
			toDateString = returnedIntent.getExtras().getString("to_time");
			
			if( true == toDateString.equals("")) 
				return;
			
		}else if( requestCode == getResources().getInteger( R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID )){
			if( null !=  returnedIntent &&
				returnedIntent.getExtras().getInt("to_year") > 0 ) {	
				
			 	year = returnedIntent.getIntExtra("to_year", -1);
			 	month = returnedIntent.getIntExtra("to_month", -1);
			 	day =  returnedIntent.getIntExtra("to_day", -1);
			}
			  
			((HorizontalScrollView)findViewById( R.id.center_appointments_vs)).scrollTo(0,0);
			if( null == returnedIntent )			
				return;
			if( !returnedIntent.hasExtra("to_time") )
				return;
			if( true == returnedIntent.getExtras().getString("to_time").equals("") ) 
				return;
			returnedIntent.getExtras().getString("to_time");
		
		}else if( requestCode == getResources().getInteger( R.integer.MAINMAP_VIEW_ACT_ID)){		
			
		}else if( requestCode == 12927 || requestCode == 12928 ){

			if( null == returnedIntent ) return;
			
			int toY;
			int toM;
			int toD;
			int fromY;
			int fromM;
			int fromD;
		 
			toY = returnedIntent.getIntExtra( "to_year", -1) ;	
			toM = returnedIntent.getIntExtra( "to_month", -1 );	
			toD = returnedIntent.getIntExtra( "to_day", -1) ;
			
			fromY = returnedIntent.getIntExtra( "fy", -1 );	
			fromM = returnedIntent.getIntExtra( "fm", -1); 	
			fromD = returnedIntent.getIntExtra( "fd", -1);  	
			
			if( toY == -1 ||
				toM == -1 || 
				toD == -1 ||
				fromY == -1 ||
				fromM == -1 || 
				fromD == -1 ) return;
					
			if(dbHelper == null) return;
			
			((HorizontalScrollView)findViewById( R.id.center_appointments_vs)).scrollTo(0,0);
			
			if(requestCode == 12927){
				AppointmentRepository.moveAppointmentsToDate( this.getApplicationContext(),  dbHelper , 
						fromY, fromM ,fromD,
						toY, toM, toD);
			}else if(requestCode == 12928){
				AppointmentRepository.copyAppointmentsToDate( this.getApplicationContext(),  dbHelper , 
						fromY, fromM ,fromD,
						toY, toM, toD);
			}
			
			CacheRefresher cRe = new CacheRefresher();
			cRe.refreshNotifications(activityCtx, dbHelper);
			
			WebCalUpdateHelper u = new WebCalUpdateHelper();
			u.saveWebCalUpdateTime(activityHost, System.currentTimeMillis(),  2 );
			
			year = toY; 
			month = toM; 
			day  = toD;
			
			AppConfig.refresh(activityCtx, dbHelper,settings, handler, toY, toM, toD,viewDays);
		}
	}
	
    /**
     * Applies the theme before setContentView so the views inflate with it, and records its index
     * in cfgStamp. Ads load only when isTrialAvailable is false. The date comes from the
     * to_year/to_month/to_day extras when present, otherwise today. The database helper and config
     * exist before any listener is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        UiHelper.applyTheme(activityHost);
        
        cfgStamp = UiHelper.getThemeIndex(this.getApplicationContext());

        launchIntent = getIntent();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        if(!SubscriptionPeriods.isTrialAvailable(activityHost)) {
			adView = (AdView)findViewById(R.id.adView);
			adLoader = new InterstitialAdTask(activityCtx, handler,  (AdView)findViewById(R.id.adView));

			adLoader.execute();
			
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
        
		Calendar today = Calendar.getInstance();
		
		if (getIntent() !=null && 
			getIntent().hasExtra("to_year")){	
		 	year = getIntent().getIntExtra("to_year", -1);
		 	month = getIntent().getIntExtra("to_month", -1);
		 	day =  getIntent().getIntExtra("to_day", -1);
		}
		
		// Only year is checked; without the launch extras it is still -1 and today is used.
		if( year == -1){
		 	year = today.get( Calendar.YEAR );
			month = today.get( Calendar.MONTH );
			day = today.get( Calendar.DAY_OF_MONTH );
		}
        
		dbHelper = new DatabaseHelper(getApplicationContext());
		settings = new ConfigDatabase(getApplicationContext());

		viewDays = 1;
		today.set(year,month,day);
		viewDays = 1;

		configValues = ConfigDatabase.loadConfig(activityCtx.getApplicationContext() );

		findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    onDateArrowClick( v );				
			}
			
		});
		findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    onDateArrowClick( v );				
			}
			
		});
		// Opens DatePickerAct on the shown date; the chosen date returns under the search request
		// code and is read in onActivityResult.
		findViewById(R.id.date_buttonH).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent( activityCtx, DatePickerAct.class );
	            intent.putExtra("svi", R.id.date_buttonH);
	            intent.putExtra( "y", year );
	            intent.putExtra( "m", month );
	            intent.putExtra( "d", day );
                
                startActivityForResult( intent, getResources().getInteger( R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID ) );
			}
			
		});
				
		// The menu image opens the same options dialog as the menu key.
		findViewById(R.id.hour_btns_topSpare).setOnClickListener(new OnClickListener() {
			@Override			
			public void onClick(View arg0) {
				
				OptionsDialog.showOptionsDialog( (Button) findViewById(R.id.date_buttonH),  getBaseContext().getResources().getString(R.string.app_options_label_text ), optionsMenuCallback );
				
			}
			
		});
		findViewById(R.id.fotter_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				findViewById(R.id.listview_footerA).setVisibility(View.GONE);
				findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE); 
				if( getFooterPanel() != null )
					getFooterPanel().stopTimer(); 
			}
			
		});
		
		StartupHelper.prepare(activityCtx);
		// Writes false for the alen flag in the package-named preferences, then resets the alarm
		// audio service.
		SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("alen",false);
		editor.commit();
		AlarmAudioService.reset(activityHost);
 		    			
		findViewById(R.id.main_add_round_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent( activityHost, AddAppointmentActivity.class );  
                startActivityForResult( intent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID) ); 
			}
			
		});
	}	

    /**
     * Id 3 opens a date dialog on the shown date and id 2 a time dialog on the last picked time;
     * any other id returns null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
    	Dialog resDialog = null;
    	
        switch (id) {
        case 3:
            return new DatePickerDialog(this,dateSetListener,	year,		month, 	day);
        case 2: 
			return new TimePickerDialog(this, timeSetListener, pickedHour, pickedMinute, false);
        }
        
        return resDialog;
    }  

    /**
     * Only stores the time; nothing is redrawn.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener =
        new TimePickerDialog.OnTimeSetListener(){
		
		@Override	
		public void onTimeSet(TimePicker reSpView, int hourOfDay, int minute) {
		 	pickedHour = hourOfDay;
		  	pickedMinute = minute;				}
	};

    private DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener(){
	
		// Years outside 1971 to 2100 are ignored, the same range onDateArrowClick enforces.
		// Otherwise the fields are set, the grid redrawn and the footer reset.
		@Override
		public void onDateSet(DatePicker reSpView, int chosenYear, int monthOfYear, int dayOfMonth) {
		 	if(chosenYear<1971 || chosenYear>2100)
		 		return;
		 	setDate(chosenYear, monthOfYear, dayOfMonth);
		   	AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays );
		   	resetFooter();
		}
	};

	void setDate(int y, int M, int d){
			year 	= y;
			month = M;
			day = d;
	}
	
	protected void setFooterPanel( RtcTimer fp ){
		footerPanel = fp;
	}	
	
	protected RtcTimer getFooterPanel(){
		return  footerPanel;
	}	

	/**
	 * Stops the footer timer, disables ads and pauses the banner while the screen is left, and
	 * asks WidgetService to refresh with the current data.
	 */
	@Override
    protected void onPause() {
		
		if(getFooterPanel() != null )
			getFooterPanel().stopTimer();
		if(adLoader != null) adLoader.disableAds();
		if (adView != null) {
			adView.pause();
		}
		WidgetService.refresh(activityHost.getApplicationContext());
		super.onPause();
	}

	/**
	 * Lets PermissionHelper handle the result. For request 3893 with result 0, the appointment
	 * popup reopens. For any other request with result 1, the activity finishes after four
	 * seconds.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int result = PermissionHelper.onRequestPermissionsResult(activityHost, handler, requestCode, permissions, grantResults);
		if (requestCode == 3893 && result == 0) {
			showSelectedPopup();
		} else if (requestCode != 3893 && result == 1) {
			try {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 4000L);
			} catch (Exception e) {}
		}
	}

	/**
	 * Redraws the grid, rebuilds the cache strip and resets the footer on each return to the
	 * screen, so dates set in onActivityResult show up here. An unlicensed app without an ad
	 * loader gets one with no banner view, and ads are then enabled.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day,viewDays);
		loadCacheItems( activityCtx );
		resetFooter();
		if (adView != null) {
			adView.resume();
		}
		if (!SubscriptionPeriods.isLicensed(getApplicationContext()) && adLoader == null) {
			adLoader = new InterstitialAdTask(activityHost, handler, null);
		}
		if (adLoader != null) adLoader.enableAds();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
	
	 /**
	  * Shows the short weekday, " - ", then the day-month-year text built by DateTimeFormats.
	  */
	 void updateDateButton(){
			Calendar cC = Calendar.getInstance();
	    	cC.set(Calendar.YEAR, 		year);
	    	cC.set(Calendar.MONTH,  	month);
	    	cC.set(Calendar.DATE,  		day);
	    	cC.set(Calendar.HOUR_OF_DAY,1);

	    	((Button)findViewById(R.id.date_buttonH)).setText( DateTimeFormats.formatWeekdayShort(getApplicationContext(), cC)+
	    													   " - "+
	    													   DateTimeFormats.formatDayMonthYear(getApplicationContext(), cC));
	    	
		}

	  /**
	   * Restarts the activity when the theme index changed since onCreate. It resets customer
	   * data, reloads configValues, picks the white menu icon for theme indexes below 5 and the
	   * dark one otherwise, hides the footer and loads viewDays from configuration. It runs before
	   * onResume, so the redraw there uses the loaded viewDays.
	   */
	  @Override
	  protected void onStart() {
		  super.onStart();
		  WebCalUpdateHelper.startConnMonitorIfNeeded(getApplicationContext());

		  SharedPreferences alarm_settings  = getSharedPreferences( getPackageName(), Activity.MODE_PRIVATE ); 
		  
		  if(cfgStamp != UiHelper.getThemeIndex(getApplicationContext())){
			  finish();
			  startActivity(new Intent(activityHost, activityHost.getClass()));
			  overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		  }
		
		CustomerTable.reset(activityCtx, dbHelper);
		String lng=launchIntent.getStringExtra("start_lang");
			
		configValues = ConfigDatabase.loadConfig( activityCtx.getApplicationContext() );
		activityCtx.setTitle(this.getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));

		if( UiHelper.getThemeIndex(activityCtx ) < 5 ) {
			( (ImageView)activityCtx.findViewById(R.id.hour_btns_topSpare) ).setImageResource( R.drawable.ic_menu2_white);
    	
		}else{
			( (ImageView)activityCtx.findViewById(R.id.hour_btns_topSpare) ).setImageResource( R.drawable.ic_menu2_dark);							
		}

		findViewById(R.id.listview_footerA).setVisibility(View.GONE);
		findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE); 
		if( getFooterPanel() != null )
			getFooterPanel().stopTimer();		
		
		viewDays = loadViewDays();
	  }

		/**
		 * Stops the timer and destroys the banner. It purges expired cache entries with
		 * getKeepDays before closing the database, since the purge needs the open helper.
		 */
		@Override
		protected void onDestroy(  ) {
			super.onDestroy();
			if( getFooterPanel() != null )
				getFooterPanel().stopTimer();
			if (adView != null) {
				adView.destroy();
			}
			if (dbHelper != null) {
				AppointmentCache.deleteExpiredEntries(activityCtx, dbHelper, getKeepDays());
				dbHelper.close();
			}
		}
	
	/**
	 * Back first closes an open footer and keeps the activity. When launched with a target date,
	 * it cancels back to its caller. Otherwise it shows the progress overlay and, without a trial,
	 * may show an interstitial. If showInterstitial returns 0, the method returns without
	 * finishing; otherwise the activity finishes after the default key handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		  boolean finish = false;
		  
		  switch(keyCode){
		  case KeyEvent.KEYCODE_BACK:
			  if(findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE){
					findViewById(R.id.listview_footerA).setVisibility(View.GONE);
					findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
					if( getFooterPanel() != null )
						getFooterPanel().stopTimer();
					
					// Returning here skips super.onKeyDown, so the back press does not leave the
					// activity.
					return false; 
				  }else if( -1 != getIntent().getIntExtra("to_year", -1) &&
			    		   -1 != getIntent().getIntExtra("to_month", -1) &&
			    		   -1 != getIntent().getIntExtra("to_day", -1)){  	
			    		setResult(RESULT_CANCELED);
			    		finish();
			    		return true;
		   	  }
			  
			  findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			  
			  if(!SubscriptionPeriods.isTrialAvailable(activityHost)){
	        	   if(adLoader != null && adLoader.showInterstitial() == 0){
	        		   return false;
	        	   }
              }

			  finish = true;      
		      break;
		  }

		  super.onKeyDown(keyCode, event);
		  if(finish)
			  this.finish(); 
		  
		  return false;
	}

	/**
	 * Opens the custom options dialog and returns false, so no system menu appears.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			OptionsDialog.showOptionsDialog( (Button) findViewById(R.id.date_buttonH),  getBaseContext().getResources().getString(R.string.app_options_label_text ), optionsMenuCallback );
			return (false);   
	   }
	
	
	 /**
	  * Each search choice starts its activity for a result, and the returned date is read in the
	  * matching onActivityResult branch; cancel does nothing.
	  */
	 final Handler.Callback searchMenuCallback = new Handler.Callback(){

			@Override
		public boolean handleMessage(android.os.Message msgA) {

			switch (msgA.arg1) {
			case R.id.searchbyname_btn:
				
		        activityCtx.startActivityForResult(
		        		new Intent( activityCtx, SearchReservationActivity.class ), 
		        		activityCtx.getResources().getInteger( 
		        				R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID ) );
				break;

			case R.id.searchbygroup_btn:
				
		        activityCtx.startActivityForResult( 
		        		new Intent( activityCtx, SearchServiceReservationActivity.class ), 
		        		getResources().getInteger( R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID ) );
				break;
			
			case R.id.searchbytext_btn:
				
				// Text search reuses the name-search activity with MODE_TEXT and the same request
				// code.
				Intent intent = new Intent( activityCtx, SearchReservationActivity.class);
                intent.putExtra("md", SearchReservationActivity.MODE_TEXT);
				activityCtx.startActivityForResult
					( intent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID ) );
			
				break;

			case R.id.dlg_cancel_btn:
				
				break;
			}
			return true;
		}

	 };
	 
	 /**
	  * Handles the options dialog buttons: most start another screen, and the first changes the
	  * view span. It returns true for every button.
	  */
	 final Handler.Callback optionsMenuCallback = new Handler.Callback(){
	 
		@Override
		public boolean handleMessage(android.os.Message msgA) {

				switch (msgA.arg1) {
				case R.id.app_opt_dayWeekSwitch:{
                    // cycles the visible range 7 -> 14 -> 31 -> 7 days, with a matching scale
                    SharedPreferences isp = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
                    Editor ed = isp.edit();

                    // vd comes from CalendarGridBuilder. A value other than 7, 14 or 31 changes
                    // nothing, and the stored scale is written back unchanged.
                    float scale = isp.getFloat(getString(R.string.shPref_scaleDivider), 1f);
                    int vd = CalendarGridBuilder.getViewDays(activityCtx,settings );

                    if (vd == 7) {
                        saveViewDays(14);
                        scale = 1.5f;
                    }else if (vd == 14) {
                        saveViewDays(31);
                        scale = 2f;
                    } else if (vd == 31) {
                        saveViewDays(7);
                        scale = 1f;
                    }
                    ed.putFloat(getString(R.string.shPref_scaleDivider), scale);
                    ed.commit();
                    // Redraws with viewDays, which saveViewDays has already updated.
                    AppConfig.refresh(activityCtx, dbHelper,settings, handler, year, month, day, viewDays);
	            	return true;
               }
				case R.id.app_opt_mapView:{
                    if (!loading){
                        ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                    }
                    Intent intent = new Intent( activityCtx, MapMainOSMAct.class );

                    intent.putExtra( "y", year );
                    intent.putExtra( "m", month );
                    intent.putExtra( "d", day );
                    startActivityForResult( intent, getResources().getInteger( R.integer.MAINMAP_VIEW_ACT_ID) );
	            	
	            	break;
                }
				case R.id.app_opt_tasks:
				    startActivityForResult( new Intent( activityCtx, ToDoTasksActivity.class ), 
				            getResources().getInteger( R.integer.TODOTASKLIST_ACTIVITY_ID  )); 
				    break;
				            
				case R.id.app_opt_settings:{
					startActivityForResult( 
							new Intent(activityCtx, AppConfigActivity.class ), 
							getResources().getInteger( R.integer.APP_CONFIG_ACTIVITY_ID  ));
	            	break;
                 }
				case R.id.app_opt_save2file:{

                    // The report picker receives the shown date and span; its request code has no
                    // branch in onActivityResult.
                    Intent intent = new Intent( activityCtx, SelRsvItems4rptDlg.class );
                    intent.setAction(Intent.ACTION_PICK);
                    intent.putExtra( "y", year );
                    intent.putExtra( "m", month );
                    intent.putExtra( "d", day );
                    intent.putExtra( "vd", viewDays );
                    startActivityForResult( intent, 17482);
                    break;
                }
				case R.id.app_opt_customers:{
                    startActivityForResult(
                            new Intent(activityCtx, CustomersActivity.class ),
                            getResources().getInteger( R.integer.APP_CUSTOMERS_ACTIVITY_ID  ));
                    break;
                }
				case R.id.app_opt_search:	{
				     ButtonDialog.showButtonDialog(activityCtx, 
				    		       searchMenuCallback,
				    		       R.layout.app_opt_search_sel_dlg,
				    		       new int[]{
				    		    		   R.id.searchbyname_btn,
				    		    		   R.id.searchbygroup_btn,
				    		    		   R.id.searchbytext_btn,
		    		    		   		   R.id.dlg_cancel_btn,
				    		    		   },
				    		       activityCtx.getString(R.string.text_search),
				    		       Gravity.CENTER);

                    break;

                }
                case R.id.app_opt_grpmsg: {
                    // Started without a result; on return, only onResume refreshes the screen.
                    Intent intent = new Intent(activityCtx, MassMessageActivity2.class );
                    intent.setAction(Intent.ACTION_PICK);
                    startActivity(intent);
                    break;
                }

			}
			
		return true;
	}
	 
	};
	/**
	 * Reports every item as handled; the options dialog takes the place of the system menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public void showAppointmentAdvancedMenuPopup(View v) {}

	/**
	 * Stores v in selectedView before anything else, because every button handler reads it. If the
	 * appointment cannot be loaded, the dialog is never shown. E-mail needs contact flag bit 2;
	 * SMS and call need the GSM setting "Y", device support and bit 1; WhatsApp needs the app
	 * installed and bit 1.
	 */
	public void showAppointmentCacheSimpleMenuPopup(View v) {
		selectedView = (AppointmentButton) v;
		final StyledDialog dlg = new StyledDialog(this, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.cache_item_click_simple_dialog_hr2g);
		DateTimeFormats.applyTitleStyle(dlg);
		dlg.setCancelable(true);
		ContentValues cv = AppointmentRepository.loadAppointment(((AppointmentButton) selectedView).getAppointmentId(), activityCtx, dbHelper);
		if (cv == null) return;

		Calendar cC = Calendar.getInstance();
		// The title is built from the row's stored date and time and framed with "**".
		cC.set(cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_year)).intValue(),
				cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_month)).intValue(),
				cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_day)).intValue(),
				cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_hour)).intValue(),
				cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_minute)).intValue());
		dlg.setTitle("** " + DateTimeFormats.formatWeekdayShort(getApplicationContext(), cC) + " - "
				+ DateTimeFormats.formatDayMonthYear(getApplicationContext(), cC) + " - "
				+ DateTimeFormats.formatTime(getApplicationContext(), cC) + " **");

		((Button) dlg.findViewById(R.id.cache_item_menu_edit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onItemMenuClick(bv);
				dlg.dismiss();
			}
		});
		((Button) dlg.findViewById(R.id.cache_item_menu_move2hr)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onItemMenuClick(bv);
				dlg.dismiss();
			}
		});
		((Button) dlg.findViewById(R.id.cache_item_menu_copy2hr)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onItemMenuClick(bv);
				dlg.dismiss();
			}
		});

		// bit 1: a customer has a phone number, bit 2: a customer has an e-mail address
		int contactFlags = AppointmentRepository.getContactFlags(cv.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);
		if ((contactFlags & 2) != 0) {
			((Button) dlg.findViewById(R.id.cache_item_menu_send_email)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					ContactDialog.showContactOptions(activityCtx, dbHelper, settings, 2, 3,
							((AppointmentButton) selectedView).getAppointmentId(), null, dlg, bv.getId());
				}
			});
		} else {
			dlg.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
		}

		// The setting counts as on only when its trimmed value is exactly "Y".
		boolean useGsm = ConfigDatabase.getConfigValue(activityHost, activityHost.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
		if (!useGsm || !PhoneActions.isVoiceCapable(activityHost)) {
			dlg.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}
		if (!useGsm || !PhoneActions.isSmsCapable(activityHost)) {
			dlg.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
		}
		// Without GSM use or a phone number, both the SMS and call rows are hidden, whatever the
		// device checks returned.
		if (useGsm && (contactFlags & 1) != 0) {
			((Button) dlg.findViewById(R.id.cache_item_menu_send_sms)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					ContactDialog.showContactOptions(activityCtx, dbHelper, settings, 2, 4,
							((AppointmentButton) selectedView).getAppointmentId(), null, dlg, bv.getId());
				}
			});
			((Button) dlg.findViewById(R.id.cache_item_menu_call)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					ContactDialog.showContactOptions(activityCtx, dbHelper, settings, 1, 4,
							((AppointmentButton) selectedView).getAppointmentId(), null, dlg, bv.getId());
				}
			});
		} else {
			dlg.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
			dlg.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}

		if (WhatsAppContactDialog.isWhatsAppInstalled(activityHost) && (contactFlags & 1) != 0) {
			dlg.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dlg.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					ContactDialog.showContactOptions(activityCtx, dbHelper, settings, 1, 4,
							((AppointmentButton) selectedView).getAppointmentId(), null, dlg, bv.getId());
				}
			});
		} else {
			dlg.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}

		Button gpsBtn = (Button) dlg.findViewById(R.id.cache_item_menu_gps);
		ContentValues cv_loc = AppointmentRepository.getAppointmentLocation(((AppointmentButton) selectedView).getAppointmentId(), activityCtx, dbHelper);
		// When both coordinates are -1, no location is stored and the GPS row is hidden. Otherwise
		// the button is enabled and routed through onItemMenuClick.
		if (cv_loc.getAsDouble("lat").doubleValue() == -1.0 && cv_loc.getAsDouble("lng").doubleValue() == -1.0) {
			dlg.findViewById(R.id.cache_item_menu_gps_ll).setVisibility(View.GONE);
		} else {
			gpsBtn.setTextColor(UiHelper.getThemeAttrColor(activityHost, R.attr.textWhiteColor));
			gpsBtn.setEnabled(true);
			gpsBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					onItemMenuClick(bv);
					dlg.dismiss();
				}
			});
			dlg.findViewById(R.id.cache_item_menu_gps_ll).setVisibility(View.VISIBLE);
		}

		((Button) dlg.findViewById(R.id.cache_item_menu_delete)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onItemMenuClick(bv);
				dlg.dismiss();
			}
		});
		((ImageButton) dlg.findViewById(R.id.cache_item_dialog_cancel_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Same logic as the cache popup, but with the hour-item ids and a title without "**". Its
	 * edit, move, copy, GPS and delete buttons route through onItemMenuClick.
	 */
	public void showAppointmentSimpleMenuPopup(View v) {
		selectedView = (AppointmentButton) v;
		final StyledDialog dlg = new StyledDialog(activityCtx, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.hour_item_click_simple_dialog_hr2g);
		DateTimeFormats.applyTitleStyle(dlg);
		dlg.setCancelable(true);
		ContentValues cv = AppointmentRepository.loadAppointment(((AppointmentButton) selectedView).getAppointmentId(), activityCtx, dbHelper);
		if (cv == null) return;

		Calendar cC = Calendar.getInstance();
		cC.set(cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_year)).intValue(),
				cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_month)).intValue(),
				cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_day)).intValue(),
				cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_hour)).intValue(),
				cv.getAsInteger(activityCtx.getString(R.string.tc_rsv_minute)).intValue());
		dlg.setTitle(DateTimeFormats.formatWeekdayShort(getApplicationContext(), cC) + " - "
				+ DateTimeFormats.formatDayMonthYear(getApplicationContext(), cC) + " - "
				+ DateTimeFormats.formatTime(getApplicationContext(), cC));

		((Button) dlg.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onItemMenuClick(bv);
				dlg.dismiss();
			}
		});
		((Button) dlg.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onItemMenuClick(bv);
				dlg.dismiss();
			}
		});
		((Button) dlg.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onItemMenuClick(bv);
				dlg.dismiss();
			}
		});

		// bit 1: a customer has a phone number, bit 2: a customer has an e-mail address
		int contactFlags = AppointmentRepository.getContactFlags(cv.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);
		if ((contactFlags & 2) != 0) {
			((Button) dlg.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					ContactDialog.showContactOptions(activityCtx, dbHelper, settings, 2, 3,
							((AppointmentButton) selectedView).getAppointmentId(), null, dlg, bv.getId());
				}
			});
		} else {
			dlg.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
		}

		boolean useGsm = ConfigDatabase.getConfigValue(activityHost, activityHost.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
		if (!useGsm || !PhoneActions.isVoiceCapable(activityHost)) {
			dlg.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}
		if (!useGsm || !PhoneActions.isSmsCapable(activityHost)) {
			dlg.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
		}
		if (useGsm && (contactFlags & 1) != 0) {
			((Button) dlg.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					ContactDialog.showContactOptions(activityCtx, dbHelper, settings, 2, 4,
							((AppointmentButton) selectedView).getAppointmentId(), null, dlg, bv.getId());
				}
			});
			((Button) dlg.findViewById(R.id.hour_item_menu_call)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					ContactDialog.showContactOptions(activityCtx, dbHelper, settings, 1, 4,
							((AppointmentButton) selectedView).getAppointmentId(), null, dlg, bv.getId());
				}
			});
		} else {
			dlg.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
			dlg.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}

		if (WhatsAppContactDialog.isWhatsAppInstalled(activityHost) && (contactFlags & 1) != 0) {
			dlg.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dlg.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					ContactDialog.showContactOptions(activityCtx, dbHelper, settings, 1, 4,
							((AppointmentButton) selectedView).getAppointmentId(), null, dlg, bv.getId());
				}
			});
		} else {
			dlg.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}

		Button gpsBtn = (Button) dlg.findViewById(R.id.hour_item_menu_gps);
		ContentValues cv_loc = AppointmentRepository.getAppointmentLocation(((AppointmentButton) selectedView).getAppointmentId(), activityCtx, dbHelper);
		if (cv_loc.getAsDouble("lat").doubleValue() == -1.0 && cv_loc.getAsDouble("lng").doubleValue() == -1.0) {
			dlg.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.GONE);
		} else {
			gpsBtn.setTextColor(UiHelper.getThemeAttrColor(activityHost, R.attr.textWhiteColor));
			gpsBtn.setEnabled(true);
			gpsBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					onItemMenuClick(bv);
					dlg.dismiss();
				}
			});
			dlg.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.VISIBLE);
		}

		((Button) dlg.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onItemMenuClick(bv);
				dlg.dismiss();
			}
		});
		((ImageButton) dlg.findViewById(R.id.hour_item_dialog_cancel_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Takes the hour button marked selected as selectedView, the last one when several are marked.
	 * It returns without a dialog when the button text is shorter than 4 characters (empty when
	 * none is selected) or the hour is blocked. Placing from the cache is offered only when the
	 * strip holds at least one AppointmentButton.
	 */
	public void showFreePlacePopup(View v) {
		Calendar selectedDay = CalendarGridBuilder.getSelectedDay(activityCtx);
		LinearLayout hours_layout = (LinearLayout) findViewById(R.id.hours);
		String hourText = "";
		for (int i = 0; i < hours_layout.getChildCount(); i++) {
			if (hours_layout.getChildAt(i) instanceof Button && ((HourButton) hours_layout.getChildAt(i)).selected) {
				hourText = ((Button) hours_layout.getChildAt(i)).getText().toString();
				selectedView = (Button) hours_layout.getChildAt(i);
			}
		}
		if (hourText.length() < 4) return;
		if (!(selectedView instanceof HourButton)) return;
		if (((HourButton) selectedView).blocked) return;

		LinearLayout cache_layout = (LinearLayout) findViewById(R.id.cache_layout);
		boolean cacheEmpty = true;
		for (int i = 0; i < cache_layout.getChildCount(); i++) {
			if (cache_layout.getChildAt(i) instanceof AppointmentButton) {
				cacheEmpty = false;
				break;
			}
		}

		final StyledDialog dlg = new StyledDialog(this, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.free_place_click_dialog);
		dlg.setTitle(DateTimeFormats.formatWeekdayShort(getApplicationContext(), selectedDay) + " - "
				+ DateTimeFormats.formatDayMonthYear(getApplicationContext(), selectedDay) + " - " + hourText);
		UiHelper.applyDialogTitleStyle(dlg);
		dlg.setCancelable(true);
		dlg.findViewById(R.id.hour_menu_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onHourMenuClick(bv);
				dlg.dismiss();
			}
		});
		if (cacheEmpty) {
			dlg.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
			dlg.findViewById(R.id.hour_item_menu_copy_from_cache_ll).setVisibility(View.GONE);
		} else {
			dlg.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					onHourMenuClick(bv);
					dlg.dismiss();
				}
			});
			dlg.findViewById(R.id.hour_item_menu_copy_from_cache).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					onHourMenuClick(bv);
					dlg.dismiss();
				}
			});
		}
		dlg.findViewById(R.id.hour_dialog_cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				// Cancel goes through onHourMenuClick, which has no case for it and returns true.
				onHourMenuClick(bv);
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Stores the tapped button in selectedView and opens its menu; non-hour buttons and blocked
	 * hours get no dialog.
	 */
	public void showHourPopup(View v) {
		Button btn = (Button) v;
		selectedView = btn;
		if (!(btn instanceof HourButton)) return;
		if (((HourButton) btn).blocked) return;

		LinearLayout cache_layout = (LinearLayout) findViewById(R.id.cache_layout);
		boolean cacheEmpty = true;
		for (int i = 0; i < cache_layout.getChildCount(); i++) {
			if (cache_layout.getChildAt(i) instanceof AppointmentButton) {
				cacheEmpty = false;
				break;
			}
		}
		selectedView = btn;

		Calendar selectedDay = CalendarGridBuilder.getSelectedDay(activityCtx);
		final StyledDialog dlg = new StyledDialog(this, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.hour_click_dialog);
		dlg.setTitle(DateTimeFormats.formatWeekdayShort(getApplicationContext(), selectedDay) + " - "
				+ DateTimeFormats.formatDayMonthYear(getApplicationContext(), selectedDay) + " - "
				+ btn.getText().toString());
		DateTimeFormats.applyTitleStyle(dlg);
		dlg.setCancelable(true);
		dlg.findViewById(R.id.hour_menu_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onHourMenuClick(bv);
				dlg.dismiss();
			}
		});
		// With an empty strip, the place and copy choices are hidden.
		if (cacheEmpty) {
			dlg.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
			dlg.findViewById(R.id.hour_menu_copyFromCache).setVisibility(View.GONE);
			dlg.findViewById(R.id.hour_menu_delete).setVisibility(View.GONE);
		} else {
			dlg.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					onHourMenuClick(bv);
					dlg.dismiss();
				}
			});
			dlg.findViewById(R.id.hour_menu_copyFromCache).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View bv) {
					onHourMenuClick(bv);
					dlg.dismiss();
				}
			});
		}
		// The delete row is hidden in every case, so this dialog offers add, the cache choices and
		// cancel.
		dlg.findViewById(R.id.hour_menu_delete_ll).setVisibility(View.GONE);
		dlg.findViewById(R.id.hour_dialog_cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				onHourMenuClick(bv);
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	public void showSmsQueueItemMenuPopup(View v) {}

	/**
	 * Offers day-wide move, copy, e-mail, SMS and delete for y/M/d; each button calls
	 * handleDayAllAction and then closes the dialog. When dbHelper is null, the method returns
	 * before showing the dialog.
	 */
	public void showDayMenu(final int y, final int M, final int d) {
		final StyledDialog dlg = new StyledDialog(activityCtx, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.date_label_lclick_menu);
		UiHelper.applyDialogTitleStyle(dlg);
		Calendar cC = Calendar.getInstance();
		cC.set(y, M, d, 0, 0, 1);
		// weekday abbreviation shortened to two letters, first one upper case
		String firstLetter = String.format(Locale.getDefault(), "%ta", cC, cC).substring(0, 1).toUpperCase();
		// For an English locale "Mon" becomes "Mo"; a one-character abbreviation is used as it is.
		dlg.setTitle((String.format(Locale.getDefault(), "%ta", cC, cC).length() > 1
				? firstLetter + String.format(Locale.getDefault(), "%ta", cC, cC).substring(1, 2).toLowerCase() : firstLetter)
				+ "   " + String.format(Locale.getDefault(), "%te %tb %tY", cC, cC, cC));
		dlg.setCancelable(true);
		dlg.findViewById(R.id.move_all_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				handleDayAllAction(bv.getId(), y, M, d);
				dlg.dismiss();
			}
		});
		dlg.findViewById(R.id.copy_all_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				handleDayAllAction(bv.getId(), y, M, d);
				dlg.dismiss();
			}
		});
		dlg.findViewById(R.id.email_all_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				handleDayAllAction(bv.getId(), y, M, d);
				dlg.dismiss();
			}
		});
		dlg.findViewById(R.id.sms_all_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				handleDayAllAction(bv.getId(), y, M, d);
				dlg.dismiss();
			}
		});
		dlg.findViewById(R.id.delete_all_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				handleDayAllAction(bv.getId(), y, M, d);
				dlg.dismiss();
			}
		});
		if (this.dbHelper == null) return;

		// On an empty day, every action button is disabled and dimmed to 40% opacity. Otherwise
		// only SMS is disabled, and only when no customer name is found for the day.
		if (true == AppointmentRepository.isDayEmpty(this.activityHost, this.dbHelper, y, M, d)) {
			dlg.findViewById(R.id.move_all_btn).setEnabled(false);
			dlg.findViewById(R.id.move_all_btn).setAlpha(0.4f);
			dlg.findViewById(R.id.copy_all_btn).setEnabled(false);
			dlg.findViewById(R.id.copy_all_btn).setAlpha(0.4f);
			dlg.findViewById(R.id.delete_all_btn).setEnabled(false);
			dlg.findViewById(R.id.delete_all_btn).setAlpha(0.4f);
			dlg.findViewById(R.id.sms_all_btn).setEnabled(false);
			dlg.findViewById(R.id.sms_all_btn).setAlpha(0.4f);
			dlg.findViewById(R.id.email_all_btn).setEnabled(false);
			dlg.findViewById(R.id.email_all_btn).setAlpha(0.4f);
		} else if (AppointmentRepository.getContactsForDay(this.activityHost, this.dbHelper, y, M, d).getNames().size() == 0) {
			dlg.findViewById(R.id.sms_all_btn).setEnabled(false);
			dlg.findViewById(R.id.sms_all_btn).setAlpha(0.4f);
		}
		dlg.findViewById(R.id.dlg_cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View bv) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}
}
