/*
 * Spinner adapter that lists country dialling codes, one text row per entry, with the row's image
 * hidden.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SpinnerPhoneCodeAdapter extends BaseAdapter{

	Context context;
	int flags[];
	String[] countryCode;
	LayoutInflater inflter;
	
	/**
	 * flags sets the row count and countryCode is read at the same positions, so countryCode must
	 * be at least as long as flags.
	 */
	public SpinnerPhoneCodeAdapter(Context applicationContext, int[] flags, String[] countryCode) {
		this.context = applicationContext;
		this.flags = flags;
		this.countryCode = countryCode;
		inflter = (LayoutInflater.from(applicationContext));
		
	}


	@Override
	public int getCount() {
		return flags.length;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		// A new row is inflated on every call, and the recycled view passed in is not reused.
		view = inflter.inflate(R.layout.custom_spinner_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.image);
		TextView names = (TextView) view.findViewById(R.id.text);
		
		icon.setVisibility(View.GONE);
		names.setText(countryCode[i]);
		return view;
	}
}
