/*
 * Builds a fourteen-button gamepad touch overlay with two sticks and a D-pad, sends its presses
 * and geometry through GCClientActivity.sendInput, and draws it. The constructor wires each
 * control's press and release callbacks. layoutControls places everything from the display size
 * and the current input mode, then calls onAxesLoaded to report each control's size and center as
 * packed values. setKeyBinding switches on game buttons and stick 0 as bindings arrive, and
 * reloadSettings applies stored preferences. drawControls loads the sprites that drawOverlay
 * draws: normal images first, then the pressed buttons and stick knobs listed in buttonPointers
 * and stickPointers.
 */
package com.ralrerio.gcclient;

import android.view.View;

/**
 * Gamepad-style touch overlay.
 *
 * <p>14 buttons: eight game buttons plus a menu row with Back, Help,
 * touch keyboard, tilt steering toggle, Start and fullscreen toggle.
 *
 * <p>Two analog sticks and a D-pad, whose arrangement and visibility follow
 * the current input mode.
 */
public class InputOnlyGamepadOverlay extends InputController {

    public InputOnlyGamepadOverlay(GCClientActivity activity) {
        reset();
        this.activity = activity;
        setMaxValue(1);
        setListener(new ControlStyle(activity));
        // Index order matters: drawControls picks sprites by array position, and onAxesLoaded,
        // setKeyBinding and reloadSettings address entries 8, 9, 11 and 12 by number.
        buttons = new ButtonControl[14];

        // Game buttons, sent as key codes 1..8
        for (int i = 0; i < 8; i++) {
            // Copied into a final local so each anonymous callback captures its own index; button
            // 0 sends code 1 and button 7 sends code 8.
            final int index = i;
            buttons[index] = new ButtonControl();
            // Game buttons start inactive; setKeyBinding activates one once a label arrives for
            // its scancode 1..8.
            buttons[index].setActive(false);
            buttons[index].setOnReleaseListener(new ActionCallback() {
                @Override
                public void run() {
                    GCClientActivity.sendInput(index + 1, 0);
                    // Release sends value 0 for the same code the press sent as 1, then notifies
                    // the shared ControlStyle listener.
                    getListener().onButtonReleased();
                }
            });
            buttons[index].setOnPressListener(new ActionCallback() {
                @Override
                public void run() {
                    GCClientActivity.sendInput(index + 1, 1);
                    getListener().onButtonPressed();
                }
            });
        }
        // Back
        buttons[8] = new ButtonControl();
        buttons[8].setActive(true);
        // Back reports both edges with code 20, 1 on press and 0 on release, so holding it is
        // visible to the receiver.
        buttons[8].setOnReleaseListener(new ActionCallback() {
            @Override
            public void run() { GCClientActivity.sendInput(20, 0); }
        });
        buttons[8].setOnPressListener(new ActionCallback() {
            @Override
            public void run() { GCClientActivity.sendInput(20, 1); }
        });
        // Help
        buttons[9] = new ButtonControl();
        buttons[9].setActive(true);
        buttons[9].setLabels(activity.getResources().getString(R.string.f_help), activity.getResources().getString(R.string.t_help));
        buttons[9].setToggleable(true);
        // Toggleable, so each press flips the state, and the state returned by toggle() decides
        // whether hints are shown.
        buttons[9].setOnPressListener(new ActionCallback() {
            @Override
            public void run() { setShowHints(buttons[9].toggle()); }
        });
        // Touch keyboard
        buttons[10] = new ButtonControl();
        buttons[10].setActive(true);
        buttons[10].setOnPressListener(new ActionCallback() {
            @Override
            public void run() { activity.toggleKeyboard(); }
        });
        // Steering wheel toggle
        buttons[11] = new ButtonControl();
        buttons[11].setActive(true);
        // reloadSettings sets this toggle from the stored accelerometer preference, so its shown
        // state follows the saved tilt steering setting.
        buttons[11].setToggleable(true);
        buttons[11].setLabels(activity.getResources().getString(R.string.f_steering_wheel), activity.getResources().getString(R.string.t_steering_wheel));
        buttons[11].setOnPressListener(new ActionCallback() {
            @Override
            public void run() { activity.toggleTiltSteering(); }
        });
        // Start
        buttons[12] = new ButtonControl();
        buttons[12].setActive(true);
        // Start uses code 19; setKeyBinding replaces its label when scancode 19 is bound.
        buttons[12].setOnPressListener(new ActionCallback() {
            @Override
            public void run() { GCClientActivity.sendInput(19, 1); }
        });
        buttons[12].setOnReleaseListener(new ActionCallback() {
            @Override
            public void run() { GCClientActivity.sendInput(19, 0); }
        });
        // Fullscreen toggle
        buttons[13] = new ButtonControl();
        buttons[13].setActive(true);
        buttons[13].setToggleable(true);
        // Only a press listener is set, so releasing this toggle sends nothing.
        buttons[13].setOnPressListener(new ActionCallback() {
            @Override
            public void run() { activity.toggleActionBarVisibility(); }
        });
        // Two analog sticks
        sticks = new StickControl[2];
        // Both sticks start inactive: layoutControls activates stick 1 in modes that show it,
        // while stick 0 is activated by setKeyBinding for scancode 130 or 131.
        sticks[0] = new StickControl();
        sticks[0].setAxisCodes(2);
        sticks[0].setActive(false);
        sticks[0].setOnPressListener(new ActionCallback() {
            @Override
            public void run() { getListener().onStickPressed(); }
        });
        sticks[1] = new StickControl();
        sticks[1].setAxisCodes(1);
        sticks[1].setActive(false);
        sticks[1].setOnPressListener(new ActionCallback() {
            @Override
            public void run() { getListener().onStickPressed(); }
        });
        // D-Pad
        dpad = new DpadControl();
        // The D-pad starts active; layoutControls turns it off only in GAMEPAD_STICK mode.
        dpad.setActive(true);
        dpad.setOnPressListener(new ActionCallback() {
            @Override
            public void run() { getListener().onDpadPressed(); }
        });
        dpad.setOnReleaseListener(new ActionCallback() {
            @Override
            public void run() { getListener().onDpadReleased(); }
        });
    }

