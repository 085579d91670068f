package ru.solnovik.easystarttext.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import ru.solnovik.easystarttext.FontNumberPicker;
import ru.solnovik.easystarttext.R;

// Время работы (минуты) и режим Hydronic: 0 - подогрев (*), 1 - вентиляция (#)
public class FragmentHomePageHydronic extends Fragment {
    final String[] workTypes = {"Подогрев", "Вентиляция"};
    FontNumberPicker timePicker, workTypePicker;
    int timeValue = 30;
    int workTypeValue = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_page_hydronic, container, false);
        timePicker = (FontNumberPicker) view.findViewById(R.id.time_picker);
        timePicker.setMinValue(1);
        timePicker.setMaxValue(99);
        timePicker.setValue(timeValue);
        timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        workTypePicker = (FontNumberPicker) view.findViewById(R.id.work_type_picker);
        workTypePicker.setMinValue(0);
        workTypePicker.setMaxValue(workTypes.length - 1);
        workTypePicker.setDisplayedValues(workTypes);
        workTypePicker.setValue(workTypeValue);
        workTypePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return view;
    }

    public String getTimeValue() {
        int minutes = timePicker != null ? timePicker.getValue() : timeValue;
        return (minutes < 10 ? "0" : "") + minutes;
    }

    public void setTimeValue(int minutes) {
        timeValue = minutes;
        if (timePicker != null) timePicker.setValue(minutes);
    }

    public int getWorkTypeValue() {
        return workTypePicker != null ? workTypePicker.getValue() : workTypeValue;
    }

    public void setWorkTypeValue(int workType) {
        workTypeValue = workType;
        if (workTypePicker != null) workTypePicker.setValue(workType);
    }

    public String getWorkTypeValueForSMS() {
        return getWorkTypeValue() == 0 ? "*" : "#";
    }
}
