package common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

/**
 * Where the app keeps its files: the shared external storage when it can still be
 * written (before Android 10, mounted, permission granted), else the app's own folder
 * (ContextCompat.getExternalFilesDirs(ctx, null)[0]).
 */
public class AppDefaults {

    // true when files go to the shared external storage
    public boolean canUseExternalStorage(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
