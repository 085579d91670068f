/*
 * Holds one timer row read from a Cursor on a timer_hydronic or timer_airtronic table, with
 * setters for the editable schedule fields and a comparison of them. The constructor copies
 * columns by name. work_type and temperature stay null when the table lacks them, and start_times
 * is split from a pipe-separated string into a list of longs.
 */
package ru.solnovik.easystarttext;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

// Строка таблицы timer_hydronic или timer_airtronic
public class Timer {
	private String id;
	private String status;
	private String timerName;
	private String startTime;
	private String workTime;
	private String workType;
	private String temperature;
	private String days;
	private String onTime;
	private List<Long> startTimes = new ArrayList<>();

	/**
	 * Reads the row the cursor is already positioned on. Every column except work_type and
	 * temperature must exist, since getColumnIndex gives -1 for a missing column; the two optional
	 * ones are guarded for that.
	 */
	Timer(Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndex("_ID"));
		status = cursor.getString(cursor.getColumnIndex("status"));
		timerName = cursor.getString(cursor.getColumnIndex("timer_name"));
		startTime = cursor.getString(cursor.getColumnIndex("start_time"));
		workTime = cursor.getString(cursor.getColumnIndex("work_time"));
		days = cursor.getString(cursor.getColumnIndex("days"));
		onTime = cursor.getString(cursor.getColumnIndex("on_time"));
		int workTypeIndex = cursor.getColumnIndex("work_type");
		if (workTypeIndex >= 0) workType = cursor.getString(workTypeIndex);
		int temperatureIndex = cursor.getColumnIndex("temperature");
		if (temperatureIndex >= 0) temperature = cursor.getString(temperatureIndex);
		String times = cursor.getString(cursor.getColumnIndex("start_times"));
		// A null or empty start_times leaves the list empty; for "100|200|x" it becomes [100,
		// 200], because parts that are not longs, such as empty parts from "||", are dropped
		// silently.
		if (!TextUtils.isEmpty(times)) {
			for (String time : times.split("\\|")) {
				try {
					startTimes.add(Long.parseLong(time));
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	public String getId() {
		return id;
	}
	public String getStatus() {
		return status;
	}
	public boolean isOn() {
		// Only the exact value "on" counts; null or any other status gives false.
		return "on".equals(status);
	}
	public String getTimerName() {
		return timerName;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getWorkTime() {
		return workTime;
	}
	public void setWorkTime(String workTime) {
		this.workTime = workTime;
	}
	public String getWorkType() {
		return workType;
	}
	public void setWorkType(String workType) {
		this.workType = workType;
	}
	public String getTemperature() {
		return temperature;
	}
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	public String getDays() {
		return days;
	}
	public void setDays(String days) {
		this.days = days;
	}
	public String getOnTime() {
		return onTime;
	}
	/**
	 * Returns the field itself, so changes to the list change this Timer.
	 */
	public List<Long> getStartTimes() {
		return startTimes;
	}

	/**
	 * Compares startTime, days, workTime, workType and temperature, ignoring id, status, name,
	 * onTime and startTimes. TextUtils.equals treats two nulls as equal, so timers from a table
	 * without a temperature column match on that field. The argument must not be null.
	 */
	public boolean myEquals(Timer timer) {
		return TextUtils.equals(startTime, timer.startTime) && TextUtils.equals(days, timer.days)
				&& TextUtils.equals(workTime, timer.workTime) && TextUtils.equals(workType, timer.workType)
				&& TextUtils.equals(temperature, timer.temperature);
	}
}
