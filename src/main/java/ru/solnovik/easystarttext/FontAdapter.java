/*
 * Spinner adapter over a string array that draws the closed spinner and its drop-down rows in the
 * app font. Drop-down rows also get extra padding and a white background.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ru.solnovik.easystarttext.utils.DevUtils;

public class FontAdapter extends ArrayAdapter<String>{
    private Context context;

	public FontAdapter(Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
        this.context = context;
	}

		
	/**
	 * The row is prepared and given the font here, then passed to ArrayAdapter.getView, which
	 * reuses it and fills in the text for position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	    if (v == null) {
	        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(android.R.layout.simple_spinner_item, null);
	    }
	    DevUtils.setFont(context, v);
	    return super.getView(position, v, parent);
	}
	
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(android.R.layout.simple_spinner_item, null);
        }

        if(view != null)
        {
            // Padding is in pixels: 18 above and 18 below, with the existing side padding kept.
            view.setPadding(view.getPaddingLeft(), 18, view.getPaddingRight(), 18);   
            if(context != null) view.setBackgroundColor(this.context.getResources().getColor(R.color.white));
        }
        
        // Unlike getView, this uses overrideFonts, applied before the base class binds the row
        // text.
        DevUtils.overrideFonts(context, view);
        return super.getDropDownView(position, view, parent);  
    }
}
