/*
 * Checks which screen the app opens from the launcher, and that the menu reaches each screen. With
 * nothing registered, the launch lands on settings. After register, it lands on the home page. The
 * menu test opens the menu from the home page's back_press view, clicks the five buttons in turn,
 * and checks the class and title view of each screen that opens.
 */
package ru.solnovik.easystarttext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.AppCompatTextView;

import org.junit.Test;

import ru.solnovik.easystarttext.view.activity.ActivityHomePage;
import ru.solnovik.easystarttext.view.activity.ActivityMenu;
import ru.solnovik.easystarttext.view.activity.ActivityQuery;
import ru.solnovik.easystarttext.view.activity.ActivitySettings;
import ru.solnovik.easystarttext.view.activity.ActivityTimerList;
import ru.solnovik.easystarttext.view.activity.ActivityUserInformation;

// The start from the launcher, and the menu.
public class StartTest extends AppTest {

    @Test
    public void freshInstallStartsOnSettings() {
        Activity screen = launch();
        // Prints the class and title of the screen that came up, so a failing check below still
        // shows where the launch landed.
        System.out.println("Экран: " + screen.getClass().getSimpleName() + " «" + text(screen, R.id.text_title) + "»");
        assertTrue(screen instanceof ActivitySettings);
        assertEquals("Настройки", text(screen, R.id.text_title));
    }

    @Test
    public void registeredVehicleStartsOnHomePage() {
        register("Нива", HeaterPiker.HYDRONIC, MODULE, OWNER, "100");
        Activity screen = launch();
        assertTrue(screen instanceof ActivityHomePage);
        assertEquals("Главная страница", text(screen, R.id.text_title));
    }

    @Test
    public void menuOpensEachScreen() {
        ActivityHomePage home = register("Нива", HeaterPiker.HYDRONIC, MODULE, OWNER, "100");
        home.findViewById(R.id.back_press).performClick();
        Activity menu = next(home);
        assertTrue(menu instanceof ActivityMenu);
        // The two arrays are parallel: buttons[i] must open screens[i], and the button text is
        // also the message of a failing check.
        String[] buttons = {"Главная страница", "Таймер", "Настройки", "Сервис", "Информация пользователя"};
        Class<?>[] screens = {ActivityHomePage.class, ActivityTimerList.class, ActivitySettings.class,
                ActivityQuery.class, ActivityUserInformation.class};
        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            Activity screen = next(menu);
            assertEquals(buttons[i], screens[i], screen.getClass());
            assertTrue(buttons[i], screen.findViewById(R.id.text_title) instanceof AppCompatTextView);
        }
        // Here screen is the inherited controller field, not the loop's local. Its activity must
        // be the last one opened, the user information screen.
        assertEquals("Информация пользователя", text(screen.get(), R.id.text_title));
    }
}
