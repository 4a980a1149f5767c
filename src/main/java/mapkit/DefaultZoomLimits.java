package mapkit;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * The street map (OSM Mapnik tiles) with the zoom range of its tile source.
 */
public class DefaultZoomLimits implements MapConfig {

    private final ITileSource tileSource = TileSourceFactory.MAPNIK;

    @Override
    public ITileSource getTileSource() {
        return tileSource;
    }

    @Override
    public int getMinZoomLevel() {
        return tileSource.getMinimumZoomLevel();
    }

    @Override
    public int getMaxZoomLevel() {
        return tileSource.getMaximumZoomLevel();
    }

    @Override
    public int getType() {
        return TYPE_MAP;
    }
}
