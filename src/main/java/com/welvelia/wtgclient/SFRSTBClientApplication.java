/*
 * Application subclass that runs SdkStartup.initialize once per process, right after the base
 * onCreate.
 */
package com.welvelia.wtgclient;

import android.app.Application;

import sdk.SdkStartup;

public class SFRSTBClientApplication extends Application {
	@Override public void onCreate() {
		super.onCreate();
		SdkStartup.initialize(this);
	}
}
