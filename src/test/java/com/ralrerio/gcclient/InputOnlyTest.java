/*
 * Runs GCClientActivity in input-only mode, started by inputOnly(), and checks the lines the test
 * server receives from the touchpad, from the touch panel at pad(1) and from the virtual gamepad
 * at pad(0). Tests switch between touch and gamepad with TABLETINPUTMETHOD messages sent through
 * deliver. They then call layout(1920, 1080) so the controls have positions before they are
 * tapped. Within each test, touches, menu selections and server messages run in order, and drain
 * clears earlier lines before each comparison.
 */
package com.ralrerio.gcclient;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.FrameLayout;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Input-only sessions ("INPUTONLY:" token): touchpad, panel, second gamepad, button-miss overlay. */
public class InputOnlyTest extends SessionTestBase {
    /**
     * Touches down and up at one point and returns every line sent since the last drain, which
     * includes lines from taps made earlier in the same step.
     */
    private List<String> touchAt(int x, int y) throws InterruptedException {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
        return drain();
    }

    @Test
    public void inputOnlyTokenGivesTouchpadPanelAndGamepad() throws Exception {
        GCClientActivity a = inputOnly();
        // The touchpad announces its name and the activity asks for sensor landscape orientation.
        assertTrue(await("TOUCH_INPUT_NAME Remote touchpad"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        drain();
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_MOVE, 150, 120);
        touch(ACTION_UP, 150, 120);
        // The down at (100, 100) is not sent, so the first line is at the moved position. The 258
        // tap pair follows the MULTITOUCH lines, so its release is awaited before draining.
        assertTrue(await("INPUT 258 0"));
        assertEquals(List.of("MULTITOUCH 240 150 120 100", "MULTITOUCH 240 150 120 0", "INPUT 258 1", "INPUT 258 0"), drain());

        deliver("aTABLETINPUTMETHOD:touch");
        layout(1920, 1080);
        // On the panel, buttons[1] sends the 258 pair and buttons[0] sends the 259 pair.
        tap(pad(1).buttons[1]);
        tap(pad(1).buttons[0]);
        assertEquals(List.of("INPUT 258 1", "INPUT 258 0", "INPUT 259 1", "INPUT 259 0"), drain());

        deliver("aTABLETINPUTMETHOD:gamepad");
        layout(1920, 1080);
        InputController.DpadControl dpad = pad(0).dpad;
        // The first four lines give the layout width and height, then the d-pad size in the upper
        // 16 bits with 10000 below, then its center packed as y << 16 | x. For example, a center
        // at (200, 800) would give 800 * 65536 + 200 = 52429000.
        assertEquals(List.of("INPUT 278 1920", "INPUT 279 1080", "INPUT 280 " + (dpad.getSize() << 16 | 10000),
                "INPUT 281 " + (dpad.getCenterY() << 16 | dpad.getCenterX())), drain().subList(0, 4));
        // buttons[12] sends 19 and buttons[8] sends 20.
        tap(pad(0).buttons[12]);
        tap(pad(0).buttons[8]);
        assertEquals(List.of("INPUT 19 1", "INPUT 19 0", "INPUT 20 1", "INPUT 20 0"), drain());
    }

    @Test
    public void quickTapOnlyAndMovesAtMostEvery20ms() throws Exception {
        inputOnly();
        drain();
        // The move to 110 goes out. The move to 120 comes within 20 ms of it and is dropped, and
        // after 20 ms idle the move to 130 goes out. Holding for 200 ms before lifting means no
        // 258 tap lines are sent, and the release reuses the last position with pressure 0.
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_MOVE, 110, 100);
        touch(ACTION_MOVE, 120, 100);
        idleFor(20);
        touch(ACTION_MOVE, 130, 100);
        idleFor(200);
        touch(ACTION_UP, 130, 100);
        assertEquals(List.of("MULTITOUCH 240 110 100 100", "MULTITOUCH 240 130 100 100", "MULTITOUCH 240 130 100 0"), drain());
    }

