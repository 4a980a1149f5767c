package gmin.app.reservations.hr2g.free.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** W3: a message pushed by the server, as Firebase delivers it to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushMessageTest.NullChannelShadow.class)
public class PushMessageTest {

    /**
     * Android's NotificationManager.deleteNotificationChannel(null) deletes nothing (the service looks the id up
     * in an ArrayMap); Robolectric's shadow looks it up in a ConcurrentHashMap and throws. The app calls it with
     * the channel of the message, null for a message without a notification part.
     */
    @Implements(NotificationManager.class)
    public static class NullChannelShadow extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void deleteNotificationChannel(String channelId) {
            // Only a null id skips the call. Every other id still goes to the Robolectric shadow.
            if (channelId != null) super.deleteNotificationChannel(channelId);
        }
    }

    private static void deliver(Intent message) {
        // Incoming messages arrive with this action. startCommand hands the intent to the service
        // as the system would.
        Robolectric.buildService(MyFcmService.class, message.setAction("com.google.android.c2dm.intent.RECEIVE"))
                .create().startCommand(0, 1);
    }

    @Test
    public void announcementIsShownOnceAndADataOnlyMessageShowsNothing() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message with only data extras must show no notification.
        deliver(new Intent().putExtra("offer", "1"));
        assertEquals(0, shadowOf(nm).size());

        // "gcm.n.e" set to "1" marks a notification message. Its title and body travel in
        // gcm.n.title and gcm.n.body.
        deliver(new Intent().putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "<TH:NTO><DF:Web calendar><PL:Kalendarz>")
                .putExtra("gcm.n.body", "<DF:Now with grid colours>"));
        // Exactly one notification is shown.
        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The shown title and text are the DF values of the tagged strings.
        assertEquals("Web calendar", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Now with grid colours", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
