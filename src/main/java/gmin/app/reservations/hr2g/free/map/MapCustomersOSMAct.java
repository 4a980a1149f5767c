package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppStorage;
import gmin.app.reservations.hr2g.free.CreateUserActivity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.PendingRow;
import app.core.PermissionHelper;
import app.core.PhoneActions;
import app.core.UiHelper;
import app.core.WhatsAppContactDialog;

import common.AppDefaults;
import app.ui.StyledDialog;

import capture.ScreenshotSaver;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayItem.HotspotPlace;

import mapkit.ArrowMarkerView;
import mapkit.ColorModeOverlay;
import mapkit.DefaultZoomLimits;
import mapkit.MapConfig;
import mapkit.MapModeDialog;

public class MapCustomersOSMAct extends Activity {
	/**
	 * Alias of this activity, so anonymous listeners and runnables can pass it without writing
	 * MapCustomersOSMAct.this.
	 */
	Activity activity = this;
	/**
	 * Created with the activity; map and overlay changes from the location listener and the load
	 * task are posted through it, so view updates run on the thread this handler is bound to.
	 */
	Handler handler = new Handler();
	private MapView mapView;
	/**
	 * Set in onCreate; every custom Overlay and the ItemizedIconOverlay here are built with it, so
	 * initLocation and the load task must run after onCreate assigns it.
	 */
	private DefaultResourceProxyImpl resourceProxy;
	static {
		new GeoPoint(53.128f, 18.014f);
		new GeoPoint(52.517f, 13.405f);
	}
	/**
	 * Opened in onCreate, passed to CustomerTable and MapOverlayHelper queries, and closed in
	 * onDestroy.
	 */
	DatabaseHelper dbHelper;
	
	/**
	 * Latest GPS fix as set by locationListener; the pair -1,-1 means no fix yet, and onResume and
	 * updateLocationOverlay test for it.
	 */
	double currentLat = -1, currentLng = -1;
	/**
	 * Start position from intent extras "lat"/"lng" or the last saved location; -1,-1 means none,
	 * and onStart then leaves the center alone unless a saved map center exists.
	 */
	double targetLat = -1, targetLng = -1;
	/**
	 * Unit code read from config in onCreate and handed to MapOverlayHelper.formatDistance; stays
	 * 0 when the config value is missing or not a number.
	 */
	int distanceUnit;
	
	/**
	 * Zoom limits and tile source, set to DefaultZoomLimits in onCreate; the zoom buttons return
	 * early while it is null.
	 */
	MapConfig mapConfig = null;		
	int zoomLevel = 13;
	
	/**
	 * Mirrors the trackMyLocation config value; while false the listener drops fixes and
	 * updateLocationOverlay draws neither arrow.
	 */
	boolean trackingEnabled = false;
	/**
	 * Last bearing from a fix that carries one; the load task passes it to updateLocationOverlay,
	 * but the own-position arrow is rotated by currentLocation's bearing.
	 */
	float bearing = 0;		
	/**
	 * Copy of the last fix, created on the first update and then overwritten in place with
	 * Location.set; null means no fix has arrived yet.
	 */
	Location currentLocation = null;	
	/**
	 * Visual scale of the map view, cycled 1 → 2 → 3 → 1 by the x2 button; it picks the arrow size
	 * set (plain, _m or _l) and is passed to the customer pin helper.
	 */
	float mapScale = 1;	
	/**
	 * Epoch milliseconds before which the map is not re-centred on the device; each scroll sets it
	 * 10 s ahead, so a pan at time T blocks animateTo until T + 10000.
	 */
	long suspendFollowUntil = 0;
	
	/**
	 * Holds the own-position and target arrows; rebuilt by updateLocationOverlay whenever it is
	 * given a center.
	 */
	private ItemizedIconOverlay<OverlayItem> markerOverlay;
	/**
	 * Only assigned here, so it is always 1 and every colorMode==1 branch in this class runs.
	 */
	private int colorMode = 1;	
	/**
	 * Backing list for markerOverlay; the own-position arrow is appended and the target arrow is
	 * inserted at index 0.
	 */
	private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	/**
	 * Passed by reference to MapOverlayHelper.addUserLocationMarkers on each reload.
	 */
	HashMap<Integer, Long> itemIdMap = new HashMap<Integer, Long>();
	
	/** The LocationManager instance. */
    LocationManager locationManager = null;
	
	/**
	 * Zoom applied in onCreate before the first load.
	 */
	int initialZoom = 11;
	
	/**
	 * Receives GPS fixes registered by setTracking, and fixes replayed by onResume.
	 */
	final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			// Fixes that arrive after tracking was turned off are dropped, leaving the position,
			// saved location and closest customer unchanged.
			if(trackingEnabled==false) return;
			
