/*
 * Drives a streamed GCClientActivity with synthetic Android input and checks the text lines the
 * test server receives for each event. The helpers build the events. fingers and type feed the
 * activity's static touchHandler. padKey and plug fake a gamepad that is registered with the
 * shadow InputManager under device id 7. drainAfter waits for release lines sent by timers before
 * it collects. Each test calls stream() and drain() first, so only lines caused by its own events
 * are compared. Tilt readings are pushed through the shadow SensorManager.
 */
package com.ralrerio.gcclient;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.*;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.shadows.*;

/** Touch screen, typed keys, hardware gamepads and tilt steering in a streaming session. */
public class InputDevicesTest extends SessionTestBase {

    /** A touch event with pointers {x, y, pressure %} whose ids are their indexes. */
    private static void fingers(int action, int[]... p) {
        // Each int[] is one pointer given as {x, y, pressure in percent}, so {300, 400, 50}
        // becomes x 300, y 400 and pressure 0.5. The id array passed to obtain holds two entries,
        // so callers pass one or two pointers.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = p[i][0];
            coords[i].y = p[i][1];
            coords[i].pressure = p[i][2] / 100f;
        }
        GCClientActivity.touchHandler.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, p.length, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    private static boolean type(KeyEvent e) {
        return GCClientActivity.touchHandler.dispatchKeyEvent(e);
    }

