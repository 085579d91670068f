/*
 * Shows and edits settings for up to two vehicles stored in the personal_settings table, and
 * registers a phone with a heater device by SMS. Each edit is written at once to the row whose _ID
 * is the spinner position plus one, so the spinner selection decides which vehicle a save touches.
 * Registration runs in steps. onClickSendNumberOnDevice saves the phones with status
 * "registration" and sends an MP message. A broadcast reporting "ok" for the matching device phone
 * sets status "setupUserPhone" and enables the setup button. That button sends a DT message with
 * day and time and sets status "on".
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
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.FontAdapter;
import ru.solnovik.easystarttext.FontNumberPicker;
import ru.solnovik.easystarttext.HeaterPiker;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.SmsSender;
import ru.solnovik.easystarttext.SpinnerPhoneCodeAdapter;
import ru.solnovik.easystarttext.TimePiker;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.DevUtils;

/**
 * Receives heater type changes from HeaterPiker through onChangeHeaterStateListener, which
 * initialization registers. Changing the heater type rebuilds three disabled timer rows in the
 * matching timer table. onResume reloads the table and refills the views; it registers the
 * receiver, and onPause removes it.
 */
public class ActivitySettings extends BaseActivity implements HeaterPiker.HeaterPikerInterface{
    /**
     * Action that the receiver in br listens for between onResume and onPause; the three PARAM
     * keys name the string extras it reads from the intent.
     */
    public final static String BROADCAST_ACTION = "solnovik.easystarttextplus.activitysettings.broadcast";
    public final static String PARAM_TITLE = "title";
    public final static String PARAM_STATUS = "status";
    public final static String PARAM_USER_PHONE = "phone";
    /**
     * Created once in initialization; every query and update in this class opens its database
     * through it.
     */
    DatBaz dbHelper;
    /**
     * Rebuilt from the table by getPersonalSettingsFromDataBase; rows whose name is null are left
     * out, so list indexes count only named rows.
     */
    ArrayList<PersonalSettings> personalSettingsList;
    Spinner autoPickerSpinner;
    ProgressDialog progressDialog;
    SpinnerPhoneCodeAdapter spinnerAdapter;
    FontNumberPicker autoTypePicker, dayOfWeekPiker;
    EditText autoName, easyStartTextPhone, requestBalance, userPhone;
    HeaterPiker heaterPiker;
    BroadcastReceiver br;
    /**
     * Starts with the pressed background and no click listener; the receiver gives it
     * buttonSetUpListener only after the device confirms the phone.
     */
    View buttonSendDataSettingsOnDevice;
    TimePiker timePiker;
    Toolbar toolbar;
    /**
     * Labels shown by autoTypePicker; the picker index, not the label, is stored in auto_type,
     * e.g. index 3 shows Автобус.
     */
    final String[] autoType = {"Легковой автомобиль", "Внедорожник", "Грузовой автомобиль", "Автобус", "Яхта"};
    final String[] daysOfWeek = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};
    /**
     * Parallel to daysOfWeek: index 0 is MO and Понедельник, index 6 is SU and Воскресенье; the
     * chosen code goes into the DT message.
     */
    final String[] daysOfWeekCode = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
    /**
     * Writes the name to the selected row after every edit, so each keystroke becomes one database
     * update.
     */
    TextWatcher autoNameListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        saveAutoNameOnDataBase();
        }
    };
    /**
     * Same as autoNameListener but for the request_balance column, again one update per edit.
     */
    TextWatcher requestBalanceListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            saveRequestBalanceOnDataBase();
        }
    };
    /**
     * Set true when the receiver gets a matching confirmation from the device.
     */
    boolean setUpAble = false;
    /**
     * Becomes true once the user presses Продолжить on the number format warning, so the next send
     * goes ahead even when checkPhoneNumber rejects the number; onCreate resets it.
     */
    boolean globalWarningFlag = false;
    /**
     * Vehicle index shown first; it is used both as spinner position and as index into
     * personalSettingsList.
     */
    int firstSelectedPosition = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Intent intent = this.getIntent();
        // The extra is read as a string, so the index arrives as text; a value that does not parse
        // is ignored and leaves 0.
        if(intent.getStringExtra("firstSelectedPosition")!=null&&intent.getStringExtra("firstSelectedPosition").length()>0){
            try{
                firstSelectedPosition = Integer.parseInt(intent.getStringExtra("firstSelectedPosition"));
            } catch (Exception e){
            }
        }
        globalWarningFlag = false;
        initialization();
    }
    /**
     * Scans every row and returns true on the first status of on or setupUserPhone; the finally
     * block closes cursor and database on both returns.
     */
    private boolean isHaveSetupedDevice(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("personal_settings", null, null, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String mStatus = c.getString(c.getColumnIndex("status"));
                    if (mStatus.equals("on")||mStatus.equals("setupUserPhone")) {
                        return true;
                    }
                    c.moveToNext();
                }
            }
            return false;
        }finally{
            c.close();
            db.close();
        }
    }
    @Override
    protected void onPause() {
        // Clears the screen marker in lContext and stops the receiver, which onResume registers
        // again each time.
        lContext.setCurrentScreen(-1);
        super.onPause();
        unregisterReceiver(br);

    }
    @Override
    protected void onResume() {
        // Marks this screen as current before registering the receiver, then reloads the table and
        // refills every view, so returning to the screen always shows stored values.
        lContext.setCurrentScreen(LocalContext.SCREEN_SETTINGS);
        super.onResume();
        registerAppReceiver(br, BROADCAST_ACTION);

        getPersonalSettingsFromDataBase();

        // A second vehicle entry is offered only when isAtLeastOneAutoComplete finds the first row
        // set up; otherwise the spinner holds a single item.
        if(personalSettingsList.size()>0) {
            String[] autoNameList;
            if(isAtLeastOneAutoComplete()) {
                 autoNameList = new String[]{
                        "Транспортное средство 1",
                        "Транспортное средство 2", };
            }else{
                 autoNameList = new String[]{
                        "Транспортное средство 1" };
            }
            ArrayAdapter<String> adapter = new FontAdapter(this,
                    android.R.layout.simple_spinner_item, autoNameList);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
            autoPickerSpinner.setSelection(firstSelectedPosition);

        } else {
            String[] autoNameList = new String[]{
                    "Транспортное средство 1" };
            ArrayAdapter<String> adapter = new FontAdapter(this,
                    android.R.layout.simple_spinner_item, autoNameList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
        }
        autoPickerSpinner.setSelection(firstSelectedPosition);

        setUpTimePiker();
        setUpDayOfWeekPiker();
        // With no heater type stored for the first vehicle, the heater picker is switched to
        // hydronic.
        if(personalSettingsList.size()>0) {
            if (TextUtils.isEmpty(personalSettingsList.get(0).getHeaterType())) {
                heaterPiker.setHydronicPiker();
            }
        }
        // Fills the views from the vehicle at firstSelectedPosition, or blanks them when no named
        // rows exist.
        if(personalSettingsList.size()>=1) {
            setUpDataInView(personalSettingsList.get(firstSelectedPosition));
        }else{
            clearView();
        }
        // Recolors both phone fields to reflect the values just loaded.
        phoneTextColorChanger();

    }
    /**
     * Binds views and wires listeners; onCreate calls it before the first onResume, which needs
     * dbHelper, the spinner and br to exist.
     */
    private void initialization(){
        initToolbar();
        dbHelper = new DatBaz(this);
        autoName = (EditText) findViewById(R.id.auto_name);
        heaterPiker = (HeaterPiker) findViewById(R.id.heater_piker);
        easyStartTextPhone = (EditText) findViewById(R.id.easy_start_text_phone);
        requestBalance = (EditText) findViewById(R.id.request_balance);
        autoTypePicker = (FontNumberPicker) findViewById(R.id.auto_type_picker);
        autoPickerSpinner = (Spinner) findViewById(R.id.auto_picker_spinner);
        userPhone = (EditText)findViewById(R.id.phone_number);
        dayOfWeekPiker = (FontNumberPicker) findViewById(R.id.day_of_week_piker);
        timePiker =  (TimePiker) findViewById(R.id.time_piker);
        buttonSendDataSettingsOnDevice = findViewById(R.id.button_setup);
        buttonSendDataSettingsOnDevice.setBackgroundResource(R.drawable.button_back_pressed);


        // Both phone fields accept at most 15 characters.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(15);
        easyStartTextPhone.setFilters(filterArray);
        userPhone.setFilters(filterArray);

        heaterPiker.registerOnChangeHeaterStateListener(this);

        autoTypePicker.setMinValue(0);
        autoTypePicker.setMaxValue(autoType.length - 1);
        autoTypePicker.setDisplayedValues(autoType);
        autoTypePicker.setWrapSelectorWheel(true);
        autoTypePicker.setValue(0);
        // Keeps focus off the picker's inner text field so the value changes only by scrolling.
        autoTypePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        autoTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The new value is read from the picker itself, so each change immediately stores
                // the current index for the selected vehicle.
                saveAutoTypeOnDataBase(oldVal);
            }
        });

        // Handles a registration reply. title carries the vehicle index as text, and text that
        // does not parse gives 0. Only when status contains ok and the reported phone equals that
        // vehicle's stored device phone is the row marked setupUserPhone, the wait dialog closed
        // and the setup button enabled.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String title = intent.getStringExtra(PARAM_TITLE);
                int position = 0;
                try {
                    position = Integer.parseInt(title);
                }catch (Exception e){

                }
                String phone = intent.getStringExtra(PARAM_USER_PHONE);
                String status = intent.getStringExtra(PARAM_STATUS);
                if(status.indexOf("ok")>=0&&personalSettingsList.get(position).getEasyStartTextPhone().equals(phone)) {
                    // The row is taken from title, not from the spinner, so the reply updates the
                    // vehicle it concerns even if the user switched in the meantime.
                    savePersonalSettingsStatusOnDataBase("setupUserPhone", title);
                    autoPickerSpinner.setSelection(position);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    setUpAble = true;
                    buttonSendDataSettingsOnDevice.setBackgroundResource(R.drawable.selector_button);
                    buttonSendDataSettingsOnDevice.setOnClickListener(buttonSetUpListener);
                    Toast.makeText(ActivitySettings.this,"Номер зарегистрирован",Toast.LENGTH_LONG).show();

                }

            }
        };

        // Applies the app fonts to the whole view tree, reached through the picker's root view.
        DevUtils.overrideFonts(this, autoTypePicker.getRootView());

    }

    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView mTitle = (TextView)toolbar.findViewById(R.id.text_title);
        mTitle.setText("Настройки");
        // Colors the toolbar title with the app's blue; back_press calls onBackPressed so both
        // exits share its routing.
        mTitle.setTextColor(getResources().getColor(R.color.blue));
        final TextView mBack = (TextView)toolbar.findViewById(R.id.back_press);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * With any vehicle set up, going back opens ActivityMenu and closes this screen; otherwise the
     * default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
            if(isHaveSetupedDevice()) {
                startActivity(new Intent(getApplicationContext(), ActivityMenu.class));
                finish();
            }else{
                super.onBackPressed();
            }
    }

    /**
     * Resets every input to its empty state; the heater picker is set to disable, which
     * isCorrectDataForSetUpNumberOnDevice treats as not filled.
     */
    private void clearView(){
        autoName.setText("");
        autoTypePicker.setValue(0);
        easyStartTextPhone.setText("");
        requestBalance.setText("");
        heaterPiker.setPiker("disable");
        userPhone.setText("");
        setUpDayOfWeekPiker();
        setUpTimePiker();
    }

    /**
     * Reads every row of personal_settings into a fresh list, copying each column into a
     * PersonalSettings object.
     */
    private void getPersonalSettingsFromDataBase(){

        personalSettingsList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.query("personal_settings", null, null, null, null, null, null);

        if (c.moveToFirst()) {

            int title = c.getColumnIndex("title");
            int name = c.getColumnIndex("name");
            int autoType = c.getColumnIndex("auto_type");
            int easyStartTextPhone = c.getColumnIndex("easy_start_text_phone");
            int requestBalance = c.getColumnIndex("request_balance");
            int heaterType = c.getColumnIndex("heater_type");
            int userPhone = c.getColumnIndex("user_phone");
            int status = c.getColumnIndex("status");

            do {
                // Rows with a null name are skipped, so an unnamed row never reaches the list.
                String mString = c.getString(name);
                if(mString!=null) {
                    PersonalSettings personalSettings = new PersonalSettings();
                    personalSettings.setTitle(c.getString(title));
                    personalSettings.setAutoName(c.getString(name));
                    personalSettings.setAutoType(c.getString(autoType));
                    personalSettings.setEasyStartTextPhone(c.getString(easyStartTextPhone));
                    personalSettings.setRequestBalance(c.getString(requestBalance));
                    personalSettings.setHeaterType(c.getString(heaterType));
                    personalSettings.setUserPhone(c.getString(userPhone));
                    personalSettings.setStatus(c.getString(status));
                    personalSettingsList.add(personalSettings);
                }
            }while (c.moveToNext());

        }
        c.close();
        db.close();

    }

    /**
     * Copies one vehicle's stored values into the views and then attaches the text watchers.
     */
    private void setUpDataInView(PersonalSettings item){

        autoName.setText(item.getAutoName());
        // auto_type holds the picker index as text: "3" selects index 3, while empty or
        // non-numeric text falls back to 0.
        if(item.getAutoType().length()>0) {
            try {
                autoTypePicker.setValue(Integer.parseInt(item.getAutoType()));

            } catch (Exception e) {

                autoTypePicker.setValue(0);

            }
        }else{
            autoTypePicker.setValue(0);
        }
        easyStartTextPhone.setText(item.getEasyStartTextPhone());
        requestBalance.setText(item.getRequestBalance());
        heaterPiker.setPiker(item.getHeaterType());
        userPhone.setText(item.getUserPhone());

        // The watchers are added after the setText calls above, so those calls do not reach them
        // on the first pass.
        autoName.addTextChangedListener(autoNameListener);
        requestBalance.addTextChangedListener(requestBalanceListener);

    }

    /**
     * Preselects today's weekday on the day picker.
     */
    private void setUpDayOfWeekPiker(){
        Calendar calendar = Calendar.getInstance();
        dayOfWeekPiker.setMinValue(0);
        dayOfWeekPiker.setMaxValue(daysOfWeek.length - 1);
        dayOfWeekPiker.setDisplayedValues(daysOfWeek);
        dayOfWeekPiker.setWrapSelectorWheel(true);
        // Calendar numbers Sunday 1 and Monday 2, so subtracting 2 makes Monday index 0 and Friday
        // (6) index 4.
        dayOfWeekPiker.setValue(calendar.get(Calendar.DAY_OF_WEEK)-2);
        dayOfWeekPiker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Only looks the time view up again; no time value is set here.
     */
    private void setUpTimePiker(){
        timePiker = (TimePiker) findViewById(R.id.time_piker);
    }
    private void saveAutoNameOnDataBase(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", autoName.getText().toString());
        // The row key is the spinner position plus one: the first vehicle (position 0) is _ID 1,
        // the second is _ID 2.
        db.update("personal_settings", cv, "_ID = ?",
                new String[] { (autoPickerSpinner.getSelectedItemPosition()+1)+""});
    }
    private void saveRequestBalanceOnDataBase(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("request_balance", requestBalance.getText().toString());
        db.update("personal_settings", cv, "_ID = ?",
                new String[] { (autoPickerSpinner.getSelectedItemPosition()+1)+""});
    }
    /**
     * Stores the picker's current index as text, e.g. "1" for Внедорожник, in the selected
     * vehicle's row.
     */
    private void saveAutoTypeOnDataBase(int item){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("auto_type", autoTypePicker.getValue()+"");
        db.update("personal_settings", cv, "_ID = ?",
                new String[] { (autoPickerSpinner.getSelectedItemPosition()+1)+""});
    }

    /**
     * Saves the new heater type, mirrors it in the in-memory list for the selected vehicle, then
     * recreates that vehicle's timers in the table for the new type.
     */
    @Override
    public void onChangeHeaterStateListener(String heaterType) {
        saveHeaterTypeOnDataBase(heaterType);
        personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).setHeaterType(heaterPiker.getHeaterType());
        createNewTimersOnDataBase();
    }

    private void saveHeaterTypeOnDataBase(String heaterType){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("heater_type", heaterType);
        db.update("personal_settings", cv, "_ID = ?",
                new String[] { (autoPickerSpinner.getSelectedItemPosition()+1)+""});
    }

    /**
     * Writes title as the spinner position, both phones and the heater type, and sets status to
     * registration, which showProgressDialog later checks.
     */
    private void saveUserSettingsOnDataBase(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", autoPickerSpinner.getSelectedItemPosition());
        cv.put("easy_start_text_phone", easyStartTextPhone.getText().toString());
        cv.put("heater_type", heaterPiker.getHeaterType());
        cv.put("user_phone", userPhone.getText().toString());
        cv.put("status", "registration");
        db.update("personal_settings", cv, "_ID = ?",
                new String[]{(autoPickerSpinner.getSelectedItemPosition() + 1) + ""});
        db.close();
    }

    /**
     * Sets the status of the row selected in the spinner.
     */
    private void savePersonalSettingsStatusOnDataBase(String status){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        db.update("personal_settings", cv, "_ID = ?",
                new String[] { (autoPickerSpinner.getSelectedItemPosition()+1)+""});
        db.close();
    }
    /**
     * Sets the status on the row for a vehicle index given as text, e.g. "1" updates _ID 2; text
     * that does not parse updates no row.
     */
    private void savePersonalSettingsStatusOnDataBase(String status, String title){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        try {
            db.update("personal_settings", cv, "_ID = ?",
                    new String[]{(Integer.parseInt(title) + 1) + ""});
        }catch (Exception e){

        }
        db.close();
    }

    /**
     * Deletes the selected vehicle's timers first, then inserts three disabled rows named Таймер 1
     * to Таймер 3, titled with the spinner position and carrying the current vehicle name.
     */
    private void createNewTimersOnDataBase(){
        cleanTimers();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", autoPickerSpinner.getSelectedItemPosition());
        cv.put("status", "disable");
        cv.put("auto_name", autoName.getText().toString());
        cv.put("timer_name", "Таймер 1");
        // hydronic goes to timer_hydronic; any other heater type, including disable, goes to
        // timer_airtronic.
        if(heaterPiker.getHeaterType().equals("hydronic")){
            db.insert("timer_hydronic", null, cv);
        }else {
            db.insert("timer_airtronic", null, cv);
        }
        cv.clear();

        cv.put("title", autoPickerSpinner.getSelectedItemPosition());
        cv.put("status", "disable");
        cv.put("auto_name", autoName.getText().toString());
        cv.put("timer_name", "Таймер 2");
        if(heaterPiker.getHeaterType().equals("hydronic")){
            db.insert("timer_hydronic", null, cv);
        }else {
            db.insert("timer_airtronic", null, cv);
        }
        cv.clear();

        cv.put("title", autoPickerSpinner.getSelectedItemPosition());
        cv.put("status", "disable");
        cv.put("auto_name", autoName.getText().toString());
        cv.put("timer_name", "Таймер 3");
        if(heaterPiker.getHeaterType().equals("hydronic")){
            db.insert("timer_hydronic", null, cv);
        }else {
            db.insert("timer_airtronic", null, cv);
        }
        cv.clear();
        db.close();
    }

    /**
     * Deletes rows from the timer table for the current heater type whose title equals the spinner
     * position as text, e.g. position 1 removes every row titled "1".
     */
    private void cleanTimers(){

        String tableName = "timer_airtronic";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(heaterPiker.getHeaterType().equals("hydronic")){
            tableName = "timer_hydronic";
        }

        Cursor c = db.query(tableName, null, null, null, null, null, null);

        if (c.getCount()>0) {

            if (c.moveToFirst()) {

                // Row ids are read from the cursor and each delete is keyed by one of them, so
                // rows belonging to the other vehicle stay.
                int id = c.getColumnIndex("_ID");
                int title = c.getColumnIndex("title");

                do {
                    if (c.getString(title).equals(autoPickerSpinner.getSelectedItemPosition()+"")) {
                        db.delete(tableName, "_ID = "
                                + c.getString(id), null);
                    }
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();
    }


    /**
     * Attached only after the device confirms the phone; it marks the vehicle on and sends the
     * current day and time to the device.
     */
    View.OnClickListener buttonSetUpListener = new View.OnClickListener() {
    public void onClick(View v) {
        savePersonalSettingsStatusOnDataBase("on", autoPickerSpinner.getSelectedItemPosition()+"");
        SmsSender smsSender = new SmsSender(ActivitySettings.this);
        // Builds DT/, the day code, a slash and timePiker.getTime(), e.g. a Wednesday gives DT/WE/
        // followed by the time.
        String smsBuffer = "DT/"+daysOfWeekCode[dayOfWeekPiker.getValue()]+"/"+timePiker.getTime();
        smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()), smsBuffer);
        // While not both vehicles are on, it clears back to ActivityHomePage and finishes; when
        // both are on, it stays here and only shows the toast.
        if(!isAllAutoIsSetUp()) {
            Intent intent = new Intent(ActivitySettings.this, ActivityHomePage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            ActivitySettings.this.finish();
            Toast.makeText(ActivitySettings.this, "Настройки отправлены", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(ActivitySettings.this, "Настройки отправлены", Toast.LENGTH_LONG).show();
        }
    }
};
    /**
     * Closes any dialog already shown before possibly opening a new one, so repeated sends do not
     * stack dialogs.
     */
    private void showProgressDialog(){

        if (progressDialog != null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Shown only while the selected vehicle's status is registration, which holds right after
        // onClickSendNumberOnDevice saves and reloads the list.
        if(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getStatus().equals("registration")) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Ожидание ответа");
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Requires a device phone, a heater type other than disable and a user phone; the formats are
     * checked separately by checkPhoneNumber.
     */
    private boolean isCorrectDataForSetUpNumberOnDevice(){
        if(TextUtils.isEmpty(easyStartTextPhone.getText())||heaterPiker.getHeaterType().equals("disable")){
            return false;
        }
        if(TextUtils.isEmpty(userPhone.getText())){
            return false;
        }
        return true;
    }
    /**
     * Looks only at the first row; the status of later rows does not change the result.
     */
    private boolean isAtLeastOneAutoComplete(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("personal_settings", null, null, null, null, null, null);
        try {
        if (!c.moveToFirst()) {
            return false;
        }
        int statusColindex = c.getColumnIndex("status");
        if (c.getString(statusColindex).equals("on")||c.getString(statusColindex).equals("setupUserPhone")) {
            return true;
        }
            else return false;
        }finally{
            c.close();
            db.close();
        }
    }
    private boolean isAllAutoIsSetUp(){
        // counts the vehicles whose status is "on": both of them are set up
        int i = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("personal_settings", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int statusColindex = c.getColumnIndex("status");
            do {
                if (c.getString(statusColindex).equals("on")) {
                    i++;
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        // One vehicle set to on is not enough; only a count of exactly two returns true.
        return i == 2;
    }

    /**
     * In development mode, as reported by lContext, it stores a test device through DevUtils and
     * returns without any SMS.
     */
    public void onClickSendNumberOnDevice(View view){
        if(lContext.isDevelopeMode()){
            DevUtils.saveTestDevice(getApplicationContext());
            return;
        }
        smsDialogFunction();
        PersonalSettings item;
        // Picks the other vehicle: position 0 compares against list index 1 and position 1 against
        // index 0, so one device phone cannot be registered for both.
        switch (autoPickerSpinner.getSelectedItemPosition()){
            case 0:
                if(personalSettingsList.size()>1) {
                    item = personalSettingsList.get(1);
                }else{
                    item = null;
                }
                break;
            case 1:
                if(personalSettingsList.size()>0) {
                    item = personalSettingsList.get(0);
                }else{
                    item = null;
                }
                break;
            default:
                item = null;

        }

        if (item != null && item.getEasyStartTextPhone().
                equals(easyStartTextPhone.getText().toString())){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Ошибка")
                    .setMessage("Устройство с этим номером телефона зарегистрированно в другом аккаунте")
                    .setNegativeButton("ОК",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        if(isCorrectDataForSetUpNumberOnDevice()){
            // A number in the wrong format first shows the warning; after Продолжить sets
            // globalWarningFlag, the next press sends anyway.
            if(checkPhoneNumber(easyStartTextPhone.getText().toString())||globalWarningFlag) {
                saveUserSettingsOnDataBase();
                // Reloads the list so the message and the dialog check below use the values just
                // saved.
                getPersonalSettingsFromDataBase();
                SmsSender smsSender = new SmsSender(this);
                // The message is MP/ followed by the user's phone and an asterisk, sent to the
                // selected vehicle's device.
                String message = "MP/" + personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()).getUserPhone()+ "*";
                smsSender.send(personalSettingsList.get(autoPickerSpinner.getSelectedItemPosition()),message);
                showProgressDialog();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("ВНИМАНИЕ!")
                        .setMessage("Формат ввода номера:"
                                +"\nРФ - 8 (ХХХ) ХХХ-ХХХХ либо +7 (ХХХ) ХХХ-ХХХХ"
                                +"\nДругие страны – внутренний формат оператора"
                                +"\n"
                ) .setNegativeButton("Продолжить",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                globalWarningFlag = true;
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Recolors the phone fields after each send attempt that passed the empty-field check.
            phoneTextColorChanger();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Ошибка")
                    .setMessage("Заполните все поля ввода")
                    .setNegativeButton("ОК",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }
    /**
     * Accepts +7 with 12 characters in total, or a leading 8 with 11; anything else, including
     * null and strings shorter than 3, gives false. E.g. +7 followed by ten digits passes, while 8
     * followed by nine digits fails.
     */
    private boolean checkPhoneNumber(String phone){
        if(phone==null||phone.length()<3){
            return false;
        }
        boolean correctPhone = false;
        if(phone.substring(0,2).equals("+7")){
            if(phone.length()==12){
                correctPhone = true;
            }else {
                correctPhone = false;
            }
        }
        // A number that starts with +7 never starts with 8, so this branch cannot overturn the
        // result of the one above.
        if(phone.substring(0,1).equals("8")) {
            if(phone.length()==11){
                correctPhone = true;
            }else{
                correctPhone = false;
            }
        }
        return correctPhone;
    }
    /**
     * Shows each phone field black when its text has the format checkPhoneNumber accepts and red
     * otherwise.
     */
    private void phoneTextColorChanger(){
        // Only texts longer than 3 characters are recolored; shorter ones keep whatever color they
        // had.
        if(userPhone.getText().toString().length()>3) {
            if(userPhone.getText().toString().substring(0, 2).equals("+7")){
                if(userPhone.getText().toString().length()==12){
                    userPhone.setTextColor(Color.BLACK);
                }else{
                    userPhone.setTextColor(Color.RED);
                }
            }else if(userPhone.getText().toString().substring(0, 1).equals("8")) {
                if(userPhone.getText().toString().length()==11){
                    userPhone.setTextColor(Color.BLACK);
                }else{
                    userPhone.setTextColor(Color.RED);
                }
            }else{
                userPhone.setTextColor(Color.RED);
            }
        }
        if(easyStartTextPhone.getText().toString().length()>3) {
            if(easyStartTextPhone.getText().toString().substring(0, 2).equals("+7")){
                if(easyStartTextPhone.getText().toString().length()==12){
                    easyStartTextPhone.setTextColor(Color.BLACK);
                }else{
                    easyStartTextPhone.setTextColor(Color.RED);
                }
            }else if(easyStartTextPhone.getText().toString().substring(0, 1).equals("8")) {
                if(easyStartTextPhone.getText().toString().length()==11){
                    easyStartTextPhone.setTextColor(Color.BLACK);
                }else{
                    easyStartTextPhone.setTextColor(Color.RED);
                }
            } else{
                easyStartTextPhone.setTextColor(Color.RED);
            }
        }
    }
}
