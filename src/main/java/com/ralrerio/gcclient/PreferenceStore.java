/*
 * Reads and writes the user's settings as booleans in the activity's default SharedPreferences.
 * Each getter supplies the default used when its key has never been written. The setters commit
 * synchronously, and most return the value they were given, so a caller can store and use a
 * setting in one expression. The vibrator check ties two settings together: it decides the
 * sound-effects default and blocks changes to vibration.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class PreferenceStore {
  private GCClientActivity activity;
  private SharedPreferences prefs = null;
  
  public PreferenceStore(GCClientActivity activity) {
    this.activity = activity;
    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
  }

  public boolean isAccelerometerControl() {
    return prefs.getBoolean("accelerometerControl", false);
  }

  public boolean isButtonMissOverlayEnabled() {
    return prefs.getBoolean("buttonMissOverlayEnabled", true);
  }

  public boolean isGamepadEnabled() {
    return prefs.getBoolean("gamepadEnabled", false);
  }

  public boolean isLefthandedTouchpad() {
    return prefs.getBoolean("lefthandedTouchpad", false);
  }

  public boolean isSoundEffectsEnabled() {
    // When the key has never been written, this defaults to true exactly when the device has no
    // vibrator.
    return prefs.getBoolean("soundEffectsEnabled", !hasVibrator());
  }

  public boolean isTouchEnabled() {
    return prefs.getBoolean("touchEnabled", false);
  }

  public boolean isVibrationEnabled() {
    return prefs.getBoolean("vibrationEnabled", true);
  }

  public boolean hasVibrator() {
    Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    // A missing vibrator service counts as no vibrator.
    if (v != null)
      return v.hasVibrator();
    else
      return false;
  }

  public boolean isTouchpadModeDialogDisplayed() {
    return prefs.getBoolean("touchpadModeDialogDisplayed", false);
  }

  public boolean setAccelerometerControl(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("accelerometerControl", enabled);
    // commit writes on the calling thread, so the value is stored by the time this returns.
    editor.commit();
    return enabled;
  }

  public boolean setButtonMissOverlayEnabled(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("buttonMissOverlayEnabled", enabled);
    editor.commit();
    return enabled;
  }

  public boolean setGamepadEnabled(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("gamepadEnabled", enabled);
    editor.commit();
    return enabled;
  }

  public boolean setLefthandedTouchpad(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("lefthandedTouchpad", enabled);
    editor.commit();
    return enabled;
  }

  public boolean setSoundEffectsEnabled(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("soundEffectsEnabled", enabled);
    editor.commit();
    return enabled;
  }

  public boolean setTouchEnabled(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("touchEnabled", enabled);
    editor.commit();
    return enabled;
  }

  public void setTouchpadModeDialogDisplayed(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("touchpadModeDialogDisplayed", enabled);
    editor.commit();
  }

  public boolean setVibrationEnabled(boolean enabled) {
    // Without a vibrator nothing is stored and false is returned whatever was asked. The stored
    // value, or its default of true, stays as it was.
    if (!hasVibrator())
      return false;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("vibrationEnabled", enabled);
    editor.commit();
    return enabled;
  }

  public boolean toggleGamepad() {
    // Uses the same default of false as isGamepadEnabled, so an unset key toggles to true.
    boolean enabled = !prefs.getBoolean("gamepadEnabled", false);
    setGamepadEnabled(enabled);
    return enabled;
  }
}
