/*
 * Runs web-calendar uploads on the IntentService worker thread, one intent at a time.
 * onHandleIntent first puts the service in the foreground, then run checks the action, the
 * network, the web-calendar period and the stored account folder and password before sending
 * anything. Each request is built from the account parameters plus action-specific ones, all
 * encoded through one StringEncoder with the same ms prefix, and request reports success only on
 * an "OK" answer. After each accepted upload, the upload time of that kind is stored through
 * WebCalUpdateHelper. buildGrid reads the config and the servant and appointment tables into the
 * line-based grid text.
 */
package gmin.app.reservations.hr2g.free.webcal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import app.core.SubscriptionPeriods;
import app.core.WebCalUpdateHelper;

import codec.StringEncoder;

/**
 * Uploads to the web calendar: action "GDA" the company data and the calendar grid, "GDC" the company data,
 * "GDG" the grid; "CCD" deletes the calendar's data on the server. With int extra "lbr"=1 the result is
 * broadcast locally as <package>.upst, int "rc": 0 done, 101 not sent (no network, no web calendar account,
 * no active web-calendar period), 102 the server did not accept it.
 *
 * Requests to <webCal_server>/bin/ (each value encoded by StringEncoder as "<ms> <value>"; aatk, at,
 * cosd = server folder, cop = md5 of the password, as SrvcChgPass sends them); the server answers "OK" when done:
 * - upc.php: con, cod, cot, coe, cla, clo = company name, description, phone, e-mail, latitude, longitude;
 * - upg.php: POST body = the grid, encoded the same way (lines "cfg;slot;from;to;days", "srv;id;name", "apt;y-m-d;h:m;minutes;servantId"
 *   for the confirmed appointments of the next GRID_DAYS days);
 * - ccd.php: deletes the web calendar: its folder, company data and grid.
 */
public class SrvcWebCal extends IntentService {

	/**
	 * The grid covers today plus the next 30 days: appointments from today's midnight up to, but
	 * not including, midnight 31 days later.
	 */
	private static final int GRID_DAYS = 31;

	/**
	 * IntentService uses this string as the name of its worker thread.
	 */
	public SrvcWebCal() {
		super("XHWCS");
	}

	// starts an upload ("GDC" company data, "GDG" grid) without a reply
	public static void startUpdate(Context ctx, String action) {
		Intent intent = new Intent(ctx, SrvcWebCal.class);
		intent.setAction(action);
		// From API 26 a background start must go through startForegroundService, and the service
		// must then call startForeground, which showForegroundNotification does on those versions.
		if (Build.VERSION.SDK_INT < 26)
			ctx.startService(intent);
		else
			ContextCompat.startForegroundService(ctx, intent);
	}

