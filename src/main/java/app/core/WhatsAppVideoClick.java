/*
 * Click listener for the video-call button. It keeps the dialog, the shared intent, the activity
 * and the contact's WhatsApp video data row id. On click it goes through the trial check in
 * WhatsAppContactDialog.dispatchChoice with a WhatsAppVideoHandler that reads these fields.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.ui.StyledDialog;

class WhatsAppVideoClick implements View.OnClickListener {
    final StyledDialog dialog;
    final Intent intent;
    final Activity activity;
    /**
     * This is a Data row _ID from findWhatsAppVideoId; it is nonzero here because
     * showWhatsAppDialog wires this listener only for nonzero ids.
     */
    final int dataId;
    WhatsAppVideoClick(StyledDialog dialog, Intent intent, Activity activity, int dataId){
        this.dialog = dialog;
        this.intent = intent;
        this.activity = activity;
        this.dataId = dataId;
    }

    public void onClick(View view) { // When clicking on video call button
        WhatsAppContactDialog.dispatchChoice(view, dialog, new WhatsAppVideoHandler(WhatsAppVideoClick.this));
    }
}
