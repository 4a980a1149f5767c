package app.setid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import u2.b_2;
import u2.c_2;

/**
 * App-scoped App Set ID kept on the device, used when Play services cannot answer. The ID is a
 * random UUID stored in the preferences file "app_set_id_storage"; it expires 390 days after its last
 * use (checked daily by TimeoutTask and on every request), and a new one is made then.
 */
public final class ExpiringHolder implements b_2 {

    private static final String PREFS_NAME = "app_set_id_storage";
    private static final String KEY_ID = "app_set_id";
    private static final String KEY_LAST_USED = "app_set_id_last_used_time";
    private static final String KEY_CREATED = "app_set_id_creation_time";
    private static final long EXPIRY_AFTER_LAST_USE_MS = 33696000000L; // 390 days
    private static final int SCOPE_APP = 1;
    private static final String TAG = "AppSet";

    private static ExpiringHolder instance;

    private final Context context;
    private final ExecutorService fetchExecutor;
    private final ScheduledExecutorService timeoutExecutor;

    private ExpiringHolder(Context context) {
        this.context = context;
        this.fetchExecutor = Executors.newSingleThreadExecutor(DAEMON_THREADS);
        this.timeoutExecutor = Executors.newSingleThreadScheduledExecutor(DAEMON_THREADS);
        this.timeoutExecutor.scheduleAtFixedRate(new TimeoutTask(this, null), 0L, 1L, TimeUnit.DAYS);
    }

    public static synchronized ExpiringHolder getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new ExpiringHolder(app != null ? app : context);
        }
        return instance;
    }

    @Override
    public Task<c_2> a() {
        final TaskCompletionSource<c_2> result = new TaskCompletionSource<>();
        fetchExecutor.execute(() -> {
            try {
                result.setResult(new c_2(currentId(), SCOPE_APP));
            } catch (RuntimeException e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    /** The stored ID, replaced by a new one when missing or expired; marks it as used now. */
    private synchronized String currentId() {
        SharedPreferences prefs = prefs(context);
        long now = DefaultClock.getInstance().currentTimeMillis();
        String id = prefs.getString(KEY_ID, null);
        long expiry = getExpiryTime();
        if (id == null || (expiry != -1L && now > expiry)) {
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString(KEY_ID, id).putLong(KEY_CREATED, now).commit()) {
                throw new IllegalStateException("Failed to store the app set ID.");
            }
        }
        if (!prefs.edit().putLong(KEY_LAST_USED, now).commit()) {
            throw new IllegalStateException("Failed to store the app set ID last used time.");
        }
        return id;
    }

    /** Time (ms) after which the stored ID is stale, or -1 when it has never been used. */
    long getExpiryTime() {
        long lastUsed = prefs(context).getLong(KEY_LAST_USED, -1L);
        return lastUsed == -1L ? -1L : lastUsed + EXPIRY_AFTER_LAST_USE_MS;
    }

    static Context getTarget(ExpiringHolder holder) {
        return holder.context;
    }

    /** Forgets the stored ID and its times. */
    static void expire(Context context) {
        if (!prefs(context).edit().remove(KEY_ID).remove(KEY_CREATED).remove(KEY_LAST_USED).commit()) {
            Log.e(TAG, "Failed to clear the expired app set ID.");
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final ThreadFactory DAEMON_THREADS = runnable -> {
        Thread thread = new Thread(runnable, "app-set-id");
        thread.setDaemon(true);
        return thread;
    };
}
