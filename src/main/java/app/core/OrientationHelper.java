/*
 * Pins an activity's requested orientation to whichever of the four fixed orientations the screen
 * shows right now, and later releases the pin. Display rotation is measured from the device's
 * natural orientation. It is therefore combined with the configuration's portrait/landscape flag
 * to tell natural-landscape devices from natural-portrait ones before mapping. Both methods
 * swallow any exception, leaving the orientation as it was.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

// locks the screen in the orientation it currently has
public class OrientationHelper {
    public static void lockCurrentOrientation(Activity activity) {
        try {
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Configuration config = activity.getResources().getConfiguration();
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int currentOrientation = config.orientation;
            // Rotation 0 or 180 while the configuration says landscape, or 90 or 270 while it says
            // portrait, means the natural orientation is landscape. For example, such a tablet
            // turned to ROTATION_90 reports portrait and is locked to REVERSE_PORTRAIT.
            if (((
                    rotation == Surface.ROTATION_0 ||
                    rotation == Surface.ROTATION_180) &&
                    currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    ||
                ((rotation == Surface.ROTATION_90 ||
                 rotation == Surface.ROTATION_270) &&
                    currentOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                
                // device whose natural orientation is landscape
                if (rotation == Surface.ROTATION_0) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else if(rotation == Surface.ROTATION_90) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else if(rotation == Surface.ROTATION_180) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else if(rotation == Surface.ROTATION_270) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                // On a natural-portrait device the rotation maps directly. For example, a phone at
                // ROTATION_90 shows landscape and is locked to LANDSCAPE.
                if(rotation == Surface.ROTATION_0) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if(rotation == Surface.ROTATION_90) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else if(rotation == Surface.ROTATION_180) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else if(rotation == Surface.ROTATION_270) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } catch (Exception ex) {}

    }

    public static void unlockOrientation(Activity activity) { // hands orientation control back to the system
        try {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {}
    }
}
