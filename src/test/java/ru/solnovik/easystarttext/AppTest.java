package ru.solnovik.easystarttext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivitySplash;

// The app under Robolectric: the launcher, the screens it opens, and the module's SMS both ways.
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected static final String MODULE = "+79161234567";
    protected static final String OWNER = "+79031234567";
    protected Application app;
    protected ActivityController<? extends Activity> screen;
    private final List<Notification> seenNotifications = new ArrayList<>();

    @Before
    public void freshApp() {
        // Static state would otherwise carry over from the previous test; clearing it makes each
        // test start as a fresh install.
        ReflectionHelpers.setStaticField(LocalContext.class, "instance", null);
        // Lets the splash screen run as it does on a first launch.
        ReflectionHelpers.setStaticField(ActivitySplash.class, "splashLoaded", false);
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen exists, because BaseActivity records the grant in onCreate; a
        // test that denies must do so before launching.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
    }

    // What the launcher does: the app's launch intent, its activity created, resumed and shown.
    protected Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
        // Three seconds of looper time let the splash start its next screen before next() looks
        // for it.
        idle(Duration.ofSeconds(3));
        return next(splash);
    }

    // The screen that the activity started last, opened as Android would open it.
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Null when nothing was started; callers that may get nothing should peek first.
        if (intent == null) return null;
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return open(type, intent).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so leave() and recreate() act on the screen opened last.
        screen = controller;
        idle();
        return controller;
    }

    // The user leaves the screen that is open (the Home key): no screen of the app listens any more.
    protected void leave() {
        screen.pause().stop();
        idle();
    }

    // What a user taps: the view that shows this text, or the clickable view that holds it.
    protected void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Exact text match, no trimming; the first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Registers a vehicle's module from a fresh install, as a user does on the Settings screen;
    // the module answers; the user sets it up and comes to the Home page.
    protected ActivityHomePage register(String name, String heater, String module, String owner, String balance) {
        ActivitySettings settings = (ActivitySettings) launch();
        type(settings, R.id.auto_name, name);
        // Only Airtronic needs a tap; Hydronic is left as the form shows it.
        if (HeaterPiker.AIRTRONIC.equals(heater)) settings.findViewById(R.id.button_airtronic).performClick();
        type(settings, R.id.easy_start_text_phone, module);
        type(settings, R.id.phone_number, owner);
        type(settings, R.id.request_balance, balance);
        click(settings, "Отправить номер");
        // The module echoes the owner's number without '+': "+79031234567" gives
        // "MP/ok/79031234567".
        receiveSms(module, "MP/ok/" + owner.substring(1));
        settings.findViewById(R.id.button_setup).performClick();
        ActivityHomePage home = next(settings);
        // Drains the SMS sent by setup, so a test's first sentSms() sees only its own.
        sentSms();
        return home;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    // A user's turn of a picker's wheel (setValue alone does not tell its listener).
    protected static void pick(NumberPicker picker, int value) {
        // setValueInternal is a private NumberPicker method; the true argument makes it notify the
        // value listener.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    // Beside "Нива" (Hydronic), vehicle 2 registered from Settings; the app started again from its launcher.
    protected ActivityHomePage registerTwo(String name, String heater, String module, String owner) {
        ActivitySettings settings = fromMenu("Настройки");
        ((Spinner) settings.findViewById(R.id.auto_picker_spinner)).setSelection(1);
        type(settings, R.id.auto_name, name);
        settings.findViewById(HeaterPiker.AIRTRONIC.equals(heater) ? R.id.button_airtronic : R.id.button_hydronic).performClick();
        type(settings, R.id.easy_start_text_phone, module);
        type(settings, R.id.phone_number, owner);
        click(settings, "Отправить номер");
        receiveSms(module, "MP/ok/" + owner.substring(1));
        settings.findViewById(R.id.button_setup).performClick();
        sentSms();
        return (ActivityHomePage) launch();
    }

    // A Hydronic vehicle "Нива" registered; from its Home page the menu opens the screen of this button.
    protected <T extends Activity> T fromMenu(String button) {
        return fromMenu(register("Нива", HeaterPiker.HYDRONIC, MODULE, OWNER, "100"), button);
    }

    // From a Home page, the menu opens the screen of this button.
    protected <T extends Activity> T fromMenu(ActivityHomePage home, String button) {
        home.findViewById(R.id.back_press).performClick();
        Activity menu = next(home);
        click(menu, button);
        return next(menu);
    }

    // The SMS the app has sent since the last look, "<to>: <text>", or null.
    protected String sentSms() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        // Only the last SMS is kept: if two are sent between looks, the earlier one is lost.
        sms.clearLastSentTextMessageParams();
        return params == null ? null : params.getDestinationAddress() + ": " + params.getText();
    }

    // The module's reply, as the phone hands it on: an SMS_RECEIVED broadcast with a GSM deliver PDU in UCS-2
    // for each of its parts (a long reply comes in several).
    protected void receiveSms(String from, String... parts) {
        String digits = from.replace("+", "");
        Object[] pdus = new Object[parts.length];
        for (int part = 0; part < parts.length; part++) {
            byte[] body = parts[part].getBytes(StandardCharsets.UTF_16BE);
            // Four header octets, address semi-octets, ten more (PID, DCS, seven timestamp octets,
            // UDL), then the body: "+79161234567" has 11 digits, giving 6 address octets; "Error
            // 10" is 16 body octets, 4 + 6 + 10 + 16 = 36.
            byte[] pdu = new byte[4 + (digits.length() + 1) / 2 + 10 + body.length];
            int i = 0;
            pdu[i++] = 0x00;
            pdu[i++] = 0x04;
            // The address length counts digits, not octets.
            pdu[i++] = (byte) digits.length();
            pdu[i++] = (byte) 0x91;
            for (int d = 0; d < digits.length(); d += 2) {
                int low = digits.charAt(d) - '0';
                // Digits are swapped in pairs ("79" becomes 0x97), and an odd final digit is
                // padded with 0xF in the high nibble.
                int high = d + 1 < digits.length() ? digits.charAt(d + 1) - '0' : 0xF;
                pdu[i++] = (byte) (high << 4 | low);
            }
            pdu[i++] = 0x00;
            // Data coding 0x08 marks the body as UCS-2, matching UTF_16BE above.
            pdu[i++] = 0x08;
            // A fixed seven-octet service-centre timestamp.
            for (byte b : new byte[]{0x62, 0x01, 0x01, 0x21, 0x43, 0x00, 0x00}) pdu[i++] = b;
            // For UCS-2 the length counts octets, two per character; the byte cast keeps only the
            // low 8 bits, so a part of 128 characters wraps to 0.
            pdu[i++] = (byte) body.length;
            System.arraycopy(body, 0, pdu, i, body.length);
            pdus[part] = pdu;
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        // "3gpp" makes the platform parse the PDUs as GSM.
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        idle();
    }

    // What SmsListener hands an open screen reaches this app alone: each broadcast of the action names
    // the app's package, and the screen's receiver of it is not exported.
    protected void assertOnlyTheAppHears(String action) {
        int sent = 0, heard = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (!action.equals(intent.getAction())) continue;
            assertEquals(app.getPackageName(), intent.getPackage());
            sent++;
        }
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (!receiver.getIntentFilter().hasAction(action)) continue;
            assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
            heard++;
        }
        // Both counts must be above zero, so the check cannot pass when nothing was broadcast or
        // registered.
        assertTrue(sent > 0 && heard > 0);
    }

    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // The notification the app has posted last: the one that is new since the last look.
    protected Notification lastNotification() {
        List<Notification> posted = notifications();
        // Notifications already returned are removed; exactly one new one must remain.
        posted.removeAll(seenNotifications);
        assertEquals(1, posted.size());
        seenNotifications.addAll(posted);
        return posted.get(0);
    }

    // What tapping a notification opens: the last intent of its stack.
    protected static Intent opens(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last intent is the screen shown on top; earlier ones form the back stack beneath it.
        return intents[intents.length - 1];
    }

    // One column of the rows of a table, in _ID order, where a condition holds.
    protected List<String> column(String table, String column, String where) {
        SQLiteDatabase db = new DatBaz(app).getReadableDatabase();
        // Ordered by _ID so results can be compared with lists; a null where returns every row.
        Cursor cursor = db.query(table, new String[]{column}, where, null, null, null, "_ID");
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(0));
        cursor.close();
        db.close();
        return values;
    }
}
