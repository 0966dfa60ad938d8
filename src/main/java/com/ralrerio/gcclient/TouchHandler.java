/*
 * A focusable text view that consumes touch events and turns them into remote input calls on
 * GCClientActivity. Each pointer is offered first to the on-screen gamepad, if one is set. If
 * touch is enabled, the pointer is then sent in one of two ways. It goes either as a touch-screen
 * pointer at ids from 240 with input code 0x102, or, in inputOnly touchpad mode, as one anchored
 * pointer 240 whose quick taps become a timed press and release. With touch disabled and a
 * touchMode other than NONE, pointers with ids 0 to 7 are also mirrored at ids 270 to 277. Each
 * handler returns 0, 1 or 2, and 2 triggers requestRender.
 */
package com.ralrerio.gcclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class TouchHandler extends androidx.appcompat.widget.AppCompatEditText {
    private Context context;
    /**
     * Name reported to the remote side through gc_set_touch_input_name; it changes whenever
     * inputOnly is set.
     */
    private String deviceName;
    /**
     * On-screen gamepad that sees each pointer before touch handling does. When it is null,
     * touches go straight to touch handling.
     */
    private InputController gamepad;

    private TouchDownListener touchDownListener;
    protected boolean[] pointerSent = new boolean[100];              // whether a secondary pointer is currently reported to the server as pressed
    private boolean touchEnabled;
    /**
     * Touchpad mode follows one finger at a time: its id and last position, with -1 meaning no
     * finger is anchored.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Uptime of the last touchpad move that was sent, used to space moves at least 20 ms apart.
     */
    private long lastMoveTime;
    private int anchorPointerId;
    // decides which pointers are forwarded to the server as secondary multitouch pointers (offset 270)
    protected TouchMode touchMode;
    private boolean inputOnly;
    private boolean leftHanded;
    /**
     * Uptime when the anchored finger went down; set to -1 once a tap has been sent.
     */
    private long touchStartTime;
    /**
     * Daemon timer that delivers the delayed button release. It exists only while inputOnly is on.
     */
    private Timer releaseTimer;
    /**
     * Largest pressure seen so far; scalePressure treats it as 100.
     */
    private float maxPressure;

    public TouchHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touchMode = TouchMode.NONE;
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.context = context;

        anchorX = -1;
        anchorY = -1;
        anchorPointerId = -1;
        touchStartTime = -1;
        releaseTimer = null;
        maxPressure = 0;

        // touch input enabled by default. no touchpad / gamepad emulation
        touchEnabled = true;
        leftHanded = false;
        inputOnly = false;
        lastMoveTime = 0;
        gamepad = null;
        deviceName = context.getResources().getString(R.string.title_remote_touch_screen);
        this.touchDownListener = null;
    }

    /**
     * Looks up the guide image and its animation by name at run time. It does nothing if either
     * resource or the view is missing.
     */
    private void showGuide(boolean visible) {
        int imageId = context.getResources().getIdentifier("touchmode_image", "id", context.getPackageName() );
        int animId = context.getResources().getIdentifier("touchmode_guide", "anim", context.getPackageName() );
        if (imageId > 0 && animId > 0) {
            ImageView imageView = ((Activity)context).findViewById(imageId);
            if (imageView == null)
                return ;
            // position the guide according to handedness
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            if (leftHanded) {
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            }
            imageView.setLayoutParams(params);
            if (visible) {
                imageView.setBackgroundResource(animId);
                imageView.setAlpha(0.7f);
                imageView.setVisibility(android.view.View.VISIBLE);
                // An AnimationDrawable shows only its first frame until start is called.
                AnimationDrawable drawable = (AnimationDrawable) imageView.getBackground();
                drawable.start();
            } else {
                imageView.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Scales against the running maximum: a first reading of 0.5 gives 100, a later 0.25 gives 50,
     * and a later 1.0 becomes the new maximum and gives 100. Zero or negative pressure gives 0 and
     * leaves the maximum unchanged.
     */
    private int scalePressure(float pressure) {
        int pressureValue;
        if (pressure <= 0) {
            return 0;
        }

        if (pressure > maxPressure) {
            maxPressure = pressure;
        }
        pressureValue = (int)(100 * (pressure / maxPressure));   // scale pressure to 0-100 range
        if (pressureValue > 100) {
            pressureValue = 100;
        }
        return pressureValue;
    }

    /**
     * A lift within 200 ms of touch-down counts as a tap. Input code 0x102 goes to 1 now and back
     * to 0 about 100 ms later on releaseTimer, which exists only in inputOnly mode, the only mode
     * that calls this. Resetting touchStartTime makes a touch count as a tap at most once.
     */
    private boolean sendQuickTap() {
        boolean quickTap = false;
        long uptimeMillis = SystemClock.uptimeMillis();
        if (uptimeMillis < touchStartTime + 200) {
            GCClientActivity.sendInput(0x102, 1);
            touchStartTime = -1;

            this.releaseTimer.schedule(new SendMouseButtonReleaseTask(), 100);

            quickTap = true;
        }
        return quickTap;
    }

    /**
     * Sends a button release event.
     */
    private class SendMouseButtonReleaseTask extends TimerTask {
        @Override
        public void run() {
            GCClientActivity.sendInput(0x102, 0);
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Dispatches on the masked action. Other actions, such as cancel, return false and stay
     * unhandled; handled actions return true whatever their handler did.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        int eventType = action & MotionEvent.ACTION_MASK;
        int result = 0;
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                result = onTouchDown(motionEvent);
                // The listener hears every first-finger touch after it has been handled, including
                // one that a gamepad control took.
                if (touchDownListener != null)
                    touchDownListener.onTouchDown();
                break;
            case MotionEvent.ACTION_UP:
                result = onTouchUp(motionEvent);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                result = onPointerDown(motionEvent);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                result = onPointerUp(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                result = onTouchMove( motionEvent);
                break;
            default:
                return false;
        }
        // Only a gamepad hit, result 2, asks for a redraw.
        if (result == 2)
            GCClientActivity.requestRender();
        return true;
    }


    /**
     * Values 1 and 2 choose a mode, but the last check resets the mode to NONE whenever inputOnly
     * is off. setInputOnly(true) must therefore come first for a mode to stick: with inputOnly
     * false, setTouchMode(2) leaves NONE. Any other value keeps the previous mode while inputOnly
     * is on.
     */
    public void setTouchMode(int controlMode) {
        if (controlMode == 1) {
            this.touchMode = TouchMode.MISSES_ONLY;
        }
        if (controlMode == 2) {
            this.touchMode = TouchMode.SEND_ALWAYS;
        }
        if (controlMode == 0 || !this.inputOnly){
            this.touchMode = TouchMode.NONE;
        }
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        // A null name is stored but not sent to the remote side.
        if (deviceName != null) {
            GCClientActivity.gc_set_touch_input_name(this.deviceName);
        }
    }

    public void setGamepad(InputController ctrl) {
        gamepad = ctrl;
    }

    /**
     * Switches between touchpad and touch-screen behaviour and always reports the new device name.
     * The release timer is created once on enable, and cancelled and dropped on disable, so no
     * queued release runs after touchpad mode ends.
     */
    public void setInputOnly(boolean enabled) {
        inputOnly = enabled;
        if (enabled) {
            deviceName = context.getResources().getString(R.string.title_remote_touchpad);
            if (releaseTimer == null)
                releaseTimer = new Timer("ButtonRelease", true);
            lastMoveTime = 0;
        } else {
            deviceName = context.getResources().getString(R.string.title_remote_touch_screen);
            if (releaseTimer != null) {
                releaseTimer.cancel();
                releaseTimer.purge();
                releaseTimer = null;
            }
        }
        GCClientActivity.gc_set_touch_input_name(deviceName);
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }
    public void setTouchDownListener(TouchDownListener listener) {
        touchDownListener = listener;
    }
    /**
     * The guide is shown or hidden only in touchpad mode; touch-screen mode leaves it as it is.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        if (inputOnly)
            showGuide(enabled);
    }

    /**
     * A single finger has touched the screen
     */
    public int onTouchDown(MotionEvent motionEvent) {
        int pointerId = motionEvent.getPointerId(0);
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        if (gamepad != null) {
            // A pointer the gamepad claims returns 2 and skips touch handling. In SEND_ALWAYS it
            // is still mirrored at id+270 with its real pressure. In MISSES_ONLY, a pointer that
            // was mirrored is sent once with pressure 0, which releases it, and pointerSent then
            // clears.
            if (gamepad.onPointerDown(x, y, pointerId)) {
                if ((touchMode == TouchMode.MISSES_ONLY && pointerSent[pointerId]) ||
                    touchMode == TouchMode.SEND_ALWAYS) {
                    int pressure = scalePressure(motionEvent.getPressure());
                    if (touchMode == TouchMode.MISSES_ONLY)
                        pressure = 0;

                    // Mirroring happens only while touch is disabled and only for ids 0 to 7,
                    // which gives ids 270 to 277.
                    if ((!touchEnabled) && (pointerId < 8)) {
                        GCClientActivity.gc_send_multitouch_move(pointerId + 270, x, y, pressure);
                        pointerSent[pointerId] = (pressure != 0);
                    }
                }
                return 2;    // don't process touch events
            } else if ((touchMode != TouchMode.NONE) && (!touchEnabled)) {
                // A touch that misses every control is mirrored in either non-NONE mode with its
                // real pressure and marked as sent. In MISSES_ONLY, a later hit on a control then
                // releases it.
                if (pointerId < 8) {
                    GCClientActivity.gc_send_multitouch_move(pointerId + 270, x, y, scalePressure(motionEvent.getPressure()));
                    pointerSent[pointerId] = true;
                }
            }
        }
        if (touchEnabled) {
            if (inputOnly) {
                // Only the first finger becomes the anchor; any further finger is ignored until
                // the anchor lifts.
                if (anchorPointerId < 0) {
                    anchorX = x;
                    anchorY = y;
                    anchorPointerId = pointerId;
                    touchStartTime = SystemClock.uptimeMillis();
                }
            } else {
                pointerId += 240;  // first available mutlti-touch pointer id is at offset 240
                GCClientActivity.gc_send_multitouch_move(pointerId, x, y, scalePressure(motionEvent.getPressure()));
                // Presses input code 0x102 along with the pointer; each touch-screen lift releases
                // it.
                GCClientActivity.sendInput(0x102, 1);
            }
            return 1;
        }
        return 0;
    }

    /**
     * One or more fingers moved on the screen
     */
    public int onTouchMove(MotionEvent motionEvent) {
        int result = 0; // 2: a gamepad control was hit, 1: touch input was handled, 0: nothing
        int pointerIndex = 0;

        // check if any of the pointers was a touch meant for either a gamepad control or touchpad
        int pointerCount = motionEvent.getPointerCount();
        // Every pointer is processed on each move. Unlike the down handlers, a gamepad hit here
        // does not skip touch handling for that pointer, and once result is 2 it stays 2.
        while (pointerIndex < pointerCount) {
            int pointerId = motionEvent.getPointerId(pointerIndex);
            int x = (int) motionEvent.getX(pointerIndex);
            int y = (int) motionEvent.getY(pointerIndex);

            if (gamepad != null) {
                if (gamepad.onPointerMove(x, y, pointerId)) {
                    if ((touchMode == TouchMode.MISSES_ONLY && pointerSent[pointerId]) || touchMode == TouchMode.SEND_ALWAYS) {
                        int pressure = scalePressure(motionEvent.getPressure(pointerIndex));
                        if (touchMode == TouchMode.MISSES_ONLY)
                            pressure = 0;
                        if ((!touchEnabled) && (pointerId < 8)) {
                            GCClientActivity.gc_send_multitouch_move(pointerId + 270, x, y, pressure);
                            pointerSent[pointerId] = (pressure != 0);
                        }
                    }
                    result = 2;
                } else if ((touchMode != TouchMode.NONE) && (!touchEnabled)) {
                    if (pointerId < 8) {
                        GCClientActivity.gc_send_multitouch_move(pointerId + 270, x, y, scalePressure(motionEvent.getPressure(pointerIndex)));
                        pointerSent[pointerId] = true;
                    }
                }
            }
            if (touchEnabled) {
                if (inputOnly) {
                    // Only the anchored finger drives the touchpad, and only when its position has
                    // changed.
                    if (pointerId == anchorPointerId && (x != anchorX || y != anchorY)) {         // finger has moved
                            // send at most one move every 20 ms
                            if (lastMoveTime + 20 <= SystemClock.uptimeMillis()) {
                                // Sent as pointer 240 with absolute coordinates and the current
                                // pressure.
                                GCClientActivity.gc_send_multitouch_move(240, x, y, scalePressure(motionEvent.getPressure(pointerIndex)));
                                lastMoveTime = SystemClock.uptimeMillis();
                            }

                        // The anchor follows the finger even when the move was not sent, so a
                        // skipped move is never replayed.
                        anchorX = x;
                        anchorY = y;
                    }
                } else {
                    pointerId += 240;  // first available mutlti-touch pointer id is at offset 240
                    GCClientActivity.gc_send_multitouch_move(pointerId, x, y, scalePressure(motionEvent.getPressure(pointerIndex)));
                }
                if (result == 0)
                    result = 1;
            }
            pointerIndex++;
        }
        return result;
    }

    /**
     * Another finger has touched the screen
     */
    public int onPointerDown(MotionEvent motionEvent) {
        // For a secondary pointer the action word holds the index of the pointer that changed.
        int pointerIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = motionEvent.getPointerId(pointerIndex);
        int x = (int) motionEvent.getX(pointerIndex);
        int y = (int) motionEvent.getY(pointerIndex);

        if (gamepad != null) {
            if (gamepad.onPointerDown(x, y, pointerId)) {
                int pressure = scalePressure(motionEvent.getPressure(pointerIndex));
                if (touchMode == TouchMode.MISSES_ONLY)
                    pressure = 0;
                if ((!touchEnabled) && (pointerId < 8)) {
                    if ((touchMode == TouchMode.MISSES_ONLY && pointerSent[pointerId])
                        || touchMode == TouchMode.SEND_ALWAYS) {
                        GCClientActivity.gc_send_multitouch_move(pointerId + 270, x, y, pressure);
                        pointerSent[pointerId] = (pressure != 0);
                    }
                }
                return 2;    // don't process touch events
            } else if ((touchMode != TouchMode.NONE) && (!touchEnabled)) {
                if (pointerId < 8) {
                    GCClientActivity.gc_send_multitouch_move(pointerId + 270, x, y, scalePressure(motionEvent.getPressure(pointerIndex)));
                    pointerSent[pointerId] = true;
                }
            }
        }
        if (touchEnabled) {
            if (inputOnly) {
                if (anchorPointerId < 0) {
                    anchorX = x;
                    anchorY = y;
                    anchorPointerId = pointerId;
                    touchStartTime = SystemClock.uptimeMillis();
                }
            } else {
                pointerId += 240;  // first available mutlti-touch pointer id is at offset 240
                GCClientActivity.gc_send_multitouch_move(pointerId, x, y, scalePressure(motionEvent.getPressure(pointerIndex)));
                GCClientActivity.sendInput(0x102, 1);
            }
            return 1;
        }
        return 0;
    }

    public int onPointerUp(MotionEvent motionEvent) {
        int pointerIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = motionEvent.getPointerId(pointerIndex);
        int x = (int) motionEvent.getX(pointerIndex);
        int y = (int) motionEvent.getY(pointerIndex);

        if (gamepad != null) {
            // A mirrored pointer is released at id+270 before the gamepad sees the lift, so it is
            // not left pressed even when a control claims the lift.
            if ((!touchEnabled) && (pointerId < 8) && (touchMode != TouchMode.NONE) && pointerSent[pointerId]) {
                GCClientActivity.gc_send_multitouch_move(pointerId + 270, x, y, 0);
                pointerSent[pointerId] = false;
            }
            if (gamepad.onPointerUp(x, y, pointerId))
                return 2;
        }
        if (touchEnabled) {
            if (inputOnly) {
                // Lifting a finger other than the anchor does nothing. Lifting the anchor frees
                // it, sends pointer 240 with pressure 0 and may send a quick tap.
                if (pointerId == anchorPointerId) {
                    anchorX = anchorY = -1;
                    anchorPointerId = -1;
                    GCClientActivity.gc_send_multitouch_move(240, x, y, 0);
                    sendQuickTap();
                }
            } else {
                // Releases 0x102 before the pointer does, on every finger lift, even while other
                // fingers stay down.
                GCClientActivity.sendInput(0x102, 0);
                GCClientActivity.gc_send_multitouch_move(pointerId + 240, x, y, 0);
            }
            return 1;
        }
        return 0;
    }

    /**
     * The final finger was lifted from the screen
     */
    public int onTouchUp(MotionEvent motionEvent) {
        // Follows the same steps as onPointerUp, for the last finger, whose data is read at index
        // 0.
        int pointerId = motionEvent.getPointerId(0);
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        if (gamepad != null) {
            if ((!touchEnabled) && (pointerId < 8) && (touchMode != TouchMode.NONE) && pointerSent[pointerId]) {
                GCClientActivity.gc_send_multitouch_move(pointerId + 270, x, y, 0);
                pointerSent[pointerId] = false;
            }
            // did we release an onscreen button press?
            if (gamepad.onPointerUp(x, y, pointerId))
                return 2;
        }
        if (touchEnabled) {
            if (inputOnly) {
                if (pointerId == anchorPointerId) {
                    anchorX = anchorY = -1;
                    anchorPointerId = -1;
                    GCClientActivity.gc_send_multitouch_move(240, x, y, 0);
                    sendQuickTap();
                }
            } else {
                GCClientActivity.sendInput(0x102, 0);
                GCClientActivity.gc_send_multitouch_move(pointerId + 240, x, y, 0);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Controls mirroring at ids 270 and up while touch is disabled. NONE sends nothing.
     * MISSES_ONLY sends only touches outside gamepad controls and releases them when they slide
     * onto one. SEND_ALWAYS sends every touch.
     */
    enum TouchMode {
        NONE,
        MISSES_ONLY,
        SEND_ALWAYS,
    }

    /**
     * onTouchEvent calls this on each first-finger touch-down.
     */
    public interface TouchDownListener {
        void onTouchDown();
    }
}
