/*
 * Runs one remote game-streaming or input-only session on Android and ties it to the activity
 * lifecycle. connectToServer resets per-session state, picks a layout, builds the controller
 * objects and a NativeGameThread that loads the native library; that thread creates the native
 * client, runs the receiver, and posts a close or connection-lost step to the UI thread when the
 * receiver returns. Touch, hardware, menu and sensor input reach the server through the gc_send_*
 * natives, and server text messages given to handleAppMessage reconfigure input, keyboard and
 * orientation. The static flags gameActive, gameLaunched and sessionClosing are shared by every
 * instance and by the static helpers sendInput and requestRender. onPause pauses decoding and
 * starts a two-minute exit timer, which onResume cancels before it either reconnects from intent
 * extras or resumes decoding.
 */
package com.ralrerio.gcclient;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class GCClientActivity extends AppCompatActivity implements ExitDialogFragment.ExitDialogListener, ErrorDialogFragment.ErrorDialogListener, TouchHandler.TouchDownListener {

    /**
     * One controller (the touchscreen gamepad) in streaming sessions, or two (input-only gamepad
     * at 0, secondary panel at 1) in input-only sessions; gamepadIndex picks the active one and is
     * 0 or 1 as set by updateGamepadIndex.
     */
    protected InputController[] gamepads = null;
    protected int gamepadIndex;

    /**
     * Stays null until the last step of connectToServer, so the dispatch overrides test it before
     * routing hardware events to it.
     */
    protected InputDeviceManager inputDeviceManager = null;

    private ProgressDialog progressDialog = null;

    /**
     * Set by startSession and cleared by handleConnectionLost and stopGame; being static it
     * outlives a recreated activity, which is why onCreate returns early while it is true and
     * sendInput checks it before touching native code.
     */
    protected static boolean gameActive = false;

    /**
     * True from the end of connectToServer until startSession or stopGame clears it; with
     * gameActive it tells onResume whether a session already exists and NativeGameThread whether
     * to post its closing step.
     */
    protected static boolean gameLaunched = false;

    protected NativeGameThread gameThread = null;

    private AccelerometerController sensorController = null;

    /**
     * Looked up from the session layout in connectToServer and set to null by stopGame, so every
     * user outside connectToServer tests it first.
     */
    protected static GCClientBufferView bufferView;

    /**
     * Raised once by closeSession so later calls return after the dialog and keyboard cleanup;
     * connectToServer lowers it again, and sendInput drops input while it is set.
     */
    private static boolean sessionClosing = false;

    /**
     * Found in the layout by id and may be null, in which case setKeyboardVisible and
     * updateTouchDownListener return without doing anything.
     */
    protected static TouchHandler touchHandler;
    protected boolean actionBarVisible;
    private OrientationEventListener orientationListener;

    protected MenuItem touchMenuItem = null;

    protected AlertDialog alertDialog = null;

    protected boolean inputOnly = false;

    /**
     * Uptime in milliseconds when the keyboard was last requested, or 0 while it is hidden;
     * toggleKeyboard and onTouchDown treat non-zero as shown.
     */
    private long keyboardShownTime = 0;

    protected boolean paused = false;

    /**
     * Mode last received in a BUTTONMISSOVERLAY-ENABLE message; it is kept even while the
     * preference is off so the menu toggle can reapply it, and 0 hides that menu item.
     */
    protected static int buttonMissOverlayMode;

    protected boolean hwDecodeEnabled = true;

    protected boolean backgrounded = false;

    protected boolean exitDialogShown = false;

    /**
     * Written by the ORIENTATIONSUPPORT message; only the value 2 lets onDeviceOrientationChanged
     * report orientation and lets handleStreamResolution change the screen orientation.
     */
    protected int requestedOrientation = -1; // -1:n/a, 0:landscape, 1:portrait, 2:auto
    /**
     * Angle in degrees the device was last snapped to when an orientation report was sent;
     * rotation holds the latest reading rounded to a multiple of 90.
     */
    protected int orientationOffset = 0;
    protected int rotation = 0;
    /**
     * Wall-clock milliseconds of the last orientation report and of the last reading inside the
     * dead zone, used to rate-limit and debounce reports.
     */
    private long lastOrientationSentTime = 0;
    private long lastCenteredTime = 0;
    /**
     * True when the stream is at least as tall as it is wide; while set, the gamepad menu item is
     * disabled and enabling the virtual gamepad is refused.
     */
    protected boolean streamRotated = false;

    private ConnectivityManager connectivityManager;

    /**
     * Created in onPause for a streaming session and cancelled in onResume; if it fires first the
     * app exits.
     */
    protected Timer idleTimer = null;

    protected Handler handler = null;

    protected Menu optionsMenu = null;

    protected static boolean started = false;

    protected boolean touchInputEnabled = false;

    /**
     * One listener per connection: connectToServer stops any previous one before starting a new
     * one, and onDestroy stops the last.
     */
    private LocalSocketListener watchdog = null;

    /**
     * Persists the inverse of the new flag under "forceSWDecoding", the key onCreate reads, so the
     * choice carries into later sessions; commit writes synchronously before returning.
     */
    private void toggleHwDecoding() {
        hwDecodeEnabled = !hwDecodeEnabled;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("forceSWDecoding", !hwDecodeEnabled);
        editor.commit();
    }

    /**
     * Started from onCreate and not restarted by the system after a kill because of
     * START_NOT_STICKY; when the user removes the task from recents it cancels the background
     * notification, whose id matches the one showBackgroundNotification posts, then stops itself.
     */
    public static class OnClearFromRecentService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            return START_NOT_STICKY;
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(mNotificationManager != null) {
                mNotificationManager.cancel(R.string.systraynotification_background);
            }
            stopSelf();
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

    /**
     * Registered for the default network in onCreate and unregistered in onDestroy; a newly
     * available network is described and sent as CLIENT_NETWORK_CHANGED only while a game thread
     * exists, and a lost network triggers nothing beyond the base call.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if (gameThread != null) {
				String caps = NetworkUtils.describeNetwork(connectivityManager, network, getApplicationContext());
				gc_send_appmsg("CLIENT_NETWORK_CHANGED:" + caps);
            }
        }
        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputDeviceManager = null;

        paused = false;

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registration happens before the early return below, so every instance registers and the
        // unconditional unregister in onDestroy has a matching call.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        
        // A session already running in this process keeps its setup, so the service, orientation
        // listener and window features are not set up again.
        if (gameActive) {
            return;
        }

        try {
            startService(new Intent(GCClientActivity.this, GCClientActivity.OnClearFromRecentService.class));
        }
        catch(Exception e) {
            Log.e("gcclient","startService throw "+e.getMessage());
        }

        // Forwards each reading in degrees to onDeviceOrientationChanged; readings of
        // ORIENTATION_UNKNOWN, reported when the device lies flat, are dropped.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                GCClientActivity.this.onDeviceOrientationChanged(orientation);
            }
        };

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }

        // Window features must be requested before any content view is set; the content view is
        // only set later, in connectToServer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        
        // Alpha 170 of 255 makes the grey roughly two-thirds opaque; with the overlay feature the
        // bar floats over the stream instead of resizing it, and it starts hidden.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#303030"));
        colorDrawable.setAlpha(170);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().hide();
        }

        actionBarVisible = false;

        // The preference defaults to false, so hardware decoding is on unless the user or
        // fallBackToSwDecoding turned it off.
        hwDecodeEnabled = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("forceSWDecoding", false);
    }

    /**
     * These natives bind to the library loaded in the NativeGameThread constructor, so calls to
     * them depend on connectToServer having created that thread.
     */
    private static native boolean gc_is_touch_input_device_name_sent();
    private static native void gc_pause_decoding(int pause);
    protected static native void gc_stop();
    private static native boolean gc_send_input(int index, int value);
    protected static native boolean gc_send_multitouch_move(int slot_id, int x, int y, int xy);
    protected static native void gc_send_device_unplugged(int deviceID);
    protected static native void gc_set_touch_input_name(String deviceName);
    protected static native boolean gc_send_device_plugged(int deviceID, String deviceName, int descriptor);
    protected static native boolean gc_send_device_axis(int deviceID, int index, int param);
    private static native int gc_get_server_side_close_key();
    private static native int gc_get_server_side_close_reason();
    private static native int gc_create(int enableHwDecoding, float refreshRate);
    private static native void gc_destroy();
    private static native int gc_get_hwecoder_minium_latency();
    private static native void gc_receiver();
    protected static native boolean gc_send_appmsg(String appmsg); // send appdata to server
    private static native void gc_set_security_token(String securityToken);
    private static native void gc_set_server_address(String hostname, int port);
    private static native boolean gc_setup_audio_playback(int rate, int samplesPerFrame);
    protected static native boolean gc_set_localsocket_name(String socketName);

    /**
     * NativeGameThread.run calls this only after gc_create returned 0, and moves on to its closing
     * step once gc_receiver returns.
     */
    static void startReceiver() {
        gc_receiver();
    }
	
    /**
     * Only the first character changes: "acme" gives "Acme", "Acme" is returned as is, and null or
     * empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Nothing is shown while the activity is paused; the "finishAfter" argument is read back in
     * onErrorDialogDismissed to decide between exiting and staying.
     */
    private void showErrorDialog(String title, String message, int icon, boolean finishOnDismiss) {
        if (paused) {
            return;
        }

        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        Bundle paramBundle = new Bundle();
        paramBundle.putString("title", title);
        paramBundle.putString("message", message);
        paramBundle.putInt("icon", icon);
        paramBundle.putBoolean("finishAfter", finishOnDismiss);
        errorDialog.setArguments(paramBundle);
        errorDialog.show(getFragmentManager(), "ErrorDialogFragment");
    }

    private void showDefaultErrorDialog(String title, String message, boolean finishOnDismiss) {
        // Shows an error dialog with the transparent drawable as its icon.
        showErrorDialog(title, message, /* icon */ R.drawable.transparent, finishOnDismiss);
    }

    /**
     * Each test needs every bit of the mask, so a source reporting, for example, gamepad plus
     * keyboard still matches through the gamepad test.
     */
    protected static boolean isGameControllerSource(int sources) {
        if ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) ==
                InputDevice.SOURCE_CLASS_JOYSTICK) {
            return true;
        }
        if ((sources & InputDevice.SOURCE_GAMEPAD) ==
                InputDevice.SOURCE_GAMEPAD) {
            return true;
        }
        if ((sources & InputDevice.SOURCE_JOYSTICK) ==
                InputDevice.SOURCE_JOYSTICK) {
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Hardware events reach the input device manager only after native code reports the touch
        // device name sent. Otherwise normal dispatch handles them.
        if (gc_is_touch_input_device_name_sent()) {
            // When the manager consumes the event, setGamepadSelected marks the first controller
            // pending; unconsumed events fall through to normal dispatch.
            if ((inputDeviceManager != null) && inputDeviceManager.onGenericMotion(event)) {
                setGamepadSelected();
                return true;
            }
        }

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (gc_is_touch_input_device_name_sent()) {
            if ((inputDeviceManager != null) && inputDeviceManager.onKeyEvent(event)) {
                setGamepadSelected();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
    /**
     * Static so timer tasks and other classes can send input; it returns false without calling
     * native code when no session is active or one is closing, so a delayed release after shutdown
     * is dropped.
     */
    public static boolean sendInput(int key, int value) {

                if (gameActive && !sessionClosing) {
                    return gc_send_input(key, value);
                }
                return false;
    }
    /**
     * The release with value 0 is scheduled only if the press was accepted, on a daemon timer so
     * it does not keep the process alive; it runs 400 ms later.
     */
    private void pulsePauseButton() {
        // Press the pause button and release it after a short delay
        if (sendInput(19, 1)) {
            Timer timer = new Timer("PauseButtonReleaseTimer", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendInput(19, 0);
                }
            }, 400);
        }
    }

    /**
     * The activity receives touch-downs only while the keyboard is shown or the action bar is
     * visible, so onTouchDown can dismiss them; otherwise the listener is cleared.
     */
    private void updateTouchDownListener(boolean touchingScreen, boolean actionBarVisible) {
        if (touchHandler == null) {
            return;
        }

        if (touchingScreen || actionBarVisible) {
            touchHandler.setTouchDownListener(this);
        }
        else {
            touchHandler.setTouchDownListener(null);
        }
    }

    /**
     * Created on the UI thread by connectToServer, whose later native calls depend on the library
     * this constructor loads; run executes on the new thread.
     */
    public class NativeGameThread extends Thread {

        private GCClientActivity activity;

        NativeGameThread(GCClientActivity callbackHandler, boolean inputOnly_) {
            super();
            activity = callbackHandler;
            // Input-only sessions load "gcclient-input", streaming sessions "gcclient"; any
            // NoClassDefFoundError whose message does not end in GCAudioThread is rethrown.
            try {
				if (inputOnly_)
                    System.loadLibrary("gcclient-input");
				else
                    System.loadLibrary("gcclient");
            }
            catch (java.lang.NoClassDefFoundError e) {
                // ignore a missing GCAudioThread class
                if (!e.getMessage().endsWith("GCAudioThread"))
                    throw e;
            }
        }

        public void run() {

            int quit = 0;
            // Software decoding above 25 Hz runs at half the display rate, e.g. 60 Hz becomes 30
            // Hz while a 24 Hz display stays at 24; the decoding flag is read when the thread
            // starts.
            float refreshRate = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
            int enableHwDecoding = hwDecodeEnabled ? 1 : 0;
            if (enableHwDecoding == 0 && refreshRate > 25) {
                refreshRate = refreshRate / 2;
            }
            // A non-zero result skips the receiver and goes straight to the closing step below.
            quit = gc_create(enableHwDecoding, refreshRate);
            if (quit == 0) {
                startReceiver();
            }

            final GCClientActivity current_ = activity;

            // Runs on the UI thread after the native loop ends; it checks the flags again because
            // stopGame may clear them between posting and running, and input-only sessions report
            // a lost connection while streaming sessions close with forced set.
            class UiLaunchTask implements Runnable {
                private GCClientActivity activity_;

                public UiLaunchTask(GCClientActivity activity) {
                    activity_ = activity;
                }

                public void run() {
                    if (gameActive || gameLaunched) {
                        if (current_.inputOnly) {
                            current_.handleConnectionLost();
                        } else {
                            current_.closeSession(true);
                        }
                    }
                }
            }

            UiLaunchTask task = new UiLaunchTask(current_);

            // stopGame clears both flags before joining this thread, so a session stopped from the
            // UI side posts no closing task.
            if (gameActive || gameLaunched) {
                activity.runOnUiThread(task);
            }
        }
    }

    protected void toggleKeyboard() {
        setKeyboardVisible(keyboardShownTime == 0);
    }

    /**
     * refreshInputState starts or stops the accelerometer from the new value together with the
     * gamepad preference; the new state is returned.
     */
    public boolean toggleTiltSteering() {
        PreferenceStore prefs = new PreferenceStore(this);
        boolean accelerometerControlEnabled = !prefs.isAccelerometerControl();
        prefs.setAccelerometerControl(accelerometerControlEnabled);
        refreshInputState();
        showToast(accelerometerControlEnabled ? R.string.tilt_steering_enabled : R.string.tilt_steering_disabled);
        return accelerometerControlEnabled;
    }

    /**
     * Only messages starting with 'a' are handled; the 'a' is stripped and the substring offsets
     * below equal each prefix length, e.g. "aTABLETINPUTMETHOD:gamepad+touch" yields
     * "gamepad+touch" at offset 18.
     */
    protected void handleAppMessage(String appmsg) {
        if (appmsg == null || appmsg.charAt(0) != 'a') {
            return;
        }
        appmsg = appmsg.substring(1);
        if (appmsg.startsWith("TABLETINPUTMETHOD:")) {
            String inputtype = appmsg.substring(18);
            if (!inputtype.isEmpty()) {
                applyInputConfig(inputtype);
            }
        } else if (appmsg.startsWith("INPUTCONFIG:")) {
            // The whole message, prefix included, goes to the first controller; if that changed
            // its config, tilt steering is switched off so it cannot conflict, and input-only
            // sessions also hide the keyboard and redraw.
            if (gamepads[0] != null) {
                gamepads[0].loadConfig(appmsg);
                if (gamepads[0].consumeConfigChanged()) {
                    PreferenceStore prefs = new PreferenceStore(this);
                    if (prefs.isAccelerometerControl()) {
                        showToast(R.string.tilt_steering_disabled);
                        prefs.setAccelerometerControl(false);
                        refreshInputState();
                    }
                }
                if (inputOnly) {
                    setKeyboardVisible(false);
                    applySystemUiFlags();
                    requestRender();
                }
            }
        } else if (appmsg.startsWith("SMARTPHONE-UNSUPPORTED")) {
            // The dialog leaves the session running because finishOnDismiss is false.
            showErrorDialog(getResources().getString(R.string.incompatible_device),
                    getResources().getString(R.string.incompatible_device_message),
                    R.drawable.ic_incompatible_device, /* finishOnDismiss */ false);
        } else if (appmsg.startsWith("SHOWIMMEDIATEKEYBOARD:")) {
                    // Any non-zero integer shows the keyboard and 0 hides it; text that does not
                    // parse leaves it unchanged.
                    String showKeyboard = appmsg.substring(22);
            try {
                        setKeyboardVisible(Integer.parseInt(showKeyboard) != 0);
            } catch (NumberFormatException ignored) {
            }
        } else if (appmsg.startsWith("ORIENTATIONSUPPORT:")) {
            String orientationMode = appmsg.substring(19);
            try {
                // Mode 2 sets the offset to rotation minus 90 and clears both timestamps, forcing
                // an immediate report: with rotation 90 the offset is 0, the delta is 90, past the
                // 65-degree dead zone, so the offset snaps to 90 and 0 is sent. Other numbers are
                // stored without further action.
                requestedOrientation = Integer.parseInt(orientationMode);
                if (requestedOrientation == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    bufferView.setMatchOrientation(true);
                } else if (requestedOrientation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    bufferView.setMatchOrientation(true);
                } else if (requestedOrientation == 2) {
                    orientationOffset = rotation - 90;
                    lastOrientationSentTime = 0;
                    lastCenteredTime = 0;
                    onDeviceOrientationChanged(rotation);
                }
            } catch (NumberFormatException ignored) {
                // On text that does not parse, requestedOrientation keeps its previous value and
                // the view still matches the screen orientation.
                bufferView.setMatchOrientation(true);
            }
        } else if (appmsg.startsWith("BUTTONMISSOVERLAY-ENABLE:")){
            // The mode is the single character after the 25-character prefix, the next character
            // is skipped and the rest is the device name, e.g. "BUTTONMISSOVERLAY-ENABLE:1 name"
            // gives mode 1 for "name"; the mode applies only when the name matches the touch
            // handler and the overlay preference is on, otherwise the handler gets 0.
            if (touchHandler != null) {
                String buttonMissOverlayBasicMode = appmsg.substring(25, 26);
                String deviceName = appmsg.substring(27);
                Log.e("appmsg", deviceName);
                if (deviceName.equals(touchHandler.getDeviceName())) {
                    try {
                        buttonMissOverlayMode = Integer.parseInt(buttonMissOverlayBasicMode);
                        PreferenceStore prefs = new PreferenceStore(this);
                        int touchmode = prefs.isButtonMissOverlayEnabled() ? buttonMissOverlayMode : 0;
                        touchHandler.setTouchMode(touchmode);
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    Log.e("appmsg", deviceName + " does not match:" + touchHandler.getDeviceName());
                }
            }
        }
    }

    protected void showHintToast() {
        // An empty hint resource shows nothing; otherwise a custom layout is shown at the top of
        // the screen for the long duration.
        if (getResources().getString(R.string.hint_message).length() > 0) {
            View layout = getLayoutInflater().inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(getResources().getString(R.string.hint_message));
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.TOP, /* xOffset */ 0, /* yOffset */ 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * The network type is sent before the early return, so it goes out on every call; a second
     * call while already active returns there.
     */
    protected void startSession() {
        gc_send_appmsg("CLIENT_NETWORK_INIT:" + NetworkUtils.getNetworkType(this));
        dismissProgressDialog();
        if (gameActive && !gameLaunched) {
             return;
        }

        gameActive = true;
        gameLaunched = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The tutorial runs once per install: the action bar and hint text are shown, the text is
        // hidden after 10 seconds, and the flag is cleared at once.
        if (prefs.getBoolean("appsFirstRun", true)) {
            actionBarVisible = true;
            applySystemUiFlags();
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }

            final TextView tutorialTextView = (TextView) findViewById(R.id.tutorialTextView);
            tutorialTextView.setVisibility(View.VISIBLE);

            Timer timer = new Timer("ActionBarTutorialTimer", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer fires on a background thread, so the view change is posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tutorialTextView.setVisibility(View.GONE);
                        }
                    });
                }
            }, 10000);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("appsFirstRun", false);
            editor.commit();
        }

        // The latency check runs 40 seconds after the session starts on the calling thread's
        // looper; it is skipped if stopGame has already set gameThread to null.
        handler = new Handler();
        Runnable hwDecoderLat = new Runnable() {
            @Override
            public void run() {
                if (gameThread != null) {
                    reportHwDecoderLatency();
                }
            }
        };
        handler.postDelayed(hwDecoderLat, 40000);
    }

    /**
     * gameActive is cleared first so sendInput stops forwarding input; input-only sessions offer
     * reconnect or reset, streaming sessions close, and a dialog follows only when the activity is
     * started and was not backgrounded by the idle timer.
     */
    protected void handleConnectionLost() {
        gameActive = false;
        dismissDialog();
        if (inputOnly) {
            alertDialog = createDisconnectDialog();
            alertDialog.show();
        } else {
            closeSession(false);
            if (!backgrounded && started) {
                // A "straight_exit" resource set to "true" exits without any dialog.
                if (isStraightExitEnabled()) {
                    exitApp();
                    return;
                }
                String errorMessage = getResources().getString(R.string.session_terminated);
                // When NetworkUtils.isNotRoaming returns false the title becomes the
                // connection-error text instead of the session-terminated text.
                if (!NetworkUtils.isNotRoaming(this)) {
                    errorMessage = getResources().getString(R.string.connection_error);
                }
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(errorMessage)
                        .setMessage(R.string.connection_error_title)
                        .setIcon(R.drawable.transparent)
                        .setPositiveButton(R.string.connection_error_confirm_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                exitDialogShown = false;
                                exitApp();
                            }
                        }).setCancelable(false).create();
                // While this flag is set onResume neither reconnects nor resumes decoding; the
                // only button clears it and exits.
                exitDialogShown = true;
                alertDialog.show();
            }
        }
    }

    /**
     * The order matters: flags first so the thread posts no closing task, then gc_stop and join so
     * the native loop has returned before gc_destroy runs; an interrupted join is ignored and
     * teardown continues.
     */
    public void stopGame() {
        gameActive = false;
        gameLaunched = false;

        if (gameThread != null) {
            gc_stop();
            try {
                gameThread.join();
            } catch (InterruptedException ignored) {
            }
        }

        if (sensorController != null) {
            sensorController.stop();
            sensorController = null;
        }
        if (gameThread != null) {
            gc_destroy();
            gameThread = null;
        }

        bufferView = null;
    }

    /**
     * The notification id is the string resource id, so show and cancel address the same entry;
     * auto-cancel removes it when tapped.
     */
    private void showStreamNotification(boolean show) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        ensureNotificationChannel(mNotificationManager);

        Notification.Builder mBuilder =
                new Notification.Builder(this, "GC_CLIENT_NOTIFICATION_CHANNEL_ID")
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.systraynotification_streamactive))
                        .setTicker(getResources().getString(R.string.systraynotification_tickermessage))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));

        if (show) {
            mNotificationManager.notify(R.string.systraynotification_streamactive, mBuilder.build());
        } else {
            mNotificationManager.cancel(R.string.systraynotification_streamactive);
        }
    }

    /**
     * Tapping brings back the main activity class; SINGLE_TOP reuses an instance already at the
     * top of the task, and the id matches the one OnClearFromRecentService cancels.
     */
    private void showBackgroundNotification(boolean show) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        ensureNotificationChannel(mNotificationManager);

        if (show) {
            Intent intent = new Intent(getApplicationContext(), getMainActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(Intent.ACTION_USER_FOREGROUND);
            intent.setPackage(getApplicationContext().getPackageName());

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);

            // Notification that brings the user back to the activity
            Notification notification =
                    new Notification.Builder(this, "GC_CLIENT_NOTIFICATION_CHANNEL_ID")
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(getResources().getString(R.string.systraynotification_background))
                            .setTicker(getResources().getString(R.string.systraynotification_background_ticker))
                            .setContentIntent(pendingIntent)
                            .build();

            mNotificationManager.notify(R.string.systraynotification_background, notification);
        } else {
            mNotificationManager.cancel(R.string.systraynotification_background);
        }
    }

    private void showToast(int messageID) {
        showToastWithDuration(messageID, Toast.LENGTH_SHORT);
    }

    private void showToastWithDuration(int messageID, int duration) {
        Toast toast = Toast.makeText(this, messageID, duration);
        toast.setGravity(Gravity.TOP, /* xOffset */ 0, /* yOffset */ 0);
        toast.show();
    }

    /**
     * Title, checked state and icon follow the gamepad preference; the item is disabled while the
     * stream is rotated, matching the guard in onOptionsItemSelected.
     */
    public void updateMenuItems() {
        PreferenceStore prefs = new PreferenceStore(this);

        if (touchMenuItem != null) {
            if (prefs.isGamepadEnabled()) {
                touchMenuItem.setTitle(getResources().getString(R.string.disable_virtual_gamepad));
            }
            else {
                touchMenuItem.setTitle(getResources().getString(R.string.enable_virtual_gamepad));
            }
            touchMenuItem.setChecked(prefs.isGamepadEnabled());
            touchMenuItem.setIcon(prefs.isGamepadEnabled() ?
                    R.drawable.ic_action_gamepad_vusbkeyboardv2 :
                    R.drawable.ic_action_keyboard);
            touchMenuItem.setEnabled(!streamRotated);
        }
    }

    /**
     * Factory hooks that subclasses can override; the base versions return the default manager and
     * overlay types used by connectToServer.
     */
    protected InputDeviceManager createInputDeviceManager() {
        return new InputDeviceManager(null);
    }

    /**
     * Reconnect finishes this activity and starts the pairing activity 600 ms later from a timer
     * thread; reset clears the saved portal and pairing URLs and starts pairing at once.
     */
    protected AlertDialog createDisconnectDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.session_terminated)
                .setMessage(R.string.disconnect_message)
                .setIcon(R.drawable.transparent)
                .setPositiveButton(R.string.disconnect_reconnect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();

                        Timer timer = new Timer("InputOnlyReconnectTimer", true);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Intent startIntent = new Intent();
                                startIntent.setClass(GCClientActivity.this, getPairingActivityClass());
                                startActivity(startIntent);
                            }
                        }, 600);
                    }
                })
                .setNegativeButton(R.string.disconnect_resetportal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PortalConfig.clearSavedUrls(getApplicationContext());
                        PairingConnector.clearSavedUrl(getApplicationContext());
                        dialog.dismiss();

                        Intent startIntent = new Intent();
                        startIntent.setClass(GCClientActivity.this, getPairingActivityClass());
                        finish();
                        startActivity(startIntent);
                    }
                })
                .create();
    }

    /**
     * Called before every notify or cancel; recreating a channel with an existing id updates its
     * name and description rather than adding another.
     */
    protected void ensureNotificationChannel(NotificationManager notificationManager) {
        NotificationChannel mChannel = new NotificationChannel("GC_CLIENT_NOTIFICATION_CHANNEL_ID", getResources().getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        mChannel.setDescription(getResources().getString(R.string.notification_channel_name));
        notificationManager.createNotificationChannel(mChannel);
    }

    protected GamepadOverlay createTouchscreenGamepad() {
        return new GamepadOverlay(this);
    }

    protected InputOnlyGamepadOverlay createInputOnlyGamepad() {
        return new InputOnlyGamepadOverlay(this);
    }

    protected PanelOverlay createSecondaryGamepad() {
        return new PanelOverlay(this);
    }

    /**
     * The controller is created once and reused; disabling stops it but keeps the instance so the
     * next enable restarts it, while stopGame drops it entirely.
     */
    protected void setSensorsEnabled(boolean accelerometerEnabled) {
        if (accelerometerEnabled) {
            if (sensorController == null) {
                sensorController = new AccelerometerController(this);
            }
            sensorController.start();
        } else {
            if (sensorController != null) {
                sensorController.stop();
            }
        }
    }

    /**
     * Dialog, progress and keyboard cleanup runs on every call, but the teardown below runs once
     * per session because of sessionClosing.
     */
    public void closeSession(boolean forced) {
        dismissProgressDialog();

        dismissDialog();

        setKeyboardVisible(false);

        // Captured before stopGame clears gameActive, so the error check below sees whether a
        // session had been running.
        final boolean sessionActive = gameActive;

        if (sessionClosing) {
            return;
        }
        sessionClosing = true;

        // The closed-session layout replaces the stream before native teardown starts.
        setContentView(R.layout.gc_session_closed);

        stopGame();

        // The generic error, which exits when dismissed, appears only for a forced close of an
        // input-only session.
        if (forced && (sessionActive || gameLaunched) && inputOnly) {
            gameLaunched = false;
            showDefaultErrorDialog(
                    getResources().getString(R.string.error_generic_title),
                    getResources().getString(R.string.error_generic_message),
                    /* finishAfter */ true
            );
        }
    }

    protected void showExitDialog() {
        ExitDialogFragment dialogFrag = new ExitDialogFragment();
        dialogFrag.show(getFragmentManager(), "ExitDialogFragment");
    }

    /**
     * Killing the process after finish discards the static flags and the loaded native library, so
     * the next launch starts from a fresh process.
     */
    public void exitApp() {
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected Class getMainActivityClass() {
        return GCClientActivity.class;
    }

    /**
     * A model that already starts with the manufacturer is used alone: manufacturer "acme" with
     * model "Acme X1" gives "Acme X1", while model "x1" gives "Acme x1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    protected Class getPairingActivityClass() {
        return GCClientPairingCodeActivity.class;
    }

	protected View getBufferView() { return bufferView; }

    private boolean isStraightExitEnabled() {
        // The resource is looked up by name, so a build without it yields id 0 and false; only the
        // exact text "true" enables it.
        int resID = getResources().getIdentifier("straight_exit", "string", getPackageName());
        return resID != 0 && getResources().getString(resID).compareTo("true") == 0;
    }
    protected void fallBackToSwDecoding() {
        // Only acts while hardware decoding is on, so repeated high readings toggle once; the
        // persisted setting applies from the next decoder start.
        if (hwDecodeEnabled) {
            toggleHwDecoding();
            showToast(R.string.hwdecoder_disabled_high_latency);
        }
    }

    protected boolean applyInputConfig(String inputConfig) {
        if (inputConfig == null) {
            return false;
        }
        boolean gamepadEnabled = false;
        InputController.GamepadMode inputMode = InputController.GamepadMode.GAMEPAD_DPAD;
        // Tokens are split on '+' and the last gamepad token decides the mode, e.g.
        // "gamepad_stick+touch" gives stick mode with gamepad and touch on; an unknown token
        // returns false at once, by which point touchInputEnabled has already been reset.
        String[] tokens = inputConfig.split("[+]");
        touchInputEnabled = false;
        for (int i = 0; i < tokens.length; ++i) {
            if (tokens[i].equals("gamepad")) {
                inputMode = InputController.GamepadMode.GAMEPAD_DPAD;
                gamepadEnabled = true;
            } else if (tokens[i].equals("gamepad_dpad")) {
                inputMode = InputController.GamepadMode.GAMEPAD_DPAD;
                gamepadEnabled = true;
            } else if (tokens[i].equals("gamepad_stick")) {
                inputMode = InputController.GamepadMode.GAMEPAD_STICK;
                gamepadEnabled = true;
            } else if (tokens[i].equals("gamepad_stick_dpad")) {
                inputMode = InputController.GamepadMode.GAMEPAD_STICK_DPAD;
                gamepadEnabled = true;
            } else if (tokens[i].equals("gamepad_dpad_stick")) {
                inputMode = InputController.GamepadMode.GAMEPAD_DPAD_STICK;
                gamepadEnabled = true;
            } else if (tokens[i].equals("touch")) {
                touchInputEnabled = true;
            } else {
                return false;
            }
        }
        // With a physical controller or in portrait mode the virtual gamepad stays off and touch input on
        if (inputDeviceManager.getDeviceCount() > 0 || requestedOrientation == 1) {
            if (gamepads != null && gamepads[gamepadIndex] != null) {
                gamepads[gamepadIndex].setInputMode(inputMode);
            }
            touchInputEnabled = true;
            gamepadEnabled = false;
        }

        PreferenceStore prefs = new PreferenceStore(this);
        // Enabling selects controller 0 and stores touch from the tokens; disabling selects
        // controller 1 only when two exist and leaves the touch preference as it was.
        if (gamepadEnabled) {
            updateGamepadIndex(true);
            prefs.setGamepadEnabled(true);
            
            if (gamepads != null && gamepads[gamepadIndex] != null) {
                gamepads[gamepadIndex].setInputMode(inputMode);
            }
            prefs.setTouchEnabled(touchInputEnabled);
        } else {
            if (gamepads != null && gamepads.length > 1) {
                updateGamepadIndex(false);
            }
            prefs.setGamepadEnabled(false);
        }

        refreshInputState();
        return true;
    }

    protected void refreshInputState() {
        PreferenceStore prefs = new PreferenceStore(this);
        if(touchHandler != null) {
            // Touch is turned off only when the gamepad is on and touch is off; in every other
            // case the left-handed setting is applied, and input-only sessions show the trackpad
            // explanation once, tracked by a preference.
            if (prefs.isGamepadEnabled() && !prefs.isTouchEnabled()) {
                touchHandler.setTouchEnabled(false);
            } else {
                touchHandler.setLeftHanded(prefs.isLefthandedTouchpad());
                touchHandler.setTouchEnabled(true);
                if (inputOnly && !prefs.isTouchpadModeDialogDisplayed()) {
                    showDefaultErrorDialog(getResources().getString(R.string.controller_trackpad_title),
                            getResources().getString(R.string.controller_trackpad_message),
                            /* finishAfter */ false);
                    prefs.setTouchpadModeDialogDisplayed(true);
                }
            }
            // The active controller is rebound to the touch handler and to the frame listener, so
            // changes to gamepadIndex take effect here.
            touchHandler.setGamepad(gamepads[gamepadIndex]);
        }

        if (bufferView != null) {
            bufferView.setFrameListener(gamepads[gamepadIndex]);
            bufferView.redraw();
        }
        if (gamepads[gamepadIndex] != null) {
            gamepads[gamepadIndex].reloadSettings();
        }
            if (bufferView != null) {
                bufferView.requestRender();
            }
        // The accelerometer runs only while both the gamepad and tilt preferences are on.
        if (prefs.isGamepadEnabled() && prefs.isAccelerometerControl()) {
            setSensorsEnabled(true);
        } else {
            setSensorsEnabled(false);
        }

        // Re-preparing the stored menu keeps its items in step with the preferences just applied.
        if(optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }

    protected static void requestRender() {
        if (!sessionClosing || (bufferView != null)) {
            bufferView.requestRender();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.game, menu);

        // Preparing right after inflating makes the first display show the correct visibility and
        // checked states.
        onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        PreferenceStore prefs = new PreferenceStore(this);
        // The menu and the touch item are stored so updateMenuItems and refreshInputState can
        // refresh them later; every lookup below tolerates a missing item.
        optionsMenu = menu;
        touchMenuItem = menu.findItem(R.id.action_toggletouch);
        updateMenuItems();

        MenuItem tiltSteeringMenuItem = menu.findItem(R.id.action_toggletiltsteering);
        if (tiltSteeringMenuItem != null) {
            tiltSteeringMenuItem.setChecked(prefs.isAccelerometerControl());
            if (inputOnly) {
                tiltSteeringMenuItem.setVisible(false);
            } else {
                tiltSteeringMenuItem.setVisible(true);
            }
        }
        MenuItem buttonMissMenuItem = menu.findItem(R.id.action_togglebuttonmissoverlay);
        if (buttonMissMenuItem != null) {
            // Shown only in input-only sessions after the server enabled a non-zero overlay mode.
            if(inputOnly && buttonMissOverlayMode != 0) {
                buttonMissMenuItem.setVisible(true);
                buttonMissMenuItem.setChecked(prefs.isButtonMissOverlayEnabled());
            }
            else
            {
                buttonMissMenuItem.setVisible(false);
            }
        }
        MenuItem clickRMBMenuItem = menu.findItem(R.id.action_clickRMB);
        if (clickRMBMenuItem != null) {
            // Right-click and pause are hidden for input-only sessions using the gamepad and shown
            // otherwise.
            if (inputOnly && prefs.isGamepadEnabled()) {
                clickRMBMenuItem.setVisible(false);
            } else {
                clickRMBMenuItem.setVisible(true);
            }
        }
        MenuItem PauseButtonMenuItem = menu.findItem(R.id.action_pauseButton);
        if (PauseButtonMenuItem != null) {
            if (inputOnly && prefs.isGamepadEnabled()) {
                PauseButtonMenuItem.setVisible(false);
            } else {
                PauseButtonMenuItem.setVisible(true);
            }
        }

        MenuItem vibrationMenuItem = menu.findItem(R.id.action_vibration);
        if (vibrationMenuItem != null) {
            vibrationMenuItem.setVisible(prefs.hasVibrator());
            vibrationMenuItem.setChecked(prefs.isVibrationEnabled());
        }
        MenuItem showKeyboardItem = menu.findItem(R.id.action_showKeyboard);
        if (showKeyboardItem != null) {
            showKeyboardItem.setVisible(!inputOnly);
        }

        MenuItem soundEffectMenuItem = menu.findItem(R.id.action_toggle_sound_effects);
        if (soundEffectMenuItem != null) {
            soundEffectMenuItem.setVisible(true);
            soundEffectMenuItem.setChecked(prefs.isSoundEffectsEnabled());
        }
        MenuItem leftHandedMenuItem = menu.findItem(R.id.action_lefthandedtouch);
        if (leftHandedMenuItem != null) {
            if (inputOnly) {
                leftHandedMenuItem.setVisible(true);
                leftHandedMenuItem.setChecked(prefs.isLefthandedTouchpad());
            } else {
                leftHandedMenuItem.setVisible(false);
            }
        }
        // Hidden in input-only sessions, which decode in software; checked when hardware decoding
        // is off.
        MenuItem disableHwDecodingMenuItem = menu.findItem(R.id.action_disable_hwdecoding);
        if (disableHwDecodingMenuItem != null) {
            if (inputOnly) {
                disableHwDecodingMenuItem.setVisible(false);
            } else {
                disableHwDecodingMenuItem.setVisible(true);
                disableHwDecodingMenuItem.setChecked(!hwDecodeEnabled);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PreferenceStore prefs = new PreferenceStore(this);
        switch (item.getItemId()) {
            case R.id.action_togglebuttonmissoverlay: {
                boolean toggledButtonMissCorrection = !prefs.isButtonMissOverlayEnabled();
                prefs.setButtonMissOverlayEnabled(toggledButtonMissCorrection);
                // The local value shadows the static field: the handler gets the stored server
                // mode when the overlay is turned on and 0 when off.
                int buttonMissOverlayMode = toggledButtonMissCorrection ? GCClientActivity.buttonMissOverlayMode : 0;
                touchHandler.setTouchMode(buttonMissOverlayMode);
                refreshInputState();
                break;
            }
            case R.id.action_disable_hwdecoding:
                toggleHwDecoding();
                break;
            case R.id.action_showKeyboard:
                toggleKeyboard();
                break;
            case R.id.action_toggletouch: {
                boolean gamepadEnabled = prefs.isGamepadEnabled();
                // Turning the gamepad off still proceeds while rotated.
                if (streamRotated && !gamepadEnabled) {
                    // The virtual gamepad can't be turned on while the stream is rotated
                    break;
                }

                // toggleGamepad returns the new state, which drives the controller index, input
                // refresh, item state and toast.
                gamepadEnabled = prefs.toggleGamepad();

                updateGamepadIndex(gamepadEnabled);
                refreshInputState();
                item.setChecked(gamepadEnabled);
                item.setIcon(gamepadEnabled ?
                        R.drawable.ic_action_gamepad_vusbkeyboardv2 :
                        R.drawable.ic_action_keyboard);
                showToast(gamepadEnabled ?  R.string.gamepad_enabled : R.string.touchscreen_enabled);
                break;
            }
            case R.id.action_pauseButton: {
                pulsePauseButton();
                break;
            }
            case R.id.action_stopstream: {
                dismissProgressDialog();
                showExitDialog();
                break;
            }
            case R.id.action_clickRMB:{
                // Press and release are sent back to back with no delay between them.
                sendInput(20, 1);
                sendInput(20, 0);
                break;
            }

            case R.id.action_vibration: {
                boolean vibration = prefs.isVibrationEnabled();
                prefs.setVibrationEnabled(!vibration);
                refreshInputState();
                break;
            }

            case R.id.action_toggletiltsteering: {
				toggleTiltSteering();
                break;
            }

            case R.id.action_toggle_sound_effects: {
                boolean soundEffects = prefs.isSoundEffectsEnabled();
                prefs.setSoundEffectsEnabled(!soundEffects);
                refreshInputState();
                break;
            }

            case R.id.action_lefthandedtouch: {
                boolean leftHandTouch = prefs.isLefthandedTouchpad();
                prefs.setLefthandedTouchpad(!leftHandTouch);
                refreshInputState();
                break;
            }

            case R.id.action_about: {
                showAboutDialog();
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Streaming sessions only: marks the first controller pending after a hardware event was
     * consumed by the input device manager.
     */
    protected void setGamepadSelected() {
        if (!inputOnly) {
            if (gamepads != null && gamepads[0] != null) {
                gamepads[0].setPending(true);
            }
        }
    }

    /**
     * The flag is updated before applySystemUiFlags because the flags it sets depend on it.
     */
    protected void toggleActionBarVisibility() {
        if (!actionBarVisible) {
            actionBarVisible = true;
            applySystemUiFlags();
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        } else {
            actionBarVisible = false;
            applySystemUiFlags();
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    protected void onPause() {
        // Native decoding is paused first in every case, and paused makes showErrorDialog skip
        // dialogs until onResume.
        gc_pause_decoding(1);
        dismissProgressDialog();

        paused = true;

        setKeyboardVisible(false);

        if (inputOnly) {
            if (bufferView != null) {
                bufferView.onPause();
            }
            super.onPause();
            return;
        }
        if (sessionClosing) {
            super.onPause();
            return;
        }

        // From here on only streaming sessions: the game gets a pause press, rendering and sensors
        // stop, and the idle timer is armed.
        pulsePauseButton();

        if (bufferView != null) {
            bufferView.onPause();
        }
        if (sensorController != null) {
            sensorController.unregister();
        }
        idleTimer = new Timer("BackgroundedIdleTimer", true);
        // After two minutes (120000 ms) in the background a running session swaps to the stream
        // notification, stops native code and exits; backgrounded keeps handleConnectionLost from
        // showing its dialog.
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (gameThread != null) {
                    backgrounded = true;
                    showBackgroundNotification(false);
                    showStreamNotification(true);
                    gc_stop();
                    exitApp();
                }
            }
        }, 1000 * 60 * 2);
        super.onPause();
        showBackgroundNotification(true);
    }

    @Override
    public void onTouchDown() {
        // keyboardShownTime is nonzero while the keyboard is shown. A touch within 20 ms of
        // showing it leaves it open.
        if (keyboardShownTime != 0) {
            if (SystemClock.uptimeMillis() - keyboardShownTime > 20) {
                // Hide the keyboard
                setKeyboardVisible(false);
            }
        }

        // hide the actionbar for the game view
        if (actionBarVisible) {
            actionBarVisible = false;
            applySystemUiFlags();
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            // With the bar hidden the listener is cleared unless the keyboard is still shown, so
            // later touches stop reaching this method.
            updateTouchDownListener(keyboardShownTime != 0, /* actionBarVisible */ false);
        }
    }

    protected void handleStreamResolution(String capabilites) {
        int newOrientation;
        // The first character is skipped and the first two whitespace-separated integers are width
        // and height, e.g. "x1280 720" is landscape; a square stream counts as portrait.
        int xres_ = Integer.parseInt(capabilites.substring(1).split("\\s")[0]);
        int yres_ = Integer.parseInt(capabilites.substring(1).split("\\s")[1]);
        if (xres_ > yres_) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            streamRotated = false;
        } else {
            // A portrait stream selects the second controller when two exist and, if the virtual
            // gamepad is on, toggles it off, since it cannot be used while rotated.
            updateGamepadIndex(false);
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            streamRotated = true;
            PreferenceStore prefs = new PreferenceStore(GCClientActivity.this);
            if (prefs.isGamepadEnabled()) {
                updateGamepadIndex(prefs.toggleGamepad());
                refreshInputState();
            }
        }
        updateMenuItems();
        // Only in auto mode (2), and only when the current rotation's axis alignment equals
        // streamRotated, is the screen orientation changed and the view set to match.
        if (requestedOrientation == 2 && isAxisAlignedAngle(rotation) == streamRotated) {
            if (bufferView != null) {
                bufferView.setMatchOrientation(true);
            }
            setRequestedOrientation(newOrientation);
        }
    }

    @Override
    protected void onResume() {
        paused = false;

        // Cancelling first keeps the backgrounded exit from firing after the user returned.
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer.purge();
            idleTimer = null;
        }

        showBackgroundNotification(false);

        if (!exitDialogShown)
        {
          // Without a session, launched or active, the connection data is read from the intent
          // extras "hostname", "port" and "securitytoken". With a session, decoding resumes.
          if (!gameActive && !gameLaunched) {
            // A missing "port" extra reads as 0; without any extras the intent's text goes to
            // onUnknownAppMessage instead of connecting.
            Intent i = getIntent();
            Bundle data = i.getExtras();
            if (data == null) {
              onUnknownAppMessage(i.toString());
            } else {
              String hostname; int port; String securityToken;
              hostname = data.getString("hostname");
              port = data.getInt("port");
              securityToken = data.getString("securitytoken");

              connectToServer(hostname, port, securityToken);
            }
          } else {
            gc_pause_decoding(0);
          }
        }
        if (bufferView != null) {
            bufferView.onResume();
        }
        if (sensorController != null) {
            sensorController.register();
        }

        super.onResume();

        // Runs after super.onResume so the grow and shrink animations apply to this resume
        // transition.
        overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.abc_shrink_fade_out_from_bottom);
    }

    @Override
    public void onStart() {
        // handleConnectionLost reads this to show its dialog only while the activity is started.
        started = true;

        super.onStart();
    }

    @Override
    public void onStop() {
        started = false;
        // Dialogs are dropped when the activity stops so none outlives the visible window.
        dismissDialog();

        super.onStop();
    }

    /**
     * Unregisters the callback and disables the orientation listener registered in onCreate
     * before closing the session, then stops the local socket listener.
     */
    @Override
    public void onDestroy() {
        // The network callback goes first so no more messages are sent during teardown;
        // closeSession(false) then stops the game before the socket listener stops.
        connectivityManager.unregisterNetworkCallback(networkCallback);
        orientationListener.disable();
        showBackgroundNotification(false);

        closeSession(false);
        if (watchdog != null) {
            watchdog.stopListener();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied whenever the window regains focus, e.g. after a dialog or
        // the keyboard closes.
        if (hasFocus) {
            applySystemUiFlags();
        }
    }

    /**
     * Sets gamepad index to be either 0(first) or 1(second gamepad).
     * If there is only one gamepad or the gamepad is enabled, index is set to 0 (first).
     */
    public void updateGamepadIndex(boolean gamepadEnabled) {
        if (gamepads.length == 1 || gamepadEnabled) { //single or first controller
            gamepadIndex = 0;
        } else { // second controller
            gamepadIndex = 1;
        }
    }

    protected void applySystemUiFlags() {
        // The layout flags keep content drawn full-screen behind the bars in every state; the hide
        // and immersive flags are added only while the action bar is hidden, so showing the bar
        // also reveals the system bars.
        int appFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (!actionBarVisible) {
            appFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        getWindow().getDecorView().setSystemUiVisibility(appFlags);
    }

    /**
     * Does nothing without a touch handler. keyboardShownTime doubles as the shown flag read by
     * toggleKeyboard and onTouchDown.
     */
    protected void setKeyboardVisible(boolean keyboardVisible) {
        if (touchHandler == null) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboardVisible) {
            // Focus and the keyboard request are delayed 100 ms, but the timestamp is set now, so
            // onTouchDown's 20 ms window starts at the request.
            touchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    touchHandler.requestFocus();
                    imm.showSoftInput(touchHandler, InputMethodManager.SHOW_FORCED);
                }
            }, 100);

            keyboardShownTime = SystemClock.uptimeMillis();
        }
        else {
            // Hiding clears the timestamp and reapplies immersive flags, which the keyboard can
            // disturb.
            imm.hideSoftInputFromWindow(touchHandler.getWindowToken(), 0);
            keyboardShownTime = 0;

            applySystemUiFlags();
        }
        updateTouchDownListener(keyboardShownTime > 0, actionBarVisible);
    }

    /**
     * Dismissing and then clearing the reference makes repeated calls do nothing.
     */
    protected void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isSessionActive() {
        return gameActive;
    }

    /**
     * Back toggles the action bar instead of leaving the activity, since the base implementation
     * is not called; leaving goes through the stop-stream menu item.
     */
    @Override
    public void onBackPressed() {
        // toggle the actionbar
        if (actionBarVisible) {
            actionBarVisible = false;
            applySystemUiFlags();
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
        else {
            actionBarVisible = true;
            applySystemUiFlags();
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        }
        updateTouchDownListener(keyboardShownTime > 0, actionBarVisible);
    }

    /**
     * True for 0, 180 and 360 degrees and false for 90, 270 and any value that is not a multiple
     * of 90.
     */
    public boolean isAxisAlignedAngle(int orientationModuloDegrees) {
        return orientationModuloDegrees == 0 || orientationModuloDegrees  == 360 || orientationModuloDegrees  == 180;
    }

    public boolean isPaused() {
        return paused;
    }

    public void onDeviceOrientationChanged(int orientation) {
        // Example: a reading of 350 rounds to 360; with offset 0 the delta 350 becomes 360 - 350 =
        // 10, inside the 65-degree dead zone, so only lastCenteredTime is updated.
        rotation = ((int)Math.round((double)orientation / 90.0)) * 90;
        int delta = orientation - orientationOffset;
        if (delta > 180) {
            delta = (360 - delta);
        }
        // Example: offset 270 and reading 10 give delta -260, which becomes 100 and is past the
        // dead zone.
        if (delta < -180) {
            delta += 360;
        }
        long currentTime = System.currentTimeMillis();
        if (Math.abs(delta) > 65) {
            // rotated past the dead zone
            if (requestedOrientation == 2 && currentTime - lastOrientationSentTime > 1500 && currentTime - lastCenteredTime > 500) {
                orientationOffset = ((int)Math.round((double)orientation / 90.0)) * 90;
                gc_send_appmsg(String.format("CLIENTDEVICE-ORIENTATION:%d", isAxisAlignedAngle(orientationOffset) ? 1 : 0));
                lastOrientationSentTime = currentTime;
            }
            return;
        }
        lastCenteredTime = currentTime;

    }

    @Override
    public void onExitConfirmed(DialogFragment dialog) {
        // Closes the session without the forced error path and then kills the process.
        if(dialog != null) {
            dialog.dismiss();
        }
        closeSession(false);
        exitApp();
    }

    /**
     * Called by onResume with the intent's text when the intent carries no extras.
     */
    protected void onUnknownAppMessage(String appmsg) {
        /* subclasses may handle unknown messages */
    }

    protected void showAboutDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.settings_about_title);
        dialog.setPositiveButton(R.string.close_dialog, null);

        final int id = R.raw.gcinfo;

        try {
            // Load a large info buffer of all the data at once
            InputStream stream = getResources().openRawResource(id);
            // The whole raw resource is read into one buffer and rendered as legacy HTML; any
            // exception shows a fixed error line instead.
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            dialog.setMessage(Html.fromHtml(new String(data), Html.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {
            dialog.setMessage("Error: can't show about box contents.");
        }
        AlertDialog dialogHandle = dialog.create();
        dialogHandle.show();
    }

    public void reportHwDecoderLatency() {
        if (!gameActive) {
            return;
        }
        // A result of -1 reports nothing; otherwise the value goes to the server with the device
        // name, e.g. 5 from "Acme X1" sends "ANDROID-HW-DECODER-LATENCY:Acme X1:5" and, being
        // above 3, switches to software decoding.
        int latency = gc_get_hwecoder_minium_latency();
        if (latency == -1) {
            return;
        }
        gc_send_appmsg(String.format("ANDROID-HW-DECODER-LATENCY:%s:%d", getDeviceName(), latency));
		if (latency > 3) {
            fallBackToSwDecoding();
		}
    }

    @Override
    public void onErrorDialogDismissed(DialogFragment dialog) {
        if (dialog != null) {
            dialog.dismiss();
            // Dialogs from showErrorDialog carry "finishAfter": true exits the app, false returns
            // and keeps the session; a null dialog or one without the key closes the session.
            if (dialog.getArguments().containsKey("finishAfter")) {
                if (dialog.getArguments().getBoolean("finishAfter")) {
                    exitApp();
                }
                return;
            }
        }
        closeSession(false);
    }

    public void connectToServer(String hostname, int port, String securityToken) {
        // Per-session state is reset before anything else so nothing from an earlier connection
        // survives into this one.
        gameThread = null;
        gamepads = null;
        touchHandler = null;
        inputDeviceManager = null;
        sensorController = null;

        sessionClosing = false;
        gameActive = false;
        backgrounded = false;
        streamRotated = false;
        showBackgroundNotification(false);
        showStreamNotification(false);

        // Security tokens starting with "INPUTONLY:" select the input-only layout; the layout must
        // be set before the findViewById calls below.
        if (securityToken.startsWith("INPUTONLY:")) {
            setContentView(R.layout.gc_session_premouse);
            inputOnly = true;
        } else {
            setContentView(R.layout.gc_session);
            inputOnly = false;
        }
        bufferView = (GCClientBufferView) findViewById(R.id.bufferView);
        progressDialog = ProgressDialog.show(GCClientActivity.this, "", getResources().getString(R.string.serverlist_connectingpleasewait), true);

        PreferenceStore prefs = new PreferenceStore(GCClientActivity.this);
        // Tilt and the virtual gamepad start off each connection until the server sends an input
        // configuration.
        prefs.setAccelerometerControl(false);
        prefs.setGamepadEnabled(false);
        if (watchdog != null) {
            watchdog.stopListener();
            watchdog = null;
        }
        watchdog = new LocalSocketListener(this);
        watchdog.start();
        // The thread must be constructed before the gc_set_* calls, since its constructor loads
        // the library those natives live in.
        gameThread = new NativeGameThread(this, inputOnly); // loads the native library
        gc_set_server_address(hostname, port);
        gc_set_security_token(securityToken);
        // Input-only sessions decode in software and lock to landscape until the server requests
        // another orientation.
        if (inputOnly) {
            hwDecodeEnabled = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        bufferView.startRendering(!inputOnly, hwDecodeEnabled);
        if (!inputOnly) {
            bufferView.setMatchOrientation(false);
        }
        if (inputOnly) {
            gamepads = new InputController[2];
            gamepads[0] = createInputOnlyGamepad();
            // Both input-only controllers get an inactivity timeout of 0.
            gamepads[0].setInactivityTimeout(0);
            gamepads[1] = createSecondaryGamepad();
            gamepads[1].setInactivityTimeout(0);
        } else {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            String sampleRate = audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String outputBufferSize = audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            // Output sample rate and frames per buffer come from the audio system when reported,
            // otherwise 44100 and 1024.
            gc_setup_audio_playback(sampleRate != null ? Integer.parseInt(sampleRate) : 44100, outputBufferSize != null ? Integer.parseInt(outputBufferSize) : 1024);
            gamepads = new InputController[1];
            gamepads[0] = createTouchscreenGamepad();
        }
        gamepadIndex = 0;

        // The first controller is bound here because gamepadIndex was just reset to 0.
        bufferView.setFrameListener(gamepads[0]);

        touchHandler = (TouchHandler) findViewById(R.id.touchHandler);
        if (touchHandler != null) {
            touchHandler.setGamepad(gamepads[gamepadIndex]);
            touchHandler.setInputOnly(inputOnly);

            // Set IME_FLAG_NO_FULLSCREEN for the on-screen keyboard
            touchHandler.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // The Enter key callback hides the on-screen keyboard.
            touchHandler.setOnKeyListener(new KeyEventHandler(0, new KeyEventHandler.EnterKeyCallback() {
                @Override
                public void onEnterPressed() {
                    setKeyboardVisible(false);
                }
            }));
        }

        // Set just before start so the thread's closing check sees a launched session; the input
        // device manager is created last, so earlier hardware events go through normal dispatch.
        gameLaunched = true;
        gameThread.start();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inputDeviceManager = createInputDeviceManager();
    }
}
