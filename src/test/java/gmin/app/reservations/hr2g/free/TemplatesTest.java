/*
 * Opens the settings screen from the main calendar's option menu and, for each of the five message
 * templates, clicks its button, starts the editor that settings asked for, checks that it shows
 * the stored template, then writes a prefix, inserts placeholders by button and saves. The extra
 * md, from 0 to 4, picks the template, and entry md of buttons belongs to entry md of keys. It
 * then checks that an empty template is refused and that the SMS signature is stored from the
 * settings screen.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustNav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.ConfigDatabase;

/** C7: the message templates and the SMS signature, edited from the settings. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    /**
     * Reads the stored configuration value for a key given as a string resource id.
     */
    private static String cfg(int key) {
        return ConfigDatabase.getConfigValue(org.robolectric.RuntimeEnvironment.getApplication(), s(key));
    }

    @Test
    public void templatesAndSignatureSaved() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        option(main, R.id.app_opt_settings);
        AppConfigActivity settings = TestApp.startNext(main, AppConfigActivity.class).get();
        int[] buttons = {R.id.msg_simple_pattern_btn, R.id.msg_ext_pattern_btn, R.id.sms_rmd_pattern_btn,
                R.id.sms_oncreated_pattern_btn, R.id.sms_oncancelled_pattern_btn};
        int[] keys = {R.string.appCfg_msgSimpleTemplate, R.string.appCfg_msgExtTemplate, R.string.appCfg_msgRmdTemplate,
                R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate, R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate};
        for (int md = 0; md < 5; md++) {
            click(settings.findViewById(buttons[md]));
            // Settings starts the editor for a result, so the intent is taken from the for-result
            // queue, not the plain one.
            Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(md, open.getIntExtra("md", -1));
            EditMessageTemplatesAct edit = Robolectric.buildActivity(EditMessageTemplatesAct.class, open).setup().get();
            EditText text = edit.findViewById(R.id.sms_text);
            assertEquals(cfg(keys[md]), text.getText().toString());
            // the simple template offers no date, duration or location
            int extended = md == 0 ? View.GONE : View.VISIBLE;
            assertEquals(extended, edit.findViewById(R.id.pattern_date_tr).getVisibility());
            assertEquals(extended, edit.findViewById(R.id.pattern_gpslocation_tr).getVisibility());
            text.setText("T" + md + ":");
            // The cursor is placed at the end, so the placeholders are appended after the prefix
            // rather than inserted before it.
            text.setSelection(text.length());
            click(edit.findViewById(R.id.pattern_name_btn));
            if (md > 0) click(edit.findViewById(R.id.pattern_date_btn));
            click(edit.findViewById(R.id.pattern_signature_btn));
            click(edit.findViewById(R.id.ok_btn));
            assertTrue(edit.isFinishing());
            // For md 1 the saved text is "T1: ", the name placeholder, two spaces, the date
            // placeholder, two spaces and the signature placeholder; for md 0 the date part and
            // its spaces are missing.
            String expected = "T" + md + ": " + s(R.string.smsPattern_name) + "  "
                    + (md > 0 ? s(R.string.smsPattern_date) + "  " : "") + s(R.string.smsPattern_signature);
            assertEquals(expected, cfg(keys[md]));
        }

        // an empty template is not saved
        EditMessageTemplatesAct empty = Robolectric.buildActivity(EditMessageTemplatesAct.class,
                new Intent().putExtra("md", 1)).setup().get();
        ((EditText) empty.findViewById(R.id.sms_text)).setText("");
        click(empty.findViewById(R.id.ok_btn));
        // The editor stays open on an empty text, and the template saved in the loop, starting
        // with "T1:", is kept.
        assertFalse(empty.isFinishing());
        assertTrue(cfg(R.string.appCfg_msgExtTemplate).startsWith("T1:"));

        // the signature, on the settings screen
        type(settings, R.id.sms_sign, "Salon Anna");
        // The signature is stored when OK is clicked on the settings screen.
        click(settings.findViewById(R.id.ok_btn));
        assertEquals("Salon Anna", cfg(R.string.app_cfg_param_sms_sign));
    }
}
