/*
 * Opens the Service screen from the menu of a newly registered vehicle and checks the SMS that
 * each query sends. It feeds module replies back as received SMS to check how the screen formats
 * them and what its second button does. Location replies go through a geolocation server started
 * once for the class. They must end on a map screen with one marker, or on a toast when the cell
 * cannot be parsed or placed. A reply that arrives in the background must post a notification that
 * reopens the screen on its query.
 */
package ru.solnovik.easystarttext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.geolocation.GeolocationServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.solnovik.easystarttext.view.activity.ActivityMap;
import ru.solnovik.easystarttext.view.activity.ActivityQuery;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;

// The service queries, the vehicle's location on a map, and their replies in the background.
public class QueryTest extends AppTest {
    /**
     * Static, so the server starts once and is shared by every test of the class in this JVM.
     */
    private static Object geolocation;

    private ActivityQuery service() {
        return fromMenu("Сервис");
    }

    private void request(ActivityQuery service, int query) {
        ((Spinner) service.findViewById(R.id.query_type_picker_spinner)).setSelection(query);
        // The idle lets the spinner deliver its new selection before Запрос is tapped.
        idle();
        click(service, "Запрос");
    }

    // The module's reply while the service screen is open: the query it answers and what the screen shows.
    private String reply(ActivityQuery service, String sms, int query) {
        return reply(service, new String[]{sms}, query);
    }

    private String reply(ActivityQuery service, String[] parts, int query) {
        // The check below expects the screen to move its spinner to the query that the reply
        // answers, even when nothing was asked.
        receiveSms(MODULE, parts);
        // One second of looper time lets delayed work after the broadcast run before the screen is
        // read.
        idle(Duration.ofSeconds(1));
        assertEquals(query, ((Spinner) service.findViewById(R.id.query_type_picker_spinner)).getSelectedItemPosition());
        return text(service, R.id.request_view);
    }

    private static String secondButton(ActivityQuery service) {
        // Returns null when the second button is hidden, so a test can tell a missing button from
        // one with other text.
        return service.findViewById(R.id.second_button).getVisibility() == View.VISIBLE
                ? text(service, R.id.second_button_text) : null;
    }

    @Test
    public void eachQuerySendsItsSms() {
        ActivityQuery service = service();
        // The array index is the spinner position. The balance query ends with 100, the
        // request-balance value given at registration.
        String[] commands = {"09*", "T?", "/59#100*", "AF*", "DT?", "MP?", "?*"};
        for (int query = 0; query < commands.length; query++) {
            request(service, query);
            assertEquals(MODULE + ": " + commands[query], sentSms());
        }
    }

