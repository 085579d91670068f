/*
 * Shows the three timers of the vehicle chosen in a spinner, lets the user switch each one on or
 * off by SMS, and records each change and each reply in the local SQLite timer tables. Vehicle
 * rows are loaded from personal_settings into personalSettingsList, whose indices are the spinner
 * positions, and setUpListView loads that vehicle's TimerListPack to fill the three rows. A switch
 * change goes through checkedChange1–3, which save status and start times with saveTimer and
 * saveTimerOnTime, send the command with SmsSender and open a progress dialog. The broadcast
 * receiver, registered only between onResume and onPause, parses the reply, updates the same rows,
 * closes the dialog and redraws the list. Switch changes made by code are kept from sending SMS
 * either by swapping in a no-op listener or by the one-shot dontProcessCheck flag.
 */
package ru.solnovik.easystarttext.view.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.Day;
import ru.solnovik.easystarttext.FontAdapter;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.SmsSender;
import ru.solnovik.easystarttext.Timer;
import ru.solnovik.easystarttext.TimerListPack;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.DayUtils;
import ru.solnovik.easystarttext.utils.DevUtils;

public class ActivityTimerList extends BaseActivity {

    /**
     * Extra keys the reply broadcast is read with: PARAM_TITLE holds the vehicle's list position
     * as a decimal string, PARAM_USER_PHONE the sender number compared with the vehicle's stored
     * phone, and PARAM_SMS_BODY the reply text.
     */
    public static final String PARAM_USER_PHONE = "phone";
    /**
     * Action the receiver is registered for in onResume; broadcasts with any other action do not
     * reach it.
     */
    public static final String BROADCAST_ACTION = "solnovik.easystarttextplus.activitytimerlist.broadcast";
    public static final String PARAM_TITLE      = "title";
    public static final String PARAM_SMS_BODY   = "smsBody";
    private static final String LOG_TAG         = "EasyStartText+";

    /**
     * Created in initialization, so onCreate must have run before onResume registers it.
     */
    BroadcastReceiver       broadcastReceiver;
    DatBaz                  dbHelper;
    Toolbar                 toolbar;
    Spinner                 autoPickerSpinner;
    /**
     * Vehicles offered by the spinner, in query order; spinner position i is index i here, and the
     * list is rebuilt on every load.
     */
    ArrayList<PersonalSettings>   personalSettingsList;
    /**
     * Timers of the vehicle last drawn; the checkedChange listeners read ids, days, times and work
     * types from it, so it must belong to the spinner's selected vehicle.
     */
    TimerListPack           timerListPack;
    TextView                timerName1, timerStartTime1, timerDays1, timerName2;
    TextView                timerStartTime2, timerDays2, timerName3, timerStartTime3;
    TextView                timerDays3;
    SwitchCompat            timerSwitcher1, timerSwitcher2, timerSwitcher3;
    private ProgressDialog  progressDialog;
    /**
     * One-shot flag: when true, the next call of any checkedChange listener clears it and returns
     * without saving or sending anything.
     */
    private Boolean         dontProcessCheck = false;

