package capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

import app.core.UiHelper;

/**
 * Saves a picture (the drawn map screen) as a PNG file into the app's files and
 * tells the user where it went.
 */
public class ScreenshotSaver {

    /** Destination: the app's internal files folder. */
    public static final int DEST_INTERNAL = 0;
    /** Destination: the app's own pictures folder on external storage (internal when missing). */
    public static final int DEST_APP_PICTURES = 1;

    private final Activity activity;
    private int destination = DEST_INTERNAL;

    public ScreenshotSaver(Activity activity) {
        this.activity = activity;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }

    /** Folder the pictures are written to. */
    public File getFolder() {
        File dir = null;
        if (destination == DEST_APP_PICTURES) {
            dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (dir == null) {
            dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Writes the bitmap as &lt;prefix&gt;yyyyMMdd_HHmmss.png and shows the path.
     *
     * @return the written file, null when it could not be written
     */
    public File save(String prefix, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        String name = prefix + String.format(Locale.US, "%tY%tm%td_%tH%tM%tS", cal, cal, cal, cal, cal, cal) + ".png";
        File file = new File(getFolder(), name);
        OutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            saved = false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
        if (saved) {
            UiHelper.showTimedMessage(activity, activity.getString(R.string.text_file_saved) + ":\n" + file.getPath());
            return file;
        }
        file.delete();
        UiHelper.showTimedMessage(activity, activity.getString(R.string.text_file_not_saved));
        return null;
    }
}
