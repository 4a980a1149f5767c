package common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

/**
 * The app's version label and its page in the Play Store.
 */
public class PhotoRepository {

    /** Shows the installed version name of the app in the given view. */
    public void showVersion(Context context, TextView versionView) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null)
                version = info.versionName;
        } catch (Exception e) {
        }
        versionView.setText(version);
    }

    /**
     * Opens the store page of an app: the Play Store app if there is one, else the web page.
     *
     * @param packageName the app to show; empty means this app
     * @param newTask     start the store in a new task
     */
    public void openStore(Activity activity, String packageName, boolean newTask) {
        String pkg = (packageName == null || packageName.isEmpty()) ? activity.getPackageName() : packageName;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            activity.startActivity(intent);
        }
    }
}
