/*
 * Helpers for a list screen with a selection mode. They build a search-result snippet in which
 * every occurrence of the query is coloured. They also store and restore a "from" and a "to"
 * timestamp in shared preferences, and show or hide the checkbox rows and their buttons. The
 * select-all checkbox drives the row checkboxes. The checked rows are then counted or deleted.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import app.core.DatabaseHelper;
import app.core.UiHelper;

public class ListUiHelper {

	/**
	 * Returns at most max characters of s, plus "..." markers where it was cut, with the query
	 * kept in view. When highlight is set and the trimmed query has two or more characters, each
	 * case-insensitive match gets a fixed background span and a theme-coloured text span.
	 */
	public static SpannableString buildHighlightedSnippet(Context ctx, String s, String tofind, int max, boolean highlight) {
		s = s.replace("\n", " ");
		int pos = s.toLowerCase().indexOf(tofind.toLowerCase());
		// If the first match would fall past the middle of the window, the text is cut to start
		// max/2 characters before it. For example, with max 40 and a match at 30, the text is cut
		// at index 10 and prefixed with "...", which puts the match at index 23. A query that is
		// not found gives pos -1, so no cut is made.
		if (pos > max / 2) {
			s = "..." + s.substring(s.toLowerCase().indexOf(tofind.toLowerCase()) - max / 2);
		}
		if (s.length() > max) s = s.substring(0, max) + "...";

		SpannableString span = new SpannableString(s);

		if(!highlight) return span;

		if (tofind.trim().length() < 2) return span;

		int backGroundColor = UiHelper.getThemeAttrColor(ctx, R.attr.textGreenColor);
		// Themes with index 4 or higher use the red text attribute instead of the green one.
		if(UiHelper.getThemeIndex(ctx) >= 4) backGroundColor = UiHelper.getThemeAttrColor(ctx, R.attr.textRedColor);

		// The loop variable jumps to each match, and i++ then resumes the search one character
		// later, so overlapping matches are also marked: "aa" in "aaa" is marked at 0 and 1. The
		// loop stops at the first failed search.
		for (int i = 0; i < s.length(); i++)
			if ((i = s.toLowerCase().indexOf(tofind.toLowerCase(), i)) >= 0) {
				span.setSpan(new BackgroundColorSpan(0x33BBBBBB), i, i + tofind.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(backGroundColor), i, i + tofind.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else break;

		return span;
	}
	/**
	 * The preference file and key share one name, "spsft" when fsapp is set and "spstt" otherwise,
	 * the same pair saveTimestamp writes. With nothing stored, the "to" value defaults to 23:58
	 * one month ahead, and the "from" value to midnight today. Any exception leaves the current
	 * time.
	 */
	public static long getSavedTimeMillis(Context context, boolean fsapp) {
		Calendar c = Calendar.getInstance();
		try {
			String spsn = "spsft";
			if (!fsapp) spsn = "spstt";

			SharedPreferences sp = context.getSharedPreferences(spsn, 0);
			if (sp.contains(spsn)) c.setTimeInMillis(sp.getLong(spsn, 0));
			else if (!fsapp) {
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.HOUR_OF_DAY, 23); c.set(Calendar.MINUTE, 58);
				c.add(Calendar.MONTH, 1);
			}
			else {
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
			}
		} catch (Exception e) {
		}
		return c.getTimeInMillis();
	}

	/**
	 * Checking or unchecking all_cb copies its state to every RecipientCheckBox that is a direct
	 * child of a LinearLayout row inside cb_rows_ll.
	 */
	static void setupSelectAllCheckbox(Activity activity) {
		CheckBox cb = activity.findViewById(R.id.all_cb);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if(activity == null) { return; }

				LinearLayout ll = activity.findViewById(R.id.cb_rows_ll);
				for(int wk = 0; wk < ll.getChildCount(); wk++) {
					if(ll.getChildAt(wk) instanceof LinearLayout) {
						LinearLayout lLayout = (LinearLayout) ll.getChildAt(wk);
						for(int w = 0; w < lLayout.getChildCount(); w++) {
							if(lLayout.getChildAt(w) instanceof RecipientCheckBox) {
								((RecipientCheckBox) lLayout.getChildAt(w)).setChecked(b);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Walks the same two-level layout as the select-all listener and counts the checked boxes.
	 * When counting is false and a database helper is given, each checked box's entry is also
	 * deleted. The views themselves stay in place, and the count is returned in both modes.
	 */
	static int processCheckedRows(Activity activity, DatabaseHelper dbHelper, boolean counting) {
		int numOfChecked = 0;
		LinearLayout ll = activity.findViewById(R.id.cb_rows_ll);
		for(int wk = 0; wk < ll.getChildCount(); wk++) {
			if(ll.getChildAt(wk) instanceof LinearLayout) {
				LinearLayout lLayout = (LinearLayout) ll.getChildAt(wk);
				for(int w = 0; w < lLayout.getChildCount(); w++) {
					if(lLayout.getChildAt(w) instanceof RecipientCheckBox) {
						if( ((RecipientCheckBox) lLayout.getChildAt(w)).isChecked() ) {
							numOfChecked++;
							if(!counting && dbHelper != null) {
								AppointmentRepository.deleteAppointment(((RecipientCheckBox) lLayout.getChildAt(w)).getEntryId(), activity, dbHelper);
							}
						}
					}
				}
			}
		}
		return numOfChecked;
	}

	/**
	 * Uses commit(), which writes synchronously, and silently ignores any failure.
	 */
	public static void saveTimestamp(Context context, boolean fsapp, long ts) {
		try {
			String spsn = "spsft";
			if (!fsapp) spsn = "spstt";

			SharedPreferences sp = context.getSharedPreferences(spsn, 0);
			SharedPreferences.Editor ed = sp.edit();
			ed.putLong(spsn, ts);
			ed.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * The visibility of the select-all row decides the current mode. Leaving selection mode hides
	 * the rows, the select-all row and the delete button, and shows ok_btn. Entering it does the
	 * reverse.
	 */
	static void toggleSelectionMode(Activity activity) {
		boolean selmode = (((RelativeLayout) activity.findViewById(R.id.allCboxRow_ll)).getVisibility() == View.VISIBLE);
		RelativeLayout allCboxRow_RlL = activity.findViewById(R.id.allCboxRow_ll);
		if(selmode) {
			allCboxRow_RlL.setVisibility(View.GONE);
			((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);
			((ImageButton) activity.findViewById(R.id.delBtn_btn)).setVisibility(View.GONE);
			((ImageButton) activity.findViewById(R.id.ok_btn)).setVisibility(View.VISIBLE);
		}
		else {
			allCboxRow_RlL.setVisibility(View.VISIBLE);
			((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);
			((ImageButton) activity.findViewById(R.id.delBtn_btn)).setVisibility(View.VISIBLE);
			((ImageButton) activity.findViewById(R.id.ok_btn)).setVisibility(View.GONE);
		}
	}

}