    @Test
    public void repliesShowFormattedOnTheServiceScreen() {
        ActivityQuery service = service();
        // A status reply becomes readable lines, for example 'T=+5 V=12.6' becomes the coolant
        // temperature and the battery voltage.
        assertEquals("Предпусковой подогреватель: включен\nТемпература охлаждающей жидкости, °C: +5 Аккумулятор, В: 12.6",
                reply(service, "ON T=+5 V=12.6", 0));
        // Three timer lines give one line per timer; MO,WE becomes ПН, СР, and the trailing 20 is
        // not shown.
        assertEquals("T1 - активирован, 07.30 ПН, СР\nT2 -  выключен\nT3 -  выключен\n",
                reply(service, "T1/on/MO,WE/07.30/20\nT2/off\nT3/off", 1));
        assertEquals("Баланс 150.25 р.", reply(service, "Баланс 150.25 р.", 2));

        assertEquals("AF: F1=12 F2=0", reply(service, "AF: F1=12 F2=0", 3));
        // After the AF reply the second button offers to clear fault codes, and tapping it sends
        // 'AF del*'.
        assertEquals("Сброс кодов неисправности", secondButton(service));
        service.findViewById(R.id.second_button).performClick();
        assertEquals(MODULE + ": AF del*", sentSms());

        request(service, 4);
        assertEquals("День недели: Среда\nВремя: 14.05", reply(service, "DT/ok/WE/14.05", 4));
        assertEquals("Установить время", secondButton(service));

        request(service, 5);
        // Drops the 'MP?' request from the record of sent SMS.
        sentSms();
        // The owner number comes back without its plus and is shown with it.
        assertEquals("+79031234567", reply(service, "MP/ok/79031234567", 5));
        assertEquals("Установить номер", secondButton(service));
        service.findViewById(R.id.second_button).performClick();
        Intent settings = shadowOf(service).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), settings.getComponent().getClassName());
        // 'Установить номер' opens Settings on vehicle position '0', passed as a string extra.
        assertEquals("0", settings.getStringExtra("firstSelectedPosition"));
        assertOnlyTheAppHears(ActivityQuery.BROADCAST_ACTION);
    }

    private static synchronized void startGeolocation() throws Exception {
        // The start is lazy and synchronized, so two callers cannot start two servers.
        if (geolocation == null) geolocation = GeolocationServer.start("stubs/towers.csv");
    }

    // "Показать на карте": the screen the app opens once the geolocation request has come back, or null.
    private ActivityMap showOnMap(ActivityQuery service) throws Exception {
        startGeolocation();
        assertEquals("Показать на карте", secondButton(service));
        // Reset so that only a toast from this tap ends the wait.
        ShadowToast.reset();
        service.findViewById(R.id.second_button).performClick();
        // Waits up to 100 passes of 50 ms, about five seconds. It leaves early on a toast, which
        // means no map, or once a new screen is waiting to start.
        for (int wait = 0; wait < 100 && ShadowToast.getLatestToast() == null; wait++) {
            // peek leaves the intent in place, so next() can take it and open the screen.
            Intent next = shadowOf(service).peekNextStartedActivity();
            if (next != null) return next(service);
            Thread.sleep(50);
            idle();
        }
        return null;
    }

    private static GoogleMap shownMap(ActivityMap map) {
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        return shown[0];
    }

    @Test
    public void locationReplyIsShownOnTheMap() throws Exception {
        ActivityQuery service = service();
        // a long reply comes in two parts
        assertEquals("MCC:250 MNC:01 LAC:1A2B CID:3F4E", reply(service, new String[]{"MCC:250 MNC:01 ", "LAC:1A2B CID:3F4E"}, 6));
        GoogleMap map = shownMap(showOnMap(service));
        List<MarkerOptions> markers = map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Нива", markers.get(0).getTitle());
        // These are the coordinates the stub tower data is expected to give for this cell. The
        // camera is centred on the marker at zoom 15.
        assertEquals(55.751244, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(37.618423, markers.get(0).getPosition().longitude, 1e-6);
        assertEquals(markers.get(0).getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15, map.getCameraPosition().zoom, 0);

        // Two LACs and two CIDs name two cells, and the marker goes to their midpoint: latitude
        // (55.751244 + 55.755826) / 2 = 55.753535.
        reply(service, "MCC:250 MNC:01 LAC:1A2B 1A2C CID:3F4E 3F4F", 6);
        MarkerOptions between = shownMap(showOnMap(service)).getMarkers().get(0);
        assertEquals((55.751244 + 55.755826) / 2, between.getPosition().latitude, 1e-6);
        assertEquals((37.618423 + 37.617300) / 2, between.getPosition().longitude, 1e-6);
    }

    @Test
    public void locationThatCannotBeFoundShowsNoMap() throws Exception {
        ActivityQuery service = service();
        // An empty MNC, and below a missing CID, fail parsing and show the parse-error toast.
        reply(service, "MCC:250 MNC: LAC:1A2B CID:3F4E", 6);
        assertNull(showOnMap(service));
        assertEquals("Не смог правильно разобрать СМС", ShadowToast.getTextOfLatestToast());
        reply(service, "MCC:250 MNC:01 LAC:1A2B", 6);
        assertNull(showOnMap(service));
        assertEquals("Не смог правильно разобрать СМС", ShadowToast.getTextOfLatestToast());

        // A well-formed reply for a cell the lookup cannot place shows the Google coordinates
        // toast instead.
        reply(service, "MCC:250 MNC:01 LAC:FFFF CID:FFFF", 6);
        assertNull(showOnMap(service));
        assertEquals("Не получилось забрать координаты у Google", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyInBackgroundOpensTheServiceScreenOnItsQuery() {
        service();
        leave();
        receiveSms(MODULE, "ON T=+5 V=12.6");
        Notification notification = lastNotification();
        assertEquals("Получен отчет состояния отопителя", notification.extras.getString(Notification.EXTRA_TEXT));
        // Opens the notification's last intent as Android would, so the screen must take its query
        // from that intent and stay open.
        ActivityQuery shown = open(ActivityQuery.class, opens(notification)).get();
        assertEquals(0, ((Spinner) shown.findViewById(R.id.query_type_picker_spinner)).getSelectedItemPosition());
        assertTrue(text(shown, R.id.request_view).startsWith("Предпусковой подогреватель: включен"));
        assertFalse(shown.isFinishing());
    }
}
