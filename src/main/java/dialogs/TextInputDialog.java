package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import app.core.UiHelper;
import app.ui.StyledDialog;

import gmin.app.reservations.hr2g.free.R;

/**
 * Asks for one line of text. The callback gets arg1 = the id of the clicked button
 * (R.id.ok_btn / R.id.cancel_btn) and obj = the entered text.
 */
public class TextInputDialog {

	public static void show(Activity activity, String title, final Handler.Callback callback) {
		final Dialog dlg = new StyledDialog(activity, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.dlg_text_input);
		dlg.setTitle(title);
		UiHelper.applyDialogTitleStyle(dlg);
		dlg.setCancelable(true);

		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.arg1 = v.getId();
				msg.obj = ((EditText) dlg.findViewById(R.id.text_input_et)).getText().toString().trim();
				dlg.dismiss();
				new Handler(callback).sendMessage(msg);
			}
		};
		dlg.findViewById(R.id.ok_btn).setOnClickListener(click);
		dlg.findViewById(R.id.cancel_btn).setOnClickListener(click);
		dlg.show();
	}
}
