/*
 * Home screen for the saved vehicles read from the personal_settings table: it fills a spinner
 * with their names, shows the vehicle picture, which of three timers are on and a hydronic or
 * airtronic control fragment, and sends start and stop commands by SMS. The start button's
 * highlight is recomputed on resume, on a spinner change, on an error broadcast and every ten
 * seconds by a scheduler. It is decided first by timer run windows and then by the heater state
 * and end time kept in lContext. Timer rows are updated in timer_hydronic or timer_airtronic,
 * chosen by the heater type of the spinner's selected vehicle.
 */
package ru.solnovik.easystarttext.view.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.FontAdapter;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.SmsSender;
import ru.solnovik.easystarttext.Timer;
import ru.solnovik.easystarttext.TimerListPack;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.DevUtils;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageAirtronic;
import ru.solnovik.easystarttext.view.fragment.FragmentHomePageHydronic;

public class ActivityHomePage extends BaseActivity {
    Toolbar toolbar;
    FragmentTransaction fragmentTransaction;
    FragmentHomePageAirtronic fragmentHomePageAirtronic;
    FragmentHomePageHydronic fragmentHomePageHydronic;
    DatBaz dbHelper;
    ImageView autoImage;
    Spinner autoPickerSpinner;
    /**
     * Vehicles loaded in onCreate; spinner positions index into it, and entries 0 and 1 map to the
     * heater 1 and heater 2 state kept in lContext.
     */
    ArrayList<PersonalSettings> personalSettingsList;
    BroadcastReceiver broadcastReceiver;
    TextView timerView1;
    TextView timerView2;
    TextView timerView3;
    TextView errorInHeater;

    View buttonStart;
    View buttonStop;

    TextView textStart;
    TextView textStop;

    /**
     * Action the receiver is registered for in onResume; its intents are read through PARAM_STATUS
     * and PARAM_TITLE.
     */
    public final static String BROADCAST_ACTION = "solnovik.easystarttextplus.activityhomepage.broadcast";
    public final static String PARAM_STATUS = "status";
    public final static String PARAM_TITLE = "title";
    public final static String PARAM_USER_PHONE = "phone";
    private final static String LOG_TAG = "EasyStartText+";


