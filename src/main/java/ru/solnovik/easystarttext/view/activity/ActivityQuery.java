/*
 * Shows a screen where the user picks a car and a query type, sends the matching SMS command to
 * that car's device, and renders the device's reply as readable text. Cars are loaded from the
 * personal_settings table at startup, and their list index is the auto spinner position. The
 * listeners, the receiver and the formatter share two index fields: autoPositionInt, the index
 * into that list, and queryPositionInt, the index into queryType. A reply arrives either as a
 * launch extra or through a broadcast that is registered only between onResume and onPause. Both
 * paths run formatRequestText and then showSecondButton, which offers a follow-up action for some
 * query types. A location reply can be sent from a background task to a geolocation service, and
 * the coordinates it returns open the map screen.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.solnovik.easystarttext.CellLocation;
import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.FontAdapter;
import ru.solnovik.easystarttext.PersonalSettings;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.SmsSender;
import ru.solnovik.easystarttext.api.ApiService;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.DevUtils;

public class ActivityQuery extends BaseActivity {

    private final static String LOG_TAG = "EasyStartText+";
    /**
     * Action string the receiver is registered for; senders must put the car index, query index
     * and reply text under the three PARAM_* extras below.
     */
    public final static String BROADCAST_ACTION = "solnovik.easystarttextplus.activityquery.broadcast";
    /**
     * Despite its name, the receiver parses this extra as the car's list index, not as a title.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_QUERY_TYPE = "queryType";
    public static final String PARAM_SMS_BODY = "smsBody";

    /**
     * Preference file and keys where onClickRequest stores flags before it sends the time or
     * owner-number queries.
     */
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_USER_PHONE = "queryUserPhone";
    public static final String APP_PREFERENCES_DEVICE_TIME = "queryDeviceTime";

    Spinner queryTypeSpinner;
    Spinner autoPickerSpinner;
    Toolbar toolbar;
    /**
     * The position of each entry is the query code used throughout: onClickRequest,
     * showSecondButton and formatRequestText branch on these indices 0 to 6, so reordering this
     * array changes which command is sent and how its reply is read.
     */
    String[] queryType = {
            "Состояние предпускового подогревателя", //0
            "Состояние таймеров", //1
            "Баланс", //2
            "Коды неисправности", //3
            "Установленое время предпускового подогревателя", //4
            "Номер владельца автомобиля", //5
            "Местоположение" //6
    };
    /**
     * Selected query type and car; both index the arrays above and are overwritten by spinner
     * callbacks, the launch intent and the broadcast receiver.
     */
    int queryPositionInt;
    int autoPositionInt;
    TextView requestView;
    /**
     * Only cars whose status passed the filter in getPersonalSettingsFromDataBase, so an index
     * here can differ from the table's row order.
     */
    ArrayList<PersonalSettings> personalSettingsList;
    DatBaz dbHelper;
    /**
     * Reply text passed in at launch; setUpView shows it and then clears it after its second use,
     * counted by smsBodyCounter.
     */
    String smsBody;
    int smsBodyCounter;
    /**
     * Follow-up button whose label, visibility and click handler are switched by showSecondButton
     * and formatRequestText.
     */
    View buttonSecond;
    TextView buttonSecondText;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_query);

        // Defaults of 0 stay in place when an extra is missing, empty or not a number, because the
        // parse exceptions below are swallowed.
        smsBodyCounter = 0;
        queryPositionInt = 0;
        autoPositionInt = 0;

        Intent mIntent = getIntent();
        String autoPosition = mIntent.getStringExtra("autoPosition");
        String queryPosition = mIntent.getStringExtra("queryPosition");
        String body = mIntent.getStringExtra("smsBody");

        if(autoPosition != null && autoPosition.length() > 0){
            try {
                autoPositionInt = Integer.parseInt(autoPosition);
            }catch (Exception e){
            }
        }

        if(queryPosition != null && queryPosition.length() > 0){
            try {
                queryPositionInt = Integer.parseInt(queryPosition);
            }catch (Exception e){
            }
        }

        if(body != null && body.length() > 0) {
            smsBody = body;
        }

        // initialization must run before the spinners are used, and the car list must be loaded
        // before the auto adapter is built from it.
        initialization();
        getPersonalSettingsFromDataBase();

        ArrayAdapter<String> adapter = new FontAdapter(this, android.R.layout.simple_spinner_item, queryType);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        queryTypeSpinner.setAdapter(adapter);

        // Setting the selection makes the spinner report a selection, which reaches setUpView and
        // can display the launch smsBody.
        queryTypeSpinner.setSelection(queryPositionInt);

        queryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                queryPositionInt = position;
                setUpView(queryPositionInt);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // With no stored cars the auto spinner gets no adapter, and onClickRequest then returns
        // early because every index is out of range.
        if(personalSettingsList.size() > 0) {
            String[] autoName = new String[personalSettingsList.size()];
            for(int i = 0;  i < personalSettingsList.size(); i++){
                autoName[i] = personalSettingsList.get(i).getAutoName();
            }
            adapter = new FontAdapter(this, android.R.layout.simple_spinner_item, autoName);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autoPickerSpinner.setAdapter(adapter);
        }

        // A listener is attached only when exactly two cars exist; with any other count,
        // autoPositionInt keeps the value from the launch intent.
        if(personalSettingsList.size() == 2){
            autoPickerSpinner.setSelection(autoPositionInt);

            autoPickerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    autoPositionInt = position;
                    setUpView(queryPositionInt);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Marks this screen as current in the shared context, and clears the mark in onPause, so
        // other code can tell whether the query screen is showing.
        lContext.setCurrentScreen(LocalContext.SCREEN_QUERY);
        super.onResume();
        // Registered here and unregistered in onPause, so broadcast replies are handled only while
        // the activity is in the foreground.
        registerAppReceiver(broadcastReceiver, BROADCAST_ACTION);
    }

    @Override
    protected void onPause() {
        lContext.setCurrentScreen(-1);
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    private void initialization(){
        dbHelper = new DatBaz(this);

        initToolbar();

        queryTypeSpinner = (Spinner) findViewById(R.id.query_type_picker_spinner);
        autoPickerSpinner = (Spinner) findViewById(R.id.auto_picker_spinner);
        buttonSecond = findViewById(R.id.second_button);
        buttonSecondText = (TextView) findViewById(R.id.second_button_text);
        requestView = (TextView) findViewById(R.id.request_view);

        // Applies the app's font to every view under the root, so it must run after
        // setContentView.
        DevUtils.overrideFonts(this, requestView.getRootView());
    }

    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.text_title);
        toolbar_title.setText("Сервис");
        toolbar_title.setTextColor(getResources().getColor(R.color.blue));
        ImageView logo_image = (ImageView) toolbar.findViewById(R.id.logo_image);
        logo_image.setImageResource(R.drawable.icon_service);
        TextView back_press = (TextView) toolbar.findViewById(R.id.back_press);
        back_press.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Reads every row of personal_settings and builds PersonalSettings objects from them. A row is
     * kept only when its name is non-null and its status is "on" or "setupUserPhone". The cursor
     * and the database are closed before returning.
     */
    private void getPersonalSettingsFromDataBase() {
        personalSettingsList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("personal_settings", null, null, null, null, null, null);

        // moveToFirst returns false for an empty table, which leaves the list empty.
        if (c.moveToFirst()) {

            int indexTitle = c.getColumnIndex("title");
            int indexAutoName = c.getColumnIndex("name");
            int indexAutoType = c.getColumnIndex("auto_type");
            int indexPhone = c.getColumnIndex("easy_start_text_phone");
            int indexRequestBalance = c.getColumnIndex("request_balance");
            int indexHeaterType = c.getColumnIndex("heater_type");
            int indexUserPhone = c.getColumnIndex("user_phone");
            int indexStatus = c.getColumnIndex("status");

            do {
                if(c.getString(indexAutoName) != null){
                    PersonalSettings settings = new PersonalSettings();
                    settings.setTitle(c.getString(indexTitle));
                    settings.setAutoName(c.getString(indexAutoName));
                    settings.setAutoType(c.getString(indexAutoType));
                    settings.setEasyStartTextPhone(c.getString(indexPhone));
                    settings.setRequestBalance(c.getString(indexRequestBalance));
                    settings.setHeaterType(c.getString(indexHeaterType));
                    settings.setUserPhone(c.getString(indexUserPhone));
                    String status = c.getString(indexStatus);
                    settings.setStatus(status);
                    if(status.equals("on") || status.equals("setupUserPhone"))
                        personalSettingsList.add(settings);
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }

    /**
     * Hides the follow-up button on every selection change, then shows the launch reply only while
     * smsBody is set. The counter reaches 2 on the second call, which nulls smsBody, so later
     * selections leave the reply view unchanged.
     */
    private void setUpView(int position){
        buttonSecond.setVisibility(View.INVISIBLE);
        buttonSecondText.setText("");
        if(smsBody != null && smsBody.length() > 0) {
            requestView.setText(formatRequestText(smsBody, autoPositionInt, queryPositionInt));
            showSecondButton(queryPositionInt);
            smsBodyCounter++;
            if(smsBodyCounter == 2)
                smsBody = null;
        }
    }

    /**
     * Resets the button to hidden with emptyListener, so a handler left over from an earlier query
     * type cannot fire. Query types 3, 4, 5 and 6 then get a visible button with their own handler
     * and label. Types 0 to 2 leave it hidden.
     */
    private void showSecondButton(int requestType){
        buttonSecond.setVisibility(View.INVISIBLE);
        buttonSecond.setOnClickListener(emptyListener);
        buttonSecondText.setText("");
        switch (requestType) {
            case 4: // для установки времени
            case 5: // для установки номера владельца
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnClickListener(activitySettingsListener);
                buttonSecondText.setText(requestType == 4 ? "Установить время" : "Установить номер");
                break;
            case 3: // для сброса ошибок
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnClickListener(resetErrors);
                buttonSecondText.setText("Сброс кодов неисправности");
                break;
            case 6: // для кнопки показать на карте
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnClickListener(mapListener);
                buttonSecondText.setText("Показать на карте");
                break;
        }
    }

    /**
     * Clears the previous reply and sends the SMS command for the selected query type to the
     * selected car. For example, query 0 sends "09*" and query 6 sends "?*".
     */
    public void onClickRequest(View v){

        requestView.setText("");
        SmsSender sender = new SmsSender(this);

        // Guards every personalSettingsList.get below against a position outside the filtered
        // list, including an empty list.
        if(autoPositionInt >= personalSettingsList.size()) return;

        if(queryPositionInt == 0) sender.send(personalSettingsList.get(autoPositionInt), "09*");

        if(queryPositionInt == 1) sender.send(personalSettingsList.get(autoPositionInt), "T?");

        // The balance command embeds the car's stored request value; for example, a stored value
        // of 100 produces "/59#100*".
        if(queryPositionInt == 2) {
            String command = "/59#"
                    + personalSettingsList.get(autoPositionInt).getRequestBalance() + "*";
            sender.send(personalSettingsList.get(autoPositionInt), command);
        }

        if(queryPositionInt == 3) sender.send(personalSettingsList.get(autoPositionInt), "AF*");

        if(queryPositionInt == 4) {
            // Stores the flag "1" before sending DT?; apply writes it asynchronously and does not
            // wait for the disk.
            SharedPreferences mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString(APP_PREFERENCES_DEVICE_TIME, "1");
            editor.apply();
            sender.send(personalSettingsList.get(autoPositionInt), "DT?");
        }

        if(queryPositionInt == 5) {
            SharedPreferences mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString(APP_PREFERENCES_USER_PHONE, "1");
            editor.apply();
            sender.send(personalSettingsList.get(autoPositionInt), "MP?");
        }

        if(queryPositionInt == 6) sender.send(personalSettingsList.get(autoPositionInt), "?*");
    }

    /**
     * Uses the ICCID cached for this phone when there is one. An empty string counts as "not
     * cached", and in that case getICCID fetches it first and then continues to getBalance.
     */
    private void requestBalance(String phone){
        LocalContext lContext = LocalContext.getInstance(this);
        String ICCID = lContext.getICCID(phone);
        if("".equals(ICCID)){
            getICCID(phone);
        }else{
            getBalance(ICCID, phone);
        }
    }

    private void showNoConnection(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityQuery.this, "Нет соединения", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks ApiService for the SIM list of the phone and extracts the ICCID. On success it caches
     * the ICCID in LocalContext and chains into getBalance. Any failure, an empty body or an
     * exception while reading ends in showResult with an error code, and the progress indicator is
     * turned off in every callback path.
     */
    private void getICCID(String phone){
        if(!isConnected()){
            showNoConnection();
            return;
        }
        showProgress(true);
       final Context c = this;

        Call<ResponseBody> call = ApiService.listSIM(phone);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                showProgress(false);


                if (response.body() == null) {
                    showUnknowErrorResult(phone);
                    return;
                }

                try {
                    ResponseBody responseBody = response.body();
                    // string() reads the whole response body; it is read once into bodyStr and
                    // every later parse uses that copy.
                    String bodyStr = responseBody.string();
                    Integer errorCode = ApiService.hasError(bodyStr);

                    String iccid = ApiService.getICCID(bodyStr);

                    if(errorCode != 0 || "".equals(iccid)){
                        // An error code of 0 with an empty ICCID is replaced by ERROR_CODE_UNKNOW,
                        // so showResult takes its error branch and not the balance branch.
                        if(errorCode == 0) errorCode = ApiService.ERROR_CODE_UNKNOW;
                        showResult(getErrorStringFromResponce(bodyStr), phone, errorCode);
                    }else {
                        LocalContext lContext = LocalContext.getInstance(c);
                        lContext.setICCID(iccid, phone);
                        getBalance(iccid, phone);
                    }
                }catch(Exception e){
                    showUnknowErrorResult(phone);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                showProgress(false);
                showUnknowErrorResult(phone);
            }
        });
    }

    /**
     * Fetches the balance for an ICCID and shows it for the phone. Network, body and parse
     * failures all go through showUnknowErrorResult or the error-code branch below.
     */
    private void getBalance(String ICCID, final String phone) {
        if(!isConnected()){
            showNoConnection();
            return;
        }
        showProgress(true);

        Call < ResponseBody > call = ApiService.getBalance(ICCID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                showProgress(false);

                if (response.body() == null) {
                    showUnknowErrorResult(phone);
                    return;
                }

                try {
                    ResponseBody responseBody = response.body();
                    String bodyStr = responseBody.string();
                    String result = ApiService.getBalanceVal(bodyStr);
                    Integer errorCode = ApiService.hasError(bodyStr);
                    // A response that carries no error but yields an empty balance is also
                    // reported as an error, with the message taken from the body.
                    if (errorCode > 0 || "".equals(result)) {
                        if(errorCode == 0) errorCode = ApiService.ERROR_CODE_UNKNOW;
                        result = getErrorStringFromResponce(bodyStr);
                    }
                    showResult(result, phone, errorCode);
                }catch (Exception e){
                    showUnknowErrorResult(phone);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                showProgress(false);
                showUnknowErrorResult(phone);
            }
        });
    }

    /**
     * Reuses the response-based lookup with an empty body to get the generic message, then reports
     * it with ERROR_CODE_UNKNOW.
     */
    private void showUnknowErrorResult(String phone){
        String result = getErrorStringFromResponce("");
        showResult(result, phone, ApiService.ERROR_CODE_UNKNOW);
    }

    /**
     * Posts the update to the UI thread because it can be called from network callbacks. A code of
     * 0 formats balance_ok with the phone, the current time (pattern dd-MM-yyyy HH:mm:ss) and the
     * result; any other code formats balance_error with the code and the message.
     */
    private void showResult(final String result, final String phone, final Integer errorCode){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String endResult;
                String strDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());

                if (errorCode == 0)
                    endResult = getResources().getString(R.string.balance_ok, phone, strDate, result);
                else
                    endResult = getResources().getString(R.string.balance_error, errorCode.toString(), result);

                requestView.setText(endResult);
            }
        });
    }

    /**
     * Maps a positive error code to a string resource by name. For example, code 7 looks up
     * "soap_error_7". When the code is not positive, or no resource id above 0 is found, it falls
     * back to error_unknow.
     */
    private String getErrorStringFromResponce(String bodyStr){
        String result;
        Integer errorCode = ApiService.hasError(bodyStr);
        if(errorCode > 0) {

            String errorCodeName = "soap_error_" + errorCode.toString();
            Integer resourceId = DevUtils.getResourceString(errorCodeName);
            if (resourceId > 0) {
                result = getResources().getString(resourceId);
            } else {
                result = getResources().getString(R.string.error_unknow);
            }
        }else{
            result = getResources().getString(R.string.error_unknow);
        }
        return result;
    }

    // Преобразует текст ответа устройства в читаемый вид в зависимости от типа запроса
    private String formatRequestText(String body, int autoPosition, int requestPositionInt){
        // Shared by the status (0) and device-time (4) branches; the other branches build or
        // return their own text.
        StringBuilder result = new StringBuilder();

        if(requestPositionInt == 2){
            return body;
        }else if(requestPositionInt == 1) {
            // Each line of the timer reply is handled alone. Lines without T1, T2 or T3, or
            // without an on or off marker, are skipped. For example, "T1/on/MO,TU/07:30" splits on
            // "/" into day codes "MO,TU", which become "ПН, ВТ", and time "07:30", giving "T1 -
            // активирован, 07:30 ПН, ВТ". A line with "off" but no "off/" gives "T1 -  выключен".
            StringBuilder resultTimer = new StringBuilder();
            if ("".equals(body)) {
                return resultTimer.toString();
            } else {
                String[] arr = body.split("\n");
                String timer, state;
                for (String str : arr) {
                    if ("".equals(str)) continue;
                    timer = "";

                    if (str.contains("T1")) {
                        timer = "T1";
                    } else if (str.contains("T2")) {
                        timer = "T2";
                    } else if (str.contains("T3")) {
                        timer = "T3";
                    } else continue;

                    // The order matters: "off/" is tested before plain "off", so only a line
                    // carrying a schedule after "off" is parsed as a deactivated timer.
                    if (str.contains("on")) {
                        state = "активирован";
                    } else if (str.contains("off/")) {
                        state = "деактивирован";
                    } else if (str.contains("off")) {
                        resultTimer.append(timer + " -  выключен\n");
                        continue;
                    } else continue;

                    String[] s = str.split("/");
                    String daysOfWeek = "";
                    String time = "";
                    if (s.length > 2)
                        daysOfWeek = s[2].replace("MO", "ПН").replace("TU", "ВТ")
                                .replace("WE", "СР").replace("TH", "ЧТ")
                                .replace("FR", "ПТ").replace("SA", "СБ")
                                .replace("SU", "ВС").replaceAll(",", ", ");
                    if (s.length > 3) time = s[3];

                    // Collapsing double spaces tidies the output when the time or the days part is
                    // missing.
                    resultTimer.append(
                            (timer + " - " + state + ", " + time + " " + daysOfWeek)
                                    .replaceAll("  ", " ") + "\n"
                    );
                }
            }
            return resultTimer.toString();

        }else if(requestPositionInt == 0) {

            // Both markers are tested separately, so a body containing both "ON" and "OFF"
            // produces both lines.
            if(body.indexOf("ON") >= 0)
                result.append("Предпусковой подогреватель: включен\n");
            if(body.indexOf("OFF") >= 0)
                result.append("Предпусковой подогреватель: выключен\n");

            // Falls back to the coolant label when the car index is out of range. A heater type
            // other than airtronic or hydronic adds no label at all.
            if(autoPosition >= personalSettingsList.size()
                    || personalSettingsList.get(autoPosition) == null) {
                result.append("Температура охлаждающей жидкости, ");
            } else {
                switch (personalSettingsList.get(autoPosition).getHeaterType()) {
                    case "airtronic":
                        result.append("Температура, ");
                        break;
                    case "hydronic":
                        result.append("Температура охлаждающей жидкости, ");
                        break;
                }
            }

            // For a body like "ON T=25 V=12.5", the temperature is the text between "T=" and "V="
            // ("25 ") and the battery is everything after "V=" ("12.5"). When "V=" is absent the
            // substring call throws, the exception is swallowed, and only the label is left.
            try {
                result.append("°C: ");
                result.append(body.substring(body.indexOf("T=") + 2, body.indexOf("V=")));
            } catch (Exception e) {
            }

            try {
                result.append("Аккумулятор, В: ");
                result.append(body.substring(body.indexOf("V=") + 2, body.length()));
            } catch (Exception e) {
            }
            return result.toString();

        }else if(requestPositionInt == 5){

            // ответ устройства с номером владельца
            if (body.indexOf("MP/ok/") >= 0) {
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnClickListener(activitySettingsListener);
                buttonSecondText.setText("Установить номер");
                String phone = body.substring(body.indexOf("MP/ok/")
                        + 6, body.length());
                if(phone.length() > 0 && !"+".equals(String.valueOf(phone.charAt(0))))
                    phone = "+" + phone;
                return phone;
            } else return "" + body;

        }else if(requestPositionInt == 4){
            // The button is shown right away here. The broadcast path also shows it again after a
            // delay through showSecondButton.
            buttonSecond.setVisibility(View.VISIBLE);
            buttonSecond.setOnClickListener(activitySettingsListener);
            buttonSecondText.setText("Установить время");
            result.append("День недели: ");
            result.append(getDay(body));
            result.append("\n");
            try {
                result.append("Время: ");
                // Takes everything from index 9 on as the time. A body shorter than 9 characters
                // throws, the exception is swallowed, and only the "Время: " label is appended.
                result.append(body.substring(9, body.length()));
            } catch (Exception e) {
            }
            return result.toString();

        }else if(requestPositionInt == 3){
            // коды неисправности
            return body;

        }else if(requestPositionInt == 6){
            // GPS
            return body;
        }else{
            return  "" + body;
        }
    }

    /**
     * Sends the reply text currently shown, which for query 6 is the raw device reply, to the
     * background task as the SMS to parse. The first argument is the geolocation endpoint with the
     * key from resources.
     */
    View.OnClickListener mapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isConnected()) {
                new ActivityQuery.HttpAsyncTask().execute("https://www.googleapis.com/geolocation/v1/geolocate?key="
                        + getString(R.string.API_KEY), requestView.getText().toString());
            }else{
                showNoConnection();
            }
        }
    };

    /**
     * Builds a cellTowers JSON request from every entry of the CellLocation, posts it to url, and
     * returns the "location" object of the reply. Any exception on the way, including a network
     * failure, is logged and yields null. Runs on the calling thread, so it is only called from
     * doInBackground.
     */
    public static JSONObject POST(String url, CellLocation cLoc){
        Log.d(LOG_TAG, "POST");
        InputStream inputStream = null;
        JSONObject result = null;
        try {

            // 1. create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // 2. make POST request to the given URL
            HttpPost httpPost = new HttpPost(url);

            // 3. convert CellLocation to JSONObject
            JSONObject mainJSON = new JSONObject();
            JSONArray cellTowers = new JSONArray();
            for(int i = 0; i < cLoc.size(); i++){
                JSONObject cellTower = new JSONObject();
                Log.d(LOG_TAG, "CID: " + cLoc.getCID(i) + "  LAC=" + cLoc.getLAC(i));
                // CID and LAC are parsed as hexadecimal; for example, "1A2B" becomes 6699. A value
                // that fails to parse leaves its key out of that tower's object instead of
                // aborting the whole request.
                try{ cellTower.put("cellId", Integer.parseInt(cLoc.getCID(i), 16)); } catch (Exception e){  }
                try{ cellTower.put("locationAreaCode", Integer.parseInt(cLoc.getLAC(i), 16)); } catch (Exception e){  }
                cellTower.put("mobileCountryCode", cLoc.getMCC());
                cellTower.put("mobileNetworkCode", cLoc.getMNC());
                cellTowers.put(cellTower);
            }
            mainJSON.put("cellTowers", cellTowers);
            String json = mainJSON.toString();

            // 4. set json to StringEntity
            StringEntity se = new StringEntity(json);

            // 5. set httpPost Entity
            httpPost.setEntity(se);

            // 6. Set some headers to inform server about the type of the content
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // 7. Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // 8. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // 9. convert inputstream to JSONObject
            if(inputStream != null)
                result = convertInputStreamToJsonObj(inputStream);

        } catch (Exception e) {
            Log.d(LOG_TAG, "error catch");
        }

        // 10. return result
        return result;
    }

    /**
     * Reads the whole stream into one string and tries to reduce it to "lng-lat" from its location
     * object; for example, lng 37.6 and lat 55.7 give "37.6-55.7". When JSON parsing fails, the
     * raw text is returned.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();

        try {
            JSONObject input = new JSONObject(result);
            String coords = "";
            JSONObject location = input.getJSONObject("location");
            coords = location.get("lng")+"-"+location.get("lat");
            result = coords;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the "location" object of the reply, or null when the text is not JSON or has no such
     * key, which onPostExecute reports as a failed lookup.
     */
    private static JSONObject convertInputStreamToJsonObj(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        JSONObject jresult = null;
        JSONObject location;
        try {
            JSONObject input = new JSONObject(result);
            location = input.getJSONObject("location");
            jresult = location;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jresult;
    }

    /**
     * Parses the SMS and does the network POST off the main thread, then acts on the result on the
     * main thread. A parse failure is turned into a JSON object with an "error" key, so
     * onPostExecute can tell it apart from a null network result.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... par) {
            String url = par[0];
            JSONObject result = null;
            CellLocation cl = new CellLocation(par[1]);

            if(!cl.isCorrect()){
                try {
                    result = new JSONObject();
                    result.put("error", "Не смог правильно разобрать СМС");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                return result;
            }

            return POST(url, cl);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(result == null){
                Toast.makeText(getApplicationContext(), "Не получилось забрать координаты у Google",
                        Toast.LENGTH_LONG).show();
                return;
            }

            if(result.has("error")){
                Toast.makeText(getApplicationContext(), result.optString("error", "Случилась непонятная ошибка"),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // An invalid or out-of-range spinner position only shows a toast; the map is still
            // opened, with the name "NONE".
            String name = "NONE";
            int positionSpinnerAuto = autoPickerSpinner.getSelectedItemPosition();
            if(!personalSettingsList.isEmpty() &&
                        positionSpinnerAuto != AdapterView.INVALID_POSITION &&
                            positionSpinnerAuto < personalSettingsList.size()) {
                name = personalSettingsList.get(positionSpinnerAuto).getAutoName();
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_auto_not_checked,
                            Toast.LENGTH_LONG).show();
            }
            try {

                String lng = result.getString("lng");
                String lat = result.getString("lat");
                // Empty coordinates end the handler silently, without opening the map or showing a
                // message.
                if(lat.length() == 0 || lng.length() == 0) return;
                Intent intent = new Intent(ActivityQuery.this, ActivityMap.class);
                intent.putExtra("name", name);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                startActivity(intent);

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Google прислал неправильные координаты",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports true only when there is an active network that is currently connected; a null
     * NetworkInfo means no network at all.
     */
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    View.OnClickListener activitySettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ActivityQuery.this, ActivitySettings.class);
            // The car index is passed as a String extra, so the receiving screen must parse it
            // back into a number.
            intent.putExtra("firstSelectedPosition", autoPositionInt + "");
            startActivity(intent);
        }
    };

    View.OnClickListener resetErrors = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SmsSender sender = new SmsSender(ActivityQuery.this);
            // Sends the fault-code reset command to the currently selected car.
            sender.send(personalSettingsList.get(autoPositionInt), "AF del*");
        }
    };

    /**
     * Installed when the follow-up button is hidden, so a click on it does nothing.
     */
    View.OnClickListener emptyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    /**
     * Returns the full name of the first day code found, checking Monday through Sunday in that
     * order, or an empty string when none is present.
     */
    private String getDay(String dDay){
        String day = "";
        if(dDay.indexOf("MO") >= 0)
            day = "Понедельник";
        else if(dDay.indexOf("TU") >= 0)
            day = "Вторник";
        else if(dDay.indexOf("WE") >= 0)
            day = "Среда";
        else if(dDay.indexOf("TH") >= 0)
            day = "Четверг";
        else if(dDay.indexOf("FR") >= 0)
            day = "Пятница";
        else if(dDay.indexOf("SA") >= 0)
            day = "Суббота";
        else if(dDay.indexOf("SU") >= 0)
            day = "Воскресенье";
        return day;
    }

    /**
     * Applies a reply pushed by broadcast: it updates both indices, moves both spinners and
     * renders the reply text. A missing or non-numeric index extra keeps the previous value,
     * because the parse exception is swallowed.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String positionNumber = intent.getStringExtra(PARAM_TITLE);
            String queryTypeNumber = intent.getStringExtra(PARAM_QUERY_TYPE);
            String body = intent.getStringExtra(PARAM_SMS_BODY);

            try{
                autoPositionInt = Integer.parseInt(positionNumber);
            } catch (Exception e){
            }

            try{
                queryPositionInt = Integer.parseInt(queryTypeNumber);
            } catch (Exception e){
            }

            // Changing the selections can lead to setUpView through the spinner listeners, and
            // setUpView hides the follow-up button. The delayed showSecondButton call below sets
            // the button state again one second later.
            autoPickerSpinner.setSelection(autoPositionInt);
            queryTypeSpinner.setSelection(queryPositionInt);
            requestView.setText(formatRequestText(body, autoPositionInt, queryPositionInt));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSecondButton(queryPositionInt);
                }
            },1000);
        }
    };
}
