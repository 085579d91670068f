/*
 * Information screen whose only setup is the toolbar. It installs the toolbar as the action bar,
 * sets a fixed title, colour and logo, and wires the back label to onBackPressed, which returns to
 * the previous screen. It then applies the app font to the whole view tree.
 */
package ru.solnovik.easystarttext.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.utils.DevUtils;

public class ActivityUserInformation extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);
        initialization();
    }

    private void initialization() {
        // Начало работы Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This title view also serves as the starting point for the font override at the end,
        // through its root view, which is the window's top-level view.
        TextView textTitle = (TextView) toolbar.findViewById(R.id.text_title);
        textTitle.setText("Информация пользователя");
        textTitle.setTextColor(getResources().getColor(R.color.blue));

        ImageView logo = (ImageView) toolbar.findViewById(R.id.logo_image);
        logo.setImageResource(R.drawable.icon_user_info);

        TextView backPress = (TextView) toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Конец Toolbar

        DevUtils.overrideFonts(this, textTitle.getRootView());
    }
}
