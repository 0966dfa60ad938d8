/*
 * Routes joystick motion events and gamepad or d-pad key events to one GamepadDevice per device
 * id, creating it the first time an id is seen. Creation picks the lowest free player index,
 * reports the device through gc_send_device_plugged and the listener, and starts a background
 * monitor thread if none is running. The monitor polls the system device list once a second and
 * reports and drops devices that vanished. It ends when the table empties or when it is
 * interrupted. The table is shared between the event paths and the monitor, and the manager's lock
 * guards it during creation and during each monitor pass.
 */
package com.ralrerio.gcclient;

import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InputDeviceManager {
    public interface DeviceListener {
        void onDevicePlugged(String name, int deviceId);
        void onAllDevicesUnplugged();
        void onDeviceUnplugged(int deviceId);
    }

    /**
     * Maps each device id to its GamepadDevice.
     */
    private SparseArray devices;
    private DeviceMonitorThread monitorThread;
    private DeviceListener listener;

    public int getDeviceCount() {
        return devices.size();
    }

    /**
     * Returns the smallest index from 1 to count not held by a tracked device, or count + 1 when
     * all are taken. Example: devices holding 1 and 3 give candidates [1, 2], which lose 1, so the
     * result is 2; devices holding 1 and 2 leave no candidates and give 3.
     */
    private int nextPlayerIndex() {
        int count = devices.size();
        int result = count + 1;

        List<Integer> temp = new ArrayList<Integer>(count);
        for (int i = 1; i <= count; i++) temp.add(new Integer(i));

        for (int i = 0; i < count; i++) {
            GamepadDevice dev = (GamepadDevice)devices.valueAt(i);
            temp.remove(Integer.valueOf(dev.getPlayerIndex()));
        }

        if (temp.size() > 0) {
            Collections.sort(temp);
            result = temp.get(0);
        }

        return result;
    }

    public InputDeviceManager(DeviceListener listener) {
        devices = new SparseArray();
        monitorThread = null;
        this.listener = listener;
    }

    /**
     * Synchronized so creation cannot interleave with a monitor pass. Returns null when the event
     * has no InputDevice, which both event handlers treat as unhandled.
     */
    public synchronized GamepadDevice getOrCreateDevice(InputEvent event) {
        int id = event.getDeviceId();
        GamepadDevice gamepadDevice = (GamepadDevice)devices.get(id);
        if (gamepadDevice == null) {
            InputDevice inputDevice = event.getDevice();
            if (inputDevice == null) {
                return null;
            }
            gamepadDevice = new GamepadDevice(inputDevice);
            gamepadDevice.setPlayerIndex(nextPlayerIndex());
            devices.put(id, gamepadDevice);

            String deviceName = inputDevice.getName().trim();
            GCClientActivity.gc_send_device_plugged(gamepadDevice.getPlayerIndex()
                                , deviceName, gamepadDevice.getAxisCount());

            if (listener != null)
                listener.onDevicePlugged(deviceName, id);

            // The monitor clears its field when the last device leaves, so a later plug-in starts
            // a fresh thread here.
            if (monitorThread == null || !monitorThread.isAlive()) {
                monitorThread = new DeviceMonitorThread();
                monitorThread.start();
            }
        }

        return gamepadDevice;
    }

    public boolean onGenericMotion(MotionEvent event) {
        // Only ACTION_MOVE events from joystick-class sources are routed; all others return false.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) ==
                InputDevice.SOURCE_CLASS_JOYSTICK &&
                event.getAction() == MotionEvent.ACTION_MOVE) {
            GamepadDevice dev = getOrCreateDevice(event);
            if (dev != null) {
                return dev.onMotionEvent(event);
            }
        }
        return false;
    }

    public boolean onKeyEvent(KeyEvent event) {
        // Accepts events whose source carries all gamepad bits or all d-pad bits. Key actions
        // other than down and up fall through to false.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) ==
                InputDevice.SOURCE_GAMEPAD ||
                (event.getSource() & InputDevice.SOURCE_DPAD) ==
                        InputDevice.SOURCE_DPAD) {
            GamepadDevice dev = getOrCreateDevice(event);
            if (dev != null) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    return dev.onKeyDown(event);
                } else if (action == KeyEvent.ACTION_UP) {
                    return dev.onKeyUp(event);
                }
            }
        }
        return false;
    }

    class DeviceMonitorThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority (
                    android.os.Process.myTid(),
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // n is read once before the first pass and refreshed after each removal; the loop ends
            // once a pass leaves the table empty.
            int n = devices.size();
            while (n > 0) {
                // Plugging in takes the same lock, so the table never changes during a pass, and a
                // device plugged in after the last one left starts a new monitor.
                synchronized (InputDeviceManager.this) {
                    for (int i = 0; i < devices.size(); i++) {
                        int id = devices.keyAt(i);
                        boolean found = false;
                        // A tracked id missing from InputDevice.getDeviceIds counts as unplugged.
                        for (int devId : InputDevice.getDeviceIds()) {
                            if (devId == id) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // a device has been removed
                            GamepadDevice dev = (GamepadDevice)devices.get(id);
                            GCClientActivity.gc_send_device_unplugged(dev.getPlayerIndex());
                            devices.delete(id);
                            if (listener != null) {
                                listener.onDeviceUnplugged(id);
                            }
                            n = devices.size();
                            if (n == 0) {
                                monitorThread = null;
                            }
                            if (n == 0 && listener != null) {
                                listener.onAllDevicesUnplugged();
                            }
                        }
                    }
                }

                // Interrupting the thread during its sleep reports every remaining device as
                // unplugged, empties the table and ends the thread.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // apply unplugged to all remaining devices
                    for (int i = 0; i < n; i++) {
                        int id = devices.keyAt(i);
                        GamepadDevice dev = (GamepadDevice)devices.get(id);
                        GCClientActivity.gc_send_device_unplugged(dev.getPlayerIndex());
                    }
                    devices.clear();
                    if (listener != null) {
                        listener.onAllDevicesUnplugged();
                    }
                    break;
                }
            }
        }
    }
}
