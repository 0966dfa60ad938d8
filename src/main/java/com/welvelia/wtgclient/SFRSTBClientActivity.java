/*
 * Runs a game-streaming session on a set-top box on top of GCClientActivity. It turns off menus,
 * the action bar, tilt steering, the about dialog and the software-decoding fallback. Once the
 * base session starts, it sends the device model to the server. The session-closing paths shown
 * end in exitApp, which reports onStop, removes the task and kills the process. A screen-off
 * receiver is registered in onCreate and released in onDestroy, and applyInputConfig keeps the
 * last accepted config so onAllDevicesUnplugged can apply it again.
 */
package com.welvelia.wtgclient;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.ralrerio.gcclient.ExitDialogFragment;
import com.ralrerio.gcclient.GCClientActivity;
import com.ralrerio.gcclient.InputController;
import com.ralrerio.gcclient.InputDeviceManager;
import com.ralrerio.gcclient.PreferenceStore;

import java.util.Timer;
import java.util.TimerTask;

import portal.AnalyticsReporter;

public class SFRSTBClientActivity extends GCClientActivity implements InputDeviceManager.DeviceListener {

    /**
     * Holds the last non-null config that applyInputConfig accepted; it stays null until the first
     * such call.
     */
    private String lastInputConfig;

    /**
     * Kept as a field so that onDestroy can unregister the same receiver instance that onCreate
     * registered.
     */
    private BroadcastReceiver screenOffReceiver;

