/*
 * Click handler for a file menu's delete button. It asks the user to confirm, and its fields carry
 * the file, the menu dialog and the caller's callback to DeleteConfirmCallback, which reads them
 * once the user answers.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.hr2g.free.R;

import app.ui.StyledDialog;

import java.io.File;

class DeleteClickListener
        implements View.OnClickListener {
        final Activity activity;
        final File file;
        final StyledDialog dialog;
        final Handler.Callback callback;

        DeleteClickListener(Activity activity, File file, StyledDialog dialog, Handler.Callback callback) {
            this.activity = activity;
            this.file = file;
            this.dialog = dialog;
            this.callback = callback;
        }

        @Override
        public void onClick(View view) {
            // The listener passes itself in so the confirmation reply can reach its fields.
            ConfirmDeleteDialog.showConfirmDeleteDialog(view,
                    activity.getString(R.string.text_confirm2delete),
                    new DeleteConfirmCallback(this), false);
        }
    }
