/*
 * Click listener for the voice-call button. It keeps the dialog, the shared intent, the activity
 * and the contact's WhatsApp voice data row id, and on click it goes through the trial check in
 * WhatsAppContactDialog.dispatchChoice. It passes a WhatsAppVoiceHandler built from this listener.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.ui.StyledDialog;

class WhatsAppVoiceClick implements View.OnClickListener {
    final StyledDialog dialog;
    final Intent intent;
    final Activity activity;
    /**
     * This is a Data row _ID from findWhatsAppVoiceId; it is nonzero here because
     * showWhatsAppDialog wires this listener only for nonzero ids.
     */
    final int dataId;
    WhatsAppVoiceClick(StyledDialog dialog, Intent intent, Activity activity, int dataId){
        this.dialog = dialog;
        this.intent = intent;
        this.activity = activity;
        this.dataId = dataId;
    }

    public void onClick(View view) { // When clicking on voip button
        WhatsAppContactDialog.dispatchChoice(view, dialog, new WhatsAppVoiceHandler(WhatsAppVoiceClick.this));
    }
}
