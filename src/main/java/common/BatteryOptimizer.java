package common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Battery optimisation (Doze) helpers: reminders need the app to be left out of
 * the battery optimisation, else their alarms may come late or not at all.
 */
public class BatteryOptimizer {

    // true when the app is not battery-optimised (always true before Android 6)
    public boolean isExempt(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return true;
        return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    // opens the system list where the user turns the battery optimisation off for the app
    public void requestExemption(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception e) {
        }
    }

    // releases a held wake lock
    public void release(Context ctx, PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
        }
    }
}
