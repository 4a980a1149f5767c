package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.ConnMonitorSrvc;
import gmin.app.reservations.hr2g.free.R;

/**
 * Keeps track of what the web calendar still lacks: the time of the last local change and of the last
 * upload, for the company data (kind 1) and for the calendar grid (kind 2). Data is pending when it
 * changed after its last upload and the web calendar exists (appCfg_webCal_subDir set).
 */
public class WebCalUpdateHelper {

	public static final int KIND_COMPANY = 1;
	public static final int KIND_GRID = 2;

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
	}

	// records a local change of the company data (kind 1) or of the calendar grid (kind 2)
	public void saveWebCalUpdateTime(Context ctx, long ts, int kind) {
		prefs(ctx).edit().putLong("wcuChg" + kind, ts).commit();
	}

	// records an upload to the web calendar of the company data (kind 1) or the calendar grid (kind 2)
	public static void saveWebCalUploadTime(Context ctx, long ts, int kind) {
		prefs(ctx).edit().putLong("wcuUp" + kind, ts).commit();
	}

	private static boolean isPending(Context ctx, int kind) {
		SharedPreferences sp = prefs(ctx);
		if (sp.getLong("wcuChg" + kind, 0) <= sp.getLong("wcuUp" + kind, 0)) return false;
		String subDir = ConfigDatabase.getConfigValue(ctx, ctx.getString(R.string.appCfg_webCal_subDir));
		return subDir != null && !subDir.trim().isEmpty();
	}

	public static boolean isCoDataWebPending(Context ctx) {
		return isPending(ctx, KIND_COMPANY);
	}

	public static boolean isGridDataWebPending(Context ctx) {
		return isPending(ctx, KIND_GRID);
	}

	// with data pending and an active web calendar, waits for the network to upload it (ConnMonitorSrvc)
	public static void startConnMonitorIfNeeded(Context ctx) {
		if (!isCoDataWebPending(ctx) && !isGridDataWebPending(ctx)) return;
		if (!SubscriptionPeriods.isWebcalActive(ctx)) return;
		Intent intent = new Intent(ctx, ConnMonitorSrvc.class);
		intent.setAction("ConnMonitorSrvc:start");
		try {
			ContextCompat.startForegroundService(ctx, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
