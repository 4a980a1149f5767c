/*
 * When the dispatched message arrives, this points the shared intent at the WhatsApp package and a
 * send URL built from the stored phone number, then starts it from the stored activity.
 */
package app.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import gmin.app.reservations.hr2g.free.R;

class WhatsAppMsgHandler implements Handler.Callback {
    WhatsAppMsgClick h;
    WhatsAppMsgHandler(WhatsAppMsgClick click){
        h = click;
    }
    @Override
    public boolean handleMessage(Message msg) {
        h.intent.setPackage(h.activity.getString(R.string.whatsApp_pkg_name));

        // The URL is the prefix, then the number, then "&text=Unique Code - " and the milliseconds
        // since boot. For example, 123456 ms gives "...&text=Unique Code - 123456", and the text
        // is not URL-encoded.
        String url = h.activity.getString(R.string.whatsApp_txMsgURL_prefix) + h.phoneNumber + "&text=" + "Unique Code - " + SystemClock.elapsedRealtime();
        h.intent.setType("text/plain");
        h.intent.setData(Uri.parse(url));
        h.activity.startActivity(h.intent);
        // Returning false lets Handler go on to its own handleMessage, which does nothing by
        // default.
        return false;
    }
}