    @Override
    public void onAxesLoaded() {
        // Each control is reported as an index, a size and a center; inactive controls are
        // reported with size 0, using index 10000 for the D-pad, 130 and 128 for the sticks and
        // 1..8 for game buttons.
        sendPacked(10000, dpad.isActive() ? dpad.getSize() : 0,
                dpad.getCenterX(), dpad.getCenterY());
        for (int i = 0; i < 2; i++) {
            sendPacked(i > 0 ? 128 : 130, sticks[i].isActive() ? sticks[i].getSize() : 0,
                    sticks[i].getCenterX(), sticks[i].getCenterY());
        }
        for (int i = 0; i < 8; i++) {
            sendPacked(i + 1, buttons[i].isActive() ? buttons[i].getSize() : 0,
                    buttons[i].getCenterX(), buttons[i].getCenterY());
        }
        // Back
        sendPacked(20, buttons[8].getSize(), buttons[8].getCenterX(), buttons[8].getCenterY());
        // Start
        sendPacked(19, buttons[12].getSize(), buttons[12].getCenterX(), buttons[12].getCenterY());
    }

    @Override
    public void layoutControls(int displayWidth, int displayHeight, float xdpi, float ydpi) {
        // computeLayout supplies the unit, offsets, scale and button and stick sizes from which
        // every position below is derived.
        ControlLayout cl = computeLayout(displayWidth, displayHeight, xdpi, ydpi);
        int layoutMargin = (int) (cl.unit * 0.5f);
        // The bottom baseline sits one thirtieth of the height above the screen bottom, e.g.
        // height 1080 gives 1080 - 36 = 1044.
        int layoutBaseline = displayHeight - displayHeight / 30;
        int layoutRight = displayWidth - 20;

        // Layout the d-pad and the second stick depending on the current input mode
        int dpadSize, dpadX, dpadY, stick1Size, stick1X, stick1Y;
        // In the two combined modes the left control gets baseOffset units and the next gets
        // (offset - baseOffset) units shrunk to 87%, placed beside it by adding both half sizes to
        // the first center.
        switch (getInputMode()) {
            case GAMEPAD_STICK_DPAD:
                stick1Size = (int) (cl.baseOffset * cl.unit);
                dpadSize = (int) ((cl.offset - cl.baseOffset) * cl.unit * 0.87f);
                stick1X = 20 + stick1Size / 2;
                stick1Y = layoutBaseline - stick1Size / 2;
                dpadX = stick1X + stick1Size / 2 + dpadSize / 2;
                // The D-pad is lifted by an extra quarter of its size above the shared baseline.
                dpadY = layoutBaseline - dpadSize / 2 - dpadSize / 4;
                dpad.setActive(true);
                sticks[1].setActive(true);
                break;
            case GAMEPAD_DPAD_STICK:
                dpadSize = (int) (cl.baseOffset * cl.unit);
                stick1Size = (int) ((cl.offset - cl.baseOffset) * cl.unit * 0.87f);
                dpadX = 20 + dpadSize / 2;
                dpadY = layoutBaseline - dpadSize / 2;
                stick1X = dpadX + dpadSize / 2 + stick1Size / 2;
                stick1Y = layoutBaseline - stick1Size / 2;
                dpad.setActive(true);
                sticks[1].setActive(true);
                break;
            case GAMEPAD_STICK:
                stick1Size = (int) (cl.baseOffset * cl.unit);
                stick1X = 20 + stick1Size / 2;
                stick1Y = layoutBaseline - stick1Size / 2;
                sticks[1].setActive(true);
                dpad.setActive(false);
                // The hidden D-pad gets size 0 and position -1; being inactive, onAxesLoaded
                // reports it with size 0.
                dpadX = dpadY = -1;
                dpadSize = 0;
                break;
            // Any other mode shows only the D-pad and hides stick 1.
            default:
                dpadSize = (int) (cl.baseOffset * cl.unit);
                dpadX = 20 + dpadSize / 2;
                dpadY = layoutBaseline - dpadSize / 2;
                dpad.setActive(true);
                sticks[1].setActive(false);
                stick1X = stick1Y = -1;
                stick1Size = 0;
                break;
        }
        // Display width and height go out as codes 278 and 279 before the per-control geometry.
        GCClientActivity.sendInput(278, displayWidth);
        GCClientActivity.sendInput(279, displayHeight);
        // Buttons
        int btnSize = cl.buttonSize;
        int stickTop = layoutBaseline - layoutMargin;
        int lowerRow = stickTop - layoutMargin / 4;
        // The upper row sits one button plus 15 px above the lower, e.g. btnSize 100 and lowerRow
        // 900 give 785.
        int upperRow = lowerRow - btnSize - 15;
        int leftX = btnSize / 2 + 20;
        int rightX = displayWidth - 10 - btnSize / 2;
        int faceX = layoutRight - layoutMargin / 2;
        int faceY = layoutBaseline - layoutMargin / 2;
        int stick0X = layoutRight - layoutMargin * 3 / 2;

        dpad.layoutDpad(dpadX, dpadY, (int) (dpadSize * cl.scale));
        // Stick sizes are scaled twice with truncation after each step, e.g. margin 100 and scale
        // 0.9 give 90, then 81.
        sticks[0].layoutStick(stick0X, faceY, (int) ((int) (layoutMargin * cl.scale) * cl.scale));
        sticks[1].layoutStick(stick1X, stick1Y, (int) ((int) (stick1Size * cl.scale) * cl.scale));

        // Buttons around the right stick
        buttons[0].layoutButton(layoutRight - layoutMargin + btnSize / 2, faceY, cl.scaledButtonSize);
        buttons[1].layoutButton(faceX, layoutBaseline - btnSize / 2, cl.scaledButtonSize);
        buttons[2].layoutButton(layoutRight - btnSize / 2, faceY, cl.scaledButtonSize);
        buttons[3].layoutButton(faceX, stickTop + btnSize / 2, cl.scaledButtonSize);
        // Buttons along the left and right edges
        buttons[4].layoutButton(leftX, lowerRow, cl.scaledButtonSize);
        buttons[5].layoutButton(rightX, lowerRow, cl.scaledButtonSize);
        buttons[6].layoutButton(leftX, upperRow, cl.scaledButtonSize);
        buttons[7].layoutButton(rightX, upperRow, cl.scaledButtonSize);

        if (this.buttons.length >= 12) {
            // The menu row sits 0.8 units above the bottom, spaced two stick sizes apart around
            // vbCenter, which is one stick size left of the middle; width 1920 and stickSize 60
            // put Back at 660, then 780, 900, 1020, 1140 and fullscreen at 1260.
            int vbRow = displayHeight - (int) (cl.unit * 0.8f);
            int vbSize = cl.stickSize;
            int vbCenter = displayWidth / 2 - vbSize;
            int vbLeft = vbCenter - vbSize * 2;
            int vbRight = vbSize * 2 + vbCenter;
            int vbFarRight = vbSize * 2 + vbRight;
            // Menu button row along the bottom edge
            this.buttons[8].layoutButton(vbLeft - vbSize * 2, vbRow, vbSize);
            this.buttons[9].layoutButton(vbLeft, vbRow, cl.stickSize);
            this.buttons[10].layoutButton(vbCenter, vbRow, cl.stickSize);
            this.buttons[11].layoutButton(vbRight, vbRow, cl.stickSize);
            this.buttons[12].layoutButton(vbFarRight, vbRow, cl.stickSize);
            this.buttons[13].layoutButton(vbSize * 2 + vbFarRight, vbRow, cl.stickSize);
        }
        // Geometry is resent after every layout so the receiver sees the new positions and active
        // states.
        onAxesLoaded();
    }

