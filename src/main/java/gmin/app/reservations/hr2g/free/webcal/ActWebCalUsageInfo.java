/*
 * Shows a dialog-style screen explaining how to use the web calendar, configured entirely by
 * intent extras read in onCreate. When the boolean extra "scg" is set, it hides the info sections
 * and shows only a button that opens ActWebCal. Otherwise the "sdr" string is taken as the
 * calendar id, and either demo links (no id) or personal calendar links are wired up. Placeholders
 * YOUR_CALENDAR_ID and WEBCAL_SERVER in layout texts are replaced in place, and each link opens
 * its URL through an ACTION_VIEW intent.
 */
package gmin.app.reservations.hr2g.free.webcal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import app.core.UiHelper;

public class ActWebCalUsageInfo extends Activity {
	/**
	 * Holds this activity so the anonymous click listeners can call getPackageName and
	 * startActivityForResult on it.
	 */
	Activity activity=this;
    
	/**
	 * Must run after setContentView, since every step looks views up by id; wcidS comes from the
	 * "sdr" extra and is null when only "scg" was passed.
	 */
	private void setupLinks(final String wcidS) {

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Result code 0 equals Activity.RESULT_CANCELED, which is what a caller that
                // started this screen for a result receives.
                setResult(0);
                finish();
			}
		});	
		

		findViewById(R.id.features_seeUrl_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                v.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.app-info.example/webcal-info")));
			}
		});
	
	// The "scg" mode returns early so none of the id-based link setup below runs; the create
	// button starts ActWebCal without finishing this screen, so this screen stays on the back
	// stack.
	if (getIntent().getBooleanExtra("scg", false)) {
		findViewById(R.id.calendar_liks).setVisibility(View.GONE);
		findViewById(R.id.features_ll).setVisibility(View.GONE);	
		findViewById(R.id.features_seeUrl_btn).setVisibility(View.GONE);
		findViewById(R.id.emailCheckNote_ll).setVisibility(View.GONE);
		findViewById(R.id.create_now_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.create_now_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent (getApplicationContext(),ActWebCal.class);
				startActivity(intent);
			}
		});	
		
		return;
	 }
		
	findViewById(R.id.create_now_btn).setVisibility(View.GONE);	
	
	// With a non-empty calendar id the account how-to and email check note are hidden; a null or
	// empty id keeps them shown.
	if (getIntent().hasExtra("sdr") && getIntent().getStringExtra("sdr")!=null && !getIntent().getStringExtra("sdr").isEmpty()) {
		findViewById(R.id.accountHowTo_ll).setVisibility(View.GONE);	
		findViewById(R.id.emailCheckNote_ll).setVisibility(View.GONE);
	 }	
		// The suffix picks the demo variant from the package name. For example, a package ending
		// in ".hr2g.free" misses the first group and matches the second, giving "hr", so the demo
		// path ends in "demohr/". An unmatched package leaves it empty, giving "demo/".
		String suff="";
	
		if (activity.getPackageName().endsWith(".ds") || activity.getPackageName().endsWith(".ds.free") || activity.getPackageName().endsWith(".pht") || activity.getPackageName().endsWith(".pht.free")) {suff="ds";} else {
		if (activity.getPackageName().endsWith(".hr") || activity.getPackageName().endsWith(".hr.free") ||
			activity.getPackageName().endsWith(".hr2") || activity.getPackageName().endsWith(".hr2.free") ||
			activity.getPackageName().endsWith(".hr2g") || activity.getPackageName().endsWith(".hr2g.free") ||
			activity.getPackageName().endsWith(".ts") || activity.getPackageName().endsWith(".ts.free")) {suff="hr";} else {
		if (activity.getPackageName().endsWith(".dds") || activity.getPackageName().endsWith(".dds.free") ||
			activity.getPackageName().endsWith(".dds2") || activity.getPackageName().endsWith(".dds2.free")) {suff="dds";}
		}
		}
		
			// Without an id the personal links are hidden, and the two demo labels become the demo
			// text followed by " 1" and " 2".
			if (wcidS==null || wcidS.isEmpty())  {
				findViewById(R.id.calendar_liks).setVisibility(View.GONE);		
				findViewById(R.id.demos_ll).setVisibility(View.VISIBLE);		
				((TextView)(findViewById(R.id.href_cal_demo))).setText(getString(R.string.text_Demo)+" 1");
				((TextView)(findViewById(R.id.href_cal_demo_emb))).setText(getString(R.string.text_Demo)+" 2");
				// Copied to a final local because anonymous listeners can only capture effectively
				// final variables, and suff is reassigned above.
				final String xx=suff;
				
				findViewById(R.id.href_cal_demo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The URL is the server string, then the usage base path, then "demo" plus
						// the suffix and "/"; the second demo link appends "index_e.html" instead.
						v.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.webCal_server)+getString(R.string.webCal_usage_url_base)+"demo"+xx+"/")));
					}
				});	
				
				findViewById(R.id.href_cal_demo_emb).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.webCal_server)+getString(R.string.webCal_usage_url_base)+"demo"+xx+"/index_e.html")));
					}
				});	
				
			} else 
			{
			// With an id, each link's text is rewritten with the id and server, and its listener
			// parses whatever text the view shows at click time, so the substitution must happen
			// before any click.
			findViewById(R.id.demos_ll).setVisibility(View.GONE);		
		
			((TextView)(findViewById(R.id.href_my_cal))).setText(((TextView)(findViewById(R.id.href_my_cal))).getText().toString().replace("YOUR_CALENDAR_ID", wcidS).replace("WEBCAL_SERVER", getString(R.string.webCal_server)));
			findViewById(R.id.href_my_cal).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView tv= (TextView)v ;
					Intent intent=new Intent("android.intent.action.VIEW", Uri.parse(tv.getText().toString()));
					// Request code 21232 comes back to onActivityResult, which only passes it on
					// to super.
					activity.startActivityForResult(intent, 21232);
				}
			});
			
			((TextView)(findViewById(R.id.href_my_cal_emb))).setText(((TextView)(findViewById(R.id.href_my_cal_emb))).getText().toString().replace("YOUR_CALENDAR_ID", wcidS).replace("WEBCAL_SERVER", getString(R.string.webCal_server)));
			findViewById(R.id.href_my_cal_emb).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView tv= (TextView)v ;
					Intent intent=new Intent("android.intent.action.VIEW", Uri.parse(tv.getText().toString()));
					activity.startActivityForResult(intent, 21232);
				}
			});	
			// In this branch the demo links open their layout text as the URL, unlike the no-id
			// branch, which builds the URL from resources; their text gets no placeholder
			// substitution.
			findViewById(R.id.href_cal_demo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView tv= (TextView)v ;
					Intent intent=new Intent("android.intent.action.VIEW", Uri.parse(tv.getText().toString()));
					activity.startActivityForResult(intent, 21232);
				}
			});
			
			findViewById(R.id.href_cal_demo_emb).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView tv= (TextView)v ;
					Intent intent=new Intent("android.intent.action.VIEW", Uri.parse(tv.getText().toString()));
					activity.startActivityForResult(intent, 21232);
				}
			});	
			
			((TextView)(findViewById(R.id.cal_ifr_code))).setText(((TextView)(findViewById(R.id.cal_ifr_code))).getText().toString().replace("YOUR_CALENDAR_ID", wcidS).replace("WEBCAL_SERVER", getString(R.string.webCal_server)));
			}
		
			return;
	}	
	
	//****************************************************************************************************************
	// Overrides
	//*****************************************************************************************************************	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		return;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiHelper.applyTheme(activity);
		
        // requestWindowFeature has to come before setContentView, or Android throws at runtime;
        // the theme is applied before both.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dlg_webcal_usage);
	    
	    // Without an intent, or without either extra, the layout keeps its default visibility and
	    // gets no listeners, not even on the OK button.
	    if (getIntent()==null) {
	    	return;
	    }
	    
	    if (!getIntent().hasExtra("sdr") && !getIntent().hasExtra("scg")) {
	    	return;
	    }
		
	    // With only "scg" present this passes null, which setupLinks tolerates because its "scg"
	    // branch returns before the id is used.
	    setupLinks(getIntent().getStringExtra("sdr"));
	}	
	
    @Override protected void onDestroy() {
	        super.onDestroy();
	}
    @Override protected void onPause() {
	        super.onPause();
	}
    @Override protected void onResume() {
	        super.onResume();
	}
    @Override protected void onStart() {
	        super.onStart();
	}
}
