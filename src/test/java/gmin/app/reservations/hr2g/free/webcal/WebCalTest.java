/*
 * Drives the web calendar screens through their real UI under Robolectric, against a local
 * WebCalServer listening on the port of the configured server URL. Tests publish a calendar via
 * publish, which clicks through sign-in and runs the started IntentServices synchronously with
 * runService, then inspect the config database, the server's state or the page fetched over HTTP.
 * Main calendar and settings are opened once per test and kept in fields, while every opened
 * ActWebCal controller is collected so tearDown can destroy it before stopping the server. The
 * offline test turns the shadow ConnectivityManager off and on around ConnMonitorSrvc.
 */
package gmin.app.reservations.hr2g.free.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import app.core.ConfigDatabase;
import app.core.SubscriptionPeriods;
import app.core.WebCalUpdateHelper;
import codec.StringEncoder;
import gmin.app.reservations.hr2g.free.AppConfigActivity;
import gmin.app.reservations.hr2g.free.ConnMonitorSrvc;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TestApp;
import webcalserver.WebCalServer;

/** W1 web calendar against the server's stand-in, W2 pending uploads when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class WebCalTest {
    private Application app;
    /**
     * Base URL of the web calendar from resources; the local server takes its port and links are
     * checked against it.
     */
    private String server;
    private WebCalServer calendarServer;
    private ActivityController<CsAppMl21Activity> main;
    /**
     * Settings activity reached once per test from the main calendar; openWebCal reuses it and the
     * offline test clicks its controls directly.
     */
    private AppConfigActivity settings;
    /**
     * Every ActWebCal controller openWebCal returned, destroyed in tearDown unless already
     * destroyed.
     */
    private final List<ActivityController<ActWebCal>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = app.getString(R.string.webCal_server);
        // Binding the configured URL's port makes the app's requests to that URL reach this
        // server.
        calendarServer = new WebCalServer(new URL(server).getPort());
        // a web-calendar period bought now, and the device's Google account
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(SubscriptionPeriods.getWebcal30Key(), System.currentTimeMillis()).commit();
        GoogleSignIn.setDeviceAccount("owner@mail.test");
    }

    @After
    public void tearDown() {
        // the screens' receivers stay registered with LocalBroadcastManager (one for all tests) until destroyed
        for (ActivityController<ActWebCal> screen : screens) if (!screen.get().isDestroyed()) screen.destroy();
        // Frees the port so the next test's setUp can bind a new server on it.
        calendarServer.stop();
    }

    /**
     * Reads a config value whose key is held in the given string resource.
     */
    private String cfg(int key) {
        return ConfigDatabase.getConfigValue(app, app.getString(key));
    }

    /** main calendar → options → settings → web calendar */
    private ActivityController<ActWebCal> openWebCal() throws Exception {
        // The first call in a test opens the options dialog from the main calendar's spare top
        // hour button and starts settings; later calls reuse that settings activity.
        if (settings == null) {
            main = TestApp.startMain();
            main.get().findViewById(R.id.hour_btns_topSpare).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_settings).performClick();
            TestApp.idle();
            settings = TestApp.startNext(main.get(), AppConfigActivity.class).get();
        }
        settings.findViewById(R.id.webcalendar_btn).performClick();
        // Each call adds a fresh controller, so the one returned is the last in the list.
        screens.add(TestApp.startNext(settings, ActWebCal.class));
        return screens.get(screens.size() - 1);
    }

    /** Runs the next service of this class the app started, as Android would (on this thread). */
    private void runService(Class<? extends IntentService> cls) {
        Intent started;
        // Started services are taken in order and those of other classes are dropped, so a later
        // runService for them cannot see them; an empty queue fails the test.
        do {
            started = shadowOf(app).getNextStartedService();
            if (started == null) throw new AssertionError(cls.getSimpleName() + " was not started");
        } while (!cls.getName().equals(started.getComponent().getClassName()));
        // handleIntent runs onHandleIntent on the test thread, so the service's work, including
        // its requests to the local server, is done before the next line.
        Robolectric.buildIntentService(cls, started).create().handleIntent();
        TestApp.idle();
    }

    /** Enters the company and password, OK, Google sign-in: the screen closes when published; the folder. */
    private String publish(String company, String password) throws Exception {
        ActivityController<ActWebCal> screen = openWebCal();
        ActWebCal act = screen.get();
        ((EditText) act.findViewById(R.id.co_name_et)).setText(company);
        ((EditText) act.findViewById(R.id.password_et)).setText(password);
        act.findViewById(R.id.ok_btn).performClick();
        // The OK click starts Google sign-in for a result; answering RESULT_OK with an empty
        // intent lets the screen go on with the device account set in setUp.
        ShadowActivity.IntentForResult signIn = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // The folder service is run before the upload service; each must have been started by then
        // or runService fails.
        runService(SrvcGetServerDir.class);
        runService(SrvcWebCal.class);
        // Advances the main looper's clock by two seconds so posts delayed up to then run before
        // finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // Destroying the screen here unregisters its receivers; tearDown then skips it because
        // isDestroyed is true.
        screen.pause().stop().destroy();
        // The folder the server assigned, as stored in config by the services.
        return cfg(R.string.appCfg_webCal_subDir);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200 gives null; the caller treats that as a missing calendar.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void publishesCompanyAndGridToTheAccountsFolderShownInTheUsageInfo() throws Exception {
        String folder = publish("Salon Anna", "secret1");
        // The assigned folder is all digits.
        assertTrue(folder.matches("[0-9]+"));

        ActWebCal act = openWebCal().get();
        act.findViewById(R.id.info_btn_iv).performClick();
        ActWebCalUsageInfo info = TestApp.startNext(act, ActWebCalUsageInfo.class).get();
        String link = ((TextView) info.findViewById(R.id.href_my_cal)).getText().toString();
        // The usage info link is the server URL, then /cal/, the folder and a trailing slash.
        assertEquals(server + "/cal/" + folder + "/", link);
        String page = fetch(link);
        assertTrue(page, page.contains(">Salon Anna<"));
        // The grid lines are checked as cfg;<slot size>; and as lines that start with srv; and
        // apt; right after a newline.
        assertTrue(page, page.contains("cfg;" + cfg(R.string.app_cfg_param_time_slot_size) + ";"));
        assertTrue(page, page.contains("\nsrv;"));
        assertTrue(page, page.contains("\napt;"));
    }

    private void changePassword(ActWebCal act, String newPassword) {
        // Opens the change dialog, enters the new password, confirms, and runs the password
        // service the confirmation starts.
        act.findViewById(R.id.password_chg_btn).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.text_input_et)).setText(newPassword);
        dlg.findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        runService(SrvcChgPass.class);
    }

    @Test
    public void changesThePasswordOnlyWhenTheServerTakesTheOldOne() throws Exception {
        String folder = publish("Salon", "secret1");
        ActWebCal act = openWebCal().get();
        changePassword(act, "secret2");
        assertEquals("secret2", cfg(R.string.appCfg_webCal_pass));
        // acceptsPassword asks the server itself, so both the stored and the server's password are
        // shown to have changed.
        assertTrue(calendarServer.acceptsPassword(folder, "secret2"));

        // the stored old password is not the server's: refused, kept on both sides
        ConfigDatabase.setConfigValue(app, app.getString(R.string.appCfg_webCal_pass), "stale1");
        // With a wrong old password stored the server refuses the change: config keeps the stale
        // value and the server still takes the one set above.
        changePassword(act, "secret3");
        assertEquals("stale1", cfg(R.string.appCfg_webCal_pass));
        assertTrue(calendarServer.acceptsPassword(folder, "secret2"));
    }

    @Test
    public void deletesTheCalendarFromTheServer() throws Exception {
        String folder = publish("Salon", "secret1");
        ActWebCal act = openWebCal().get();
        // Delete asks for confirmation; its OK starts the upload service, which removes the
        // folder.
        act.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        runService(SrvcWebCal.class);
        // A removed folder answers non-200, so fetch gives null; folder and password are both
        // cleared to empty strings.
        assertNull(fetch(server + "/cal/" + folder + "/"));
        assertEquals("", cfg(R.string.appCfg_webCal_subDir));
        assertEquals("", cfg(R.string.appCfg_webCal_pass));
    }

    @Test
    public void pendingChangesAreUploadedWhenTheNetworkReturns() throws Exception {
        String folder = publish("Salon", "secret1");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Keeps the real network info to restore it later, then reports no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);

        // offline: the shown days change in the settings, the main calendar comes back
        settings.findViewById(R.id.chk_monday).performClick();
        // Monday's box is toggled and saved while offline, so the change cannot be uploaded right
        // away.
        settings.findViewById(R.id.ok_btn).performClick();
        main.pause().stop().restart();
        TestApp.idle();
        // Other started services are skipped; if ConnMonitorSrvc was never started,
        // getNextStartedService returns null and getComponent throws.
        Intent monitor = shadowOf(app).getNextStartedService();
        while (!ConnMonitorSrvc.class.getName().equals(monitor.getComponent().getClassName()))
            monitor = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        ServiceController<ConnMonitorSrvc> srvc = Robolectric.buildService(ConnMonitorSrvc.class, monitor).create()
                .startCommand(0, 1);
        // Waits up to ten seconds of real time, polling every 20 ms, for the monitor to register a
        // network callback.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(cm).getNetworkCallbacks().isEmpty()
                && System.currentTimeMillis() < end; ) Thread.sleep(20);

        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(cm).setDefaultNetworkActive(true);
        // Two SrvcWebCal runs follow the restored network; runService fails if either was not
        // started.
        runService(SrvcWebCal.class);
        runService(SrvcWebCal.class);
        srvc.destroy();
        // Shown days are stored with ';' separators and published with ','; the page line ends
        // with them.
        String days = cfg(R.string.app_cfg_param_show_days).replace(';', ',');
        assertTrue(fetch(server + "/cal/" + folder + "/").contains(";" + days + "\n"));
        // Both pending flags are clear once the uploads are done.
        assertFalse(WebCalUpdateHelper.isCoDataWebPending(app));
        assertFalse(WebCalUpdateHelper.isGridDataWebPending(app));
    }

    @Test
    public void encoderRoundTrip() {
        StringEncoder enc = new StringEncoder();
        String text = "417 Zoë's café; a&b=c/d?e+f";
        // Encoding then decoding must give back input with accents, digits and URL-reserved
        // characters.
        assertEquals(text, enc.decode(enc.encode(text)));
    }

    @Test
    public void dataIsPendingWhenChangedAfterItsUploadInAFolderAndSentOnlyWithAPeriod() throws Exception {
        publish("Salon", "secret1");
        assertFalse(WebCalUpdateHelper.isCoDataWebPending(app));
        assertFalse(WebCalUpdateHelper.isGridDataWebPending(app));
        // The sleep keeps the new update time strictly after the upload times publish recorded.
        Thread.sleep(5);
        long later = System.currentTimeMillis();
        // Only the company kind is marked updated, so only its pending flag turns on.
        new WebCalUpdateHelper().saveWebCalUpdateTime(app, later, WebCalUpdateHelper.KIND_COMPANY);
        assertTrue(WebCalUpdateHelper.isCoDataWebPending(app));
        assertFalse(WebCalUpdateHelper.isGridDataWebPending(app));

        // without a web-calendar period nothing is sent: the change stays pending
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .remove(SubscriptionPeriods.getWebcal30Key()).commit();
        // With the period removed the started update runs but sends nothing, so the company data
        // stays pending.
        SrvcWebCal.startUpdate(app, "GDC");
        runService(SrvcWebCal.class);
        assertTrue(WebCalUpdateHelper.isCoDataWebPending(app));
        // An upload time equal to the update time clears pending, so equal times count as
        // uploaded.
        WebCalUpdateHelper.saveWebCalUploadTime(app, later, WebCalUpdateHelper.KIND_COMPANY);
        assertFalse(WebCalUpdateHelper.isCoDataWebPending(app));

        // no web calendar (no server folder): nothing is pending
        new WebCalUpdateHelper().saveWebCalUpdateTime(app, later + 1, WebCalUpdateHelper.KIND_GRID);
        ConfigDatabase.setConfigValue(app, app.getString(R.string.appCfg_webCal_subDir), "");
        assertFalse(WebCalUpdateHelper.isGridDataWebPending(app));
    }
}
