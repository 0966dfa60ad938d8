/*
 * Each control event maps to one feedback call: presses of buttons, sticks and the d-pad vibrate
 * for 30 ms, and releases of buttons and the d-pad vibrate for 10 ms. Every one of these events
 * also plays the key-click sound effect. Both switches start off, so nothing is felt or heard
 * until settings are applied, as the gamepad overlay's reloadSettings does.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.media.AudioManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Touch feedback for the on-screen controls: a short vibration and/or a click sound, each when
 * enabled.
 */
public class ControlStyle {
	private final Vibrator vibrator;
	private final AudioManager audio;
	private boolean vibrationEnabled = false;
	private boolean soundEffectsEnabled = false;

	public ControlStyle(GCClientActivity activity) {
		// Either system service may come back null on a device without it, so feedback checks both
		// before use.
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	public void setSoundEffectsEnabled(boolean enabled) {
		soundEffectsEnabled = enabled;
	}

	private void feedback(long vibrationMs) {
		// hasVibrator is checked as well, since a Vibrator object can exist on hardware with no
		// motor.
		if (vibrationEnabled && vibrator != null && vibrator.hasVibrator()) {
			vibrator.vibrate(VibrationEffect.createOneShot(vibrationMs, VibrationEffect.DEFAULT_AMPLITUDE));
		}
		if (soundEffectsEnabled && audio != null) {
			audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	}

	public void onButtonPressed() {
		feedback(30);
	}

	public void onButtonReleased() {
		feedback(10);
	}

	public void onStickPressed() {
		feedback(30);
	}

	public void onDpadPressed() {
		feedback(30);
	}

	public void onDpadReleased() {
		feedback(10);
	}
}