    @Test
    public void gamepadGeometryAndMenuRow() throws Exception {
        GCClientActivity a = inputOnly();
        deliver("aTABLETINPUTMETHOD:gamepad");
        layout(1920, 1080);
        InputController g = pad(0);
        // unbound buttons and the hidden left stick go out with size 0, the hidden stick at (-1, -1)
        List<String> lines = drain();
        // The hidden stick has size 0, which leaves only the low word, 128, and (-1 << 16) | -1 is
        // -1 as an int, so its position line comes right after. An unbound button shows as size 0
        // with low word 1.
        assertEquals(lines.indexOf("INPUT 280 128") + 1, lines.indexOf("INPUT 281 -1"));
        assertTrue(lines.contains("INPUT 280 1"));
        // The config sets the labels of buttons[0] and buttons[12], and buttons[0] is then sent
        // again with a non-zero size and its center.
        deliver("aINPUTCONFIG:p\nINPUTCONFIG-AXIS:\n1:a\tJump\n19:s\tMenu\n");
        ControlBase jump = g.buttons[0];
        lines = drain();
        assertTrue(lines.contains("INPUT 280 " + (jump.getSize() << 16 | 1)));
        assertTrue(lines.contains("INPUT 281 " + (jump.getCenterY() << 16 | jump.getCenterX())));
        assertEquals("Menu", g.buttons[12].getLabel(0));

        tap(g.buttons[9]); // help on: a press shows its label, at most every 2.5 s
        idleFor(3000);
        // After 3 s, the first press shows its label. A second press straight after it falls
        // within 2.5 s and shows nothing. Once buttons[9] turns help off again, no label is shown,
        // so the toast count is unchanged.
        tap(jump);
        assertEquals("Jump", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        tap(jump);
        tap(g.buttons[9]);
        idleFor(3000);
        tap(jump);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // buttons[13] shows the action bar, buttons[11] turns tilt steering on and stays toggled,
        // and buttons[10] opens the keyboard.
        tap(g.buttons[13]);
        assertTrue(a.actionBarVisible);
        tap(g.buttons[11]);
        assertTrue(prefs().isAccelerometerControl());
        assertTrue(g.buttons[11].isToggled());
        tap(g.buttons[10]);
        assertTrue(keyboardShown(a));
    }

    @Test
    public void trackpadHelpOnceLeftHandedPanelGuideAndMenu() throws Exception {
        GCClientActivity a = inputOnly();
        deliver("aTABLETINPUTMETHOD:touch");
        // Entering touch mode shows the trackpad help in an ErrorDialogFragment, and dismissing it
        // must not finish the activity.
        DialogFragment help = (DialogFragment) a.getFragmentManager().findFragmentByTag("ErrorDialogFragment");
        assertEquals(a.getString(R.string.controller_trackpad_title), help.getArguments().getString("title"));
        help.dismiss();
        idleFor(0);
        assertFalse(a.isFinishing());
        layout(1920, 1080);
        View guide = a.findViewById(R.id.touchmode_image);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Right-handed, buttons[0] sits at x 80 and buttons[2] at x 1866. Left-handed mirrors them
        // across the 1920-wide screen, to 1920 - 80 = 1840 and 1920 - 1866 = 54, and moves the
        // guide image to the bottom left.
        assertEquals(80, pad(1).buttons[0].getCenterX());
        assertEquals(1866, pad(1).buttons[2].getCenterX());

        Menu menu = menu(a);
        // In touch mode the tilt steering, keyboard, hardware decoding and overlay items are
        // hidden, while right click and left-handed touch are shown.
        for (int id : new int[] {R.id.action_toggletiltsteering, R.id.action_showKeyboard, R.id.action_disable_hwdecoding,
                R.id.action_togglebuttonmissoverlay}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        assertTrue(menu.findItem(R.id.action_clickRMB).isVisible() && menu.findItem(R.id.action_lefthandedtouch).isVisible());

        select(a, R.id.action_lefthandedtouch);
        layout(1920, 1080);
        assertEquals(1840, pad(1).buttons[0].getCenterX());
        assertEquals(54, pad(1).buttons[2].getCenterX());
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) guide.getLayoutParams()).gravity);