    /**
     * True while the selected heater is shown as running; onClickStart sends no SMS while it is
     * set, so a repeated tap does not resend a start command.
     */
    boolean currentHeaterIsOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        initialization();
        // Needs dbHelper, which initialization creates, so these two calls cannot be swapped.
        getPersonalSettingsFromDataBase();
        // also when made anew (the screen turned): the fragment restored by Android is replaced by one this page holds
        if (personalSettingsList.size()>0) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            // Here only the first entry picks the fragment; with two vehicles, onResume's listener
            // swaps it when another entry is selected.
            if (personalSettingsList.get(0).getHeaterType().equals("hydronic")) {
                fragmentHomePageHydronic = new FragmentHomePageHydronic();
                fragmentTransaction.replace(R.id.fragment, fragmentHomePageHydronic);
            } else {
                fragmentHomePageAirtronic = new FragmentHomePageAirtronic();
                fragmentTransaction.replace(R.id.fragment, fragmentHomePageAirtronic);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Scans the selected vehicle's enabled timers with a non-empty day set for one whose run
     * window contains now. A window runs from a start time for workTime minutes, e.g. start 08:00
     * with workTime "30" covers 08:00 up to, not including, 08:30. On a hit it lights the button
     * and returns true, so checkAndSetupControlButton skips the stored heater state.
     */
    private boolean actualizeStartButton() {
        TimerListPack timerListPack = new TimerListPack(getApplicationContext(), personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()));
        if (timerListPack.getTimerArrayList() != null && !timerListPack.getTimerArrayList().isEmpty()) {
            Calendar current = Calendar.getInstance();
            for (Timer timer : timerListPack.getTimerArrayList()) {
                if (timer.getStatus().equals("on") && !TextUtils.isEmpty(timer.getDays())) {
                    int sumTime = 0;
                    try {
                        // An unparsable work time leaves 0, which makes every window empty, so
                        // such a timer never counts as running.
                        sumTime = Integer.parseInt(timer.getWorkTime()) * 60 * 1000;
                    } catch (Exception e) {
                    }
                    for (Long currentStartTime : timer.getStartTimes()) {
                        if (currentStartTime <= current.getTimeInMillis() && (currentStartTime + sumTime) > current.getTimeInMillis()) {
                            currentHeaterIsOn = true;
                            startButtonOn();
                            return true;
                        }

                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Marks this screen as current in lContext; onPause resets it to -1.
        lContext.setCurrentScreen(LocalContext.SCREEN_HOME_PAGE);
        super.onResume();
        // Registered here and unregistered in onPause, so error broadcasts are handled only while
        // the page is in front.
        registerAppReceiver(broadcastReceiver, BROADCAST_ACTION);

        if (personalSettingsList.size() > 0) {
            String[] autoList = new String[personalSettingsList.size()];
            for (int i = 0; i < personalSettingsList.size(); i++) {
                autoList[i] = personalSettingsList.get(i).getAutoName();
            }
            ArrayAdapter<String> adapter = new FontAdapter(this,
                    android.R.layout.simple_spinner_item, autoList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
            // Index 0 picks the first picture variant; the vehicle itself comes from the spinner's
            // selected position.
            setUpAutoImage(0);
            setUpTimersInView(personalSettingsList.get(0));
            checkAndSetupControlButton();
        }

        // With exactly two vehicles this listener replaces the one set in initialization, so a
        // selection also refreshes the timer labels and swaps the control fragment by that
        // vehicle's heater type.
        if (personalSettingsList.size() == 2) {
            autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setUpAutoImage(0);
                    setUpTimersInView(personalSettingsList.get(position));
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    if (personalSettingsList.get(position).getHeaterType().equals("hydronic")) {
                        fragmentHomePageHydronic = new FragmentHomePageHydronic();
                        fragmentTransaction.replace(R.id.fragment, fragmentHomePageHydronic);
                    } else {
                        fragmentHomePageAirtronic = new FragmentHomePageAirtronic();
                        fragmentTransaction.replace(R.id.fragment, fragmentHomePageAirtronic);
                    }
                    fragmentTransaction.commit();
                    checkAndSetupControlButton();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            // An optional "position" extra preselects a vehicle; text that is not a number is
            // ignored and the selection stays unchanged.
            String param = getIntent().getStringExtra("position");
            if (param != null && param.length() > 0) {
                try {
                    int position = Integer.parseInt(param);
                    autoPickerSpinner.setSelection(position);
                } catch (Exception e) {
                }
            }

        }
        // Started on every resume and stopped in onPause, so the periodic refresh runs only while
        // the screen is shown.
        startTimer();
    }

    @Override
    protected void onPause() {
        lContext.setCurrentScreen(-1);
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        destroyTimer();
    }

    /**
     * Shutting down stops further periodic runs; nulling the field lets startTimer and onPause
     * call this repeatedly.
     */
    private void destroyTimer(){
        if (scheduler != null) scheduler.shutdown();
        scheduler = null;
    }

    /**
     * Null while the page is paused; only startTimer creates it.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Replaces any running scheduler, then refreshes the timers and start button at once and every
     * 10 seconds after. Views may only be touched on the UI thread, so each tick posts its work
     * there; a null or empty list makes a tick do nothing.
     */
    private void startTimer(){
        destroyTimer();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        final Activity activity = this;
        scheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (personalSettingsList!=null && personalSettingsList.size()>0){
                                setUpTimersInView(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()));
                                checkAndSetupControlButton();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    private void initialization() {
        initToolbar();

        autoImage = (ImageView) findViewById(R.id.auto_image);
        autoPickerSpinner = (Spinner) findViewById(R.id.auto_picker_spinner);
        timerView1 = (TextView) findViewById(R.id.t1);
        timerView2 = (TextView) findViewById(R.id.t2);
        timerView3 = (TextView) findViewById(R.id.t3);
        errorInHeater = (TextView) findViewById(R.id.error_in_heater);

        buttonStart = findViewById(R.id.button_start);
        buttonStop = findViewById(R.id.button_stop);

        textStart = (TextView) findViewById(R.id.text_start);
        textStop = (TextView) findViewById(R.id.text_stop);

        // Default listener only recomputes the start button; onResume replaces it when there are
        // two vehicles.
        autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkAndSetupControlButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        dbHelper = new DatBaz(this);
        // Only statuses containing "Error" are handled: a title that parses as an integer selects
        // that spinner position, then the button state is refreshed, which can show the heater
        // error label.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String title = intent.getStringExtra(PARAM_TITLE);
                String status = intent.getStringExtra(PARAM_STATUS);
                if (status.contains("Error")) {
                    try {
                        autoPickerSpinner.setSelection(Integer.parseInt(title));
                    } catch (Exception e) {
                    }
                    checkAndSetupControlButton();
                }

            }
        };
        // Stays hidden until checkAndSetupControlButton finds the first vehicle's hydronic heater
        // in the "err" state.
        errorInHeater.setVisibility(View.GONE);

        DevUtils.overrideFonts(this, autoImage.getRootView());

        DevUtils.setFont(this, (TextView) findViewById(R.id.auto_predefined_name), "ToyotaText_Bd");

    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        TextView textTitle = (TextView) toolbar.findViewById(R.id.text_title);
        textTitle.setText("Главная страница");
        textTitle.setTextColor(getResources().getColor(R.color.blue));
        ImageView lg = (ImageView) toolbar.findViewById(R.id.logo_image);
        lg.setImageResource(R.drawable.icon_home_page);
        TextView back = (TextView) toolbar.findViewById(R.id.back_press);
        // Goes back to ActivityMenu: CLEAR_TOP removes activities above an existing ActivityMenu,
        // and this page finishes itself.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityHomePage.this, ActivityMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// открываем ActivityMenu поверх других
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityHomePage.this.startActivity(intent);
                ActivityHomePage.this.finish();
            }
        });

    }

    /**
     * Rebuilds the list from every personal_settings row, skipping rows with a null name and
     * keeping only those whose status is "on" or "setupUserPhone"; row order becomes spinner
     * order.
     */
    private void getPersonalSettingsFromDataBase() {
        personalSettingsList = new ArrayList<PersonalSettings>();
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor c = database.query("personal_settings", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            // Column positions are looked up once and reused for every row.
            int titleColIndex = c.getColumnIndex("title");
            int nameColIndex = c.getColumnIndex("name");
            int autoTypeColIndex = c.getColumnIndex("auto_type");
            int easyStartTextPhoneColIndex = c.getColumnIndex("easy_start_text_phone");
            int requestBalanceColIndex = c.getColumnIndex("request_balance");
            int heaterTypeColIndex = c.getColumnIndex("heater_type");
            int userPhoneColIndex = c.getColumnIndex("user_phone");
            int statusColIndex = c.getColumnIndex("status");

            do {
                if (c.getString(nameColIndex) != null) {
                    PersonalSettings personalSettings = new PersonalSettings();
                    personalSettings.setTitle(c.getString(titleColIndex));
                    personalSettings.setAutoName(c.getString(nameColIndex));
                    personalSettings.setAutoType(c.getString(autoTypeColIndex));
                    personalSettings.setEasyStartTextPhone(c.getString(easyStartTextPhoneColIndex));
                    personalSettings.setRequestBalance(c.getString(requestBalanceColIndex));
                    personalSettings.setHeaterType(c.getString(heaterTypeColIndex));
                    personalSettings.setUserPhone(c.getString(userPhoneColIndex));
                    String status = c.getString(statusColIndex);
                    personalSettings.setStatus(status);
                    if (status.equals("on") || status.equals("setupUserPhone")) {
                        personalSettingsList.add(personalSettings);
                    }
                }
            } while (c.moveToNext());
        }
        // Closed after reading; each later write opens its own database from dbHelper.
        c.close();
        database.close();
    }

    /**
     * Expired timers are switched off first. All three labels are then hidden and each is shown
     * again only if the timer at pack position 0, 1 or 2 reports isOn, so labels of a previously
     * shown vehicle do not linger.
     */
    private void setUpTimersInView(PersonalSettings personalSettings) {
        timerController(personalSettings);

        timerView1.setVisibility(View.INVISIBLE);
        timerView2.setVisibility(View.INVISIBLE);
        timerView3.setVisibility(View.INVISIBLE);

        TimerListPack timerListPack = new TimerListPack(this, personalSettings);

        if (timerListPack.get(0).isOn()) {
            timerView1.setVisibility(View.VISIBLE);
        }
        if (timerListPack.get(1).isOn()) {
            timerView2.setVisibility(View.VISIBLE);
        }
        if (timerListPack.get(2).isOn()) {
            timerView3.setVisibility(View.VISIBLE);
        }

    }

    //Get image to heater
    public void setUpAutoImage(int index) {
        PersonalSettings settings = personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition());
        if (settings.getHeaterType().equals("hydronic")) {
            if (settings.getAutoType().equals("0")){
                if (index == 0) autoImage.setImageResource(R.drawable.auto_hydronic_0_0);
                else autoImage.setImageResource(R.drawable.auto_hydronic_0_1);
            }
            if (settings.getAutoType().equals("1")){
                if (index == 0) autoImage.setImageResource(R.drawable.auto_hydronic_1_0);
                else autoImage.setImageResource(R.drawable.auto_hydronic_1_1);
            }
            if (settings.getAutoType().equals("2")){
                if (index == 0) autoImage.setImageResource(R.drawable.auto_hydronic_2_0);
                else autoImage.setImageResource(R.drawable.auto_hydronic_2_1);
            }

            if (settings.getAutoType().equals("3"))
                autoImage.setImageResource(R.drawable.auto_hydronic_3);
            if (settings.getAutoType().equals("4"))
                autoImage.setImageResource(R.drawable.auto_hydronic_4);
        }
        if (settings.getHeaterType().equals("airtronic")) {
            if (settings.getAutoType().equals("0"))
                autoImage.setImageResource(R.drawable.auto_airtronic_0);
            if (settings.getAutoType().equals("1"))
                autoImage.setImageResource(R.drawable.auto_airtronic_1);
            if (settings.getAutoType().equals("2"))
                autoImage.setImageResource(R.drawable.auto_airtronic_2);
            if (settings.getAutoType().equals("3"))
                autoImage.setImageResource(R.drawable.auto_hydronic_3);
            if (settings.getAutoType().equals("4"))
                autoImage.setImageResource(R.drawable.auto_hydronic_4);
        }

    }

