/*
 * Displays the text passed in the tx extra and highlights each case-insensitive occurrence of the
 * typed pattern, letting the user jump between lines that contain it. Every edit of the pattern
 * field, and onStart, runs highlightMatches. That method colours the matches, rebuilds the list of
 * layout lines holding them, shows the list size as the match count and scrolls to the first one.
 * The arrow buttons call navigateMatch, which moves currentMatch within that list and scrolls the
 * ScrollView to the top of the chosen line.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.core.UiHelper;

public class SearchTextAct extends Activity {
	
	Activity activity = this;
	
	// ------------------ text, ve kterem se hleda
	private String sourceText;
	ArrayList<Integer> matchOffsets = new ArrayList<Integer>();	// --- pozice nalezu v textu
	/**
	 * Indexes of layout lines that contain the pattern, in ascending order. navigateMatch indexes
	 * into this list, and its size is the count shown to the user.
	 */
	ArrayList<Integer> matchLines = new ArrayList<Integer>();	// --- radek na kterem je text - kvuli posouvani scrollview
	/**
	 * -1 means no line is selected yet; otherwise it is an index into matchLines.
	 */
	private int currentMatch;
	
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pri vzniku aktivity
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_text_act);
		currentMatch = -1;

		((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_search));
		
		sourceText = getIntent().getStringExtra("tx");

		((TextView) findViewById(R.id.main_text_tv)).setText(sourceText);
		((TextView) findViewById(R.id.match_cnt_tv)).setText("0");
		
		
		((EditText) findViewById(R.id.pattern_etv)).addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) {
	        	highlightMatches();
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count){
	        }
		});
		

		((ImageView) findViewById(R.id.ico_arrow_up)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navigateMatch(v.getId());
			}
		});
		
		((ImageView) findViewById(R.id.ico_arrow_down)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navigateMatch(v.getId());
			}
		});

		((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}	// --- onCreate
	
	private void highlightMatches() {
		Spannable WordtoSpan = new SpannableString(sourceText);
		String l_pattern = ((EditText) findViewById(R.id.pattern_etv)).getText().toString().trim();
		int l_matchColor = UiHelper.getThemeAttrColor(activity, R.attr.textGreenColor);		
		// A pattern shorter than two characters after trimming restores the plain text and
		// returns, leaving the earlier match lists and count as they were.
		if (l_pattern.trim().length() < 2) {
			((TextView) findViewById(R.id.main_text_tv)).setText(sourceText);
			return;
		}
		
		// ------------------ zjisti pocet a pozice nalezu
		this.matchOffsets.clear();
		int i = 0;
		int l_nalezCnt = 0;
		while (i < sourceText.length()) {
			// Both strings are lowercased on each pass to make the search case-insensitive.
			// Advancing by one after a hit counts overlapping matches: pattern "aa" in "aaa" hits
			// at 0 and at 1.
			i = sourceText.toLowerCase().indexOf(l_pattern.toLowerCase(), i);
			if (i >= 0) {
				matchOffsets.add(l_nalezCnt, new Integer(i));
				WordtoSpan.setSpan(new ForegroundColorSpan(l_matchColor), i, i + l_pattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				i++;
				l_nalezCnt++;
			} else
				i = sourceText.length();
		}
		
		((TextView) findViewById(R.id.main_text_tv)).setText(WordtoSpan);

		// ------------------ zjisti radky s nalezem
		final Layout l_layout = ((TextView) findViewById(R.id.main_text_tv)).getLayout();
		String text = ((TextView) findViewById(R.id.main_text_tv)).getText().toString();
		this.matchLines.clear();
		int l_line = 0;
		int l_startVal = 0;
		int l_nalezCnt2 = 0;
		int l_lastPos = 0;
		// The text of each layout line, from the previous line end to getLineEnd, is searched. A
		// line is listed once however many matches it holds, and a match split across two lines is
		// not listed.
		for (l_line = 0; l_line < ((TextView) findViewById(R.id.main_text_tv)).getLineCount(); l_line++) {
			l_lastPos = l_layout.getLineEnd(l_line);
			if (text.substring(l_startVal, l_lastPos).toLowerCase().indexOf(l_pattern.toLowerCase(), 0) >= 0) {
				matchLines.add(l_nalezCnt2, Integer.valueOf(l_line));
				l_nalezCnt2++;
			}
			l_startVal = l_lastPos;
		}
		
		// Reset so that the navigateMatch call below selects the first matching line.
		currentMatch = -1;
		if (matchOffsets != null)
			((TextView) findViewById(R.id.match_cnt_tv)).setText("" + matchLines.size());
		navigateMatch(R.id.ico_arrow_down);
		
	}	// --- highlightMatches
	
	/**
	 * Does nothing when no line matches. The first call after a search selects index 0 whichever
	 * button is pressed. Later up and down presses stay within 0 to size-1: with 3 lines at index
	 * 2, down keeps 2. The view then scrolls to the top pixel of the selected line.
	 */
	private void navigateMatch (int idOfView) {
		if (this.matchLines == null)
			return;
		if (this.matchLines.size() == 0)
			return;
		if (this.currentMatch == -1) {
			this.currentMatch = 0;
		} else if (idOfView == R.id.ico_arrow_up) {
			if (this.currentMatch > 0)
				this.currentMatch--;
		} else if (idOfView == R.id.ico_arrow_down) {
			if (this.currentMatch < matchLines.size()-1)
				this.currentMatch++;
		}
		if (currentMatch == -1)
			return;
		Layout test = ((TextView) findViewById(R.id.main_text_tv)).getLayout();
		final int scrollY = test.getLineTop(matchLines.get(currentMatch));
		((ScrollView) findViewById(R.id.center_layout)).scrollTo(0,scrollY);

	}	// --- navigateMatch

	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pri startu aktivity
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    // Reapplies the current pattern each time the activity starts.
	    highlightMatches();
	}	// --- onStart
	
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Aktivita znovu prevzata
	 */
    @Override
    protected void onResume() {
		super.onResume();

    }
    
	
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pri znicen aktivity
	 */
    @Override
    protected void onDestroy() {
		super.onDestroy();
    }

}
