/*
 * Shows a dialog-themed screen with one fixed message from resources and a cancel button that
 * closes it with RESULT_CANCELED.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import app.core.UiHelper;

public class InfoDialogAct extends Activity {
	
	Activity activity = this;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog theme is applied before the title is removed and the layout is set, since
		// window features must be requested before setContentView.
		UiHelper.applyDialogTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_popup_act_dlg);

		((TextView)this.findViewById(R.id.msg_tv)).setText(getString(R.string.text_PurchaseRenewalRquiredEx));

		findViewById(R.id.dlg_cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {setResult(RESULT_CANCELED); finish();}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
