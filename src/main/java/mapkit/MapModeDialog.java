package mapkit;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;

import gmin.app.reservations.hr2g.free.R;

import app.core.ButtonDialog;

/**
 * Dialog of the map colour modes: the callback gets msg.arg1 = the id of the
 * pressed button (d1_btn, d2_btn, n1_btn, n2_btn or set_bright_btn).
 */
public class MapModeDialog {

    public static void show(Activity activity, Handler.Callback callback) {
        ButtonDialog.showButtonDialog(activity, callback, R.layout.map_mode_dlg,
                new int[]{R.id.d1_btn, R.id.d2_btn, R.id.n1_btn, R.id.n2_btn, R.id.set_bright_btn},
                activity.getString(R.string.text_theMapC), Gravity.CENTER);
    }
}
