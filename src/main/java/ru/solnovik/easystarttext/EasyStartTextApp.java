package ru.solnovik.easystarttext;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class EasyStartTextApp extends MultiDexApplication {
	public static Context context;

	@Override
	public void onCreate() {
		// Multidex is installed before super.onCreate() so classes in secondary dex files can
		// load.
		MultiDex.install(getApplicationContext());		
		// The static context is null until this runs.
		context = this;	
		super.onCreate();
		Fabric.with(this, new Crashlytics());
	}
}
