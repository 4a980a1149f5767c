package gmin.app.reservations.hr2g.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test support: the app's own start, as the Android launcher runs it. */
public final class TestApp {
    private TestApp() {}

    /** Grants the permissions a user would allow when the app asks. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WAKE_LOCK, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
    }

    /** Starts CsAppStartActivity with the launcher intent and waits for the intent its start thread sends. */
    public static ActivityController<CsAppStartActivity> launch() throws Exception {
        // Granted first, so the start finds the permissions already held.
        grantPermissions();
        // FileProvider keeps its roots in a static map; each test has its own storage folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, CsAppStartActivity.class);
        // setup() takes the activity through create, start and resume, as a launcher start does.
        return Robolectric.buildActivity(CsAppStartActivity.class, launcher).setup();
    }

    /** Lets the splash's start thread finish and returns the intent it handed on. */
    public static Intent handedOn(CsAppStartActivity splash) throws Exception {
        Intent next = null;
        // The start thread runs off the main looper. This loop drains the looper and polls for the
        // started intent for up to 30 s, sleeping 20 ms between tries.
        for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; ) {
            idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        // After 30 s with no intent the test fails here instead of waiting on.
        if (next == null) throw new AssertionError("the start thread handed on to no activity");
        // Joining makes sure the thread's remaining work is finished before the next activity uses
        // the database.
        splash.startThread.join();
        return next;
    }

    /** The user comes back to a screen from another one: Android starts it again. */
    public static void comeBack(Activity a) {
        // Restart, then start, with no resume, then the looper is drained.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a);
        idle();
    }

    /** The whole start: launcher → splash (database created) → main calendar, set up and shown. */
    public static ActivityController<CsAppMl21Activity> startMain() throws Exception {
        Intent next = handedOn(launch().get());
        ActivityController<CsAppMl21Activity> main = Robolectric.buildActivity(CsAppMl21Activity.class, next).setup();
        idle();
        return main;
    }

    /** Starts the activity the given activity started last (as Android would), set up. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each started intent can be taken only
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Also fails when nothing was started, and then prints next as null.
        if (next == null || !cls.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + next);
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        idle();
        return c;
    }

    public static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