        deliver("aTABLETINPUTMETHOD:gamepad");
        // Gamepad mode hides the guide image and the right-click and pause items.
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(menu(a).findItem(R.id.action_clickRMB).isVisible() || menu(a).findItem(R.id.action_pauseButton).isVisible());
        deliver("aTABLETINPUTMETHOD:touch");
        // Going back to touch mode does not show the help a second time.
        assertNull(a.getFragmentManager().findFragmentByTag("ErrorDialogFragment"));
    }

    @Test
    public void buttonMissOverlayModes() throws Exception {
        GCClientActivity a = inputOnly();
        deliver("aTABLETINPUTMETHOD:gamepad");
        layout(1920, 1080);
        ControlBase back = pad(0).buttons[8];
        // The overlay reports touches as MULTITOUCH 270 lines, either as a hit at the back
        // button's center or as a miss at (960, 100), where a plain touch sends nothing.
        String at = "MULTITOUCH 270 " + back.getCenterX() + " " + back.getCenterY();
        List<String> miss = List.of("MULTITOUCH 270 960 100 100", "MULTITOUCH 270 960 100 0");
        drain();
        tap(back);
        // Without the overlay, the tap sends only the 20 pair and the touch at the empty spot
        // sends nothing.
        assertEquals(List.of("INPUT 20 1", "INPUT 20 0"), touchAt(960, 100));

        deliver("aBUTTONMISSOVERLAY-ENABLE:2:Remote touchpad");
        assertTrue(menu(a).findItem(R.id.action_togglebuttonmissoverlay).isVisible());
        tap(back);
        // Mode 2 for the touchpad reports both the hit, inside the button's press and release, and
        // the miss.
        assertEquals(List.of("INPUT 20 1", at + " 100", at + " 0", "INPUT 20 0", miss.get(0), miss.get(1)), touchAt(960, 100));

        // misses only; a mode for another device is ignored
        deliver("aBUTTONMISSOVERLAY-ENABLE:1:Remote touchpad", "aBUTTONMISSOVERLAY-ENABLE:0:Remote touch screen");
        tap(back);
        assertEquals(List.of("INPUT 20 1", "INPUT 20 0", miss.get(0), miss.get(1)), touchAt(960, 100));
        // The menu item turns the overlay off and then on again, and once it is back on it still
        // reports misses only.
        select(a, R.id.action_togglebuttonmissoverlay);
        assertEquals(List.of(), touchAt(960, 100));
        select(a, R.id.action_togglebuttonmissoverlay);
        assertEquals(miss, touchAt(960, 100));
        // Pausing an input-only session only pauses decoding
        controller.pause();
        // The wait lets the pause line arrive, and no other line follows and no idle timer is set.
        Thread.sleep(450);
        assertEquals(List.of("PAUSE 1"), drain());
        assertNull(a.idleTimer);
    }

    @Test
    public void lostConnectionOffersReconnectOrPortalReset() throws Exception {
        GCClientActivity a = inputOnly();
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(a);
        saved.edit().putString("mStartUrl", "http://portal/start").commit();
        // This server line ends the session and shows the lost-connection dialog.
        server.send("d");
        assertTrue(idleUntil(() -> a.alertDialog != null && a.alertDialog.isShowing()));
        assertFalse(a.isSessionActive());
        // The negative choice clears the saved start URL, returns to the pairing screen and
        // finishes the activity.
        a.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertNull(saved.getString("mStartUrl", null));
        assertEquals(GCClientPairingCodeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // A second dialog is built directly, and its positive choice also leads back to the
        // pairing screen. That start arrives later, so the test polls for it, and the one-element
        // array lets the lambda store the intent.
        androidx.appcompat.app.AlertDialog reconnect = a.createDisconnectDialog();
        reconnect.show();
        reconnect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        assertTrue(idleUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(GCClientPairingCodeActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
