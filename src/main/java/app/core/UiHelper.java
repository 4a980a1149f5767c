/*
 * Shared UI helpers built around the integer theme index "ati" in the "athp" preferences. The
 * index 0–6 selects one of seven theme styles, each with a dialog variant. applyTheme stores 4 on
 * first start, and switchTheme cycles the index and restarts the activity. The other readers fall
 * back to 0 when the index is absent. Text-appearance calls choose the pre-M or the M+
 * setTextAppearance form. The small dialogs report button taps to a Handler.Callback as a Message
 * whose arg1 identifies the choice.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import app.ui.StyledDialog;

public class UiHelper {

    /**
     * Restyles the dialog's title TextView with dialog_menu_item_style. It returns unchanged when
     * the window has no android.R.id.title view, as with a no-title window.
     */
    public static void applyDialogTitleStyle(Dialog dlg)
	{
		TextView tv = (TextView)dlg.findViewById(android.R.id.title);
		if (tv == null) return;
    	
		// Below API 23 only the overload taking a Context is available; from M on the one-argument
		// form is used.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			((TextView)dlg.findViewById(android.R.id.title)).setTextAppearance(dlg.getContext(),R.style.dialog_menu_item_style);
		} else {
			((TextView)dlg.findViewById(android.R.id.title)).setTextAppearance( R.style.dialog_menu_item_style);
		}
	}
	
	/**
	 * Uses the same version split as the title styling, applied to a button with any style.
	 */
	public static void applyButtonStyle(Context con, Button bt, int styleId)
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			bt.setTextAppearance(con, styleId);
		} else {
			bt.setTextAppearance(styleId);
		}
	}
	
	
	public static void applyTextStyle(Context con, TextView tv, int styleId)
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			tv.setTextAppearance(con, styleId);
		} else {
			tv.setTextAppearance(styleId);
		}
	}

    /**
     * A BitmapDrawable's own bitmap is returned as it is. Any other drawable is drawn at its
     * intrinsic size onto a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Context con, int drawableId) {

        Drawable drawable = con.getResources().getDrawable(drawableId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        // The copy is mutable (second argument true), so callers can draw on it.
        if (bitmap != null)
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        return bitmap;
    }

    /**
     * Returns the stored index, 0 when it is unset, and -1 only if reading the preferences throws.
     */
    public static int getThemeIndex(Context con) {

        int hIndx = -1;

        try {
            SharedPreferences sp =  con.getSharedPreferences("athp", 0);
            hIndx = sp.getInt("ati", 0);
        } catch(Exception e) {
        }
        return hIndx;
    }
	
	/**
	 * Resolves the attribute id (e.g. an R.attr value) against the context's current theme. It
	 * returns the resource id the attribute points to, or 0 when the attribute is missing or the
	 * lookup throws.
	 */
	public static int getThemeAttrResource(Context con, int attrIndx) {
	
		int hIndx = 0;
		
		try {
			SharedPreferences sp =  con.getSharedPreferences("athp", 0);
			hIndx = sp.getInt("ati", 0);
			int[] attrs = new int[] { attrIndx };

			TypedArray ta = con.getTheme().obtainStyledAttributes(attrs);
			hIndx = ta.getResourceId(0, 0);

			ta.recycle();
		} catch(Exception e) {
			hIndx = 0;
		}
		return hIndx;
	}

	/**
	 * Same lookup as the resource version but returns a color. 0 means the attribute is missing or
	 * the lookup failed, which equals transparent black.
	 */
	public static int getThemeAttrColor(Context con, int attrIndx) {

		int hIndx = 0;

		try {
			SharedPreferences sp =  con.getSharedPreferences("athp", 0);
			hIndx = sp.getInt("ati", 0);
			int[] attrs = new int[] { attrIndx };

			TypedArray ta = con.getTheme().obtainStyledAttributes(attrs);
			// The inner catch covers an attribute that is not a color, so that ta.recycle still
			// runs.
			try {
				hIndx = ta.getColor(0, 0);
			} catch(Exception ee) {
				hIndx = 0;
			}

			ta.recycle();
		} catch(Exception e) {
			hIndx = 0;
		}
		return hIndx;
	}

    /**
     * The context must be an Activity. The keyboard is hidden only while the focused view is an
     * EditText or AutoCompleteTextView. The window token and the focus clearing use the passed
     * view, not the focused one.
     */
    public static void hideKeyboard(Context context, View view) {
        Activity activity = (Activity)context;
        if (activity.getCurrentFocus() == null)
            return;
        if ((!(activity.getCurrentFocus() instanceof EditText) && !(activity.getCurrentFocus() instanceof AutoCompleteTextView))) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)context.getApplicationContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

	/**
	 * Selects the dialog variant of the stored theme. A missing index gives 0, and an index
	 * outside 0–6 leaves the theme unchanged.
	 */
	public static void applyDialogTheme(Activity a) {
		try {
			SharedPreferences sp = a.getSharedPreferences("athp", 0);
			switch(sp.getInt("ati", 0)){
			case 0:
				a.setTheme(R.style.Theme_CUSTOM_BLACK_DLG);
				break;
			case 1:
				a.setTheme(R.style.Theme_CUSTOM_DARK_BLUE_DLG);
				break;
			case 2:
				a.setTheme(R.style.Theme_CUSTOM_GRAPHITE_DLG);
				break;
			case 3:
				a.setTheme(R.style.Theme_CUSTOM_DARK_PURPLE_DLG);
				break;
			case 4:
				a.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE_DLG);
				break;
			case 5:
				a.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE2_DLG);
				break;
			case 6:
				a.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE3_DLG);
				break;
			}
		} catch (Exception e) {
		}
	}

    /**
     * setTheme only takes effect before the activity's views are inflated, so this must run before
     * setContentView.
     */
    public static void applyTheme(Activity a) {
        try {
            SharedPreferences sp = a.getSharedPreferences("athp", 0);
            int themeIndx = sp.getInt("ati", -1);
            // The -1 default detects the first start. Storing 4 means the readers that default to
            // 0 also see 4 from then on.
            if (themeIndx == -1) {
                themeIndx = 4;
                // Zum ersten male Start
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("ati",4);
                editor.commit();
            }
            switch (themeIndx) {
                case 0:
                    a.setTheme(R.style.Theme_CUSTOM_BLACK);
                    break;
                case 1:
                    a.setTheme(R.style.Theme_CUSTOM_DARK_BLUE);
                    break;
                case 2:
                    a.setTheme(R.style.Theme_CUSTOM_GRAPHITE);
                    break;
                case 3:
                    a.setTheme(R.style.Theme_CUSTOM_DARK_PURPLE);
                    break;
                case 4:
                    a.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE);
                    break;
                case 5:
                    a.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE2);
                    break;
                case 6:
                    a.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE3);
                    break;
            }
        } catch (Exception e) {
        }
    }

	/**
	 * An index outside 0–6 returns without touching the button's text.
	 */
	public static void setThemeNameText(Activity a, Button btn) {
		String thName = "";
		try {
		SharedPreferences sp = a.getSharedPreferences("athp", 0);
		switch(sp.getInt("ati", 0)){
		case 0:
			thName = a.getString(R.string.text_uiTheme0_name);
			break;
		case 1:
			thName = a.getString(R.string.text_uiTheme1_name);
			break;
		case 2:
			thName = a.getString(R.string.text_uiTheme2_name);
			break;
		case 3:
			thName = a.getString(R.string.text_uiTheme3_name);
			break;
		case 4:
			thName = a.getString(R.string.text_uiTheme4_name);
			break;
		case 5:
			thName = a.getString(R.string.text_uiTheme5_name);
			break;
		case 6:
			thName = a.getString(R.string.text_uiTheme6_name);
			break;
		default:
			return;
		}
		btn.setText(thName);
		} catch (Exception e) {
		}
	}
	

	/**
	 * The dnsa_rl row is always hidden, and each hint text view is hidden when its text is null or
	 * empty. OK sends arg1 = 1 only when a callback is given; a null callback just closes the
	 * dialog. Cancelling with the back key sends nothing.
	 */
	public static void showUsageHint(Context con, String hintTxtWhite, String hintTxtBlue, final Handler.Callback callback) {
		final StyledDialog dialog = new StyledDialog(con, R.style.notitle_dialog_style);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.usage_hint_dlg);

		dialog.findViewById(R.id.dnsa_rl).setVisibility(View.GONE);
		dialog.setCancelable(true);

		if (hintTxtWhite != null && !hintTxtWhite.isEmpty()) {
            ((TextView)dialog.findViewById(R.id.hint_tv_white)).setText(hintTxtWhite);
        } else {
            dialog.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);
        }

		if (hintTxtBlue != null && !hintTxtBlue.isEmpty()) {
			((TextView)dialog.findViewById(R.id.hint_tv_blue)).setText(hintTxtBlue);
			dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);
		}
		
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    Handler handler = new Handler(callback);
                    Message msg = new Message();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
                dialog.dismiss();
            }
        });
		dialog.show();
	}
	
	/**
	 * title must not be null because isEmpty is called on it. Both choice buttons send arg1 = the
	 * tapped view's id (R.id.email_btn or R.id.sms_btn), so a single callback can tell them apart.
	 * Cancel sends nothing.
	 */
	public static void showEmailSmsDialog(final Activity a, String title, final Handler.Callback callback) {
		final Dialog dialog = new StyledDialog(a, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.dlg_email_sms);
        applyDialogTitleStyle(dialog);
		
		dialog.setCancelable(true);
    	// An empty title hides the title view; the try keeps a window without that view from
    	// throwing.
    	if (title.isEmpty()) {
    		try {
    		dialog.findViewById(android.R.id.title).setVisibility(View.GONE);
    		} catch(Exception ee) {
    		}
    	} else {
    		dialog.setTitle(title);
    	}
    	
        dialog.findViewById(R.id.email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Handler handler = new Handler(callback);
            	Message msg = new Message();
            	msg.arg1 = v.getId();
            	handler.sendMessage(msg);
            	
            	dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.sms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               	Handler handler = new Handler(callback);
            	Message msg = new Message();
            	msg.arg1 = v.getId();
            	handler.sendMessage(msg);
            	
            	dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               	dialog.dismiss();
            }
        });
        dialog.show();
	}
	
	/**
	 * The user cannot dismiss this dialog, and it cancels itself 1200 ms after showing. new
	 * Handler() binds to the calling thread's looper, so the caller must be on a looper thread
	 * such as the UI thread. The dialog is returned so the caller can close it sooner; the
	 * isShowing check then skips the second cancel.
	 */
	public static Dialog showTimedMessage(final Context con, String textMsg) {
		final Dialog timedDialog = new Dialog(con);
		timedDialog.setContentView(R.layout.tmessage);
    	try {
    		((TextView)timedDialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
    	} catch(Exception ee) {
    	}
		applyDialogTitleStyle(timedDialog);
		
		timedDialog.setCancelable(false);
		((TextView)timedDialog.findViewById(R.id.alert_text1)).setText(textMsg);
        timedDialog.show();
        
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				if (timedDialog != null && timedDialog.isShowing()) {
					try {
						timedDialog.cancel();
					} catch (Exception ee) {
					}
				}
			}
		}, 1200);
		return timedDialog;
	}
	
	/**
	 * Cycles the index forward and wraps after 6, e.g. 6 becomes 0, then shows the activity's
	 * progress overlay. After 300 ms it finishes and restarts the same activity class with a fade,
	 * so applyTheme reads the new index. The restart happens even if the preference write failed.
	 */
	public static void switchTheme(final Activity activity) {
		SharedPreferences.Editor spe;
		try {
		SharedPreferences sp = activity.getSharedPreferences("athp", 0);
		spe = sp.edit();
		int thIndx = sp.getInt("ati", 0);
		thIndx++;
		if (thIndx > 6) thIndx = 0;
		spe.putInt("ati", thIndx);
		spe.commit();
		} catch(Exception e) {
		}

		// The activity's layout must contain running_circle_progress_rl and progress_spinner_tv,
		// or these calls fail on a null view.
		activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
		(new Handler()).postDelayed(new Runnable(){public void run(){
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			activity.startActivity(new Intent(activity, activity.getClass()));
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}}, 300);
	}

}
