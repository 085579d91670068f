/*
 * Registers a module on the Settings screen of a fresh install and follows each path: the MP
 * request SMS, the module's reply with the screen open or in the background, and the date-and-time
 * setup. It also checks the database rows that record the vehicle, its status and its timers. Rows
 * are read through column, dialogs through ShadowDialog and toasts through ShadowToast. Other
 * tests cover input that must send nothing, a module number already used by another vehicle,
 * reopening Settings, and a send that waits for the SMS permissions.
 */
package ru.solnovik.easystarttext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;

// Registering a vehicle's module on the Settings screen, its settings, and the module's reply in the background.
public class RegistrationTest extends AppTest {

    /**
     * On a fresh install the launcher leads to Settings; this only fills the fields and sends
     * nothing.
     */
    private ActivitySettings fillSettings(String module, String owner) {
        ActivitySettings settings = (ActivitySettings) launch();
        type(settings, R.id.auto_name, "Нива");
        type(settings, R.id.easy_start_text_phone, module);
        type(settings, R.id.phone_number, owner);
        type(settings, R.id.request_balance, "100");
        return settings;
    }

    private static String dialogMessage() {
        // The latest dialog must still be showing. A ProgressDialog's message is read through its
        // shadow, and an alert's message from its message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (dialog instanceof ProgressDialog) return shadowOf((ProgressDialog) dialog).getMessage().toString();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void tapDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the negative button is used, and its label is checked before the tap.
        Button button = ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE);
        assertEquals(text, button.getText().toString());
        button.performClick();
        idle();
    }

    @Test
    public void moduleRepliesAndVehicleIsSetUp() {
        ActivitySettings settings = fillSettings(MODULE, OWNER);
        click(settings, "Отправить номер");
        // The request carries the owner number with its plus and ends with '*'.
        assertEquals(MODULE + ": MP/" + OWNER + "*", sentSms());
        // The status column has two rows: row 1 becomes 'registration' and the other stays empty.
        assertEquals(Arrays.asList("registration", ""), column("personal_settings", "status", null));
        // This is BaseActivity's progress dialog, which stays up until the reply comes.
        assertEquals("Ожидание ответа", dialogMessage());

        // The module answers with the owner's digits after MP/ok/, without the plus.
        receiveSms(MODULE, "MP/ok/79031234567");
        assertEquals("Номер зарегистрирован", ShadowToast.getTextOfLatestToast());
        // The reply closes the dialog, and the status moves on to 'setupUserPhone'.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertOnlyTheAppHears(ActivitySettings.BROADCAST_ACTION);
        assertEquals("setupUserPhone", column("personal_settings", "status", "_ID = 1").get(0));

        pick((NumberPicker) settings.findViewById(R.id.hours_picker), 7);
        pick((NumberPicker) settings.findViewById(R.id.minutes_picker), 5);
        settings.findViewById(R.id.button_setup).performClick();
        // Calendar counts Sunday as 1, so DAY_OF_WEEK - 1 indexes this array: Wednesday is 4,
        // which gives index 3, 'WE'.
        String today = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // Hours 7 and minutes 5 are sent zero-padded as '07.05'.
        assertEquals(MODULE + ": DT/" + today + "/07.05", sentSms());
        assertEquals("on", column("personal_settings", "status", "_ID = 1").get(0));
        ActivityHomePage home = next(settings);
        assertEquals("Нива", ((Spinner) home.findViewById(R.id.auto_picker_spinner)).getSelectedItem());
    }

    @Test
    public void replyInBackgroundRegistersAndNotifies() {
        ActivitySettings settings = fillSettings(MODULE, OWNER);
        click(settings, "Отправить номер");
        sentSms();
        // Pausing and stopping Settings leaves the reply to the background path.
        leave();
        receiveSms(MODULE, "MP/ok/79031234567");

        assertEquals("setupUserPhone", column("personal_settings", "status", "_ID = 1").get(0));
        // The background reply still writes the registration: three Hydronic timers, all disabled.
        // There are no Airtronic timers because the heater was left at Hydronic.
        assertEquals(Arrays.asList("Таймер 1", "Таймер 2", "Таймер 3"), column("timer_hydronic", "timer_name", null));
        assertEquals(Arrays.asList("disable", "disable", "disable"), column("timer_hydronic", "status", null));
        assertTrue(column("timer_airtronic", "_ID", null).isEmpty());

        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Нива", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens Settings on vehicle position '0'.
        Intent open = opens(notification);
        assertEquals(ActivitySettings.class.getName(), open.getComponent().getClassName());
        assertEquals("0", open.getStringExtra("firstSelectedPosition"));
    }

    @Test
    public void editedSettingsAreKept() {
        ActivitySettings settings = (ActivitySettings) launch();
        type(settings, R.id.auto_name, "Нива");
        type(settings, R.id.request_balance, "100");
        // Nothing is sent here; each edit must already be in row 1.
        pick((NumberPicker) settings.findViewById(R.id.auto_type_picker), 1);
        settings.findViewById(R.id.button_airtronic).performClick();

        assertEquals("Нива", column("personal_settings", "name", "_ID = 1").get(0));
        assertEquals("100", column("personal_settings", "request_balance", "_ID = 1").get(0));
        assertEquals("1", column("personal_settings", "auto_type", "_ID = 1").get(0));
        assertEquals("airtronic", column("personal_settings", "heater_type", "_ID = 1").get(0));
        // Choosing Airtronic creates its three timers, each named after the vehicle.
        assertEquals(Arrays.asList("Таймер 1", "Таймер 2", "Таймер 3"), column("timer_airtronic", "timer_name", null));
        assertEquals(Arrays.asList("Нива", "Нива", "Нива"), column("timer_airtronic", "auto_name", null));
    }

    @Test
    public void harmlessMistakesSendNothing() {
        // no owner phone
        ActivitySettings settings = fillSettings(MODULE, "");
        click(settings, "Отправить номер");
        // An empty field stops the send with this alert, and no SMS goes out.
        assertEquals("Заполните все поля ввода", dialogMessage());
        assertNull(sentSms());

        // a badly formed module number: the format warning first, then "Продолжить" lets it go
        type(settings, R.id.easy_start_text_phone, "12345");
        type(settings, R.id.phone_number, OWNER);
        click(settings, "Отправить номер");
        // A number in the wrong format gets a warning first, and nothing is sent.
        assertTrue(dialogMessage().startsWith("Формат ввода номера:"));
        assertNull(sentSms());
        // Продолжить is the negative button; after it, the next tap sends the same number without
        // a second warning.
        tapDialogButton("Продолжить");
        click(settings, "Отправить номер");
        assertEquals("12345: MP/" + OWNER + "*", sentSms());
    }

    @Test
    public void otherVehiclesModuleNumberIsRefused() {
        ActivitySettings settings = fromMenu("Настройки");
        ((Spinner) settings.findViewById(R.id.auto_picker_spinner)).setSelection(1);
        type(settings, R.id.auto_name, "Газель");
        type(settings, R.id.easy_start_text_phone, MODULE);
        type(settings, R.id.phone_number, OWNER);
        click(settings, "Отправить номер");
        // MODULE already belongs to Нива, so the second vehicle is refused it and no SMS goes out.
        assertEquals("Устройство с этим номером телефона зарегистрированно в другом аккаунте", dialogMessage());
        assertNull(sentSms());

        // no module phone at all
        type(settings, R.id.easy_start_text_phone, "");
        click(settings, "Отправить номер");
        assertEquals("Заполните все поля ввода", dialogMessage());
        assertNull(sentSms());
    }

    // Opening Settings again leaves an Airtronic vehicle Airtronic.
    @Test
    public void settingsReopenKeepAirtronic() {
        ActivityHomePage home = register("Газель", HeaterPiker.AIRTRONIC, "+79265550011", "+79857770022", "100");
        // Timer ids are taken before Settings is reopened; equal ids afterwards show the timers
        // were not dropped and made again.
        List<String> timers = column("timer_airtronic", "_ID", null);
        fromMenu(home, "Настройки");
        assertEquals("airtronic", column("personal_settings", "heater_type", "_ID = 1").get(0));
        assertEquals(timers, column("timer_airtronic", "_ID", null));
        // A new launch still uses Airtronic's temperature command.
        home = (ActivityHomePage) launch();
        pick((NumberPicker) home.findViewById(R.id.temperature_picker), 20);
        click(home, "Старт");
        assertEquals("+79265550011: 20*", sentSms());
    }

    // Vehicle 2 "Газель" registered beside "Нива"; Settings opened for it as "Установить номер" opens it.
    @Test
    public void settingsOpenOnVehicleTwoShowItsData() {
        registerTwo("Газель", HeaterPiker.AIRTRONIC, "+79265550033", "+79857770044");
        // The position is passed as a string extra, the same way the notification and 'Установить
        // номер' pass it.
        ActivitySettings settings = open(ActivitySettings.class, new Intent(app, ActivitySettings.class).putExtra("firstSelectedPosition", "1")).get();
        assertEquals("Газель", text(settings, R.id.auto_name));
        assertEquals("+79265550033", text(settings, R.id.easy_start_text_phone));
        type(settings, R.id.phone_number, "+79857770055");
        click(settings, "Отправить номер");
        // The new owner number goes to vehicle 2's module, not to MODULE.
        assertEquals("+79265550033: MP/+79857770055*", sentSms());
    }

    @Test
    public void smsWaitForThePermission() {
        // Denied before the screen exists, so BaseActivity's onCreate stores SMS as not granted.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        ActivitySettings settings = fillSettings(MODULE, OWNER);
        click(settings, "Отправить номер");
        // Sending asks for the permissions, SEND_SMS first, shows a toast and sends nothing.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Отправка СМС запрещена. Пожалуйста одобрите соответсвующее разрешение", ShadowToast.getTextOfLatestToast());
        assertNull(sentSms());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Code 1 matches BaseActivity's request. Its handler reads the real grants again, which is
        // why they are granted first, so the next send goes through.
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, new int[]{granted, granted});
        click(settings, "Отправить номер");
        assertEquals(MODULE + ": MP/" + OWNER + "*", sentSms());
    }
}