			currentLat = location.getLatitude();
			currentLng = location.getLongitude();
			if(currentLocation==null) {
				currentLocation = new Location("gps");
			}
			currentLocation.set(location);
			// Stored as "lat,lng" text; initLocation parses it back into targetLat/targetLng on
			// the next start.
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_lastKnownLocation),
					location.getLatitude() + "," + location.getLongitude());
			 
			// Find the closest located customer
			float minDist = Float.MAX_VALUE;
			// Linear scan over all customers with coordinates that keeps the smallest
			// straight-line distance in metres; with no such customer closestItem stays null.
			PendingRow closestItem = null;
			Location dummyLoc = new Location("gps");
			Iterator<PendingRow> i = CustomerTable.loadLocatedUsers(activity, dbHelper).iterator();
			while(i.hasNext()) {
				PendingRow cItem = i.next();				
				dummyLoc.setLatitude(cItem.getValues().getAsFloat(getString(R.string.tc_user_loc_lat)));
				dummyLoc.setLongitude(cItem.getValues().getAsFloat(getString(R.string.tc_user_loc_lng)));
				// Strict less-than means that on equal distances the first customer in load order
				// wins.
				if(currentLocation.distanceTo(dummyLoc)<minDist) {
					minDist = currentLocation.distanceTo(dummyLoc);
					closestItem = cItem;
				}							
			} 
						
			// -1 for id, lat and lng marks "no closest customer"; updateLocationOverlay hides the
			// distance panel when both saved coordinates are -1.
			long c_lastClosestItem_Id = closestItem==null ? -1 : closestItem.getId();
			float c_lastClosestItem_lat = c_lastClosestItem_Id==-1 ? -1 : closestItem.getValues().getAsFloat(getString(R.string.tc_user_loc_lat));
			float c_lastClosestItem_lng = c_lastClosestItem_Id==-1 ? -1 : closestItem.getValues().getAsFloat(getString(R.string.tc_user_loc_lng));
						
			SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(
					getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			prefsEditor.putLong(getString(R.string.appShPref_map_closestItem_dbId), c_lastClosestItem_Id);
			prefsEditor.putFloat(getString(R.string.appShPref_map_closestItem_lat), c_lastClosestItem_lat);
			prefsEditor.putFloat(getString(R.string.appShPref_map_closestItem_lng), c_lastClosestItem_lng);
			// commit writes synchronously, so the values are in place when the posted reload calls
			// updateLocationOverlay.
			prefsEditor.commit();

			// Show updated position on map, this requires ui-thread:						
			handler.post(new Runnable() {
			    @Override
			    public void run() {
					// Skips fixes equal to the -1,-1 or 0,0 "unknown" pairs; the saved location
					// and closest customer above were still updated for them.
					if (location==null) return;
					if(location.getLatitude() == -1 && location.getLongitude() == -1) return;
					if(location.getLatitude() == 0 && location.getLongitude() == 0) return;
					
					// The bearing from the previous fix is kept when the new one has none.
					if(location.hasBearing()==true) {						
						bearing = location.getBearing();
					}
					
					// A partial reload (regenerate false) redraws the pins and both arrows for the
					// new position.
					loadMapAsync(false);
			    }
			});
		}
		
		public void onProviderDisabled(String provider) {}
	  	public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	/** Opens the system screen when writing settings is not allowed; returns true in that case. */
	private boolean ensureWriteSettings(Context context) { 
		// Below API 23 no check is made and it returns false, so callers go straight on to write
		// brightness settings.
		if(Build.VERSION.SDK_INT>=23 && Settings.System.canWrite(getApplicationContext())==false) {
		    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, 
		            Uri.parse("package:" + getPackageName()));
		    startActivity(intent);
			return true;
		}
		return false;
	}
		
	/**
	 * Adds the scroll/tap overlay, restores tracking from config, picks the start position and
	 * draws it; called once at the end of onCreate, after resourceProxy, mapView and
	 * locationManager are set.
	 */
	private void initLocation() {
		if(colorMode==1) {
			// Touch overlay: scrolling pauses following the location, a tap hides the brightness panel
			Overlay touchOverlay = new Overlay(resourceProxy) {
				@Override
				protected void draw(android.graphics.Canvas c, org.osmdroid.views.MapView osmv, boolean shadow) {
				}
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
					super.onScroll(e1, e2, distanceX, distanceY, mapView);
					// Any pan keeps updateLocationOverlay from animating back to the device for
					// ten seconds.
					suspendFollowUntil = System.currentTimeMillis() + 10*1000;
					// Returning false leaves the gesture to the map, so panning still works.
					return false;
				}
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
					super.onSingleTapConfirmed(e, mapView);
					// Tapping the map closes the brightness panel.
					activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
					return false;
				}
			};
			
			mapView.getOverlays().add(touchOverlay);
		}				
		
		((LinearLayout)findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);		
		// Only the exact value "1" enables tracking; a missing value or anything else leaves it
		// off.
		if(ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_trackMyLocation)) != null &&
			ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_trackMyLocation)).equals("1")) {
			trackingEnabled = true;
		} else {
			trackingEnabled = false;
		}
		
		// Both branches go through setTracking so that the listener registration, the saved config
		// value and the button icon agree; turning it on may start a permission request instead.
		if (trackingEnabled==true) {
			setTracking(true);
		} else {
			setTracking(false);
		}
		
		// Set initial position:
		targetLat = -1; targetLng = -1;
		// Extras are read only when both "lat" and "lng" exist.
		if(activity.getIntent() != null && activity.getIntent().hasExtra("lat") &&
				activity.getIntent().hasExtra("lng") ) 
		{				
			targetLat = activity.getIntent().getDoubleExtra("lat", -1);
			targetLng = activity.getIntent().getDoubleExtra("lng", -1);
		}
		if (targetLat == -1 && targetLng == -1) {
			String lastKnownLatLng = ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_lastKnownLocation));
			// The saved value must split into exactly two parts, e.g. "10.5,20.25" gives targetLat
			// 10.5 and targetLng 20.25; a parse error resets both to -1.
			if(lastKnownLatLng!=null && lastKnownLatLng.contains(",") && lastKnownLatLng.split(",").length==2) {
				try {
					targetLat = Double.parseDouble(lastKnownLatLng.split(",")[0]);
					targetLng = Double.parseDouble(lastKnownLatLng.split(",")[1]);
				} catch(Exception x0) {
					targetLat = -1; targetLng = -1;
				}		
			}
		}
		
		// Show the start position on the map:
		if (targetLat != -1 || targetLng != -1) {
			Location _lastKnownLoc = new Location("gps");
			_lastKnownLoc.setLatitude(targetLat);
			_lastKnownLoc.setLongitude(targetLng);
			// The passed location only makes the overlay be rebuilt; the arrow positions come from
			// currentLat/currentLng and the saved closest customer.
			updateLocationOverlay(_lastKnownLoc, 0); 
		}		
	}

	/** Use null location or 0,0f if location status is unknown.
	 *  @param _center={ null | location };
	 *  @param _bearing={ 0 | the direction in which the device is currently moving. };   */	
	private void updateLocationOverlay(Location _center, float _bearing) {
		// Filled from the saved closest-customer coordinates below and used as the distance and
		// bearing target.
		Location itemLoc = new Location("gps");		
		
		// The old marker overlay is emptied and taken off the map before new arrows are added.
		if(markerOverlay!=null) markerOverlay.removeAllItems();
		if(markerOverlay!=null) mapView.getOverlays().remove(markerOverlay);
		GeoPoint curentLoc = null;
		// curentLoc is set only here, and the target-arrow branch below requires the same two
		// conditions, so it is never null when that arrow is built.
		if (_center != null && trackingEnabled==true) {			
			curentLoc = new GeoPoint(currentLat, currentLng);
			
			// Move center unless the user has just scrolled the map:				
			if(System.currentTimeMillis()>suspendFollowUntil) {
				mapView.getController().animateTo(curentLoc);				
			}
				
			// Show arrow rotated in the moving direction			
			OverlayItem myLocationOvIt = new OverlayItem("a", "n", curentLoc);		
			if (colorMode==1) {
				// With no fix yet no own-position arrow is added; otherwise it is rotated by the
				// last fix's bearing and sized by mapScale.
				if(currentLocation != null) {
					myLocationOvIt.setMarkerHotspot(HotspotPlace.CENTER);
					ArrowMarkerView arv = new ArrowMarkerView(activity, currentLocation.getBearing());
					Bitmap icon = UiHelper.drawableToBitmap(
								activity, R.drawable.map_ic_nav_arrow_r);
					int iw, ih;
					// mapScale 1 and 2 pick the plain and _m sizes; any other value, which the x2
					// button only sets to 3, picks _l.
					if(mapScale==1) {
						iw = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
						ih = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
					} else if(mapScale==2) {
						iw = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
						ih = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
					} else {
						// x3
						iw = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
						ih = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
					}
					Bitmap bitmapOrg = Bitmap.createScaledBitmap(icon, iw, ih, true);		
					arv.setImageBitmap(bitmapOrg);				
					myLocationOvIt.setMarker(arv.getDrawable());
					myLocationOvIt.setMarkerHotspot(HotspotPlace.CENTER);
					overlayItems.add(myLocationOvIt);				
				}
			}
		}
			
		// Update distance to target		
		double c_lastClosestItem_lat, c_lastClosestItem_lng;
		
		final String SHPREF_CLOSESTMARKER_LAT = getString(R.string.appShPref_map_closestItem_lat);
		final String SHPREF_CLOSESTMARKER_LON = getString(R.string.appShPref_map_closestItem_lng);
		final String SHPREF_CLOSESTMARKER_ID = getString(R.string.appShPref_map_closestItem_dbId);
		
		SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(
				getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		
		appPrefs.getLong(SHPREF_CLOSESTMARKER_ID, -1);
		// Floats saved by locationListener; -1 when no customer was found or after onDestroy reset
		// them.
		c_lastClosestItem_lat = appPrefs.getFloat(SHPREF_CLOSESTMARKER_LAT, -1);
		c_lastClosestItem_lng = appPrefs.getFloat(SHPREF_CLOSESTMARKER_LON, -1);
		
		itemLoc.setLatitude(c_lastClosestItem_lat);
		itemLoc.setLongitude(c_lastClosestItem_lng);
		
		// The distance panel and target arrow need a given center, tracking on, a fix and a saved
		// closest customer; otherwise the panel is hidden.
		if (_center != null && trackingEnabled==true &&
			currentLocation != null &&
			(itemLoc.getLatitude()!=-1 || itemLoc.getLongitude()!=-1)) {
						
			((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);
			Location myLocation = new Location("gps");		
			myLocation.setLatitude(currentLat);
			myLocation.setLongitude(currentLng);
			
			// Distance in metres from the current fix to the closest customer, turned by
			// formatDistance into a number and a unit label; the labels keep their old text unless
			// exactly two strings come back.
			double _dist_m = MapOverlayHelper.distanceInMeters(activity, myLocation, itemLoc);
			String distPerUnit[] = MapOverlayHelper.formatDistance(_dist_m, distanceUnit);
			if(distPerUnit!=null && distPerUnit.length==2) {
				((TextView)findViewById(R.id.targetDistance_tv)).setText(distPerUnit[0]);
				((TextView)findViewById(R.id.distanceUnit_tv)).setText(distPerUnit[1]);	
			}
			
			// Rotate arrow towards destination:		
	        OverlayItem myLocationOvIt = new OverlayItem("t", "n", curentLoc);
	        if (colorMode==1) {	        	
	        	myLocationOvIt.setMarkerHotspot(HotspotPlace.CENTER);
	        }
			
			// Rotated by the bearing from the device to the customer, so this arrow points at the
			// nearest customer rather than along the direction of travel.
			ArrowMarkerView arv = new ArrowMarkerView(activity, myLocation.bearingTo(itemLoc));
			Bitmap icon = UiHelper.drawableToBitmap(
						activity, R.drawable.map_ic_nav_arrow_target);
			int iw, ih;
			if(mapScale==1) {
				iw = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
				ih = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
			} else if(mapScale==2) {
				iw = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
				ih = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
			} else {
				// x3
				iw = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
				ih = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
			}			
			Bitmap bitmapOrg = Bitmap.createScaledBitmap(icon, iw, ih, true);	
			arv.setImageBitmap(bitmapOrg);
	        
			myLocationOvIt.setMarker(arv.getDrawable());			
			// Add below my-position :
			overlayItems.add(0, myLocationOvIt);
		} else {
			((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);
		}
		
		// A new overlay is built only when a center is given; with null the previous, already
		// emptied overlay object is added back, so setTracking's null call clears both arrows.
		if (_center != null) {
			// Tap and long press return true, consuming the gesture so tapping an arrow does
			// nothing.
			markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemLongPress(final int index, final OverlayItem item) {
					// Do nothing					
					return true;
				}
				
				@Override
				public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
					// Do nothing
					return true;
				}
			}, 
			resourceProxy);
		}
		
		if(markerOverlay!=null) {
			mapView.getOverlays().add(markerOverlay);
		}
		handler.post(new Runnable() {
		    @Override
		    public void run() {
		    	mapView.invalidate();
		    }
		  });
	}
			
	/** Shows the current screen brightness mode or level. */	
	private void updateBrightnessUi() {
    	// Automatic mode shows "Auto" with a tick; manual mode shows the 0..255 level as a
    	// percentage, e.g. 128 → 100*128/255 = 50 with integer division.
    	ContentResolver cResolver = activity.getContentResolver();
		int br_automatic = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		if(br_automatic==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
    		((TextView)findViewById(R.id.br_auto_lbl)).setText("Auto");
			((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);						
		} else {
			int brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 1);
			int brightnessScaledInfo = 100 * brightness / 255;
			((TextView)findViewById(R.id.br_auto_lbl)).setText(brightnessScaledInfo + "%");
			((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(0);
		}
	}
	
	/**
	 * Reads the stored day/night mode 1..4, sets the mode button icon, gives the side controls a
	 * background matching the mode and adds a new ColorModeOverlay; called from onCreate and after
	 * each mode choice.
	 */
	private void applyColorMode() {
		if(colorMode != 1 ) {
			return;
		}
					
		SharedPreferences appPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		
		// Defaults to 1 when no mode was chosen; values outside 1..4 keep the current icon and
		// count as day.
		int storedMode_DayNight = appPrefs.getInt(getString(R.string.appShPref_mapColorModeID), 1);				
		boolean nightMode = false;
		
		switch(storedMode_DayNight) {
		case 1:
			((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);			
		break;
		case 2:
			((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
		break;
		case 3:
			((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);
			nightMode = true;
		break;
		case 4:
			((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);
			nightMode = true;
		break;
		default:
		break;
		}
		
		int _bkgClr;
		// ARGB values: night modes get a light white tint with alpha 0x32, day modes a dark tint
		// with alpha 0x52.
		if(nightMode) {
			_bkgClr = 0x32ffffff;
		} else {
			_bkgClr = 0x52000000;
		}
		
		((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(_bkgClr);		
		((LinearLayout)findViewById(R.id.menu_btn_ll)).setBackgroundColor(_bkgClr);
		((ImageView)findViewById(R.id.zoom_minus_iv)).setBackgroundColor(_bkgClr);
		((ImageView)findViewById(R.id.zoom_plus_iv)).setBackgroundColor(_bkgClr);		
								
		// Day/night color filter overlay:
		ColorModeOverlay cm = new ColorModeOverlay(mapView.getTileProvider(), activity);		
		// Each call adds another ColorModeOverlay; the load task's rebuild keeps only the last one
		// found in the overlay list.
		cm.setColorMode(1, appPrefs.getInt(getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
		mapView.getOverlays().add(cm);
		
		mapView.invalidate();
	}
	
	/**
	 * Updates every ColorModeOverlay on the map: share mode forces mode value 5, otherwise the
	 * stored mode is restored, with the current zoom passed as on a zoom event.
	 */
	private void refreshColorMode(final boolean nightMode) {
		for(Overlay o : mapView.getOverlays()) {
			if(o instanceof ColorModeOverlay) {				
				int storedMode_DayNight_ref = 0;
				if(nightMode==true) {
					storedMode_DayNight_ref = 5;
				} else {
					SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
					storedMode_DayNight_ref = appPrefs.getInt(getString(R.string.appShPref_mapColorModeID), 1);	
				}
				((ColorModeOverlay)o).setColorMode(1, storedMode_DayNight_ref, mapView.getZoomLevel());
			}
		}	
	}
		
	/**
	 * Wires the options panel: color mode dialog, entry to the brightness panel, zoom presets and
	 * the scale toggle.
	 */
	private void bindButtons() {
		findViewById(R.id.day_night_mode_btn).setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
				// The mode dialog opens 200 ms after the options panel is hidden.
				handler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
						MapModeDialog.show(activity, new Handler.Callback() {							
							@Override
							public boolean handleMessage(Message msg) {			
								
								// arg1 carries the id of the button pressed in the dialog.
								int miId = msg.arg1;												
								SharedPreferences appPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
								SharedPreferences.Editor prefsEditor = appPrefs.edit();
								
								switch (miId) {
									case R.id.d1_btn:
										prefsEditor.putInt(getString(R.string.appShPref_mapColorModeID), 1);
										break;
									case R.id.d2_btn:
										prefsEditor.putInt(getString(R.string.appShPref_mapColorModeID), 2);
										break;
									case R.id.n1_btn:
										prefsEditor.putInt(getString(R.string.appShPref_mapColorModeID), 3);
										break;
									case R.id.n2_btn:
										prefsEditor.putInt(getString(R.string.appShPref_mapColorModeID), 4);
										break;
									// Brightness opens the in-app panel instead of changing the
									// mode and returns before the commit and reload; if the
									// write-settings screen had to open, the panel stays hidden.
									case R.id.set_bright_btn:										
										if(ensureWriteSettings(getApplicationContext())==false) {
											updateBrightnessUi();
											findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
										}										
										return true;	
								}
								
								// An id not matched above reaches here with nothing put, so the
								// commit changes nothing but colors and map are still redrawn.
								prefsEditor.commit();
																
								// applyColorMode reads the stored mode back, so it must run after
								// the commit.
								applyColorMode();
								loadMapAsync(false);																
								return false;
							}
						});
				    }
				}, 200);
				
			}
		});
		
		((LinearLayout)findViewById(R.id.menu_btn_ll)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
				findViewById(R.id.listview_footerA).setVisibility(View.GONE);
				// Hides the brightness panel and footer, then toggles the options panel.
				if(((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility()==View.VISIBLE) {
					((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
				} else {
					((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.VISIBLE);
				}
			}
		});
		
		((ImageView)findViewById(R.id.zoom_l_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Preset zoom levels are 13, 15 and 18 for the three buttons; each also closes the
				// options panel.
				mapView.getController().setZoom(13);
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
			}
		});
		
		((ImageView)findViewById(R.id.zoom_m_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mapView.getController().setZoom(15);
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
			}
		});
		
		((ImageView)findViewById(R.id.zoom_h_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mapView.getController().setZoom(18);
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
			}
		});
				
		((ImageView)findViewById(R.id.map_x2_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
							
				// Cycles 1 → 2 → 3 → 1 and scales the whole view; the reload redraws pins and
				// arrows at the matching size.
				if(mapScale==1) mapScale = 2;
				else if(mapScale==2) mapScale = 3;
				else mapScale = 1;				
				mapView.setScaleX(mapScale);
				mapView.setScaleY(mapScale);					
				if(colorMode==1) {
					loadMapAsync(false);
				}
			}
		});
	}
	
	/**
	 * Turns GPS tracking on or off and saves the choice as trackMyLocation "1" or "0"; enabling
	 * may start a permission request instead, and onRequestPermissionsResult calls this again when
	 * it succeeds.
	 */
	private void setTracking(final boolean enable) {		
		if(locationManager==null) return;
			
		if(enable == true) {
			// True means permissions are being requested (request code 2), so nothing is
			// registered now.
			if(PermissionHelper.requestPermissions(this, handler, 2) == true) {
				return;
			}
						
			LocationManager lm = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			try {	
				// If GPS is off the location settings screen opens after 800 ms; registration
				// below still goes ahead.
				if(! lm.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() { 
							Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
							intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							activity.startActivity(intent);
						}
					}, 800);
				}
			} catch (Exception xSt) { }
			
			try {
				// minTime 4 ms and minDistance 5 m; the config value, flag and icon are only set
				// if registration did not throw a SecurityException.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5.0f, locationListener);	
				ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_trackMyLocation), "1");
				trackingEnabled = true;
				
				((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
			} catch(SecurityException x) {}
		} else {
			locationManager.removeUpdates(locationListener);
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_trackMyLocation), "0");
			trackingEnabled = false;
			
			((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);			
		}
		
		// Rebuild with no center: the target-distance panel is hidden and the arrows are cleared.
		updateLocationOverlay(null, 0);		
	}
	
	/**
	 * Share mode hides the zoom, location and menu controls, sets a plain background and switches
	 * the map colors to mode 5 for the screenshot; onResume turns it off again.
	 */
	private void setShareMode(final boolean mode) {
		if(mode==true) {
			findViewById(R.id.act_rl).setBackgroundResource(R.drawable.bg_act_th_lightblue);
			findViewById(R.id.zoom_btns_ll).setVisibility(View.GONE);
			findViewById(R.id.my_location_ll).setVisibility(View.GONE);
			findViewById(R.id.menu_btn_ll).setVisibility(View.GONE);
			refreshColorMode(true);
		} else {
			findViewById(R.id.act_rl).setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.actBackground));
			findViewById(R.id.zoom_btns_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.my_location_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_btn_ll).setVisibility(View.VISIBLE);
			refreshColorMode(false);
		}
	}
	
	/** Handle one of operations on selected customer.
	  	@see showCustomerDialog */
	public boolean onContactAction(Dialog dlg, View view) {
		// Every case ends at the dismiss below, so the dialog closes after any button, including
		// ones that fall to default such as cancel.
		String phone;
		ContentValues values;
		String fullName;		
		switch (view.getId()) {
		case R.id.call_btn:
		case R.id.email_btn:   
		case R.id.sms_btn:    
			// Uses selectedUserDbId set by showCustomerDialog; nothing is done when the customer
			// row cannot be loaded.
			values = CustomerTable.loadUserValues(selectedUserDbId, activity, dbHelper);
			if(values==null) break;
			
        	phone = values.getAsString(
        			getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
			// Message text is the simple template with its first-name, name and signature
			// placeholders replaced; the two display-name variants are chosen by the last
			// argument, 0 and 1.
			String newTxt = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate))
					.replace(activity.getString(R.string.smsPattern_fname), 
							CustomerTable.getDisplayName(activity, dbHelper, selectedUserDbId, 0))
					 .replace(activity.getString(R.string.smsPattern_name), 
							CustomerTable.getDisplayName(activity, dbHelper, selectedUserDbId, 1));
			
			newTxt = newTxt.replace(activity.getString(R.string.smsPattern_signature), ConfigDatabase.getConfigValue(activity,
					activity.getString(R.string.app_cfg_param_sms_sign)));
			
			if(view.getId() == R.id.email_btn) {
					String recipientAsString = values.getAsString(activity.getString(R.string.tc_user_email)).trim();
					// Addresses shorter than 4 characters are treated as empty and nothing is
					// sent.
					if (recipientAsString.length()<4) break;
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipientAsString });
					intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");    
					intent.putExtra(Intent.EXTRA_TEXT, newTxt);
					intent.setType("message/rfc822");
					intent = Intent.createChooser(intent, getResources().getString(R.string.text_email));
					startActivity(intent);
					break;					
			}
				
			else if(view.getId() == R.id.sms_btn) {	
	        	// Numbers shorter than 4 characters are treated as empty, as for email.
	        	if(phone.length() < 4) break;
	        	PhoneActions.sendSms(this, phone, newTxt, false);
	        	break;
			}
			
			// Only the call button reaches here, since email and SMS break out above.
			if(phone.length() < 4) break;
			PhoneActions.dialNumber(this, phone);
			break;
		
		case R.id.search_btn:			
			
			Intent searchReservationActivity = new Intent(getApplicationContext(), 
					SearchReservationActivity.class);            				
			// The customer id is passed under "cid".
			searchReservationActivity.putExtra("cid", selectedUserDbId);			
			startActivity(searchReservationActivity);		
		break;		

		case R.id.whatsapp_btn:
		case R.id.whatsapp_ll:
			values = CustomerTable.loadUserValues(selectedUserDbId, activity, dbHelper);
			if(values==null) break;
			
        	phone = values.getAsString(
        			getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
						    		
			// Full name is "surname name", or empty when the surname is empty.
			fullName = "";
		    String _n = values.getAsString(getString(R.string.tc_user_surname));
		    _n += "";
		    if(!_n.isEmpty()) fullName = _n + " " + values.getAsString(getString(R.string.tc_user_name));
		    
		    WhatsAppContactDialog.showWhatsAppDialog(activity, phone, fullName);								
		break;
	
		case R.id.edit_btn:     
			Intent intent = new Intent(getApplicationContext(),
					CreateUserActivity.class);
			intent.putExtra("user_db_id", selectedUserDbId);	
			// The request code comes from resources; onActivityResult reloads the map whatever
			// code returns.
			startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));        			
		break;			
        
		default:
		break;
        }
		
		dlg.dismiss();		
		return true;
	}	
	
	/**
	 * Runs MapLoadTask's body directly on the calling thread; that body only posts the rebuild to
	 * handler, and regenerate becomes fullRefresh for the pin helper.
	 */
	public void loadMapAsync(boolean regenerate) {
		if(mapView == null) return;
		MapLoadTask mapTask = new MapLoadTask(activity, regenerate);
		mapTask.doInBackground();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Called after editing a customer or viewing a location; hides the spinner shown before
		// launching and does a full reload so edits appear.
		super.onActivityResult(requestCode, resultCode, intent);				
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);				
		loadMapAsync(true);		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(activity);
		setContentView(R.layout.mapv2_osm_cu_act);
		findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
		findViewById(R.id.top_bar_ll).setVisibility(View.GONE);
				
		dbHelper = new DatabaseHelper(activity);
		
	    mapConfig = new DefaultZoomLimits();
	    try {			
			// A missing or non-numeric value leaves distanceUnit at 0.
			distanceUnit = Integer.parseInt(ConfigDatabase.getConfigValue(
					activity, 
					getString(R.string.appCfg_distanceUnit)));
		} catch(Exception x) { }	
		
	    try { OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.hr2g.free"); } 
	    catch(Exception _xM) { }    	    
	    
	    AppDefaults appDefaults = new AppDefaults();
	    // When external storage cannot be used, the tile cache and offline maps go under the app's
	    // tiles path; a failure in any of these steps is ignored.
	    if(!appDefaults.canUseExternalStorage(getApplicationContext())) {
	    	File fSd = new File(AppStorage.getTilesPath(activity));   	
	    	try {
	    		fSd.mkdir();
			} catch(Exception e0) {				 
			}
	    	
	    	try {
	    		File fTiles = new File(fSd.getPath() + "/tiles");
				fTiles.mkdirs();
			} catch(Exception e0) {				 
			}
	    	
	    	// Store tiles in external memory:
	    	try { 
    			OpenStreetMapTileProviderConstants.setCachePath(fSd.getPath() + "/tiles");
	    	} catch (Exception xSp) { }
	    	
	    	try { 
    			OpenStreetMapTileProviderConstants.setOfflineMapsPath(fSd.getPath());
	    	} catch (Exception xSp) { }	    	
	    }
			
		mapView = (MapView) findViewById(R.id.map);
		mapView.setTileSource(mapConfig.getTileSource());
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);						
		
		zoomLevel = initialZoom;
		mapView.getController().setZoom(zoomLevel);
		
		// Replaced by mapConfig's limits below.
		mapView.setMaxZoomLevel(19);
		// On each zoom every ColorModeOverlay gets the new zoom level together with the stored
		// mode.
		mapView.setMapListener(new MapAdapter() { 
			@Override 
			public boolean onZoom(ZoomEvent e) { 
				for(Overlay o : mapView.getOverlays()) {
					if(o instanceof ColorModeOverlay) {
						SharedPreferences appPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
						((ColorModeOverlay)o).setColorMode(1, appPrefs.getInt(getString(R.string.appShPref_mapColorModeID),
								1), mapView.getZoomLevel());							
					}
				}
				return super.onZoom(e);
			} 
		});
		
		// Day/night color filter overlay:
		int storedMode_DayNight  = 1;			
		// First color overlay; applyColorMode adds a second at the end of onCreate.
		ColorModeOverlay cm = new ColorModeOverlay(mapView.getTileProvider(), getApplicationContext());
		cm.setColorMode(1, getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt(getString(R.string.appShPref_mapColorModeID), storedMode_DayNight), mapView.getZoomLevel());
		mapView.getOverlays().add(cm);
	    
	    resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
	    getResources().getDrawable(R.drawable.my_loc_on);    
		
	    mapView.setMinZoomLevel(mapConfig.getMinZoomLevel());
	    mapView.setMaxZoomLevel(mapConfig.getMaxZoomLevel());
	    
		// Needed by setTracking and onResume; initLocation runs after this assignment.
		locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		
		((ImageView)findViewById(R.id.share_loc_btn)).setImageResource(R.drawable.ic_prt);
		findViewById(R.id.share_loc_btn).setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				// Screenshot sharing needs API 19; older versions only get a timed message.
				if(Build.VERSION.SDK_INT<19) {
					UiHelper.showTimedMessage(activity, getString(R.string.text_Os44orLaterRequired) + " " + Build.VERSION.RELEASE);						
					return;
				}
				
				findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
				setShareMode(true);
				
				// The whole activity layout is drawn into an ARGB_8888 bitmap after share mode hid
				// the controls, then saved through ScreenshotSaver with the persons-map file
				// prefix.
				View v1 = findViewById(R.id.act_rl);    
				Bitmap bitmap = Bitmap.createBitmap(v1.getWidth(),v1.getHeight(),Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				v1.draw(canvas);
				ScreenshotSaver sshot = new ScreenshotSaver(activity);							
				sshot.setDestination(1);					
				sshot.save(getString(R.string.text_PersonsMap_filePrefix), bitmap);
			}			
		});
		
		((LinearLayout)findViewById(R.id.my_location_ll)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(trackingEnabled==true) {
					setTracking(false);
				} else {					
					setTracking(true);
				}
			}
		});
		
		((ImageView)findViewById(R.id.zoom_minus_iv)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Steps one level down but never below mapConfig's minimum; the redraw is posted
				// either way.
				if(mapConfig==null) return;
				if(mapView==null) return;				
				
				if(mapView.getZoomLevel()>mapConfig.getMinZoomLevel()) {
					mapView.getController().setZoom(mapView.getZoomLevel()-1);
				}				
				handler.post(new Runnable() {
				    @Override
				    public void run() {
				    	mapView.invalidate();
				    }
				  });
			}
		});
		
		((ImageView)findViewById(R.id.zoom_plus_iv)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				if(mapConfig==null) return;
				if(mapView==null) return;
				
				if(mapView.getZoomLevel()<mapConfig.getMaxZoomLevel()) {
					mapView.getController().setZoom(mapView.getZoomLevel()+1); 
				}
				handler.post(new Runnable() {
				    @Override
				    public void run() {
				    	mapView.invalidate();
				    }
				  });				
			}
		});	
		
		findViewById(R.id.br_auto_cb).setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if(ensureWriteSettings(getApplicationContext())==true) return;
    			
    			ContentResolver cResolver = activity.getContentResolver();
    			
    			// toggle mode 'automatic':
    			int brightness_auto_mode;
				
    			// Flips between manual and automatic brightness; an unset mode counts as manual.
    			int br_automatic = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
    					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    			if(br_automatic==Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
    				brightness_auto_mode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC; 
    			} else {
    				brightness_auto_mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    			}
    			Settings.System.putInt(cResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        brightness_auto_mode);	    			
    			updateBrightnessUi();
			}
		});
		
		findViewById(R.id.br_plus_btn).setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if(ensureWriteSettings(getApplicationContext())==true) return;
    			
				int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
				// The step grows with the level: 60 → 65, 100 → 115, 200 → 225, and anything past
				// 240 becomes 255, e.g. 230 → 255; the mode is then forced to manual so the new
				// level applies.
				if(brightness>70) {
					if(brightness>150) brightness +=25; else brightness +=15; 
					if(brightness>240) brightness = 255;
				} else brightness +=5;

				// Use system API:
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				
				updateBrightnessUi();
			}
		});
		
		findViewById(R.id.br_minus_btn).setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if(ensureWriteSettings(getApplicationContext())==true) return;
    			
				int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
				// Mirror of the plus button: 200 → 175, 100 → 85, 60 → 55, and at the low end 5 →
				// 0 is raised to 2, so that branch never goes below 2.
				if(brightness>70) {
					if(brightness>150) brightness -=25; else brightness -=15; 
				} else { 
					brightness -=5;
					if(brightness<2) brightness = 2;
				}
				
				// Use system API:
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				
				updateBrightnessUi();
			}
		});
		
		bindButtons();
		applyColorMode();
		initLocation();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
		findViewById(R.id.listview_footerA).setVisibility(View.GONE);
		
		if(((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility()==View.VISIBLE) {
			((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
		} else {
			((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.VISIBLE);
		}
		return false;
	}
	
	@Override
	protected void onDestroy() { 
		if(locationManager!=null) {
			if(locationListener!=null) {
				locationManager.removeUpdates(locationListener);
			}
		}
		
		if(dbHelper!=null) dbHelper.close();
		
		SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(
				getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPrefs.edit(); 
		prefsEditor.putLong(getString(R.string.appShPref_map_closestItem_dbId), -1);
		prefsEditor.putFloat(getString(R.string.appShPref_map_closestItem_lat), -1);
		prefsEditor.putFloat(getString(R.string.appShPref_map_closestItem_lng), -1);
		prefsEditor.commit();
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {            
            case KeyEvent.KEYCODE_BACK:
            	
            	int miId;
            	if(findViewById(R.id.map_opts_ll).getVisibility()==View.VISIBLE) {
            		miId = R.id.map_opts_ll;
            	}            	
            	else if(findViewById(R.id.brightness_dlg).getVisibility()==View.VISIBLE) {
            		miId = R.id.brightness_dlg;
            	} else {	    		
            		finish();
            		return true;
            	}
            	
            	findViewById(miId).setVisibility(View.GONE);
				return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(
				getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPrefs.edit(); 
		
		prefsEditor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));		
		prefsEditor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
						
		prefsEditor.commit();
		super.onPause();
	}
  	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Result 0 from the helper resumes the tracking request that setTracking deferred; any
		// other result leaves tracking off.
		int permissionCheck = PermissionHelper.onRequestPermissionsResult(this, handler, requestCode, permissions, grantResults);
    	switch(permissionCheck) {    	
	    	case 0:
	    		{
		    		setTracking(true);
	    		}
    		break;    				    	
	    	default:
	    		break;
    	}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		setShareMode(false);
		findViewById(R.id.listview_footerA).setVisibility(View.GONE);
		
		// Refresh center location on resume
		if(this.locationListener!=null) {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (currentLat != -1 || currentLng != -1)) {
				// Use last fixed location: 
				Location lastLoc = new Location(LocationManager.GPS_PROVIDER);
				lastLoc.setLatitude(currentLat);
				lastLoc.setLongitude(currentLng);
				locationListener.onLocationChanged(lastLoc);
			}
		}	
	}
	
	@Override
	protected void onStart() {	
		super.onStart(); 

		// Set map location
		GeoPoint mapLocation = null;
		if(targetLat != -1 || targetLng != -1) {
			mapLocation = new GeoPoint(targetLat, targetLng);
		}
		
		SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(
				getApplicationContext().getPackageName(), Context.MODE_PRIVATE);		
				
		boolean hasRequestedTarget = getIntent() != null && getIntent().hasExtra("lat") && getIntent().hasExtra("lng");
		// A saved center counts as present if either float differs from -1.
		if(!hasRequestedTarget && ((appPrefs.getFloat("lkmca", -1) != -1f) || appPrefs.getFloat("lkmco", -1) != -1f)) {
			mapLocation =  new GeoPoint(
					new Double(appPrefs.getFloat("lkmca", -1)).doubleValue(), 
					new Double(appPrefs.getFloat("lkmco", -1) ).doubleValue());
		}
		
		if(mapLocation != null) {
			mapView.getController().setCenter(mapLocation);        
	        mapView.invalidate();
		}	
		
		loadMapAsync(true);
	}
			
	/**
	 * Loads the map contents: its body posts one runnable that rebuilds the overlay list from
	 * scratch, while onPreExecute and onPostExecute toggle the progress spinner.
	 */
	class MapLoadTask extends AsyncTask<Void, Void, Integer> {
		Activity activity = null;
		public MapLoadTask(Activity cActivity, boolean regenerate) {
			activity = cActivity;
			fullRefresh = regenerate;
		}
	
		/**
		 * Passed to addUserLocationMarkers; true for the full reloads from onStart and
		 * onActivityResult, false for position and mode updates.
		 */
		boolean fullRefresh = true;
		MapCustomersOSMAct getOuter() { return MapCustomersOSMAct.this; }
	    @Override
	    protected Integer doInBackground(Void... args) {	    	
	    	if(activity == null) return 1;
	    	try {    		
				handler.post(new Runnable() {
				    @Override
				    public void run() {
				    		// Same scroll and tap behavior as the overlay in initLocation,
				    		// recreated because the overlay list is cleared below.
				    		Overlay noTapTouchOverlay = new Overlay(resourceProxy) {
								@Override
								protected void draw(android.graphics.Canvas c, org.osmdroid.views.MapView osmv, boolean shadow) {}
								@Override
								public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
									super.onScroll(e1, e2, distanceX, distanceY, mapView);				
									suspendFollowUntil = System.currentTimeMillis() + 10*1000;									
									return false;
								}
								
								@Override
								public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
									super.onSingleTapConfirmed(e, mapView);
									
									MapCustomersOSMAct.this.activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);	
									return false;
				                }															
							};
				    		
				    		// Keeps the last ColorModeOverlay in the list, clears everything else
				    		// and puts it back first, so the color filter stays below the touch
				    		// overlay and the pins.
				    		ColorModeOverlay colorOverlay = null;
				    		for(Overlay o : mapView.getOverlays()) {
				    			if(o instanceof ColorModeOverlay) colorOverlay = (ColorModeOverlay)o;
				    		}
				    		mapView.getOverlays().clear();
				    		if(colorOverlay != null) mapView.getOverlays().add(colorOverlay);
							mapView.getOverlays().add(noTapTouchOverlay);
							
							// Customer pins come next, then updateLocationOverlay puts both arrows
							// on top.
							MapOverlayHelper.addUserLocationMarkers(
									activity, 
									getOuter().dbHelper, 
									getOuter().handler, 
									mapView, 
									getOuter().resourceProxy, 
									getOuter().itemIdMap,  
									getOuter().mapScale, 
									fullRefresh);
							getOuter().updateLocationOverlay(currentLocation, bearing);
													
							// The center is saved after each reload, as in onPause.
							SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(
									getApplicationContext().getPackageName(), Context.MODE_PRIVATE);		
							SharedPreferences.Editor prefsEditor = appPrefs.edit(); 
				    		prefsEditor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));		
				    		prefsEditor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));		
				    		prefsEditor.commit();												
				    }
				  });
	    	} catch (Exception e) {	    		
	    	}           
	        return 1;
	    }
	    
	    @Override
	    protected void onPreExecute() { 
	    	if(activity == null) return;
	    	handler.post(new Runnable() {
				public void run() {
					((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
				}
	    	});
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	if(activity == null) return;
	    	handler.post(new Runnable() {
				public void run() {
					((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
				}
	    	});
	    }
	}
	
	/**
	 * Customer whose dialog is open; onContactAction reads it, and it is -1 until a pin is tapped.
	 */
	long selectedUserDbId = -1;	
	/** Handle click on customer pin */
	public void showCustomerDialog(long userDbId, View targetLoadingUi) {
		// Set before the dialog is built because every button handler goes through
		// onContactAction, which reads this field instead of taking the id.
		selectedUserDbId = userDbId;
		final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
    	dialog.setContentView(R.layout.cu_list_item_dialog);
    	dialog.setTitle(CustomerTable.getDisplayName(activity, dbHelper, selectedUserDbId, 2));
		
		DateTimeFormats.applyTitleStyle(dialog);		
		dialog.setCancelable(true);
    	dialog.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	onContactAction(dialog, v);
	        }
    	});		            	  	
    	
    	dialog.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	onContactAction(dialog, v);
	        }
    	});		            	  			    	
    	dialog.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);
				
		// GSM support needs the config value to be exactly "Y" after trimming; call and SMS rows
		// are hidden without it or when the device cannot place calls or send SMS.
		boolean gsmSupport = ConfigDatabase.getConfigValue(activity,
				activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
		
		if(gsmSupport != true || PhoneActions.isVoiceCapable(activity)==false) {
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		
		if(gsmSupport != true || PhoneActions.isSmsCapable(activity)==false) {
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		}
		int contactFlags = CustomerTable.getContactFlags(
				selectedUserDbId, activity, dbHelper);
		Button B;
		// Bit value 2 of the contact flags enables email; bit value 1 enables SMS, call and
		// WhatsApp.
		if((contactFlags & 2)!=0) {
			B = (Button) dialog.findViewById(R.id.email_btn);
			B.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	onContactAction(dialog, v);
		        }
			});
		}
		else {
			dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		}
		
		// Rows hidden above stay hidden even though listeners are attached here.
		if(ConfigDatabase.getConfigValue(activity, getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")==true 
				&& (contactFlags & 1)!=0) {
			B = (Button) dialog.findViewById(R.id.sms_btn);
			B.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	onContactAction(dialog, v);
		        }
			});		            	  			    	
			    	
			B = (Button) dialog.findViewById(R.id.call_btn);
			B.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	onContactAction(dialog, v);
		        }
			});
		} else {
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		
		if(WhatsAppContactDialog.isWhatsAppInstalled(activity) && (contactFlags & 1)!=0) {
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	onContactAction(dialog, v);
		        }
			});
		} else {
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}		
		
		Button gpsLocB = (Button) dialog.findViewById(R.id.gpsloc_btn);
		final ContentValues contentLatLng = CustomerTable.loadLatLng(selectedUserDbId, activity, dbHelper);		
		// -1,-1 means the customer has no stored location, so the location row is hidden.
		if (contentLatLng.getAsDouble("lat") == -1 && contentLatLng.getAsDouble("lng") == -1 ) {
			dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);
		} else {
			gpsLocB.setVisibility(View.VISIBLE);
			gpsLocB.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
			gpsLocB.setEnabled(true);
			gpsLocB.setOnClickListener(new View.OnClickListener() {
    		    @Override
    		    public void onClick(View v) {
    		    	dialog.dismiss();
    		    	
    		    	// Re-checked at click time; the spinner shown here is hidden again in
    		    	// onActivityResult.
    		    	if(contentLatLng.getAsDouble("lat") == -1 && contentLatLng.getAsDouble("lng") == -1 ) return;    // No data
    		    	((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
    		    	Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
					intent.putExtra("lat", contentLatLng.getAsDouble("lat"));
					intent.putExtra("lng", contentLatLng.getAsDouble("lng"));
					// Request code 31425 is not checked on return; any result triggers a full
					// reload.
					startActivityForResult(intent, 31425);
    		    }
    		});
			dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.VISIBLE);
		}
		
		final ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel_btn); 
		// Cancel goes through onContactAction, which falls to the default case and dismisses the
		// dialog.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				onContactAction(dialog, v);
	        }
		});		            	  		                
		dialog.show();
	}	
}
