/*
 * Edits one service record (name, note, price, enabled flag, default duration) and writes it
 * through ServiceStore. The "id" extra picks the record, and -1 means a new one, which hides the
 * delete button and starts the price at 0. Duration is chosen in a list dialog whose callback maps
 * the picked entry to minutes, and updateDurationButton maps minutes back to a button label. OK
 * validates the form, then inserts or updates and finishes with RESULT_OK; delete goes through a
 * confirm dialog whose callback removes the record and finishes the same way.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.DatabaseHelper;
import app.core.ConfigDatabase;
import app.core.ConfirmDeleteDialog;
import app.core.FooterMenu;
import app.core.ListDialog;
import app.core.ServiceStore;
import app.core.UiHelper;

public class ServiceEditAct extends Activity {

    Activity activity = this;

    private DatabaseHelper dbHelper;

    /**
     * Record being edited; -1 stands for a new service, which decides insert versus update on save
     * and whether delete is offered.
     */
    private long serviceId = -1L;
    /**
     * Chosen default duration in minutes; -1 means none yet, and saving is refused while it stays
     * -1.
     */
    private int durationMins = -1;
    /**
     * onStart runs on every return to the foreground; this flag limits loading to the first time,
     * so later restarts do not overwrite what the user has typed.
     */
    private boolean serviceLoaded = false;

    private FooterMenu manager;

    /**
     * message.arg1 carries the view id of the picked dialog entry, e.g. btn_rsvDur_1h5 sets 90
     * minutes. An unknown id leaves durationMins and the button label unchanged.
     */
    Handler.Callback durationCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.arg1)
            {
                case R.id.btn_rsvDur_5min:
                    durationMins = 5;
                    break;
                case R.id.btn_rsvDur_10min:
                    durationMins = 10;
                    break;
                case R.id.btn_rsvDur_15min:
                    durationMins = 15;
                    break;
                case R.id.btn_rsvDur_30min:
                    durationMins = 30;
                    break;
                case R.id.btn_rsvDur_45min:
                    durationMins = 45;
                    break;
                case R.id.btn_rsvDur_1h:
                    durationMins = 60;
                    break;
                case R.id.btn_rsvDur_1h5:
                    durationMins = 90;
                    break;
                case R.id.btn_rsvDur_2h:
                    durationMins = 120;
                    break;
                case R.id.btn_rsvDur_2h5:
                    durationMins = 150;
                    break;
                case R.id.btn_rsvDur_3h:
                    durationMins = 180;
                    break;
                case R.id.btn_rsvDur_3h5:
                    durationMins = 210;
                    break;
                case R.id.btn_rsvDur_4h:
                    durationMins = 240;
                    break;
                case R.id.btn_rsvDur_4h5:
                    durationMins = 270;
                    break;
                case R.id.btn_rsvDur_5h:
                    durationMins = 300;
                    break;
                case R.id.btn_rsvDur_6h:
                    durationMins = 360;
                    break;
                case R.id.btn_rsvDur_7h:
                    durationMins = 420;
                    break;
                case R.id.btn_rsvDur_8h:
                    durationMins = 480;
                    break;
                case R.id.btn_rsvDur_10h:
                    durationMins = 600;
                    break;
                case R.id.btn_rsvDur_12h:
                    durationMins = 720;
                    break;
                default:
                    return true;
            }

            updateDurationButton();

            return true;
        }
    };


    /**
     * Reply handler of the delete confirmation: an ok_btn reply on an existing record deletes it
     * and finishes with RESULT_OK; any other reply does nothing. Both paths return false.
     */
    Handler.Callback saveCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.arg1)
            {
                case R.id.ok_btn :
                {
                    if( serviceId != -1)
                    {
                        ServiceStore.deleteService(serviceId, activity, dbHelper);

                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                default:
                    break;
            }

            return false;
        }
    };


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Theme is applied before setContentView so the inflated views pick it up.
        UiHelper.applyTheme(activity);

        // Must precede setContentView, since Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.service_edit_act);


        dbHelper = new DatabaseHelper( getApplicationContext() );


        serviceId = getIntent().getLongExtra("id", -1);


        ((Button)findViewById(R.id.duration_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListDialog.showListDialog( activity, activity.getString(R.string.text_reserv_duration), ListDialog.TYPE_RSV_DUR_AUTO, durationCallback );
            }
        });



        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionClick(view.getId());
            }
        });


        final long id = serviceId;
        final ImageButton btn = (ImageButton)findViewById(R.id.delete_btn);
        // A new record has nothing to delete, so its delete button is removed from the layout.
        if( id != -1 ) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDeleteDialog.showConfirmDeleteDialog(view, "?", saveCallback, false);
                }
            });
        }
        else
            btn.setVisibility(View.GONE);


        ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });


        manager = new FooterMenu();
        manager.setup( activity );
    }


    private void onActionClick(int id)
    {
        ContentValues cv = new ContentValues();


        if( id == R.id.delete_btn ) {

            ServiceStore.deleteService(serviceId, activity, dbHelper);
        }
        else if( id == R.id.ok_btn ){


            // Checks run in order, name then duration; a failure shows the field label with colons
            // removed plus " !" (a label "Name:" gives "Name !") and returns without saving or
            // finishing.
            if( ((EditText)findViewById(R.id.item_name)).getText().toString() == null || ((EditText)findViewById(R.id.item_name)).getText().toString().isEmpty()) {
                UiHelper.showTimedMessage( activity,getString(R.string.text_itemName).replace(":","")+" !" );
                return;
            }
            if( durationMins == -1 ) {
                UiHelper.showTimedMessage( activity,getString(R.string.text_reserv_duration).replace(":","")+" !" );
                return;
            }


            cv.put( getResources().getString(R.string.tc_srvc_name),        ((EditText)findViewById(R.id.item_name)).getText().toString().trim() );
            cv.put( getResources().getString(R.string.tc_srvc_note),        ((EditText)findViewById(R.id.item_descr)).getText().toString().trim() );
            cv.put( getResources().getString(R.string.tc_srvc_def_dur_mins),durationMins );
            // The enabled flag is stored as 1 or 0.
            cv.put( getResources().getString(R.string.tc_srvc_enabled),     ((CheckBox)findViewById(R.id.isEnabled_cb)).isChecked() ? 1 : 0 );

            // Price falls back to 0 when the field is empty or unparsable. A comma is turned into
            // a dot first, so "12,5" parses as 12.5.
            double price;
            String priceStr = ((EditText)findViewById(R.id.price_et)).getText().toString();
            if( priceStr == null || priceStr.isEmpty()) {
                price = 0;
            }
            else {
                try {
                    price = Double.parseDouble(priceStr.replace(",", "."));
                }
                catch (Exception ex)
                {
                    price = 0;
                }
            }
            cv.put( getResources().getString(R.string.tc_srvc_price),       price );



            // No record id means insert; an existing id is updated in place with the same values.
            if( serviceId == -1)
                ServiceStore.insertService(cv, activity, dbHelper);
            else
                ServiceStore.updateService(serviceId, cv, activity, dbHelper);
        }


        // Reached only after a save or delete; validation failures returned earlier and keep the
        // screen open.
        setResult(Activity.RESULT_OK);
        finish();

    }// end onActionClick

    @Override
    protected void onDestroy ()
    {
        if( dbHelper != null ) {
            dbHelper.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onStart ()
    {
        super.onStart();


        // onCreate has set serviceId by now, so loadService sees the right record.
        if( !serviceLoaded ) {
            loadService();
            serviceLoaded = true;
        }
    }


    private void loadService ()
    {
        if( serviceId != -1 )
        {
            ContentValues item = ServiceStore.getServiceValues(serviceId, activity, dbHelper);

            // A missing record leaves the form empty and also skips the currency label below.
            if( item == null || item.size() == 0 )
                return;

            ((EditText)findViewById(R.id.item_name)).setText(    item.getAsString(activity.getString(R.string.tc_srvc_name)));

            ((EditText)findViewById(R.id.item_descr)).setText(  item.getAsString(activity.getString(R.string.tc_srvc_note)));


            // Whole prices are shown without decimals and others with two: 12.0 shows "12", 12.5
            // shows "12.50" (separator per the default locale, which the save path accepts since
            // it turns commas into dots).
            String priceFrmt = "%.0f";
            double price = item.getAsDouble(activity.getString(R.string.tc_srvc_price));
            if( (price % 1) != 0 )
                priceFrmt = "%.2f";
            ((EditText)findViewById(R.id.price_et)).setText( String.format(priceFrmt, price) );


            // Zero means unchecked; any other stored value means checked.
            if( item.getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0 )
                ((CheckBox)findViewById(R.id.isEnabled_cb)).setChecked( false );
            else
                ((CheckBox)findViewById(R.id.isEnabled_cb)).setChecked( true );


            // Keeps a duration the user already picked and takes the stored one only when none is
            // set.
            if( durationMins == -1) {
                durationMins = item.getAsInteger(activity.getString(R.string.tc_srvc_def_dur_mins));
            }
            updateDurationButton();


        }// serviceId != -1
        else
            ((EditText)findViewById(R.id.price_et)).setText( "0" );


        // first token of the configured payment units
        String curr = (" "+ ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0]);
        if( curr != null && !curr.isEmpty() )
            ((TextView)findViewById(R.id.price_unit_tv)).setText( curr );

    }// end loadService


    /**
     * Reverse of durationCallback: maps durationMins to its label resource and sets it on the
     * duration button.
     */
    private void updateDurationButton ()
    {
        int txtResId = -1;

        switch( durationMins )
        {
            case 5:
                txtResId = R.string.text_rsvDur_5min;
                break;
            case 10:
                txtResId = R.string.text_rsvDur_10min;
                break;
            case 15:
                txtResId = R.string.text_rsvDur_15min;
                break;
            case 30:
                txtResId = R.string.text_rsvDur_30min;
                break;
            case 45:
                txtResId = R.string.text_rsvDur_45min;
                break;
            case 60:
                txtResId = R.string.text_rsvDur_1h;
                break;
            case 90:
                txtResId = R.string.text_rsvDur_1h5;
                break;
            case 120:
                txtResId = R.string.text_rsvDur_2h;
                break;
            case 150:
                txtResId = R.string.text_rsvDur_2h5;
                break;
            case 180:
                txtResId = R.string.text_rsvDur_3h;
                break;
            case 210:
                txtResId = R.string.text_rsvDur_3h5;
                break;
            case 240:
                txtResId = R.string.text_rsvDur_4h;
                break;
            case 270:
                txtResId = R.string.text_rsvDur_4h5;
                break;
            case 300:
                txtResId = R.string.text_rsvDur_5h;
                break;
            case 360:
                txtResId = R.string.text_rsvDur_6h;
                break;
            case 420:
                txtResId = R.string.text_rsvDur_7h;
                break;
            case 480:
                txtResId = R.string.text_rsvDur_8h;
                break;
            case 600:
                txtResId = R.string.text_rsvDur_10h;
                break;
            case 720:
                txtResId = R.string.text_rsvDur_12h;
                break;
        }


        // A duration with no label, such as 25 or the unset -1, leaves the button text unchanged.
        if( txtResId == -1 )
            return;

        ((Button)activity.findViewById(R.id.duration_btn)).setText( activity.getString(txtResId) );
    }


}// end ServiceEditAct
