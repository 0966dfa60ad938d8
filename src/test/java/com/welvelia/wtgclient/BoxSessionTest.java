/*
 * Runs SFRSTBClientActivity through the same start() helper and checks where it differs from the
 * phone session. On connect it reports the network type and device model. It has no tutorial or
 * action bar and an empty menu, and it ignores Back. It keeps the virtual gamepad off, in D-pad
 * mode. Turning the screen off ends the session through a timer, and a slow decoder is reported
 * without falling back to software decoding.
 */
package com.welvelia.wtgclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import com.ralrerio.gcclient.*;
import com.ralrerio.gcclient.R;
import java.util.*;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.*;
import org.robolectric.shadows.ShadowToast;

/** The box's session activity, where the box has its own rules. */
public class BoxSessionTest extends SessionTestBase {

    @Test
    public void sessionStartsOnConnectAndReportsTheBox() throws Exception {
        SFRSTBClientActivity a = start(SFRSTBClientActivity.class, "tok-1");
        // "robolectric" is the device model that Robolectric reports, so the message carries
        // Build.MODEL.
        assertTrue(await("APPMSG CLIENT_NETWORK_INIT:WIFI"));
        assertTrue(await("APPMSG CLIENT_CONNECTTV_MODEL:robolectric"));
        // no first-run tutorial or action bar on the box
        assertEquals(View.GONE, a.findViewById(R.id.tutorialTextView).getVisibility());
        assertFalse(a.getSupportActionBar().isShowing());
    }

    @Test
    public void networkChangesAreReportedWhileTheGameRuns() throws Exception {
        SFRSTBClientActivity a = start(SFRSTBClientActivity.class, "tok-1");
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Calling onAvailable on every registered network callback simulates a network change
        // while the game runs.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());
        }
        assertTrue(await("APPMSG CLIENT_NETWORK_CHANGED:WIFI"));
    }

    @Test
    public void portalQuitEndsTheBoxSession() throws Exception {
        SFRSTBClientActivity a = start(SFRSTBClientActivity.class, "tok-1");
        server.send("aQUITSERVICEFROMPORTAL");
        assertTrue(idleUntil(a::isFinishing));
        assertFalse(a.isSessionActive());
        assertTrue(idleUntil(() -> !server.isConnected()));
    }

    @Test
    public void boxShowsNoMenuIgnoresBackAndKeepsTouchWithDpad() throws Exception {
        SFRSTBClientActivity a = start(SFRSTBClientActivity.class, "tok-1");
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
        // onPrepareOptionsMenu returns false, so the empty menu is never displayed.
        assertFalse(a.onPrepareOptionsMenu(menu));
        drain();
        // Neither a right-click item nor Back sends input; the empty drain shows that nothing
        // reached the server.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_clickRMB));
        a.onBackPressed();
        assertEquals(List.of(), drain());
        assertFalse(a.isFinishing());
        deliver("aTABLETINPUTMETHOD:gamepad_stick");
        assertFalse(new PreferenceStore(a).isGamepadEnabled());
        // A stick method from the server leaves the virtual gamepad off and the pad in
        // GAMEPAD_DPAD mode.
        assertEquals(InputController.GamepadMode.GAMEPAD_DPAD, pad(0).getInputMode());
    }

    @Test
    public void screenOffStopsTheStreamAndExits() throws Exception {
        SFRSTBClientActivity a = start(SFRSTBClientActivity.class, "tok-1");
        // The screen-off broadcast starts idleTimer. The test cancels that timer and runs the
        // TimerTask declared in the receiver's onReceive itself.
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(0);
        ((Timer) field(GCClientActivity.class, "idleTimer").get(a)).cancel();
        BroadcastReceiver screenOff = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).get(0);
        timerTask(screenOff.getClass(), "onReceive", screenOff).run(); // what fires 40 s later
        assertTrue(a.isFinishing());
        assertTrue(idleUntil(() -> !server.isConnected()));
        // endSession destroys the activity here, so the test can check that the screen-off
        // receiver was unregistered. The @After call then finds the activity destroyed and only
        // closes the server.
        endSession();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void slowDecoderIsReportedButTheBoxKeepsHardwareDecoding() throws Exception {
        SFRSTBClientActivity a = start(SFRSTBClientActivity.class, "tok-1");
        // A latency of 9, above the 4 that made the phone session fall back, is still reported
        // after 40 s. The finally block clears the property even if the await fails.
        System.setProperty("gcclient.hwLatency", "9");
        try {
            idleFor(40_000);
            assertTrue(await("APPMSG ANDROID-HW-DECODER-LATENCY:" + a.getDeviceName() + ":9"));
        } finally {
            System.clearProperty("gcclient.hwLatency");
        }
        // The box does not save forceSWDecoding and shows no toast.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("forceSWDecoding", false));
        assertNull(ShadowToast.getLatestToast());
    }
}
