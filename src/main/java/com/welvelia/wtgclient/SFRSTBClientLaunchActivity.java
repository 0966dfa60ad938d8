/*
 * Launcher entry point: it tells LauncherBaseActivity to use SFRSTBClientActivity as its session
 * activity and runs AppInitializer after the base onCreate.
 */
package com.welvelia.wtgclient;

import ui.AppInitializer;

import android.os.Bundle;

import com.ralrerio.gcclient.LauncherBaseActivity;

public class SFRSTBClientLaunchActivity extends LauncherBaseActivity {

    @Override
    protected Class getSessionActivityClass() {
        return SFRSTBClientActivity.class;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.initialize(this);
    }
}
