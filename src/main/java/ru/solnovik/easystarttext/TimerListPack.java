/*
 * Loads the timers of one vehicle from the table for its heater type: HYDRONIC reads
 * timer_hydronic, any other type reads timer_airtronic. Rows are kept in _ID order when their
 * title equals the settings title.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

// Три таймера транспортного средства из таблицы его подогревателя
public class TimerListPack {
	private ArrayList<Timer> timerArrayList = new ArrayList<>();

	public TimerListPack(Context context, PersonalSettings personalSettings) {
		String tableName = HeaterPiker.HYDRONIC.equals(personalSettings.getHeaterType())
				? "timer_hydronic" : "timer_airtronic";
		// The database is opened and closed within this constructor; each Timer copies its values
		// out before the cursor is closed.
		SQLiteDatabase db = new DatBaz(context).getWritableDatabase();
		Cursor cursor = db.query(tableName, null, null, null, null, null, "_ID");
		int titleIndex = cursor.getColumnIndex("title");
		while (cursor.moveToNext()) {
			// A null settings title throws here, while a row with a null title is simply skipped.
			if (personalSettings.getTitle().equals(cursor.getString(titleIndex))) {
				timerArrayList.add(new Timer(cursor));
			}
		}
		cursor.close();
		db.close();
	}

	public Timer get(int position) {
		return timerArrayList.get(position);
	}

	public ArrayList<Timer> getTimerArrayList() {
		return timerArrayList;
	}

	/**
	 * Queries the table again on each call and returns the timer with the matching id, or null
	 * when none matches.
	 */
	public static Timer getTimer(Context context, PersonalSettings personalSettings, String id) {
		for (Timer timer : new TimerListPack(context, personalSettings).getTimerArrayList()) {
			if (timer.getId().equals(id)) return timer;
		}
		return null;
	}
}
