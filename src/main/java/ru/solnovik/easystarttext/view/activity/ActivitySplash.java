/*
 * Chooses the screen that follows the launch screen. On the first creation in the process, it
 * waits SPLASH_DISPLAY_LENGTH (2000 ms) through a Handler before routing; any later creation
 * routes at once. Routing asks isFirstStart, which reads the personal_settings table: true opens
 * the settings screen, false opens the home page. The splash finishes itself either way. The
 * static splashLoaded flag is shared by all instances, and onDestroy removes the pending callback
 * so a destroyed instance never navigates.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.R;

public class ActivitySplash extends AppCompatActivity {
    private static final String LOG_TAG = "EasyStartText+";

    private final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Static, so it lasts as long as the process and outlives any single activity instance; it is
     * set right after the delayed post, so a recreated splash takes the immediate path.
     */
    private static boolean splashLoaded;
    private final Handler handler = new Handler();
    DatBaz dbHelper;

    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);

        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        dbHelper = new DatBaz(this);

        if( !splashLoaded ){
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    if( isFirstStart() ) {
                        Intent intent = new Intent(ActivitySplash.this,
                                ActivitySettings.class);
                        // CLEAR_TOP removes any activities above the target if it is already in
                        // the task; together with finish this keeps the splash out of the back
                        // stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(ActivitySplash.this,
                                ActivityHomePage.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            }, SPLASH_DISPLAY_LENGTH);
            splashLoaded = true;

        } else if( isFirstStart() ) {
            startActivity( new Intent(ActivitySplash.this,
                  ActivitySettings.class) );
            this.finish();
        } else {
            Intent intent = new Intent(ActivitySplash.this,
                    ActivityHomePage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        // экран, созданный заново (поворот), переходит дальше сам
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Scans personal_settings and returns false as soon as any row has status "on" or
     * "setupUserPhone"; otherwise it returns true only if the table has at least one row. Example:
     * two rows with "off" give true; rows "off" and "on" give false; an empty table gives false,
     * so the home page is chosen. The finally block closes the cursor and the database even on the
     * early return.
     */
    private boolean isFirstStart() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("personal_settings", null, null, null,
                null, null, null);
        try {
            int size = cursor.getCount();
            if( cursor.moveToFirst() ){
                do{
                    if( cursor.getString(cursor.getColumnIndex("status"))
                            .equals("on") ||
                            cursor.getString(cursor.getColumnIndex
                                    ("status")).equals("setupUserPhone")){
                        return false;
                    }
                } while(cursor.moveToNext());
            }
            return size >= 1;
        } finally {
            cursor.close();
            db.close();
        }
    }
}
