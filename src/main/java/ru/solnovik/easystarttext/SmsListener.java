/*
 * Receives incoming SMS broadcasts and matches the sender against the heater controller numbers
 * stored in the personal_settings table. It classifies the reply text and sends it either to an
 * open app screen or to a system notification. onReceive reloads the vehicle list, joins all
 * message parts, and passes the first matching vehicle to reflectionOnSms, which picks a type
 * through getSmsType. When LocalContext reports that the matching screen is in front, the reply
 * goes out as an in-package broadcast carrying the vehicle title and the raw text; otherwise an
 * action method updates the timer tables or LocalContext and posts a notification through
 * sendNotification. Two preference flags, queryUserPhone and queryDeviceTime, decide whether
 * owner-number and time replies count as answers to a query, and they are reset to "0" once such
 * an answer is handled.
 */
package ru.solnovik.easystarttext;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivityQuery;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivityTimerList;

public class SmsListener extends BroadcastReceiver {
    /**
     * Name of the private SharedPreferences file that holds the queryUserPhone and queryDeviceTime
     * flags; it is public, so other classes can open the same file.
     */
    public final static String APP_PREFERENCES = "mysettings";
    private static final String LOG_TAG = "EasyStartText+";
    /**
     * Message type codes returned by getSmsType. Besides choosing a branch in reflectionOnSms, the
     * chosen code is copied into ID, so it also becomes the notification id and PendingIntent
     * request code, giving one slot per type.
     */
    private static final int SMS_NUMBER_SETUP = 1;
    private static final int SMS_DATE_SETUP = 2;
    private static final int SMS_HEATER_ON = 3;
    private static final int SMS_HEATER_OFF = 4;
    private static final int SMS_TIMER_STATE = 5;
    private static final int SMS_LBS = 6;
    private static final int SMS_BALANCE = 7;
    private static final int SMS_HEATER_STATE = 8;
    private static final int SMS_DIAGNOSTIC = 9;
    private static final int SMS_TIMERS_STATE = 10;
    private static final int SMS_HEATER_ERROR = 11;
    private static final int SMS_TIMER_ERROR = 12;
    /**
     * Per-message state. context, phone and msgBody are set in onReceive before any other method
     * runs, and every helper reaches the database, preferences and system services through this
     * context.
     */
    Context context;
    String phone;
    String msgBody;
    /**
     * Rebuilt from the database on every onReceive, so vehicles added or renamed since the last
     * SMS are seen at once; rows with a null name are left out of it.
     */
    ArrayList<PersonalSettings> personalSettingsList;
    /**
     * Static and overwritten by each reflectionOnSms call. sendNotification uses it as both
     * request code and notification id, so a second message of the same type replaces the first
     * notification and, through FLAG_UPDATE_CURRENT, its intent extras, while messages of
     * different types stay side by side.
     */
    private static int ID;
    /**
     * Shared app state obtained through LocalContext.getInstance; this class reads the current
     * screen from it and writes heater error state into it.
     */
    private LocalContext lContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        lContext = LocalContext.getInstance(this.context);
        // Loaded before the action check, so the database is read even for a broadcast that turns
        // out not to be an SMS; only the SMS_RECEIVED action goes any further.
        getPersonalSettingsFromDataBase();
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            if (bundle != null) {
                try {
                    // The raw PDUs. If the key is missing, pdus.length throws and the catch below
                    // ends handling after printing the stack trace.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    // Reset on each broadcast because the field keeps its value across calls. A
                    // long SMS arrives as several PDUs, and their bodies are appended in order
                    // into one text.
                    msgBody = "";
                    for (int i = 0; i < msgs.length; i++) {
                        // From API 23 the PDU encoding named in the format extra is passed on,
                        // while older releases use the single-argument createFromPdu.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String format = bundle.getString("format");
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                        } else {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        }

                        // Every part overwrites phone, so the sender of the last part is the one
                        // matched below.
                        phone = msgs[i].getOriginatingAddress();
                        msgBody += msgs[i].getMessageBody();
                    }

                    // Vehicles are tried in table order and only the first whose number matches is
                    // handled; the return stops further matching, so two vehicles sharing the same
                    // last 8 digits never both receive one message.
                    for (int i = 0; i < personalSettingsList.size(); i++) {
                        String myEasyPhone = personalSettingsList.get(i).getEasyStartTextPhone();
                        // Сравниваем по последним 8 цифрам номера устройства
                        myEasyPhone = myEasyPhone.substring(myEasyPhone.length() - 8);
                        // Example: a stored +70012345678 gives 12345678, which is found in both
                        // 80012345678 and +70012345678, so local and international forms of the
                        // sender both match. A stored number shorter than 8 characters makes
                        // substring throw, and the catch ends the loop.
                        if (phone.contains(myEasyPhone)) {
                            reflectionOnSms(personalSettingsList.get(i), msgBody);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure above, such as a bad PDU or a null sender, is only printed;
                    // nothing is saved or shown to the user.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Dispatches one classified reply for the matched vehicle. Branch order matters: types 1 and 2
     * are split by the query flags, so the first branches catch plain setup replies and the later
     * ones catch query answers. For most types the reply goes to the open screen as a broadcast;
     * otherwise it goes to an action method that may write to the database and then posts a
     * notification.
     */
    private void reflectionOnSms(PersonalSettings personalSettings, String msgBody) {

        int smsType = getSmsType(msgBody);
        // ID must be set before any sendNotification call in the branches below, since it becomes
        // the notification id.
        ID = smsType;
        // Owner-number reply with no pending query. While the settings screen is open, that screen
        // gets the raw text as status and handles it; in the background, only a reply containing
        // /ok/ triggers registration.
        if (smsType == SMS_NUMBER_SETUP && !isQueryUserPhone()) {
            if (getStartedActivityName() == LocalContext.SCREEN_SETTINGS) {
                Intent intent = new Intent("solnovik.easystarttextplus.activitysettings.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("phone", personalSettings.getEasyStartTextPhone());
                intent.putExtra("status", msgBody);
                // setPackage limits the broadcast to receivers inside this app, so the title,
                // phone and text are delivered only there.
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                if (msgBody.contains("/ok/")) {
                    actionSetupNumber(personalSettings, msgBody);
                }
            }
        } else if (smsType == SMS_DATE_SETUP && !isQueryDeviceTime()) {
            // A time-setup confirmation needs no data write, only a notification.
            sendNotification(new Intent(), personalSettings.getAutoName(), "Установка времени прошла успешно");
        } else if (smsType == SMS_HEATER_ON) {
            Intent intent = new Intent(context, ActivityHomePage.class);
            intent.putExtra("position", personalSettings.getTitle());
            sendNotification(intent, personalSettings.getAutoName(), "Подогреватель успешно включен");
        } else if (smsType == SMS_HEATER_OFF) {
            Intent intent = new Intent(context, ActivityHomePage.class);
            intent.putExtra("position", personalSettings.getTitle());
            sendNotification(intent, personalSettings.getAutoName(), "Подогреватель успешно выключен");
        } else if (smsType == SMS_TIMER_STATE) {
            // Single timer change. If the timer list screen is in front, it gets the text and
            // updates itself; otherwise actionSetupTimer writes the new state to the database.
            if (getStartedActivityName() == LocalContext.SCREEN_TIMER_LIST) {
                Log.d(LOG_TAG, "ФОН. В списке таймеров Состояние таймера");
                Intent intent = new Intent("solnovik.easystarttextplus.activitytimerlist.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("phone", personalSettings.getEasyStartTextPhone());
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                Log.d(LOG_TAG, "ФОН. Состояние таймера");
                actionSetupTimer(personalSettings, msgBody);
            }
        } else if (smsType == SMS_LBS) {
            // The query screen tells answers apart by queryType: 6 location, 2 balance, 0 heater
            // state, 3 diagnostic, 1 timers state, 4 device time, 5 owner phone. The notification
            // helpers pass the same codes as queryPosition, so a tapped notification opens the
            // matching query.
            if (getStartedActivityName() == LocalContext.SCREEN_QUERY) {
                Log.d(LOG_TAG, "ФОН. В запросах Местоположение");
                Intent intent = new Intent("solnovik.easystarttextplus.activityquery.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("queryType", "6");
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                actionSendNotifyWithLBS(personalSettings, msgBody);
            }
        } else if (smsType == SMS_BALANCE) {
            if (getStartedActivityName() == LocalContext.SCREEN_QUERY) {
                Log.d(LOG_TAG, "ФОН. В запросах Баланс");
                Intent intent = new Intent("solnovik.easystarttextplus.activityquery.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("queryType", "2");
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                Log.d(LOG_TAG, "ФОН. Баланс");
                actionSendNotifyBalance(personalSettings, msgBody);
            }
        } else if (smsType == SMS_HEATER_STATE) {
            if (getStartedActivityName() == LocalContext.SCREEN_QUERY) {
                Log.d(LOG_TAG, "ФОН. В запросах Состояние отопителя");
                Intent intent = new Intent("solnovik.easystarttextplus.activityquery.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("queryType", "0");
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                Log.d(LOG_TAG, "ФОН. Состояние отопителя");
                actionSendNotifyHeaterState(personalSettings, msgBody);
            }
        } else if (smsType == SMS_DIAGNOSTIC) {
            if (getStartedActivityName() == LocalContext.SCREEN_QUERY) {
                Log.d(LOG_TAG, "ФОН. В запросах Диагностика");
                Intent intent = new Intent("solnovik.easystarttextplus.activityquery.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("queryType", "3");
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                Log.d(LOG_TAG, "ФОН. Диагностика");
                actionSendNotifyDiagnostic(personalSettings, msgBody);
            }
        } else if (smsType == SMS_TIMERS_STATE) {
            if (getStartedActivityName() == LocalContext.SCREEN_QUERY) {
                Log.d(LOG_TAG, "ФОН. В запросах Состояние таймеров");
                Intent intent = new Intent("solnovik.easystarttextplus.activityquery.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("queryType", "1");
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                Log.d(LOG_TAG, "ФОН. Состояние таймеров");
                actionSendNotifyTimersState(personalSettings, msgBody);
            }
        } else if (smsType == SMS_DATE_SETUP && isQueryDeviceTime()) {
            // Time reply to a pending query. The flag is cleared first, so the next DT/ok reply is
            // again treated as a plain time setup.
            setUpQueryDeviceTime();
            if (getStartedActivityName() == LocalContext.SCREEN_QUERY) {
                Log.d(LOG_TAG, "ФОН. В запросах Время изиСтартТекст");
                Intent intent = new Intent("solnovik.easystarttextplus.activityquery.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("queryType", "4");
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                Log.d(LOG_TAG, "ФОН. Время изи стартТекст");
                actionSendNotifyDeviceTime(personalSettings, msgBody);
            }
        } else if (smsType == SMS_NUMBER_SETUP && isQueryUserPhone()) {
            // Owner-number reply to a pending query. Clearing queryUserPhone makes the next MP/ok/
            // reply count as a registration again.
            setUpQueryUserPhone();
            if (getStartedActivityName() == LocalContext.SCREEN_QUERY) {
                Log.d(LOG_TAG, "ФОН. В запросах Номер владельца");
                Intent intent = new Intent("solnovik.easystarttextplus.activityquery.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("queryType", "5");
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                Log.d(LOG_TAG, "ФОН. Номер владельца");
                actionSendNotifyUserPhone(personalSettings, msgBody);
            }
        } else if (smsType == SMS_HEATER_ERROR) {
            // The heater error is stored in LocalContext before the broadcast, so the home page
            // can read the new state when it handles it. Unlike the query types, the notification
            // below is posted whether or not the screen is open.
            setUpHeaterError(personalSettings);
            if (getStartedActivityName() == LocalContext.SCREEN_HOME_PAGE) {
                Log.d(LOG_TAG, "ФОН. В HomePage");
                Intent intent = new Intent("solnovik.easystarttextplus.activityhomepage.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("phone", personalSettings.getUserPhone());
                intent.putExtra("status", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            }

            actionSendNotifyError(personalSettings, msgBody);
        } else if (smsType == SMS_TIMER_ERROR) {
            // Timer error. If the timer list is open, it gets the text; otherwise actionErrorTimer
            // resets that timer to off.
            if (getStartedActivityName() == LocalContext.SCREEN_TIMER_LIST) {
                Log.d(LOG_TAG, "ФОН. В списке таймеров Состояние таймера Error");
                Intent intent = new Intent("solnovik.easystarttextplus.activitytimerlist.broadcast");
                intent.putExtra("title", personalSettings.getTitle());
                intent.putExtra("phone", personalSettings.getEasyStartTextPhone());
                intent.putExtra("smsBody", msgBody);
                context.sendBroadcast(intent.setPackage(context.getPackageName()));
            } else {
                Log.d(LOG_TAG, "ФОН. Состояние таймеров ЕРРОР");
                actionErrorTimer(personalSettings, msgBody);
            }
        }
    }

    /**
     * Classifies a reply by substring checks in a fixed order; the first match wins. Any text
     * containing Start, Stop or Error is taken as a heater reply before the timer and report
     * checks run, and because contains is case-sensitive, T1/error does not match Error. Example:
     * T1/on/0730 has neither T2/ nor T3/, so it reaches the timer setup check and returns
     * SMS_TIMER_STATE, while a report naming T2/ and T3/ returns SMS_TIMERS_STATE one step
     * earlier.
     */
    private int getSmsType(String _smsBody) {
        //Номер телефона владельца
        if (_smsBody.contains("MP/ok/") && !isQueryUserPhone()) {
            Log.d(LOG_TAG, "Определили тип смс Регистрация номера или Запрос номера");
            return SMS_NUMBER_SETUP;
        } else if (_smsBody.contains("Start")) {
            Log.d(LOG_TAG, "Определили тип смс ПОДОГРЕВАТЕЛЬ ВКЛЮЧЕН");
            return SMS_HEATER_ON;
        } else if (_smsBody.contains("Stop")) {
            Log.d(LOG_TAG, "Определили тип смс ПОДОГРЕВАТЕЛЬ ВЫКЛЮЧЕН");
            return SMS_HEATER_OFF;
        } else if (_smsBody.contains("Error")) {
            Log.d(LOG_TAG, "Определили тип смс СБОЙ РАБОТЫ ПОДОГРЕВАТЕЛЯ");
            return SMS_HEATER_ERROR;
        } else if (_smsBody.contains("DT/ok/") && !isQueryDeviceTime()) {
            Log.d(LOG_TAG, "Определили тип смс УСТАНОВКА ДАТЫ");
            return SMS_DATE_SETUP;
        } else if (_smsBody.contains("T1/error") || _smsBody.contains("T2/error") || _smsBody.contains("T3/error")) {
            Log.d(LOG_TAG, "Определили тип Ошибка таймера");
            return SMS_TIMER_ERROR;
        } else if (_smsBody.contains("T2/") && _smsBody.contains("T3/")) {
            Log.d(LOG_TAG, "Определили тип запрос СОСТОЯНИЕ ТАЙМЕРОВ");
            return SMS_TIMERS_STATE;
        } else if (_smsBody.contains("T1/on/") || _smsBody.contains("T2/on/") || _smsBody.contains("T3/on/") || _smsBody.contains("T1/off") || _smsBody.contains("T2/off") || _smsBody.contains("T3/off")) {
            Log.d(LOG_TAG, "Определили тип смс УСТАНОВКА ТАЙМЕРА");
            return SMS_TIMER_STATE;
        } else if (_smsBody.contains("V=") && _smsBody.contains("T=")) {
            Log.d(LOG_TAG, "Определили тип смс СОСТОЯНИЕ ОТОПИТЕЛЯ");
            return SMS_HEATER_STATE;
        } else if ((_smsBody.contains("MCC") && _smsBody.contains("MNC")) && _smsBody.contains("LAC")) {
            Log.d(LOG_TAG, "Определили тип смс МЕСТОПОЛОЖЕНИЕ");
            return SMS_LBS;
        } else if ((_smsBody.contains("AF") && _smsBody.contains("F1")) && _smsBody.contains("F2")) {
            Log.d(LOG_TAG, "Определили тип смс ДИАГНОСТИКА");
            return SMS_DIAGNOSTIC;
        } else if (_smsBody.contains("DT/ok") && isQueryDeviceTime()) {
            Log.d(LOG_TAG, "Определили тип смс Запрос ВРЕМЕНИ УСТРОЙСТВА");
            return SMS_DATE_SETUP;
        } else if (_smsBody.contains("MP/ok") && isQueryUserPhone()) {
            Log.d(LOG_TAG, "Определили тип запрос НОМЕР ТЕЛЕФОНА");
            return SMS_NUMBER_SETUP;
        }

        // Fallback: any unrecognised text, including an empty body, is treated as a balance
        // report.
        return SMS_BALANCE;
    }

    /**
     * True only when the stored flag is exactly "1"; a missing key reads as an empty string and
     * gives false.
     */
    private boolean isQueryUserPhone() {
        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        String queryUserPhone = mSettings.getString("queryUserPhone", "");

        if (queryUserPhone.length() > 0 && queryUserPhone.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isQueryDeviceTime() {
        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        String queryDeviceTime = mSettings.getString("queryDeviceTime", "");

        if (queryDeviceTime.length() > 0 && queryDeviceTime.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the pending owner-number query. apply writes to disk in the background, but the
     * in-memory value changes at once, so later reads in the same process see "0".
     */
    private void setUpQueryUserPhone() {
        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("queryUserPhone", "0");
        editor.apply();

    }

    /**
     * Clears the pending device-time query in the same way.
     */
    private void setUpQueryDeviceTime() {
        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("queryDeviceTime", "0");
        editor.apply();
    }

    /**
     * Marks heater 1 when the vehicle title is "0" and heater 2 for any other title, storing "err"
     * and the current time in milliseconds as a decimal string in LocalContext.
     */
    private void setUpHeaterError(PersonalSettings personalSettings) {
        //в lContext добавить ошибку и установит нужное время
        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        Calendar calendar = Calendar.getInstance();
        if (personalSettings.getTitle().equals("0")) {
            lContext.setHeater1State("err");
            lContext.setHeater1Time(calendar.getTimeInMillis()+"");
        } else {
            lContext.setHeater2State("err");
            lContext.setHeater2Time(calendar.getTimeInMillis()+"");
        }
        editor.apply();
    }

    /**
     * Fills personalSettingsList with one entry per personal_settings row whose name is not null,
     * copying title, name, controller phone and heater type. An empty table leaves the list empty,
     * so onReceive matches nothing. The cursor and database are closed before returning.
     */
    private void getPersonalSettingsFromDataBase() {
        Log.d(LOG_TAG, "Получаем настройки");
        PersonalSettings personalSettings;
        DatBaz db = new DatBaz(context);
        personalSettingsList = new ArrayList<>();
        SQLiteDatabase odb = db.getWritableDatabase();
        Cursor cursor = odb.query("personal_settings", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // Column indices are looked up once and reused for every row.
            int titleColIndex = cursor.getColumnIndex("title");
            int nameColIndex = cursor.getColumnIndex("name");
            int easyStartTextColIndex = cursor.getColumnIndex("easy_start_text_phone");
            int heaterTypeColIndex = cursor.getColumnIndex("heater_type");
            do {
                if (cursor.getString(nameColIndex) != null) {
                    personalSettings = new PersonalSettings();
                    personalSettings.setTitle(cursor.getString(titleColIndex));
                    personalSettings.setAutoName(cursor.getString(nameColIndex));
                    personalSettings.setEasyStartTextPhone(cursor.getString(easyStartTextColIndex));
                    personalSettings.setHeaterType(cursor.getString(heaterTypeColIndex));
                    personalSettingsList.add(personalSettings);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        odb.close();
    }

    /**
     * Builds and posts one notification whose tap opens intent on top of the parent stack of
     * ActivityHomePage. ID is used as both the PendingIntent request code and the notification id,
     * so a later call with the same ID replaces the notification and, through FLAG_UPDATE_CURRENT,
     * the extras of its intent. The notification plays the default sound and is dismissed when
     * tapped.
     */
    private void sendNotification(Intent intent, String contentTitle, String contentText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_app)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent stack is added before the target intent, so the parents sit below it in the
        // back stack.
        stackBuilder.addParentStack(ActivityHomePage.class);

        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                ID,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        nm.notify(ID, notification);
    }

    /**
     * Returns the screen code that LocalContext reports, or 0 when it reports -1; callers compare
     * the result with the LocalContext SCREEN_ constants.
     */
    private int getStartedActivityName() {
        if (lContext.getCurrentScreen() != -1) {
            return lContext.getCurrentScreen();
        }

        return 0;
    }

    /**
     * Handles a successful owner-number registration in the background. It marks the vehicle row,
     * replaces its timers with three fresh disabled ones, and posts a notification that opens the
     * settings screen at this vehicle.
     */
    private void actionSetupNumber(PersonalSettings _ps, String _smsBody) {
        DatBaz db = new DatBaz(context);
        Log.d(LOG_TAG, "Фон. Сохраняем статус регистрации номера " + _smsBody);
        SQLiteDatabase idb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", "setupUserPhone");
        try {
            // The personal_settings row _ID is taken as title plus one; for example, title 0
            // updates _ID 1. A title that is not a number throws in parseInt, and the status
            // update is skipped while the timer reset still runs.
            idb.update("personal_settings", cv, "_ID = ?", new String[]{""+(Integer.parseInt(_ps.getTitle()) + 1)});
        } catch (Exception e) {
        }

        //Удаляем старые таймеры этого автомобиля
        String tableName;
        Cursor cur;
        // Heater type hydronic selects timer_hydronic; every other value selects timer_airtronic.
        if (_ps.getHeaterType().equals("hydronic")) {
            Log.d(LOG_TAG, "Фон. Чистим таймера гидроника");
            tableName = "timer_hydronic";
        }else{
            Log.d(LOG_TAG, "Фон. Чистим таймера аиртроника");
            tableName = "timer_airtronic";
        }

        // All rows of the table are scanned, and only those whose title equals this vehicle's
        // title are deleted by their _ID, so timers of other vehicles stay.
        cur = idb.query(tableName, null, null, null, null, null, null);
        if(cur.getCount()>0) {
            if (cur.moveToFirst()) {
                int idColIndex = cur.getColumnIndex("_ID");
                int title = cur.getColumnIndex("title");
                do {
                    if(cur.getString(title).equals(_ps.getTitle())){
                        Log.d(LOG_TAG, "Фон. Удалили строку таймера = "+idb.delete(tableName, "_ID = " + cur.getString(idColIndex), null));
                    }
                } while (cur.moveToNext());
            }
        }
        cur.close();


        // The same ContentValues is reused, so it is cleared between the status update and each
        // insert to keep earlier keys out of the next row.
        cv.clear();
        Log.d(LOG_TAG, "||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");
        Log.d(LOG_TAG, "Фон. создаем таймера");
        // Three rows named Таймер 1 to 3 are inserted in that order with status disable;
        // actionSetupTimer later takes entries 0, 1 and 2 of a TimerListPack for T1, T2 and T3.
        cv.put("title", _ps.getTitle());
        cv.put("status", "disable");
        cv.put("auto_name", _ps.getAutoName());
        cv.put("timer_name", "Таймер 1");
        if(_ps.getHeaterType().equals("hydronic")) {
            idb.insert("timer_hydronic", null, cv);
        }else {
            idb.insert("timer_airtronic", null, cv);
        }
        cv.clear();

        cv.put("title", _ps.getTitle());
        cv.put("status", "disable");
        cv.put("auto_name", _ps.getAutoName());
        cv.put("timer_name", "Таймер 2");
        if(_ps.getHeaterType().equals("hydronic")) {
            idb.insert("timer_hydronic", null, cv);
        }else {
            idb.insert("timer_airtronic", null, cv);
        }
        cv.clear();

        cv.put("title", _ps.getTitle());
        cv.put("status", "disable");
        cv.put("auto_name", _ps.getAutoName());
        cv.put("timer_name", "Таймер 3");
        if(_ps.getHeaterType().equals("hydronic")) {
            idb.insert("timer_hydronic", null, cv);
        }else {
            idb.insert("timer_airtronic", null, cv);
        }
        cv.clear();
        idb.close();
        // Tapping opens the settings screen with firstSelectedPosition set to this vehicle's
        // title.
        Intent intent = new Intent(context, ActivitySettings.class);
        intent.putExtra("firstSelectedPosition", _ps.getTitle());
        sendNotification(intent, _ps.getAutoName(), "Регестрация пользователя завершена, продолжите настройку устройства");
    }

    /**
     * Applies a single-timer on/off reply. It finds the timer named in the text, writes its status
     * to the heater's timer table, and posts a notification whose tap opens the timer list.
     */
    private void actionSetupTimer(PersonalSettings _ps, String _smsBody) {
        DatBaz db = new DatBaz(context);
        TimerListPack tlp = new TimerListPack(context, _ps);
        String id = "";
        String timerNumber = "";

        // These checks do not exclude each other, so when a body names several timers, the last
        // match wins. Example: T2/on/0730 gives entry 1 and number 2. If none matches, id and
        // timerNumber stay empty.
        if (_smsBody.indexOf("T1") >= 0) {
            id = tlp.get(0).getId();
            timerNumber = "1";
            Log.d(LOG_TAG, "1");
        }
        if (_smsBody.indexOf("T2") >= 0) {
            id = tlp.get(1).getId();
            timerNumber = "2";
            Log.d(LOG_TAG, "2");
        }
        if (_smsBody.indexOf("T3") >= 0) {
            id = tlp.get(2).getId();
            timerNumber = "3";
            Log.d(LOG_TAG, "3");
        }

        String smsBodyStatus = "";
        String smsBodyBool = "";
        // /on/ is checked before /off, so off wins if both appear; with neither, an empty status
        // is written. Example: T2/on/0730 stores on, and the notification reads Таймер 2 включен.
        if (_smsBody.indexOf("/on/") >= 0) {
            smsBodyStatus = "on";
            Log.d(LOG_TAG, "on");
            smsBodyBool = "включен";
        }
        if (_smsBody.indexOf("/off") >= 0) {
            smsBodyStatus = "off";
            Log.d(LOG_TAG, "off");
            smsBodyBool = "выключен";
        }

        Log.d(LOG_TAG, "ФОН. Сохраняем таймер айди=" + id + "  status=" + smsBodyStatus);
        SQLiteDatabase idb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", smsBodyStatus);
        // The table is chosen by heater type, as in actionSetupNumber.
        if(_ps.getHeaterType().equals("hydronic")){
            idb.update("timer_hydronic", cv, "_ID = ?", new String[]{id});
            Log.d(LOG_TAG, "ФОН. Записали  в гидроник по  айди =" + id);
        }else{
            idb.update("timer_airtronic", cv, "_ID = ?", new String[]{id});
            Log.d(LOG_TAG, "ФОН. Записали  в аиртроник по  айди =" + id);
        }
        idb.close();
        cv.clear();

        Intent intent = new Intent(context, ActivityTimerList.class);
        intent.putExtra("position", _ps.getTitle());
        Log.d(LOG_TAG, "NOTICE-Таймер " + timerNumber + " " + smsBodyBool);
        sendNotification(intent, _ps.getAutoName(), "Таймер " + timerNumber + " " + smsBodyBool);
    }

    /**
     * Handles a timer error reply in the background. The named timer is set to off in the
     * database, and the notification opens the query screen at queryPosition 1 with the raw text,
     * the same view used for the timers state.
     */
    private void actionErrorTimer(PersonalSettings _ps, String _smsBody) {

        DatBaz db = new DatBaz(context);
        TimerListPack tlp = new TimerListPack(context, _ps);
        String id = "";
        String timerNumber = "";

        if (_smsBody.indexOf("T1") >= 0) {
            id = tlp.get(0).getId();
            timerNumber = "1";
            Log.d(LOG_TAG, "1");
        }
        if (_smsBody.indexOf("T2") >= 0) {
            id = tlp.get(1).getId();
            timerNumber = "2";
            Log.d(LOG_TAG, "2");
        }
        if (_smsBody.indexOf("T3") >= 0) {
            id = tlp.get(2).getId();
            timerNumber = "3";
            Log.d(LOG_TAG, "3");
        }

        // The status is always off here, whatever else the error text contains.
        String smsBodyStatus = "off";

        Log.d(LOG_TAG, "ФОН. Сохраняем таймер айди=" + id + "  status=" + smsBodyStatus);
        SQLiteDatabase idb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", smsBodyStatus);
        if(_ps.getHeaterType().equals("hydronic")){
            idb.update("timer_hydronic", cv, "_ID = ?", new String[]{id});
            Log.d(LOG_TAG, "ФОН. Записали в гидроник по айди =" + id);
        }else{
            idb.update("timer_airtronic", cv, "_ID = ?", new String[]{id});
            Log.d(LOG_TAG, "ФОН. Записали в аиртроник по айди =" + id);
        }
        idb.close();
        cv.clear();

        Intent intent = new Intent(context, ActivityQuery.class);
        intent.putExtra("autoPosition", _ps.getTitle());
        intent.putExtra("queryPosition", "1");
        intent.putExtra("smsBody", _smsBody);

        sendNotification(intent, _ps.getAutoName(), "Таймер " + timerNumber + " - ошибка установки");
    }

    /**
     * Each of these notification helpers opens ActivityQuery with the vehicle title as
     * autoPosition, a queryPosition equal to the queryType code of the matching foreground
     * broadcast, and the raw text as smsBody; none of them writes to the database.
     */
    private void actionSendNotifyWithLBS(PersonalSettings _ps, String _smsBody) {
        Intent intent = new Intent(context, ActivityQuery.class);
        intent.putExtra("autoPosition", _ps.getTitle());
        intent.putExtra("queryPosition", "6");
        intent.putExtra("smsBody", _smsBody);
        sendNotification(intent, _ps.getAutoName(), "Определено местоположение транспортного средства");
    }

    private void actionSendNotifyBalance(PersonalSettings _ps, String _smsBody) {
        Intent intent = new Intent(context, ActivityQuery.class);
        intent.putExtra("autoPosition", _ps.getTitle());
        intent.putExtra("queryPosition", "2");
        intent.putExtra("smsBody", _smsBody);
        sendNotification(intent, _ps.getAutoName(), "Получен отчет состояния баланса");
    }

    private void actionSendNotifyHeaterState(PersonalSettings _ps, String _smsBody) {
        Intent intent = new Intent(context, ActivityQuery.class);
        intent.putExtra("autoPosition", _ps.getTitle());
        intent.putExtra("queryPosition", "0");
        intent.putExtra("smsBody", _smsBody);
        sendNotification(intent, _ps.getAutoName(), "Получен отчет состояния отопителя");
    }

    private void actionSendNotifyDiagnostic(PersonalSettings _ps, String _smsBody) {
        Intent intent = new Intent(context, ActivityQuery.class);
        intent.putExtra("autoPosition", _ps.getTitle());
        intent.putExtra("queryPosition", "3");
        intent.putExtra("smsBody", _smsBody);
        sendNotification(intent, _ps.getAutoName(), "Получен отчет ошибок устройства");

    }

    private void actionSendNotifyDeviceTime(PersonalSettings _ps, String _smsBody) {
        Intent intent = new Intent(context, ActivityQuery.class);
        intent.putExtra("autoPosition", _ps.getTitle());
        intent.putExtra("queryPosition", "4");
        intent.putExtra("smsBody", _smsBody);
        sendNotification(intent, _ps.getAutoName(), "Определено время устройства");
    }

    private void actionSendNotifyUserPhone(PersonalSettings _ps, String _smsBody) {
        Intent intent = new Intent(context, ActivityQuery.class);
        intent.putExtra("autoPosition", _ps.getTitle());
        intent.putExtra("queryPosition", "5");
        intent.putExtra("smsBody", _smsBody);
        sendNotification(intent, _ps.getAutoName(), "Определен номер владельца устройства");

    }

    private void actionSendNotifyTimersState(PersonalSettings _ps, String _smsBody) {
        Intent intent = new Intent(context, ActivityQuery.class);
        intent.putExtra("autoPosition", _ps.getTitle());
        intent.putExtra("queryPosition", "1");
        intent.putExtra("smsBody", _smsBody);
        sendNotification(intent, _ps.getAutoName(), "Определено состояние таймеров");
    }

    /**
     * The heater error notification opens the home page with no extras; the error itself was
     * already stored by setUpHeaterError.
     */
    private void actionSendNotifyError(PersonalSettings _ps, String _smsBody) {
        Intent intent = new Intent(context, ActivityHomePage.class);

        sendNotification(intent, _ps.getAutoName(), "Ошибка в работе отопителя");
    }
}
