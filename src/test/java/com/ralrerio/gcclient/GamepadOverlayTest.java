/*
 * The tests drive a streaming session through the SessionTestBase helpers: deliver feeds server
 * messages, layout and onSurfaceChanged lay the gamepad out, and touch sends motion events. drain
 * is called before each checked action, so the list it returns next holds only that action's INPUT
 * lines. The tests check the codes each control sends, control positions for each input mode and
 * for phone and tablet screens, and how touches slide between controls or reach the stream.
 */
package com.ralrerio.gcclient;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import java.util.List;
import org.junit.Test;

/** The on-screen gamepad of a streaming session, laid out and drawn through the renderer. */
public class GamepadOverlayTest extends SessionTestBase {
    /**
     * Binds scancodes 1 to 8 and 130, so setKeyBinding switches on all eight game buttons and the
     * first stick, which otherwise stay inactive.
     */
    private static final String ALL_BOUND = "aINPUTCONFIG:all\nINPUTCONFIG-AXIS:\n1:a\tA\n2:b\tB\n3:x\tX\n4:y\tY\n"
            + "5:l\tLB\n6:r\tRB\n7:lt\tLT\n8:rt\tRT\n130:s\tLook\n";

    private static void assertAt(ControlBase c, int x, int y) {
        // Comparing a single "x,y" string shows both coordinates when the assertion fails.
        assertEquals(x + "," + y, c.getCenterX() + "," + c.getCenterY());
    }

    private static void dpi400(GCClientActivity a) {
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // Forces 400 dpi in the resource metrics, which the expected phone positions below are
        // computed for.
        dm.xdpi = dm.ydpi = 400;
    }

    /** Switches the input mode and lays the gamepad out again for 1920x1080. */
    private void mode(GCClientRenderer r, String mode) throws Exception {
        deliver("aTABLETINPUTMETHOD:" + mode);
        // A new surface size lays the controls out again, so the newly delivered mode takes
        // effect.
        r.onSurfaceChanged(null, 1920, 1080);
    }

    @Test
    public void gamepadControlsSendTheirInputCodesAndFade() throws Exception {
        stream();
        deliver("aTABLETINPUTMETHOD:gamepad_stick_dpad", ALL_BOUND);
        GCClientRenderer renderer = layout(1920, 1080);
        assertEquals(0.6f, drawnAlpha(), 0.001f);
        InputController g = pad(0);
        // Clears the lines sent during layout, so the next drain holds only the taps.
        drain();
        for (int i = 0; i < 8; i++) tap(g.buttons[i]);
        List<String> lines = drain();
        for (int i = 1; i <= 8; i++) {
            // Each release must come straight after its press, so no key is left held.
            assertTrue(lines.indexOf("INPUT " + i + " 1") >= 0);
            assertEquals(lines.indexOf("INPUT " + i + " 1") + 1, lines.indexOf("INPUT " + i + " 0"));
        }
        // The touches stay 2 pixels inside the d-pad edge, so both points, straight up and then
        // straight right, fall on the pad.
        int x = g.dpad.getCenterX(), y = g.dpad.getCenterY(), r = g.dpad.getSize() / 2 - 2;
        touch(ACTION_DOWN, x, y - r);
        touch(ACTION_MOVE, x + r, y);
        touch(ACTION_UP, x + r, y);
        assertEquals(List.of("INPUT 10000 0", "INPUT 10000 9000", "INPUT 10000 -1"), drain());
        InputController.StickControl look = g.sticks[0], move = g.sticks[1];
        // The look stick is pressed at its right edge and the move stick at its top edge, so each
        // sends one full-scale axis value and then zeros on release.
        touch(ACTION_DOWN, look.getCenterX() + look.getSize() / 2, look.getCenterY());
        touch(ACTION_UP, look.getCenterX(), look.getCenterY());
        touch(ACTION_DOWN, move.getCenterX(), move.getCenterY() - move.getSize() / 2);
        touch(ACTION_UP, move.getCenterX(), move.getCenterY());
        assertEquals(List.of("INPUT 130 65535", "INPUT 130 0", "INPUT 131 0",
                "INPUT 129 -65535", "INPUT 128 0", "INPUT 129 0"), drain());
        // untouched for the 5 s timeout plus the 1 s fade: drawn at the minimum alpha
        idleFor(7000);
        // A frame is drawn so the faded alpha is the one recorded.
        renderer.onDrawFrame(null);
        assertEquals(0.1f, drawnAlpha(), 0.001f);
    }

