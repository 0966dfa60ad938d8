/*
 * Lays out, draws and wires a three-button touch panel: two tall stacked buttons along one edge
 * that send codes 259 and 258, plus a fullscreen toggle near the top of the opposite side.
 * reloadSettings reads the left-handed preference into mirrored, and layoutControls reads it when
 * placing buttons, so a changed side appears only after the next layout. drawOverlay reactivates
 * all three buttons each frame, draws them, then draws pressed images for the indices in
 * buttonPointers.
 */
package com.ralrerio.gcclient;

import android.view.View;

/**
 * Touch panel overlay with two stacked touch buttons along one screen edge
 * and a fullscreen toggle. The layout can be mirrored for left-handed play.
 */
public class PanelOverlay extends InputController {
    /**
     * False puts the panel on the left edge and the toggle on the right; true swaps them.
     */
    protected boolean mirrored;

    public PanelOverlay(GCClientActivity activity) {
        reset();
        this.activity = activity;
        mirrored = false;
        setMaxValue(1);
        setListener(new ControlStyle(activity));
        buttons = new ButtonControl[3];
        buttons[0] = new ButtonControl();
        buttons[0].setActive(true);
        // The bottom button sends code 259 with 1 on press and 0 on release.
        buttons[0].setOnReleaseListener(new ActionCallback() {
            @Override
            public void run() {
                GCClientActivity.sendInput(259, 0);
                getListener().onButtonReleased();
            }
        });
        buttons[0].setOnPressListener(new ActionCallback() {
            @Override
            public void run() {
                GCClientActivity.sendInput(259, 1);
                getListener().onButtonPressed();
            }
        });
        // The upper button sends code 258 in the same press and release pattern.
        buttons[1] = new ButtonControl();
        buttons[1].setActive(true);
        buttons[1].setOnReleaseListener(new ActionCallback() {
            @Override
            public void run() {
                GCClientActivity.sendInput(258, 0);
                getListener().onButtonReleased();
            }
        });
        buttons[1].setOnPressListener(new ActionCallback() {
            @Override
            public void run() {
                GCClientActivity.sendInput(258, 1);
                getListener().onButtonPressed();
            }
        });
        buttons[2] = new ButtonControl();
        buttons[2].setActive(true);
        buttons[2].setToggleable(true);
        // Toggleable with only a press listener, so releasing it sends nothing.
        buttons[2].setOnPressListener(new ActionCallback() {
            @Override
            public void run() {
                activity.toggleActionBarVisibility();
            }
        });
    }

    @Override
    public void layoutControls(int displayWidth, int displayHeight, float xdpi, float ydpi) {
        // The uncapped button width is one 4.8th of the display width.
        float wFactor = (float) displayWidth / 4.8f;
        float hFactor = displayHeight;
        // The width is capped at 0.8 * xdpi. For example, width 1920 and xdpi 300 give 400 /
        // 300 > 0.8, so 240.
        int buttonWidth = (int) (wFactor / xdpi > 0.8f ? 0.8f * xdpi : wFactor);
        // Each of the two stacked buttons takes half of the capped height. For example, height
        // 1080 and ydpi 300 cap it at 840, so each button is 420.
        int buttonHeight = (int) ((hFactor / ydpi > 2.8f ? 2.8f * ydpi : hFactor) / 2.0);
        // The panel's center is half a button plus 16 px in from the chosen edge.
        int buttonX = this.mirrored ? (displayWidth - buttonWidth / 2 - 16) : (buttonWidth / 2 + 16);
        // The bottom button is centered half its height above the screen bottom, so its lower edge
        // meets it.
        int baseline = displayHeight - (buttonHeight / 2);
        // Here computeLayout is used only for stickSize, which sizes and places the fullscreen
        // toggle.
        ControlLayout cl = computeLayout(displayWidth, displayHeight, xdpi, ydpi);
        buttons[0].layoutButtonRect(buttonX, baseline, buttonWidth, buttonHeight);
        // The upper button is centered one full height above the lower one, so the two touch
        // without a gap.
        buttons[1].layoutButtonRect(buttonX, baseline - buttonHeight, buttonWidth, buttonHeight);
        // The toggle goes one stick size in from the edge opposite the panel, two stick sizes down
        // from the top.
        int vbCenter = this.mirrored ? cl.stickSize : (displayWidth - cl.stickSize);
        buttons[2].layoutButton(vbCenter, cl.stickSize * 2, cl.stickSize);
    }

    @Override
    public void drawControls(DrawContext context) {
        // initSprites receives only the first two entries of each row.
        int[][] sprites = {
            { R.drawable.t_panel_button, R.drawable.f_panel_button },
            { R.drawable.t_panel_button, R.drawable.f_panel_button },
            { R.drawable.t_button_fullscreen, R.drawable.f_button_tex, R.drawable.t_button_a2}
        };
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].initSprites(getView(), context, sprites[i][0], sprites[i][1]);
        }
    }

    @Override
    public void reloadSettings() {
        PreferenceStore store = new PreferenceStore(activity);
        ControlStyle listener = getListener();
        if (listener != null) {
            listener.setVibrationEnabled(store.isVibrationEnabled());
        }
        mirrored = store.isLefthandedTouchpad();
        // The panel is enabled on every reload, with no preference consulted.
        setEnabled(true);
    }

    @Override
    public void drawOverlay(DrawContext context) {
        if (!isEnabled()) return;
        context.setAlpha(this.currentValue());
        // All three are reactivated every frame, so deactivating one elsewhere lasts only until
        // the next draw.
        buttons[0].setActive(true);
        buttons[1].setActive(true);
        buttons[2].setActive(true);
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) buttons[i].drawNormal(context);
        }
        for (int i = 0; i < buttonPointers.length; i++) {
            int idx = buttonPointers[i];
            if (idx > -1) buttons[idx].drawActive(context);
        }
    }
}
