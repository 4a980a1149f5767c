/*
 * Points the shared intent at the contact's video data row, with the WhatsApp video mimetype,
 * restricts it to the WhatsApp package, and starts it for a result.
 */
package app.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

class WhatsAppVideoHandler implements Handler.Callback {
    WhatsAppVideoClick h;
    WhatsAppVideoHandler(WhatsAppVideoClick click){
        h = click;
    }
    @Override
    public boolean handleMessage(Message msg) {
        // setDataAndType sets both fields in one call; separate setData and setType calls would
        // each clear the other.
        h.intent.setDataAndType(Uri.parse(h.activity.getString(R.string.phoneContactQuery_prefix) + h.dataId),
                h.activity.getString(R.string.whatsApp_mimetype_prefix) +
                        h.activity.getString(R.string.whatsApp_mimetype_suffix_video)
        );
        h.intent.setPackage(h.activity.getString(R.string.whatsApp_pkg_name));
        // The activity's onActivityResult receives this same request code when the launched screen
        // returns.
        h.activity.startActivityForResult(h.intent, 21223);
        return(false);
    }
}