    /**
     * Installed while setUpListView sets switches from stored status, so those setChecked calls
     * send no SMS and write nothing.
     */
    CompoundButton.OnCheckedChangeListener emptyChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_list);

        initialization();

        getPersonalSettingsFromDataBase();
        // With no kept vehicles no adapter is set, the spinner keeps an invalid selection and
        // onResume then draws no timers.
        if (personalSettingsList.size() > 0) {
            String[] autoTypes = new String[personalSettingsList.size()];
            for (int i = 0; i < personalSettingsList.size(); i++)
                autoTypes[i] = personalSettingsList.get(i).getAutoName();
            ArrayAdapter<String> autoAdapter = new FontAdapter(this, android.R.layout.simple_spinner_item, autoTypes);
            autoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(autoAdapter);
        }
        // The selection listener and the "position" extra are only applied when exactly two
        // vehicles are loaded; otherwise the rows are drawn from onResume using the spinner's
        // current selection.
        if (personalSettingsList.size() == 2) {
            autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    timerListPack = new TimerListPack(ActivityTimerList.this, personalSettingsList.get(i));
                    setUpListView(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
            // The position arrives as a string; a value that does not parse is ignored and the
            // spinner keeps its default selection.
            String position = getIntent().getStringExtra("position");
            if (position != null && position.length() > 0) {
                try {
                    autoPickerSpinner.setSelection(Integer.parseInt(position));
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Marks this screen as current in the shared local context; onPause sets it back to -1.
        lContext.setCurrentScreen(LocalContext.SCREEN_TIMER_LIST);
        super.onResume();
        // The receiver listens only while the activity is resumed, so replies that arrive while it
        // is paused are not applied here.
        registerAppReceiver(broadcastReceiver, BROADCAST_ACTION);

        // Reloads vehicles and redraws, so rows changed while this screen was paused show their
        // stored state on return.
        getPersonalSettingsFromDataBase();
        if (autoPickerSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION)
            setUpListView(autoPickerSpinner.getSelectedItemPosition());
    }
    @Override
    protected void onPause() {
        lContext.setCurrentScreen(-1);
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Replaces any dialog still showing with a new one that only the Cancel button or the receiver
     * closes, since touches outside are ignored.
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Ожидание ответа");
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Отмена",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }
    /**
     * Must run before getPersonalSettingsFromDataBase, which needs dbHelper, and before onResume
     * registers broadcastReceiver.
     */
    private void initialization() {
        initToolbar();
        autoPickerSpinner   = (Spinner) findViewById(R.id.auto_picker_spinner);
        dbHelper            = new DatBaz(this);

        timerName1          = (TextView) findViewById(R.id.timer_name1);
        timerStartTime1     = (TextView) findViewById(R.id.timer_start_time1);
        timerDays1          = (TextView) findViewById(R.id.timer_days1);
        timerSwitcher1      = (SwitchCompat) findViewById(R.id.status_switcher1);
        timerName2          = (TextView) findViewById(R.id.timer_name2);
        timerStartTime2     = (TextView) findViewById(R.id.timer_start_time2);
        timerDays2          = (TextView) findViewById(R.id.timer_days2);
        timerSwitcher2      = (SwitchCompat) findViewById(R.id.status_switcher2);
        timerName3          = (TextView) findViewById(R.id.timer_name3);
        timerStartTime3     = (TextView) findViewById(R.id.timer_start_time3);
        timerDays3          = (TextView) findViewById(R.id.timer_days3);
        timerSwitcher3      = (SwitchCompat) findViewById(R.id.status_switcher3);

        // Handles a reply broadcast carrying the vehicle position, sender phone and message body;
        // the waiting dialog is closed first, even when the reply is then dropped.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                String title = intent.getStringExtra(PARAM_TITLE);
                String phone = intent.getStringExtra(PARAM_USER_PHONE);
                String smsBody = intent.getStringExtra(PARAM_SMS_BODY);
                // A missing or non-numeric title falls back to position 0.
                int position = 0;
                try {
                    position = Integer.parseInt(title);
                } catch (Exception e) {
                }
                // Replies for positions outside the loaded list, or without a body, are dropped.
                if (position < 0 || position >= personalSettingsList.size() || smsBody == null)
                    return;
                // Only a reply from the phone stored for that vehicle is applied.
                if (personalSettingsList.get(position).getEasyStartTextPhone().equals(phone)) {
                    TimerListPack tmpTimerListPack = new TimerListPack(getApplicationContext(), personalSettingsList.get(position));
                    // The reply's vehicle is selected first because saveTimer and saveTimerOnTime
                    // pick the vehicle and table from the spinner's selected position.
                    autoPickerSpinner.setSelection(position);
                    // Date or time not set on the device: all three timers are turned off locally
                    // with on_time cleared, and a toast names each of T1, T2, T3 the body
                    // mentions.
                    if (smsBody.contains("DT/Time not set")) {
                        // The flag is set again before each setChecked because a listener call
                        // that does fire consumes it; a switch already off fires nothing, so the
                        // flag is cleared by hand after the third.
                        dontProcessCheck = true;
                        timerSwitcher1.setChecked(false);
                        saveTimer(tmpTimerListPack.get(0).getId(), "off");
                        saveTimerOnTime(tmpTimerListPack.get(0).getId(), "off");
                        dontProcessCheck = true;
                        timerSwitcher2.setChecked(false);
                        saveTimer(tmpTimerListPack.get(1).getId(), "off");
                        saveTimerOnTime(tmpTimerListPack.get(1).getId(), "off");
                        dontProcessCheck = true;
                        timerSwitcher3.setChecked(false);
                        saveTimer(tmpTimerListPack.get(2).getId(), "off");
                        saveTimerOnTime(tmpTimerListPack.get(2).getId(), "off");
                        dontProcessCheck = false;
                        if (smsBody.contains("T1"))
                            Toast.makeText(ActivityTimerList.this, "Таймер 1 не включен. Настройте день недели и время устройства.", Toast.LENGTH_LONG).show();
                        if (smsBody.contains("T2"))
                            Toast.makeText(ActivityTimerList.this, "Таймер 2 не включен. Настройте день недели и время устройства.", Toast.LENGTH_LONG).show();
                        if (smsBody.contains("T3"))
                            Toast.makeText(ActivityTimerList.this, "Таймер 3 не включен. Настройте день недели и время устройства.", Toast.LENGTH_LONG).show();
                    } else {
                        // Each non-empty line is applied on its own: the timer is the last of T1,
                        // T2, T3 the line contains, and "/on/" stores "on" while "/off" or
                        // "/error" store "off", each with a toast. Only saveTimer runs here, so
                        // on_time keeps its value; e.g. a line with "T2" and "/off" turns off the
                        // timer at index 1.
                        String[] messageBodyLines = smsBody.split("\n");
                        for (String messageBodyLine : messageBodyLines) {
                            if (!"".equals(messageBodyLine)) {
                                String id = "", timerName = "";
                                if (messageBodyLine.contains("T1")) {
                                    id = tmpTimerListPack.get(0).getId();
                                    timerName = "T1";
                                }
                                if (messageBodyLine.contains("T2")) {
                                    id = tmpTimerListPack.get(1).getId();
                                    timerName = "T2";
                                }
                                if (messageBodyLine.contains("T3")) {
                                    id = tmpTimerListPack.get(2).getId();
                                    timerName = "T3";
                                }
                                if (messageBodyLine.contains("/on/")) {
                                    saveTimer(id, "on");
                                    Toast.makeText(ActivityTimerList.this, "Таймер " + timerName + " успешно включен", Toast.LENGTH_LONG).show();
                                }
                                if (messageBodyLine.contains("/off")) {
                                    saveTimer(id, "off");
                                    Toast.makeText(ActivityTimerList.this, "Таймер " + timerName + " успешно отключен", Toast.LENGTH_LONG).show();
                                }
                                if (messageBodyLine.contains("/error")) {
                                    saveTimer(id, "off");
                                    Toast.makeText(ActivityTimerList.this, "Таймер " + timerName + " - ошибка в работе", Toast.LENGTH_LONG).show();
                                }
                                autoPickerSpinner.setSelection(position);
                            }
                        }
                    }
                    // Redraws from the database so the switches show what was just stored.
                    setUpListView(position);
                }
            }
        };
        // Applies the app's fonts to the whole view tree, not only the spinner.
        DevUtils.overrideFonts(this, autoPickerSpinner.getRootView());
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView  textView = toolbar.findViewById(R.id.text_title);
        textView.setText("Таймер");
        textView.setTextColor(getResources().getColor(R.color.blue));
        ImageView logoImage = toolbar.findViewById(R.id.logo_image);
        logoImage.setImageResource(R.drawable.icon_timer);
        TextView  backPress = toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Reads every personal_settings row; rows with a null name are skipped and only statuses "on"
     * and "setupUserPhone" are kept, so spinner positions count kept rows only.
     */
    private void getPersonalSettingsFromDataBase() {
        personalSettingsList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("personal_settings", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int title_index = cursor.getColumnIndex("title");
            int name_index = cursor.getColumnIndex("name");
            int type_index = cursor.getColumnIndex("auto_type");
            int easy_start_text_phone_index = cursor.getColumnIndex("easy_start_text_phone");
            int request_balance_index = cursor.getColumnIndex("request_balance");
            int heater_type_index = cursor.getColumnIndex("heater_type");
            int user_phone_index = cursor.getColumnIndex("user_phone");
            int status_index = cursor.getColumnIndex("status");
            do {
                if (cursor.getString(name_index) != null) {
                    PersonalSettings personalSettings = new PersonalSettings();
                    personalSettings.setTitle(cursor.getString(title_index));
                    personalSettings.setAutoName(cursor.getString(name_index));
                    personalSettings.setAutoType(cursor.getString(type_index));
                    personalSettings.setEasyStartTextPhone(cursor.getString(easy_start_text_phone_index));
                    personalSettings.setRequestBalance(cursor.getString(request_balance_index));
                    personalSettings.setHeaterType(cursor.getString(heater_type_index));
                    personalSettings.setUserPhone(cursor.getString(user_phone_index));
                    String status = cursor.getString(status_index);
                    personalSettings.setStatus(status);
                    if (status.equals("on") || status.equals("setupUserPhone"))
                        personalSettingsList.add(personalSettings);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Requires i to be a valid index in personalSettingsList and the vehicle's TimerListPack to
     * hold at least three timers, read at indices 0–2.
     */
    private void setUpListView(int i) {
        timerListPack = new TimerListPack(this, personalSettingsList.get(i));
        timerName1.setText(timerListPack.get(0).getTimerName());
        timerStartTime1.setText(getFormatTime(timerListPack.get(0).getStartTime()));
        timerDays1.setText(formatString(timerListPack.get(0).getDays()));
        // The no-op listener stays in place while the stored status is applied, and the real
        // listener is attached after, so restoring state sends nothing.
        timerSwitcher1.setOnCheckedChangeListener(emptyChecked);
        // Status "on" gives checked and clickable, "off" unchecked and clickable, "disable"
        // unchecked and locked; any other value leaves the switch as it was.
        if (timerListPack.get(0).getStatus().equals("on")) {
            timerSwitcher1.setChecked(true);
            timerSwitcher1.setClickable(true);
        }
        if (timerListPack.get(0).getStatus().equals("off")) {
            timerSwitcher1.setChecked(false);
            timerSwitcher1.setClickable(true);
        }
        if (timerListPack.get(0).getStatus().equals("disable")) {
            timerSwitcher1.setChecked(false);
            timerSwitcher1.setClickable(false);
        }
        timerSwitcher1.setOnCheckedChangeListener(checkedChange1);
        timerName2.setText(timerListPack.get(1).getTimerName());
        timerStartTime2.setText(getFormatTime(timerListPack.get(1).getStartTime()));
        timerDays2.setText(formatString(timerListPack.get(1).getDays()));
        timerSwitcher2.setOnCheckedChangeListener(emptyChecked);
        if (timerListPack.get(1).getStatus().equals("on")) {
            timerSwitcher2.setChecked(true);
            timerSwitcher2.setClickable(true);
        }
        if (timerListPack.get(1).getStatus().equals("off")) {
            timerSwitcher2.setChecked(false);
            timerSwitcher2.setClickable(true);
        }
        if (timerListPack.get(1).getStatus().equals("disable")) {
            timerSwitcher2.setChecked(false);
            timerSwitcher2.setClickable(false);
        }
        timerSwitcher2.setOnCheckedChangeListener(checkedChange2);
        timerName3.setText(timerListPack.get(2).getTimerName());
        timerStartTime3.setText(getFormatTime(timerListPack.get(2).getStartTime()));
        timerDays3.setText(formatString(timerListPack.get(2).getDays()));
        timerSwitcher3.setOnCheckedChangeListener(emptyChecked);
        if (timerListPack.get(2).getStatus().equals("on")) {
            timerSwitcher3.setChecked(true);
            timerSwitcher3.setClickable(true);
        }
        if (timerListPack.get(2).getStatus().equals("off")) {
            timerSwitcher3.setChecked(false);
            timerSwitcher3.setClickable(true);
        }
        if (timerListPack.get(2).getStatus().equals("disable")) {
            timerSwitcher3.setChecked(false);
            timerSwitcher3.setClickable(false);
        }
        timerSwitcher3.setOnCheckedChangeListener(checkedChange3);
    }

    /**
     * User toggle of the first timer: stores the new status and time stamps, then sends the
     * command to the vehicle's device while the dialog waits for the reply broadcast.
     */
    CompoundButton.OnCheckedChangeListener checkedChange1 = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (dontProcessCheck) {
                dontProcessCheck = false;
                return;
            }
            showProgressDialog();
            String smsBody = "";
            if (isChecked) {
                saveTimer(timerListPack.get(0).getId(), "on");
                saveTimerOnTime(timerListPack.get(0).getId(), "on");
                // For days D, start S and work time W the on-command reads "T1/on/D/S/W/" followed
                // by one mode mark.
                smsBody += "T1/on/" + timerListPack.get(0).getDays() + "/" + timerListPack.get(0).getStartTime() + "/" + timerListPack.get(0).getWorkTime() + "/";
                // Mark choice: a hydronic heater with work type "0" gets "*", a hydronic heater
                // with any other work type gets "#", and any other heater type always gets "*".
                if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic"))
                    if (timerListPack.get(0).getWorkType().equals("0"))
                        smsBody += "*";
                    else
                        smsBody += "#";
                else
                    smsBody += "*";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            } else {
                saveTimer(timerListPack.get(0).getId(), "off");
                saveTimerOnTime(timerListPack.get(0).getId(), "off");
                // The off-command carries only the timer name; start_times and on_time are cleared
                // before it is sent.
                smsBody += "T1/off";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            }
        }
    };
    /**
     * Same steps as checkedChange1 for the timer at index 1, sending "T2/on/..." or "T2/off".
     */
    CompoundButton.OnCheckedChangeListener checkedChange2 = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (dontProcessCheck) {
                dontProcessCheck = false;
                return;
            }
            showProgressDialog();
            String smsBody;
            if (isChecked) {
                saveTimer(timerListPack.get(1).getId(), "on");
                saveTimerOnTime(timerListPack.get(1).getId(), "on");
                smsBody = "T2/on/" + timerListPack.get(1).getDays() + "/" + timerListPack.get(1).getStartTime() + "/" + timerListPack.get(1).getWorkTime() + "/";
                if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic"))
                    if (timerListPack.get(1).getWorkType().equals("0"))
                        smsBody += "*";
                    else
                        smsBody += "#";
                else
                    smsBody += "*";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            } else {
                saveTimer(timerListPack.get(1).getId(), "off");
                saveTimerOnTime(timerListPack.get(1).getId(), "off");
                smsBody = "T2/off";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            }
        }
    };
    /**
     * Same steps as checkedChange1 for the timer at index 2, sending "T3/on/..." or "T3/off".
     */
    CompoundButton.OnCheckedChangeListener checkedChange3 = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (dontProcessCheck) {
                dontProcessCheck = false;
                return;
            }
            showProgressDialog();
            String smsBody;
            if (isChecked) {
                saveTimer(timerListPack.get(2).getId(), "on");
                saveTimerOnTime(timerListPack.get(2).getId(), "on");
                smsBody = "T3/on/" + timerListPack.get(2).getDays() + "/" + timerListPack.get(2).getStartTime() + "/" + timerListPack.get(2).getWorkTime() + "/";
                if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic"))
                    if (timerListPack.get(2).getWorkType().equals("0"))
                        smsBody += "*";
                    else
                        smsBody += "#";
                else
                    smsBody += "*";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            } else {
                saveTimer(timerListPack.get(2).getId(), "off");
                saveTimerOnTime(timerListPack.get(2).getId(), "off");
                smsBody = "T3/off";
                SmsSender smsSender = new SmsSender(ActivityTimerList.this);
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBody);
            }
        }
    };

    /**
     * Writes status for timer id into timer_hydronic or timer_airtronic by the selected vehicle's
     * heater type. For "on" it also stores start_times, the next run of each picked day as epoch
     * milliseconds joined by "|"; other statuses clear it. If the timer or its start time cannot
     * be loaded, only status is written.
     */
    public void saveTimer(String id, String status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        if (status.equals("on")) {
            Timer timer = TimerListPack.getTimer(getApplicationContext(), personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), id);
            if (timer != null && timer.getStartTime() != null) {
                // Start time must read "hours.minutes"; each part drops one leading zero and falls
                // back to 0 if it does not parse, e.g. "07.05" gives 7 hours and 5 minutes.
                String temp[] = timer.getStartTime().split("\\.");
                int hours = 0; {
                    String t = temp[0];
                    if (t.startsWith("0"))
                        t = t.substring(1);
                    try {
                        hours = Integer.parseInt(t);
                    } catch (Exception ignored) {}
                }
                int minutes = 0; {
                    String t = temp[1];
                    if (t.startsWith("0"))
                        t = t.substring(1);
                    try {
                        minutes = Integer.parseInt(t);
                    } catch (Exception ignored) {}
                }
                // dayList is read Sunday first: DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7
                // and maps to dayList.get(i - 1).
                Calendar  calendar = Calendar.getInstance();
                List<Day> dayList = DayUtils.createDayListAmerican(timer.getDays());
                int       currentDay = calendar.get(Calendar.DAY_OF_WEEK);
                // whether a picked start is still ahead in the current week
                boolean   ok = false;
                // Scans today through Saturday: today counts only if picked and its start is
                // strictly later than the current hour and minute, while any later picked day
                // counts at once.
                for (int i = currentDay; i < Calendar.SATURDAY + 1; i++) {
                    Day day = dayList.get(i - 1);
                    if (i == calendar.get(Calendar.DAY_OF_WEEK)) {
                        if (day.isPicked() && (hours > calendar.get(Calendar.HOUR_OF_DAY) || (hours == calendar.get(Calendar.HOUR_OF_DAY) && minutes > calendar.get(Calendar.MINUTE)))) {
                            ok = true;
                            break;
                        }
                    } else if (day.isPicked()) {
                        ok = true;
                        break;
                    }
                }
                // calendarStart becomes the Monday of the current Monday-first week, or of the
                // next week when no run is left this week.
                Calendar calendarStart = Calendar.getInstance();
                calendarStart.setFirstDayOfWeek(Calendar.MONDAY);
                calendarStart.set(Calendar.DAY_OF_WEEK, calendarStart.getFirstDayOfWeek());
                // Example: on Sunday at 10:00 with only Sunday picked at "08.00", the scan finds
                // nothing ahead, so calendarStart moves to tomorrow's Monday and the Sunday entry
                // lands six days later, on next Sunday at 08:00.
                if (!ok)
                    calendarStart.add(Calendar.WEEK_OF_YEAR, 1);
                StringBuilder onTimeList = new StringBuilder();
                // Passes 1–6 read dayList indices 1–6, Monday to Saturday, offset from
                // calendarStart by day.getDayOfWeek() minus Calendar.MONDAY; pass 7 reads Sunday
                // at index 0 and places it six days after Monday, at the end of that week.
                for (int startDay = Calendar.SUNDAY; startDay < Calendar.SATURDAY + 1; startDay++) {
                    if (startDay < Calendar.SATURDAY) {
                        Day day = dayList.get(startDay);
                        if (day.isPicked()) {
                            if (onTimeList.length() > 0)
                                onTimeList.append("|");
                            Calendar now = (Calendar) calendarStart.clone();
                            now.add(Calendar.DAY_OF_WEEK, day.getDayOfWeek() - Calendar.MONDAY);
                            now.set(Calendar.HOUR_OF_DAY, hours);
                            now.set(Calendar.MINUTE, minutes);
                            now.set(Calendar.SECOND, 0);
                            now.set(Calendar.MILLISECOND, 0);
                            long nowMs = now.getTimeInMillis();
                            // When runs remain this week, a picked day whose time has already
                            // passed is moved one week ahead, so every stored time lies in the
                            // future.
                            if (ok && nowMs < calendar.getTimeInMillis())
                                nowMs += DateUtils.WEEK_IN_MILLIS;
                            onTimeList.append(nowMs);
                            Log.d("SET TIMER", now.getTime().toString());
                        }
                    } else {
                        Day day = dayList.get(0);
                        if (day.isPicked()) {
                            if (onTimeList.length() > 0)
                                onTimeList.append("|");
                            Calendar now = (Calendar) calendarStart.clone();
                            now.add(Calendar.DAY_OF_WEEK, 6);
                            now.set(Calendar.HOUR_OF_DAY, hours);
                            now.set(Calendar.MINUTE, minutes);
                            now.set(Calendar.SECOND, 0);
                            now.set(Calendar.MILLISECOND, 0);
                            long nowMs = now.getTimeInMillis();
                            if (ok && nowMs < calendar.getTimeInMillis())
                                nowMs += DateUtils.WEEK_IN_MILLIS;
                            onTimeList.append(nowMs);
                            Log.d("SET TIMER", now.getTime().toString());
                        }
                    }
                }
                cv.put("start_times", onTimeList.toString());
            }
        } else
            cv.put("start_times", "");

        // The table follows the heater type of the spinner's selected vehicle, so the selection
        // must match the vehicle that owns id.
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic"))
            db.update("timer_hydronic", cv, "_ID = ?", new String[]{id});
        else
            db.update("timer_airtronic", cv, "_ID = ?", new String[]{id});

        db.close();
    }

    /**
     * Stamps when a timer was switched on: on_time gets the current epoch milliseconds as a string
     * for "on" and is cleared for anything else, along with the same status in the heater-type
     * table.
     */
    public void saveTimerOnTime(String id, String status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        if (status.equals("on"))
            cv.put("on_time", "" + Calendar.getInstance().getTimeInMillis());
        else
            cv.put("on_time", "");
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic"))
            db.update("timer_hydronic", cv, "_ID = ?", new String[]{id});
        else
            db.update("timer_airtronic", cv, "_ID = ?", new String[]{id});
        db.close();
    }

    /**
     * Opens the settings screen for the first timer; "title" carries the spinner position as a
     * string, the same convention the reply broadcast uses, and "timer" the index into
     * TimerListPack.
     */
    public void onClickTimerItem1(View v) {
        Intent intent = new Intent(this, ActivityTimerSettings.class);
        intent.putExtra("title", autoPickerSpinner.getSelectedItemPosition() + "");
        intent.putExtra("timer", "0");
        startActivity(intent);
    }
    /**
     * Same as onClickTimerItem1 for the timer at index 1.
     */
    public void onClickTimerItem2(View v) {
        Intent intent = new Intent(this, ActivityTimerSettings.class);
        intent.putExtra("title", autoPickerSpinner.getSelectedItemPosition() + "");
        intent.putExtra("timer", "1");
        startActivity(intent);
    }
    /**
     * Same as onClickTimerItem1 for the timer at index 2.
     */
    public void onClickTimerItem3(View v) {
        Intent intent = new Intent(this, ActivityTimerSettings.class);
        intent.putExtra("title", autoPickerSpinner.getSelectedItemPosition() + "");
        intent.putExtra("timer", "2");
        startActivity(intent);
    }

    // joins picked days into ranges of consecutive days, e.g. "Пн-Ср, Пт"
    private String formatString(String days) {
        // Slot i holds the abbreviation for Monday plus i days, or an empty string when that day's
        // two-letter code is found nowhere in days.
        ArrayList<String> str_list = new ArrayList<>();
        if (days != null) {
            for (int i = 0; i < 7; i++) {
                if (i == 0 && days.contains("MO"))
                    str_list.add("Пн");
                else if (i == 1 && days.contains("TU"))
                    str_list.add("Вт");
                else if (i == 2 && days.contains("WE"))
                    str_list.add("Ср");
                else if (i == 3 && days.contains("TH"))
                    str_list.add("Чт");
                else if (i == 4 && days.contains("FR"))
                    str_list.add("Пт");
                else if (i == 5 && days.contains("SA"))
                    str_list.add("Сб");
                else if (i == 6 && days.contains("SU"))
                    str_list.add("Вс");
                else
                    str_list.add("");
            }
            // Slot count, used to close a run that reaches the Sunday slot.
            int iteratorEnd = 7;
            boolean oneDay = true;
            StringBuilder stringBuilder = new StringBuilder("");
            // For each filled slot, k scans to the next empty slot; the run i..k-1 is written as
            // one day or as first-last, and i jumps to k so the loop's i++ moves past the empty
            // slot. E.g. "FR,SU" writes "Пт", then ", Вс".
            for (int i = 0; i < str_list.size(); i++) {
                if (str_list.get(i).length() == 0)
                    continue;
                if (i + 1 < str_list.size()) {
                    boolean flagContinue = true;
                    int k;
                    for (k = i + 1; k < str_list.size(); k++) {
                        int f = k - 1;
                        if (str_list.get(k).length() == 0) {
                            if (!oneDay)
                                stringBuilder.append(", ");
                            oneDay = false;
                            if (f - i == 0)
                                stringBuilder.append(str_list.get(i));
                            else {
                                stringBuilder.append(str_list.get(i));
                                stringBuilder.append("-");
                                stringBuilder.append(str_list.get(f));
                            }
                            flagContinue = false;
                            break;
                        }
                    }
                    // No empty slot after i: the run reaches Sunday and is written from slot i to
                    // the last slot, e.g. "SA,SU" gives "Сб-Вс", and i is moved past the end.
                    if (flagContinue) {
                        if (!oneDay)
                            stringBuilder.append(", ");
                        oneDay = false;
                        stringBuilder.append(str_list.get(i));
                        stringBuilder.append("-");
                        stringBuilder.append(str_list.get(iteratorEnd - 1));
                        i = iteratorEnd;
                    } else
                        i = k;
                } else {
                    // Only a picked Sunday in the last slot that starts a run gets here; it is
                    // written alone.
                    if(!oneDay)
                        stringBuilder.append(", ");
                    oneDay = false;
                    stringBuilder.append(str_list.get(i));
                    break;
                }
            }
            // A days value of null gives an empty string.
            return stringBuilder.toString();
        } else
            return "";
    }

    /**
     * Shows "hours.minutes" with a colon, e.g. "07.30" becomes "07:30"; null is returned
     * unchanged.
     */
    public String getFormatTime(String strTime) {
        if (strTime != null) {
            strTime = strTime.replace('.', ':');
        }
        return strTime;
    }
}
