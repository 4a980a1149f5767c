package mapkit;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles overlay that draws the map tiles through a colour filter chosen by the
 * map colour mode (preference appShPref_mapColorModeID):
 * 1 = day, 2 = day with more contrast, 3 = night (inverted), 4 = dimmed night,
 * 5 = grey print look used for the saved map picture.
 */
public class ColorModeOverlay extends TilesOverlay {

    private int mapType = MapConfig.TYPE_MAP;
    private int colorMode = 1;
    private int zoomLevel = 0;

    public ColorModeOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
        setLoadingBackgroundColor(android.graphics.Color.TRANSPARENT);
        setLoadingLineColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * Sets the colour mode of the tiles.
     *
     * @param mapType   map type; the filter applies to the street map (1) only
     * @param colorMode 1..5, see the class comment
     * @param zoomLevel current zoom level of the map
     */
    public void setColorMode(int mapType, int colorMode, int zoomLevel) {
        this.mapType = mapType;
        this.colorMode = colorMode;
        this.zoomLevel = zoomLevel;
        setColorFilter(mapType == MapConfig.TYPE_MAP ? filterFor(colorMode) : null);
    }

    public int getColorMode() {
        return colorMode;
    }

    public int getMapType() {
        return mapType;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    static ColorFilter filterFor(int colorMode) {
        switch (colorMode) {
            case 2: {
                // more contrast
                float c = 1.3f, t = (1f - c) * 128f;
                return new ColorMatrixColorFilter(new float[]{
                        c, 0, 0, 0, t,
                        0, c, 0, 0, t,
                        0, 0, c, 0, t,
                        0, 0, 0, 1, 0});
            }
            case 3:
                return TilesOverlay.INVERT_COLORS;
            case 4: {
                // inverted and dimmed
                float s = 0.6f;
                return new ColorMatrixColorFilter(new float[]{
                        -s, 0, 0, 0, 255 * s,
                        0, -s, 0, 0, 255 * s,
                        0, 0, -s, 0, 255 * s,
                        0, 0, 0, 1, 0});
            }
            case 5: {
                // grey print look
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                return new ColorMatrixColorFilter(cm);
            }
            default:
                return null;
        }
    }
}
