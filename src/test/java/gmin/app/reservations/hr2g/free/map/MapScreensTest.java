/*
 * Robolectric tests of the app's osmdroid map screens: the day map of appointments, the customers
 * map that tracks the customer nearest to a simulated GPS fix, and the location screen that
 * returns a picked or cleared point through shared preferences. They also cover the distance and
 * coordinate formatters and the saved colour mode. Before each test the main activity starts and
 * the network is switched off. Screens are driven by clicks and raw touches, and frame must follow
 * each step that moves or redraws the map, because markers, centring and projections are read only
 * after a looper run and one draw. ZoomButtonsShadow stands in for the zoom controller osmdroid
 * creates.
 */
package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.CustomersActivity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TestApp;
import mapkit.ColorModeOverlay;

/** Job M1: the day's appointments, the customers and one location on the OSM map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class MapScreensTest {
    /**
     * The application context, shared by database, preference and system-service calls across all
     * tests.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private CsAppMl21Activity main;

    @Before
    public void start() throws Exception {
        main = TestApp.startMain().get();
        // No network here: osmdroid then draws the map without tiles and asks no tile server.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void dayMapShowsTheDaysAppointmentsAndOpensOneFromItsMarker() {
        MapMainOSMAct map = openDayMap();
        map.findViewById(R.id.date_arr_right).performClick(); // tomorrow: every sample appointment is still ahead
        frame(map);
        // The values of itemIds must equal the set of confirmed appointment ids one day ahead,
        // with no other day's rows and no unconfirmed ones.
        assertEquals(appointmentIds(1), new HashSet<>(map.itemIds.values()));

        MapView mv = map.findViewById(R.id.map);
        // The first marker's geo point is turned into screen pixels through the map's current
        // projection, which frame has brought up to date.
        Point marker = mv.getProjection().toPixels(markers(mv).getItem(0).getPoint(), null);
        tap(map, mv, marker.x, marker.y - 3); // markers stand on their point
        // Hitting the marker shows the footer bar. footerC opens a menu whose edit entry starts
        // AddAppointmentActivity.
        assertEquals(View.VISIBLE, map.findViewById(R.id.listview_footerA).getVisibility());
        map.findViewById(R.id.listview_footerC).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_edit).performClick();
        Intent edit = shadowOf(map).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), edit.getComponent().getClassName());
        // The test expects the value stored under key 0 of itemIds to belong to the first marker,
        // the one tapped above.
        assertEquals(map.itemIds.get(0), edit.getSerializableExtra("appointment_db_id"));
    }

    @Test
    public void customersMapFindsTheClosestCustomerToMyPosition() {
        // Tracking is switched on in the config and the GPS provider is enabled before the map
        // opens. lastKnown is read first, to check that it survives a start with no fix.
        ConfigDatabase.setConfigValue(ctx, ctx.getString(R.string.appCfg_trackMyLocation), "1");
        String lastKnown = ConfigDatabase.getConfigValue(ctx, ctx.getString(R.string.appCfg_lastKnownLocation));
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_customers).performClick();
        TestApp.idle();
        CustomersActivity customers = TestApp.startNext(main, CustomersActivity.class).get();
        customers.findViewById(R.id.map_btn).performClick();
        MapCustomersOSMAct map = TestApp.startNext(customers, MapCustomersOSMAct.class).get();
        frame(map);
        // itemIdMap holds one entry per customer marker, seven with the sample data.
        assertEquals(7, map.itemIdMap.size());
        // tracking on, no fix yet: the last known position is kept (not "-1.0,-1.0")
        assertEquals(lastKnown, ConfigDatabase.getConfigValue(ctx, ctx.getString(R.string.appCfg_lastKnownLocation)));

        // Customer marker 3 is the target. The fix is placed 0.005° north of it; since one degree
        // of latitude is about 111.2 km, that is about 556 m.
        long id = map.itemIdMap.get(3);
        ContentValues c = app.core.CustomerTable.loadUserValues(id, ctx, new DatabaseHelper(ctx));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(c.getAsDouble(ctx.getString(R.string.tc_user_loc_lat)) + 0.005); // ~556 m north
        fix.setLongitude(c.getAsDouble(ctx.getString(R.string.tc_user_loc_lng)));
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        frame(map);
        // The map stores the nearest customer's id in preferences and shows the distance. 556 m
        // appears as 550, because metres are cut down to tens, as formatDistance(999, 0) giving
        // 990 also shows.
        assertEquals(id, prefs().getLong(ctx.getString(R.string.appShPref_map_closestItem_dbId), -1));
        assertEquals(View.VISIBLE, map.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        assertEquals("550", ((TextView) map.findViewById(R.id.targetDistance_tv)).getText().toString());
        assertEquals("m", ((TextView) map.findViewById(R.id.distanceUnit_tv)).getText().toString());
    }

    @Test
    public void locationScreenHandsThePickedOrClearedPointBack() {
        // AddAppointmentActivity's intent for an appointment without a location: pick mode starts at once
        MapItemLocationAct pick = openLocation(0, -1, -1);
        MapView mv = pick.findViewById(R.id.map);
        // The geo point under a third of the width and height is read before the tap, from the
        // same projection the tap will hit.
        GeoPoint tapped = (GeoPoint) mv.getProjection().fromPixels(mv.getWidth() / 3, mv.getHeight() / 3);
        tap(pick, mv, mv.getWidth() / 3, mv.getHeight() / 3);
        // OK returns RESULT_OK and writes the tapped point as floats, hence the 1e-4 tolerance.
        pick.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(tapped.getLatitude(), prefs().getFloat(ctx.getString(R.string.appShPref_retValGpsLat), -1), 1e-4);
        assertEquals(tapped.getLongitude(), prefs().getFloat(ctx.getString(R.string.appShPref_retValGpsLng), -1), 1e-4);

        // CreateUserActivity's intent for a customer with a location: delete, confirm → -1,-1
        prefs().edit().putFloat(ctx.getString(R.string.appShPref_retValCuGpsLat), 52.5f).commit();
        // The customer latitude is preset to 52.5, so reading -1 afterwards proves the screen
        // wrote it; a missing key would read the default 0 and also fail.
        MapItemLocationAct clear = openLocation(1, 52.5, 13.4);
        // Delete asks for confirmation. After OK both customer keys hold -1, the same pair that
        // formatCoordinates renders as an empty string.
        clear.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(clear).getResultCode());
        assertEquals(-1f, prefs().getFloat(ctx.getString(R.string.appShPref_retValCuGpsLat), 0), 0);
        assertEquals(-1f, prefs().getFloat(ctx.getString(R.string.appShPref_retValCuGpsLng), 0), 0);
    }

    @Test
    public void dayMapZoomsToFitAllMarkersOrCentresTheOnlyOne() {
        MapMainOSMAct map = openDayMap();
        map.findViewById(R.id.date_arr_right).performClick();
        frame(map);
        MapView mv = map.findViewById(R.id.map);
        ItemizedIconOverlay<OverlayItem> all = markers(mv);
        // The bounds start at the opposite extremes, so the first marker sets all four.
        double n = -90, s = 90, e = -180, w = 180;
        for (int i = 0; i < all.size(); i++) {
            GeoPoint p = (GeoPoint) all.getItem(i).getPoint();
            n = Math.max(n, p.getLatitude()); s = Math.min(s, p.getLatitude());
            e = Math.max(e, p.getLongitude()); w = Math.min(w, p.getLongitude());
            Point px = mv.getProjection().toPixels(p, null);
            assertTrue("marker on screen", px.x >= 0 && px.x < mv.getWidth() && px.y >= 0 && px.y < mv.getHeight());
        }
        // A span over 0.1° keeps the check meaningful; the centre must then be the box's midpoint
        // within 0.02°.
        assertTrue("span of several markers", n - s > 0.1);
        assertEquals((n + s) / 2, mv.getMapCenter().getLatitude(), 0.02);
        assertEquals((e + w) / 2, mv.getMapCenter().getLongitude(), 0.02);

        // the day after: one appointment left, with its own location (used before its customers')
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        // The ids are sorted ascending. The lowest gets its own location, and the delete removes
        // every appointment row whose id is above it and up to the highest, which leaves that day
        // with one confirmed appointment.
        long[] ids = appointmentIds(2).stream().mapToLong(Long::longValue).sorted().toArray();
        ContentValues own = new ContentValues();
        own.put(ctx.getString(R.string.tc_rsv_loc_lat), 52.3);
        own.put(ctx.getString(R.string.tc_rsv_loc_lng), 13.5);
        db.update(ctx.getString(R.string.db_tbl_appointment), own, "_id=" + ids[0], null);
        db.delete(ctx.getString(R.string.db_tbl_appointment), "_id>" + ids[0] + " AND _id<=" + ids[ids.length - 1], null);
        // A second right arrow moves the map from tomorrow to the day after.
        map.findViewById(R.id.date_arr_right).performClick();
        frame(map);
        assertEquals(1, markers(mv).size());
        // The single marker is centred on the appointment's own 52.3, 13.5 rather than on its
        // customers' positions.
        assertEquals(52.3, mv.getMapCenter().getLatitude(), 0.01);
        assertEquals(13.5, mv.getMapCenter().getLongitude(), 0.01);
    }

    @Test
    public void distanceAndCoordinatesAreFormattedInBothUnits() {
        // In metric, 999 m shows as 990 because it is cut to tens, 1500 m shows as 1.5 km, and
        // 2000 m shows as 2 with no decimal. In imperial, 1000 m is 1093.6 yd and shows as 1090.
        // 2413.5 m is 1.4997 mi and 3218 m is 1.9996 mi; they show as 1.5 and 2, so miles are
        // rounded, not cut.
        assertArrayEquals(new String[]{"990", "m"}, MapOverlayHelper.formatDistance(999, 0));
        assertArrayEquals(new String[]{"1.5", "km"}, MapOverlayHelper.formatDistance(1500, 0));
        assertArrayEquals(new String[]{"2", "km"}, MapOverlayHelper.formatDistance(2000, 0));
        assertArrayEquals(new String[]{"1090", "yd"}, MapOverlayHelper.formatDistance(1000, 1));
        assertArrayEquals(new String[]{"1.5", "mi"}, MapOverlayHelper.formatDistance(2413.5, 1));
        assertArrayEquals(new String[]{"2", "mi"}, MapOverlayHelper.formatDistance(3218, 1));
        // Coordinates get five decimals, so 52.123456 rounds to 52.12346, and the two numbers are
        // two spaces apart. The pair -1, -1 gives an empty string.
        assertEquals("GPS: 52.12346  13.50000", MapOverlayHelper.formatCoordinates(52.123456, 13.5));
        assertEquals("", MapOverlayHelper.formatCoordinates(-1, -1));
    }

    @Test
    public void colourModeIsSavedForEveryMapAndThePictureUsesThePrintLook() {
        MapMainOSMAct map = openDayMap();
        map.findViewById(R.id.day_night_mode_btn).performClick();
        frame(map);
        ShadowDialog.getLatestDialog().findViewById(R.id.n1_btn).performClick();
        TestApp.idle();
        // The n1 button stores mode 3 (the read defaults to 1), and the one-element set means
        // every ColorModeOverlay on the map reports 3.
        assertEquals(3, prefs().getInt(ctx.getString(R.string.appShPref_mapColorModeID), 1));
        MapView mv = map.findViewById(R.id.map);
        assertEquals(Set.of(3), colourModes(mv));

        // Sharing draws the map into a picture. The overlays switch to mode 5, and exactly one
        // file with the map prefix lands in the app's pictures folder.
        map.findViewById(R.id.share_loc_btn).performClick();
        assertEquals(Set.of(5), colourModes(mv));
        String[] saved = map.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith(ctx.getString(R.string.text_AppointmentsMap_filePrefix)));

        MapItemLocationAct next = openLocation(-1, 52.5, 13.4);
        // A location screen opened later in view mode reads the saved mode 3.
        assertEquals(Set.of(3), colourModes(next.findViewById(R.id.map)));
    }

    // --- the app's own paths and the host's frames

    private MapMainOSMAct openDayMap() {
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        // The top spare button opens a dialog whose app_opt_mapView entry starts the day map,
        // which TestApp.startNext then builds.
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_mapView).performClick();
        TestApp.idle();
        return TestApp.startNext(main, MapMainOSMAct.class).get();
    }

    /** The intent AddAppointmentActivity (l4 = 0) or CreateUserActivity (l4 = 1) sends; -1: view mode. */
    private MapItemLocationAct openLocation(int l4, double lat, double lng) {
        Intent i = new Intent(ctx, MapItemLocationAct.class).putExtra("lat", lat).putExtra("lng", lng);
        if (l4 >= 0) i.putExtra("l4", l4).putExtra("ee", 123).putExtra("lt", "");
        MapItemLocationAct a = Robolectric.buildActivity(MapItemLocationAct.class, i).setup().get();
        // frame runs before returning, so the map has its size and projection when a test reads
        // pixels from it.
        frame(a);
        return a;
    }

    private SharedPreferences prefs() {
        // The package-named preferences file, where the map screens keep their return values, the
        // colour mode and the closest item.
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Ids of the confirmed appointments `days` days from today. */
    private Set<Long> appointmentIds(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        Set<Long> ids = new HashSet<>();
        // Rows are matched on the year, month and day columns and on the OK state;
        // try-with-resources closes the cursor.
        try (Cursor cur = new DatabaseHelper(ctx).getReadableDatabase().query(ctx.getString(R.string.db_tbl_appointment),
                new String[]{"_id"}, ctx.getString(R.string.tc_rsv_year) + "=? AND " + ctx.getString(R.string.tc_rsv_month)
                        + "=? AND " + ctx.getString(R.string.tc_rsv_day) + "=? AND " + ctx.getString(R.string.tc_rsv_state) + "=?",
                new String[]{"" + c.get(Calendar.YEAR), "" + c.get(Calendar.MONTH), "" + c.get(Calendar.DAY_OF_MONTH),
                        "" + ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)}, null, null, null)) {
            while (cur.moveToNext()) ids.add(cur.getLong(0));
        }
        return ids;
    }

    /** The overlay of the appointment / customer markers (the last non-empty one of the map). */
    @SuppressWarnings("unchecked")
    private static ItemizedIconOverlay<OverlayItem> markers(MapView mv) {
        // Overlays are scanned in order and the last non-empty one is kept. With no markers the
        // method returns null, and the caller's size or getItem then throws.
        ItemizedIconOverlay<OverlayItem> found = null;
        for (Overlay o : mv.getOverlays())
            if (o instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) o).size() > 0) found = (ItemizedIconOverlay<OverlayItem>) o;
        return found;
    }

    private static Set<Integer> colourModes(MapView mv) {
        Set<Integer> modes = new HashSet<>();
        // A set, so a single element means every colour-mode overlay agrees.
        for (Overlay o : mv.getOverlays()) if (o instanceof ColorModeOverlay) modes.add(((ColorModeOverlay) o).getColorMode());
        return modes;
    }

    /** Lets a second pass and draws the screen once, as the device does (map scrolls end, markers get bounds). */
    private static void frame(Activity a) {
        // One second of looper time runs delayed posts such as scroll animations. The decor view
        // then draws into a bitmap of its own size. That needs the window already laid out, as
        // setup does, because a zero-sized bitmap is rejected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        TestApp.idle();
    }

    /** A finger tap on the map at the given pixel. */
    private static void tap(Activity a, MapView mv, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at the same pixel, well under the long-press timeout, so
        // the map sees a single tap. Times come from uptimeMillis, as real events do.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frame(a);
    }
}
