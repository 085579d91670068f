/*
 * A NumberPicker that applies the app font to each child view as it is added, so its number text
 * is drawn in that font.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import ru.solnovik.easystarttext.utils.DevUtils;

// NumberPicker, текст которого выводится шрифтом приложения
public class FontNumberPicker extends NumberPicker {

	public FontNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The other ViewGroup.addView overloads route through this one.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		DevUtils.setFont(getContext(), child);
	}
}