    protected void sendPacked(int index, int size, int centerX, int centerY) {
        // Each int carries two 16-bit halves: size high and index low go out as code 280, then
        // centerY high and centerX low as code 281; index 1 with size 100 gives 0x00640001, and a
        // -1 coordinate becomes 0xFFFF.
        int packedSize = ((size & 0xFFFF) << 16) | (index & 0xFFFF);
        int packedCenter = ((centerY & 0xFFFF) << 16) | (centerX & 0xFFFF);
        GCClientActivity.sendInput(280, packedSize);
        GCClientActivity.sendInput(281, packedCenter);
    }

    @Override
    public void setKeyBinding(int scancode, String label) {
        // Caps the range at 8, or at the array length if shorter, so scancodes 1..8 map to buttons
        // 0..7 and other values skip this branch.
        int bl = buttons.length < 8 ? buttons.length : 8;
        if (scancode >= 1 && scancode <= bl) {
            buttons[scancode - 1].setActive(true);
            buttons[scancode - 1].setLabels(label);
        }
        if (scancode == 19) {
            // Start is already active, so only its label changes.
            buttons[12].setLabels(label);
        }
        if (scancode == 130 || scancode == 131) {
            // Scancodes 130 and 131 both activate stick 0 but give it no label.
            if (this.sticks.length >= 1) this.sticks[0].setActive(true);
        }
    }

