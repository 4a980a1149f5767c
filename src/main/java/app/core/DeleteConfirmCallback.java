/*
 * Acts on the confirmation reply, whose arg1 is the pressed button id. ok_btn deletes the file or
 * its whole directory tree and reports 1 to the original callback, cancel_btn reports 0, and any
 * other id only closes the menu dialog.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

class DeleteConfirmCallback implements Handler.Callback {
        final DeleteClickListener clickListener;

        DeleteConfirmCallback(DeleteClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public boolean handleMessage(Message message) {
            int buttonId = message.arg1;
            if (buttonId == R.id.ok_btn) {
                // A plain File.delete fails on a non-empty directory, so directories go through
                // deleteFileTree, which empties them first.
                if (!clickListener.file.isDirectory()) {
                    clickListener.file.delete();
                } else {
                    FileMenuDialog.deleteFileTree(clickListener.file);
                }
                FileMenuDialog.sendResultAndDismiss(1, clickListener.dialog, clickListener.callback);
            } else if (buttonId == R.id.cancel_btn) {
                FileMenuDialog.sendResultAndDismiss(0, clickListener.dialog, clickListener.callback);
            }

            if (clickListener.dialog != null) {
                clickListener.dialog.dismiss();
            }

            return false;
        }
    }
