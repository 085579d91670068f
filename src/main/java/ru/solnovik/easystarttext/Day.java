/*
 * A mutable weekday entry: full and short display names, a picked flag and a day-of-week number,
 * with no logic beyond getters and setters.
 */
package ru.solnovik.easystarttext;

public class Day {
	private String name = "";
	private String shortName = "";
	private boolean picked;
	/**
	 * Stays 0, which is no Calendar day, until setDayOfWeek is called.
	 */
	private int dayOfWeek;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public boolean isPicked() {
		return picked;
	}
	public void setPicked(boolean picked) {
		this.picked = picked;
	}
	// Calendar.SUNDAY ... Calendar.SATURDAY
	public int getDayOfWeek() {
		return dayOfWeek;
	}
	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
}