    @Override
    public void drawControls(DrawContext context) {
        // Row i supplies the three sprites for buttons[i], so there must be one row per button in
        // constructor order.
        int[][] sprites = {
            { R.drawable.t_button_a, R.drawable.f_button_a, R.drawable.t_button_a2 },
            { R.drawable.t_button_b, R.drawable.f_button_b, R.drawable.t_button_a2 },
            { R.drawable.t_button_x, R.drawable.f_button_x, R.drawable.t_button_a2 },
            { R.drawable.t_button_y, R.drawable.f_button_y, R.drawable.t_button_a2 },
            { R.drawable.t_button_lt, R.drawable.f_button_tex, R.drawable.t_button_a2 },
            { R.drawable.t_button_rt, R.drawable.f_button_tex, R.drawable.t_button_a2 },
            { R.drawable.t_button_lb, R.drawable.f_button_tex, R.drawable.t_button_a2 },
            { R.drawable.t_button_rb, R.drawable.f_button_tex, R.drawable.t_button_a2 },
            { R.drawable.t_button_back, R.drawable.f_button_tex, R.drawable.t_button_a2 },
            { R.drawable.t_button_help, R.drawable.f_button_tex, R.drawable.t_button_a2},
            { R.drawable.t_button_tkeyb, R.drawable.f_button_tex, R.drawable.t_button_a2},
            { R.drawable.t_button_steering, R.drawable.f_button_tex, R.drawable.t_button_a2},
            { R.drawable.t_button_start, R.drawable.f_button_tex, R.drawable.t_button_a2},
            { R.drawable.t_button_fullscreen, R.drawable.f_button_tex, R.drawable.t_button_a2}
        };
        View view = getView();
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].initSpritesWithSize(view, context, sprites[i][0], sprites[i][1], sprites[i][2]);
        }
        if (sticks != null) {
            sticks[0].initSprites(view, context, R.drawable.t_stick_content, R.drawable.t_stick_bg, R.drawable.t_stick_knob);
            sticks[1].initSprites(view, context, R.drawable.t_stick_content, R.drawable.t_stick_bg, R.drawable.t_stick_knob);
        }
        if (dpad != null) {
            dpad.initSprites(view, context, R.drawable.t_dpad_center, R.drawable.t_dpad_u, R.drawable.t_dpad_ur, R.drawable.t_dpad_r, R.drawable.t_dpad_dr, R.drawable.t_dpad_d, R.drawable.t_dpad_dl, R.drawable.t_dpad_l, R.drawable.t_dpad_ul);
        }
    }

    @Override
    public void reloadSettings() {
        PreferenceStore store = new PreferenceStore(activity);
        ControlStyle listener = getListener();
        if (listener != null) {
            listener.setVibrationEnabled(store.isVibrationEnabled());
            listener.setSoundEffectsEnabled(store.isSoundEffectsEnabled());
        }
        // Keeps the steering toggle's shown state in line with the stored accelerometer setting.
        buttons[11].setToggled(store.isAccelerometerControl());
        setEnabled(store.isGamepadEnabled());
        // recordInputDelayed(10) is called only when the gamepad preference left the overlay
        // enabled.
        if (this.isEnabled()) {
            recordInputDelayed(10);
        }
    }

    @Override
    public void drawOverlay(DrawContext context) {
        if (!isEnabled()) return;
        // The overlay's alpha comes from currentValue, whose maximum was set to 1 in the
        // constructor.
        context.setAlpha(this.currentValue());
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) buttons[i].drawNormal(context);
        }
        for (int i = 0; i < sticks.length; i++) {
            if (sticks[i] != null) sticks[i].drawBase(context);
        }
        if (dpad != null) { dpad.drawBase(context); dpad.drawDirection(context); }
        // Draw active buttons (pressed visual feedback)
        for (int i = 0; i < buttonPointers.length; i++) {
            // Each entry holds the index of a pressed button or -1; pressed images are drawn after
            // all normal ones so they appear on top.
            int idx = buttonPointers[i];
            if (idx > -1) buttons[idx].drawActive(context);
        }
        // Draw active sticks
        for (int i = 0; i < stickPointers.length; i++) {
            // Knobs are drawn only for sticks currently held, after all stick bases.
            int idx = stickPointers[i];
            if (idx > -1) sticks[idx].drawKnob(context);
        }
    }
}
