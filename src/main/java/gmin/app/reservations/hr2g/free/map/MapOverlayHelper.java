/*
 * Places tappable location markers on an osmdroid map view and formats distances and coordinates
 * for display. Both marker builders follow the same steps. Each adds a color-mode tile overlay,
 * clears the caller's index-to-row-id map and loads database rows. It then turns each located row
 * into a scaled icon item, adds one itemized overlay and, if asked, posts a camera move to the
 * given handler. The caller owns the shared map, and a tap on a marker looks up its row id there
 * by item index to open a footer for that row. A pair of -1 coordinates marks a row with no
 * location, both here and in the coordinate formatter.
 */
package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.AppointmentRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.PendingRow;
import app.core.UiHelper;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import mapkit.ColorModeOverlay;

/**
 * Builds the marker overlays shown on the map and formats distances and coordinates.
 */
public class MapOverlayHelper {
    /**
     * Adds markers for the stored user locations; the closest stored item is drawn pink.
     */
    public static void addUserLocationMarkers(final Activity context,
                                              final DatabaseHelper db,
                                              final Handler mapHandler,
                                              final MapView mapView,
                                              final DefaultResourceProxyImpl resProxy,
                                              final HashMap<Integer, Long> mMarkerDbRowIds,
                                              final float mapUpScale,
                                              final boolean zoomToAll) {
        long startTime = System.currentTimeMillis();

        {
            // Items are appended in the same order their ids go into mMarkerDbRowIds, so list
            // position i and map key i always describe the same marker.
            final ArrayList<OverlayItem> anotherOverlayItemArray = new ArrayList<OverlayItem>();
            anotherOverlayItemArray.clear();

            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // Row id of the item to highlight, read from private shared preferences; the default
            // -1 is compared against row ids like any other value.
            long addressId = sharedPref.getLong(context.getString(R.string.appShPref_map_closestItem_dbId), -1);

            // The color overlay is added before the marker overlay, so it sits earlier in the
            // overlay list and is drawn beneath the markers; each call appends new overlays and
            // removes none here.
            ColorModeOverlay colorOverlay = new ColorModeOverlay(mapView.getTileProvider(), context);
            colorOverlay.setColorMode(1, sharedPref.getInt(context.getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
            mapView.getOverlays().add(colorOverlay);

            // Cleared before the loop so keys restart at 0 and match the new overlay's item
            // indices; the map belongs to the caller, so its previous entries are lost.
            mMarkerDbRowIds.clear();

            ArrayList<PendingRow> sqlRecordsList = CustomerTable.loadLocatedUsers(context, db);

            Bitmap bmpMarkerIcon;
            double itemLatitude, itemLongitude;

            // Bounds start at the opposite extremes so the first located point sets all four;
            // latSpanE6 and lonSpanE6 end up holding the maximum latitude and longitude in E6
            // units, not a span.
            int latSpanE6 = Integer.MIN_VALUE;
            int lonSpanE6 = Integer.MIN_VALUE;
            int minLat = Integer.MAX_VALUE;
            int minLon = Integer.MAX_VALUE;
            int BitmapId = 0;

            int iCounter = 0;
            for (int k = 0; k < sqlRecordsList.size(); k++) {
                //find location to use
                itemLatitude = sqlRecordsList.get(k).getValues().getAsDouble(context.getString(R.string.tc_user_loc_lat));
                itemLongitude = sqlRecordsList.get(k).getValues().getAsDouble(context.getString(R.string.tc_user_loc_lng));

                //no location - do not add on map overlay list
                if (itemLatitude == -1 && itemLongitude == -1) {
                    continue;
                }

                long id = sqlRecordsList.get(k).getId();

                BitmapId = R.drawable.map_ic_marker3_r;
                // Only the row whose id matches the stored preference gets the pink icon; every
                // other marker stays red.
                if (addressId == id)
                    BitmapId = R.drawable.map_ic_marker3_pink;

                GeoPoint anotherOverlayItemGeoPoint = new GeoPoint(itemLatitude, itemLongitude);
                int myW;
                int myH;
                // The size tier picks the dimension resource; width is 70% of it and height the
                // full value, e.g. a 40 px dimension gives a 28 by 40 px icon. Any value other
                // than exactly 1 or 2, such as 1.5, falls to the large size.
                if (mapUpScale == 1) {
                    myW = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                    myW = (int) (myW * 0.7);
                    myH = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                } else if (mapUpScale == 2) {
                    myW = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                    myW = (int) (myW * 0.7);
                    myH = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                } else {
                    myW = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                    myW = (int) (myW * 0.7);
                    myH = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                }
                android.graphics.drawable.Drawable markerIcon;

                //resize the marker icon to the selected marker size
                bmpMarkerIcon = Bitmap.createScaledBitmap(UiHelper.drawableToBitmap(context, BitmapId), myW, myH, true);
                markerIcon = new BitmapDrawable(context.getResources(), bmpMarkerIcon);

                final OverlayItem anotherOverlayItem = new OverlayItem("a", "n", anotherOverlayItemGeoPoint);
                anotherOverlayItem.setMarker(markerIcon);
                // iCounter counts only added items, so skipped unlocated rows leave no gaps in the
                // indices.
                anotherOverlayItemArray.add(iCounter, anotherOverlayItem);
                // The database row id is stored under the item's index so the tap handler can turn
                // an index back into a row.
                mMarkerDbRowIds.put(iCounter, sqlRecordsList.get(k).getId());

                iCounter++;

                // Min and max GeoPoint values are tracked as E6 integers for the zoom step after
                // the loop.
                if (anotherOverlayItemGeoPoint.getLatitudeE6()<minLat) {minLat=anotherOverlayItemGeoPoint.getLatitudeE6();}
                if (anotherOverlayItemGeoPoint.getLatitudeE6()>latSpanE6) {latSpanE6=anotherOverlayItemGeoPoint.getLatitudeE6();}
                if (anotherOverlayItemGeoPoint.getLongitudeE6()<minLon) {minLon=anotherOverlayItemGeoPoint.getLongitudeE6();}
                if (anotherOverlayItemGeoPoint.getLongitudeE6()>lonSpanE6) {lonSpanE6=anotherOverlayItemGeoPoint.getLongitudeE6();}

            }

            // Handles gestures for every item in this overlay; both callbacks return true, so taps
            // and long presses on a marker are consumed here.
            final ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(anotherOverlayItemArray,
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemLongPress(final int index, final OverlayItem stuff) {
                            return true;
                        }

                        @Override
                        public boolean onItemSingleTapUp(final int index,
                                                         final OverlayItem stuff) {
                            // Any marker tap first hides the brightness dialog view, even when the
                            // index check below rejects the tap.
                            context.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

                            // The listener reads the shared map at tap time rather than a copy, so
                            // a later call that clears and refills it changes what taps on this
                            // overlay resolve to; an index at or past its size is ignored.
                            if (mMarkerDbRowIds == null) return true;
                            if (index >= mMarkerDbRowIds.size()) return true;

                            // Opens the footer for the tapped user's row id.
                            CustomerTable.showFooter(mMarkerDbRowIds.get(index), context, db);

                            return true;
                        }
                    }, resProxy);
            mapView.getOverlays().add(anotherItemizedIconOverlay);

            // The camera moves only when at least one marker was placed and the caller asked for
            // it; both branches post to mapHandler, so the move is queued on that handler's thread
            // after the overlays are added.
            if (mMarkerDbRowIds.size() > 0 && zoomToAll)
            {
                // With a single marker the max values equal that point, so the map is centered on
                // it with animateTo and the zoom level is left unchanged.
                if (mMarkerDbRowIds.size()==1) {
                    final int fLatSpanE6 = latSpanE6;
                    final int fLonSpanE6 = lonSpanE6;
                    mapHandler.post(new Runnable() {
                        public void run() {
                            int centerLat = 0;
                            int centerLon = 0;
                            centerLat = fLatSpanE6;
                            centerLon = fLonSpanE6;

                            GeoPoint mapZoomTo = new GeoPoint(centerLat, centerLon);

                            mapView.getController().animateTo(mapZoomTo);
                        }
                    });
                }
                else {
                    //pad the bounding box by an eighth of the span on each side
                    int latPad = (int) (((latSpanE6 - minLat) / 8.0f));
                    int lonPad = (int) (((lonSpanE6 - minLon) / 8.0f));

                    // Example: latitudes from 10,000,000 to 18,000,000 E6 give a pad of 1,000,000,
                    // so the box runs from 9,000,000 on the south side to 19,000,000 on the north
                    // side.
                    final int fLatSpanE6 = latSpanE6+latPad;
                    final int fLonSpanE6 = lonSpanE6+lonPad;
                    final int fLatSpanSouth = minLat-latPad;
                    final int fLatSpanEast = minLon-lonPad;

                    mapHandler.post(new Runnable() {
                        public void run() {
                            // Arguments are north, east, south, west; the fourth value is the
                            // padded minimum longitude, which is the west edge.
                            BoundingBoxE6 mapBB_Normal = new BoundingBoxE6(fLatSpanE6, fLonSpanE6, fLatSpanSouth, fLatSpanEast);
                            mapView.zoomToBoundingBox(mapBB_Normal, false);

                        }
                    });
                }
            } //if (mMarkerDbRowIds.size() > 0 && zoomToAll)

        }
    }

    /**
     * Adds reservation markers for the selected day.
     *
     * @param context          activity.
     * @param db               database helper.
     * @param mapHandler       handler used to run UI zoom operations.
     * @param mapView          OSM map view.
     * @param resProxy         default resource proxy.
     * @param mMarkerDbRowIds  map from marker index to reservation id.
     * @param appSelectedReservationId  time in millis of the day whose reservations are shown.
     * @param mapUpScale       marker size: 1 small, 2 medium, anything else large.
     * @param zoomToAll        true to fit all markers on screen.
     */
    public static void addReservationMarkers(
            final Activity context,
            final DatabaseHelper db,
            final Handler mapHandler,
            final MapView mapView,
            final DefaultResourceProxyImpl resProxy,
            final HashMap<Integer, Long> mMarkerDbRowIds,
            final long appSelectedReservationId,
            final float mapUpScale,
            final boolean zoomToAll) {

        long startTime = System.currentTimeMillis();

        // One Calendar in the default time zone is reused for today's bounds, the selected day and
        // each record's date check below.
        Calendar mSelectedDaysCal = Calendar.getInstance();
        long mSelectedDaysCal_StartOfDay = mSelectedDaysCal.getTimeInMillis();
        int YearSelectedOnCalendarUi = mSelectedDaysCal.get(Calendar.YEAR);
        int MonthSelectedOnCalendarUi = mSelectedDaysCal.get(Calendar.MONTH);
        int DaySelectedOnCalendarUi = mSelectedDaysCal.get(Calendar.DAY_OF_MONTH);
        mSelectedDaysCal.get(Calendar.HOUR_OF_DAY);
        mSelectedDaysCal.get(Calendar.MINUTE);
        // Today's bounds are built from the current time as 00:00:01 and 23:59:01.
        mSelectedDaysCal.set(Calendar.SECOND, 1);
        mSelectedDaysCal.set(Calendar.MINUTE, 0);
        mSelectedDaysCal.set(Calendar.HOUR_OF_DAY, 0);
        mSelectedDaysCal_StartOfDay = mSelectedDaysCal.getTimeInMillis();
        mSelectedDaysCal.set(Calendar.SECOND, 1);
        mSelectedDaysCal.set(Calendar.MINUTE, 59);
        mSelectedDaysCal.set(Calendar.HOUR_OF_DAY, 23);
        long mSelectedDaysCal_EndOfDay = mSelectedDaysCal.getTimeInMillis();

        mSelectedDaysCal.set(Calendar.SECOND, 1);
        mSelectedDaysCal.set(Calendar.MINUTE, 0);
        // setTimeInMillis replaces every field set above, so the selected year, month and day come
        // only from appSelectedReservationId, read in the default time zone.
        mSelectedDaysCal.setTimeInMillis(appSelectedReservationId);
        final int YearSelected = mSelectedDaysCal.get(Calendar.YEAR);
        final int MonthSelected = mSelectedDaysCal.get(Calendar.MONTH);
        final int DaySelected = mSelectedDaysCal.get(Calendar.DAY_OF_MONTH);

        // Clearing the footer is queued on the handler rather than run inline, so it runs on that
        // handler's thread.
        mapHandler.post(new Runnable() {
            public void run() {
                AppointmentRepository.clearFooter(context);
            }
        });

        {

            {
                final ArrayList<OverlayItem> anotherOverlayItemArray = new ArrayList<OverlayItem>();
                anotherOverlayItemArray.clear();

                ColorModeOverlay colorOverlay = new ColorModeOverlay(mapView.getTileProvider(), context);
                SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                colorOverlay.setColorMode(1, sharedPref.getInt(context.getString(R.string.appShPref_mapColorModeID), 1), mapView.getZoomLevel());
                mapView.getOverlays().add(colorOverlay);

                mMarkerDbRowIds.clear();
                int iCounter = 0;

                // Rows are requested for the selected day; each one is still checked against its
                // own date fields further down.
                ArrayList<PendingRow> sqlRecordsList = AppointmentRepository.getAppointmentsForDay(
                        YearSelected, MonthSelected, DaySelected,
                        context, db);

                Bitmap bmpMarkerIcon;
                double itemLatitude, itemLongitude;

                int latSpanE6 = Integer.MIN_VALUE;
                int lonSpanE6 = Integer.MIN_VALUE;
                int minLat = Integer.MAX_VALUE;
                int minLon = Integer.MAX_VALUE;

                int BitmapId = 0;
                int k = 0;
                for (k = 0; k < sqlRecordsList.size(); k++) {
                    //only reservations in the OK state get a marker
                    if (sqlRecordsList.get(k).getValues().getAsInteger(context.getString(R.string.tc_rsv_state)) == context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))
                    {
                        //find location to use
                        itemLatitude = sqlRecordsList.get(k).getValues().getAsDouble(context.getString(R.string.tc_rsv_loc_lat));
                        itemLongitude = sqlRecordsList.get(k).getValues().getAsDouble(context.getString(R.string.tc_rsv_loc_lng));

                        //BUT if there is no address on appointment but user on appointment has address use user address
                        if (itemLatitude == -1 && itemLongitude == -1) {
                            String contactsListStr = sqlRecordsList.get(k).getValues().getAsString(context.getString(R.string.tc_rsv_persons_list));
                            ArrayList<Long> usersList =  AppointmentRepository.parseIdList(contactsListStr);
                            ContentValues rec;
                            for (Long userId : usersList) {
                                rec = CustomerTable.loadUserValues(userId, context, db);
                                if (rec != null) {
                                    if (rec.size() != 0) {
                                        itemLatitude = rec.getAsDouble(context.getString(R.string.tc_user_loc_lat));
                                        itemLongitude = rec.getAsDouble(context.getString(R.string.tc_user_loc_lng));
                                        if (itemLatitude != -1 || itemLongitude != -1)
                                            break;
                                    }
                                }
                            }
                        }

                        //no location - do not add on map overlay list
                        if (itemLatitude == -1 && itemLongitude == -1) {
                            continue;
                        }

                        long id = sqlRecordsList.get(k).getId();

                        // Record fields are written into the lenient Calendar and read back. The
                        // stored month is therefore taken as zero-based, and out-of-range values
                        // roll over. A stored day past the month's end normalizes into the next
                        // month and then fails the match with the selected day.
                        mSelectedDaysCal.set(Calendar.YEAR, sqlRecordsList.get(k).getValues().getAsInteger(context.getString(R.string.tc_rsv_year)));
                        mSelectedDaysCal.set(Calendar.MONTH, sqlRecordsList.get(k).getValues().getAsInteger(context.getString(R.string.tc_rsv_month)));
                        mSelectedDaysCal.set(Calendar.DAY_OF_MONTH, sqlRecordsList.get(k).getValues().getAsInteger(context.getString(R.string.tc_rsv_day)));
                        mSelectedDaysCal.set(Calendar.HOUR_OF_DAY, sqlRecordsList.get(k).getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)));
                        mSelectedDaysCal.set(Calendar.MINUTE, sqlRecordsList.get(k).getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)));

                        // Only records whose normalized date equals the selected year, month and
                        // day go on; the empty branch keeps them and the else branch skips the
                        // rest.
                        if (YearSelected == mSelectedDaysCal.get(Calendar.YEAR) && MonthSelected == mSelectedDaysCal.get(Calendar.MONTH) && DaySelected == mSelectedDaysCal.get(Calendar.DAY_OF_MONTH)) {
                        } else {
                            continue;
                        }

                        // Reservation markers always use the red icon; no row is highlighted in
                        // this builder.
                        BitmapId = R.drawable.map_ic_marker3_r;

                        GeoPoint anotherOverlayItemGeoPoint = new GeoPoint(itemLatitude, itemLongitude);
                        int myW;
                        int myH;


                        // Same size tiers as the user markers: width is 70% of the dimension and
                        // height the full value.
                        if (mapUpScale == 1) {
                            myW = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                            myW = (int) (myW * 0.7);
                            myH = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size);
                        } else if (mapUpScale == 2) {
                            myW = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                            myW = (int) (myW * 0.7);
                            myH = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                        } else {
                            myW = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                            myW = (int) (myW * 0.7);
                            myH = context.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                        }

