/*
 * Click listener for the message button. It holds the dialog, the shared intent, the activity and
 * the phone number, and on click it goes through the trial check in
 * WhatsAppContactDialog.dispatchChoice. It passes a WhatsAppMsgHandler that reads these fields
 * back to open a WhatsApp chat.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.ui.StyledDialog;

class WhatsAppMsgClick implements View.OnClickListener {
    final StyledDialog dialog;
    final Intent intent;
    final Activity activity;
    final String phoneNumber;

    WhatsAppMsgClick(StyledDialog dialog, Intent intent, Activity activity, String phoneNumber){
        this.dialog = dialog;
        this.intent = intent;
        this.activity = activity;
        this.phoneNumber = phoneNumber;
    }

    public void onClick(View view) { // When clicking on messaging button
        WhatsAppContactDialog.dispatchChoice(view, dialog, new WhatsAppMsgHandler(WhatsAppMsgClick.this));
    }
}
