/*
 * Tracks one joystick-class input device and turns its Android events into gc_send_device_axis
 * calls tagged with the device's player index. The constructor records which axes the device
 * reports. onMotionEvent sends only the axes whose value changed. onKeyDown and onKeyUp send
 * presses and releases, folding the four d-pad keys into two signed axis ids. Keys outside
 * isGamepadKey are returned as unhandled so the caller can pass them on.
 */
package com.ralrerio.gcclient;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GamepadDevice {
    // axis ids sent for the d-pad keys
    private static final int GC_KEY_DPAD_X = 2049;
    private static final int GC_KEY_DPAD_Y = 2050;

    private final InputDevice device;
    /**
     * Axis ids of the joystick-class motion ranges, in the order getMotionRanges returned them;
     * axisValues holds the last value seen for the axis at the same index.
     */
    private final int[] axisIndices;
    private final float[] axisValues;
    /**
     * Key codes seen by onKeyDown, mapped to 1 on press and 0 on release; onKeyUp only sends a
     * release for keys present here.
     */
    private final SparseIntArray keyStates;
    private int playerIndex;

    public int getPlayerIndex() {
        return playerIndex;
    }

    public int getAxisCount() {
        return axisIndices.length;
    }

    public GamepadDevice(InputDevice device) {
        this.device = device;
        playerIndex = 0;

        // The first pass over the ranges counts joystick axes to size both arrays, and the second
        // pass fills them.
        int count = 0;
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                count++;
            }
        }

        axisIndices = new int[count];
        axisValues = new float[count];
        int i = 0;
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                axisIndices[i++] = range.getAxis();
            }
        }

        keyStates = new SparseIntArray();
    }

    /**
     * Treats back, delete, the digit keys, the d-pad and a few media keys as gamepad keys, plus
     * whatever KeyEvent.isGamepadButton accepts.
     */
    protected boolean isGamepadKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK ||
            keyCode == KeyEvent.KEYCODE_DEL ||
            keyCode == KeyEvent.KEYCODE_AT ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_RECORD ||
            keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
            keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
            keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
            keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return KeyEvent.isGamepadButton(keyCode);
        }
    }

    public boolean onMotionEvent(MotionEvent event) {
        for (int i = 0; i < axisIndices.length; i++) {
            int axisId = axisIndices[i];
            float axisValue = event.getAxisValue(axisId);
            // Only changed axes are sent; axisValues starts at 0, so an axis resting at 0 sends
            // nothing on the first event.
            if (axisValues[i] != axisValue) {
                InputDevice.MotionRange range = device.getMotionRange(axisId, event.getSource());
                int scaledValue = 0;
                // Values inside the range's flat zone send 0; otherwise the value is scaled by
                // 32768, so 0.5 becomes 16384 and -1.0 becomes -32768.
                if (Math.abs(axisValue) > range.getFlat()) {
                    scaledValue = (int)(32768.0f * axisValue);
                }
                GCClientActivity.gc_send_device_axis(playerIndex, axisId, scaledValue);
                axisValues[i] = axisValue;
            }
        }
        return true;
    }

    public boolean onKeyDown(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (!isGamepadKey(keyCode)) {
            return false;
        }
        // Auto-repeat events (repeat count above 0) are still consumed but send nothing.
        if (event.getRepeatCount() == 0) {
            keyStates.put(keyCode, 1);

            int keyId = keyCode;
            int value = 1;
            // Up and left set value to -1 and fall through to the down and right cases, which pick
            // the shared axis id. So up sends -1 and down sends 1 on the Y id, while other keys
            // send their own key code with 1.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    value = -1;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    keyId = GC_KEY_DPAD_Y;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    value = -1;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    keyId = GC_KEY_DPAD_X;
                    break;
            }

            GCClientActivity.gc_send_device_axis(playerIndex, keyId, value);
        }
        return true;
    }

    public boolean onKeyUp(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (!isGamepadKey(keyCode)) {
            return false;
        }
        // A key with an entry, even one already set back to 0, sends a release; a key whose down
        // was never seen sends nothing.
        if (keyStates.indexOfKey(keyCode) >= 0) {
            keyStates.put(keyCode, 0);
            
            int keyId = keyCode;
            // Both directions of a d-pad axis map to that axis's id, so a release sends 0 and
            // centers the axis.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    keyId = GC_KEY_DPAD_Y;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    keyId = GC_KEY_DPAD_X;
                    break;
            }
            
            GCClientActivity.gc_send_device_axis(playerIndex, keyId, 0);
        }
        return true;
    }

    public void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
    }
}
