/*
 * Reuses the Airtronic timer fragment's work-time picker on its own layout and adds a second
 * picker that chooses between heating and ventilation. Until the view exists, the mode is kept in
 * workTypeValue. After that the picker holds it, and getWorkTypeValueForSMS turns it into the
 * command symbol.
 */
package ru.solnovik.easystarttext.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import ru.solnovik.easystarttext.FontNumberPicker;
import ru.solnovik.easystarttext.R;

// Время работы (минуты), как у таймера Airtronic, и режим Hydronic: 0 - подогрев (*), 1 - вентиляция (#)
public class FragmentHomePageHydronic extends FragmentTimerSettingsAirtronic {
    final String[] workTypes = {"Подогрев", "Вентиляция"};
    FontNumberPicker workTypePicker;
    int workTypeValue = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setUpTimePicker casts and configures R.id.time_picker, so this layout must contain that
        // view.
        View view = setUpTimePicker(inflater.inflate(R.layout.fragment_home_page_hydronic, container, false));
        workTypePicker = (FontNumberPicker) view.findViewById(R.id.work_type_picker);
        workTypePicker.setMinValue(0);
        workTypePicker.setMaxValue(workTypes.length - 1);
        // Labels map to values 0 and 1 by position, so the array order decides which mode is 0.
        workTypePicker.setDisplayedValues(workTypes);
        // A value set through setWorkTypeValue before the view existed is applied here.
        workTypePicker.setValue(workTypeValue);
        workTypePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return view;
    }

    public int getWorkTypeValue() {
        // Before onCreateView the stored value is returned instead of the picker's.
        return workTypePicker != null ? workTypePicker.getValue() : workTypeValue;
    }

    public void setWorkTypeValue(int workType) {
        workTypeValue = workType;
        if (workTypePicker != null) workTypePicker.setValue(workType);
    }

    public String getWorkTypeValueForSMS() {
        // 0 gives "*", any other value gives "#".
        return getWorkTypeValue() == 0 ? "*" : "#";
    }
}