                        android.graphics.drawable.Drawable markerIcon;

                        //resize the marker icon to the selected marker size
                        bmpMarkerIcon = Bitmap.createScaledBitmap(UiHelper.drawableToBitmap(context, BitmapId), myW, myH, true);



                        markerIcon = new BitmapDrawable(context.getResources(), bmpMarkerIcon);


                        final OverlayItem anotherOverlayItem = new OverlayItem("a", "n", anotherOverlayItemGeoPoint);
                        anotherOverlayItem.setMarker(markerIcon);
                        // As with user markers, the list position and the map key share iCounter,
                        // which counts only reservations that passed every check.
                        anotherOverlayItemArray.add(iCounter, anotherOverlayItem);
                        mMarkerDbRowIds.put(iCounter, id);
                        iCounter++;

                        if (anotherOverlayItemGeoPoint.getLatitudeE6()<minLat) {minLat=anotherOverlayItemGeoPoint.getLatitudeE6();}
                        if (anotherOverlayItemGeoPoint.getLatitudeE6()>latSpanE6) {latSpanE6=anotherOverlayItemGeoPoint.getLatitudeE6();}
                        if (anotherOverlayItemGeoPoint.getLongitudeE6()<minLon) {minLon=anotherOverlayItemGeoPoint.getLongitudeE6();}
                        if (anotherOverlayItemGeoPoint.getLongitudeE6()>lonSpanE6) {lonSpanE6=anotherOverlayItemGeoPoint.getLongitudeE6();}

                    }
                }

                final ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(anotherOverlayItemArray,
                        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                            @Override
                            public boolean onItemLongPress(final int index, final OverlayItem stuff) {
                                return true;
                            }

                            @Override
                            public boolean onItemSingleTapUp(final int index,
                                                             final OverlayItem stuff) {
                                // Any marker tap first hides the brightness dialog, then the index
                                // is checked against the shared map as read at tap time.
                                context.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

                                if (mMarkerDbRowIds == null) return true;
                                if (index >= mMarkerDbRowIds.size()) return true;

                                // Fills the footer for the tapped reservation's row id; the false
                                // flag is passed through to fillFooter unchanged.
                                AppointmentRepository.fillFooter(mMarkerDbRowIds.get(index), context, db, false);
                                return true;
                            }
                        }, resProxy);
                mapView.getOverlays().add(anotherItemizedIconOverlay);

                if (mMarkerDbRowIds.size() > 0 && zoomToAll)
                {
                    // A single reservation marker is centered with animateTo, leaving the zoom
                    // level as it is.
                    if (mMarkerDbRowIds.size()==1) {
                        final int fLatSpanE6 = latSpanE6;
                        final int fLonSpanE6 = lonSpanE6;
                        mapHandler.post(new Runnable() {
                            public void run() {
                                int centerLat = 0;
                                int centerLon = 0;
                                centerLat = fLatSpanE6;
                                centerLon = fLonSpanE6;

                                GeoPoint mapZoomTo = new GeoPoint(centerLat, centerLon);

                                mapView.getController().animateTo(mapZoomTo);
                            }
                        });
                    }
                    else {
                        //pad the bounding box by an eighth of the span on each side
                        int latPad = (int) (((latSpanE6 - minLat) / 8.0f));
                        int lonPad = (int) (((lonSpanE6 - minLon) / 8.0f));

                        // Same eighth padding as for user markers, e.g. longitudes from 20,000,000
                        // to 24,000,000 E6 give a pad of 500,000 and a box from 19,500,000 west to
                        // 24,500,000 east.
                        final int fLatSpanE6 = latSpanE6+latPad;
                        final int fLonSpanE6 = lonSpanE6+lonPad;
                        final int fLatSpanSouth = minLat-latPad;
                        final int fLatSpanEast = minLon-lonPad;

                        mapHandler.post(new Runnable() {
                            public void run() {
                                // Arguments are north, east, south, west, with the padded minimum
                                // longitude as the west edge.
                                BoundingBoxE6 mapBB_Normal = new BoundingBoxE6(fLatSpanE6, fLonSpanE6, fLatSpanSouth, fLatSpanEast);
                                mapView.zoomToBoundingBox(mapBB_Normal, false);

                            }
                        });
                    }
                } //if (mMarkerDbRowIds.size() > 0 && zoomToAll)

            }
        }
    }

    /**
     * Converts a numeric distance in meters into a pair containing the rounded value
     * and the unit name.
     *
     * @param meters                        distance in meters (regardless of the user setting)
     * @param settingAppUnitMetricOrMiles   0 for metric units, any other value for yards / miles
     *
     * @return array of [numericValue, unitName]
     */
    public static String[] formatDistance(double meters, int settingAppUnitMetricOrMiles) {
        String numericValue;
        String unitName;
        // A setting of 0 selects metres and kilometres; every other value selects yards and miles.
        if (settingAppUnitMetricOrMiles == 0) {
            if (meters < 1000) {
                // Below 1000 m the value is truncated down to whole tens, e.g. 987.6 m gives 98,
                // then 980, returned as "980" and "m".
                int tenMetersLeastCount = (int)(meters / 10);
                tenMetersLeastCount *= 10;
                meters = (double)tenMetersLeastCount;
                numericValue = String.format("%d", (int)meters);
                unitName = "m";
            } else {
                double kilo = meters / 1000d;
                // Whole kilometres print without decimals and others with one, e.g. 2000 m gives
                // "2" and 1500 m gives "1.5". A small fraction such as 2049 m still takes the
                // one-decimal branch and prints "2.0". Formatting uses the default locale, so the
                // decimal separator can be a comma.
                if (kilo % 1 > 0) {
                    numericValue = String.format("%.1f", kilo);
                } else {
                    numericValue = String.format("%d", (int)kilo);
                }
                unitName = "k" + "m";
            }
        } else {
            // The switch to miles happens at 1610 m while the conversion below divides by 1609, so
            // 1610 m shows as "1.0" and "mi".
            if (meters < 1610) { //1610 meter = 1 mile
                // Metres become yards at 0.9144 m per yard and are truncated to tens, e.g. 1000 m
                // is 1093.6 yd, giving 109, then 1090.
                int tenYardsLeastCount = (int)(meters / 0.9144d / 10);
                tenYardsLeastCount *= 10;
                int yards = tenYardsLeastCount;
                numericValue = String.format("%d", (int)yards);
                unitName = "yd";
            } else {
                // Same whole-or-one-decimal rule as for kilometres, also in the default locale.
                double miles = meters / 1609d;
                if (miles % 1 > 0) {
                    numericValue = String.format("%.1f", miles);
                } else {
                    numericValue = String.format("%d", (int)miles);
                }
                unitName = "mi";
            }
        }

        // Index 0 holds the number text and index 1 the unit name.
        return new String[] { numericValue, unitName };
    }

    static int distanceInMeters(Activity context, Location locationA, Location locationB) {
        // distanceTo returns a float in metres; the cast drops the fraction, so 152.9 m becomes
        // 152.
        double distance = locationA.distanceTo(locationB);

        return (int) distance; //in meters
    }

    public static String formatCoordinates(double lat, double lon) {
        // The (-1, -1) pair is the no-location value used by the marker builders, and it yields an
        // empty string instead of a coordinate line.
        if (lat == -1.0 && lon == -1.0) {
            return "";
        }

        // Each coordinate is printed with five decimals in the default locale, with two spaces
        // between them.
        return "GPS: " + String.format("%.5f", lat) + "  " + String.format("%.5f", lon);
    }

}