	private boolean isNetworkAvailable() {
		// A missing connectivity service counts as no network.
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	private static String md5(String text) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuilder ret = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, giving a 32-character string.
			for (byte b : array) ret.append(String.format("%02x", b & 0xFF));
			return ret.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
		}
		// Returned only if the platform has no MD5; the password then goes out as an empty hash.
		return "";
	}

	// app type from the package name: ".hr2g.free" -> "hr2g"
	private static String appType(Context ctx) {
		// A package without the ".free" suffix just yields its last name segment.
		String pkg = ctx.getPackageName();
		if (pkg.endsWith(".free")) pkg = pkg.substring(0, pkg.length() - 5);
		return pkg.substring(pkg.lastIndexOf('.') + 1);
	}

	private String cfg(int keyRes) {
		// Missing settings become "" and values are trimmed, so callers test only for emptiness.
		String v = ConfigDatabase.getConfigValue(getApplicationContext(), getString(keyRes));
		return v == null ? "" : v.trim();
	}

	private void sendResult(int rc) {
		// A local broadcast reaches receivers registered within this app only.
		Intent i = new Intent(getApplicationContext().getPackageName() + ".upst");
		i.putExtra("rc", rc);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}

	private String param(StringEncoder enc, long ms, String name, String value) {
		// Every value is prefixed with the same ms and a space before encoding; the encoded text
		// is then made URL-safe.
		return name + "=" + StringEncoder.toUrlParam(enc.encode(ms + " " + value));
	}

	// the account part of every request
	private String accountQuery(StringEncoder enc, long ms, String subDir, String pass) {
		return param(enc, ms, "aatk", "YOUR_ACCESS_TOKEN")
				+ "&" + param(enc, ms, "at", appType(getApplicationContext()))
				+ "&" + param(enc, ms, "cosd", subDir)
				+ "&" + param(enc, ms, "cop", md5(pass));
	}

	// sends the request; true when the server answers "OK"
	private boolean request(String endpointQuery, String postBody) {
		HttpURLConnection conn = null;
		try {
			// The endpoint and its query are appended to the configured server's "/bin/" path.
			conn = (HttpURLConnection) new URL(getString(R.string.webCal_server) + "/bin/" + endpointQuery).openConnection();
			// Limits the wait to 15 s to connect and 30 s per read, so a stalled server cannot
			// hold the worker thread.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// A body turns the call into a UTF-8 text POST; without one the connection uses its
			// default GET.
			if (postBody != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(postBody.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 counts as not accepted, without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			InputStream in = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf8"));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) response.append(line);
			reader.close();
			// Response lines are joined without separators and trimmed, so "OK" followed by a
			// newline still matches.
			return response.toString().trim().equals("OK");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private boolean sendCompanyData(StringEncoder enc, long ms, String subDir, String pass) {
		// Adds the six company fields to the account parameters, each taken from config.
		String query = "upc.php?" + accountQuery(enc, ms, subDir, pass)
				+ "&" + param(enc, ms, "con", cfg(R.string.appCfg_webCal_coName))
				+ "&" + param(enc, ms, "cod", cfg(R.string.appCfg_webCal_coDescr))
				+ "&" + param(enc, ms, "cot", cfg(R.string.appCfg_webCal_coTel))
				+ "&" + param(enc, ms, "coe", cfg(R.string.appCfg_webCal_coEma))
				+ "&" + param(enc, ms, "cla", cfg(R.string.appCfg_webCal_coLocLat))
				+ "&" + param(enc, ms, "clo", cfg(R.string.appCfg_webCal_coLocLng));
		return request(query, null);
	}

	private boolean sendGrid(StringEncoder enc, long ms, String subDir, String pass) {
		String query = "upg.php?" + accountQuery(enc, ms, subDir, pass);
		// The grid goes in the POST body, encoded with the same "<ms> <value>" form as the
		// parameters.
		return request(query, enc.encode(ms + " " + buildGrid()));
	}

	private boolean deleteCalendar(StringEncoder enc, long ms, String subDir, String pass) {
		return request("ccd.php?" + accountQuery(enc, ms, subDir, pass), null);
	}

	// the calendar grid: layout settings, the servants and the confirmed appointments of the next days
	private String buildGrid() {
		Context ctx = getApplicationContext();
		StringBuilder grid = new StringBuilder();
		// The show-days value has its ';' changed to ',', because ';' separates the grid fields.
		grid.append("cfg;").append(cfg(R.string.app_cfg_param_time_slot_size))
				.append(';').append(cfg(R.string.app_cfg_param_show_from_hour))
				.append(';').append(cfg(R.string.app_cfg_param_show_to_hour))
				.append(';').append(cfg(R.string.app_cfg_param_show_days).replace(';', ',')).append('\n');

		DatabaseHelper dbHelper = new DatabaseHelper(ctx);
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor c = db.query(getString(R.string.db_tbl_servant), new String[]{"_id",
					getString(R.string.tc_servant_name), getString(R.string.tc_servant_surname)},
					null, null, null, null, "_id");
			while (c.moveToNext()) {
				// The full name is trimmed when the surname or first name is empty; ';' and
				// newlines are replaced so that each servant stays one record on one line.
				String name = (c.getString(1) + " " + c.getString(2)).trim().replace(';', ',').replace('\n', ' ');
				grid.append("srv;").append(c.getLong(0)).append(';').append(name).append('\n');
			}
			c.close();

			// From is today's local midnight, so appointments earlier today are still included.
			Calendar from = Calendar.getInstance();
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			Calendar to = (Calendar) from.clone();
			// Adding days through Calendar handles month and year ends.
			to.add(Calendar.DAY_OF_MONTH, GRID_DAYS);
			Calendar at = Calendar.getInstance();
			// Only appointments in the confirmed state are read, ordered by their date and time
			// columns; the date range is checked per row below.
			c = db.query(getString(R.string.db_tbl_appointment), new String[]{
					getString(R.string.tc_rsv_year), getString(R.string.tc_rsv_month), getString(R.string.tc_rsv_day),
					getString(R.string.tc_rsv_hour), getString(R.string.tc_rsv_minute),
					getString(R.string.tc_rsv_duration), getString(R.string.tc_rsv_grp_id)},
					getString(R.string.tc_rsv_state) + " = ?",
					new String[]{"" + getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)},
					null, null, getString(R.string.tc_rsv_year) + "," + getString(R.string.tc_rsv_month) + ","
							+ getString(R.string.tc_rsv_day) + "," + getString(R.string.tc_rsv_hour) + ","
							+ getString(R.string.tc_rsv_minute));
			while (c.moveToNext()) {
				// clear() resets every field, so no value from the previous row, such as
				// milliseconds, carries into this one.
				at.clear();
				at.set(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), 0);
				// Keeps the half-open range [from, to).
				if (at.before(from) || !at.before(to)) continue;
				// The stored 0-based month is written 1-based, so month 0 appears as "01"; the
				// duration is in minutes, followed by the servant id.
				grid.append(String.format(Locale.US, "apt;%04d-%02d-%02d;%02d:%02d;%d;%d\n",
						c.getInt(0), c.getInt(1) + 1, c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getLong(6)));
			}
			c.close();
		} finally {
			dbHelper.close();
		}
		return grid.toString();
	}

	private void showForegroundNotification() {
		String channelId = getString(R.string.text_NC_ID_WebCalendarUpdate_stbar);
		// Notification channels and the foreground requirement exist only from API 26 (O), so
		// older versions run without a notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.text_NCname_WebCalendarUpdate_stbar), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			// The channel is silent, has low importance and no badge, for a background task.
			channel.setSound(null, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			// 1003 is the notification id this service uses for its foreground notification.
			startForeground(1003, new NotificationCompat.Builder(this, channelId)
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
					.setSound(null, AudioManager.STREAM_NOTIFICATION)
					.setPriority(NotificationCompat.PRIORITY_MIN)
					.setOngoing(true)
					.setContentText(getString(R.string.text_WebCalendarC).replace(":", "")).build());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The notification is shown before any intent check, so even an ignored intent meets the
		// foreground start requirement.
		showForegroundNotification();
		if (intent == null || intent.getAction() == null) return;
		String action = intent.getAction();
		// Without "lbr"=1 the result is only recorded through the saved upload times, never
		// broadcast.
		boolean reply = intent.getIntExtra("lbr", 0) == 1;
		int rc = run(action);
		if (reply) sendResult(rc);
	}

	private int run(String action) {
		Context ctx = getApplicationContext();
		// GDA sets both company and grid; an unknown action sets none and returns 101.
		boolean delete = action.equals("CCD");
		boolean company = action.equals("GDA") || action.equals("GDC");
		boolean grid = action.equals("GDA") || action.equals("GDG");
		if (!delete && !company && !grid) return 101;
		if (!isNetworkAvailable()) return 101;
		// Deleting is allowed without an active web-calendar period; uploads are not.
		if (!delete && !SubscriptionPeriods.isWebcalActive(ctx)) return 101;
		String subDir = cfg(R.string.appCfg_webCal_subDir);
		String pass = cfg(R.string.appCfg_webCal_pass);
		// The folder and the password both identify the account on the server, so neither may be
		// empty.
		if (subDir.isEmpty() || pass.isEmpty()) return 101;

		StringEncoder enc = new StringEncoder();
		// This is only the millisecond field of the current UTC time, 0 to 999, and it is shared
		// by every value sent in this run.
		long ms = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MILLISECOND);
		long now = System.currentTimeMillis();
		if (delete) {
			// After a delete, both upload times are set, as if company data and grid had just been
			// sent.
			if (!deleteCalendar(enc, ms, subDir, pass)) return 102;
			WebCalUpdateHelper.saveWebCalUploadTime(ctx, now, WebCalUpdateHelper.KIND_COMPANY);
			WebCalUpdateHelper.saveWebCalUploadTime(ctx, now, WebCalUpdateHelper.KIND_GRID);
			return 0;
		}
		// For GDA the company data goes first; if it fails the grid is not sent, and if only the
		// grid fails the company upload time is already saved.
		if (company) {
			if (!sendCompanyData(enc, ms, subDir, pass)) return 102;
			WebCalUpdateHelper.saveWebCalUploadTime(ctx, now, WebCalUpdateHelper.KIND_COMPANY);
		}
		if (grid) {
			if (!sendGrid(enc, ms, subDir, pass)) return 102;
			WebCalUpdateHelper.saveWebCalUploadTime(ctx, now, WebCalUpdateHelper.KIND_GRID);
		}
		return 0;
	}
}
