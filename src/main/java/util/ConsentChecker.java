package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the consent / purchase services can be reached: 0 = no network connection, 1 = connected.
 */
public class ConsentChecker {

    public static int getStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return 0;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? 1 : 0;
    }
}
