package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.StatFs;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import common.AppDefaults;
import common.Strings;

/**
 * The app's storage folders: free space of each storage and the folder of the map tiles.
 */
public class AppStorage {

    /** Name of the map folder (osmdroid's base folder; its tile cache is "tiles" inside it). */
    private static final String MAP_DIR_NAME = "osmdroid";

    /**
     * Free and total space of each storage the app can write to: the device's storage first,
     * then each SD card.
     *
     * @return storage label -> "free / total"
     */
    public static Map<String, String> getStorageInfo(Activity activity) {
        Map<String, String> info = new LinkedHashMap<String, String>();
        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
        int sdCards = 0;
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] == null)
                continue;
            String label;
            if (i == 0) {
                label = activity.getString(Strings.internal_storage_label);
            } else {
                sdCards++;
                label = activity.getString(Strings.external_storage_label);
                if (sdCards > 1)
                    label = label.replace(":", "") + " " + sdCards + ":";
            }
            try {
                StatFs stat = new StatFs(dirs[i].getAbsolutePath());
                info.put(label, Formatter.formatShortFileSize(activity, stat.getAvailableBytes())
                        + " / " + Formatter.formatShortFileSize(activity, stat.getTotalBytes()));
            } catch (Exception e) {
            }
        }
        return info;
    }

    /**
     * The map folder in use: osmdroid's default folder when the shared storage can be written,
     * else the "osmdroid" folder in the app's own files folder (where the map screens put it).
     *
     * @return the folder path, or "" when there is no storage
     */
    public static String getTilesPath(Activity activity) {
        if (new AppDefaults().canUseExternalStorage(activity))
            return OpenStreetMapTileProviderConstants.getBasePath().getAbsolutePath();

        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
        if (dirs == null || dirs.length == 0 || dirs[0] == null)
            return "";
        return dirs[0].getAbsolutePath() + File.separator + MAP_DIR_NAME;
    }
}
