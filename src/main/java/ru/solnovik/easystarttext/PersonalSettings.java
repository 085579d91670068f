/*
 * In-memory form of one profile's settings, with a plain getter and setter per field. The fields
 * mirror the personal_settings columns created in DatBaz, with autoName in place of name.
 */
package ru.solnovik.easystarttext;

public class PersonalSettings {
	/**
	 * Named values for status. The status field itself is a free string, so setStatus also accepts
	 * any other text.
	 */
	public static final String STATUS_USER_INFORMATION_ACCEPT = "setupUserPhone";
	public static final String STATUS_SET_UP = "on";
	public static final String STATUS_WAIT_FOR_USER_INFORMATION_REPLY = "registration";
	
	/**
	 * Every field starts as an empty string rather than null, so a new object can be read without
	 * null checks. The setters store whatever they are given, including null.
	 */
	private String title = "";
	private String autoName = "";
	private String autoType = "";
	private String easyStartTextPhone = "";
	private String requestBalance = "";
	private String heaterType = "";
	private String userPhone = "";
	private String status = "";
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAutoName() {
		return autoName;
	}
	public void setAutoName(String autoName) {
		this.autoName = autoName;
	}
	public String getEasyStartTextPhone() {
		return easyStartTextPhone;
	}
	public void setEasyStartTextPhone(String easyStartTextPhone) {
		this.easyStartTextPhone = easyStartTextPhone;
	}
	public String getAutoType() {
		return autoType;
	}
	public void setAutoType(String autoType) {
		this.autoType = autoType;
	}
	public String getRequestBalance() {
		return requestBalance;
	}
	public void setRequestBalance(String requestBalance) {
		this.requestBalance = requestBalance;
	}
	public String getHeaterType() {
		return heaterType;
	}
	public void setHeaterType(String heaterType) {
		this.heaterType = heaterType;
	}
	public String getUserPhone() {
		return userPhone;
	}
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
