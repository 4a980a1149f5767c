/*
 * Drives a form that creates or edits one customer row in the table named by db_tbl_user, together
 * with its group, location, photos and an optional device address book contact. onCreate binds the
 * fields and listeners and resets the shared location preferences. onStart fills defaults for a
 * new record and calls loadUser, which copies stored values only into empty fields and starts
 * loading photo thumbnails. Results from the call log library, the camera, the note editor, the
 * map and the group editor come back through onActivityResult, keyed by request code.
 * onActionClick saves, cancels or asks before deleting, and in each finishing case the result
 * intent carries user_db_id.
 */
package gmin.app.reservations.hr2g.free;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.core.AdRequestFactory;
import app.core.DatabaseHelper;
import app.core.ButtonDialog;
import app.core.ConfigDatabase;
import app.core.ConfirmDeleteDialog;
import app.core.ContactsHelper;
import app.core.CustomerTable;
import app.core.UiHelper;
import app.core.FooterMenu;
import app.core.GroupSelectDialog;
import app.core.PermissionHelper;
import app.core.PhoneActions;
import app.core.PhotoHelper;
import app.core.PhotoTable;
import app.core.ServantDao;
import app.core.ServantRepo;
import app.core.SubscriptionPeriods;
import app.core.DateTimeFormats;
import app.core.WhatsAppContactDialog;
import dialogs.MessageDialog;
import app.ui.StyledDialog;

/**
 * One screen serves both cases: userId equal to NO_ID means a new customer, and any other value
 * means an edit of that row.
 */
public class CreateUserActivity extends Activity
{
    /**
     * Set only when no trial is available, which is why the lifecycle methods check it for null.
     */
    private AdView adView;

    /* stores config data */
    private ContentValues settingValues=null;

    /* data input elements */
    private EditText firstNameField=null;
    /**
     * Saved to the tc_user_name column, while firstNameField is saved to tc_user_surname.
     */
    private EditText nameField=null;
    private EditText phoneField=null;
    private EditText emailField=null;
    private EditText noteField=null;

    private Button groupButton=null;

    /**
     * A value of -1 means no group chosen yet; loadUser and onStart overwrite it only in that
     * case, so a group picked earlier survives their repeated calls.
     */
    private long groupId=-1; /* group id cache variable */
    /**
     * A positive value links this customer to an address book contact; it comes from the stored
     * row or from ContactsHelper.addContact, and is reset to -1 after the contact is deleted.
     */
    private int phonebookId=-1; /* temporary variable for phone book id */
    /**
     * Read from the user_db_id extra, and replaced by the new row id once onActionClick inserts a
     * new record.
     */
    private long userId; /* user to edit id*/
    private String userTable; /* name of users table */
    /**
     * Only passed back to the caller as servant_db_id.
     */
    private long servantId; /* id of service associated with this user*/

    /**
     * Lets the anonymous listeners and callbacks pass this activity as a Context.
     */
    private final Activity activity = this;

    /* helpers */
    DatabaseHelper dbHelper=null;
    ConfigDatabase configHelper=null;
    ProgressDialog progressDialog=null;
    private FooterMenu footerMenu;
    /**
     * Both equal to -1 means no location; these values mirror the retValCuGps shared preferences
     * that onResume reads back.
     */
    private double latitude=-1 , longitude=-1;

    /* no ID */
    private static long NO_ID;

    /* values passed in by the caller */
    private String lastPhone;
    /**
     * Holds the name extra that onStart copies into both name fields.
     */
    private String lastName;


