/*
 * Main menu screen. After inflating the layout, it applies the app font to the whole window. Each
 * public onClick method takes a single View, the signature Android needs for handlers named in a
 * layout's onClick attribute. Each one starts its own screen on top of the menu without finishing
 * the menu.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.utils.DevUtils;

public class ActivityMenu extends AppCompatActivity {
    private static final String LOG_TAG = "EasyStartText+";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        initialization();
    }

    private void initialization() {
        // Passing the root of the window's decor view gives overrideFonts the whole view tree of
        // this screen.
        DevUtils.overrideFonts(this, getWindow().getDecorView().getRootView());
    }

    public void onClickHomePage(View v) {
        startActivity(new Intent(this, ActivityHomePage.class));
    }

    public void onClickTimer(View v) {
        startActivity(new Intent(this, ActivityTimerList.class));
    }

    public void onClickSettings(View v) {
        startActivity(new Intent(this, ActivitySettings.class));
    }

    public void onClickService(View v) {
        startActivity(new Intent(this, ActivityQuery.class));
    }

    public void onClickUserInformation(View v) {
        startActivity(new Intent(this, ActivityUserInformation.class));
    }
}
