/*
 * Holds app-wide state behind one lazily created instance. Persisted values live in the private
 * mysettings SharedPreferences file: heater states and times, and ICCIDs keyed by a suffix.
 * In-memory flags cover SMS permission, a mode flag and the current screen id. The first
 * getInstance call must pass a Context, which opens the preferences; the getters return "" for a
 * missing key.
 */
package ru.solnovik.easystarttext.service;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalContext {

    /**
     * Prefix for ICCID keys; the suffix given to getICCID or setICCID is appended, so "1" gives
     * the key "iccid_1".
     */
    public static final String APP_PREFERENCES_ICCID_ = "iccid_";
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_HEATER1_STATE = "heater1state";
    public static final String APP_PREFERENCES_HEATER2_STATE = "heater2time";
    public static final String APP_PREFERENCES_HEATER1_TIME = "heater1time";
    public static final String APP_PREFERENCES_HEATER2_TIME = "heater2state";
    /**
     * Screen ids passed to setCurrentScreen; the initial currentScreen of -1 means no screen has
     * been set yet.
     */
    public static final int SCREEN_SETTINGS = 1;
    public static final int SCREEN_QUERY = 2;
    public static final int SCREEN_HOME_PAGE = 3;
    public static final int SCREEN_TIMER_LIST = 4;

    private static LocalContext instance;

    private SharedPreferences sPref;
    private boolean grantedSMS = false;
    private boolean developeMode = false;
    private int currentScreen = -1;

    /**
     * Double-checked creation: the unlocked read returns an existing instance quickly, and the
     * second check under the class lock stops two first callers from both constructing one. Only
     * the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static LocalContext getInstance(Context context) {
        if(instance != null) {
            return instance;
        }
        synchronized (LocalContext.class) {
            if(instance != null) {
                return instance;
            }
            instance = new LocalContext(context);
            return instance;
        }
    }

    private LocalContext(Context context) {
        sPref = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setCurrentScreen(int scr) {
        this.currentScreen = scr;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Kept in memory only and never written to preferences, so it starts false in every new
     * instance.
     */
    public boolean smsIsGranted() {
        return grantedSMS;
    }

    public void setSmsGranted(boolean grantedSMS) {
        this.grantedSMS = grantedSMS;
    }

    public boolean isDevelopeMode() {
        return developeMode;
    }

    public String getHeater1State() {
        return sPref.getString(APP_PREFERENCES_HEATER1_STATE, "");
    }

    public String getHeater2State() {
        return sPref.getString(APP_PREFERENCES_HEATER2_STATE, "");
    }

    public String getHeater1Time() {
        return sPref.getString(APP_PREFERENCES_HEATER1_TIME, "");
    }

    public String getHeater2Time() {
        return sPref.getString(APP_PREFERENCES_HEATER2_TIME, "");
    }

    public String getICCID(String count) {
        return sPref.getString(APP_PREFERENCES_ICCID_ + count, "");
    }

    /**
     * commit writes to storage synchronously on the calling thread; its boolean result is
     * discarded, as in the other setters.
     */
    public void setHeater1State(String str) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_HEATER1_STATE, str);
        editor.commit();
    }

    public void setHeater2State(String str) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_HEATER2_STATE, str);
        editor.commit();
    }

    public void setHeater1Time(String str) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_HEATER1_TIME, str);
        editor.commit();
    }

    public void setHeater2Time(String str) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_HEATER2_TIME, str);
        editor.commit();
    }

    /**
     * Argument order is value first, key suffix second: setICCID(v, "2") stores v under "iccid_2",
     * which getICCID("2") then reads back.
     */
    public void setICCID(String str, String key) {
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(APP_PREFERENCES_ICCID_ + key, str);
        editor.commit();
    }
}
