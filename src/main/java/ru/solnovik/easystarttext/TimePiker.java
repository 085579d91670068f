/*
 * Hour and minute picker built from two FontNumberPicker wheels that start at the current time.
 * Listeners copy wheel changes into the hours and minutes fields. getTime formats those fields as
 * "HH.MM", while getFormatTime reads the wheels directly as "HH:MM". Both setTime overloads update
 * the fields and the wheels together.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class TimePiker extends LinearLayout {
	private static final String LOG_TAG = "EasyStartText+";
	View timePikerView;
	FontNumberPicker hoursPiker;
	FontNumberPicker minutesPiker;
	int hours;
	int minutes;
	Context context;

    /**
     * Only the attribute constructor calls initControl. After this one, the picker fields stay
     * null, so the time methods fail on them.
     */
    public TimePiker(Context context) {
        super(context);
        this.context = context;
    }

    public TimePiker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initControl(context);
    }

    private void initControl(Context context)
    {   	
    	timePikerView = inflate(context, R.layout.time_piker_view, this);
    	hoursPiker = (FontNumberPicker) timePikerView.findViewById(R.id.hours_picker);
    	minutesPiker = (FontNumberPicker) timePikerView.findViewById(R.id.minutes_picker);
		final Calendar currentTime = Calendar.getInstance();
		
    	// Labels are zero-padded to two digits, so 7 becomes "07" and 12 stays "12"; label i is
    	// shown for value i.
    	String hourValues[] = new String[24];
    	for(int i = 0; i < 24; i++) {
    		if(i > 9) {
    			hourValues[i] = "" + i;
    		} else {
    			hourValues[i] = "0" + i;
    		}
    	}

    	String minutesValues[] = new String[60];
    	for(int i = 0; i < 60; i++) {
    		if(i > 9) {
    			minutesValues[i] = "" + i;
    		} else {
    			minutesValues[i] = "0" + i;
    		}
    	}
    	    		
		hoursPiker.setMinValue(0);
		hoursPiker.setMaxValue(hourValues.length - 1);
		hoursPiker.setDisplayedValues(hourValues);
		// Wrapping lets scrolling past 23 return to 00, and past 59 to 00.
		hoursPiker.setWrapSelectorWheel(true);
		hoursPiker.setValue(currentTime.get(Calendar.HOUR_OF_DAY));
		hours = currentTime.get(Calendar.HOUR_OF_DAY);
		// Blocking descendant focus keeps the wheel's inner text field from taking focus, so
		// values are picked by scrolling, not typed.
		hoursPiker.setDescendantFocusability(FontNumberPicker.FOCUS_BLOCK_DESCENDANTS);

		minutesPiker.setMinValue(0);
		minutesPiker.setMaxValue(minutesValues.length - 1);
		minutesPiker.setDisplayedValues(minutesValues);
		minutesPiker.setWrapSelectorWheel(true);
		minutesPiker.setValue(currentTime.get(Calendar.MINUTE));
		minutes = currentTime.get(Calendar.MINUTE);
		minutesPiker.setDescendantFocusability(FontNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		hoursPiker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldValue, int newValue) {	
								
	        	hours = newValue;
			}
		});

		minutesPiker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldValue, int newValue) {							
	        	minutes = newValue;
			}
		});
    }
    
    public String getTime() {
    	// With hours 7 and minutes 5 the result is "07.05".
    	String hour = (hours < 10)?("0" + hours):("" +hours);
    	hour += ".";
    	hour += (minutes < 10)?("0" + minutes):("" +minutes);
    	return hour;
    }	
    
    public String getFormatTime() {
    	// Reads the wheels rather than the cached fields and joins with a colon, so 7 and 5 give
    	// "07:05".
    	String hour = (hoursPiker.getValue() < 10)?("0" + hoursPiker.getValue()):("" +hoursPiker.getValue());
    	hour += ":";
    	hour += (minutesPiker.getValue() < 10)?("0" + minutesPiker.getValue()):("" + minutesPiker.getValue());
    	return hour;
    }

    /**
     * hour must be 0-23 and minute 0-59 to match the wheel ranges set in initControl.
     */
    public void setTime(int hour, int minute) {
    	hours = hour;
    	minutes = minute;
    	hoursPiker.setValue(hour);
    	minutesPiker.setValue(minute);
    }

    /**
     * Expects two-digit hours at positions 0-1 and minutes at 3-4, with any separator between, so
     * "07:45" gives 7 and 45. If a part is missing or not a number, its previous value is kept and
     * still pushed to the wheel.
     */
    public void setTime(String time) {
    	
		try {
	    	hours = Integer.parseInt(time.substring(0, 2));
		} catch (Exception e) {
		}
		try {
	    	minutes = Integer.parseInt(time.substring(3, 5));				
		} catch (Exception e) {
		}
    	hoursPiker.setValue(hours);
    	minutesPiker.setValue(minutes);
    }
}
