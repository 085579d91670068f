/*
 * Registers a vehicle through the app's own screens, then taps Старт and Стоп on the Home page and
 * checks the SMS sent to the module, the start label's colour and the heater state in
 * LocalContext. A white label means a running heater in these checks. Other tests set the stored
 * state or timer rows directly, turn the screen, or switch between two vehicles, and check that
 * the page follows the chosen one.
 */
package ru.solnovik.easystarttext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Notification;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;

import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;

// Starting and stopping the heater from the Home page, and the heater's error reply.
public class HeaterTest extends AppTest {

    private static int startTextColor(ActivityHomePage home) {
        return ((TextView) home.findViewById(R.id.text_start)).getCurrentTextColor();
    }

    @Test
    public void hydronicStartsForItsMinutesAndStops() {
        ActivityHomePage home = register("Нива", HeaterPiker.HYDRONIC, MODULE, OWNER, "100");
        // With 30 minutes and work type 0 the command is the minutes then '*', here '30*'; work
        // type 1 ends it with '#', as the 45-minute start below gives '45#'.
        pick((NumberPicker) home.findViewById(R.id.time_picker), 30);
        pick((NumberPicker) home.findViewById(R.id.work_type_picker), 0);
        click(home, "Старт");
        assertEquals(MODULE + ": 30*", sentSms());
        assertEquals(Color.WHITE, startTextColor(home));
        assertEquals("on", LocalContext.getInstance(app).getHeater1State());

        // Stop sends '00*' whatever was picked, and the state goes back to off.
        click(home, "Стоп");
        assertEquals(MODULE + ": 00*", sentSms());
        assertNotEquals(Color.WHITE, startTextColor(home));
        assertEquals("off", LocalContext.getInstance(app).getHeater1State());

        pick((NumberPicker) home.findViewById(R.id.time_picker), 45);
        pick((NumberPicker) home.findViewById(R.id.work_type_picker), 1);
        click(home, "Старт");
        assertEquals(MODULE + ": 45#", sentSms());
    }

    @Test
    public void airtronicStartsAtItsTemperatureAndStops() {
        ActivityHomePage home = register("Газель", HeaterPiker.AIRTRONIC, MODULE, OWNER, "100");
        // Airtronic's command carries the picked temperature instead of minutes: 20 gives '20*'.
        pick((NumberPicker) home.findViewById(R.id.temperature_picker), 20);
        click(home, "Старт");
        assertEquals(MODULE + ": 20*", sentSms());
        click(home, "Стоп");
        assertEquals(MODULE + ": 00*", sentSms());
    }

    @Test
    public void moduleErrorShowsOnHomeOrAsNotification() {
        ActivityHomePage home = register("Нива", HeaterPiker.HYDRONIC, MODULE, OWNER, "100");
        assertEquals(View.GONE, home.findViewById(R.id.error_in_heater).getVisibility());
        // While Home is open, the reply shows the error mark and reaches the page by a broadcast
        // for this package to a non-exported receiver.
        receiveSms(MODULE, "Error 10");
        assertEquals(View.VISIBLE, home.findViewById(R.id.error_in_heater).getVisibility());
        assertOnlyTheAppHears(ActivityHomePage.BROADCAST_ACTION);

        // With the screen paused and stopped, the same reply becomes a notification instead.
        leave();
        receiveSms(MODULE, "Error 10");
        assertEquals("Ошибка в работе отопителя", lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    // Hydronic's start button stays on until the minutes it was started for are over.
    @Test
    public void hydronicOnStateEndsWithItsRunTime() {
        register("Нива", HeaterPiker.HYDRONIC, MODULE, OWNER, "100");
        LocalContext lContext = LocalContext.getInstance(app);
        // State and end time are set directly; the end time is epoch milliseconds as a string,
        // here now plus 600000, which is ten minutes.
        lContext.setHeater1State("on");
        lContext.setHeater1Time("" + (System.currentTimeMillis() + 10 * 60 * 1000));
        // launch() opens the app from the launcher again, so Home reads the stored state afresh.
        ActivityHomePage home = (ActivityHomePage) launch();
        assertEquals(Color.WHITE, startTextColor(home));
        assertEquals("on", lContext.getHeater1State());

        // An end time one second in the past turns the state to off on the next launch.
        lContext.setHeater1Time("" + (System.currentTimeMillis() - 1000));
        home = (ActivityHomePage) launch();
        assertNotEquals(Color.WHITE, startTextColor(home));
        assertEquals("off", lContext.getHeater1State());
    }

    // Made anew after the screen turns, the Home page still starts the heater.
    @Test
    public void startAfterTheScreenTurns() {
        register("Нива", HeaterPiker.HYDRONIC, MODULE, OWNER, "100");
        // screen holds the controller of the Home page that register opened; recreate builds a new
        // instance, as a configuration change does.
        ActivityHomePage home = (ActivityHomePage) screen.recreate().get();
        idle();
        click(home, "Старт");
        // No minutes were picked, so the default gives '30*'.
        assertEquals(MODULE + ": 30*", sentSms());
    }

    // Two Hydronic vehicles: the second one's start button shows its own state, not the first one's.
    @Test
    public void eachVehicleStartsFromItsOwnState() {
        // Index 0 is Нива on MODULE, and index 1 is the vehicle registered here.
        ActivityHomePage home = registerTwo("УАЗ", HeaterPiker.HYDRONIC, "+79265550033", "+79857770044");
        Spinner vehicles = home.findViewById(R.id.auto_picker_spinner);
        vehicles.setSelection(1);
        idle();
        click(home, "Старт");
        assertEquals("+79265550033: 30*", sentSms());
        click(home, "Стоп");
        assertEquals("+79265550033: 00*", sentSms());

        // Starting vehicle 0 must leave vehicle 1, stopped just before, off, so its label is not
        // white when it is chosen again.
        vehicles.setSelection(0);
        idle();
        click(home, "Старт");
        assertEquals(MODULE + ": 30*", sentSms());

        vehicles.setSelection(1);
        idle();
        assertNotEquals(Color.WHITE, startTextColor(home));
        click(home, "Старт");
        assertEquals("+79265550033: 30*", sentSms());
    }

    // The Home page's ten-second refresh shows the active timers of the vehicle that is chosen.
    @Test
    public void refreshShowsTheChosenVehiclesTimers() throws InterruptedException {
        ActivityHomePage home = registerTwo("Газель", HeaterPiker.AIRTRONIC, "+79265550033", "+79857770044");
        // A Hydronic timer is switched on directly while the chosen vehicle is the Airtronic one,
        // so that timer must not appear.
        SQLiteDatabase db = new DatBaz(app).getWritableDatabase();
        ContentValues on = new ContentValues();
        on.put("status", "on");
        db.update("timer_hydronic", on, "_ID = 1", null);
        db.close();
        ((Spinner) home.findViewById(R.id.auto_picker_spinner)).setSelection(1);
        idle();
        // The loop runs 11 seconds of wall-clock time, longer than one refresh. It idles the main
        // looper every 200 ms and checks t1 after each pass.
        for (long end = System.currentTimeMillis() + 11000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            idle();
            assertEquals(View.INVISIBLE, home.findViewById(R.id.t1).getVisibility());
        }
    }
}
