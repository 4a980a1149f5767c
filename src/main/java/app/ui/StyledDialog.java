package app.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's dialog: a plain {@link Dialog} shown with one of the app's dialog styles
 * (e.g. R.style.custom_dialog_style, R.style.notitle_dialog_style).
 */
public class StyledDialog extends Dialog {

    public StyledDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
