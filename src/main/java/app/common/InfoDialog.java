/*
 * Builds a one-off cancelable dialog from the dlg_info_url layout and shows it at once. The text
 * view gets the message, and the link button either stays hidden or shows the url and opens it.
 * Nothing is kept after show returns: the two anonymous listeners hold the activity and dialog
 * until the dialog closes.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.core.UiHelper;
import app.ui.StyledDialog;

import gmin.app.reservations.hr2g.free.R;

/**
 * A message with a link: the text, a button opening the url in the browser, and OK.
 */
public class InfoDialog {

	public static void show(final Activity activity, String title, String text, final String url) {
		final Dialog dlg = new StyledDialog(activity, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.dlg_info_url);
		dlg.setTitle(title);
		UiHelper.applyDialogTitleStyle(dlg);
		dlg.setCancelable(true);

		((TextView) dlg.findViewById(R.id.info_text_tv)).setText(text);
		TextView urlBtn = (TextView) dlg.findViewById(R.id.open_url_btn);
		// With a null or empty url the link button is removed from the layout (GONE), so only the
		// text and OK remain.
		if (url == null || url.isEmpty()) {
			urlBtn.setVisibility(View.GONE);
		} else {
			urlBtn.setText(url);
			urlBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the ACTION_VIEW intent starts, so it is
					// already gone when the user comes back from the browser.
					dlg.dismiss();
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			});
		}
		dlg.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}
}
