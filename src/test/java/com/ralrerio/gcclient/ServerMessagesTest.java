/*
 * Sends game-server messages to a running session and checks their effects on preferences, the
 * first gamepad's InputController, the soft keyboard, orientation, toasts and dialogs. The 'a'
 * messages are KEY:value settings. 's' gives the stream width and height. 'd' ends the session
 * with a dialog, while a plain hang-up closes it quietly. Most messages go through deliver(),
 * which follows them with a marker orientation value and waits until the activity has taken that
 * value, so every earlier message has been handled before the assertions run. Preferences are read
 * through a fresh PreferenceStore on the running activity.
 */
package com.ralrerio.gcclient;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What each message of the game server does to a streaming session. */
public class ServerMessagesTest extends SessionTestBase {
    /**
     * An input config: a pattern line "race+", the axis line, and one binding with code 1. The
     * test expects code 1 to activate buttons[0]; in the same way, code 2 activates buttons[1] and
     * code 3 activates buttons[2].
     */
    private static final String CONFIG = "aINPUTCONFIG:race+\nINPUTCONFIG-AXIS:\n1:a\tJump\n";

    /**
     * The title is read from the dialog's appcompat alertTitle view, because the test compares it
     * with the app's string resources.
     */
    private static String title(GCClientActivity a) {
        return ((TextView) a.alertDialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Polls the main looper until the dialog exists and is showing. idleUntil gives up after 500
     * rounds with a 10 ms sleep each, about 5 s.
     */
    private static boolean dialogShows(GCClientActivity a) throws InterruptedException {
        return idleUntil(() -> a.alertDialog != null && a.alertDialog.isShowing());
    }

    @Test
    public void serverMessagesReachTheSession() throws Exception {
        GCClientActivity a = stream();
        PreferenceStore prefs = prefs();
        deliver("aTABLETINPUTMETHOD:gamepad_stick+touch", "aSHOWIMMEDIATEKEYBOARD:1", "aSMARTPHONE-UNSUPPORTED", "b");
        // Tokens joined by '+' combine, so "gamepad_stick+touch" turns on both the gamepad and
        // touch, and sets the pad to GAMEPAD_STICK mode.
        assertTrue(prefs.isGamepadEnabled() && prefs.isTouchEnabled());
        assertEquals(InputController.GamepadMode.GAMEPAD_STICK, pad(0).getInputMode());
        assertTrue(keyboardShown(a));
        ErrorDialogFragment error = (ErrorDialogFragment) a.getFragmentManager().findFragmentByTag("ErrorDialogFragment");
        // The unsupported-device message opens ErrorDialogFragment with finishAfter false, so
        // dismissing it leaves the activity running.
        assertEquals("Unsupported device", error.getArguments().getString("title"));
        assertFalse(error.getArguments().getBoolean("finishAfter"));
        TextView hint = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(a.getString(R.string.hint_message), hint.getText().toString());

        // 'd' is sent directly rather than through deliver; the test waits for the dialog instead.
        server.send("d");
        assertTrue(dialogShows(a));
        assertFalse(a.isSessionActive());
        assertNull(a.findViewById(R.id.bufferView));
        assertEquals(a.getString(R.string.session_terminated), title(a));
        // Only the positive button of the session-terminated dialog finishes the activity.
        a.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(a::isFinishing));
    }

    @Test
    public void inputMethodTokensAndKeyboardValues() throws Exception {
        GCClientActivity a = stream();
        PreferenceStore prefs = prefs();
        deliver("aTABLETINPUTMETHOD:gamepad_dpad_stick");
        assertTrue(prefs.isGamepadEnabled());
        assertFalse(prefs.isTouchEnabled());
        assertEquals(InputController.GamepadMode.GAMEPAD_DPAD_STICK, pad(0).getInputMode());
        // an unknown token or an empty method changes nothing
        deliver("aTABLETINPUTMETHOD:gamepad+mouse", "aTABLETINPUTMETHOD:");
        assertTrue(prefs.isGamepadEnabled());
        deliver("aTABLETINPUTMETHOD:touch");
        assertFalse(prefs.isGamepadEnabled());
        // a portrait-only game keeps the virtual gamepad off but remembers its mode
        deliver("aORIENTATIONSUPPORT:1", "aTABLETINPUTMETHOD:gamepad_stick_dpad");
        assertFalse(prefs.isGamepadEnabled());
        assertEquals(InputController.GamepadMode.GAMEPAD_STICK_DPAD, pad(0).getInputMode());

        // Value 2 shows the keyboard just like 1; value 0 hides it.
        deliver("aSHOWIMMEDIATEKEYBOARD:2");
        assertTrue(keyboardShown(a));
        deliver("aSHOWIMMEDIATEKEYBOARD:0");
        assertFalse(keyboardShown(a));
    }

    @Test
    public void orientationModesAndStreamSize() throws Exception {
        GCClientActivity a = stream();
        PreferenceStore prefs = prefs();
        // Mode 0 requests sensor landscape and mode 1 requests sensor portrait.
        deliver("aORIENTATIONSUPPORT:0");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        deliver("aORIENTATIONSUPPORT:1");
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        drain();
        // auto mode reports the device orientation at once: upright is 1
        deliver("aTABLETINPUTMETHOD:gamepad", "aORIENTATIONSUPPORT:2");
        assertTrue(drain().contains("APPMSG CLIENTDEVICE-ORIENTATION:1"));
        // a wide stream on an upright device requests nothing
        deliver("aORIENTATIONSUPPORT:2", "s1280 720");
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        assertTrue(prefs.isGamepadEnabled());
        // a tall one turns the screen and switches the virtual gamepad off, which then stays off
        deliver("aORIENTATIONSUPPORT:0");
        deliver("aORIENTATIONSUPPORT:2", "s720 1280");
        assertTrue(a.streamRotated);
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        assertFalse(prefs.isGamepadEnabled());
        // While the stream is rotated, the gamepad toggle has no effect. Once a wide stream clears
        // streamRotated, the toggle works again.
        select(a, R.id.action_toggletouch);
        assertFalse(prefs.isGamepadEnabled());
        deliver("s1280 720");
        assertFalse(a.streamRotated);
        select(a, R.id.action_toggletouch);
        assertTrue(prefs.isGamepadEnabled());
    }

    @Test
    public void newInputConfigEndsTiltSteeringAndBadOnesKeepTheBindings() throws Exception {
        GCClientActivity a = stream();
        PreferenceStore prefs = prefs();
        prefs.setAccelerometerControl(true);
        // A new pattern turns tilt steering off with a toast and applies the bindings: code 1
        // activates buttons[0] and leaves buttons[1] off.
        deliver(CONFIG);
        assertFalse(prefs.isAccelerometerControl());
        assertEquals("Tilt steering off", ShadowToast.getTextOfLatestToast());
        assertTrue(pad(0).buttons[0].isActive());
        assertFalse(pad(0).buttons[1].isActive());
        // the same pattern again is no change: tilt steering stays
        prefs.setAccelerometerControl(true);
        // The same "race+" pattern with an extra code-2 binding keeps tilt steering on but still
        // activates buttons[1].
        deliver(CONFIG + "2:b\tRun\n");
        assertTrue(prefs.isAccelerometerControl());
        assertTrue(pad(0).buttons[1].isActive());
        // a code out of range or a missing axis line rejects the whole config
        deliver("aINPUTCONFIG:race\nINPUTCONFIG-AXIS:\n3:x\tFire\n99999999999:y\tBad\n", "aINPUTCONFIG:race\n3:x\tFire\n");
        assertTrue(pad(0).buttons[1].isActive());
        assertFalse(pad(0).buttons[2].isActive());
        // an empty pattern is a pattern too
        deliver("aINPUTCONFIG:\nINPUTCONFIG-AXIS:\n3:x\tFire\n");
        assertTrue(pad(0).buttons[2].isActive());
    }

    @Test
    public void lostConnectionWhileRoamingSaysConnectionError() throws Exception {
        GCClientActivity a = stream();
        // notRoaming false marks the network as roaming. A 'd' then shows the connection-error
        // title and sets exitDialogShown.
        TestNetwork.set(false, true);
        server.send("d");
        assertTrue(dialogShows(a));
        assertEquals(a.getString(R.string.connection_error), title(a));
        assertTrue(a.exitDialogShown);
    }

    @Test
    public void serverHangUpClosesTheStreamingSessionWithoutDialog() throws Exception {
        GCClientActivity a = stream();
        // A hang-up with no 'd' closes the session and removes the buffer view, but opens no
        // dialog and does not finish the activity.
        server.hangUp();
        assertTrue(idleUntil(() -> !a.isSessionActive() && a.findViewById(R.id.bufferView) == null));
        // The extra 100 ms lets any delayed dialog be posted before the test checks that none
        // appeared.
        idleFor(100);
        assertNull(a.alertDialog);
        assertNull(a.getFragmentManager().findFragmentByTag("ErrorDialogFragment"));
        assertFalse(a.isFinishing());
    }
}
