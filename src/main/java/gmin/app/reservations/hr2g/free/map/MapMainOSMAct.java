/*
 * Shows the appointments of one selected day as markers on an osmdroid map. It can also show a GPS
 * position arrow, day/night colour overlays, screen-brightness controls, a screenshot share button
 * and an action dialog for one appointment. onCreate builds the map, its controls and the first
 * colour overlay, then runs initLocation. onStart centres the map and triggers the first full
 * overlay rebuild, and every later date change rebuilds the overlays again. The rebuild keeps the
 * ColorModeOverlay, re-adds the touch, reservation and location overlays, and saves the map
 * centre. The tracking switch is persisted in ConfigDatabase and the map centre in
 * SharedPreferences under "lkmca"/"lkmco", and most UI work is posted through the shared handler.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.AppStorage;
import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;

import app.core.ConfigDatabase;
import app.core.ContactDialog;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.PermissionHelper;
import app.core.PhoneActions;
import app.core.UiHelper;
import app.core.WhatsAppContactDialog;

import common.AppDefaults;
import app.ui.StyledDialog;

import capture.ScreenshotSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import mapkit.ArrowMarkerView;
import mapkit.MapModeDialog;
import mapkit.MapConfig;
import mapkit.DefaultZoomLimits;
import mapkit.ColorModeOverlay;

public class MapMainOSMAct extends Activity{
	
    /**
     * Alias of this activity, so anonymous listeners and the inner task can reach it without
     * qualifying MapMainOSMAct.this.
     */
    Activity activity=this;
    Handler handler=new Handler();
	
    /**
     * Stays -1 until onCreate sets it. After that it always holds 00:00:01 local time of the
     * selected day, because onCreate and onActivityResult zero the hour and minute and set the
     * second to 1.
     */
    long selectedDateMillis=-1;
	
	/**
	 * Both stay -1 until the first accepted fix. updateLocationOverlay places the arrow at these
	 * fields, not at the Location object it is given.
	 */
	double latitude=-1,longitude=-1;//gps, currently updated, real location
	
	/**
	 * Taken from the intent extras "lat"/"lng", or else parsed from the stored last-known
	 * location. The pair -1,-1 means no target.
	 */
	double targetLatitude=-1,targetLongitude=-1;//showed on the map
	
	/**
	 * True only when the launching intent carries "scsh"==1. The location listener then runs even
	 * with tracking off and swaps each fix for fixed coordinates, bearing and speed. The progress
	 * spinner is also skipped before opening an appointment location.
	 */
	private boolean screenshotMode=false;
    
	static {
		new GeoPoint(53.12799835205078, 18.013999938964844);
		new GeoPoint(52.517398834228516, 13.405400276184082);
	}
	
    /**
     * Supplies the tile source and the zoom range that onCreate applies. The zoom buttons stop at
     * its limits and do nothing while it is null.
     */
    MapConfig tileSourceProvider=null;
    
    private org.osmdroid.views.MapView mapView;
    private org.osmdroid.DefaultResourceProxyImpl resourceProxy;
    
    /**
     * Only used to pass defaultZoom to the controller in onCreate; later zoom changes are read
     * back from mapView.
     */
    int zoomLevel=13;

    /**
     * Mirrors the stored "1"/"0" tracking flag. While false, location fixes are ignored (outside
     * screenshot mode) and no position marker is drawn.
     */
    boolean tracking=false;
    /**
     * Last bearing seen in a fix. MapRefreshTask passes it on when it re-adds the location
     * overlay.
     */
    float bearing=0;
    
    /**
     * A private copy of the newest fix, updated in place with set(). The arrow marker is drawn
     * only once it is non-null and takes its rotation from here.
     */
    Location lastLocation=null;

    /**
     * Returns true only on API 23+ when the app lacks WRITE_SETTINGS; it then opens the system
     * screen for this package. Every brightness handler aborts on true, so below API 23 it always
     * returns false and the settings are written directly.
     */
    private boolean requestWriteSettings(Context context){
    	boolean rv = false;
        if(false==rv && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (!Settings.System.canWrite(MapMainOSMAct.this.getApplicationContext())) {
                final String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                final Intent intent = new Intent(action);
                intent.setData(Uri.parse("package:" + MapMainOSMAct.this.getPackageName()));
                MapMainOSMAct.this.startActivity(intent);
                rv = true;
            }
        }
        return rv;
    }
    
    /**
     * Time until which the map does not follow the location,
     * set to 10 seconds after the last scroll gesture.
     */
    long followSuspendUntil=0;//if 0 then map is re-centered
    
    /**
     * Indicate the map layers mode.
     */
    private int mapMode=1;
    
    /**
     * Map scale factor (1, 2 or 3).
     */
    float mapScale=1;
	/**
	 * List shared with the current location overlay. A new arrow item is appended on each tracked
	 * update.
	 */
	private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	/**
	 * Null until the first updateLocationOverlay call with a non-null location. After that it is
	 * replaced on each such call.
	 */
	private ItemizedIconOverlay<OverlayItem> locationOverlay;
    
    /**
     * Must run after mapView, resourceProxy and locationManager are set in onCreate. It installs
     * the touch overlay, restores the tracking switch and shows the initial target.
     */
    private void initLocation(){

    	if(1==this.mapMode){//catch map move action
            // Draws nothing; it only watches gestures. MapRefreshTask removes it and installs an
            // equal one on every rebuild.
            Overlay touchOverlay=new Overlay(this.resourceProxy){
                @Override
                protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
                }
                 @Override
                 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                         float distanceY, MapView mapView) {
                 	super.onScroll(e1, e2, distanceX, distanceY, mapView);
                 	// Pauses auto-follow for 10 s. For example, after a scroll at time t, a fix at
                 	// t+3 s moves only the marker, while a fix at t+11 s animates the map to it
                 	// again. Returning false lets the map still scroll.
                 	followSuspendUntil=System.currentTimeMillis()+10000;
                 	return false;
                 }
                 
                 @Override
                 public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                 	super.onSingleTapConfirmed(e, mapView);
                 	// A tap on the map closes the brightness box; returning false keeps the tap
                 	// available to other overlays.
                 	activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
     				return false;
                 }
             };
             this.mapView.getOverlays().add(touchOverlay);
    	}

		((LinearLayout)findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
		
    	//Activate track gps
		if(ConfigDatabase.getConfigValue(activity,activity.getString(R.string.appCfg_trackMyLocation))!=null) {
			// Only the stored value "1" turns tracking on. Any other stored value turns it off,
			// and a missing value leaves the field as it was.
			if(ConfigDatabase.getConfigValue(activity,activity.getString(R.string.appCfg_trackMyLocation)).equals("1")){
	    		tracking=true;
	    	}else{
	    		tracking=false;
	    	}
		}
		
		// Both branches go through setTracking so the location request, the stored flag and the
		// button icon are set together. setTracking returns early if locationManager is null.
		if(tracking){
			setTracking(true);
		}else{
			setTracking(false);
		}

    	//Center the map on target
        targetLatitude=-1;
        targetLongitude=-1;
        // Intent coordinates take precedence. The stored last-known location is read only when
        // both extras are absent or both equal -1.
        if(activity.getIntent()!=null && activity.getIntent().hasExtra("lat") && activity.getIntent().hasExtra("lng")){
            targetLatitude=activity.getIntent().getDoubleExtra("lat", -1);
            targetLongitude=activity.getIntent().getDoubleExtra("lng", -1);
        }
        if(targetLatitude==-1 && targetLongitude==-1){
    		String locationStr=ConfigDatabase.getConfigValue(activity,activity.getString(R.string.appCfg_lastKnownLocation));
    		// The stored value must be exactly two comma-separated parts, such as "52.1,18.0",
    		// giving 52.1 and 18.0. Any parse error resets both to -1, meaning no target.
    		if( locationStr!=null && locationStr.contains(",") && locationStr.split(",").length==2){
    			try{
	    			targetLatitude=Double.parseDouble(locationStr.split(",")[0]);
	    			targetLongitude=Double.parseDouble(locationStr.split(",")[1]);
    			}catch(Exception e){
    				targetLatitude=-1;
    				targetLongitude=-1;
    			}
    		}
        }
        // Wraps the target in a Location and hands it to updateLocationOverlay. That method draws
        // the arrow at the latitude/longitude fields, and only while tracking.
        if(targetLatitude!=-1 || targetLongitude!=-1){
        	Location locationT=new Location(LocationManager.GPS_PROVIDER);
			locationT.setLatitude(targetLatitude);
			locationT.setLongitude(targetLongitude);
			updateLocationOverlay(locationT,0);
		}
    }
    
    /**
     * Location manager for gps tracking.
     */
	LocationManager locationManager = null;
	
	/**
	 * Default zoom for map.
	 */
	int defaultZoom=11;
	
	/**
	 * Receives the GPS location updates.
	 */
	final LocationListener locationListener=new LocationListener() {
		// Ignored unless tracking or screenshotMode is on. Otherwise it records the fix, stores it
		// as "lat,lng" in ConfigDatabase and posts the map update to the UI handler.
		@Override
		public void onLocationChanged(Location location) {
			if(false==tracking && false==screenshotMode) {
				return;
			}
			latitude=location.getLatitude();
			longitude=location.getLongitude();
			if(lastLocation==null){
				lastLocation=new Location(LocationManager.GPS_PROVIDER);
			}
			// set() copies the fix into the existing object, so lastLocation never aliases the
			// Location passed in.
			lastLocation.set(location);
			ConfigDatabase.setConfigValue(activity,activity.getString(R.string.appCfg_lastKnownLocation), location.getLatitude()+","+location.getLongitude());
			final Location currLoc=location;
			// Overlay and map changes go through the handler so they run on the thread the handler
			// was created on, the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Location location=currLoc;
					if(screenshotMode){
						location.setLatitude(52.614044);
						location.setLongitude(13.687142);
						location.setBearing(348);
						location.setSpeed(12);
						latitude=location.getLatitude();
						longitude=location.getLongitude();
					}
					if(location==null){
						return;
					}
					// Fixes at -1,-1 or 0,0 are dropped and the marker is left unchanged.
					if(location.getLatitude()==-1 && location.getLongitude()==-1){
						return;
					}
					if(location.getLatitude()==0 && location.getLongitude()==0) {
						return;
					}
					// -1 marks "no bearing". The bearing field is updated only when the fix
					// carries one, so it keeps the last real value.
					float direction=-1;
					if(location.hasBearing()){
						direction=location.getBearing();
						bearing=direction;
					}
					updateLocationOverlay(location,direction);
				}
			});
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	/**
	 * Rebuilds the location overlay. It empties and detaches the old overlay, adds an arrow item
	 * when tracking, creates a new overlay when location is non-null, and attaches it. With a null
	 * location, the emptied old overlay is re-attached instead.
	 */
	private void updateLocationOverlay(Location location,float direction){
		new Location(LocationManager.GPS_PROVIDER);
        if(locationOverlay!=null){
        	locationOverlay.removeAllItems();
        }
        if(locationOverlay!=null){
        	mapView.getOverlays().remove(locationOverlay);
        }
        // No marker is added while tracking is off, even for a non-null location.
        if(location!=null && tracking){
        	GeoPoint geoPt=new GeoPoint(latitude,longitude);
        	// Re-centres only after the 10 s suspension set by a scroll gesture has expired.
        	if(System.currentTimeMillis()>followSuspendUntil){
            	mapView.getController().animateTo(geoPt);
        	}
        	
        	OverlayItem lod=new OverlayItem("a","n",geoPt);
        	
        	// The arrow is added only in map mode 1 and after at least one fix has filled
        	// lastLocation.
        	if(1==mapMode && lastLocation!=null){
	        	int w;
	        	int h;
	        	lod.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
	        	ArrowMarkerView arrow=new ArrowMarkerView(activity, lastLocation.getBearing());
	        	// Marker edge follows mapScale: the base, _m or _l dimension for scales 1, 2 or 3.
	        	// This keeps the arrow readable after the view itself is scaled.
	        	if(mapScale==1){
	        		w=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
	        		h=w;
	        	}else if(mapScale==2){
	        		w=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
	        		h=w;
	        	}else{
	        		w=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
	        		h=w;
	        	}
		    	// The drawable is rasterised, then scaled to a square of w by h pixels before
		    	// going into the arrow view.
		    	Bitmap markerBitmap=UiHelper.drawableToBitmap(activity, R.drawable.map_ic_nav_arrow_r);
		    	Bitmap bitmap = Bitmap.createScaledBitmap(markerBitmap, w, h, true);
		    	arrow.setImageBitmap(bitmap);
	        	lod.setMarker(arrow.getDrawable());
	        	lod.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
	        	
	        	overlayItems.add(lod);
        	}
        }
		final LinearLayout distInfoBarLL=(LinearLayout)findViewById(R.id.targetDistanceInfo_ll);
		// The distance info bar is hidden on every update.
		distInfoBarLL.setVisibility(View.GONE);


        // Both gesture callbacks return true, so taps and long presses on the marker are consumed
        // and do nothing else.
        if(location!=null){
            locationOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems
            		, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
    			@Override
    			public boolean onItemSingleTapUp(final int index,final OverlayItem item) {
    				return true;
    			}

    			@Override
    			public boolean onItemLongPress(final int index,final OverlayItem item) {
    				return true;
    			}
    		},resourceProxy);
        }
        // Added after all other overlays so the marker draws on top.
        if(locationOverlay!=null){
        	mapView.getOverlays().add(locationOverlay);
        }
		// Posting the redraw lets it happen after the overlay list changes have been applied.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mapView.invalidate();
			}
		});
	}
	
	/**
	 * Appointment selected in the db.
	 */
	long appointmentId=-1;
	
	/**
	 * Hides the spinner shown before launching MapItemLocationAct for any result. Only OK results
	 * continue.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		if (resultCode != Activity.RESULT_OK) {
        	return;
        }
        // A date result is accepted only when "to_year" is positive. The month extra is used as
        // given, so it must be Calendar's zero-based month.
        if(requestCode == getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID) && intent.getExtras().getInt("to_year")>0){
        	Calendar cal=Calendar.getInstance();
        	cal.set(Calendar.SECOND, 1);
        	cal.set(Calendar.MINUTE, 0);
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	cal.set(Calendar.YEAR, intent.getExtras().getInt("to_year") );
        	cal.set(Calendar.MONTH, intent.getExtras().getInt("to_month") );
        	cal.set(Calendar.DAY_OF_MONTH, intent.getExtras().getInt("to_day") );
        	selectedDateMillis=cal.getTimeInMillis();
        }
        // Runs for every OK result, not only date results, so returning from any child activity
        // reloads the markers.
        updateDateLabel();
	}
    
    /**
     * Applies the selected map color mode to the buttons and the map.
     */
    private void applyColorMode(){
    	// Applies only in map mode 1. Stored modes 1 and 2 are day styles and 3 and 4 are night
    	// styles; the mode sets the button icon, the control backgrounds and a new colour overlay.
    	if(1!=mapMode){
    		return;
    	}
        int mapColorMode=1;
        boolean dayTime=true;
        String pn=activity.getPackageName();
        SharedPreferences prefs=activity.getSharedPreferences(pn,MODE_PRIVATE);
        
        mapColorMode = prefs.getInt( getString(R.string.appShPref_mapColorModeID) , 1);
        switch(mapColorMode){
        case 1:
            dayTime=true;
    		((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);
        	break;
        case 2:
            dayTime=true;
    		((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
        	break;
        case 3:
            dayTime=false;
    		((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);
        	break;
        case 4:
            dayTime=false;
    		((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);
        	break;
        }
        int transColor;
        // Day styles use a translucent black behind the controls, and night styles use a fainter
        // translucent white.
        if(dayTime){
        	transColor=0x52000000;
	        ((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(transColor);
    		((LinearLayout)findViewById(R.id.menu_btn_ll)).setBackgroundColor(transColor);
        	((ImageView)findViewById(R.id.zoom_minus_iv)).setBackgroundColor(transColor);
        	((ImageView)findViewById(R.id.zoom_plus_iv)).setBackgroundColor(transColor);
        }else{
        	transColor=0x32FFFFFF;
	        ((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(transColor);
    		((LinearLayout)findViewById(R.id.menu_btn_ll)).setBackgroundColor(transColor);
        	((ImageView)findViewById(R.id.zoom_minus_iv)).setBackgroundColor(transColor);
        	((ImageView)findViewById(R.id.zoom_plus_iv)).setBackgroundColor(transColor);
        }
		
        // Each call appends another ColorModeOverlay. onCreate already adds one, and
        // MapRefreshTask later keeps only the last one it finds.
        ColorModeOverlay colorOverlay=new ColorModeOverlay(this.mapView.getTileProvider(),activity);
    	colorOverlay.setColorMode(1, prefs.getInt( getString(R.string.appShPref_mapColorModeID) , 1),mapView.getZoomLevel());
    	mapView.getOverlays().add(colorOverlay);
    	mapView.invalidate();
    }

    /**
     * Updates every ColorModeOverlay present. Dark mode forces colour mode 5 for the print look;
     * otherwise the stored mode, default 1, is restored.
     */
    private void applyDayNightOverlays(boolean darkMod){
    	for(Overlay o : mapView.getOverlays()){
    		if(o instanceof ColorModeOverlay){
        		int mapColorModeID=1;
    			if(darkMod){
    				mapColorModeID=5;
    			}else{
    				mapColorModeID=getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt( getString(R.string.appShPref_mapColorModeID) , 1);
    			}
    			((ColorModeOverlay)o).setColorMode(1, mapColorModeID,mapView.getZoomLevel());
    		}
    	}
    }

    /**
     * Wires the colour-mode dialog, the options panel toggle, the preset zoom buttons and the
     * scale button. Called from onCreate after the views are inflated.
     */
    private void setupClickListeners(){

		findViewById(R.id.day_night_mode_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
				// Opens the dialog 200 ms after hiding the options panel.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MapModeDialog.show(activity,new Handler.Callback() {
							public boolean handleMessage(Message msg) {
								SharedPreferences prefs=activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
								SharedPreferences.Editor pEditor=prefs.edit();
								// msg.arg1 carries the clicked button id. d1, d2, n1 and n2 map to
								// stored colour modes 1 to 4.
								switch (msg.arg1){
								case R.id.d1_btn:
									pEditor.putInt(getString(R.string.appShPref_mapColorModeID),1);
									break;
								case R.id.d2_btn:
									pEditor.putInt(getString(R.string.appShPref_mapColorModeID),2);
									break;
								case R.id.n1_btn:
									pEditor.putInt(getString(R.string.appShPref_mapColorModeID),3);
									break;
								case R.id.n2_btn:
									pEditor.putInt(getString(R.string.appShPref_mapColorModeID),4);
									break;
								// The brightness entry returns straight away without committing or
								// re-applying colours. The box is shown only when write-settings
								// permission already exists.
								case R.id.set_bright_btn:{
									if(false==requestWriteSettings(getApplicationContext())){
										updateBrightnessLabel();
				    					//Display brightness box ...
										findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
									}
								}return true;
								}
								// Commit first, because applyColorMode and refreshOverlays read
								// the stored mode back from SharedPreferences.
								pEditor.commit();
								applyColorMode();
								refreshOverlays(false);
								return false;
							}
						});
						
					}
				}, 200);
			}
    	});

		((LinearLayout)findViewById(R.id.menu_btn_ll)).setOnClickListener(new View.OnClickListener() {
			// Closes the brightness box and the footer, then toggles the options panel. The menu
			// key does the same in onCreateOptionsMenu.
			public void onClick(View v) {
    		    View brightDlgV=findViewById(R.id.brightness_dlg);
    		    brightDlgV.setVisibility(View.GONE);
				findViewById(R.id.listview_footerA).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility( ((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		    }
		});
		
    	
        (findViewById(R.id.zoom_l_btn)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0){
            	// Preset zooms are 13, 15 and 18; each also closes the options panel.
            	mapView.getController().setZoom(13);
        		((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
       		}
       	});

        (findViewById(R.id.zoom_m_btn)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0){
            	mapView.getController().setZoom(15);
        		((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
        	}
       	});

        (findViewById(R.id.zoom_h_btn)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0){
            	mapView.getController().setZoom(18);
        		((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
        	}
       	});
       	

        (findViewById(R.id.map_x2_btn)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0){
        		((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
        		// Cycles the view scale 1 → 2 → 3 → 1.
        		if(mapScale==1){
        			mapScale=2;
        		}else if(mapScale==2){
        			mapScale=3;
        		}else{
        			mapScale=1;
        		}
        		mapView.setScaleX(mapScale);
        		mapView.setScaleY(mapScale);
            	// A rebuild is needed so the arrow marker is recreated at the size chosen for the
            	// new scale.
            	if(1==mapMode){
            		refreshOverlays(false);
            	}
        	}
       	});

    	
    }
    
    /**
     * Returns false, showing nothing, when the selected appointment id no longer loads from the
     * database.
     */
    private boolean showSelectedAppointment(){
		ContentValues data=AppointmentRepository.loadAppointment(this.appointmentId, activity, dbHelper);
		if(data==null){
			return false;
		}
		View v=findViewById(R.id.ok_btn);
		showAppointmentDialog(appointmentId,v);
		return true;
    }
    
    /**
     * Turning on asks for the location permission first. If a request dialog appears it returns,
     * and onRequestPermissionsResult calls back in. Both directions store the flag, swap the
     * button icon and refresh the location overlay.
     */
    private void setTracking(boolean activateTracking){
	    if(locationManager==null){
	    	return;
	    }
	    if(activateTracking){
	    	boolean permReqDlgShowed = PermissionHelper.requestPermissions(this, handler, 2);
	    	if(permReqDlgShowed)
	    		return;
			LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService( Context.LOCATION_SERVICE );
			try{
				// If GPS is disabled, the location settings screen opens after 800 ms. The update
				// request below still runs.
				boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(isGPSEnabled==false){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(i);
						}
					},800);
				}
			}catch(Exception e){
			}
			try{
				// Asks GPS for updates with a minimum of 4 ms between them and 5 m of movement. A
				// SecurityException leaves tracking, the stored flag and the icon unchanged.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5f, locationListener);
				ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation),"1");
				tracking=true;
		    	((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
			}catch(SecurityException e){

			}
    	}else{
   			locationManager.removeUpdates(locationListener);
			ConfigDatabase.setConfigValue(activity,activity.getString(R.string.appCfg_trackMyLocation),"0");
			tracking=false;
	    	((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
	    }
		
		// Passing null leaves no arrow. It also re-attaches the emptied overlay, so turning
		// tracking off clears the marker.
		updateLocationOverlay(null,0);
    }
    
	/**
	 * Passed to MapOverlayHelper.addReservationMarkers on every rebuild and kept across rebuilds.
	 */
	HashMap<Integer,Long> itemIds=new HashMap<Integer,Long>();
    
    /**
     * Task that reloads the map overlay items.
     */
	class MapRefreshTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Forwarded to addReservationMarkers. onStart and updateDateLabel pass true; the colour
		 * and scale changes pass false.
		 */
		boolean forceRefresh=false;
		Activity activity;
		public MapRefreshTask(Activity act,boolean forceRefresh){
			this.activity=act;
			this.forceRefresh=forceRefresh;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// With no activity it returns without touching the map. The real work is posted to the
			// handler as one runnable.
			if(this.activity==null){
				return 1;
			}
			try {
	    		handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				Overlay touchOverlay=new Overlay(resourceProxy){
			                @Override
			                protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
			                }
			                 @Override
			                 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			                         float distanceY, MapView mapView) {
			                 	super.onScroll(e1, e2, distanceX, distanceY, mapView);
			                 	followSuspendUntil=System.currentTimeMillis()+10000;
			                 	return false;
			                 }
			                 
			                 @Override
			                 public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
			                 	super.onSingleTapConfirmed(e, mapView);
			                 	activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
		     				return false;
			                 }
			             };
			             // The last ColorModeOverlay found survives the clear and is re-added
			             // first, so the colour layer stays below the touch, marker and location
			             // overlays.
			             ColorModeOverlay colorOverlay=null;
			             for(Overlay o : mapView.getOverlays()){
			             	if(o instanceof ColorModeOverlay) colorOverlay=(ColorModeOverlay)o;
			             }
			             // Clearing drops every other overlay, including the stale touch and
			             // location overlays, so nothing is doubled.
			             mapView.getOverlays().clear();
			             if(colorOverlay!=null) mapView.getOverlays().add(colorOverlay);
			             mapView.getOverlays().add(touchOverlay);
	    				MapOverlayHelper.addReservationMarkers(MapRefreshTask.this.activity, dbHelper, handler, mapView, resourceProxy, getOuter().itemIds, getOuter().selectedDateMillis, getOuter().mapScale,forceRefresh);
	    				// Added after the reservation markers so the position arrow draws on top.
	    				updateLocationOverlay(lastLocation,bearing);
	    				
	    				//save values for restore after application restart
	    				SharedPreferences.Editor pEditor=getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
	    				// Saves the centre under the same keys as onPause. onStart reads them
	    				// back.
	    				pEditor.putFloat("lkmca",new Float(mapView.getMapCenter().getLatitude()));
	    				pEditor.putFloat("lkmco",new Float(mapView.getMapCenter().getLongitude()));
	    				pEditor.commit();
	    			}});
		    	} catch (Exception ex) {
		    	}
			return 1;
	  }
	  @Override
	  protected void onPostExecute(Integer result) {
			// Hides the spinner shown in onPreExecute. Both callbacks post to the handler.
			if( this.activity==null ){
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout)MapRefreshTask.this.activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
				}});
	  }
	  @Override
	  protected void onPreExecute() {
			if( this.activity==null ){
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout)MapRefreshTask.this.activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
				}});
	  }
	  
	  /**
	   * Gives the posted runnable access to the activity's itemIds, selectedDateMillis and
	   * mapScale.
	   */
	  final MapMainOSMAct getOuter(){
		  return MapMainOSMAct.this;
	  }
	}

	/**
	 * Map refresh procedure.
	 *
	 * Does nothing while the MapView is not set.
	 * Runs MapRefreshTask.
	 */
    public void refreshOverlays(boolean forceRefresh) {
    	// updateDateLabel runs in onCreate before mapView is assigned, so that first call returns
    	// here.
    	if( this.mapView==null ){
    		return;
    	}
    	MapRefreshTask mapRefresh=new MapRefreshTask(activity,forceRefresh);
    	// doInBackground is called directly on the calling thread, not through execute.
    	// onPreExecute and onPostExecute therefore do not run on this path, and the rebuild runs
    	// later through the posted runnable.
    	mapRefresh.doInBackground();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// A result of 0 from PermissionHelper restarts the tracking request.
    	int permission = PermissionHelper.onRequestPermissionsResult(this, handler, requestCode, permissions, grantResults);
    	if( 0==permission ){
    		setTracking(true);
    	}
    	
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The theme is applied before setContentView, the date is set before the
        // map exists, the tile paths are set before the MapView is configured, and initLocation
        // runs last.
        super.onCreate(savedInstanceState);
        
    	UiHelper.applyTheme(this); // Applies currently used theme.
    	
        setContentView(R.layout.mapv2_osm_act);
        
		// Only the extra value 1 enables screenshot mode.
		if(getIntent()!=null && getIntent().getIntExtra("scsh",0)==1){
			screenshotMode=true;
		}else{
			screenshotMode=false;
		}

		((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
		
		this.dbHelper=new DatabaseHelper(activity);
        
		//initialize date
        {
    		Calendar cal=Calendar.getInstance();
    		selectedDateMillis=cal.getTimeInMillis();
    		// Extras y, m and d are used only when all three are present. The time is fixed at
    		// 00:00:01 either way, so the default is today at that time.
    		int y=getIntent().getIntExtra("y",-1);
    		int m=getIntent().getIntExtra("m",-1);
    		int d=getIntent().getIntExtra("d",-1);
	        cal.set(Calendar.SECOND, 1);
	        cal.set(Calendar.MINUTE, 0);
	        cal.set(Calendar.HOUR_OF_DAY, 0);
    		if(y!=-1 && m!=-1 && d!=-1){
    			cal.set(Calendar.YEAR,y);
    			cal.set(Calendar.MONTH,m);
    			cal.set(Calendar.DAY_OF_MONTH,d);
    		}
    		selectedDateMillis = cal.getTimeInMillis();
    		updateDateLabel();
        }
        
    	tileSourceProvider = new DefaultZoomLimits();
    	
        try {
			String userAgent = "gmin.app.reservations.hr2g.free";
        	// Sets the user agent used by osmdroid's tile downloads. A failure is ignored and the
        	// default is kept.
        	OpenStreetMapTileProviderConstants.setUserAgentValue(userAgent);
		} catch (Exception e) {
		}

    	AppDefaults appDefaults = new AppDefaults();
    	// When external storage cannot be used, the tiles directory and cache path point to app
    	// storage. Each step swallows its own exception, so a failed mkdir does not stop the rest.
    	if(false==appDefaults.canUseExternalStorage(getApplicationContext()))
		{
			File appDir=new File(AppStorage.getTilesPath(activity));
			try{
				appDir.mkdir();
			}catch(Exception e){
			}
			File tilesFolder=new File(appDir.getPath()+"/tiles");
			try{
				tilesFolder.mkdirs();
			}catch(Exception e){
			}
			try{
				OpenStreetMapTileProviderConstants.setCachePath(
						appDir.getPath()+"/tiles");
			}catch(Exception e){
			}
			try{
				OpenStreetMapTileProviderConstants.setOfflineMapsPath(
						appDir.getPath());
			}catch(Exception e){
			}
		}

        //initialize map view
        mapView = (org.osmdroid.views.MapView)findViewById(R.id.map);
        mapView.setTileSource(tileSourceProvider.getTileSource());
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        
        zoomLevel=defaultZoom;
        mapView.getController().setZoom(zoomLevel);
        // This 19 is soon replaced by the limits from tileSourceProvider.
        mapView.setMaxZoomLevel(19);

        mapView.setMapListener(new MapAdapter(){
        	@Override
        	public boolean onZoom(final ZoomEvent event){
        		for(Overlay o : mapView.getOverlays()){
        			if(o instanceof ColorModeOverlay){
        				SharedPreferences prefs=activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
        				((ColorModeOverlay)o).setColorMode(1, prefs.getInt( getString(R.string.appShPref_mapColorModeID) , 1),mapView.getZoomLevel());
        			}
        		}
        		return super.onZoom(event);
        	}
        });

        {
            // The initial colour overlay. applyColorMode later adds another one.
            ColorModeOverlay colorOverlay=new ColorModeOverlay(this.mapView.getTileProvider(),getApplicationContext());
        	colorOverlay.setColorMode(1, getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt( getString(R.string.appShPref_mapColorModeID) , 1),mapView.getZoomLevel());
        	mapView.getOverlays().add(colorOverlay);
        }

        resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
    	getResources().getDrawable(R.drawable.my_loc_on);
    	
    	mapView.setMinZoomLevel(tileSourceProvider.getMinZoomLevel());
    	mapView.setMaxZoomLevel(tileSourceProvider.getMaxZoomLevel());
		// Set before initLocation, because setTracking returns early while locationManager is
		// null.
		locationManager = (LocationManager) activity.getApplicationContext().getSystemService( Context.LOCATION_SERVICE );
    	
		//Share point on the map capture.
    	ImageView shBtn=(ImageView)findViewById(R.id.share_loc_btn);
    	shBtn.setImageResource(R.drawable.ic_prt);
        findViewById(R.id.share_loc_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// Screenshots are refused below API 19 with a timed message that includes the OS
		    	// release.
		    	if(Build.VERSION.SDK_INT<19){
		        	int reqVerRes=R.string.text_Os44orLaterRequired;
		    		UiHelper.showTimedMessage(activity, getString(reqVerRes)+" "+Build.VERSION.RELEASE);
		    		return;
		    	}
				findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
				// Switches to the print look before drawing, so the controls are hidden in the
				// capture. onResume switches back.
				MapMainOSMAct.this.applyHeaderTheme(true);
				View actRl=findViewById(R.id.act_rl);
				// The bitmap is as large as the root layout and is filled by drawing that view
				// onto a canvas.
				Bitmap bitmap = Bitmap.createBitmap(actRl.getWidth(),actRl.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				actRl.draw(canvas);
				ScreenshotSaver ssScreen=new ScreenshotSaver(activity);
				ssScreen.setDestination(1);
				String appInitial=getString(R.string.text_AppointmentsMap_filePrefix);
	    		ssScreen.save(appInitial,bitmap);
			}
		});


        // Toggles tracking. Turning on may first show a permission or location-settings screen.
        findViewById(R.id.my_location_ll).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(tracking){
					setTracking(false);
				}else{
					setTracking(true);
				}
			}
		});
    	
		((ImageView)findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(tileSourceProvider==null){
	        		return;
	        	}
				if(mapView==null){
	        		return;
				}
				// One zoom step down, never below the tile source minimum. The plus button mirrors
				// this against the maximum.
				if(mapView.getZoomLevel() > tileSourceProvider.getMinZoomLevel() ){
					mapView.getController().setZoom(mapView.getZoomLevel()-1);
				}
	    		handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				mapView.invalidate();
	    			}});
			}
		});
		((ImageView)findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(tileSourceProvider==null){
	        		return;
	        	}
				if(mapView==null){
	        		return;
				}
				if(mapView.getZoomLevel() < tileSourceProvider.getMaxZoomLevel() ){
					mapView.getController().setZoom(mapView.getZoomLevel()+1);
				}
	    		handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				mapView.invalidate();
	    			}});
			}
		});

    	
		((ImageButton)findViewById(R.id.date_arr_left)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDateArrowClick(v);
			}
		});
    	
		((ImageButton)findViewById(R.id.date_arr_right)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDateArrowClick(v);
			}
		});

		((Button)findViewById(R.id.date_buttonH)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar cal=Calendar.getInstance();
				cal.setTimeInMillis(selectedDateMillis);
				
				// Passes the current selected date, with a zero-based month. The reply arrives in
				// onActivityResult under DATE_SELECT_ACTIVITY_ID.
				final Intent dialogIntent = new Intent(activity, DatePickerAct.class);
				dialogIntent.putExtra("svi", R.id.date_buttonH);
				dialogIntent.putExtra("y", cal.get(Calendar.YEAR) );
				dialogIntent.putExtra("m", cal.get(Calendar.MONTH) );
				dialogIntent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH) );
				startActivityForResult(dialogIntent, getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID));
			}
		});
		
        //Map screen brightness
		findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(requestWriteSettings(getApplicationContext())){
					return;
				}
				// Toggles the system brightness mode between manual (0) and automatic (1). A
				// missing value counts as manual.
				if(Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0)==0){
					Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,1);
				}else{
					Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,0);
				}
				updateBrightnessLabel();
			}
		});
		findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(requestWriteSettings(getApplicationContext())){
					return;
				}
				int bVal=Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
				// Step size grows with brightness: +5 up to 70, +15 up to 150, +25 above. Any
				// result over 240 snaps to 255. For example, 60 becomes 65, 100 becomes 115, 160
				// becomes 185, and 230 becomes 255.
				if(bVal>70){
					if(bVal>150){
						bVal+=25;
					}else{
						bVal+=15;
					}
					if(bVal>250-10){
						bVal=255;
					}
				}else{
					bVal+=5;
				}
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, bVal);
		        // Any manual step also switches the system to manual mode, so the new value takes
		        // effect.
		        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
				updateBrightnessLabel();
			}
		});
		findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(requestWriteSettings(getApplicationContext())){
					return;
				}
				int bVal=Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
				// Mirrors the plus steps downwards. Only the low band is floored, at 2. For
				// example, 160 becomes 135, 72 becomes 57, and 5 becomes 2.
				if(bVal>70){
					if(bVal>150){
						bVal-=25;
					}else{
						bVal-=15;
					}
				}else{
					bVal-=5;
					if(bVal<1+1){
						bVal=1+1;
					}
				}
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, bVal);
		        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
				updateBrightnessLabel();
			}
		});
        
    	
        
        // Listeners and colours are set before initLocation, which may already draw a marker.
        setupClickListeners();
        applyColorMode();
        
        initLocation();
    }
        
    /**
     * In automatic mode the label reads "Auto" with a tick. Otherwise it shows the 0–255 value as
     * a whole percentage, for example 128×100/255 → 50%.
     */
    private void updateBrightnessLabel() {
        int mode = Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if(mode==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
			((TextView)findViewById(R.id.br_auto_lbl)).setText("Auto");
			((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
        }else{
            int brightness = Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, 1);
			((TextView)findViewById(R.id.br_auto_lbl)).setText((brightness*100/255)+"%");
			((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }
    
    /**
     * Centre precedence: the intent target first, then the saved map centre, then the stored
     * last-known location. After centring it always forces a full overlay rebuild.
     */
    @Override
    protected void onStart(){
    	super.onStart();
        GeoPoint geoPt=null;
        if(targetLatitude==-1 && targetLongitude==-1){
        }else{
            geoPt=new GeoPoint(targetLatitude, targetLongitude);
        }
        SharedPreferences prefs=getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        boolean hasIntentTarget=getIntent()!=null && getIntent().hasExtra("lat") && getIntent().hasExtra("lng");
        // The saved centre is used when either stored coordinate differs from -1 and the intent
        // carries no lat/lng pair.
        if( !hasIntentTarget && (prefs.getFloat("lkmca", -1)!=-1 || prefs.getFloat("lkmco", -1 )!=-1) ){
        	geoPt=new GeoPoint( new Double(prefs.getFloat("lkmca", -1)), new Double(prefs.getFloat("lkmco", -1)));
        }
        if(geoPt!=null){
        	mapView.getController().setCenter(geoPt);
        	mapView.invalidate();
        }
    	refreshOverlays(true);
    }
    
    // Switches the header and the map controls between the print (screenshot) look
    // and the look of the currently used color theme.
	private void applyHeaderTheme(boolean prtMode){
    	if(prtMode==true){
    		findViewById(R.id.top_bar_ll).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
    		((View)findViewById(R.id.date_arr_left)).setVisibility(View.GONE);
    		((View)findViewById(R.id.date_arr_right)).setVisibility(View.GONE);
			((Button)findViewById(R.id.date_buttonH)).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
			((Button)findViewById(R.id.date_buttonH)).setTextColor(Color.BLACK);
			((Button)findViewById(R.id.date_buttonH)).setBackgroundResource(R.drawable.map_hdr_bg_4prt);

    		findViewById(R.id.act_rl).setBackgroundResource(R.drawable.map_hdr_bg_4prt);
    		((View)findViewById(R.id.zoom_btns_ll)).setVisibility(View.GONE);
    		((View)findViewById(R.id.my_location_ll)).setVisibility(View.GONE);
    		((View)findViewById(R.id.menu_btn_ll)).setVisibility(View.GONE);
    		((View)findViewById(R.id.date_arr_left)).setVisibility(View.GONE);
    		((View)findViewById(R.id.date_arr_right)).setVisibility(View.GONE);
    		// The print look forces colour mode 5 on every colour overlay.
    		applyDayNightOverlays(true);
    	}else{
			findViewById(R.id.top_bar_ll).setBackgroundResource(UiHelper.getThemeAttrResource(activity,R.attr.actHdrAndStatusBarBgColor));
    		((View)findViewById(R.id.date_arr_left)).setVisibility(View.VISIBLE);
    		((View)findViewById(R.id.date_arr_right)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.date_buttonH)).setBackgroundResource(UiHelper.getThemeAttrResource(activity,R.attr.calDaysBarDayBtn));
			((Button)findViewById(R.id.date_buttonH)).setTextColor(UiHelper.getThemeAttrColor(activity,R.attr.mainCalTopBtnTextColor));

    		findViewById(R.id.act_rl).setBackgroundResource(UiHelper.getThemeAttrResource(activity,R.attr.calActBgColor));
    		
    		((View)findViewById(R.id.zoom_btns_ll)).setVisibility(View.VISIBLE);
    		((View)findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
    		((View)findViewById(R.id.menu_btn_ll)).setVisibility(View.VISIBLE);
    		((View)findViewById(R.id.date_arr_left)).setVisibility(View.VISIBLE);
    		((View)findViewById(R.id.date_arr_right)).setVisibility(View.VISIBLE);
    		// Restores the stored colour mode.
    		applyDayNightOverlays(false);
    	}
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		// Restores the normal header and controls each time the activity returns, for example
		// after a screenshot.
		applyHeaderTheme(false);
    }
    
    /**
     * Handles a click on one of the appointment menu buttons.
     */
    public boolean onAppointmentMenuClick(View v){
    	// Handles edit, GPS and WhatsApp ids. Any other id, such as delete or the cache actions,
    	// falls through and still returns true.
    	switch(v.getId()){
    	case R.id.cache_item_menu_edit:
    	case R.id.hour_item_menu_edit:{
    		Intent calendarIntent=new Intent(this,AddAppointmentActivity.class);
    		// The id is boxed as a Long extra under "appointment_db_id".
    		calendarIntent.putExtra("appointment_db_id", new Long(appointmentId));
    		startActivityForResult(calendarIntent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
    	}
    	break;
    	case R.id.cache_item_menu_gps:
    	case R.id.hour_item_menu_gps:{
    		ContentValues data=AppointmentRepository.getAppointmentLocation(this.appointmentId, activity, dbHelper);
    		double latval=data.getAsDouble("lat");
    		double lngval=data.getAsDouble("lng");
    		// -1,-1 means the appointment has no location; nothing is opened and the method
    		// returns false.
    		if(latval==-1 && lngval==-1){
    			return false;
    		}
			if(!screenshotMode){
				((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
			}
	        Intent mapAppointmentOSMIntent = new Intent(getApplicationContext() , MapItemLocationAct.class);
	        mapAppointmentOSMIntent.putExtra("lat", data.getAsDouble("lat") );
	        mapAppointmentOSMIntent.putExtra("lng", data.getAsDouble("lng") );
	        // Request code 31031. Any OK result runs onActivityResult, which hides the spinner and
	        // reloads the day.
	        startActivityForResult(mapAppointmentOSMIntent,31031);

    	}
    	break;
    	case R.id.whatsapp_btn:
    	case R.id.whatsapp_ll:
    		// Re-opens the appointment dialog for the current appointmentId.
    		showSelectedAppointment();
    		break;
    	}
    	return true;
    }

    /**
     * Change the selected day.
     */
    public boolean onDateArrowClick(View v){
		setTitle(getApplicationContext().getResources().getString(R.string.app_name));
		// The left arrow moves one day back; any other view moves one day forward.
		int dir=v.getId()==R.id.date_arr_left?-1:1;
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(selectedDateMillis);
        cal.add(Calendar.DATE, 1*dir);
        // Years outside 1971–2100 are refused: the date stays unchanged and the method returns
        // false.
        if(!(cal.get(Calendar.YEAR)>=1971 && cal.get(Calendar.YEAR)<=2100)){
        	return false;
        }
        selectedDateMillis = cal.getTimeInMillis();
        updateDateLabel();
        return true;
    }
    
    /**
     * Update the date displayed on the map.
     */
    void updateDateLabel(){
		Button b=(Button)findViewById(R.id.date_buttonH);
		String dayOfWeek="";
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(selectedDateMillis);
        
		// Calendar numbers days from Sunday = 1 to Saturday = 7.
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case 7:
			dayOfWeek=activity.getString(R.string.text_weekday_Sat);break;
		case 1:
			dayOfWeek=activity.getString(R.string.text_weekday_Sun);break;
		case 2:
			dayOfWeek=activity.getString(R.string.text_weekday_Mon);break;
		case 3:
			dayOfWeek=activity.getString(R.string.text_weekday_Tue);break;
		case 4:
			dayOfWeek=activity.getString(R.string.text_weekday_Wed);break;
		case 5:
			dayOfWeek=activity.getString(R.string.text_weekday_Thu);break;
		case 6:
			dayOfWeek=activity.getString(R.string.text_weekday_Fri);break;
		}
        
		// The label is the weekday name, then the day of month, short month name and four-digit
		// year in the default locale.
		b.setText(dayOfWeek+" - "+String.format(Locale.getDefault(),"%te %tb %tY",cal,cal,cal));
		// Every date label update also reloads the reservation markers for the new day.
		refreshOverlays(true);
    }

    /**
     * Back closes the open options panel or brightness box first, then the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:{
	        	// Back closes the options panel first, then the brightness box, and only then
	        	// finishes the activity.
	        	if(findViewById(R.id.map_opts_ll).getVisibility()==View.VISIBLE){
    				findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
	        		return true;
	        	}
	        	if(findViewById(R.id.brightness_dlg).getVisibility()==View.VISIBLE){
    				findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
	        		return true;
	        	}
	        	finish();
	        	return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
    }
    
    
    /* The menu key toggles the map options panel instead of showing a menu */
    @Override
    public boolean onCreateOptionsMenu(Menu m){
		findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
		findViewById(R.id.listview_footerA).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility( ((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		// Returning false keeps a system menu from showing; the menu key only toggles the panel.
		return false;
	}
    
    @Override
    protected void onDestroy(){
    	// Stops GPS updates and closes the database before the activity is torn down.
    	if(locationManager!=null && locationListener!=null){
    		locationManager.removeUpdates(locationListener);
    	}
    	if(dbHelper!=null) {
			dbHelper.close();
		}
        super.onDestroy();
    }
    
    /**
     * Database helper for the appointments.
     */
    private DatabaseHelper dbHelper;
    
	
    /**
     * Stores the map center when the activity is paused.
     */
    @Override
    protected void onPause() {
    	//save values for restore after application restart
		SharedPreferences.Editor pEditor=getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
		// Stores the centre as floats, so restored positions lose precision beyond float range.
		// onStart reads these keys.
		pEditor.putFloat("lkmca",new Float(mapView.getMapCenter().getLatitude()));
		pEditor.putFloat("lkmco",new Float(mapView.getMapCenter().getLongitude()));
		pEditor.commit();
        
        super.onPause();
    }
    
  /**
   * Shows the action dialog of the given appointment.
   */
    public void showAppointmentDialog(long appointmentId,View iview) {
    	// The id is stored first, because every action set up below reads this.appointmentId when
    	// clicked.
    	this.appointmentId = appointmentId;

		final MapMainOSMAct ogdInstance=MapMainOSMAct.this;
      	final StyledDialog dialog = new StyledDialog(this.activity, R.style.custom_dialog_style);

      	dialog.setContentView(R.layout.hour_item_click_simple_dialog_hr2g);
      	DateTimeFormats.applyTitleStyle(dialog);
		dialog.setCancelable(true);
		
		ContentValues data=AppointmentRepository.loadAppointment(this.appointmentId, activity, dbHelper);
		// The dialog is built but not shown when the appointment cannot be loaded.
		if(data==null){
			return;
		}
		
		{
			Calendar cal=Calendar.getInstance();
			// Only year, month, day, hour and minute are set; seconds and milliseconds keep the
			// current time's values. The title is weekday, date and time.
			cal.set(data.getAsInteger(getString(R.string.tc_rsv_year)),
					data.getAsInteger(getString(R.string.tc_rsv_month)),
					data.getAsInteger(getString(R.string.tc_rsv_day)),
					data.getAsInteger(getString(R.string.tc_rsv_hour)),
					data.getAsInteger(getString(R.string.tc_rsv_minute)));
			dialog.setTitle( DateTimeFormats.formatWeekdayShort(getApplicationContext(), cal)+" - "+DateTimeFormats.formatDayMonthYear(getApplicationContext(), cal)+" - "+DateTimeFormats.formatTime(getApplicationContext(),cal));
		}
		
    	((Button)dialog.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			ogdInstance.onAppointmentMenuClick(v);
    			dialog.dismiss();
    		}
    	});
    	((Button)dialog.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			ogdInstance.onAppointmentMenuClick(v);
    			dialog.dismiss();
    		}
    	});
    	((Button)dialog.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			ogdInstance.onAppointmentMenuClick(v);
    			dialog.dismiss();
    		}
    	});
    	


    	int contactMask=AppointmentRepository.getContactFlags(data.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);
    	// Bit 1 of the contact mask enables email. Without it the email row is hidden.
    	if( (contactMask&(1<<1))!=0 ){
	    	((Button)dialog.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View v){
					ContactDialog.showContactOptions(activity, dbHelper, new ConfigDatabase(activity), 2, 3, MapMainOSMAct.this.appointmentId, null, dialog, v.getId());
	    		}
	    	});
    	}else{
    		dialog.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
    	}

		// Phone features require the stored GSM option to be exactly "Y" after trimming.
		boolean useGsmCfg=ConfigDatabase.getConfigValue(activity,activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

    	if(!useGsmCfg || !PhoneActions.isVoiceCapable(activity)){
    		dialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
    	}
    	
    	if(!useGsmCfg || !PhoneActions.isSmsCapable(activity)){
    		((View)dialog.findViewById(R.id.hour_item_menu_send_sms_ll)).setVisibility(View.GONE);
    	}

    	
    	// Call and SMS also need bit 0 of the contact mask. This check can only hide rows that the
    	// capability checks above left visible.
    	if(!useGsmCfg || (contactMask&(1<<0))==0 ){
    		((View)dialog.findViewById(R.id.hour_item_menu_send_sms_ll)).setVisibility(View.GONE);
    		((View)dialog.findViewById(R.id.hour_item_menu_call_ll)).setVisibility(View.GONE);
    	}else{
	    	((Button)dialog.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View v){
					ContactDialog.showContactOptions(activity, dbHelper, new ConfigDatabase(activity), 2, 4, MapMainOSMAct.this.appointmentId, null, dialog, v.getId());
	    		}
	    	});
	    	((Button)dialog.findViewById(R.id.hour_item_menu_call)).setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View v){
					ContactDialog.showContactOptions(activity, dbHelper, new ConfigDatabase(activity), 1, 4, MapMainOSMAct.this.appointmentId, null, dialog, v.getId());
	    		}
	    	});
    	}

    	// WhatsApp is offered only when it is installed and bit 0 of the contact mask is set; the
    	// GSM option does not apply here.
    	if(WhatsAppContactDialog.isWhatsAppInstalled(activity) && (contactMask&(1<<0))!=0 ){
    		dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
    		dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
					ContactDialog.showContactOptions(activity, dbHelper, new ConfigDatabase(activity), 1, 4, MapMainOSMAct.this.appointmentId, null, dialog, v.getId());
    			}
    		});
    	}else{
    		dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
    	}

    	{
    		Button btn=(Button)dialog.findViewById(R.id.hour_item_menu_gps);
    		ContentValues loc=AppointmentRepository.getAppointmentLocation(this.appointmentId, activity, dbHelper);
    		// The GPS row is hidden when both coordinates are -1. Otherwise the button is enabled
    		// and routed through onAppointmentMenuClick.
    		if( loc.getAsDouble("lat")==-1 && loc.getAsDouble("lng")==-1 ){
    			((View)dialog.findViewById(R.id.hour_item_menu_gps_ll)).setVisibility(View.GONE);
    		}else{
    			btn.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
    			btn.setEnabled(true);
		    	btn.setOnClickListener(new View.OnClickListener(){
		    		public void onClick(View v){
		    			ogdInstance.onAppointmentMenuClick(v);
		    			dialog.dismiss();
		    		}
		    	});
    			((View)dialog.findViewById(R.id.hour_item_menu_gps_ll)).setVisibility(View.VISIBLE);
    		}
    		
    	}
    	((Button)dialog.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			ogdInstance.onAppointmentMenuClick(v);
    			dialog.dismiss();
    		}
    	});
    	((ImageButton)dialog.findViewById(R.id.hour_item_dialog_cancel_btn)).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			dialog.dismiss();
    		}
    	});
    	
    	{
    		((View)dialog.findViewById(R.id.hour_item_menu_move2cache_ll)).setVisibility(View.GONE);
    		((View)dialog.findViewById(R.id.hour_item_menu_copy2cache_ll)).setVisibility(View.GONE);
    		((View)dialog.findViewById(R.id.hour_item_menu_delete_ll)).setVisibility(View.GONE);
    	}
    	
    	// The move, copy and delete rows were hidden just before showing, so only the edit,
    	// contact, GPS and cancel actions stay visible.
    	dialog.show();

    }

}