    /**
     * Called once from onCreate; onDestroy unregisters it. Below Android 11 (R), screen-off stops
     * the stream at once and the activity stays alive. From R onward, stop and exit wait 40 seconds.
     */
    private void registerScreenOffReceiver() {
        // ContextCompat.registerReceiver needs an explicit exported or not-exported flag;
        // ACTION_SCREEN_OFF is a system broadcast.
        ContextCompat.registerReceiver(this,
                screenOffReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            GCClientActivity.gc_stop();
                        } else {
                            // when the screen goes off, stop the stream and exit after 40 seconds
                            if (idleTimer != null) {
                                idleTimer.cancel();
                                idleTimer.purge();
                            }
                            // The second argument makes the timer thread a daemon, so it does not
                            // keep the JVM alive on its own.
                            idleTimer = new Timer("BackgroundedIdleTimer", true);
                            idleTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // If no game thread exists when the timer fires, nothing is
                                    // stopped and the app stays open.
                                    if (gameThread != null) {
                                        backgrounded = true;
                                        GCClientActivity.gc_stop();
                                        SFRSTBClientActivity.this.exitApp();
                                    }
                                }
                            }, 40 * 1000);
                        }
                    }
                },
                new IntentFilter(Intent.ACTION_SCREEN_OFF),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override public void updateMenuItems() {}

    @Override
    public boolean toggleTiltSteering() {
        return false;
    }

    @Override
    protected void handleAppMessage(String message) {
        // Messages whose first character is not 'a' are dropped here and never reach the
        // superclass handler.
        if (message != null && message.charAt(0) == 'a') {
            // quit message from portal application
            if (message.equals("aQUITSERVICEFROMPORTAL")) {
                // closeSession in this class ignores its flag and also exits the app.
                boolean clientInitiated = false;
                closeSession(clientInitiated);
            } else {
                super.handleAppMessage(message);
            }
        }
    }

    @Override
    protected void startSession() {
        // The base session is started first, so the model message goes out on the session that was
        // just opened.
        super.startSession();
        // report the device model to the server
        String msg = "CLIENT_CONNECTTV_MODEL:" + Build.PRODUCT;
        GCClientActivity.gc_send_appmsg(msg);
    }

    @Override
    protected InputDeviceManager createInputDeviceManager() {
            return new InputDeviceManager(this);
    }

    @Override
    public void closeSession(boolean forced) {
        // The forced argument is ignored: super always gets false, and the process is then ended
        // through exitApp.
        super.closeSession(false);
        this.exitApp();
    }

    @Override
    protected void showExitDialog() {
        ExitDialogFragment launchExitDialog = new ExitDialogFragment();
		launchExitDialog.show(this.getFragmentManager(), "ExitDialogFragment");
    }

    @Override
    public void exitApp() {
        // The lifecycle event is reported first because killProcess ends the process at once, and
        // no later statement runs.
        AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onStop);
        finishAndRemoveTask();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected Class getMainActivityClass() {
        return SFRSTBClientActivity.class;
    }

    @Override
    protected void fallBackToSwDecoding() {
        // No switch to software decoding happens here; the method only logs a warning, and only
        // when hardware decoding is on.
        if (hwDecodeEnabled) {
            Log.w("wtg-SFRSTBClientA", "handleHighLatency SW decoding fallback is disabled");
        }
    }

    @Override
    protected boolean applyInputConfig(String inputConfig) {
        if (inputConfig == null) {
            return false;
        }

        // The content of inputConfig is never read, so any non-null string produces the same
        // setup: touch on, D-pad mode on the active pad, gamepad preference off.
        touchInputEnabled = true;
        // use D-pad mode on the active gamepad
        if (gamepads != null) {
            InputController activeGamepad = gamepads[gamepadIndex];
            if (activeGamepad != null) {
                activeGamepad.setInputMode(InputController.GamepadMode.GAMEPAD_DPAD);
            }
        }

        PreferenceStore prefs = new PreferenceStore(this);
        if (gamepads != null && gamepads.length > 1) {
            // multiplayer
            updateGamepadIndex(false);
        }
        prefs.setGamepadEnabled(false);

        // Called after the mode and preference changes so that the refreshed state includes them.
        refreshInputState();

        // Stored only on the success path, so a null config never overwrites an earlier one.
        lastInputConfig = inputConfig;
        return true;
    }

    @Override
    public void onDevicePlugged(String deviceName, int deviceId) {

    }

    @Override
    protected void toggleActionBarVisibility() { }

    @Override
    public void onBackPressed() {
        // on Android 9 and earlier, press input 9 and release it shortly after
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // super is never called, so back never finishes the activity; from Android 10 on the
            // key does nothing. The release of input 9 is scheduled only if the press was sent,
            // and each press starts its own timer thread.
            if (GCClientActivity.sendInput(9, 1)) {
                Timer releaseTimer = new Timer("PauseButtonReleaseTimer", true);
                TimerTask releaseTask = new TimerTask() {
                    @Override
                    public void run() { GCClientActivity.sendInput(9, 0); }
                };
                releaseTimer.schedule(releaseTask, 400); // 0.4 seconds
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mark the first run as done
        SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // commit writes synchronously and returns whether the write succeeded; that result is not
        // checked.
        edt.putBoolean("appsFirstRun", false);
        edt.commit();

        registerScreenOffReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, using the instance stored during onCreate.
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the menu as created while adding no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection is reported as consumed and nothing else happens.
        return true;
    }

    @Override
    protected void onPause() {
        // Reported before the base onPause runs.
        AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onPause);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false means the options menu is never displayed.
        return false;
    }

    @Override
    public void onRestart() {
        // A restart after the activity was stopped is reported as an onResume event; onResume
        // itself reports nothing here.
        AnalyticsReporter.getInstance(null).reportLifecycleEvent(AnalyticsReporter.LifecycleEvent.onResume);
        super.onRestart();
    }

    @Override
    public void onAllDevicesUnplugged() {
        // When the last device is unplugged, the stored input config is applied again. If none was
        // stored, lastInputConfig is null and nothing changes.
        applyInputConfig(lastInputConfig);
    }

    @Override
    public void onDeviceUnplugged(int deviceId) {

    }

    @Override
    public void updateGamepadIndex(boolean force) {
        // The force argument is always replaced by false.
        super.updateGamepadIndex(false);
    }

    @Override
    public void onExitConfirmed(DialogFragment dialog) {
        // closeSession already ends in exitApp, which kills the process.
        boolean clientInitiated = false;
        closeSession(clientInitiated);
        exitApp();
    }

    @Override
    protected void showAboutDialog() { }
}
