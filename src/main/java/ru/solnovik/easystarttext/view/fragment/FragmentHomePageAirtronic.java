/*
 * Shows a picker for the temperature to heat to, from 1 to 30 and starting at 20, and returns the
 * chosen value as a two-digit string.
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

// Температура, до которой Airtronic греет салон
public class FragmentHomePageAirtronic extends Fragment {
    FontNumberPicker temperaturePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page_airtronic, container, false);
        temperaturePicker = (FontNumberPicker) view.findViewById(R.id.temperature_picker);
        temperaturePicker.setMinValue(1);
        temperaturePicker.setMaxValue(30);
        temperaturePicker.setValue(20);
        // Blocking focus on descendants keeps the picker's inner text field from taking focus, so
        // the value is changed by scrolling rather than typed in.
        temperaturePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return view;
    }

    /**
     * Pads to two digits, so 7 becomes "07" and 25 stays "25". It only works after onCreateView,
     * because temperaturePicker is null before that.
     */
    public String getTemperatureValue() {
        int temperature = temperaturePicker.getValue();
        return (temperature < 10 ? "0" : "") + temperature;
    }
}