    @Test
    public void layoutFollowsInputModeAndScreenSize() throws Exception {
        GCClientActivity a = stream();
        dpi400(a);
        InputController g = pad(0);
        deliver("aTABLETINPUTMETHOD:gamepad");
        GCClientRenderer r = layout(1920, 1080);
        // phone, 1920x1080 at 400 dpi: grid 1080, button square 540, buttons 168
        assertTrue(g.dpad.isActive());
        assertFalse(g.sticks[1].isActive());
        assertAt(g.dpad, 270, 810);
        assertEquals(486, g.dpad.getSize());
        assertAt(g.sticks[0], 1110, 810);
        assertEquals(437, g.sticks[0].getSize());
        // Buttons 0 to 3 sit left of, below, right of and above the point (1650, 810); 4 and 6 sit
        // on the left edge, and 5 and 7 on the right.
        int[][] at = {{1473, 810}, {1650, 987}, {1827, 810}, {1650, 633}, {93, 405}, {1827, 405}, {93, 135}, {1827, 135}};
        for (int i = 0; i < 8; i++) assertAt(g.buttons[i], at[i][0], at[i][1]);
        assertEquals(168, g.buttons[0].getSize());
        // In stick-only mode the d-pad is hidden and the move stick takes its old centre.
        mode(r, "gamepad_stick");
        assertFalse(g.dpad.isActive());
        assertAt(g.sticks[1], 270, 810);
        mode(r, "gamepad_dpad_stick");
        assertTrue(g.dpad.isActive() && g.sticks[1].isActive());
        // In the combined modes, the two left-hand controls run left to right in the order the
        // mode name gives.
        assertTrue(g.dpad.getCenterX() < g.sticks[1].getCenterX());
        mode(r, "gamepad_stick_dpad");
        assertTrue(g.sticks[1].getCenterX() < g.dpad.getCenterX());

        // a screen of 7 inches or more takes the tablet layout
        shadowOf(a.getWindowManager().getDefaultDisplay()).setXdpi(50);
        shadowOf(a.getWindowManager().getDefaultDisplay()).setYdpi(50);
        // The display now measures 1920/50 = 38.4 by 1080/50 = 21.6 inches, while the resource
        // metrics are set back to 400 dpi.
        dpi400(a);
        mode(r, "gamepad");
        assertAt(g.dpad, 324, 756);
        assertEquals(388, g.dpad.getSize());
        assertAt(g.buttons[1], 1578, 954);
        assertAt(g.buttons[4], 126, 270);
        assertAt(g.sticks[0], 948, 738);
        assertEquals(349, g.sticks[0].getSize());
        // The move stick again takes the d-pad's x, now at the tablet's y.
        mode(r, "gamepad_stick");
        assertAt(g.sticks[1], 324, 738);
    }

    @Test
    public void touchesSlideBetweenControlsAndReachTheStreamOnlyWithTouchAllowed() throws Exception {
        stream();
        deliver("aTABLETINPUTMETHOD:gamepad", ALL_BOUND);
        layout(1920, 1080);
        InputController g = pad(0);
        drain();
        // A tap on open screen above the controls sends nothing while touch input to the stream is
        // off.
        touch(ACTION_DOWN, 960, 100);
        touch(ACTION_UP, 960, 100);
        ControlBase from = g.buttons[0], to = g.buttons[2];
        // Sliding from button 0 onto button 2 releases the first and presses the second.
        touch(ACTION_DOWN, from.getCenterX(), from.getCenterY());
        touch(ACTION_MOVE, to.getCenterX(), to.getCenterY());
        touch(ACTION_UP, to.getCenterX(), to.getCenterY());
        int x = g.dpad.getCenterX(), y = g.dpad.getCenterY(), r = g.dpad.getSize() / 2;
        // Starting 2 pixels inside the d-pad's bottom edge and sliding 50 pixels past it still
        // ends in a single release.
        touch(ACTION_DOWN, x, y + r - 2);
        touch(ACTION_MOVE, x, y + r + 50);
        touch(ACTION_UP, x, y + r + 50);
        assertEquals(List.of("INPUT 1 1", "INPUT 1 0", "INPUT 3 1", "INPUT 3 0", "INPUT 10000 18000", "INPUT 10000 -1"),
                drain());
        // from the d-pad onto a button: the d-pad lets go, the button is pressed and released
        touch(ACTION_DOWN, x, y - r + 2);
        touch(ACTION_MOVE, from.getCenterX(), from.getCenterY());
        // The repeated move on the same point sends no second press: the expected list holds one
        // press of key 1.
        touch(ACTION_MOVE, from.getCenterX(), from.getCenterY());
        touch(ACTION_UP, from.getCenterX(), from.getCenterY());
        assertEquals(List.of("INPUT 10000 0", "INPUT 10000 -1", "INPUT 1 1", "INPUT 1 0"), drain());

        // With "+touch", a tap off the controls reaches the stream as MULTITOUCH lines, with a key
        // 258 press and release between them.
        deliver("aTABLETINPUTMETHOD:gamepad+touch");
        drain();
        touch(ACTION_DOWN, 960, 100);
        touch(ACTION_UP, 960, 100);
        assertEquals(List.of("MULTITOUCH 240 960 100 100", "INPUT 258 1", "INPUT 258 0", "MULTITOUCH 240 960 100 0"),
                drain());
    }
}
