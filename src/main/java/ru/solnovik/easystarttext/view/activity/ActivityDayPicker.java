/*
 * Shows a toolbar titled from the launching intent and a list of days built from its "days" extra,
 * lets the user toggle each day by tapping it, and on OK returns the picked days to the caller.
 * initToolbar stores the "days" extra, which setList later hands to DayUtils.createDayList, so
 * onCreate has to run initialization before setList. The dayList field is the same list that the
 * adapter shows, the click listener changes and getReplyString reads, so the reply reflects
 * exactly the toggles made on screen.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.solnovik.easystarttext.Day;
import ru.solnovik.easystarttext.DayAdapter;
import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.utils.DayUtils;
import ru.solnovik.easystarttext.utils.DevUtils;

public class ActivityDayPicker extends AppCompatActivity {

    private final static String LOG_TAG = "EasyStartText+";

    ListView listView;
    DayAdapter dayAdapter;
    List<Day> dayList;
    Toolbar toolbar;
    String days;

    /**
     * Activity creation, builds the day list
     *
     * @param savedInstanceState - bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_days_of_week);
        initialization();
        setList();
    }

    /**
     * Toolbar and list view initialization
     */
    private void initialization() {
        initToolbar();
        listView = findViewById(R.id.list_view);
        DevUtils.overrideFonts(this, listView.getRootView());
    }

    /**
     * Init toolbar
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Kept in a field for setList; this read is why initToolbar must run before the list is
        // built.
        days = intent.getStringExtra("days");
        TextView textView = toolbar.findViewById(R.id.text_title);
        textView.setText(intent.getStringExtra("activityName"));
        textView.setTextColor(getResources().getColor(R.color.blue));

        ImageView imageView = toolbar.findViewById(R.id.logo_image);
        imageView.setImageResource(R.drawable.icon_timer);

        TextView back = toolbar.findViewById(R.id.back_press);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts like the system back key, finishing without setResult, so the caller
                // receives RESULT_CANCELED and no reply.
                onBackPressed();
            }
        });
    }

    /**
     * Set list view and add click listener
     */
    private void setList() {
        dayList = DayUtils.createDayList(days);
        dayAdapter = new DayAdapter(this, dayList);
        listView.setAdapter(dayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes dayList directly because the adapter was built from this same
                // list; notifyDataSetChanged below redraws rows so the new picked state shows.
                if (dayList.get(position).isPicked()) {
                    dayList.get(position).setPicked(false);
                } else {
                    dayList.get(position).setPicked(true);
                }
                dayAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Gets reply string and sends it to the calling activity
     *
     * @param view view
     */
    public void onClickOk(View view) {
        Intent intent = new Intent();
        intent.putExtra("reply", getReplyString());
        // Delivered to the calling activity's onActivityResult along with the "reply" extra.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Creates a responding string from day list
     *
     * @return comma-separated short names of the picked days
     */
    @NonNull
    private String getReplyString() {
        StringBuilder builder = new StringBuilder();
        // Count decides whether a comma goes before the name, so there is no leading or trailing
        // separator. With the first and third of three days picked the result is "first,third";
        // with none picked it is an empty string.
        int count = 0;
        for (int i = 0; i < dayList.size(); i++) {
            if (dayList.get(i).isPicked()) {
                if (count == 0) {
                    builder.append(dayList.get(i).getShortName());
                } else {
                    builder.append(",");
                    builder.append(dayList.get(i).getShortName());
                }
                count++;
            }
        }
        return builder.toString();
    }
}