    //Off timer, if its time expired
    private void timerController(PersonalSettings personalSettings) {
        TimerListPack timerListPack = new TimerListPack(this, personalSettings);
        for (Timer timer : timerListPack.getTimerArrayList()) {
            if (timer.isOn()) offTimerIfTimeIsOut(timer);
        }
    }

    private void offTimerIfTimeIsOut(Timer timer) {
        // A timer whose on-time is empty or the literal "null" is left alone.
        if (TextUtils.isEmpty(timer.getOnTime()) || timer.getOnTime().equals("null")) return;
        Calendar current = Calendar.getInstance();

        int sumTime = 0;
        try {
            sumTime = Integer.parseInt(timer.getWorkTime()) * 60 * 1000;
        } catch (Exception e) {
        }

        // One run that has not yet ended keeps the timer on. Example: workTime "20" and start
        // 10:00 end at 10:20; checked at 10:25 with no later start time, the loop finishes and the
        // timer is switched off. A timer with no start times is switched off at once.
        for (Long currentStartTime : timer.getStartTimes()) {
            if ((currentStartTime + sumTime) > current.getTimeInMillis()) return;
        }

        offTimer(timer.getId());
    }

    /**
     * Sets status "off" on the row with this _ID, in the table matching the selected vehicle's
     * heater type.
     */
    public void offTimer(String timerID) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "off");
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic")) {
            database.update("timer_hydronic", contentValues, "_ID = ?", new String[]{timerID});
        } else {
            database.update("timer_airtronic", contentValues, "_ID = ?", new String[]{timerID});
        }
        database.close();
    }

    /**
     * The button lights at once; the SMS goes out only when the heater is not already marked as
     * running.
     */
    public void onClickStart(View view) {
        startButtonOn();
        if (!currentHeaterIsOn) {
            start();
        }
    }

    private void start() {
        // Returns with nothing saved or sent when the selected position lies past the end of the
        // list.
        if (autoPickerSpinner.getSelectedItemPosition() >= personalSettingsList.size()) return;
        SmsSender smsSender = new SmsSender(this);
        String message = "";
        // Saved before the message is built, so for a hydronic heater the stored end time uses the
        // same run time value the message carries.
        saveHeaterDataOnPreference("on");
        // Hydronic command: run time followed by the fragment's work type code; airtronic command:
        // temperature followed by "*". When neither fragment exists nothing is sent.
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic") && fragmentHomePageHydronic != null) {
            message = fragmentHomePageHydronic.getTimeValue() + fragmentHomePageHydronic.getWorkTypeValueForSMS();
        } else if (fragmentHomePageAirtronic != null) {
            message = fragmentHomePageAirtronic.getTemperatureValue() + "*";
        } else  return;
        smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), message);

        currentHeaterIsOn = true;

    }

    public void onClickStop(View view) {
        startButtonOff();
        stop();
    }

    /**
     * Sends "00*" by default, or "00" plus the work type code when the selected vehicle is
     * hydronic and its fragment exists, after storing the "off" state.
     */
    private void stop() {
        SmsSender smsSender = new SmsSender(this);
        String message = "00*";
        saveHeaterDataOnPreference("off");
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic") && fragmentHomePageHydronic != null) {
            message = "00" + fragmentHomePageHydronic.getWorkTypeValueForSMS();
        }
        smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), message);
        currentHeaterIsOn = false;

    }

    /**
     * Only changes the look; callers set currentHeaterIsOn themselves.
     */
    private void startButtonOn() {
        buttonStart.setBackgroundResource(R.drawable.icon_hydronic_piked);
        textStart.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Besides restoring the idle look, it removes the start time of any timer run now in progress
     * and saves the shortened list, so the next actualizeStartButton call does not light the
     * button again for that run. Only the first matching start time per timer is removed.
     */
    private void startButtonOff() {
        buttonStart.setBackgroundResource(R.drawable.heater_controller_start_selector);
        textStart.setTextColor(getResources().getColor(R.color.pms_cg_11));

        if (autoPickerSpinner.getSelectedItemPosition() >= personalSettingsList.size()) return;


        TimerListPack timerListPack = new TimerListPack(getApplicationContext(), personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()));
        if (timerListPack.getTimerArrayList() != null && !timerListPack.getTimerArrayList().isEmpty()) {
            Calendar current = Calendar.getInstance();
            for (Timer timer : timerListPack.getTimerArrayList()) {
                if (timer.getStatus().equals("on") && !TextUtils.isEmpty(timer.getDays())) {
                    int sumTime = 0;
                    try {
                        sumTime = Integer.parseInt(timer.getWorkTime()) * 60 * 1000;
                    } catch (Exception e) {
                    }
                    Long tempTime = null;
                    for (Long currentStartTime : timer.getStartTimes()) {
                        if (currentStartTime <= current.getTimeInMillis() && (currentStartTime + sumTime) > current.getTimeInMillis()) {
                            tempTime = currentStartTime;
                            break;
                        }

                    }
                    if (tempTime != null) {
                        // tempTime is a boxed Long, so the matching value is removed rather than
                        // an element at that position.
                        timer.getStartTimes().remove(tempTime);
                        changeTimeStartTimes(timer);
                    }


                }
            }
        }
    }

    /**
     * Joins start times with "|", e.g. 1000 and 2000 become "1000|2000" and no times give an empty
     * string, then stores it in start_times of the timer's row, in the table matching the selected
     * vehicle's heater type.
     */
    public void changeTimeStartTimes(Timer timer) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Long currentStartTimes : timer.getStartTimes()) {
            if (stringBuilder.length() > 0) stringBuilder.append("|");
            stringBuilder.append(currentStartTimes);
        }
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("start_times", stringBuilder.toString());
        if (personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getHeaterType().equals("hydronic")) {
            database.update("timer_hydronic", contentValues, "_ID = ?", new String[]{timer.getId()});
        } else {
            database.update("timer_airtronic", contentValues, "_ID = ?", new String[]{timer.getId()});
        }
        database.close();
    }

    /**
     * Running timer windows win. Otherwise position 0 reads heater 1 state, and any other position
     * with at least two vehicles reads heater 2 state from lContext.
     */
    private void checkAndSetupControlButton() {
        if (actualizeStartButton()) {
            return;
        }
        if (autoPickerSpinner.getSelectedItemPosition() == 0 && personalSettingsList.size() > 0) {
            String heater1State = lContext.getHeater1State();
            String heater1Time = lContext.getHeater1Time();
            if (personalSettingsList.get(0).getHeaterType().equals("hydronic")) {
                Calendar current = Calendar.getInstance();
                // For a hydronic heater the stored time is the run's end. Example: started at
                // 10:00 with run time 20 stores 10:20; at 10:21 the difference is positive, so the
                // button is reset and "off" saved. If the time does not parse, calendar keeps its
                // creation time, taken just after current, so the heater stays shown as on.
                if (heater1State.equals("on")) {
                    errorInHeater.setVisibility(View.GONE);
                    startButtonOn();
                    Calendar calendar = Calendar.getInstance();
                    try {
                        calendar.setTimeInMillis(Long.parseLong(heater1Time));
                    } catch (Exception e) {
                    }
                    currentHeaterIsOn = true;
                    if (current.getTimeInMillis() - calendar.getTimeInMillis() > 0) {
                        startButtonOff();
                        currentHeaterIsOn = false;
                        saveHeaterDataOnPreference("off");
                    }

                } else if ("err".equals(heater1State)) {
                    buttonStart.setBackgroundResource(R.drawable.heater_controller_start_selector);
                    textStart.setTextColor(getResources().getColor(R.color.pms_cg_11));
                    currentHeaterIsOn = false;

                    errorInHeater.setVisibility(View.VISIBLE);

                } else {
                    buttonStart.setBackgroundResource(R.drawable.heater_controller_start_selector);
                    textStart.setTextColor(getResources().getColor(R.color.pms_cg_11));
                    currentHeaterIsOn = false;

                }

            } else {
                // Airtronic heaters get no expiry check here, so the button simply mirrors the
                // state string.
                if (heater1State.equals("on")) {
                    startButtonOn();
                    currentHeaterIsOn = true;
                } else {
                    startButtonOff();
                    currentHeaterIsOn = false;
                }
            }

        } else if (personalSettingsList.size() > 1){
            String heater2State = lContext.getHeater2State();
            String heater2Time = lContext.getHeater2Time();
            if (personalSettingsList.get(1).getHeaterType().equals("hydronic")) {
                Calendar current = Calendar.getInstance();
                if (heater2State.equals("on")) {
                    startButtonOn();
                    Calendar calendar = Calendar.getInstance();
                    try {
                        calendar.setTimeInMillis(Long.parseLong(heater2Time));
                    } catch (Exception e) {
                    }
                    currentHeaterIsOn = true;
                    if (current.getTimeInMillis() - calendar.getTimeInMillis() > 0) {
                        startButtonOff();
                        currentHeaterIsOn = false;
                        saveHeaterDataOnPreference("off");
                    }

                } else {
                    buttonStart.setBackgroundResource(R.drawable.heater_controller_start_selector);
                    textStart.setTextColor(getResources().getColor(R.color.pms_cg_11));
                    currentHeaterIsOn = false;
                }

            } else {
                if (heater2State.equals("on")) {
                    startButtonOn();
                    currentHeaterIsOn = true;
                } else {
                    startButtonOff();
                    currentHeaterIsOn = false;
                }
            }
        } 

    }

    /**
     * Records heater state for the selected vehicle: position 0 writes heater 1, another position
     * with two or more vehicles writes heater 2. For a hydronic start the time is now plus the
     * fragment's run time in minutes, e.g. "20" gives now + 1,200,000 ms; otherwise it is now.
     */
    private void saveHeaterDataOnPreference(String status) {
        Calendar current = Calendar.getInstance();
        if (autoPickerSpinner.getSelectedItemPosition() == 0 && personalSettingsList.size() > 0) {
            if (personalSettingsList.get(0).getHeaterType().equals("hydronic") && status.equals("on")) {
                Long time = 0l;
                try {
                    // Any exception, including one from a null fragment, leaves time at 0, so the
                    // stored end time becomes now.
                    time = Long.parseLong(fragmentHomePageHydronic.getTimeValue()) * 60 * 1000;
                } catch (Exception e) {
                }
                lContext.setHeater1Time("" + (current.getTimeInMillis() + time));
            } else {
                lContext.setHeater1Time("" + (current.getTimeInMillis()));
            }
            lContext.setHeater1State(status);
        } else if (personalSettingsList.size() > 1) {
            if (personalSettingsList.get(1).getHeaterType().equals("hydronic") && status.equals("on")) {
                Long time = 0l;
                try {
                    // Reads the same hydronic fragment field as the heater 1 branch.
                    time = Long.parseLong(fragmentHomePageHydronic.getTimeValue()) * 60 * 1000;
                } catch (Exception e) {
                }
                lContext.setHeater2Time("" + (current.getTimeInMillis() + time));
            } else {
                lContext.setHeater2Time("" + (current.getTimeInMillis()));
            }
            lContext.setHeater2State(status);
        }
    }
}
