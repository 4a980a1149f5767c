/*
 * Receives push messages and decides whether to show a localized notification. handleIntent packs
 * the intent extras into a RemoteMessage and passes it to onMessageReceived, which clears existing
 * notifications and hands the title and body to showLocalizedNotification. The title carries
 * angle-bracket tags: a TH tag with feature flags, then per-language texts. Both title and body
 * are reduced to the text for the device language or a DF default. The message is shown only when
 * it is flagged NTO and every feature it names is available on the device.
 */
package gmin.app.reservations.hr2g.free.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.NotificationHelper;
import app.core.SubscriptionPeriods;

import app.reminder.ReminderSmsSender;

public class MyFcmService extends FirebaseMessagingService {

    /**
     * Builds an explicit intent from a package and service class held in string resources. The
     * check passes when the package manager resolves at least one service for it.
     */
    private boolean isCallLogServiceAvailable(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getString(R.string.libcalllog_pkg), context.getString(R.string.libcalllog_clist_srvc));
        return (context.getPackageManager().queryIntentServices(intent, 0).size() > 0);
    }

    private boolean shouldShowNotification() {
        return true;
    }

    @Override
    public void handleIntent(Intent intent) {
        try {
            // Messages with extras skip the base class's own dispatch and go straight to
            // onMessageReceived. Any exception, including a null extra value failing toString,
            // falls back to the default handling.
            if (intent.getExtras() != null) {
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
                for (String key : intent.getExtras().keySet()) {
                    builder.addData(key, intent.getExtras().get(key).toString());
                }
                onMessageReceived(builder.build());
            } else {
                super.handleIntent(intent);
            }
        } catch (Exception e) {
            super.handleIntent(intent);
        }
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        String channelId = message.getNotification() == null ? null : message.getNotification().getChannelId();

        // On API 26 and above, the channel named in the notification is deleted and all of this
        // app's shown notifications are cancelled, before any other check.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService("notification")).deleteNotificationChannel(channelId);
            ((NotificationManager) getSystemService("notification")).cancelAll();
        }

        if (!shouldShowNotification()) {
            return;
        }

        if (message.getData().size() > 0) {
            Locale.getDefault().getLanguage();
        }

        if (message.getNotification() != null) {
            showLocalizedNotification(message.getNotification().getTitle(), message.getNotification().getBody());
        }
    }

    @Override public void onCreate() { super.onCreate(); }

    @Override public void onRebind(Intent intent) { super.onRebind(intent); }

    public void showLocalizedNotification(String title, String body) {
        final String DEFAULTLANG = "EN";

        String language = Locale.getDefault().getLanguage();
        // Only the eight listed languages keep their own code. Any other language, English
        // included, looks for an "EN" text tag.
        if (!(language.toUpperCase().equals("ES") || language.toUpperCase().equals("DE") ||
                language.toUpperCase().equals("FR") || language.toUpperCase().equals("IT") ||
                language.toUpperCase().equals("PT") || language.toUpperCase().equals("PL") ||
                language.toUpperCase().equals("RU") || language.toUpperCase().equals("JA")))
        { language = DEFAULTLANG; }

        final String ptrnTagEx = "<TH:(.*?)></>";
        Pattern.compile(ptrnTagEx, Pattern.DOTALL);
        // matches every <...> section of the text
        Pattern ptrntTag = Pattern.compile(Pattern.quote("<") + "(.*?)" + Pattern.quote(">"), Pattern.DOTALL);
        Matcher mtchTag = ptrntTag.matcher(title);
        String txtTitle = null; int tagNotify = 0; int tagCallLog = 0; int tagSms = 0; int tagWebcal = 0;
        // Title example: "<TH:NTO:CL><DF:Hi><PL:Cześć>". The TH tag sets tagNotify and tagCallLog.
        // The scan then stops at the first DF or device-language tag, here DF, giving "Hi".
        // Because of that stop, a TH tag placed after the text tag is never read.
        while (mtchTag.find()) {
            if (mtchTag.group(1) == null) {
                continue;
            }
            if (mtchTag.group(1).toUpperCase().startsWith("TH:")) {
                if (mtchTag.group(1).length() > mtchTag.group(1).indexOf(":") + 1) {
                    String[] tags = mtchTag.group(1).substring(mtchTag.group(1).indexOf(":") + 1).split(":");
                    for (String tag : tags) {
                        if (tag.toUpperCase().equals("NTO")) {
                            tagNotify = 1;
                        }
                        if (tag.toUpperCase().equals("CL")) {
                            tagCallLog = 1;
                        }
                        if (tag.toUpperCase().equals("SL")) {
                            tagSms = 1;
                        }
                        if (tag.toUpperCase().equals("WC")) {
                            tagWebcal = 1;
                        }
                    }
                }
            }
            else if (mtchTag.group(1).toUpperCase().startsWith("DF") ||
                    mtchTag.group(1).toUpperCase().startsWith(language.toUpperCase())) {
                // The text is everything after the first colon, and an empty one such as "<DF:>"
                // is skipped. A tag with no colon, such as "<DF>", yields its whole content,
                // because indexOf returns -1.
                if (mtchTag.group(1).length() > mtchTag.group(1).indexOf(":") + 1) {
                    txtTitle = mtchTag.group(1).substring(mtchTag.group(1).indexOf(":") + 1);
                    break;
                }
            }
        }
        // only messages tagged with NTO are shown
        if (tagNotify == 0) {
            return;
        }
        // A CL, SL or WC flag means the message is only for devices with the call-log service
        // installed, an SMS service, or an active webcal subscription. If the named feature is
        // missing, the message is dropped.
        if (!isCallLogServiceAvailable(getApplicationContext())) {
            if (tagCallLog == 1) {
                return;
            }
        }
        new ReminderSmsSender();
        if (!ReminderSmsSender.hasSmsService(getApplicationContext())) {
            if (tagSms == 1) {
                return;
            }
        }
        if (!SubscriptionPeriods.isWebcalActive(getApplicationContext())) {
            if (tagWebcal == 1) {
                return;
            }
        }
        // Without a title text for this language or DF, nothing is shown.
        if (txtTitle == null) {
            return;
        }

        // The body is scanned the same way as the title, except that TH tags have no meaning
        // there. A body with no usable text also suppresses the notification.
        String txtBody = null;
        Matcher mtchBody = ptrntTag.matcher(body);
        while (mtchBody.find()) {
            if (mtchBody.group(1) == null) {
                continue;
            }
            if (mtchBody.group(1).toUpperCase().startsWith("DF") ||
                    mtchBody.group(1).toUpperCase().startsWith(language.toUpperCase())) {
                if (mtchBody.group(1).length() > mtchBody.group(1).indexOf(":") + 1) {
                    txtBody = mtchBody.group(1).substring(mtchBody.group(1).indexOf(":") + 1);
                    break;
                }
            }
        }
        if (txtBody == null) {
            return;
        }

        Calendar.getInstance();
        NotificationHelper.showFcmNotification(getApplicationContext(), txtTitle, txtBody, R.drawable.ic_stbar_fcm, 3);
    }

}
