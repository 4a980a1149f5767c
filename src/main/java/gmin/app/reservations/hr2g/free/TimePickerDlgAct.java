/*
 * Shows a dialog-styled screen with two scrolling columns of buttons, one for hours and one for
 * minutes, set up by intent extras that give the starting time, the minute step, the hour and
 * minute bounds, a slot index and a title. onCreate reads the extras and wires OK and Cancel.
 * onStart writes the header time and builds both columns. onResume later highlights and scrolls to
 * the selected hour and minute. Each slot click restyles its column, stores the value through
 * updateSelectedTime and refreshes the header. OK hands the slot index, the chosen time and the
 * starting time back to the caller.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import app.core.UiHelper;
import app.core.DateTimeFormats;

public class TimePickerDlgAct extends Activity 	{
	Activity activity = this;
	/**
	 * Static, so every instance shares these two colours; onCreate overwrites both from the
	 * current theme before any slot is built.
	 */
	private static int defaultTextColor = Color.WHITE;
	private static int selectedTextColor = 0xffAAFFFF;
	/**
	 * -1 marks a value the intent did not supply. initHour and initMinute keep the incoming time
	 * unchanged, so the result can report both the starting and the chosen values.
	 */
	private int initHour = -1;
	private int initMinute = -1;
	private int selectedHour = -1;
	private int selectedMinute = -1;
	private int slotIndex = -1;

	/**
	 * Defaults used when the matching extra is missing; with step 5 and minutes 0 to 59 the minute
	 * column lists 0, 5, ..., 55, which is twelve slots.
	 */
	private int minuteStep = 5;
	private int startHour = 0;
	private int endHour = 23;
	private int startMinute = 0;
	private int endMinute = 59;

	
	/**
	 * Button that remembers the hour or minute it stands for, so click handlers and the onResume
	 * highlight pass read the number back instead of parsing the label.
	 */
	class TimeSlotButton extends Button {
		private int value;
		public TimeSlotButton(Context context, int value) {
			super(context);
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}
	
	//##########################################################
	@SuppressWarnings("deprecation")
	private void buildTimeLists(String day, String listDays) {
		
		// Rebuilds both columns from scratch. Each list is emptied first, so a repeated call from
		// onStart does not duplicate slots. Each column gets a blank header and footer with no
		// click listener around its slots, carrying the values -1 and 61.
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = params.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        params.leftMargin = params.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        
        ((LinearLayout) activity.findViewById(R.id.hr_ll)).removeAllViews();

		// hour header
		final TimeSlotButton hsb = new TimeSlotButton(activity, -1);
		UiHelper.applyTextStyle(activity, hsb, R.style.dataForm_labelStyle);
		hsb.setSingleLine();
        hsb.setText("");
        hsb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        hsb.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(hsb, params);

        // hour slots
		for ( int h = startHour; h <= endHour; h++ ) {
			final TimeSlotButton s = new TimeSlotButton(activity, h);
			
			UiHelper.applyTextStyle(activity, s, R.style.dataForm_labelStyle);
			s.setSingleLine();
			s.setTextColor(defaultTextColor);
			s.setBackgroundResource(R.drawable.timepicker_item_off_selector);

			s.setEms(6);
			
			String st = "";
			// In 12-hour mode, hours past noon are shifted down: 13 becomes "1  pm", 12 stays "12
			// pm", and 9 shows as "9  am". The stored value remains the 24-hour number.
			if(DateTimeFormats.is24HourFormat(activity))
				st = ""+h;
			else {
				if(h > 11) {
					if(h == 12)
						st = h+"  pm";
					else
						st = (h-12)+"  pm";
				}
				else
					st = h+"  am";
			}
			s.setText(st);
			
			// A click restyles every slot button in the column as unselected before marking this
			// one, so only one hour looks selected at a time.
			s.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// first invalidate all and set the clicked value
					for(int i=0; i<((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildCount(); i++) {
						if(!(((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeSlotButton))
							continue;
						// deselect older selected button
						TimeSlotButton ts = (TimeSlotButton) ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i);
						ts.setBackgroundResource(R.drawable.timepicker_item_off_selector);
						ts.setTypeface(null, Typeface.NORMAL);
						ts.setTextColor(defaultTextColor);
					}
					TimeSlotButton ts = (TimeSlotButton) v;
					ts.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.timepickerItemOnBackground));
					ts.setTypeface(null, Typeface.BOLD);
					ts.setTextColor(selectedTextColor);
					
					// Stores the hour and rewrites the header using the minute already selected.
					// The scroll that follows moves the slot's top to one and a half slot heights
					// below the scroll origin: a slot at top 400 with height 60 scrolls to 310.
					updateSelectedTime(ts.getValue(), Calendar.HOUR_OF_DAY);
		
					// scroll the selected slot towards the center
					((ScrollView) activity.findViewById(R.id.hr_sv)).scrollTo(0, ts.getTop() - (int) (ts.getHeight()*1.5f));
				}
			});
        	((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(s, params);
		}

		// hour footer
		final TimeSlotButton hfb = new TimeSlotButton(activity, 61);
		UiHelper.applyTextStyle(activity, hfb, R.style.dataForm_labelStyle);
		hfb.setSingleLine();
        hfb.setText("");
        hfb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        hfb.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.hr_ll)).addView(hfb, params);

        ((LinearLayout) activity.findViewById(R.id.mins_ll)).removeAllViews();
		
		// minute header
		final TimeSlotButton msb = new TimeSlotButton(activity, -1);
		UiHelper.applyTextStyle(activity, msb, R.style.dataForm_labelStyle);
		msb.setSingleLine();
        msb.setText("");
        msb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        msb.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(msb, params);

        // minute slots
		for ( int m = startMinute; m <= endMinute; m += minuteStep ) {
			// Minute slots run from startMinute in minuteStep steps up to endMinute; with start
			// 10, end 50 and step 15 the slots are 10, 25 and 40. The label is the plain number in
			// both clock modes.
			final TimeSlotButton s = new TimeSlotButton(activity, m);
			UiHelper.applyTextStyle(activity, s, R.style.dataForm_labelStyle);
			s.setSingleLine();
			s.setTextColor(defaultTextColor);
			s.setBackgroundResource(R.drawable.timepicker_item_off_selector);

			s.setEms(6);
			
			String st = "" + m;
			s.setText(st);
			
			s.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// reset all minute slots and set the clicked value
					for(int i=0; i<((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildCount(); i++) {
						if(!(((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeSlotButton))
							continue;
						// deselect older selected button
						TimeSlotButton ts = (TimeSlotButton) ((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i);
						ts.setBackgroundResource(R.drawable.timepicker_item_off_selector);
						ts.setTypeface(null, Typeface.NORMAL);
						ts.setTextColor(defaultTextColor);
					}
					TimeSlotButton ts = (TimeSlotButton) v;
					ts.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.timepickerItemOnBackground));
					ts.setTypeface(null, Typeface.BOLD);
					ts.setTextColor(selectedTextColor);
					
					// Stores the minute and rewrites the header with the hour already selected.
					updateSelectedTime(ts.getValue(), Calendar.MINUTE);
		
					// scroll the selected slot towards the center
					((ScrollView) activity.findViewById(R.id.mins_sv)).scrollTo(0, ts.getTop() - (int) (ts.getHeight()*1.5f));
				}
			});
        	((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(s, params);
		}

        // minute footer slot
		final TimeSlotButton mfb = new TimeSlotButton(activity, 61);
		UiHelper.applyTextStyle(activity, mfb, R.style.dataForm_labelStyle);
		mfb.setSingleLine();
        mfb.setText("");
        mfb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
        mfb.setEms(6);
        ((LinearLayout) activity.findViewById(R.id.mins_ll)).addView(mfb, params);

	}
	
	/**
	 * Formats only the hour and minute of time; date and seconds are ignored. In 24-hour mode
	 * formatClock's text is returned as is. Otherwise every "A" in it becomes "AM" when AM_PM is
	 * 0, and every "P" becomes "PM" when it is 1.
	 */
	public static String formatTime(Context context, Calendar time) {
		if(DateTimeFormats.is24HourFormat(context)) {
			return DateTimeFormats.formatClock(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		}
		
		String result = ""; 
		int ampm = time.get(Calendar.AM_PM);
		if(ampm == 0)
			result = DateTimeFormats.formatClock(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)).replace("A", "AM");
		else
			result = DateTimeFormats.formatClock(context, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)).replace("P", "PM");
		return result;
	}
 	
	//###################################################################################################################
	private void updateSelectedTime(int value, int type) {
    	// type picks which field changes; any other type leaves both fields alone and only
    	// refreshes the header.
    	if(type == Calendar.HOUR_OF_DAY)
    		this.selectedHour = value;
    	else if(type == Calendar.MINUTE)
    		this.selectedMinute = value;
    	
		// Today's date with the chosen hour and minute, seconds zeroed. Calendar is lenient by
		// default, so a still-unset -1 hour or minute rolls back into the previous day or hour
		// instead of failing.
		Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, this.selectedHour);
        cal.set(Calendar.MINUTE, this.selectedMinute);
        ((TextView)activity.findViewById(R.id.hdr_time_tv)).setText(formatTime(activity, cal));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyDialogTheme(activity);
		// Theme colours replace the static defaults here, before onStart builds the slots that
		// read them.
		defaultTextColor = UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor);
		selectedTextColor = UiHelper.getThemeAttrColor(activity, R.attr.timepickerItemOnTextColor);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_picker_dlg);
		
		// Each extra is read only when present, so absent ones keep the field defaults. h and m
		// set the starting time, mg the minute step, dh and uh the hour bounds, dm and um the
		// minute bounds, and svi the slot index that is echoed back in the result.
		if (getIntent().hasExtra("h")) {
			this.selectedHour = this.initHour = getIntent().getIntExtra("h", -1);
		}
		if (getIntent().hasExtra("m")) {
			this.selectedMinute = this.initMinute = getIntent().getIntExtra("m", -1);
		}
		if (getIntent().hasExtra("mg")) {
			this.minuteStep = getIntent().getIntExtra("mg", 5);
		} 
		if (getIntent().hasExtra("dh")) {
			this.startHour = getIntent().getIntExtra("dh", 0);
		} 
		if (getIntent().hasExtra("uh")) {
			this.endHour = getIntent().getIntExtra("uh", 23);
		}
		if (getIntent().hasExtra("dm")) {
			this.startMinute = getIntent().getIntExtra("dm", 0);
		} 
		if (getIntent().hasExtra("um")) {
			this.endMinute = getIntent().getIntExtra("um", 59);
		} 
		if (getIntent().hasExtra("svi")) {
			this.slotIndex = getIntent().getIntExtra("svi", -1);
		}
		
		// Without a starting hour, minute and slot index the method stops here, so the title and
		// the OK and Cancel handlers are never set. onStart and onResume still run and build the
		// lists.
		if(this.selectedHour == -1 || this.selectedMinute == -1|| this.slotIndex == -1) {
			return;
		}

		if (getIntent().hasExtra("tt")) {
			((TextView)activity.findViewById(R.id.hdr_text_tv)).setText(getIntent().getStringExtra("tt"));
		}
		else
			((TextView)activity.findViewById(R.id.hdr_text_tv)).setText("");

		((ImageButton)activity.findViewById(R.id.dlg_ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns svi unchanged, h and m as the current selection, and fh and fm as the
				// time that came in, so the caller can compare them.
				Intent i = new Intent();
				i.putExtra("svi", slotIndex);
				i.putExtra("h", selectedHour);
				i.putExtra("m", selectedMinute);
				i.putExtra("fh", initHour);
				i.putExtra("fm", initMinute);
				setResult(RESULT_OK, i);
				finish();
				return;
			}
		});

		((ImageButton) activity.findViewById(R.id.dlg_cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No data intent is attached, so the caller receives only RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Both passes wait 300 ms so the lists built in onStart get laid out first. Before layout,
		// getTop and getHeight are zero and the scroll target would be wrong.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				activity.findViewById(R.id.hr_ll).invalidate();
				int top = -1;
				for(int i=0; i<((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildCount(); i++) {
					if(!(((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeSlotButton))
						continue;
					TimeSlotButton ts = (TimeSlotButton) ((LinearLayout) activity.findViewById(R.id.hr_ll)).getChildAt(i);
					// Only an exact value match is highlighted. A starting hour outside startHour
					// to endHour finds no slot, so top stays -1 and the column neither highlights
					// nor scrolls.
					if(ts.getValue() == selectedHour) {
						top = ts.getTop() - (int) (ts.getHeight()*1.5f);

						ts.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.timepickerItemOnBackground));
						ts.setTypeface(null, Typeface.BOLD);
						ts.setTextColor(selectedTextColor);
						ts.setPressed(false);
						break;
					}
				}
				
				if(top != -1)
					((ScrollView) activity.findViewById(R.id.hr_sv)).smoothScrollTo(0, top);
			}
		}, 300);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				activity.findViewById(R.id.hr_ll).invalidate();
				int top = -1;
				for(int i=0; i<((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildCount(); i++) {
					if(!(((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeSlotButton))
						continue;
					TimeSlotButton ts = (TimeSlotButton) ((LinearLayout) activity.findViewById(R.id.mins_ll)).getChildAt(i);
					// A starting minute that is off the step grid, such as 7 with step 5, matches
					// no slot and leaves the minute column unmarked and unscrolled.
					if(ts.getValue() == selectedMinute) {
						top = ts.getTop() - (int) (ts.getHeight()*1.5f);
						ts.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.timepickerItemOnBackground));
						ts.setTypeface(null, Typeface.BOLD);
						ts.setTextColor(selectedTextColor);
						break;
					}
				}
				
				if(top != -1)
					((ScrollView) activity.findViewById(R.id.mins_sv)).smoothScrollTo(0, top);
			}
		}, 300);
	}
	@Override
	protected void onStart() {
		// Runs on each start. updateSelectedTime is passed the hour it already holds, so it only
		// redraws the header from the current selection. The lists are then rebuilt unstyled until
		// onResume's delayed pass marks the selection again.
		super.onStart();
		
		// add the list of times to the scroller 
    	updateSelectedTime(this.selectedHour, Calendar.HOUR_OF_DAY);
		buildTimeLists("Sat", "from_to_text");
		
	}
}
