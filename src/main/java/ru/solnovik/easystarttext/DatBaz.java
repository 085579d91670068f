/*
 * Creates the app's SQLite database "myDB" at version 2. onCreate runs only when no database
 * exists yet on the device. It builds a settings table with two seeded profile rows, two timer
 * tables and a request queue table.
 */
package ru.solnovik.easystarttext;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatBaz extends SQLiteOpenHelper implements BaseColumns{
	
public DatBaz(Context context) {
		super(context, "myDB", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase myDB) {
		// Персональные настройки
		myDB.execSQL("create table personal_settings(_ID integer primary key autoincrement,title,name"+
				",auto_type,easy_start_text_phone,request_balance,heater_type,user_phone,status);");
		
		// Seeds profile rows titled "1" and "2", with auto_type "0" and empty strings rather than
		// nulls in every other column.
		ContentValues insertValues = new ContentValues();		
		insertValues.put("title", "1");
		insertValues.put("name", "");
		insertValues.put("auto_type", "0");
		insertValues.put("easy_start_text_phone", "");
		insertValues.put("request_balance", "");
		insertValues.put("heater_type", "");
		insertValues.put("user_phone", "");
		insertValues.put("status", "");
		myDB.insert("personal_settings", null, insertValues);
		insertValues.clear();
		
		ContentValues insertValues2 = new ContentValues();		
		insertValues2.put("title", "2");
		insertValues2.put("name", "");
		insertValues2.put("auto_type", "0");
		insertValues2.put("easy_start_text_phone", "");
		insertValues2.put("request_balance", "");
		insertValues2.put("heater_type", "");
		insertValues2.put("user_phone", "");
		insertValues2.put("status", "");
		myDB.insert("personal_settings", null, insertValues2);
		insertValues2.clear();
		
		//Таймеры
		myDB.execSQL("create table timer_hydronic(_ID integer primary key autoincrement,title" +
				",status,auto_name,timer_name,start_time,work_time,work_type,days,start_times,on_time);");
		
		myDB.execSQL("create table timer_airtronic(_ID integer primary key autoincrement," +
				"title,status,auto_name,timer_name,start_time,work_time,temperature,days,start_times,on_time);");
		
		myDB.execSQL("create table request_queue(_ID integer primary key autoincrement,phone,status);");
		
	}
	
	/**
	 * Called when the stored database has a version below 2; the body changes nothing, so such a
	 * database keeps the tables it already has.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase myDB, int arg1, int arg2) {
	}

}
