/*
 * Shows an AlertDialog whose body ends with a URL that Linkify makes clickable. The call does
 * nothing when the activity is null or finishing.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * A message for the user with a link to open (e.g. where to get a helper app).
 */
public class MessageDialog {

    public static void showWithLink(Activity activity, String title, String text, String url) {
        // Showing a dialog on a finishing activity can fail because its window is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        TextView tv = new TextView(activity);
        // 16 dp in pixels: with a density of 2.0 the padding is 32 px.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(text + "\n\n" + url);
        // Only web URLs become links; the OK button has no listener and just closes the dialog.
        Linkify.addLinks(tv, Linkify.WEB_URLS);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(tv)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
