/*
 * Drives the timers list, a timer's settings screen and the day picker the way a user would, then
 * checks both the timer_hydronic rows and what the screens show. Switching a timer sends an SMS to
 * MODULE, and a reply from MODULE sets the stored status. In the foreground a reply shows a toast;
 * after leave() it posts a notification with different wording. setUpTimer1 and pickDays save the
 * inherited screen controller before another screen opens and assign it back afterwards, so later
 * steps act on the screen that is in front again.
 */
package ru.solnovik.easystarttext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.solnovik.easystarttext.view.activity.ActivityDayPicker;
import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivityTimerList;
import ru.solnovik.easystarttext.view.activity.ActivityTimerSettings;

// The timers list, a timer's settings and the day picker, and the timer replies in the background.
public class TimerTest extends AppTest {

    private ActivityTimerList timerList() {
        return fromMenu("Таймер");
    }

    // Timer 1: 07:30 on Monday, Wednesday and Friday for 20 minutes, saved from its settings screen.
    private void setUpTimer1(ActivityTimerList list) {
        // Kept so that screen can be set back to the list once the settings finish.
        ActivityController<? extends Activity> listScreen = screen;
        click(list, "Таймер 1");
        ActivityTimerSettings settings = next(list);
        pick((NumberPicker) settings.findViewById(R.id.hours_picker), 7);
        pick((NumberPicker) settings.findViewById(R.id.minutes_picker), 30);
        // Day positions 0, 2 and 4 of the picker's list come back as the codes MO,WE,FR.
        assertEquals("MO,WE,FR", pickDays(settings, 0, 2, 4));
        // time_picker holds the work time in minutes, stored as work_time.
        pick((NumberPicker) settings.findViewById(R.id.time_picker), 20);
        click(settings, "Сохранить");
        assertTrue(settings.isFinishing());
        // Pausing and resuming the list makes it show the saved row; dayRangesOfTheList relies on
        // the same step after writing the table directly.
        screen = listScreen.pause().resume();
        idle();
    }

    // "Дни недели": the day picker opens over the timer's settings; the user ticks these days, leaves the app
    // for a moment and comes back, and "ОК" hands the picked days back to the settings, which resume.
    private String pickDays(ActivityTimerSettings settings, int... days) {
        ActivityController<? extends Activity> settingsScreen = screen;
        click(settings, "Дни недели");
        // The settings pause as the day picker comes in front of them.
        settingsScreen.pause();
        // This request intent is used twice: to open the picker, and to route the picker's result
        // back to the settings.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        ActivityDayPicker dayPicker = open(ActivityDayPicker.class, request.intent).get();
        assertTrue(dayPicker.findViewById(R.id.text_title) instanceof AppCompatTextView);
        ListView list = dayPicker.findViewById(R.id.list_view);
        // Clicks go by position, so 5 adds Saturday to days that are already ticked.
        for (int day : days) shadowOf(list).performItemClick(day);
        // screen now holds the picker's controller; the ticks must survive the pause and resume
        // for ОК to return them.
        screen.pause().resume();
        click(dayPicker, "ОК");
        Intent reply = shadowOf(dayPicker).getResultIntent();
        // Delivers the picker's result to the settings with RESULT_OK, as the platform would on
        // return.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, reply);
        screen = settingsScreen.resume();
        idle();
        // The "reply" extra holds the picked day codes joined by commas.
        return reply.getStringExtra("reply");
    }

    /**
     * Callers take element 0, the single value of row 1.
     */
    private List<String> timer1(String column) {
        return column("timer_hydronic", column, "_ID = 1");
    }

