/*
 * Shows an osmdroid map on which the user can view a target location passed in the intent, follow
 * their own GPS position with a heading arrow and a distance readout, or pick a new target by
 * tapping while in edit mode. An "ee" intent extra turns on edit mode, and in that mode the chosen
 * target is returned through shared preferences. onCreate reads the intent extras, builds the map
 * through initMap, wires the buttons, then runs applyDayNightMode and refreshMapState. Every
 * marker redraw goes through updateOverlays, which reads the shared fields currentLat/currentLng,
 * targetLat/targetLng, tracking, myLocation and markerScale. The location listener and the tap
 * overlay update those fields on the main thread. Color mode, tracking state, last known location
 * and last map center persist between runs, and the brightness controls write system settings
 * after a permission check.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppStorage;

import java.io.File;
import java.util.ArrayList;

import common.AppDefaults;

import app.core.ConfirmDeleteDialog;
import app.core.PermissionHelper;
import app.core.ConfigDatabase;
import app.core.PhoneActions;
import app.core.UiHelper;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import mapkit.ArrowMarkerView;
import mapkit.DefaultZoomLimits;
import mapkit.MapModeDialog;
import mapkit.MapConfig;
import mapkit.ColorModeOverlay;

public class MapItemLocationAct extends Activity {
	/**
	 * Used only while simulateLocation is on: refreshMapState copies it into
	 * currentLat/currentLng, and the listener's posted runnable overwrites every incoming fix with
	 * it.
	 */
	private static final GeoPoint DEFAULT_CENTER = new GeoPoint(52.131275177001953125, 13.6467361450195312500);
	/**
	 * Set from the "scsh" intent extra. When on, tracking starts regardless of the saved setting,
	 * and the map is centered on fixed coordinates instead of the saved center.
	 */
	private boolean simulateLocation=false;
	Activity   activity=this;
	/**
	 * Created with the activity on the main thread, so runnables posted here (location redraws,
	 * delayed recentering, the mode dialog) run on the UI thread.
	 */
	Handler handler=new Handler();

	//current location
	double currentLat=-1d;
	/**
	 * Together with currentLat above, holds the own position used for the arrow marker and the
	 * distance; -1 in both means unknown. Filled from location fixes, from the saved
	 * lastKnownLocation string, or from DEFAULT_CENTER under simulation.
	 */
	double currentLng=-1d;
	//targetLocation
	double targetLat=-1d;
	/**
	 * Together with targetLat, holds the picked or passed-in target. The pair -1,-1 is the "no
	 * target" sentinel tested throughout, so a real point at exactly -1,-1 would be treated as
	 * absent.
	 */
	double targetLng=-1d;
	/**
	 * Passed to MapOverlayHelper.formatDistance; stays 0 when the configured value is missing or
	 * is not an integer.
	 */
	int distanceUnit=0;
	/**
	 * Taken from the "l4" extra: 0 selects the retValGps preference keys and 1 the retValCuGps
	 * keys. Any other value, including the default -1, writes nothing on OK or delete but still
	 * returns RESULT_OK.
	 */
	int returnMode=0;
	private final static int MODE_Map=1;
	/**
	 * Only compared in updateOverlays; it is never reassigned, so that check is always satisfied.
	 */
	private int viewMode=MODE_Map;
	/**
	 * True while map taps move the target; only the "ee" paths in onCreate and refreshMapState set
	 * it to true.
	 */
	boolean editMode=false;
	/**
	 * Must be non-null before applyDayNightMode runs, because that method calls
	 * zoomLimits.getType() without a null check.
	 */
	MapConfig zoomLimits = null;
	/**
	 * Mirrors the persisted trackMyLocation flag. updateOverlays draws the own-position arrow and
	 * the distance panel only while it is true, and the listener ignores fixes while it is false
	 * unless simulating.
	 */
	boolean tracking=false;
	/**
	 * Stays null until the first fix arrives. updateOverlays needs it non-null for the heading
	 * arrow, the auto-centering and the distance panel.
	 */
	Location myLocation=null;
	/**
	 * Cycles 1, 2, 3 via map_x2_btn. A value of 1 picks the base marker dimensions, 2 the _m ones
	 * and anything else the _l ones; the same value also scales the MapView itself.
	 */
	float markerScale=1.0f;
	/**
	 * Epoch milliseconds before which updateOverlays will not animate the map to the own position.
	 * Each scroll pushes it 10 s into the future, so the user's panning is not undone.
	 */
	long userScrollUntil=0;	
	private int mapMode=MODE_Map;
	/**
	 * Static, so a new overlay is created and added to a map only while the field is null; later
	 * calls just update its color mode.
	 */
	static ColorModeOverlay tileOverlay=null;
	/**
	 * Makes sure a color-mode overlay exists on the map, sets it from the saved mode id (default
	 * 1) and the current zoom, then redraws.
	 */
	private static void applyColorMode(MapView mapView, Context appContext) {
		if(tileOverlay==null) {
			tileOverlay = new ColorModeOverlay(mapView.getTileProvider(), appContext);	
			mapView.getOverlays().add(tileOverlay);
		}
		SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName(), 0);
		tileOverlay.setColorMode(
				MODE_Map, 
				prefs.getInt(appContext.getString(R.string.appShPref_mapColorModeID), 1), 
				mapView.getZoomLevel());
		mapView.invalidate();
	}
	/**
	 * The marker overlay currently attached to the map. updateOverlays empties and detaches it
	 * before attaching the next one.
	 */
	private ItemizedIconOverlay<OverlayItem> itemOverlay;
	/**
	 * Backing list handed to each new itemOverlay. The target is inserted at index 0, the target
	 * arrow at index 1, and the own-position arrow is appended.
	 */
	private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	LocationManager locationManager=null;
	/**
	 * Holds the heading of the most recent fix that reported one.
	 */
	float bearing;
	/**
	 * Base for the three preset zoom buttons, giving 13, 15 and 18.
	 */
	int defaultZoom=13;
	//------------
	//clears the stored location after the delete confirmation
	Handler.Callback saveCallback=new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Acts only on the dialog's OK button; any other button leaves the stored location
			// untouched.
			if(msg.arg1!=R.id.ok_btn)
				return false;
			SharedPreferences settings=getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Writes -1 into the same keys the OK button fills, so the caller reads the -1,-1 "no
			// location" pair.
			if(returnMode==0) {
				editor.putFloat(getString(R.string.appShPref_retValGpsLat), -1f);
				editor.putFloat(getString(R.string.appShPref_retValGpsLng), -1f);
			}
			else if(returnMode==1) {
				editor.putFloat(getString(R.string.appShPref_retValCuGpsLat), -1f);
				editor.putFloat(getString(R.string.appShPref_retValCuGpsLng), -1f);
			}
			// commit writes synchronously, so the values are stored before finish returns control
			// to the caller that reads them.
			editor.commit();
			//finish
			setResult(RESULT_OK);
			finish();
			return false;
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(activity);
		setContentView(R.layout.map_itemloc_act_osm);

		((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
		// Only an "scsh" extra equal to 1 enables simulation; a missing intent or any other value
		// disables it.
		if(getIntent()!=null) {
			if(getIntent().getIntExtra("scsh", 0)==1) {
				simulateLocation=true;
			}
			else
				simulateLocation=false;
		}
		else {
			simulateLocation=false;
		}
		//ensure initial values
		currentLat=-1d;
		// Reset here because refreshMapState, run at the end of onCreate, relies on -1 meaning
		// "not yet known".
		currentLng=-1d;
		targetLat=-1d;
		targetLng=-1d;
		//-----map init
		initMap(activity);

		returnMode=getIntent().getIntExtra("l4", -1);
		//show location notes
		if(getIntent().hasExtra("lt")==true && getIntent().getStringExtra("lt").isEmpty()==false)
			((TextView)findViewById(R.id.hdr_label)).setText(
				activity.getString(R.string.text_LocationC)
				+"  "+getIntent().getStringExtra("lt"));

		// Any failure, including a missing config value, is swallowed and leaves distanceUnit at
		// 0.
		try {
			distanceUnit=Integer.parseInt(ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_distanceUnit)));
		} catch(Exception e) {
		}

		// Assigned before the first applyDayNightMode call below, which reads
		// zoomLimits.getType().
		zoomLimits=new DefaultZoomLimits();
		
		//set color mode
		SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
		int savedValue = sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
		
		// Night modes 3 and 4 are applied here early. applyDayNightMode runs again unconditionally
		// after all listeners are wired, which also covers modes 1 and 2.
		if(savedValue==3||savedValue==4)
			applyDayNightMode();
		
		getResources().getDrawable(R.drawable.my_loc_on);

		//init location manager
		locationManager = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		// Toggles tracking; setLocationTracking persists the new state and redraws the markers.
		findViewById(R.id.my_location_ll).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(tracking==true) {
					//stop tracking
					setLocationTracking(false);
				}
				else {
					setLocationTracking(true);
				}
			}				
		});

		editMode=false;
		((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
		// Without the "ee" extra the screen is view-only: the menu button and options panel are
		// offered, and map taps never move the target.
		if(false==getIntent().hasExtra("ee")) {
			//show my location and hide editing options
			findViewById(R.id.edit_location_ll).setVisibility(View.GONE);
			findViewById(R.id.menu_btn_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(findViewById(R.id.map_opts_ll).getVisibility()==View.VISIBLE) {
						findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
					}
					else {
						findViewById(R.id.map_opts_ll).setVisibility(View.VISIBLE);
					}
				}				
			});

			// Wires the options panel buttons. It also sets a new listener on menu_btn_ll that
			// replaces the one just above and additionally hides the brightness dialog.
			bindClickListeners();
		}
		else {
			//show editing options
			findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
			// Entering edit mode shows the OK/cancel footer. Leaving it only swaps the icon and
			// background, so the footer stays visible.
			findViewById(R.id.edit_location_ll).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(editMode==false) {
						editMode=true;
						findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_g);
						((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_color);
						findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);
					}
					else {
						editMode=false;
						findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
						((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_off);
					}
				}				
			});
			((LinearLayout)findViewById(R.id.edit_location_ll)).setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.menu_btn_ll)).setVisibility(View.GONE);
		}

		((ImageView)findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapView view=(MapView)findViewById(R.id.map);

				if(view==null)
					return;
				if(zoomLimits==null)
					return;
				// Steps one level down only while above the DefaultZoomLimits minimum, so repeated
				// taps stop at the limit.
				if(view.getZoomLevel()>zoomLimits.getMinZoomLevel())
				{
					view.getController().setZoom(view.getZoomLevel()-1);
				}
				view.invalidate();
			}				
		});
		((ImageView)findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapView view=(MapView)findViewById(R.id.map);
				if(view==null)
					return;
				if(zoomLimits==null)
					return;
				// Same clamp, at the maximum zoom level.
				if(view.getZoomLevel()<zoomLimits.getMaxZoomLevel())
				{
					view.getController().setZoom(view.getZoomLevel()+1);
				}
				view.invalidate();
			}				
		});

		// The footer buttons exist only with "ee", the one case that returns a location.
		if(false==getIntent().hasExtra("ee")) {
			findViewById(R.id.fotter_btns_ll).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);

			//setup onOk handler
			((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences settings=getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					if(returnMode==0) {
						// The double target is narrowed to float for SharedPreferences, so
						// precision is lost beyond roughly seven significant digits. With no
						// target set, the -1,-1 pair is written.
						editor.putFloat(getString(R.string.appShPref_retValGpsLat), new Float(targetLat));
						editor.putFloat(getString(R.string.appShPref_retValGpsLng), new Float(targetLng));
					}
					else if(returnMode==1) {
						editor.putFloat(getString(R.string.appShPref_retValCuGpsLat), new Float(targetLat));
						editor.putFloat(getString(R.string.appShPref_retValCuGpsLng), new Float(targetLng));
					}
					editor.commit();
					//finish
					setResult(RESULT_OK);
					finish();
				}
			});
			((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					// Leaves the preferences untouched, so the caller keeps its previous value.
					activity.setResult(RESULT_CANCELED);
					  //finish
					  finish();
				}
			});
		}

		//toggle automatic/manual screen brightness
		findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the write-settings permission is missing, the system settings page opens
				// and this tap is dropped; the user must tap again after granting it.
				if(true==ensureWriteSettingsPermission(getApplicationContext()))
					return;
				ContentResolver resolver=activity.getContentResolver();
				// A missing mode setting counts as manual, so the first tap switches to automatic.
				if(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)==Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
					Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				else
					Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				updateBrightnessUi();
			}
		});
		findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(true==ensureWriteSettingsPermission(getApplicationContext()))
					return;
				// The step grows with brightness: 60 becomes 65, 100 becomes 115, and 230 becomes
				// 255 (230+25 exceeds 240, so it is pinned). Values at or below 70 only get +5,
				// and every change forces manual mode.
				int brightness=Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
				//bigger steps at higher brightness
				if(brightness>70) {
					if(brightness>150)
						brightness+=25;
					else
						brightness+=15;
					if(brightness>240)
						brightness=255;
				}
				else
					brightness+=5;
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				updateBrightnessUi();
			}
		});
		findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(true==ensureWriteSettingsPermission(getApplicationContext()))
					return;
				// Mirrors the plus steps downward with a floor of 2: 200 becomes 175, 100 becomes
				// 85, 10 becomes 5, and 6 becomes 2 because 6-5 falls below 2.
				int brightness=Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
				//bigger steps at higher brightness, never below 2
				int newBrightness=2;
				if(brightness>70) {
					newBrightness=brightness>150?brightness-25:brightness-15;
				}
				else {
					brightness-=5;
					if(brightness>=2)
						newBrightness=brightness;
				}
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newBrightness);
				Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				updateBrightnessUi();
			}
		});

		//update background and icon colours according to color mode
		applyDayNightMode();
		//-------------
		refreshMapState();
	}	

	/**
	 * Adds the tap/scroll overlay, restores tracking, loads the target and the last known
	 * position, and draws markers. Both callers, onCreate and the mode dialog, run
	 * applyDayNightMode just before, which clears all overlays, so the events overlay is added
	 * once per rebuild.
	 */
	private void refreshMapState() {
		//add map events overlay
		if(mapMode==MODE_Map) {
			ResourceProxyImpl white = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
			final Overlay eventsOverlay = new Overlay(white) {
				@Override
				protected void draw(Canvas canvas, MapView view, boolean shadow) {
				}
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
					super.onScroll(e1, e2, distanceX, distanceY, mapView);
					// Blocks auto-centering for 10 s after the user pans; returning false leaves
					// the scroll gesture to the map.
					userScrollUntil=System.currentTimeMillis()+10000;
					return false;
				}
				@Override
				public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
					super.onSingleTapConfirmed(e, mapView);
					activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
					// Every tap closes the brightness dialog, but only edit mode turns a tap into
					// a new target.
					if(editMode==false)
						return false;				
					// Converts the screen pixel to latitude/longitude through the map projection,
					// which reflects the current zoom and scroll.
					GeoPoint loc = (GeoPoint)mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
					
					Location tap=new Location("gps");
					tap.setLatitude(loc.getLatitude());
					tap.setLongitude(loc.getLongitude());
					targetLat=loc.getLatitude();
					targetLng=loc.getLongitude();
					//save new location
					ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation), loc.getLatitude()+","+loc.getLongitude());
					//update overlays
					updateOverlays(tap, 0, false);
					// Returns false so the tap is not consumed.
					return false;
				}
			};

			((MapView)findViewById(R.id.map)).getOverlays().add(eventsOverlay);
		}
		//init my location
		((LinearLayout)findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
		// Restores the tracking choice saved by setLocationTracking; with no stored value the
		// field keeps its current value.
		if(ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation))!=null) {
			String myLoc=ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation));
			if(myLoc.equals("1"))
				tracking=true;
			else
				tracking=false;
		}
		// Simulation forces tracking on; either branch persists the state and redraws.
		if(tracking==true||simulateLocation==true) {
			((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
			setLocationTracking(true);
		}
		else
			setLocationTracking(false);

		// A target arrives only through the "lat"/"lng" extras, and both must be present;
		// otherwise the -1,-1 sentinel stays.
		targetLat=-1d;	
		targetLng=-1d;
		//display previous target (if specified)
		if(activity.getIntent()!=null && activity.getIntent().hasExtra("lat") && activity.getIntent().hasExtra("lng")) {
			targetLat=activity.getIntent().getDoubleExtra("lat", -1d);	
			targetLng=activity.getIntent().getDoubleExtra("lng", -1d);
		}
		//in EDIT mode - ensure current location centered if no target input
		if(getIntent().hasExtra("ee")) {
			// With no incoming target, edit mode starts active and the delete button is hidden.
			// With a target, the delete button asks for confirmation, and saveCallback clears the
			// stored value.
			if(targetLat==-1d && targetLng==-1d) {
				editMode=true;
				findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_g);
				((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_color);
				findViewById(R.id.fotter_btns_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_btn).setVisibility(View.GONE);
			}
			else {
				editMode=false;
				findViewById(R.id.edit_location_ll).setBackgroundResource(R.drawable.map_edit_btn_sel_off);
				((ImageView)findViewById(R.id.edit_location_iv)).setImageResource(R.drawable.ic_edit_off);
				findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						ConfirmDeleteDialog.showConfirmDeleteDialog(view, "?", saveCallback, false);
					}				
				});
			}
		}
		// The saved "lat,lng" string seeds the own position only when there is no target.
		if((targetLat==-1d&&targetLng==-1d)) {
			String loc=ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation));
			if(loc!=null)	{
				// Requires exactly two comma-separated parts, so "52.1,13.6" passes while "52.1"
				// or "1,2,3" is ignored. A part that fails to parse leaves its field unchanged;
				// "52.1,abc" sets only currentLat to 52.1.
				if(loc.contains(",") &&loc.split(",").length==2)
				{
					try {
						currentLat=Double.parseDouble(loc.split(",")[0]);
						currentLng=Double.parseDouble(loc.split(",")[1]);
					}catch(Exception e) {}
				}
			}
		}
		// Runs after the saved location is read, so simulation wins.
		if(simulateLocation==true) {
			currentLat=DEFAULT_CENTER.getLatitude();
			currentLng=DEFAULT_CENTER.getLongitude();
		}
		// Draws the target marker. The own-position arrow also needs tracking and a received fix.
		if(targetLat!=-1d||targetLng!=-1d) {
			//show
			Location targetLocation=new Location("gps");
			targetLocation.setLatitude(targetLat);
			targetLocation.setLongitude(targetLng);
			updateOverlays(targetLocation, 0, false);
		}

		//to show even without my/trace location
		if(simulateLocation==true ) {
			// Simulation pins zoom 13 and a fixed center, then redraws once more after 500 ms.
			MapView view=(MapView)findViewById(R.id.map);
			view.getController().setZoom(13);
			view.getController().setCenter(new GeoPoint(52.147033691406250000,13.652864456176757812));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					((MapView)findViewById(R.id.map)).invalidate();				
				}				
			}, 500);
		}
	}
	/**
	 * Returns true only on API 23 and later when the app may not write system settings, after
	 * opening the per-app settings page. On older versions it returns false and callers proceed.
	 */
	private boolean ensureWriteSettingsPermission(Context appContext) {
		boolean showDlg=false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(appContext)==false) {
				showDlg=true;
			}
		}
		if(showDlg==true) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
		}
		return showDlg;
	}


	/**
	 * Configures tile storage, the tile source, touch and zoom limits, the color mode, and the
	 * zoom listener for the layout's MapView.
	 */
	private void initMap(Activity mapActivity) {	

		try {
			// Each osmdroid setting sits in its own try block, so one failure does not stop the
			// rest.
			OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.reservations.hr2g.free");
		} catch(Exception e) {}

		//-------------
		if(false==new AppDefaults().canUseExternalStorage(getApplicationContext())) 
		{
			//create directories now if not exits
			File root=new File(AppStorage.getTilesPath(activity));
			// When external storage cannot be used, tiles go under the AppStorage tiles path: the
			// cache in its "tiles" subfolder and offline maps in the root. mkdirs also creates any
			// missing parents.
			try {
				root.mkdir();
			} catch(Exception e) {}
			try {
				new File(root.getPath()+"/tiles").mkdirs();
			} catch(Exception e) {}

			try {
				OpenStreetMapTileProviderConstants.setCachePath(root.getPath()+"/tiles");
			}catch(Exception e) {}
			try {
				OpenStreetMapTileProviderConstants.setOfflineMapsPath(root.getPath());
			}catch(Exception e) {}

		}
		//-----------
		MapView mapView = (MapView)mapActivity.findViewById(R.id.map);
		((MapView)mapView).setTileSource(TileSourceFactory.MAPNIK);
		new MapView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				null, 0, 0, 0);

		// Zoom is driven by the activity's own plus/minus buttons and by pinch gestures.
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);
		applyColorMode(mapView, mapActivity.getApplicationContext());

		// Starting zoom; onStart and the simulation path then move the center.
		mapView.getController().setZoom(10);

		// A separate DefaultZoomLimits instance of the same class as zoomLimits, so the map's
		// limits match the plus/minus button checks.
		MapConfig limits = new DefaultZoomLimits();
		mapView.setMinZoomLevel(limits.getMinZoomLevel());
		mapView.setMaxZoomLevel(limits.getMaxZoomLevel());

		// Re-applies the saved color mode after each zoom, because setColorMode takes the zoom
		// level; every ColorModeOverlay on the map is updated.
		mapView.setMapListener(new MapAdapter(){
			@Override
			public boolean onZoom(ZoomEvent ev) {
				for(Overlay ol: mapView.getOverlays()) {
					if(ol instanceof ColorModeOverlay) {
						SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
						((ColorModeOverlay)ol).setColorMode(
								MODE_Map, 
								sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1), 
								mapView.getZoomLevel());
					}
				}
				return super.onZoom(ev);
			}
		});


	}
	/**
	 * Updates the overlay next to the location marker according to
	 * user location.
	 */
	private void updateOverlays(Location effectiveLocation, float markerBearing, final boolean mapCenter) {
		//-------------
		MapView theMap = (MapView)findViewById(R.id.map);
		// Nothing is drawn when the map view is missing.
		if(theMap==null) {
			return;
		}
		Location targetLocation=new Location("gps");
		GeoPoint currGp = null;
		//ensure all cleared
		if(this.itemOverlay!=null)
			this.itemOverlay.removeAllItems();
		// Empties and detaches the previous marker overlay, so markers are rebuilt on each call.
		if(this.itemOverlay!=null)
			theMap.getOverlays().remove(this.itemOverlay);

		//-------------- display current location
		if(effectiveLocation!=null && tracking==true)
		{
			// The marker uses the currentLat/currentLng fields, not effectiveLocation's
			// coordinates; effectiveLocation only has to be non-null. Auto-centering is skipped
			// when mapCenter is true, during the scroll hold-off, and before the first fix.
			currGp = new GeoPoint(currentLat, currentLng);
			//center at my current/tracked location unless user is scrolling
			if(mapCenter==false && System.currentTimeMillis()>userScrollUntil && myLocation!=null)
				theMap.getController().animateTo(currGp);

			OverlayItem myLocationOverlayItem = new OverlayItem("a", "n", currGp);
			if(mapMode==MODE_Map) {
				if(myLocation!=null) {					
					myLocationOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
					// The heading arrow is rotated by the last fix's bearing and centered on the
					// position.
					ArrowMarkerView myArrowDirection=new ArrowMarkerView(activity, myLocation.getBearing());

					//initialize with normal size
					int w= activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
					int h= activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
					// Size follows markerScale: 1 gives the base size, 2 the medium one, and any
					// other value the large one.
					if(markerScale==1.0f) {
						w=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
						h=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
					}
					else if(markerScale==2.0f) {
						w=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
						h=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
					}
					else {
						w=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
						h=activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
					}
					// The drawable is rasterized and scaled to w by h with filtering before it
					// goes to the rotating marker view.
					Bitmap bm = UiHelper.drawableToBitmap(activity, R.drawable.map_ic_nav_arrow_r);
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, w, h, true);
					myArrowDirection.setImageBitmap(resizedBitmap);
					myLocationOverlayItem.setMarker(myArrowDirection.getDrawable());
					myLocationOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
					overlayItems.add(myLocationOverlayItem);
				}
			}

		}
		//display target(if specified) - on top of current location marker
		if((targetLat!=-1)||(targetLng!=-1d))
		{
			targetLocation.setLatitude(targetLat);
			targetLocation.setLongitude(targetLng);
			GeoPoint tarGP = new GeoPoint(targetLat, targetLng);				
			OverlayItem targetOverlayItem = new OverlayItem("t", "t", tarGP);
			// Anchored at its bottom center, so the pin tip sits on the target point.
			targetOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			//initialize with normal size
			Bitmap bm;
			int w;
			int h;
			// The target width is 70% of its height; for example, a 40 px size gives 28 by 40.
			if(markerScale==1.0f) {
				w=(int) (activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size)*0.7f);
				h=activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
			}
			else if(markerScale==2.0f) {
				w=(int) (activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m)*0.7f);
				h=activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
			}
			else {
				w=(int) (activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l)*0.7f);
				h=activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
			}
			bm = UiHelper.drawableToBitmap(activity, R.drawable.map_ic_marker3_r);
			bm=Bitmap.createScaledBitmap(bm, w, h, true);
			targetOverlayItem.setMarker(new BitmapDrawable(activity.getResources(), bm));

			// Inserting at 0 keeps the target first even when the own-position arrow was already
			// appended.
			overlayItems.add(0,targetOverlayItem);
		}
		//--add arrow to target
		if(getIntent().hasExtra("ee")==false && 
				tracking==true && viewMode==MODE_Map) {
			// The distance panel and target arrow need a fix, a target, tracking on and no "ee"
			// extra; otherwise the panel is hidden.
			if(myLocation!=null && effectiveLocation!=null &&  //mylocation and target must exists
					((targetLat!=-1d)||(targetLng!=-1d))) {
				((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);
				Location fromLocation = new Location("gps");
				fromLocation.setLatitude(currentLat);
				fromLocation.setLongitude(currentLng);
				String newDistance[];
				// Distance from own position to target in meters, formatted for distanceUnit. A
				// result that is not a two-element value/unit pair leaves the previous text shown.
				newDistance=MapOverlayHelper.formatDistance(MapOverlayHelper.distanceInMeters(activity, fromLocation, targetLocation), distanceUnit);
				//display formated distance
				if(newDistance!=null && newDistance.length==2) {
					((TextView)findViewById(R.id.targetDistance_tv)).setText(newDistance[0]);
					((TextView)findViewById(R.id.distanceUnit_tv)).setText(newDistance[1]);
				}
				//display target(if specified)
				OverlayItem targetArrowOverlayItem = new OverlayItem("t", "n", currGp);
				if(mapMode==MODE_Map) {
					targetArrowOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				}

				// bearingTo gives degrees east of true north from own position to target. The
				// arrow is rotated by this value and placed at the own position.
				float bearing=fromLocation.bearingTo(targetLocation); 
				Bitmap bm = UiHelper.drawableToBitmap(activity, R.drawable.map_ic_nav_arrow_target);
				int w;
				int h;

				//initialize with normal size
				w= activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
				h= activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
				if(markerScale==1.0f) {
					w=activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
					h=activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size);
				}
				else if(markerScale==2.0f) {
					w=activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
					h=activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
				}
				else {
					w=activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
					h=activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
				}
				bm = Bitmap.createScaledBitmap(bm, w, h, true);

				ArrowMarkerView targetArrowDirection=new ArrowMarkerView(activity, bearing);
				targetArrowDirection.setImageBitmap(bm);
				targetArrowOverlayItem.setMarker(targetArrowDirection.getDrawable());					
				// Index 1 is valid because the target was inserted at index 0 earlier in this
				// call, under the same target condition.
				overlayItems.add(1,targetArrowOverlayItem);
			}
			else
				((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);

		}
		else
			((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.GONE);

		// A new overlay is built only when there is a location or a target to show; its gesture
		// listener reports long presses and taps on markers as handled.
		if((effectiveLocation!=null)||(targetLat!=-1d)||(targetLng!=-1d)) {

			ResourceProxyImpl resourceProxy = new ResourceProxyImpl(getLayoutInflater().getContext().getApplicationContext());
			itemOverlay = new ItemizedIconOverlay<OverlayItem>(overlayItems, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

			@Override
			public boolean onItemLongPress(int arg0, OverlayItem arg1) {
				return true;
			}

			@Override
			public boolean onItemSingleTapUp(int arg0, final OverlayItem arg1) {
				return true;
			}

			}, resourceProxy);
		}

		// If nothing new was built, the previous overlay object, after removeAllItems, is attached
		// again.
		if(itemOverlay!=null)
			theMap.getOverlays().add(this.itemOverlay);


		//refresh map
		theMap.invalidate();
	}
	/******************************************************************************** */
	/******************************************************************************** */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key toggles the options panel in view mode; returning false means no options
		// menu is shown.
		findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
		if(getIntent().hasExtra("ee")==false) {
			if(((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility()==View.VISIBLE)
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
			else
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.VISIBLE);
		}
		return false;
	}
	@Override
	protected void onDestroy() {
		// Stops GPS updates, so the listener no longer fires after the activity is destroyed.
		if(locationManager!=null && locationListener!=null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}
	
	/******************************************************************************** */
	final LocationListener locationListener = new LocationListener() {
		@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		@Override
			public void onLocationChanged(final Location location) {	
			// Fixes are dropped unless tracking or simulation is on.
			if(tracking==false && simulateLocation==false)
				return;///do not track
			//tracking handling
			currentLat=location.getLatitude();
			currentLng=location.getLongitude();
			// myLocation is allocated once and then overwritten in place with each fix.
			if(myLocation==null)
				myLocation=new Location("gps");
			myLocation.set(location);
			//save to database the location
			ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_lastKnownLocation), location.getLatitude()+","+location.getLongitude());
			//------------------
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Simulation replaces every fix with DEFAULT_CENTER, bearing 348 and speed 12,
					// including the empty Location that setLocationTracking feeds in.
					if(simulateLocation==true) {
						location.setLatitude(DEFAULT_CENTER.getLatitude());
						location.setLongitude(DEFAULT_CENTER.getLongitude());
						location.setBearing(348.0f);
						location.setSpeed(12f);
						currentLat=location.getLatitude();
						currentLng=location.getLongitude();
					}
					if(location==null)
						return;
					// A fix at -1,-1 or 0,0 is treated as invalid. These checks skip only the
					// redraw: the raw fix was already stored in currentLat/currentLng and saved
					// above.
					if(location.getLatitude()==-1d&&location.getLongitude()==-1d)
						return;

					if(location.getLatitude()==0d&&location.getLongitude()==0d)
						return;

					float bearing2Target=-1;
					// Without a bearing the value stays -1.
					if(location.hasBearing()==true)
					{
						bearing2Target=location.getBearing();
						bearing=bearing2Target;
					}
					// mapCenter false lets updateOverlays follow the position unless the user
					// scrolled recently.
					updateOverlays(location, bearing2Target, false);

				}
			});

			//-----------------
		}
		@Override
			public void onProviderEnabled(String provider) {
		}
		@Override
			public void onProviderDisabled(String provider) {
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the options panel first, then the brightness dialog, and only then
			// leaves; each press handles one step.
			if(findViewById(R.id.map_opts_ll).getVisibility()==View.VISIBLE) {
				findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
				return true;
			}
			else if(findViewById(R.id.brightness_dlg).getVisibility()==View.VISIBLE) {
				findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
				return true;
			}
			else
			{
				finish();
				return true;//exit
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	//------
	@Override
	protected void onPause() {
		//save map center to set next time on app open				
		MapView view = (MapView)findViewById(R.id.map);
		if(view==null)
			return;
		//get map center
		SharedPreferences settings=getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Saves the current center so onStart can restore it next time when no target is given.
		editor.putFloat("lkmca",new Float(view.getMapCenter().getLatitude()));
		editor.putFloat("lkmco",new Float(view.getMapCenter().getLongitude()));	
		editor.commit();
		//		
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Centers map at last activity position - to restore user position in map 
	 */
	@Override
	protected void onStart() {
		super.onStart();

		GeoPoint pLastMapPlace=null;
		// Restore order: a target from the intent wins, then the saved center, then fixed default
		// coordinates when neither key was ever saved. onStart runs after onCreate, so
		// targetLat/targetLng already hold the values set by refreshMapState.
		if(targetLat==-1d&&targetLng==-1d) {	
			SharedPreferences sharedPref=getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
			//default location
			if(sharedPref.getFloat("lkmca", -1f)==-1f&&
					sharedPref.getFloat("lkmco", -1f)==-1f)
				pLastMapPlace=new GeoPoint(52.114044, 13.487142);
			else
				pLastMapPlace=new GeoPoint(new Double(sharedPref.getFloat("lkmca", -1f)), new Double(sharedPref.getFloat("lkmco", -1f)));

		}
		else
			pLastMapPlace=new GeoPoint(targetLat, targetLng);					

		MapView view=(MapView)findViewById(R.id.map);
		if(view==null)
			return;
		//do not center to default place if simulation is on
		if(simulateLocation==false) {
			// Under simulation the fixed center is applied 2200 ms later instead of animating
			// here.
			view.getController().animateTo(pLastMapPlace);
			view.invalidate();
		}
		else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MapView view=(MapView)findViewById(R.id.map);
					if(view==null)
						return;
					view.getController().setCenter(new GeoPoint(52.147033691406250000,13.652864456176757812));
					view.invalidate();
				}					
			}, 2200L);
		}
	}
	// restart tracking once the permission request is granted
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A result of 0 from PermissionHelper retries the enable that was deferred while the
		// permission request was pending.
		if(PermissionHelper.onRequestPermissionsResult(activity, handler, requestCode, permissions, grantResults)==0) {
			setLocationTracking(true);
		}
	}
	//=================
	private void setLocationTracking(boolean enable) {		
		if(locationManager==null)
			return;
		// When PermissionHelper.requestPermissions returns true, a request was started, so
		// enabling stops here and onRequestPermissionsResult retries it.
		if(enable==true) {
			//enable
            if (true == PermissionHelper.requestPermissions(activity, handler, 2)) {
                return;
            }

            LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService( Context.LOCATION_SERVICE );
			try {
				// If GPS is switched off, the location settings page opens after 800 ms; updates
				// are still requested below.
				if(!manager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	    		activity.startActivity(intent);
						}					
					}, 800);
				}
			} catch(Exception ex) {}
			try {
				// GPS fixes at least 4 ms and 5 m apart go to locationListener. A
				// SecurityException skips the rest of this block, leaving tracking and the saved
				// flag unchanged.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 5, locationListener);
				ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "1");
				tracking=true;
				((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_on);
				//										
				if(simulateLocation==true) {
					// Simulation feeds one empty fix straight into the listener, which replaces it
					// with DEFAULT_CENTER, so a marker appears without waiting for GPS.
					Location newLocation=new Location("gps");
					locationListener.onLocationChanged(newLocation);
				}
			}catch(SecurityException se) {}
		}
		else {
			//disable
			locationManager.removeUpdates(locationListener);
			// Persisted so that refreshMapState restores the off state next time.
			ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_trackMyLocation), "0");
			tracking=false;
			((ImageView)findViewById(R.id.my_location_iv)).setImageResource(R.drawable.my_loc_off);
		}
		// Redraw with a null location, so only the target is drawn; the own-position branch needs
		// a non-null location.
		updateOverlays(null, 0, false);
	}
	//========================================
	private void applyDayNightMode() {
		// mapMode is never reassigned, so this check passes on every call.
		if(mapMode!=MODE_Map)
			return;
		SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
		int savedValue = sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
		boolean dayMode=true;
		// Modes 1 and 2 are day and 3 and 4 are night; any other saved value changes no icon and
		// is treated as day.
		switch(savedValue) {
		case 1:
			//day
			((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);
			break;
		case 2:
			((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
			break;
		case 3:
			dayMode=false;
			((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);
			break;
		case 4:
			dayMode=false;
			((ImageView)findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);
			break;
		}
		// Night mode uses translucent white (ARGB 0x32FFFFFF) control backgrounds; day mode uses
		// translucent black (0x52000000).
		if(dayMode==false) {
			//bcgr
			((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setBackgroundColor(0x32FFFFFF);
			((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(0x32FFFFFF);
			((LinearLayout)findViewById(R.id.menu_btn_ll)).setBackgroundColor(0x32FFFFFF);
			((ImageView)findViewById(R.id.zoom_minus_iv)).setBackgroundColor(0x32FFFFFF);
			((ImageView)findViewById(R.id.zoom_plus_iv)).setBackgroundColor(0x32FFFFFF);			
		}
		else {
			((LinearLayout)findViewById(R.id.targetDistanceInfo_ll)).setBackgroundColor(0x52000000);
			((LinearLayout)findViewById(R.id.my_location_ll)).setBackgroundColor(0x52000000);
			((LinearLayout)findViewById(R.id.menu_btn_ll)).setBackgroundColor(0x52000000);
			((ImageView)findViewById(R.id.zoom_minus_iv)).setBackgroundColor(0x52000000);
			((ImageView)findViewById(R.id.zoom_plus_iv)).setBackgroundColor(0x52000000);
		}
		MapView theMap = (MapView)findViewById(R.id.map);
		//clear all overlays
		if(theMap==null)
			return;
		// Clearing removes every overlay, including the tap overlay and the marker overlay.
		// refreshMapState must run afterwards to restore tap handling, as it does in onCreate and
		// in the mode dialog.
		theMap.getOverlays().clear();
		//re-add only one color mode
		ColorModeOverlay tileOverlay = new ColorModeOverlay(theMap.getTileProvider(), activity);	
		
		// Uses zoomLimits.getType() as the map type, so zoomLimits must already be set.
		tileOverlay.setColorMode(
				zoomLimits.getType(), 
				sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1), 
				((MapView)findViewById(R.id.map)).getZoomLevel());
		theMap.getOverlays().add(tileOverlay);
		// Redraws with mapCenter true, so a mode change does not move the map to the own position.
		Location fromLocation = new Location("gps");
		fromLocation.setLatitude(currentLat);
		fromLocation.setLongitude(currentLng);
		updateOverlays(fromLocation, 0, true);
	}
	private void bindClickListeners() {
		// The dialog opens 200 ms after the panel is hidden. A chosen mode is saved, then the map
		// is rebuilt by applyDayNightMode followed by refreshMapState.
		findViewById(R.id.day_night_mode_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
				//--------display dialog
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MapModeDialog.show(activity, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPref.edit();
								switch(msg.arg1) {
								case R.id.d1_btn:
									editor.putInt(getString(R.string.appShPref_mapColorModeID), 1);
									break;
								case R.id.d2_btn:
									editor.putInt(getString(R.string.appShPref_mapColorModeID), 2);
									break;
								case R.id.n1_btn:
									editor.putInt(getString(R.string.appShPref_mapColorModeID), 3);
									break;
								case R.id.n2_btn:
									editor.putInt(getString(R.string.appShPref_mapColorModeID), 4);
									break;
								// Returns before commit, so the saved mode stays as is and nothing
								// is rebuilt; the brightness dialog shows only if settings may be
								// written.
								case R.id.set_bright_btn:
									if(true==ensureWriteSettingsPermission(activity.getApplicationContext()))
										return true;
									updateBrightnessUi();
									findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
									return true;
								}
								// An unrecognized button also reaches here and rebuilds the map
								// with the unchanged mode.
								editor.commit();
								//refresh
								applyDayNightMode();
								refreshMapState();
								//--
								return false;
							}
						});
					}
				}, 200L);
			}
		});
		findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
				if(((LinearLayout)findViewById(R.id.map_opts_ll)).getVisibility()==View.VISIBLE)
					((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
				else
					((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.zoom_l_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapView view=(MapView)findViewById(R.id.map);

				if(view==null)
					return;
				{
					// Preset zooms are defaultZoom, +2 and +5, which is 13, 15 and 18 with the
					// default.
					view.getController().setZoom(defaultZoom);
				}
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.zoom_m_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapView view=(MapView)findViewById(R.id.map);

				if(view==null)
					return;
				{
					view.getController().setZoom(defaultZoom+2);
				}
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.zoom_h_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapView view=(MapView)findViewById(R.id.map);
				if(view==null)
					return;
				{
					view.getController().setZoom(defaultZoom+5);
				}
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.map_x2_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapView theMap = (MapView)findViewById(R.id.map);
				if(theMap==null)
					return;	
				((LinearLayout)findViewById(R.id.map_opts_ll)).setVisibility(View.GONE);
				// The scale cycles 1 → 2 → 3 → 1.
				if(markerScale==1.0f)
					markerScale=2.0f;
				else if(markerScale==2.0f)
					markerScale=3.0f;
				else
					markerScale=1.0f;
				// Scales the whole MapView, not only the markers. Markers are redrawn at the
				// matching size only when both target coordinates differ from -1.
				theMap.setScaleX(markerScale);
				theMap.setScaleY(markerScale);
				int nav_mode=0;
				nav_mode=mapMode;
				//update target marker
				if(targetLat!=-1&&targetLng!=-1)
				{
					Location targetLocation=new Location("gps");
					targetLocation.setLatitude(targetLat);
					targetLocation.setLongitude(targetLng);
					updateOverlays(targetLocation, 0, true);
					return;
				}
			}
		});
		//--------
		findViewById(R.id.share_loc_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//disable if no target
				if(targetLat==-1d&&targetLng==-1d)
					return;				  
				// Formats six decimals and turns any comma into a dot, because String.format uses
				// the default locale. For example, 52.131275177 gives "52.131275" even where the
				// locale would write "52,131275".
				final String latText=String.format("%.6f", targetLat).replace(",", ".");
				final String lngText=String.format("%.6f", targetLng).replace(",", ".");

				UiHelper.showEmailSmsDialog(activity, getString(R.string.text_SendLocationC), new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						if(msg==null)
							return false;
						// Both links embed the coordinates and zoom 14 after URL prefixes stored
						// in string resources.
						String googleMapUrl=getString(R.string.text_mapUrlPrefix_google)+latText+","+lngText+"/@"+latText+","+lngText+",14z";
						String itMapUrl=getString(R.string.text_mapUrlPrefix_osm)+latText+"&mlon="+lngText+"#map=14/"+latText+"/"+lngText;
						StringBuffer sb=new StringBuffer();
						// The SMS text starts with the location label; email puts that label in
						// the subject instead.
						if(msg.arg1==R.id.sms_btn) {
							sb.append(getString(R.string.text_LocationC)+"\n");
							}
						sb.append("\n"+getString(R.string.text_OnGoogle_mapC)+"  "+Uri.parse(googleMapUrl));								
						sb.append("\n\n"+getString(R.string.text_OnOSM_mapC)+"  "+Uri.parse(itMapUrl));
						sb.append("\n\n"+getString(R.string.app_name));
						if(msg.arg1==R.id.email_btn) {
							Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							//fill missing arguments and modifiable ones
							sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
							sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.text_LocationC));
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
							sendIntent.setType("message/rfc822");
							// The chooser opens only if some app handles message/rfc822; otherwise
							// nothing happens.
							if (sendIntent.resolveActivity(getPackageManager()) != null) {
							    startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.text_email)));
							}
						}
						else if(msg.arg1==R.id.sms_btn) {
							// Sends the same text with an empty recipient string.
							PhoneActions.sendSms(activity, "", sb.toString(), true);
						}
						return false;
					}
					
				});
				findViewById(R.id.map_opts_ll).setVisibility(View.GONE);
			}
		});
	}
	//----------------------
	private void updateBrightnessUi() {
		 // A missing mode reads as manual. In manual mode the 0–255 brightness is shown as a
		 // percentage using integer division, so 128 gives 50%. In automatic mode the label reads
		 // "Auto" with a check icon.
		 if((Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL))!=Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			    //manual mode
		    int brightness=Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
			((TextView)findViewById(R.id.br_auto_lbl)).setText((brightness*100/255)+"%");
			((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(0);
		 }
		 else {
		    ((TextView)findViewById(R.id.br_auto_lbl)).setText("Auto");
			((ImageView)findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);
		 }
	}
	
}
