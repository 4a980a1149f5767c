/*
 * Edits one of five stored SMS templates, chosen by the integer "md" extra (0 to 4), each tied to
 * its own config key. onCreate sets the header for the mode, wires pattern buttons that insert
 * placeholder tokens at the cursor, loads the current template into the editor and wires OK and
 * cancel. OK stores the trimmed text under the same key and returns RESULT_OK, while cancel
 * returns RESULT_CANCELED. Mode 0 hides the date, duration and GPS location rows and leaves their
 * buttons unwired. The mode-to-key mapping is written out in both the load chain and the save
 * chain, so the two must be changed together.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.ConfigDatabase;
import app.core.FooterMenu;
import app.core.UiHelper;

public class EditMessageTemplatesAct extends Activity {

    Activity activity = this;
    
    private ConfigDatabase templates;
    
    /**
     * 0 simple, 1 extended, 2 reminder, 3 auto-confirm on created reservation, 4 auto-confirm on
     * cancelled reservation; -1 when the extra is missing.
     */
    private int mode;

    private FooterMenu helper;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_msg_templates_act);

        mode = getIntent().getIntExtra("md", -1);
        // With no mode the layout is shown, but no button gets a listener and no template is
        // loaded.
        if (mode == -1) {
            return;
        }
        templates = new ConfigDatabase(activity);
        //buttons
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((EditText) findViewById(R.id.sms_text)).getText().toString() == null) {
                    return;    
                }
                // Empty text keeps the screen open and stores nothing. The check runs before
                // trimming, so text of only spaces passes and is stored as an empty string.
                if (((EditText) findViewById(R.id.sms_text)).getText().toString().isEmpty()) {
                    return;
                }
                // The result is set before the mode check, so a mode outside 0 to 4 returns here
                // with RESULT_OK already set but without storing or closing.
                setResult(RESULT_OK);
                //store the template of the current mode
                if (mode == 2) {
                    ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_msgRmdTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());  
                } else if (mode == 0) {
                    ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());  
                } else if (mode == 1) {
                    ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_msgExtTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());  
                } else if (mode == 3) {
                    ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());  
                } else if (mode == 4) {
                    ConfigDatabase.setConfigValue(activity, activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate), ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());  
                } else {
                    return;
                }
                finish();
            }
        });
        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Only mode 0 changes which rows are shown; the other modes differ in header text alone.
        if (mode == 2) {
            ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_ReminderPattern));
        } else if (mode == 0) {
            ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SimplePattern));
            //hide extended variables elements
            ((TableRow) findViewById(R.id.pattern_date_tr)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.pattern_duration_tr)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.pattern_gpslocation_tr)).setVisibility(View.GONE);
        } else if (mode == 1) {
            ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_ExtendedPattern));
        } else if (mode == 3) {
            ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SMSonCreatedAppointmentC));
        } else if (mode == 4) {
            ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SMSonCancelledAppointmentC));
        }
        ((Button) findViewById(R.id.pattern_fname_btn)).setOnClickListener(new Button.OnClickListener() {
            // Inserts the token with one space on each side at the selection start, e.g. with the
            // cursor after "Hi" the text becomes "Hi <token> ". When text is selected, the
            // selection is kept and the token goes in front of it.
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_fname) + " ");
            }
        });
        ((Button) findViewById(R.id.pattern_name_btn)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_name) + " ");
            }
        });
        // These three buttons are wired only for modes whose rows stay visible, matching the rows
        // hidden for mode 0.
        if (mode != 0) {
            ((Button) findViewById(R.id.pattern_date_btn)).setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_date) + " ");
                }
            });
            ((Button) findViewById(R.id.pattern_duration_btn)).setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_duration) + " ");
                }
            });
            ((Button) findViewById(R.id.pattern_gpslocation_btn)).setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_gpsLocation) + " ");
                }
            });
        }
        ((Button) findViewById(R.id.pattern_signature_btn)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.sms_text)).getText().insert(((EditText) findViewById(R.id.sms_text)).getSelectionStart(), " " + activity.getString(R.string.smsPattern_signature) + " ");
            }
        });
        //loadValues
        String message = "";
        // Uses the same mode-to-key mapping as the save chain; a mode outside 0 to 4 leaves the
        // editor empty.
        if (mode == 2) {
            message = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_msgRmdTemplate));  
        } else if (mode == 0) {
            message = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate));  
        } else if (mode == 1) {
            message = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_msgExtTemplate));
        } else if (mode == 3) {
            message = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
        } else if (mode == 4) {
            message = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
        }
        ((EditText) findViewById(R.id.sms_text)).setText(message);
        // Set up last, after the layout and listeners are in place.
        helper = new FooterMenu();
        helper.setup(activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