    /** A key of hardware gamepad 7 (Robolectric's events carry their device themselves). */
    private static KeyEvent padKey(int action, int code, int repeat) {
        // The arguments are down time, event time, action, key code, repeat count, meta state,
        // device id 7, scan code and flags, with gamepad source. A repeat count of 1 marks an
        // auto-repeated press.
        KeyEvent e = new KeyEvent(0, 0, action, code, repeat, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // The shadow is pointed at the device registered by plug, because the id alone does not
        // attach it.
        shadowOf(e).setDevice(InputDevice.getDevice(7));
        return e;
    }

    private static void plug(GCClientActivity a, InputDeviceBuilder pad) {
        // Every pad gets id 7, which is the id padKey targets, so a pad plugged after another is
        // removed reuses it.
        shadowOf(a.getSystemService(InputManager.class)).addInputDevice(pad.setId(7).build());
    }

    /** The lines up to the given releases, sorted: each release comes from its own timer. */
    private List<String> drainAfter(String... releases) throws InterruptedException {
        // Release lines come from separate timers, so each named release is awaited first and the
        // drained lines are sorted, which makes the comparison independent of their arrival order.
        for (String r : releases) assertTrue(await(r));
        List<String> l = drain();
        Collections.sort(l);
        return l;
    }

    @Test
    public void touchTypedKeyAndGamepadReachTheServer() throws Exception {
        GCClientActivity a = stream();
        drain();
        // One touch gives a MULTITOUCH line with pressure 100 on down and 0 on up, and these
        // bracket an INPUT 258 press and release.
        touch(ACTION_DOWN, 100, 200);
        touch(ACTION_UP, 100, 200);
        assertEquals(List.of("MULTITOUCH 240 100 200 100", "INPUT 258 1", "INPUT 258 0", "MULTITOUCH 240 100 200 0"), drain());
        // A typed key sends one 260 line, plus a press/release pair on 597 that arrives later.
        assertTrue(type(new KeyEvent(ACTION_DOWN, KEYCODE_A)));
        assertEquals(List.of("INPUT 260 65633", "INPUT 597 0", "INPUT 597 1"), drainAfter("INPUT 597 0"));
        // The first key from a plugged pad announces the device before its button lines, and 96 is
        // the value of KEYCODE_BUTTON_A.
        plug(a, InputDeviceBuilder.newBuilder().setName("Pad One").setSources(InputDevice.SOURCE_GAMEPAD));
        assertTrue(a.dispatchKeyEvent(padKey(ACTION_DOWN, KEYCODE_BUTTON_A, 0)));
        assertTrue(a.dispatchKeyEvent(padKey(ACTION_UP, KEYCODE_BUTTON_A, 0)));
        assertEquals(List.of("DEVICE_PLUGGED 1 0 Pad One", "DEVICE_AXIS 1 96 1", "DEVICE_AXIS 1 96 0"), drain());
        shadowOf(a.getSystemService(InputManager.class)).removeInputDevice(7);
        // The unplug line arrives asynchronously, so it is awaited rather than drained.
        assertTrue(await("DEVICE_UNPLUGGED 1"));
        // a pad plugged in while the monitor of the last one winds down is watched too
        plug(a, InputDeviceBuilder.newBuilder().setName("Pad Two").setSources(InputDevice.SOURCE_GAMEPAD));
        assertTrue(a.dispatchKeyEvent(padKey(ACTION_DOWN, KEYCODE_BUTTON_A, 0)));
        shadowOf(a.getSystemService(InputManager.class)).removeInputDevice(7);
        // The count runs over all lines from server.lines(), so two unplug lines mean both pads
        // were reported gone.
        assertTrue(idleUntil(() -> server.lines().stream().filter("DEVICE_UNPLUGGED 1"::equals).count() == 2));
    }

    /**
     * Pointer ids 0 and 1 map to slots 240 and 241. A pointer going down or up adds its own INPUT
     * 258 line, a move sends one line per pointer, and a lifted pointer is reported with pressure
     * 0 at its last position.
     */
    @Test
    public void multitouchPointersAndScaledPressure() throws Exception {
        stream();
        drain();
        fingers(ACTION_DOWN, new int[] {100, 200, 100});
        // 0x100 puts pointer index 1 into the action's index bits, so this is the second finger
        // going down. Only the new pointer's line is sent, not the first finger's changed
        // pressure.
        fingers(MotionEvent.ACTION_POINTER_DOWN | 0x100, new int[] {100, 200, 50}, new int[] {300, 400, 50});
        fingers(MotionEvent.ACTION_MOVE, new int[] {110, 210, 100}, new int[] {310, 410, 100});
        fingers(MotionEvent.ACTION_POINTER_UP | 0x100, new int[] {110, 210, 100}, new int[] {310, 410, 100});
        fingers(ACTION_UP, new int[] {110, 210, 100});
        assertEquals(List.of("MULTITOUCH 240 100 200 100", "INPUT 258 1", "MULTITOUCH 241 300 400 50", "INPUT 258 1",
                "MULTITOUCH 240 110 210 100", "MULTITOUCH 241 310 410 100", "INPUT 258 0", "MULTITOUCH 241 310 410 0",
                "INPUT 258 0", "MULTITOUCH 240 110 210 0"), drain());
    }

    @Test
    public void typedKeyRules() throws Exception {
        GCClientActivity a = stream();
        drain();
        // Showing the keyboard and then pressing Enter hides it again, and Enter sends the 2 and
        // 513 pairs and one 260 line.
        select(a, R.id.action_showKeyboard);
        assertTrue(keyboardShown(a));
        assertTrue(type(new KeyEvent(ACTION_DOWN, KEYCODE_ENTER)));
        assertFalse(keyboardShown(a));
        assertEquals(List.of("INPUT 2 0", "INPUT 2 1", "INPUT 260 65549", "INPUT 513 0", "INPUT 513 1"),
                drainAfter("INPUT 2 0", "INPUT 513 0"));
        // A modifier key alone sends only its press/release pair, with no 260 line.
        type(new KeyEvent(ACTION_DOWN, KEYCODE_SHIFT_LEFT));
        assertEquals(List.of("INPUT 516 0", "INPUT 516 1"), drainAfter("INPUT 516 0"));
        // This constructor builds an ACTION_MULTIPLE event carrying the characters. Each of the
        // two characters gets its own 260 line and its own press/release pair.
        type(new KeyEvent(SystemClock.uptimeMillis(), "hé", 0, 0));
        assertEquals(List.of("INPUT 260 65640", "INPUT 260 65769", "INPUT 604 0", "INPUT 604 1", "INPUT 733 0", "INPUT 733 1"),
                drainAfter("INPUT 604 0", "INPUT 733 0"));
        // key releases, menu and volume keys, Back and game controller keys send nothing
        assertTrue(type(new KeyEvent(ACTION_UP, KEYCODE_A)));
        for (int k : new int[] {KEYCODE_MENU, KEYCODE_VOLUME_UP, KEYCODE_BACK}) type(new KeyEvent(ACTION_DOWN, k));
        type(padKey(ACTION_DOWN, KEYCODE_A, 0));
        // The pause gives lines sent by timers time to arrive, so the empty list shows that
        // nothing was sent rather than that lines were still pending.
        Thread.sleep(200);
        assertEquals(List.of(), drain());
    }

    @Test
    public void hardwareGamepadAxesKeysAndUnplug() throws Exception {
        GCClientActivity a = stream();
        // The name is given with surrounding spaces and arrives trimmed in DEVICE_PLUGGED. Both
        // stick axes range from -1 to 1 with a flat of 0.1.
        plug(a, InputDeviceBuilder.newBuilder().setName(" Pad One ").setSources(InputDevice.SOURCE_GAMEPAD)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0));
        drain();
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, 0.05f);
        // The pad is announced with its first event, not when it is plugged. X at 0.5 shows up as
        // 16384 on axis 0, and Y at 0.05, inside the flat, shows up as 0 on axis 1.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new int[] {0}, coords, 0, 1, 1, 7, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(stick).setDevice(InputDevice.getDevice(7));
        assertTrue(a.dispatchGenericMotionEvent(stick));
        // The same stick position sent twice yields only one line per axis, so unchanged values
        // are not sent again.
        assertTrue(a.dispatchGenericMotionEvent(stick));
        // Each direction is pressed, auto-repeated and released, and these twelve events give
        // eight lines because repeats add nothing. Up and down become -1 and 1 on axis 2050, left
        // and right become -1 and 1 on axis 2049, and each release sends 0.
        for (int k : new int[] {KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT}) {
            assertTrue(a.dispatchKeyEvent(padKey(ACTION_DOWN, k, 0)));
            assertTrue(a.dispatchKeyEvent(padKey(ACTION_DOWN, k, 1)));
            assertTrue(a.dispatchKeyEvent(padKey(ACTION_UP, k, 0)));
        }
        // A release with no matching press and a non-gamepad key code from the pad add no lines to
        // the list below.
        a.dispatchKeyEvent(padKey(ACTION_UP, KEYCODE_BUTTON_B, 0));
        a.dispatchKeyEvent(padKey(ACTION_DOWN, KEYCODE_A, 0));
        assertEquals(List.of("DEVICE_PLUGGED 1 2 Pad One", "DEVICE_AXIS 1 0 16384", "DEVICE_AXIS 1 1 0",
                "DEVICE_AXIS 1 2050 -1", "DEVICE_AXIS 1 2050 0", "DEVICE_AXIS 1 2050 1", "DEVICE_AXIS 1 2050 0",
                "DEVICE_AXIS 1 2049 -1", "DEVICE_AXIS 1 2049 0", "DEVICE_AXIS 1 2049 1", "DEVICE_AXIS 1 2049 0"), drain());
        // The virtual gamepad controller is still pending at this point.
        assertTrue(pad(0).isPending());
        // while a hardware gamepad is plugged, the virtual one stays off
        PreferenceStore prefs = prefs();
        // While the pad is plugged, asking for the virtual gamepad leaves the preference off. Once
        // the device count drops to 0, the same message enables it.
        deliver("aTABLETINPUTMETHOD:gamepad");
        assertFalse(prefs.isGamepadEnabled());
        shadowOf(a.getSystemService(InputManager.class)).removeInputDevice(7);
        assertTrue(await("DEVICE_UNPLUGGED 1"));
        assertTrue(idleUntil(() -> a.inputDeviceManager.getDeviceCount() == 0));
        deliver("aTABLETINPUTMETHOD:gamepad");
        assertTrue(prefs.isGamepadEnabled());
    }

    @Test
    public void tiltSteeringRunsWithTheVirtualGamepad() throws Exception {
        GCClientActivity a = stream();
        ShadowSensorManager sensors = shadowOf(a.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        select(a, R.id.action_toggletiltsteering);
        assertEquals("Tilt steering on", ShadowToast.getTextOfLatestToast());
        // Turning tilt on only changes the setting. The accelerometer listener is registered only
        // when the virtual gamepad comes up, and exactly one is registered.
        assertTrue(sensors.getListeners().isEmpty());
        deliver("aTABLETINPUTMETHOD:gamepad");
        assertEquals(1, sensors.getListeners().size());
        drain();
        // the first reading only starts the clock, one 10 ms later is too soon
        long[][] readings = {{0, -35, 60}, {10, -35, 60}, {30, -35, 60}, {60, 0, -100}};
        // Each row is {milliseconds, x times 10, y times 10}, so {30, -35, 60} becomes the values
        // (-3.5, 6.0, 0) at timestamp 1 030 000 000 ns. The display is turned to ROTATION_90 just
        // before the last reading.
        for (long[] r : readings) {
            if (r[0] == 60) shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {r[1] / 10f, r[2] / 10f, 0}).setTimestamp(1_000_000_000L + r[0] * 1_000_000L).build());
        }
        List<String> x = drain();
        // Only the two steering lines are kept, and other gamepad lines are dropped before the
        // comparison.
        x.removeIf(l -> !l.startsWith("INPUT 128 ") && !l.startsWith("INPUT 129 "));
        assertEquals(List.of("INPUT 128 16383", "INPUT 129 28086", "INPUT 128 -32767", "INPUT 129 0"), x);
        select(a, R.id.action_toggletiltsteering);
        // Turning tilt off sends INPUT 128 0 and unregisters the listener.
        assertTrue(drain().contains("INPUT 128 0"));
        assertTrue(sensors.getListeners().isEmpty());
    }
}