    /**
     * Runs when a button of the phone number dialog is pressed, with the pressed button id in
     * msg.arg1; the dialog is opened by the phone field focus listener.
     */
    Handler.Callback phoneNumberCallback=new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1){
                case R.id.from_calllog_btn:
                    // Without the external call log app, the library-required message is shown
                    // instead of launching it.
                    if ( false == isCallLogInstalled(activity)) {
                        showCallLogRequired(activity);
                        return false;
                    }
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // Package and activity names come from string resources; the picked number
                    // comes back under request code 21092, and onActivityResult reads it from the
                    // cn extra.
                    intent.setClassName( getString(R.string.libcalllog_pkg), getString(R.string.libcalllog_clist_act) );
                    // Passes the current theme index so the external list can match this app's
                    // look.
                    intent.putExtra("thi", UiHelper.getThemeIndex(activity) );
                    startActivityForResult( intent, 21092);
                    break;
                case R.id.enter_number_btn:
                    // Focus and the soft keyboard are requested 30 ms later on the main thread,
                    // and any exception there is swallowed, so a failure only means no keyboard
                    // appears.
                    Handler handler=new Handler();
                    handler.postDelayed((new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((EditText)findViewById(R.id.tel_no)).requestFocus();
                                InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            } catch (Exception e) {

                            }
                        }
                    }), 30 );
                    break;
            }
            return false;
        }
    };


    /**
     * msg.obj carries the chosen group's row id as a boxed Long; showGroup redraws the button and
     * caches the id in groupId.
     */
    Handler.Callback groupSelectedCallback=new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            long  id= (Long) msg.obj;  // db _id
            showGroup(id);
            return true;
        }
    };

    /**
     * Reacts to the delete confirmation; msg.arg1 holds the pressed button, and any button other
     * than OK leaves everything unchanged.
     */
    Handler.Callback deleteCallback=new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            if ( msg.arg1 != R.id.ok_btn){
                return false;
            }

            // delete
            if (userId != NO_ID){
                // remove user photos
                PhotoTable.deleteForCustomer(userId, activity, dbHelper);

                // Bound to the single ? placeholder of the _id = ? clause used below.
                String []whereArgs={""+userId};
                // The address book contact is removed only when the device can send SMS, the
                // useGsm setting is Y, a positive contact id is linked and msg.arg2 is 1.
                if ( PhoneActions.isSmsCapable( activity.getApplicationContext() )
                        &&
                        settingValues.getAsString( getResources().getString( R.string.app_cfg_param_useGsm )).trim().equals("Y")
                        &&
                        phonebookId>0
                        && (msg.arg2==1)
                        ){
                    ContactsHelper.deleteContact(activity, phonebookId);
                }

                // delete appointments related to deleted user id
                AppointmentRepository.removeCustomerFromAppointments(userId, activity,
                        dbHelper);

                // The customer row goes last, after its photos and appointment links have been
                // handled, so those steps can still use userId.
                dbHelper.getWritableDatabase().delete( userTable, "_id = ?", whereArgs );

                // set result code
                Intent intent=new Intent();
                // Returning NO_ID as user_db_id tells the caller that the record no longer exists.
                intent.putExtra("user_db_id", NO_ID);
                setResult(RESULT_OK, intent);

                CreateUserActivity.this.finish();
            }

            return false;
        }
    };

    /**
     * Created during construction on the main thread, so runnables posted here from LoadPhotosTask
     * run on the UI thread.
     */
    final Handler handler = new Handler();


    /**
     * Absolute path of the file the camera writes into; set by createImageFile, read when the
     * camera returns and then cleared.
     */
    String photoPath;




    /**
     * Empties the app's external Pictures directory before creating a fresh temp file, so only the
     * latest capture file is left there. Example: two earlier photo-*.jpg files are deleted, then
     * one new file is made and its path is stored in photoPath. IOException from createTempFile
     * reaches the caller.
     */
    private File createImageFile() throws IOException {

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // cleanup storageDir
        //noinspection ConstantConditions
        if (storageDir.isDirectory()) {
            for (File f: storageDir.listFiles())
                f.delete();
        }

        // File.createTempFile puts a generated unique part between the photo- prefix and the .jpg
        // suffix.
        File image = File.createTempFile("photo-", ".jpg", storageDir);
        photoPath = image.getAbsolutePath();
        return image;
    }
    /**
     * FileProvider content URI for the capture file; camera apps get access to it before launch,
     * and that access is revoked once the result arrives.
     */
    Uri photoUri=null;


    /**
     *  Load photo thumbnails in background
     */
    class LoadPhotosTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Label shown with the thumbnails, built as surname and name joined by a space.
         */
        String title=""; // label passed to the thumbnails
        /**
         * Row id whose photos are listed; it shadows the activity's userId.
         */
        long userId=-1; // photo owner

        public LoadPhotosTask(String title, long userId){
            super();
            this.title=title;
            this.userId=userId;
        }

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected Integer doInBackground(Void... p){
            // doInBackground runs on a worker thread, so the spinner is shown and hidden through
            // the main thread handler instead of directly.
            handler.post( new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.photo_progress).setVisibility(View.VISIBLE); // show progress
                }
            });

            // PhotoHelper receives the UI handler and the progress dialog along with the
            // photo_list container it fills for this owner.
            PhotoHelper photoHelper=new PhotoHelper(activity, dbHelper);
            photoHelper.showPhotoThumbnails(handler, progressDialog,
                    (LinearLayout)findViewById(R.id.photo_list), userId, title);

            handler.post( new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.photo_progress).setVisibility(View.GONE); // hide progress
                }
            });


            return Integer.valueOf(0);
        }
    }

    /**
     * Handles a button of the contact dialog and closes the dialog.
     */
    private void onContactAction(Dialog dialog, View view){

        // Both the call and SMS buttons load the stored row and build the text from the simple
        // message template, replacing the first name, name and signature patterns. Numbers shorter
        // than 4 characters after trimming are skipped; for example "123" leaves the switch with
        // nothing sent. The dialog is still dismissed at the end.
        switch (view.getId())
        {
            case R.id.call_btn:
            case R.id.sms_btn:
                ContentValues v = CustomerTable.loadUserValues(userId, activity, dbHelper);
                if ( null != v )
                {
                    String userTel = v.getAsString( getApplicationContext().getResources().getString(R.string.tc_user_tel_no)  );
                    userTel=userTel.trim();

                    /// load message template. replace pattern. send
                    String msg=ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate) );
                    // The last argument to getDisplayName is 0 for the fname pattern and 1 for the
                    // name pattern.
                    msg = msg.replace(activity.getString(R.string.smsPattern_fname), CustomerTable.getDisplayName(activity, dbHelper, userId, 0) );
                    msg = msg.replace(activity.getString(R.string.smsPattern_name), CustomerTable.getDisplayName(activity, dbHelper, userId, 1) );
                    msg = msg.replace(activity.getString(R.string.smsPattern_signature), ConfigDatabase.getConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign)));


                    if (view.getId()==R.id.email_btn){

                        String email = v.getAsString( activity.getString(R.string.tc_user_email) );
                        email=email.trim();
                        if (email.length() < 4) {
                            break;
                        }

                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        emailIntent.setType("message/rfc822");

                        startActivity(Intent.createChooser(emailIntent, getResources().getString( R.string.text_email)));
                    }
                    else if (view.getId()==R.id.sms_btn) {
                        // The SMS button sends the filled template to the stored number.
                        if (userTel.length() < 4) {
                            break;
                        }
                        PhoneActions.sendSms(this, userTel, msg, false);
                    }
                    else {
                        // CALL
                        if (userTel.length() < 4) {
                            break;
                        }
                        // Any other button that reaches this branch, here the call button, opens
                        // the dialer with the stored number.
                        PhoneActions.dialNumber(this, userTel);
                    }
                }
                break;
            // The whole row and its icon share one handler, so a tap on either opens the same
            // WhatsApp dialog.
            case R.id.whatsapp_ll:
            case R.id.whatsapp_btn:
                /// load contact data.

                ContentValues v2 = CustomerTable.loadUserValues(userId, activity, dbHelper);
                if ( null == v2 )
                {
                    break;
                }
                String userTel = v2.getAsString( getApplicationContext().getResources().getString(R.string.tc_user_tel_no)  );
                userTel=userTel.trim();

                // The label is the surname, followed by a space and the name only when the surname
                // part is non-empty; for example "Doe" and "Jan" give "Doe Jan".
                String name="" + v2.getAsString( getString(R.string.tc_user_surname));
                if ( false == name.isEmpty() ){
                    name += " "
                            +
                            v2.getAsString( getString(R.string.tc_user_name));
                }

                WhatsAppContactDialog.showWhatsAppDialog(activity, userTel, name  );

                break;
        }


        // Reached after every handled button, including cancel and the early breaks for short
        // numbers or a missing record.
        dialog.dismiss();
    }


    /**
     * Asks the package manager for the service class named in resources; any match counts as
     * installed, and an empty list gives false.
     */
    public static boolean isCallLogInstalled(Context cont)
    {
        Intent it=new Intent();

        it.setClassName( cont.getString(R.string.libcalllog_pkg), cont.getString(R.string.libcalllog_clist_srvc) );

        List<ResolveInfo> res=cont.getPackageManager().queryIntentServices( it, 0);

        return (res.size()>0);
    }


    /**
     * Uses its own DatabaseHelper, which is closed before returning. Each field is filled from the
     * row only while it is empty, so text typed before onStart calls this again is kept. When no
     * row matches, the fields are left alone and only the thumbnail task starts.
     */
    private void loadUser(long id){
        DatabaseHelper dbHelper=new DatabaseHelper( getApplicationContext() );
        String []columnsToReturn={
                "_id",
                getResources().getString(R.string.tc_user_group_id),
                getResources().getString(R.string.tc_user_phonebook_id),
                getResources().getString(R.string.tc_user_name),
                getResources().getString(R.string.tc_user_surname),
                getResources().getString(R.string.tc_user_tel_no),
                getResources().getString(R.string.tc_user_email),
                getResources().getString(R.string.tc_user_address),
                getResources().getString(R.string.tc_user_loc_lat),
                getResources().getString(R.string.tc_user_loc_lng),
                getResources().getString(R.string.tc_user_note)
        };

        // Bound to the _id = ? placeholder, so exactly one row or none is returned.
        String[] whereArgs={""+id};

        Cursor c=dbHelper.getReadableDatabase().query(userTable,
                columnsToReturn,
                "_id = ?" ,
                whereArgs, null, null, null, null
        );

        if (c!=null)
        {
            // moveToFirst returns false when the query finds no row, which skips every copy below.
            if ( c.moveToFirst() )
            {
                /* fill empty fields from the stored record */
                if ( 0==firstNameField.getText().toString().trim().length()  ){
                    // The stored surname goes into firstNameField, matching how onActionClick
                    // saves it.
                    firstNameField.setText(  c.getString(  c.getColumnIndex(  getResources().getString( R.string.tc_user_surname) )  )  );
                }
                if ( 0==nameField.getText().toString().trim().length()  ){
                    nameField.setText(  c.getString(  c.getColumnIndex(  getResources().getString( R.string.tc_user_name) )  )  );
                }
                if ( 0==phoneField.getText().toString().trim().length()  )
                {
                    phoneField.setText(  c.getString(  c.getColumnIndex(  getResources().getString( R.string.tc_user_tel_no) )  )  );
                }
                if ( 0== emailField.getText().toString().trim().length()  )
                {
                    emailField.setText(  c.getString(  c.getColumnIndex(  getResources().getString( R.string.tc_user_email) )  )  );
                }
                if ( 0== ((EditText)findViewById(R.id.address)).getText().toString().trim().length()  )
                {
                    ((EditText)findViewById(R.id.address)).setText(  c.getString(  c.getColumnIndex(  getResources().getString( R.string.tc_user_address) )  )  );
                }
                if ( 0==noteField.getText().toString().trim().length()  )
                {
                    noteField.setText(  c.getString(  c.getColumnIndex(  getResources().getString( R.string.tc_user_note) )  )  );
                }

                /* handle phone book id */
                Integer pbId=c.getInt(  c.getColumnIndex(  getResources().getString( R.string.tc_user_phonebook_id) ));
                ((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(false);
                // The copy to phone checkbox is cleared first and then checked only for a positive
                // stored contact id; phonebookId takes the stored value even when it is zero.
                if (pbId!=null){
                    phonebookId=pbId;
                    if (pbId>0){
                        ((CheckBox)findViewById(R.id.chk_cp_to_phone)).setChecked(true);
                    }
                }

                /* servant group */
                if (groupId==-1L){

                    // The stored group is used only when none was chosen yet, such as through the
                    // selection dialog.
                    groupId=c.getLong(  c.getColumnIndex(  getResources().getString( R.string.tc_user_group_id) ) );

                }
                // showGroup leaves groupId unchanged when no group row is found for it.
                showGroup(groupId);

                /* customer location */
                if (  this.latitude==-1 && this.longitude==-1 )
                {
                    // The stored location is used only when none is known yet, and it is written
                    // to shared preferences because onResume reloads latitude and longitude from
                    // there.
                    this.latitude=c.getDouble(  c.getColumnIndex(  getResources().getString( R.string.tc_user_loc_lat) ) );
                    this.longitude=c.getDouble(  c.getColumnIndex(  getResources().getString( R.string.tc_user_loc_lng) ) );

                    SharedPreferences sh=getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(),  MODE_PRIVATE );
                    SharedPreferences.Editor ed=sh.edit();
                    // SharedPreferences has no double type, so the coordinates are stored as
                    // floats.
                    ed.putFloat( getString(R.string.appShPref_retValCuGpsLat), new Float( latitude) );
                    ed.putFloat( getString(R.string.appShPref_retValCuGpsLng), new Float( longitude) );
                    // commit writes synchronously, so the values are in place before onResume
                    // reads them.
                    ed.commit();

                    ((ImageView)findViewById(R.id.location_iv)).setImageResource(   UiHelper.getThemeAttrResource(  activity, R.attr.formBtnMapLocOFFico)  );
                }
                else{
                    ((ImageView)findViewById(R.id.location_iv)).setImageResource( UiHelper.getThemeAttrResource(activity, R.attr.formBtnMapLocONico)  );
                }
            }
        }

        // The cursor is closed whether or not a row was found.
        if (c!=null)
        {
            c.close();
        }

        dbHelper.close();

        // Thumbnails are labelled with the surname and name as currently shown in the fields,
        // after the stored values have been filled in.
        new LoadPhotosTask(
                firstNameField.getText().toString().trim() + " " + nameField.getText().toString().trim(),
                id
        ).execute();
    }


    /**
     * Looks up the group row, sets the button background to that group's service icon, uses white
     * text, and shows the surname and name joined with no separator, so "A" and "B" give "AB".
     * groupId is updated only after a row is found.
     */
    private void showGroup(long id) {
        final ContentValues gv = ServantDao.getServant(id, this.activity, this.dbHelper);
        if ( null == gv) {
            return;
        }

        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setBackgroundResource(
                ServantDao.getServiceIcon(
                        this.activity,
                        gv.getAsInteger(  this.activity.getString(R.string.tc_servant_const_id) )
                )
        );
        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setTextColor(0xFFFFFFFF);
        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setText(
                gv.getAsString(this.activity.getString(R.string.tc_servant_surname) ) + gv.getAsString(this.activity.getString(R.string.tc_servant_name))
        );
        groupId = id;
    }


    ///////////////////////////////////////////////////////
    //
    // Message board dialog for user
    //
    /////////////////////////////////////////////////////


    public static void showCallLogRequired(final Activity hostAct)
    {

        // Shows the library-required text under a "!" title, together with a link for getting the
        // library.
        MessageDialog.showWithLink(hostAct, "!", hostAct.getString( R.string.text_CallLogLibRequired ), "http://www.vendor.example/apps/CallLogLib" );
    }




    /// HANDLE ACTIVITIES RESULTS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress overlay shown before the map opens is hidden on every result; the try block
        // lets this pass if the view cannot be found.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            ((RelativeLayout)findViewById(R.id.running_circle_progress_rl)).setVisibility( View.GONE);
        }
        catch (Exception e){

        }

        /* get data from call log library */
        if (requestCode==21092){
            // A cancelled pick returns no intent or no cn extra, which leaves the phone field
            // untouched.
            if (data==null){
                return ;
            }
            if (data.hasExtra("cn")==false){
                return;
            }
            // The number picked from the call log replaces whatever the phone field held.
            phoneField.setText(data.getStringExtra("cn"));
        }
        else if (requestCode == (int) getResources().getInteger( R.integer.CAMERA_REQUEST_ACTIVITY_ID) ) {
            // A photo is saved only on RESULT_OK, linked to the current userId, and the thumbnails
            // are then reloaded; any exception is swallowed.
            if(resultCode == RESULT_OK){
                try {
                    new PhotoHelper(activity, dbHelper).savePhoto(activity, userId, photoPath) ;
                    new LoadPhotosTask(firstNameField.getText().toString().trim() + " " + nameField.getText().toString().trim(), userId).execute();

                    // Removes the read and write grants given to the camera apps before launch.
                    getApplicationContext().revokeUriPermission( photoUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }
                catch (Exception e){

                }
            }

            // cleanup
            photoPath=null;
            // The path and URI are cleared for every camera result, so the next capture starts
            // fresh.
            photoUri=null;
        }
        else if (requestCode == 21091  ){
            // Thumbnails are rebuilt with an empty label, on the main thread.
            try {
                new PhotoHelper(activity, dbHelper).showPhotoThumbnails(handler, progressDialog,
                        (LinearLayout)findViewById(R.id.photo_list), userId, "");
            }
            catch (Exception e){

            }
        }
        else if (requestCode==(int) getResources().getInteger( R.integer.EDIT_TEXT_ACTIVITY_ID ) && resultCode == RESULT_OK)
        {
            // The editor returns the column name under dcn and the edited text under t; only the
            // note column is handled.
            if (   data.getStringExtra("dcn").equals( activity.getString( R.string.tc_user_note)  )  )
            {
                Handler h = new Handler();
                h.post( new Runnable() {
                    @Override
                    public void run() {
                        ((EditText) findViewById(R.id.note)).setText( data.getStringExtra("t") );
                    }
                }  );

            }
        }
        else if (requestCode==43615 && ( null!=data) && data.hasExtra("lat") && data.hasExtra("lng")){
            // location chosen on map
            this.latitude=data.getDoubleExtra("lat", -1);
            // The map result is stored here only when both the lat and lng extras are present.
            this.longitude=data.getDoubleExtra("lng", -1);
        }
        else
        {
            // Every other result, including the group editor and results that failed the
            // conditions above, redraws the group button, falling back to the default group when
            // none is cached.
            if (groupId==-1){

                groupId=ServantRepo.getDefaultServantId(getApplicationContext() );
            }


            // Shows the cached group id, or the default servant id when none was cached.
            showGroup( groupId );  // cached group id, or the default servant id
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before onStart, which depends on the fields, helpers and userId prepared here.
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with its attributes.
        UiHelper.applyTheme(activity);

        /* Remove the title bar */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* store layout to activity */
        setContentView( R.layout.create_user);

        // Ads load and show only when no trial is available; otherwise the view is hidden and
        // adView stays null.
        if ( false == SubscriptionPeriods.isTrialAvailable( activity ) ) {
            AdRequestFactory rf=new AdRequestFactory();

            // Look up the AdView as a resource and load a request.
            adView = (AdView) this.findViewById(R.id.adView);
            adView.loadAd( rf.buildAdRequest( activity ) );

            this.findViewById(R.id.adView).setVisibility( View.VISIBLE  );
        }
        else{
            this.findViewById(R.id.adView).setVisibility( View.GONE  );
        }

        // Clears any state left from an earlier instance, so a new form starts without a photo or
        // a location.
        photoPath=null;
        photoUri=null;
        latitude=-1;
        longitude=-1;

        {
            // Both preference keys are reset to -1 so that onResume does not pick up a location
            // left by an earlier form; loadUser fills them from the record.
            SharedPreferences sh=getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(), MODE_PRIVATE );
            SharedPreferences.Editor edt=sh.edit();

            edt.putFloat(  getString(R.string.appShPref_retValCuGpsLat), new Float( -1) );
            edt.putFloat(  getString(R.string.appShPref_retValCuGpsLng), new Float( -1) );
            edt.commit();
        }

        // The config helper is created before the settings are loaded from the same configuration
        // database.
        this.configHelper=new ConfigDatabase( getApplicationContext() );
        // settingValues provides the useGsm setting used by the delete, save and contact dialog
        // logic.
        this.settingValues=ConfigDatabase.loadConfig( getApplicationContext() ); // load config

        /* create helpers */
        this.dbHelper=new DatabaseHelper( activity );
        // A non-cancelable "wait" dialog handed to PhotoHelper; onResume and onDestroy hide it.
        this.progressDialog=new ProgressDialog( activity );
        this.progressDialog.setMessage( activity.getString( R.string.text_Wait )  );
        this.progressDialog.setCancelable(  false  );

        this.firstNameField =(EditText) findViewById(R.id.first_name);
        this.nameField =(EditText)findViewById(R.id.name);
        this.phoneField=(EditText) findViewById(R.id.tel_no);
        this.emailField=(EditText)findViewById(R.id.email);
        this.noteField=(EditText)findViewById(R.id.note);
        this.groupButton=(Button)findViewById(R.id.customer_group_sel_btn);

        // Table name read from resources and used by every query, insert, update and delete in
        // this screen.
        this.userTable=getApplicationContext().getResources().getString(R.string.db_tbl_user);


        /* process intent */
        this.NO_ID=-1; /* undefined */
        // A missing extra gives NO_ID, which selects the create mode.
        this.userId=getIntent().getLongExtra("user_db_id", NO_ID);
        this.lastPhone="";
        // Kept only so it can be echoed back to the caller when the screen closes.
        this.servantId=getIntent().getLongExtra("servant_id", NO_ID);

        /* register reaction on call/sms button */
        findViewById(R.id.callsms_btn).setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact dialog opens with "?" as its title.
                showContactDialog(v, "?");
            }
        }   );
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateUserActivity.this.onActionClick(view);
            }
        }  );

        // A new record has nothing to delete, so the delete button is hidden and gets no listener.
        if (userId==NO_ID){
            ((ImageButton) findViewById(R.id.delete_btn)).setVisibility(View.GONE);
        }
        else{
            ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CreateUserActivity.this.onActionClick(view);
                }
            });
        }
        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateUserActivity.this.onActionClick(view);
            }
        }  );
        groupButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The chosen group comes back through groupSelectedCallback.
                        GroupSelectDialog.showGroupSelectDialog(activity, dbHelper, groupSelectedCallback);

                    }
                }
        );

        // Starts the camera; on API 23 and later it first asks for permissions, creates the output
        // file and grants every matching camera app access to it.
        findViewById(R.id.add_photo_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    Intent  pictureIntent = null;
                    // Below API 23 the capture intent carries no output file and no permission
                    // request.
                    if (Build.VERSION.SDK_INT < 23) {
                        pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    } else {
                        // A true result ends the click here; onRequestPermissionsResult clicks
                        // this button again once CAMERA is among the handled permissions.
                        if ( true ==    PermissionHelper.requestPermissions( activity, new Handler(), 3 )    ){
                            return;
                        }
                        // only at runtime
                        pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // Ensure that there's a camera activity to handle the intent
                        if (pictureIntent.resolveActivity(getPackageManager()) == null) {
                            // Without an activity that can handle image capture, nothing is
                            // launched.
                            return;
                        }

                        File imageFile = null;
                        try {
                            // A failed file creation is only logged, and the null check below then
                            // stops the capture.
                            imageFile = createImageFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (imageFile==null){
                           return;
                        }

                        // The authority is the package name plus ".provider", which has to match
                        // the FileProvider the app declares.
                        photoUri=FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", imageFile);
                        int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

                        // let every camera app write to the photo file
                        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(pictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        // Each activity that can handle the capture intent gets read and write
                        // access to the URI, because the user may pick any of them.
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, photoUri, flag);

                        }

                        // The same flags are also set on the intent itself, beside the per-package
                        // grants.
                        pictureIntent.addFlags(flag);
                        //Wraps our storage stream around intent.

                        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                    }

                        // The result arrives under CAMERA_REQUEST_ACTIVITY_ID and is saved in
                        // onActivityResult.
                        startActivityForResult(pictureIntent,
                                (int) getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID) );


                    }
                }
        );


        /* start service edit activity */
        ((ImageButton)findViewById(R.id.edit_cu_group_btn)).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent;
                // Opens the editor for the current group; its result falls into the final branch
                // of onActivityResult, which redraws the group button.
                intent=new Intent( getApplicationContext(), UpdateServantActivity.class );
                intent.putExtra("servant_id", groupId);
                startActivityForResult( intent,   getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID) );
            }
        }  );

        ((ImageButton)findViewById(R.id.email_now)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a saved customer can be mailed, because the template placeholders are
                // filled from the stored row through userId.
                if (userId==NO_ID){
                    return;
                }

                // Addresses shorter than 2 characters after trimming are ignored.
                if (((EditText)findViewById(R.id.email)).getText().toString().trim().length()<2){
                    return;
                }

                /* text to share */
                String email=((EditText)findViewById(R.id.email)).getText().toString().trim();

                /// load message template. replace pattern. send
                String msg= ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate) );
                // The same template filling as in onContactAction: first name, name, then
                // signature.
                msg = msg.replace(activity.getString(R.string.smsPattern_fname), CustomerTable.getDisplayName(activity, dbHelper, userId, 0) );
                msg = msg.replace(activity.getString(R.string.smsPattern_name), CustomerTable.getDisplayName(activity, dbHelper, userId, 1) );
                msg = msg.replace(activity.getString(R.string.smsPattern_signature), ConfigDatabase.getConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign) ));
                // share intent
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "... ?");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email) ));
            }
        }  );

        ((ImageView)findViewById(R.id.ico_search_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Hands the trimmed note text to the search screen.
                intent=new Intent(getApplicationContext(), SearchTextAct.class);
                intent.putExtra("tx", ((EditText)findViewById(R.id.note)).getText().toString().trim() );
                startActivity(intent);
            }
        });


        ((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            // Appends a separator line to the note.
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.note)).append("\n------\n");
            }
        });

        ((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date and time formats follow the device's locale settings, and the note gets " *
                // date  time *  " appended.
                DateFormat df = android.text.format.DateFormat.getDateFormat( activity.getApplicationContext() );
                DateFormat tf = android.text.format.DateFormat.getTimeFormat( activity.getApplicationContext() );
                ((EditText)findViewById(R.id.note)).append( " * " + df.format( new Date() ) + "  " + tf.format( new Date() ) + " *  " );
            }
        }  );

        ((ImageView)findViewById(R.id.location_iv)).setOnClickListener( new View.OnClickListener() {
            // Shows the progress overlay, which onActivityResult hides, and opens the map with the
            // current coordinates (-1 when there is no location). The lt label is built from both
            // name fields.
            @Override
            public void onClick(View v) {

                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);

                // choice location on map intent
                Intent intent= new Intent( getApplicationContext(),   MapItemLocationAct.class  );
                //- params : location latitude, longitude, label
                intent.putExtra("l4", 1);
                intent.putExtra("lat", latitude);
                intent.putExtra("lng", longitude);
                intent.putExtra("ee", 123);
                String lab="";
                // The label joins the first name and name with a space only when the first part is
                // non-empty, so "Doe" and "Jan" give "Doe Jan".
                if (  ((EditText)findViewById(R.id.first_name)).getText().toString()!=null ){
                    lab=((EditText)findViewById(R.id.first_name)).getText().toString();
                }
                if (  ((EditText)findViewById(R.id.name)).getText().toString()!=null ){

                    if ( !lab.isEmpty() ){
                        lab+=" ";
                    }
                    lab+=((EditText)findViewById(R.id.name)).getText().toString();
                }
                intent.putExtra("lt", lab);

                // The chosen location returns under request code 43615 as lat and lng extras.
                startActivityForResult(  intent,   43615 );
            }
        }  );

        ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);


        // When the phone field gains focus while empty, a dialog offers picking a number from the
        // call log or typing it; phoneNumberCallback handles the choice.
        phoneField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus does nothing.
                    if ( false == hasFocus ){return;}

                    if ( ( ((EditText)view).getText().toString()==null )
                            ||
                         (  ((EditText)view).getText().toString().isEmpty() )
                            )
                    {
                        ButtonDialog.showButtonDialog(
                                activity, phoneNumberCallback, R.layout.phone_number_dlg,
                                new int[]{R.id.from_calllog_btn, R.id.enter_number_btn, R.id.dialog_cancel_btn}, getString(R.string.text_tel_no),
                                Gravity.CENTER
                        );
                    }
            }
        }  );



        /* alloc footer menu */
        this.footerMenu=new FooterMenu();
        // The footer menu is set up last, after the layout and the helpers exist.
        this.footerMenu.setup(activity);
    }


    @Override
    protected void onDestroy() {
        // Releases the progress dialog, the ad and the shared database helper before calling the
        // superclass.
        if ( this.progressDialog != null ) {
            this.progressDialog.hide();
        }
        if ( null != this.adView ) {
            this.adView.destroy();
        }if (this.dbHelper != null) {
            // Closes the helper that the callbacks, dialogs and PhotoHelper share.
            this.dbHelper.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses the ad while the screen is in the background.
        if ( null != this.adView ) {
            this.adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A result of 0 from the helper lets the camera flow run again.
        int permissionsHandledState= PermissionHelper.onRequestPermissionsResult(this, new Handler(), requestCode, permissions, grantResults);

        if ( 0 == permissionsHandledState ){
            // retry taking the photo once camera permission is granted
            for ( String perm : permissions ) {
                if ( perm.equals( Manifest.permission.CAMERA  )  ){
                    // Repeats the add-photo click so the capture continues without a second tap.
                    findViewById(R.id.add_photo_btn).callOnClick();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        // Runs after onActivityResult and after onStart, so the location always comes from shared
        // preferences here.
        super.onResume();

        if ( this.progressDialog != null ) {
            this.progressDialog.hide();
        }
        if ( null != this.adView ) {
            this.adView.resume();
        }

        /* read choice from GPS / MapView  */
        SharedPreferences sh=getApplicationContext().getSharedPreferences( getApplicationContext().getPackageName(),  MODE_PRIVATE );
        // A missing key reads as -1, meaning no location.
        this.latitude= sh.getFloat(  this.getString(R.string.appShPref_retValCuGpsLat) ,  -1   );
        this.longitude= sh.getFloat(  this.getString(R.string.appShPref_retValCuGpsLng) ,  -1   );
        // The map icon is off only when both coordinates are -1.
        if (  this.latitude==-1 && this.longitude==-1 )
        {
            ((ImageView)findViewById(R.id.location_iv)).setImageResource(  UiHelper.getThemeAttrResource( activity, R.attr.formBtnMapLocOFFico)   );
        }
        else{
            ((ImageView)findViewById(R.id.location_iv)).setImageResource(  UiHelper.getThemeAttrResource( activity, R.attr.formBtnMapLocONico)   );
        }
    }



    @Override
    protected void onStart() {
        // Runs on every return to the foreground. For a new record it fills empty phone and name
        // fields from intent extras and ensures a group is set, closing the screen if no default
        // group exists. It ends by calling loadUser for every record.
        super.onStart();

        if (userId==NO_ID) {
            // A new record cannot be deleted.
            this.findViewById(R.id.delete_btn).setEnabled(false);

            try {
                if ((phoneField.getText().toString().trim().length() == 0)) {
                    // The phone extra uses the same key as the phone column name; exceptions are
                    // swallowed.
                    lastPhone = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_tel_no));
                    phoneField.setText(lastPhone);
                }
            } catch (Exception e) {
            }
            try {
                if ((firstNameField.getText().toString().trim().length() == 0) && (nameField.getText().toString().trim().length() == 0)) {
                    // The single name extra is copied into both the first name and name fields,
                    // but only when both are empty.
                    lastName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_name));
                    firstNameField.setText(lastName);
                    nameField.setText(lastName);
                }
            } catch (Exception e) {
            }

            /* ensure that group id is saved ! */
            if (groupId == -1) {
                groupId = ServantRepo.getDefaultServantId(getApplicationContext());
                // Without a default group the screen finishes; no result is set, so the caller
                // receives RESULT_CANCELED.
                if (groupId == (long) -1) {
                    finish();
                    return;
                }

                // Redraws the button for the default group and caches its id.
                showGroup(groupId);
            }
        }



        /* load user data */
        loadUser(userId);
    }

    /**
     * Dispatches the save, cancel and delete buttons by view id, and returns true in every case.
     */
    public boolean onActionClick(View v)
    {
        int id= (int) v.getId();

        Intent intent = new Intent();

        /* add user */
        if (id==R.id.ok_btn){

            // Saving needs at least one name field with 2 or more characters after trimming; for
            // example "J" and "" save nothing and the screen stays open.
            if ( (firstNameField.getText().toString().trim().length()<2) && nameField.getText().toString().trim().length()<2){
                return true;
            }

            // This local helper shadows the field and is closed after the write.
            DatabaseHelper dbHelper=new DatabaseHelper( getApplicationContext() );
            ContentValues initialValues = new ContentValues();

            // Each column is written from the trimmed field text; surname comes from
            // firstNameField.
            initialValues.clear();
            initialValues.put(  getResources().getString(R.string.tc_user_group_id), groupId );
            initialValues.put(   getResources().getString(R.string.tc_user_surname) , firstNameField.getText().toString().trim() ); /* surname */
            initialValues.put(  getResources().getString(R.string.tc_user_name) , nameField.getText().toString().trim()   );
            initialValues.put(  getResources().getString(R.string.tc_user_tel_no) , phoneField.getText().toString().trim() );
            initialValues.put(  getResources().getString(R.string.tc_user_email) , emailField.getText().toString().trim() );
            initialValues.put(  getResources().getString(R.string.tc_user_address) , ((EditText)findViewById(R.id.address)).getText().toString().trim() );
            initialValues.put(  getResources().getString(R.string.tc_user_note) , noteField.getText().toString().trim() );
            // -1 is stored for both coordinates when there is no location.
            initialValues.put(  getResources().getString(R.string.tc_user_loc_lat) , this.latitude );
            initialValues.put(  getResources().getString(R.string.tc_user_loc_lng) , this.longitude );

            /* add/update/delete device address book contact !!! */
            if (  ((CheckBox)findViewById(R.id.chk_cp_to_phone)).isChecked()    ) {
                /* if new or current is not already synchronized */
                if (     (userId!=NO_ID  &&  phonebookId==NO_ID)  ||   (userId==NO_ID)  ){

                    // A contact is created only for a new customer, or an existing one whose
                    // phonebookId is exactly -1; while permissions are pending, nothing is saved
                    // and the user has to press OK again.
                    if (  ( true ==    PermissionHelper.requestPermissions(this, new Handler(), 1 ) )    ){
                        return true;
                    }

                    // The new contact id is kept for the database write below.
                    phonebookId=ContactsHelper.addContact(activity, firstNameField.getText().toString().trim(), nameField.getText().toString().trim(), phoneField.getText().toString().trim(), emailField.getText().toString().trim(), ((EditText)findViewById(R.id.address)).getText().toString().trim() );
                }
            }
            else if (  PhoneActions.isSmsCapable( activity.getApplicationContext() )
                    &&
                    settingValues.getAsString( getResources().getString( R.string.app_cfg_param_useGsm )).trim().equals("Y")
                    &&
                    phonebookId>0
                    ){
                // delete
                if (  ( true ==    PermissionHelper.requestPermissions(this, new Handler(), 1 ) )    ){
                    // Unchecking the box removes a linked contact only when the device can send
                    // SMS and useGsm is Y; pending permissions stop the save here too.
                    return true;
                }

                // After deletion, -1 is stored so the row no longer points at the contact.
                ContactsHelper.deleteContact(activity, phonebookId);
                phonebookId=-1;
            }


            // Editing an existing customer updates the row, including the contact link, and
            // refreshes the linked contact.
            if (userId!=NO_ID){
                String []whereArgs={""+userId};

                // A value of -1 is written here after an unlink, clearing the stored link.
                initialValues.put(   getResources().getString(R.string.tc_user_phonebook_id) , phonebookId );
                if (  phonebookId>0  ){
                    // The address book contact is brought in line with the current field values.
                    ContactsHelper.updateContact(activity, phonebookId, firstNameField.getText().toString().trim(), nameField.getText().toString().trim(), phoneField.getText().toString().trim(), emailField.getText().toString().trim(), ((EditText)findViewById(R.id.address)).getText().toString().trim() );
                }
                // The update touches only the row with this id.
                dbHelper.getWritableDatabase().update( userTable, initialValues, "_id = ?", whereArgs );
            }
            else {
                // insertOrThrow raises SQLException when the insert fails, and userId takes the
                // new row id.
                userId=dbHelper.getWritableDatabase().insertOrThrow(userTable, null, initialValues );

                String []whereArgs={""+userId};
                initialValues.clear();
                // The contact id is written in a second update, keyed by the id just returned.
                initialValues.put(   getResources().getString(R.string.tc_user_phonebook_id) , phonebookId );
                dbHelper.getWritableDatabase().update( userTable, initialValues, "_id = ?", whereArgs );

                // Runs with the newly assigned userId, after the row exists.
                PhotoTable.unlinkCustomer(userId, activity, dbHelper);
            }

            // The local helper is closed once every write is done.
            dbHelper.close();

            // set result code
            intent.putExtra("user_db_id", userId);
            // Returns the field text as typed, without trimming, under the column names as keys.
            intent.putExtra(   getApplicationContext().getResources().getString(R.string.tc_user_surname)  , firstNameField.getText().toString() );
            intent.putExtra(  getApplicationContext().getResources().getString(R.string.tc_user_name)  , nameField.getText().toString()   );
            // Echoes back the servant id received from the caller.
            intent.putExtra("servant_db_id", servantId);

            setResult(RESULT_OK, intent);

            // Finishing here hands the result to the caller.
            finish();
        }


        /* cancel action */
        if (id==R.id.cancel_btn){
            // Cancelling an existing record still returns RESULT_OK with its id and the current
            // name text; a new record returns RESULT_CANCELED.
            if (userId!=NO_ID){
                intent.putExtra("user_db_id", userId);
                intent.putExtra(   getApplicationContext().getResources().getString(R.string.tc_user_surname)  , firstNameField.getText().toString() );
                intent.putExtra(  getApplicationContext().getResources().getString(R.string.tc_user_name)  , nameField.getText().toString()   );

                setResult(RESULT_OK, intent);
            }else{
                setResult(RESULT_CANCELED, intent);
            }

            intent.putExtra("servant_db_id", servantId);
            finish();
        }

        // The last argument is true when a contact is linked, so the confirmation can offer
        // removing it too; the answer arrives in deleteCallback.
        if (  id==R.id.delete_btn  &&  userId != NO_ID  ){
            if (phonebookId>0){
                ConfirmDeleteDialog.showConfirmDeleteDialog(v, "?", deleteCallback, true);
            }
            else{
                ConfirmDeleteDialog.showConfirmDeleteDialog(v, "?", deleteCallback, false);
            }
        }

        // The click counts as handled for every id.
        return true;
    }




    /* show contact dialog */
    public void showContactDialog( View view, final String userName )
    {


        /* create, set layout, and show contact dialog */
        final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
        // Builds the contact dialog and hides each row the device, the useGsm setting or the
        // customer's stored contact data cannot support; edit and search are always hidden.
        dialog.setContentView( R.layout.cu_list_item_dialog );
        dialog.setTitle( userName );
        DateTimeFormats.applyTitleStyle( dialog );
        dialog.setCancelable( true );

        // hide unsupported action
        dialog.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
        // Search is not offered from this screen.
        dialog.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
        dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);

        {
            // useGsm is read straight from the configuration database here, while other checks use
            // the loaded settingValues.
            boolean useGsm =  ConfigDatabase.getConfigValue( activity, activity.getString(R.string.app_cfg_param_useGsm)  ).trim().equals("Y")                        ;

            // disable call button for no gsm enabled devices
            if (    ( false == useGsm )                ||
                    (
                            false == PhoneActions.isVoiceCapable( activity )
                    )
            ){
                // Calls need useGsm set to Y and a voice-capable device.
                dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
            }
            // disable sms button for no gsm enabled devices
            if (      (    false == useGsm    )            ||
                    (  false == PhoneActions.isSmsCapable( activity )  )
            ){
                // SMS needs useGsm set to Y and an SMS-capable device.
                dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
            }

            // if no active numbers exist hide "Call" and "SMS" actions
            int ce=CustomerTable.getContactFlags(userId, activity, dbHelper);
            {
                // EMAIL !
                if ( (ce&2) != 0) {
                    ((Button)dialog.findViewById(R.id.email_btn)).setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CreateUserActivity.this.onContactAction(dialog, v);
                        }
                    } );
                } else {
                    // Bit value 2 of getContactFlags gates the email button; when it is clear the
                    // row is hidden.
                    dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);

                }
            }

            // Bit value 1 gates SMS and calls; for example, ce equal to 2 hides both rows even
            // when the device supports them.
            if (  settingValues.getAsString( getResources().getString( R.string.app_cfg_param_useGsm ) ).trim().equals("Y")
                    &&
                    (    (ce&1) != 0  )    )
            {

                ((Button)dialog.findViewById(R.id.sms_btn)).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CreateUserActivity.this.onContactAction(dialog, v);
                    }
                } );

                ((Button)dialog.findViewById(R.id.call_btn)).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CreateUserActivity.this.onContactAction(dialog, v);
                    }
                } );

            }   else {
                // can call or sms ?
                dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
                // Both rows are hidden in this branch, even if the checks above left them visible.
                dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
            }


            // The WhatsApp row needs the app to be installed and bit value 1 of the contact flags.
            if (  WhatsAppContactDialog.isWhatsAppInstalled( activity )
                  &&
                  (    (ce&1) != 0  )    ){
                dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.whatsapp_btn).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CreateUserActivity.this.onContactAction(dialog, v);
                    }
                } );
            }
            else{
                dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
            }
        }

        // cancel button
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(   new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button goes through onContactAction, which only dismisses the dialog.
                CreateUserActivity.this.onContactAction(dialog, v);
            }
        }  );



        /* show dialog */
        if (  (  (  dialog.findViewById(R.id.sms_btn_ll).getVisibility()  == View.VISIBLE  )
                    ||
                 (  dialog.findViewById(R.id.call_btn_ll).getVisibility()  == View.VISIBLE  )
                 ||
                 (  dialog.findViewById(R.id.whatsapp_ll).getVisibility()  == View.VISIBLE  )
                )
        )
        {
            // The dialog shows only when at least one of the SMS, call or WhatsApp rows is
            // visible; for example, useGsm set to N without WhatsApp means the button opens
            // nothing.
            dialog.show();
        }
    }
}
