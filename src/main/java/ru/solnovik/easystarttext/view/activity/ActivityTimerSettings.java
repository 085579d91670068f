/*
 * Edits one heater timer of one stored car profile. onCreate reads two integer extras: title is an
 * index into the profiles loaded from personal_settings, and timer is an index into that profile's
 * TimerListPack. It sets the heading and places the hydronic or the airtronic fragment according
 * to the profile's heater type. setUpTimerSettings then copies the timer's saved values into the
 * time picker and that fragment. The day picker's choice arrives through onActivityResult into the
 * in-memory timer. onClickSave copies the widgets back, compares the result with a fresh copy from
 * the database, and updates timer_hydronic or timer_airtronic only when the two differ.
 */
package ru.solnovik.easystarttext.view.activity;

import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.TimePiker;
import ru.solnovik.easystarttext.Timer;
import ru.solnovik.easystarttext.TimerListPack;
import ru.solnovik.easystarttext.utils.DevUtils;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageHydronic;
import ru.solnovik.easystarttext.view.fragment.FragmentTimerSettingsAirtronic;

public class ActivityTimerSettings extends AppCompatActivity {
    private static final String LOG_TAG = "EasyStartText+";

    DatBaz dbHelper;
    TimePiker timePiker;
    Toolbar toolbar;
    ArrayList<PersonalSettings> personalSettingsList;
    Timer timer;
    FragmentTransaction fragmentTransaction;
    /**
     * Only one of the two fragment fields is assigned, chosen by heater type, so every later use
     * must branch on the heater type in the same way.
     */
    FragmentTimerSettingsAirtronic fragmentTimerSettingsAirtronic;
    FragmentHomePageHydronic fragmentHomePageHydronic;

