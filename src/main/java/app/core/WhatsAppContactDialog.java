/*
 * Builds a WhatsApp chooser for a phone number. The number is first resolved to a contact display
 * name, which is then used to find the contact's WhatsApp voice and video data rows. The message
 * button is always wired; the voice and video buttons are dimmed and disabled when their row id is
 * 0. Each wired click passes the trial check in dispatchChoice and then posts to a handler that
 * fires one shared ACTION_VIEW intent at WhatsApp.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import java.util.List;

import gmin.app.reservations.hr2g.free.R;
import app.ui.StyledDialog;

public class WhatsAppContactDialog {

    /**
     * Queries ContactsContract.Data for a row whose display name equals contactname and whose
     * mimetype is the prefix plus the voice suffix. It returns the _ID of the first row in
     * display-name order, or 0 when no row matches or the query returns null; showWhatsAppDialog
     * treats 0 as not found.
     */
    static public int findWhatsAppVoiceId(String contactname, Context context){
        int contactId = 0;
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID}, ContactsContract.Data.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{contactname, context.getString(R.string.whatsApp_mimetype_prefix) +
                        context.getString(R.string.whatsApp_mimetype_suffix_voice)},
                ContactsContract.Data.DISPLAY_NAME);
        if ((c != null) && (c.getCount() > 0)) {
            // From the cursor's starting position before the first row, moveToNext lands on the
            // first row, just as moveToFirst would.
            c.moveToNext();
            contactId = c.getInt(c.getColumnIndex(ContactsContract.Data._ID));
        }
        if (null != c)
            c.close();
        return contactId;
    }

    /**
     * Same lookup as the voice variant but with the video mimetype suffix, returning 0 when
     * nothing matches.
     */
    static public int findWhatsAppVideoId(String contactname, Context context){
        int contactId = 0;
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID}, ContactsContract.Data.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{contactname, context.getString(R.string.whatsApp_mimetype_prefix) +
                        context.getString(R.string.whatsApp_mimetype_suffix_video)},
                ContactsContract.Data.DISPLAY_NAME);
        if((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            // PhoneLookup._ID and Data._ID are both the BaseColumns name "_id", so this resolves
            // to the single projected column.
            contactId = c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
        }
        if(null != c)
            c.close();
        return contactId;
    }

    /**
     * Scans the installed-package list for a name exactly equal to the whatsApp_pkg_name string
     * and returns false when no entry matches.
     */
    static public boolean isWhatsAppInstalled(Context ctx){
        PackageManager pm = ctx.getApplicationContext().getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        for(PackageInfo pi : list) {
            if(pi.packageName.equals(ctx.getString(R.string.whatsApp_pkg_name)))
                return true;
        }
        return false;
    }

    /**
     * Resolves a phone number through the PhoneLookup filter URI, with the number URI-encoded as a
     * path segment. It returns the first match's display name, or "" when there is no match or the
     * cursor is null; both id lookups then search for that same string.
     */
    static public String lookupContactName(String phone, Context ctx) {
        String contactName = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }
        return contactName;
    }

    static public boolean dispatchChoice(View v , final Dialog d, Handler.Callback hCallback){
        // When no trial is available, this shows a timed message and returns without posting or
        // dismissing, so the dialog stays open and no intent is launched.
        if(!SubscriptionPeriods.isTrialAvailable(d.getContext())) {
            Context ctx = d.getContext();
            String sSubsExpEx = ctx.getString(R.string.text_PurchaseRenewalRquiredEx);
            UiHelper.showTimedMessage(ctx, sSubsExpEx);
            return true;
        }
        Handler handler = new Handler(hCallback); // Create a new handler for result handling
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = "";
        if(v instanceof Button) {
            msg.obj = ((Button)v).getText().toString();
        }
        handler.sendMessage(msg);
        d.dismiss();
        return true;
    }

    /**
     * Shows the WhatsApp message / voice / video chooser for the given phone number.
     * Returns without showing it when the permission helper reports a pending request.
     */
    static public void showWhatsAppDialog(final Activity c, final String no, final String contactName){
        final StyledDialog dialog = new StyledDialog(c, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.cu_list_item_dlg_whatsapp);
        dialog.setTitle(c.getString(R.string.whatsApp) + ": " + contactName);
        UiHelper.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        // The permission request runs after the dialog is built but before it is shown; when it
        // returns true, the dialog is dropped without being shown.
        if(true==PermissionHelper.requestPermissions(c, new Handler(), 5)) {
            return;
        }
        // The title uses the contactName parameter, while both id lookups use the name resolved
        // from the number.
        final String cn = lookupContactName(no, c);
        final int nVoiceId = findWhatsAppVoiceId(cn,c);
        final int nVideoId = findWhatsAppVideoId(cn, c);

        // All three listeners share this one Intent, and each handler overwrites its data and
        // package before launching, so the last click decides what is sent.
        final Intent intent = new Intent();// Intent shared by all buttons
        intent.setAction(Intent.ACTION_VIEW);

        final View b1 = dialog.findViewById(R.id.msg_btn);// Get the button from our layout
        b1.setOnClickListener(new WhatsAppMsgClick(dialog, intent, c, no));

        // 0 means no matching data row was found. The button is greyed to 0.65 alpha and disabled
        // instead of getting a listener.
        if(0 == nVoiceId) {
            dialog.findViewById(R.id.voice_btn).setAlpha((float) 0.65);
            dialog.findViewById(R.id.voice_btn).setEnabled(false);
        } else {
            dialog.findViewById(R.id.voice_btn).setOnClickListener(new WhatsAppVoiceClick(dialog, intent, c, nVoiceId));
        }

        if(0 == nVideoId) {
            dialog.findViewById(R.id.video_btn).setAlpha((float) 0.65);
            dialog.findViewById(R.id.video_btn).setEnabled(false);
        } else {
            dialog.findViewById(R.id.video_btn).setOnClickListener(new WhatsAppVideoClick(dialog, intent, c, nVideoId));
        }

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();  // When cancel button is clicked, close the dialog
            }
        });


        dialog.show();
    }

}
