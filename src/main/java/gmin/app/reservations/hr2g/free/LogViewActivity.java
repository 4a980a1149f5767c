/*
 * Shows the text returned by SmsLogReader.readSmsLog in a scrolling view and reads it again on
 * every onStart, with a button that closes the screen.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.DatabaseHelper;
import app.core.ConfigDatabase;
import app.core.SmsLogReader;

public class LogViewActivity extends Activity {

	private ConfigDatabase logHelper = null;
	private DatabaseHelper logDb = null;
	Activity activity = this;

	/**
	 * The scroll to the bottom is posted to a handler so that it runs after the new text is laid
	 * out, which leaves the end of the text in view.
	 */
	private void refreshLog() {

		((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SmsLogFile));
		((TextView)findViewById(R.id.textView)).setText(SmsLogReader.readSmsLog(activity, logHelper, logDb));
		((TextView)findViewById(R.id.textView)).invalidate();

		(new Handler()).post(new Runnable() {
			@Override
			public void run() {
				((ScrollView)findViewById(R.id.center_layout)).scrollTo(0,((ScrollView)findViewById(R.id.center_layout)).getBottom());
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.log_view_act);						
		// Both helpers are created once here and passed to the reader on each refresh; onDestroy
		// closes the database helper.
		logHelper = new ConfigDatabase(activity);				
		logDb = new DatabaseHelper(getApplicationContext());				
		
		((Button) findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener()  {
			@Override
			public void onClick(View v) {finish();}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (logDb != null) logDb.close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reading in onStart refreshes the text each time the screen becomes visible again.
		refreshLog();
	}
}
