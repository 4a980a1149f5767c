package mapkit;

import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Map settings used by the map screens: the tile source, the zoom range
 * and the map type handed to {@link ColorModeOverlay#setColorMode(int, int, int)}.
 */
public interface MapConfig {

    /** Map type of the plain street map. */
    int TYPE_MAP = 1;

    ITileSource getTileSource();

    int getMinZoomLevel();

    int getMaxZoomLevel();

    int getType();
}
