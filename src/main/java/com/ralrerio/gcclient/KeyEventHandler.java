/*
 * Handles key events from non-controller sources on a view and forwards them through
 * GCClientActivity.sendInput. A printable key is sent as a press of its character code plus 500. A
 * one-shot timer releases that press 120 ms later, and a text event carrying the character follows
 * it. Enter also sends its own press and release and notifies the callback. Back is forwarded only
 * when the handler was built with API level 4, and menu and volume keys are left to the system.
 */
package com.ralrerio.gcclient;

import android.view.KeyEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class KeyEventHandler implements View.OnKeyListener {

    private boolean handleBack = true;
    private EnterKeyCallback callback = null;

    public interface EnterKeyCallback {
        void onEnterPressed();
    }

    public KeyEventHandler(int apiLevel, EnterKeyCallback callback) {
        handleBack = apiLevel == 4;
        this.callback = callback;
    }

    /**
     * Example: 'A' (65) sends id 565 with value 1, schedules 565 with value 0, then sends 260 with
     * 0x10041. A button of 0x10, which shift produces, skips the text event.
     */
    private boolean sendButtonPress(int button) {
        // deliver button press
        final int pressId = button + 500;
        GCClientActivity.sendInput(pressId, 1);

        // schedule button release after 120ms
        final Timer timer = new Timer("AnyButtonReleaseTimer", true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                GCClientActivity.sendInput(pressId, 0);
                timer.cancel();
            }
        };
        timer.schedule(timerTask, 120);

        if (button == 0x10) {
            return true;
        }

        // deliver text inputted also
        return GCClientActivity.sendInput(260, 0x10000 | (button & 0xffff));
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        // game controller events are not handled here
        if (GCClientActivity.isGameControllerSource(keyEvent.getSource())) {
            return false;
        }

        // menu and volume keys are not handled here
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBack) {
                GCClientActivity.sendInput(10001
                                        , (keyEvent.getAction() == KeyEvent.ACTION_UP)?0:1);
                return true;
            }
            return false;
        }

        int keyAction = keyEvent.getAction();
        // Key-up events are consumed without sending anything, except back above; the releases
        // come from the timers instead.
        if (keyAction == KeyEvent.ACTION_UP) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            //send ENTER key
            GCClientActivity.sendInput(2, 1); // press, release is scheduled below
            final Timer timer = new Timer("EnterButtonReleaseTimer", true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    GCClientActivity.sendInput(2, 0);
                    timer.cancel();
                }
            };
            timer.schedule(timerTask, 120);

            if (callback != null) {
                callback.onEnterPressed();
            }
        }

        int unicode = 0;
        // With keyCode 0 and ACTION_MULTIPLE the event carries a string rather than a key, and
        // each of its characters is sent as its own press.
        if (keyCode == 0 && keyAction == KeyEvent.ACTION_MULTIPLE) {
            // get key string and send everything
            String keys = keyEvent.getCharacters();
            for (int i = 0; i < keys.length(); i++) {
                unicode = keys.charAt(i);
                sendButtonPress(unicode);
            }
            return true;
        }

        // Enter also reaches here and is sent as '\r', after the press of id 2 above.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            unicode = '\r';
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            unicode = '\b';
        } else
            if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            unicode = '\020';
        } else {
            // Filter out control key state
            int keyMetaState = keyEvent.getMetaState();
            keyMetaState &= ~KeyEvent.META_CTRL_ON;
            keyMetaState &= ~KeyEvent.META_CTRL_LEFT_ON;
            keyMetaState &= ~KeyEvent.META_CTRL_RIGHT_ON;

            unicode = keyEvent.getUnicodeChar(keyMetaState);
        }

        if (unicode > 0) {
            sendButtonPress(unicode);
        }

        return true;
    }
}
