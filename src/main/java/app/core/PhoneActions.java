/*
 * Static helpers that open the system dialer or SMS composer for a phone number, but only when the
 * device reports voice or SMS capability. Both actions first reject a blank number or one whose
 * caller-ID match key is missing or shorter than three characters. The capability checks ask
 * TelephonyManager on API levels that offer the query and otherwise fall back to PackageManager
 * telephony features. Each action builds an implicit intent and starts it only when some activity
 * resolves it, so nothing is launched otherwise.
 */
package app.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public class PhoneActions extends BroadcastReceiver {

    public static void dialNumber(Activity o, String selectedPhone)
    {
        if((selectedPhone==null) || (selectedPhone.trim().length()==0)) return;
        // toCallerIDMinMatch reduces the number to its caller-ID match key, so a key such as "12"
        // (shorter than three characters) makes the method return without opening anything.
        if(PhoneNumberUtils.toCallerIDMinMatch(selectedPhone) == null) return;
        if(PhoneNumberUtils.toCallerIDMinMatch(selectedPhone).toString().trim().length()<3) return;

        if(PhoneActions.isVoiceCapable(o.getApplicationContext()))
        {
            // ACTION_DIAL only pre-fills the dialer; the user still places the call, so no call
            // permission is needed.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedPhone));
            // Without a resolving activity, startActivity would throw ActivityNotFoundException,
            // so the intent is skipped instead.
            if(dialIntent.resolveActivity(o.getPackageManager())!= null)
            {
                o.startActivity(dialIntent);
            }
        }

    }

    public static boolean isVoiceCapable(Context c)
    {
        TelephonyManager telephony = (TelephonyManager)
                c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null)
            return false;

        // TelephonyManager.isVoiceCapable exists only from API 22, hence the feature-flag fallback
        // below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            return telephony.isVoiceCapable();

        PackageManager pm = c.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ||
                pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
    }

    public static boolean isSmsCapable(Context c)
    {
        TelephonyManager telephony = (TelephonyManager)
                c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null)
            return false;

        // TelephonyManager.isSmsCapable exists from API 21, one level earlier than the voice
        // query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return telephony.isSmsCapable();

        PackageManager pm = c.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ||
                pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);

    }

    public static void sendSms(Activity o, String selectedPhone, String msgBody, boolean multiple)
    {
        // When multiple is true, the number checks are skipped, and selectedPhone goes into the
        // smsto URI exactly as given.
        if(!multiple)
        {
            if((selectedPhone==null) || (selectedPhone.trim().length()==0)) return;
            if(PhoneNumberUtils.toCallerIDMinMatch(selectedPhone) == null) return;
            if(PhoneNumberUtils.toCallerIDMinMatch(selectedPhone).toString().trim().length()<3) return;
        }

        if(PhoneActions.isSmsCapable(o.getApplicationContext()))
        {
            Uri smsUri = Uri.parse("smsto:" + selectedPhone);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
            // The "sms_body" extra pre-fills the message text in messaging apps that read it.
            smsIntent.putExtra("sms_body", msgBody);
            if(smsIntent.resolveActivity(o.getPackageManager())!= null)
            {
                o.startActivity(smsIntent);
            }
        }

    }

    // Declared as a receiver in the manifest, but nothing is sent to it: the class is used for its static helpers.
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