    @Test
    public void timerIsSetUpAndSwitchedByTheModule() {
        ActivityTimerList list = timerList();
        setUpTimer1(list);
        // Stored forms: the time with a dot, the day codes, the minutes as text, work_type "0",
        // and "off" until the switch is used.
        assertEquals(Arrays.asList("07.30", "MO,WE,FR", "20", "0", "off"),
                Arrays.asList(timer1("start_time").get(0), timer1("days").get(0), timer1("work_time").get(0),
                        timer1("work_type").get(0), timer1("status").get(0)));
        // The list shows the same time with a colon, and the days as short Russian names.
        assertEquals("07:30", text(list, R.id.timer_start_time1));
        assertEquals("Пн, Ср, Пт", text(list, R.id.timer_days1));

        CompoundButton switch1 = list.findViewById(R.id.status_switcher1);
        switch1.performClick();
        // Switching on sends the timer, "on", the days, the time and the minutes, ending in "*".
        assertEquals(MODULE + ": T1/on/MO,WE,FR/07.30/20/*", sentSms());
        // The status turns "on" as soon as the SMS is sent, before any reply.
        assertEquals("on", timer1("status").get(0));
        // One start per picked day, joined by "|": three for MO,WE,FR.
        assertEquals(3, timer1("start_times").get(0).split("\\|").length);
        // A waiting dialog stays open until the module's echo of the command arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        receiveSms(MODULE, "T1/on/MO,WE,FR/07.30/20");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Таймер T1 успешно включен", ShadowToast.getTextOfLatestToast());
        assertOnlyTheAppHears(ActivityTimerList.BROADCAST_ACTION);

        switch1.performClick();
        // Switching off sends only the timer and "off".
        assertEquals(MODULE + ": T1/off", sentSms());
        receiveSms(MODULE, "T1/off");
        assertEquals("Таймер T1 успешно отключен", ShadowToast.getTextOfLatestToast());
        assertEquals("off", timer1("status").get(0));

        switch1.performClick();
        // The sent message is read without being checked; only the error reply matters here.
        sentSms();
        receiveSms(MODULE, "T1/error");
        assertEquals("Таймер T1 - ошибка в работе", ShadowToast.getTextOfLatestToast());
        // The error reply sets the status that the switch had turned "on" back to "off".
        assertEquals("off", timer1("status").get(0));
    }

