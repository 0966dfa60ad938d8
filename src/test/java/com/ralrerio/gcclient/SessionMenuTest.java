/*
 * Drives the session's options menu, Back button, exit dialog and error dialog, and checks what
 * each one changes. The menu() helper builds a fresh RoboMenu through onCreateOptionsMenu, so
 * checked states and titles come from the activity's current state. select() passes an item to
 * onOptionsItemSelected as the action bar would. The dialogs are DialogFragments found by tag.
 * dialogOf and click idle the main looper so that fragment transactions and button handlers run
 * before the next assertion. Saved settings such as forceSWDecoding, appsFirstRun and the two
 * portal URLs are read from the default SharedPreferences.
 */
package com.ralrerio.gcclient;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.CheckBox;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.*;

/** The session menu and Back; the exit dialog and the error dialog. */
public class SessionMenuTest extends SessionTestBase {

    private static AlertDialog dialogOf(GCClientActivity a, String tag) {
        // Showing a DialogFragment commits a transaction later, so pending main-looper work runs
        // first; without it the fragment could not be found or would have no dialog yet.
        idleFor(0);
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idleFor(0);
    }

    private static SharedPreferences saved(GCClientActivity a) {
        return PreferenceManager.getDefaultSharedPreferences(a);
    }

    @Test
    public void menuItemsChangeTheSession() throws Exception {
        GCClientActivity a = stream();
        // The device is given a vibrator before the menu is built, because the vibration item is
        // among those expected to be visible.
        shadowOf(a.getSystemService(Vibrator.class)).setHasVibrator(true);
        PreferenceStore prefs = prefs();
        Menu menu = menu(a);
        for (int id : new int[] {R.id.action_toggletiltsteering, R.id.action_showKeyboard, R.id.action_disable_hwdecoding,
                R.id.action_clickRMB, R.id.action_pauseButton, R.id.action_vibration}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // In this phone session, the left-handed touch item and the button-miss overlay item are
        // hidden.
        assertFalse(menu.findItem(R.id.action_lefthandedtouch).isVisible());
        assertFalse(menu.findItem(R.id.action_togglebuttonmissoverlay).isVisible());
        drain();

        MenuItem gamepad = menu.findItem(R.id.action_toggletouch);
        // Each gamepad toggle flips the preference, the item's checked state and title, and the
        // toast: the first selection turns the gamepad on, the second back to touch.
        a.onOptionsItemSelected(gamepad);
        assertTrue(prefs.isGamepadEnabled() && gamepad.isChecked());
        assertEquals(a.getString(R.string.gamepad_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.disable_virtual_gamepad), gamepad.getTitle().toString());
        a.onOptionsItemSelected(gamepad);
        assertFalse(prefs.isGamepadEnabled() || gamepad.isChecked());
        assertEquals(a.getString(R.string.touchscreen_enabled), ShadowToast.getTextOfLatestToast());

        // Right click sends a press and release of input 20. The pause button sends the same for
        // input 19, whose release comes later, so the test waits for it.
        select(a, R.id.action_clickRMB);
        select(a, R.id.action_pauseButton);
        assertTrue(await("INPUT 19 0"));
        assertEquals(List.of("INPUT 20 1", "INPUT 20 0", "INPUT 19 1", "INPUT 19 0"), drain());

        // The sound toggle is checked against its starting value, since the default is not fixed
        // by this test.
        boolean sound = prefs.isSoundEffectsEnabled();
        select(a, R.id.action_vibration);
        select(a, R.id.action_toggle_sound_effects);
        select(a, R.id.action_disable_hwdecoding);
        assertFalse(prefs.isVibrationEnabled());
        assertEquals(!sound, prefs.isSoundEffectsEnabled());
        assertTrue(saved(a).getBoolean("forceSWDecoding", false));
        // A freshly built menu shows the software-decoding item checked, because its state comes
        // from the saved preference.
        assertTrue(menu(a).findItem(R.id.action_disable_hwdecoding).isChecked());

        select(a, R.id.action_about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Stop stream only opens the exit dialog; the session stays active until the dialog is
        // answered.
        select(a, R.id.action_stopstream);
        assertTrue(dialogOf(a, "ExitDialogFragment").isShowing());
        assertTrue(a.isSessionActive());
    }

    @Test
    public void firstRunShowsTheActionBarWhichBackAndTouchesToggle() throws Exception {
        GCClientActivity a = stream();
        // On the first run, the tutorial text and the action bar are shown, and appsFirstRun is
        // saved as false.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tutorialTextView).getVisibility());
        assertTrue(a.actionBarVisible && a.getSupportActionBar().isShowing());
        assertFalse(saved(a).getBoolean("appsFirstRun", true));
        // Back hides the action bar, and a second Back shows it again rather than finishing. A
        // touch down on the screen also hides it.
        a.onBackPressed();
        assertFalse(a.actionBarVisible || a.getSupportActionBar().isShowing());
        a.onBackPressed();
        assertTrue(a.actionBarVisible);
        assertFalse(a.isFinishing());
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertFalse(a.actionBarVisible);
    }

    @Test
    public void exitDialogForgetsSavedUrlsAndExits() throws Exception {
        GCClientActivity a = stream();
        saved(a).edit().putString("mStartUrl", "http://portal/start").putString("mFailUrl", "http://portal/fail").commit();
        select(a, R.id.action_stopstream);
        AlertDialog exit = dialogOf(a, "ExitDialogFragment");
        ((CheckBox) exit.findViewById(R.id.urls_checkbox_text)).performClick();
        click(exit, BUTTON_POSITIVE);
        assertNull(saved(a).getString("mStartUrl", null));
        assertNull(saved(a).getString("mFailUrl", null));
        assertFalse(a.isSessionActive());
        assertNull(a.findViewById(R.id.bufferView));
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitDialogCancelKeepsTheSessionAndQuitKeepsUnforgottenUrls() throws Exception {
        GCClientActivity a = stream();
        saved(a).edit().putString("mStartUrl", "http://portal/start").commit();
        select(a, R.id.action_stopstream);
        // The negative button keeps the session. A later positive button with the box unticked
        // finishes the activity but keeps the saved URL.
        click(dialogOf(a, "ExitDialogFragment"), BUTTON_NEGATIVE);
        assertTrue(a.isSessionActive());
        assertFalse(a.isFinishing());
        select(a, R.id.action_stopstream);
        click(dialogOf(a, "ExitDialogFragment"), BUTTON_POSITIVE);
        assertEquals("http://portal/start", saved(a).getString("mStartUrl", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void errorDialogFinishesOnlyWhenAskedTo() throws Exception {
        // The INPUTONLY: token prefix starts an input-only session.
        GCClientActivity a = inputOnly();
        deliver("aSMARTPHONE-UNSUPPORTED");
        // This error dialog was opened with finishAfter false, so its OK leaves the session
        // running.
        click(dialogOf(a, "ErrorDialogFragment"), BUTTON_POSITIVE);
        assertFalse(a.isFinishing());
        assertTrue(a.isSessionActive());
        // what the local socket listener's exit callback does: a forced close of an input-only session
        a.closeSession(true);
        // A forced close opens an error dialog with the generic title. The activity finishes only
        // when its OK is pressed.
        AlertDialog error = dialogOf(a, "ErrorDialogFragment");
        assertEquals(a.getString(R.string.error_generic_title),
                a.getFragmentManager().findFragmentByTag("ErrorDialogFragment").getArguments().getString("title"));
        assertFalse(a.isFinishing());
        click(error, BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
