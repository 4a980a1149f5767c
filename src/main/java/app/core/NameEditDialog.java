/*
 * Shows the name_edit_dlg layout in a StyledDialog with its field pre-filled. OK posts the field's
 * text to the caller through a Handler built on the callback and then closes the dialog. The
 * cancel button, or cancelling with the back key, closes it without sending any message.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import gmin.app.reservations.hr2g.free.R;

import app.ui.StyledDialog;

/**
 * One-line text input dialog. OK sends the entered text to the callback
 * (msg.arg1 = R.id.ok_btn, msg.obj = the text); cancel only closes the dialog.
 */
public class NameEditDialog {

    public static void showNameEditDialog(Activity activity, String title, String initialText, final Handler.Callback callback) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.name_edit_dlg);
        dialog.setTitle(title);
        UiHelper.applyDialogTitleStyle(dialog);

        dialog.setCancelable(true);

        final EditText et = dialog.findViewById(R.id.name);
        // A null initial text shows an empty field.
        et.setText(initialText == null ? "" : initialText);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                // The callback can test arg1 against R.id.ok_btn. The text is sent exactly as
                // typed, even when it is empty.
                msg.arg1 = R.id.ok_btn;
                msg.obj = et.getText().toString();
                // The Handler is created on the UI thread, so the callback runs from the queue
                // after dismiss has been called.
                new Handler(callback).sendMessage(msg);

                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