    @Test
    public void timerRepliesInBackgroundChangeTheRowAndNotify() {
        ActivityTimerList list = timerList();
        setUpTimer1(list);
        leave();
        // With the app left, the reply still updates the row.
        receiveSms(MODULE, "T1/on/MO,WE,FR/07.30/20");
        assertEquals("on", timer1("status").get(0));
        // The notification names the timer "1", where the toast says "T1".
        assertEquals("Таймер 1 включен", lastNotification().extras.getString(Notification.EXTRA_TEXT));
        receiveSms(MODULE, "T1/error");
        assertEquals("off", timer1("status").get(0));
        assertEquals("Таймер 1 - ошибка установки", lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void changingATimerThatIsOnAsksFirst() {
        ActivityTimerList list = timerList();
        setUpTimer1(list);
        ((CompoundButton) list.findViewById(R.id.status_switcher1)).performClick();
        click(list, "Таймер 1");
        ActivityTimerSettings settings = next(list);
        // The settings open with the saved hour 7 and work time 20.
        assertEquals(7, ((NumberPicker) settings.findViewById(R.id.hours_picker)).getValue());
        assertEquals(20, ((NumberPicker) settings.findViewById(R.id.time_picker)).getValue());

        pick((NumberPicker) settings.findViewById(R.id.time_picker), 25);
        pick((NumberPicker) settings.findViewById(R.id.hours_picker), 8);
        // The picker starts from the saved MO,WE,FR, so ticking position 5 yields "MO,WE,FR,SA".
        assertEquals("MO,WE,FR,SA", pickDays(settings, 5));
        // Values picked before opening the day picker still stand after it returns.
        assertEquals(8, ((NumberPicker) settings.findViewById(R.id.hours_picker)).getValue());
        assertEquals(25, ((NumberPicker) settings.findViewById(R.id.time_picker)).getValue());
        click(settings, "Сохранить");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button cancel = ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE);
        assertEquals("Отмена", cancel.getText().toString());
        // Cancelling the confirmation leaves the stored row untouched: 20 minutes, still "on".
        cancel.performClick();
        idle();
        assertEquals("20", timer1("work_time").get(0));
        assertEquals("on", timer1("status").get(0));
    }

    // Turned, a timer's settings show one work-time picker: the one whose value is saved.
    @Test
    public void timerSettingsTurnedShowOnePicker() {
        ActivityTimerList list = timerList();
        click(list, "Таймер 1");
        next(list);
        // recreate rebuilds the settings as a configuration change would. The container must then
        // hold one fragment, not a duplicate.
        ActivityTimerSettings settings = (ActivityTimerSettings) screen.recreate().get();
        idle();
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.fragment)).getChildCount());
    }

    // The list joins the picked days into ranges of consecutive days.
    @Test
    public void dayRangesOfTheList() {
        ActivityTimerList list = timerList();
        // Rows 1 to 3 are written straight into the table, bypassing the screens.
        SQLiteDatabase db = new DatBaz(app).getWritableDatabase();
        // Worked cases: MO,TU,WE,FR gives "Пн-Ср, Пт", with three consecutive days joined and
        // Friday left alone; SA,SU gives "Сб-Вс"; all seven give "Пн-Вс".
        String[] days = {"MO,TU,WE,FR", "SA,SU", "MO,TU,WE,TH,FR,SA,SU"};
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("days", days[i]);
            values.put("status", "off");
            db.update("timer_hydronic", values, "_ID = ?", new String[]{"" + (i + 1)});
        }
        db.close();
        // The list shows the new rows only after it resumes.
        screen.pause().resume();
        idle();
        assertEquals("Пн-Ср, Пт", text(list, R.id.timer_days1));
        assertEquals("Сб-Вс", text(list, R.id.timer_days2));
        assertEquals("Пн-Вс", text(list, R.id.timer_days3));
    }

    // Switched on, a timer stores its next start on each picked day: within a week, at its time.
    @Test
    public void startTimesAreTheNextStartOnEachPickedDay() {
        ActivityTimerList list = timerList();
        setUpTimer1(list);
        ((CompoundButton) list.findViewById(R.id.status_switcher1)).performClick();
        // Taken after switching on; each start must fall after it and within 7 × 86,400,000 ms,
        // one week.
        long now = System.currentTimeMillis();
        List<Integer> startDays = new ArrayList<>();
        // Each entry is a time in epoch milliseconds, written as decimal text.
        for (String time : timer1("start_times").get(0).split("\\|")) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(Long.parseLong(time));
            assertTrue(start.getTime() + " is past", start.getTimeInMillis() > now);
            assertTrue(start.getTime() + " is over a week ahead", start.getTimeInMillis() <= now + 7 * 86400000L);
            assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, start.get(Calendar.MINUTE));
            startDays.add(start.get(Calendar.DAY_OF_WEEK));
        }
        // Sorting makes the order of the stored starts irrelevant; Calendar's MONDAY, WEDNESDAY
        // and FRIDAY are 2, 4 and 6.
        Collections.sort(startDays);
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY), startDays);

        ActivityHomePage home = (ActivityHomePage) launch();
        // With timer 1 on, the home page shows t1 and keeps t2 invisible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.t1).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.t2).getVisibility());
    }

    // The same where the week starts on Sunday.
    @Test
    @Config(qualifiers = "en-rUS")
    public void startTimesWhereTheWeekStartsOnSunday() {
        // Under en-rUS the default Calendar week starts on Sunday, so the stored starts must not
        // depend on the first day of the week.
        startTimesAreTheNextStartOnEachPickedDay();
    }

    // "Нива" is being registered anew when a timer reply comes: its notification opens a list with no vehicle.
    @Test
    public void timerListOfNoActiveVehicleOpens() {
        ActivitySettings settings = fromMenu("Настройки");
        type(settings, R.id.phone_number, "+79031234568");
        // The number is sent by SMS, which is read next and not checked.
        click(settings, "Отправить номер");
        sentSms();
        leave();
        receiveSms(MODULE, "T1/off");
        // The list is opened with the intent that the reply's notification carries.
        ActivityTimerList list = open(ActivityTimerList.class, opens(lastNotification())).get();
        // With no active vehicle, timer 1's name field is empty.
        assertEquals("", text(list, R.id.timer_name1));
    }
}
