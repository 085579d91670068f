/*
 * Shows a work-time picker from 1 to 99 minutes and returns the value as a two-digit string.
 * timeValue holds the value before the view exists and seeds the picker when it is built.
 * setUpTimePicker is shared with subclasses that inflate their own layouts.
 */
package ru.solnovik.easystarttext.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import ru.solnovik.easystarttext.FontNumberPicker;
import ru.solnovik.easystarttext.R;

// Время работы таймера Airtronic в минутах
public class FragmentTimerSettingsAirtronic extends Fragment {
    FontNumberPicker timePicker;
    int timeValue = 30;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setUpTimePicker(inflater.inflate(R.layout.fragment_timer_settings_airtronic, container, false));
    }

    View setUpTimePicker(View view) {
        timePicker = (FontNumberPicker) view.findViewById(R.id.time_picker);
        timePicker.setMinValue(1);
        // A ceiling of 99 means getTimeValue never needs more than two digits.
        timePicker.setMaxValue(99);
        timePicker.setValue(timeValue);
        timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return view;
    }

    public String getTimeValue() {
        // Before the view is built this falls back to timeValue; 5 gives "05".
        int minutes = timePicker != null ? timePicker.getValue() : timeValue;
        return (minutes < 10 ? "0" : "") + minutes;
    }

    public void setTimeValue(int minutes) {
        // The value is stored first so that a picker built later starts from it.
        timeValue = minutes;
        if (timePicker != null) timePicker.setValue(minutes);
    }
}
