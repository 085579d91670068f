/*
 * Feeds a list of Day entries to a list view, showing each day's name in the app font with an icon
 * that marks whether it is picked.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.solnovik.easystarttext.utils.DevUtils;

public class DayAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	Context context;
	List<Day> dayList;
	private static final String LOG_TAG = "EasyStartText+";

	public DayAdapter(Context context, List<Day> dayList){
		this.context = context;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is held by reference, so edits to it show up after notifyDataSetChanged.
		this.dayList = dayList;
	}
	
	@Override
	public int getCount() {
		return dayList.size();
	}

	@Override
	public Object getItem(int position) {
		return dayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		// A recycled row is reused as it is. Text, font and icon are all set below for every
		// position, so nothing from the previous item remains.
		if (view == null) {
			view = layoutInflater.inflate(R.layout.list_view_day_of_week_item, null);
		}
		
		Day d = (Day) getItem(position);

		TextView tvTemp = (TextView) view.findViewById(R.id.text);
		ImageView imageIcon= (ImageView) view.findViewById(R.id.icon);

		tvTemp.setText(d.getName());

		DevUtils.setFont(context, tvTemp);
		
		if(d.isPicked()){
			imageIcon.setBackgroundResource(R.drawable.icon_dof_picked);
		} else {
			imageIcon.setBackgroundResource(R.drawable.icon_dof_unpicked);
		}
		return view;
	}
}
