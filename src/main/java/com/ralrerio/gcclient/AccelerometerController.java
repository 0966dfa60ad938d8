/*
 * Turns accelerometer readings into two axis values and sends them through
 * GCClientActivity.sendInput. start and stop register and unregister this listener with the sensor
 * service. onSensorChanged drops readings that arrive less than 20 ms after the last accepted one,
 * then remaps the device axes to the current screen rotation. sendTilt scales and clamps the pair
 * and sends only the axes whose value changed. On stop both axes are sent as 0, which re-centers
 * them.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

class AccelerometerController implements SensorEventListener {
    private SensorManager sensorManager = null;
    private Sensor accelerometer = null;
    private Display display;

    /**
     * Last value sent for each axis; sendTilt compares against these so an unchanged reading sends
     * nothing.
     */
    private int lastX = 0;
    private int lastY = 0;

    /**
     * Sensor timestamp in nanoseconds of the last accepted event; 0 means no event has been seen
     * yet.
     */
    private long lastTimestamp = 0;

    private int xAxisCode = 0x80;
    private int yAxisCode = 0x81;

    AccelerometerController(GCClientActivity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private void sendTilt(float x, float y) {
        // 7 m/s² of tilt maps to full scale: 3.5 gives 16383, while 9.81 gives 45920, which is
        // clamped to 32767.
        int vx = Math.max(-32767, Math.min(32767, (int)(x * (32767.0f / 7.0f))));
        int vy = Math.max(-32767, Math.min(32767, (int)(y * (32767.0f / 7.0f))));

        if (lastX != vx) {
            GCClientActivity.sendInput(xAxisCode, vx);
            lastX = vx;
        }
        if (lastY != vy) {
            GCClientActivity.sendInput(yAxisCode, vy);
            lastY = vy;
        }
    }

    public void stop() {
        unregister();
    }

    void unregister() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // Sending 0,0 re-centers both axes instead of leaving them at their last tilt.
        sendTilt(0, 0);
    }

    void register() {
        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void start() {
        register();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int rotation;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The first event only records its timestamp. A throttled event returns before
            // lastTimestamp changes, so the 20 ms gap is measured from the last accepted reading.
            if (lastTimestamp != 0) {
                final float dt = (event.timestamp - lastTimestamp) * (1.0f / 1000000000.0f);
                if (dt < (1.0f / 50.0f)) {
                    return;
                }

                float x = 0, y = 0;
                rotation = display.getRotation();
                // The sensor's x and y follow the device's natural orientation, so they are
                // swapped or negated to match the screen as it is currently rotated.
                switch (rotation)
                {
                    case android.view.Surface.ROTATION_90:
                        x = event.values[1];
                        y = event.values[0];
                        break;
                    case android.view.Surface.ROTATION_180:
                        x = -event.values[0];
                        y = event.values[1];
                        break;
                    case android.view.Surface.ROTATION_270:
                        x = -event.values[1];
                        y = event.values[0];
                        break;
                    case android.view.Surface.ROTATION_0:
                    default:
                        x = -event.values[0];
                        y = event.values[1];
                        break;
                }
                sendTilt(x, y);
            }
            lastTimestamp = event.timestamp;
        }
    }
}
