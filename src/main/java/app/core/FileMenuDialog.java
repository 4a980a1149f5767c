/*
 * Shows an action menu for one file or directory, with view, share, delete and cancel entries.
 * Which entries appear depends on whether the path is a directory and on its extension. View and
 * share start other activities. Delete goes through DeleteClickListener and DeleteConfirmCallback,
 * which call back here to remove files and send 1 or 0 to the caller through sendResultAndDismiss.
 * Cancel closes the menu without a message.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.reservations.hr2g.free.ActHtmlViewer;
import gmin.app.reservations.hr2g.free.PhotoView2Act;
import gmin.app.reservations.hr2g.free.R;

import app.ui.StyledDialog;

import java.io.File;
import java.util.Calendar;

public class FileMenuDialog {

	/**
	 * Deletes children depth-first before the entry itself, because a directory can only be
	 * removed once it is empty. A null listFiles result skips straight to the delete attempt, and
	 * any exception is swallowed.
	 */
	private static void deleteRecursively(File f) {
		if (f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
			for (File f_ : f.listFiles()) deleteRecursively(f_);
		}
		try {
			f.delete();
		} catch (Exception e){}
	}

	static void deleteFileTree(File f) {
		if (f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
			for (File f_ : f.listFiles()) deleteRecursively(f_);
		}
		try {
			f.delete();
		} catch (Exception e){}
	}

	/**
	 * resultId travels in arg1; the message is queued on the current thread's looper and handled
	 * after the dialog has been dismissed.
	 */
	public static boolean sendResultAndDismiss(int resultId, Dialog dlg, Handler.Callback cb) {
		Handler selHdl = new Handler(cb);
		
		Message sdMsg = new Message();
		sdMsg.arg1 = resultId;
		selHdl.sendMessage(sdMsg);

		dlg.dismiss();
		
		return true;
	}

	public static void showFileMenu(final Activity activity, final File f, final Handler.Callback cb) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.dlg_file_menu);

		dialog.setTitle("?");
		UiHelper.applyDialogTitleStyle(dialog);

        dialog.setCancelable(true);

		// Directories have neither view nor share, so both buttons and their separator lines are
		// removed from the layout.
		if (f.isDirectory()) {
			dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
			dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
			dialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
			dialog.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
		} else {
			// The extension is the text after the last dot. When there is no dot, lastIndexOf
			// returns -1, so the substring starts at 0 and the whole name is used.
			String extension = f.getName().substring(f.getName().lastIndexOf(".") + 1, f.getName().length());
			// Matching uses endsWith, so an extension such as "xhtml" also opens in the HTML
			// viewer.
			if (extension.toLowerCase().endsWith("html") || extension.toLowerCase().endsWith("txt")) {
				dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(activity, ActHtmlViewer.class);
						intent.putExtra("fp", f.getPath());
						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						activity.startActivity(intent);

						dialog.dismiss();
					}
				});
			} else if (extension.toLowerCase().endsWith("jpg") || extension.toLowerCase().endsWith("jpeg") ||
					extension.toLowerCase().endsWith("gif") || extension.toLowerCase().endsWith("tile") ||
					extension.toLowerCase().endsWith("tiff")) {
				dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(activity, PhotoView2Act.class);
						intent.putExtra("ifp", f.getPath());
						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						activity.startActivity(intent);

						dialog.dismiss();
					}
				});
			} else {
				dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
				dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
			}

			dialog.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent backupIntent = new Intent(Intent.ACTION_SEND);
					// The authority is the package name plus ".provider", which must match a
					// FileProvider declared for the app. The read grant lets the receiving app
					// open the content URI.
					backupIntent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", f), "application/zip");
					backupIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					backupIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", f));
					backupIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " +
							activity.getString(R.string.text_BackupC) + "  " +
							DateTimeFormats.formatDateTime(activity, Calendar.getInstance()));
					activity.startActivity(Intent.createChooser(backupIntent,
							activity.getResources().getText(R.string.text_Send)));

					dialog.dismiss();
				}
			});
		}

		dialog.findViewById(R.id.delete_btn).setOnClickListener(new DeleteClickListener(activity, f, dialog, cb));


		dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
        		
		dialog.show();
	}
}