    /**
     * Position in personalSettingsList, not a database row id; stays 0 when the extra is missing
     * or not a number.
     */
    int title;
    String activityName;
    /**
     * Zero-based position of the timer in the profile's TimerListPack; stays 0 on a missing or
     * invalid extra.
     */
    int timerPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_settings);
        initialization();

        Intent intent = getIntent();
        try {
            title = Integer.parseInt(intent.getStringExtra("title"));
        } catch (Exception ex) {
        }
        try {
            timerPosition = Integer.parseInt(intent.getStringExtra("timer"));
        } catch (Exception ex) {
        }
        // Must run before the heading and the timer lookup, because both index into
        // personalSettingsList.
        getPersonalSettingsFromDataBase();
        // The timer number shown is one-based, so timerPosition 2 gives "Таймер 3" followed by two
        // spaces and the car name.
        activityName = "Таймер " + (timerPosition + 1)
                + "  " + personalSettingsList.get(title).getAutoName();
        TextView textHeader = (TextView) toolbar.findViewById(R.id.text_title);
        textHeader.setText(activityName);

        TimerListPack timerListPack = new TimerListPack(this,
                personalSettingsList.get(title));
        timer = timerListPack.get(timerPosition);

        // Uses the framework FragmentManager from android.app, matching the imported
        // FragmentTransaction, not the support one.
        fragmentTransaction = getFragmentManager().beginTransaction();
        if( personalSettingsList.get(title).getHeaterType().equals("hydronic") ) {
            fragmentHomePageHydronic = new FragmentHomePageHydronic();
            fragmentTransaction.replace(R.id.fragment, fragmentHomePageHydronic);
        } else {
            fragmentTimerSettingsAirtronic = new FragmentTimerSettingsAirtronic();
            fragmentTransaction.replace(R.id.fragment, fragmentTimerSettingsAirtronic);
        }
        fragmentTransaction.commit();
        setUpTimerSettings();
    }

    private void initialization() {
        initToolbar();
        // The time picker belongs to the activity layout, not to either fragment, so it is used
        // for both heater types.
        timePiker = (TimePiker) findViewById(R.id.time_piker);
        dbHelper = new DatBaz(this);
        DevUtils.overrideFonts(this, getWindow().getDecorView().getRootView());
    }

    private void initToolbar() {
        // Начало работы Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textTitle = (TextView) toolbar.findViewById(R.id.text_title);
        textTitle.setTextColor(getResources().getColor(R.color.blue));

        ImageView logo = (ImageView) toolbar.findViewById(R.id.logo_image);
        logo.setImageResource(R.drawable.icon_timer);

        TextView backPress = (TextView) toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Конец Toolbar
    }

    /**
     * Rebuilds the list from every personal_settings row whose name is not null, in cursor order.
     * Indexes in the list therefore count only named rows: rows named, unnamed, named become
     * indexes 0 and 1. Column indexes are looked up once, before the loop.
     */
    private void getPersonalSettingsFromDataBase() {
        // Для поиска наименования автомобиля
        personalSettingsList = new ArrayList<PersonalSettings>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("personal_settings", null, null, null,
                null, null, null);
        if (cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex("title");
            int nameIndex = cursor.getColumnIndex("name");
            int autoTypeIndex = cursor.getColumnIndex("auto_type");
            int easyStartTextPhone = cursor.getColumnIndex("easy_start_text_phone");
            int requestBalance = cursor.getColumnIndex("request_balance");
            int heaterType = cursor.getColumnIndex("heater_type");
            int userPhone = cursor.getColumnIndex("user_phone");
            int status = cursor.getColumnIndex("status");
            do  {
                if( cursor.getString(nameIndex) != null ) {
                    PersonalSettings personalSettings = new PersonalSettings();
                    personalSettings.setTitle(cursor.getString(titleIndex));
                    personalSettings.setAutoName(cursor.getString(nameIndex));
                    personalSettings.setAutoType(cursor.getString(autoTypeIndex));
                    personalSettings.setEasyStartTextPhone(cursor.getString(easyStartTextPhone));
                    personalSettings.setRequestBalance(cursor.getString(requestBalance));
                    personalSettings.setHeaterType(cursor.getString(heaterType));
                    personalSettings.setUserPhone(cursor.getString(userPhone));
                    personalSettings.setStatus(cursor.getString(status));
                    personalSettingsList.add(personalSettings);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Restores nothing for a timer whose status is "disable". Work values are stored as strings
     * and parsed to int; null or empty values are skipped, and a non-numeric value is dropped, so
     * the fragment keeps its own default. For airtronic, only the work time is restored.
     */
    private void setUpTimerSettings() {
        if( !timer.getStatus().equals("disable") ) {

            timePiker.setTime(timer.getStartTime());
            if( personalSettingsList.get(title).getHeaterType().equals("hydronic") ) {
                if( (timer.getWorkTime() != null) && !"".equals(timer.getWorkTime()) ) {
                    try {
                        fragmentHomePageHydronic.setTimeValue(Integer.parseInt(timer.getWorkTime()));
                    } catch (Exception e) {
                    }
                }

                if( (timer.getWorkType() != null) && !"".equals(timer.getWorkType()) ) {
                    try {
                        fragmentHomePageHydronic.setWorkTypeValue(Integer.parseInt(timer.getWorkType()));
                    } catch (Exception e) {
                    }
                }

            } else {
                if ((timer.getWorkTime() != null) && !"".equals(timer.getWorkTime())) {
                    try{
                        fragmentTimerSettingsAirtronic.setTimeValue(Integer.parseInt(timer.getWorkTime()));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Sends the heading and the current days to the day picker with request code 1; a null days
     * value is sent as the text "null" by the string concatenation.
     */
    public void onClickDayOfWeek(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityDayPicker.class);
        intent.putExtra("activityName", activityName);
        intent.putExtra("days", timer.getDays() + "");
        startActivityForResult(intent, 1);
    }

    /**
     * Copies the widgets into the timer, then reloads the same timer from the database and
     * compares the two with myEquals. If nothing changed, the screen just closes. If something
     * changed and the timer is on, a dialog asks first: OK writes and closes, Cancel leaves the
     * screen open. If something changed and the timer is off, it writes at once.
     */
    public void onClickSave(View v) {
        saveDataOnTimer();
        // Сравнение с сохранённым в базе таймером
        TimerListPack tempTimerPack = new TimerListPack(getApplicationContext(),
                personalSettingsList.get(title));
        Timer tempTimer = tempTimerPack.get(timerPosition);

        if (timer.myEquals(tempTimer)) {
            finish();
        } else {
            // Проверка, если таймер включен, то вывод сообщения с потверждением
            if (timer.isOn()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Предупреждение!")
                        .setMessage("Сохранение настроек приведет к отключению старого таймера")
                        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveTimerOnDataBase();
                                finish();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                saveDataOnTimer();
                saveTimerOnDataBase();
                finish();
            }
        }
    }

    /**
     * Updates the row whose _ID equals the timer id. Hydronic rows get work_type and airtronic
     * rows get temperature, and start_times is always cleared. Status is written only as "off" or
     * "disable", never "on". Example: days "135" gives status "off"; days "" or null gives status
     * "disable" with an empty start_time.
     */
    private void saveTimerOnDataBase() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("start_time", timer.getStartTime());
        values.put("work_time", timer.getWorkTime());
        if( personalSettingsList.get(title).getHeaterType().equals("hydronic") ) {
            values.put("work_type", timer.getWorkType());

        } else {
            values.put("temperature", timer.getTemperature());
        }
        values.put("days", timer.getDays());
        values.put("start_times", "");
        if( (timer.getDays() != null) ) {
            if( timer.getDays().length() > 0 ) {
                values.put("status", "off");
            } else {
                values.put("start_time", "");
                values.put("status", "disable");
            }
        } else {
            values.put("start_time", "");
            values.put("status", "disable");
        }

        if( personalSettingsList.get(title).getHeaterType().equals("hydronic") ) {
            db.update("timer_hydronic", values, "_ID = ?", new String[]{timer.getId()});
        } else {
            db.update("timer_airtronic", values, "_ID = ?", new String[]{timer.getId()});
        }
    }

    /**
     * The start time is always copied from the picker. Work values come from the fragment only
     * when days is non-empty; empty days clears them, and null days leaves them as they were. In
     * the airtronic branch, temperature is cleared on empty days but never read from the fragment.
     */
    private void saveDataOnTimer() {
        timer.setStartTime(timePiker.getTime());
        if( personalSettingsList.get(title).getHeaterType().equals("hydronic") ) {
            if( (timer.getDays() != null) ) {
                if( timer.getDays().length() != 0 ) {
                    timer.setWorkTime(fragmentHomePageHydronic.getTimeValue());
                    timer.setWorkType(fragmentHomePageHydronic.getWorkTypeValue() + "");
                } else {
                    timer.setWorkTime("");
                    timer.setWorkType("");
                }
            }
        } else {
            if( (timer.getDays() != null) ) {
                if( timer.getDays().length() != 0 ) {
                    timer.setWorkTime(fragmentTimerSettingsAirtronic.getTimeValue());
                } else {
                    timer.setWorkTime("");
                    timer.setTemperature("");
                }
            }
        }
    }

    /**
     * Ignores requestCode and resultCode. Any returned data replaces days with its "reply" extra,
     * while a result without data keeps the current days.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( data == null ) {
            return;
        }
        timer.setDays(data.getStringExtra("reply"));
    }
}
