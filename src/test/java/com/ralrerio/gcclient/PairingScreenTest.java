/*
 * Tests the pairing-code screen against ServiceStandIn, a local service whose base URL reaches the
 * app through the gcclient.pairingUrl system property. Each test submits a code with submit. It
 * then checks the message shown, the dialogs, the activity started next and the exact requests the
 * service recorded. setUp resets the key store and starts a new service before every test, and
 * tearDown closes it, so codes and recorded requests never carry over. A successful pairing makes
 * a token request and then a connect request. The connect URL is stored encrypted and replayed
 * when the screen opens again.
 */
package com.ralrerio.gcclient;

import static com.ralrerio.gcclient.SessionTestBase.idleUntil;
import static com.ralrerio.gcclient.SessionTestBase.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PairingScreenTest {
    /**
     * This is replaced in every setUp, so each test sees only its own codes, sessions and
     * requests.
     */
    private ServiceStandIn service;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SessionTestBase.freshKeyStore();
        service = new ServiceStandIn();
        System.setProperty("gcclient.pairingUrl", service.baseUrl());
        // Sets the network state the app sees, and roamingShowsTheRoamingMessage passes false as
        // the first flag to get the roaming message.
        TestNetwork.set(true, true);
    }

    @After
    public void tearDown() {
        // The property is cleared so it does not stay set after this class's tests.
        System.clearProperty("gcclient.pairingUrl");
        service.close();
    }

    private static GCClientPairingCodeActivity submit(String code) {
        // setupActivity brings the activity to resumed before the code is typed and submitted.
        GCClientPairingCodeActivity activity = Robolectric.setupActivity(GCClientPairingCodeActivity.class);
        ((EditText) activity.findViewById(R.id.pairingCodeText)).setText(code);
        activity.findViewById(R.id.pairingCodeSubmit).performClick();
        return activity;
    }

    private static void assertGame(Intent started, String host, int port, String token) {
        assertEquals(GCClientActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(host, started.getStringExtra("hostname"));
        assertEquals(port, started.getIntExtra("port", 0));
        assertEquals(token, started.getStringExtra("securitytoken"));
    }

    private static AlertDialog awaitDialog(int titleId) throws InterruptedException {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        // Polls until the latest alert dialog has the given title. String.valueOf turns a missing
        // title into the text null instead of throwing, so a dialog without a title just keeps the
        // wait going.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Non-numeric / out-of-range / unknown-service codes
    @Test
    public void refusedCodesShowThePairingFailure() {
        // The code is passed as the assertion message so that a failure names the rejected code,
        // and the submit button stays enabled for another try.
        for (String code : new String[] {"12ab56", "12341", "123452"}) {
            GCClientPairingCodeActivity activity = submit(code);
            TextView message = activity.findViewById(R.id.connectionMessage);
            assertEquals(code, View.VISIBLE, message.getVisibility());
            assertEquals(code, activity.getString(R.string.pairingFailure), message.getText().toString());
            assertTrue(activity.findViewById(R.id.pairingCodeSubmit).isEnabled());
        }
        // None of the refused codes reaches the service.
        assertTrue(service.requests().isEmpty());
    }

    // Roaming -> roaming message, no request
    @Test
    public void roamingShowsTheRoamingMessage() {
        TestNetwork.set(false, true);
        service.addPairingCode("123451", "at1");
        GCClientPairingCodeActivity activity = submit("123451");
        TextView message = activity.findViewById(R.id.connectionMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.roaming_error), message.getText().toString());
        // The roaming check happens before any request is made.
        assertTrue(service.requests().isEmpty());
    }

    @Test
    public void goodCodeWithOneSessionStartsTheGame() throws Exception {
        service.addPairingCode("123451", "at1");
        service.addSession("at1", "Alpha", "p1", "sec1");
        service.setGameServer("127.0.0.9", 4009);
        GCClientPairingCodeActivity activity = submit("123451");
        // No choice is offered when only one session exists, and the game server set here becomes
        // the hostname and port extras.
        assertGame(nextStarted(activity), "127.0.0.9", 4009, "sec1");
        assertTrue(activity.isFinishing());
        // The order is fixed: the code is first exchanged for an access token, and the token then
        // fetches the session.
        assertEquals(Arrays.asList("/pairing/token?code=123451", "/pairing/connect?accessToken=at1&clientProfile=android"),
                service.requests());
    }

    // Several sessions -> choice dialog with labels; the chosen one starts
    @Test
    public void severalSessionsOpenTheChoiceDialog() throws Exception {
        service.addPairingCode("123451", "at1");
        service.addSession("at1", "Alpha", "p1", "sec1");
        service.addSession("at1", "Beta", null, "sec2");
        GCClientPairingCodeActivity activity = submit("123451");
        AlertDialog dialog = awaitDialog(R.string.connectionChoiceTitle);
        assertEquals(2, shadowOf(dialog).getAdapter().getCount());
        assertEquals("Alpha / p1", shadowOf(dialog).getAdapter().getItem(0).toString());
        assertEquals("Beta", shadowOf(dialog).getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        assertGame(nextStarted(activity), "127.0.0.1", 4000, "sec2");
    }

    // None or a bad reply -> connection error dialog; retry, or reset saved URLs and retry
    @Test
    public void noSessionOrBadReplyOpensTheConnectionError() throws Exception {
        service.addPairingCode("123451", "at1");
        String[] connectReplies = {
            null, // no session
            "<response><returncode>0</returncode><returncode>0</returncode><session><securityToken>s</securityToken>"
                + "<port>1</port><ip>h</ip><gameName>g</gameName></session></response>",
            "<response><returncode>0</returncode><session><securityToken>s</securityToken>"
                + "<port>x</port><ip>h</ip><gameName>g</gameName></session></response>",
            "not xml",
        };
        // The loop runs one row past the reply table, and that last row submits a code the service
        // was not given while leaving the connect reply as it is. Each row clears the saved URL
        // and past dialogs so the row before cannot affect it.
        for (int i = 0; i <= connectReplies.length; i++) {
            PairingConnector.clearSavedUrl(app);
            ShadowAlertDialog.reset();
            if (i < connectReplies.length) service.setReplyBody("/pairing/connect", connectReplies[i]);
            GCClientPairingCodeActivity activity = submit(i < connectReplies.length ? "123451" : "987651");
            AlertDialog dialog = awaitDialog(R.string.connectionErrorTitle);
            // No game is started for any row.
            assertNull("row " + i, shadowOf(activity).getNextStartedActivity());
            if (i == 0) {
                // Even with no session the connect URL has been saved. The neutral button removes
                // it along with the start URL put in here, while the positive button on the other
                // rows only retries.
                assertTrue(PairingConnector.hasSavedUrl(app));
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mStartUrl", "http://s/")
                        .putString("mFailUrl", "http://f/").commit();
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(PairingConnector.hasSavedUrl(app));
                assertFalse(PortalConfig.hasSavedStartUrl(app));
            } else {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Both buttons restart the pairing screen and finish this one.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(GCClientPairingCodeActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    // A saved start URL skips pairing to the login activity
    @Test
    public void savedStartUrlSkipsToTheLoginActivity() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mStartUrl", "http://s/").commit();
        // finish() in onCreate: a device goes straight to onDestroy, so only create() runs
        GCClientPairingCodeActivity activity = Robolectric.buildActivity(GCClientPairingCodeActivity.class).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.pairingCodeText));
        // the target must be a declared launcher activity, or startActivity fails on a device
        assertNotNull(app.getPackageManager().resolveActivity(started, 0));
        assertTrue(LauncherBaseActivity.class.isAssignableFrom(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), started.getComponent().getClassName())));
    }

    // Custom service -> URL dialog -> token and session steps
    @Test
    public void customServiceCodeAsksForTheServerUrl() throws Exception {
        service.addPairingCode("654320", "at6");
        service.addSession("at6", "Gamma", null, "sec6");
        // This code makes the screen ask for a server URL instead of using the configured one.
        GCClientPairingCodeActivity activity = submit("654320");
        AlertDialog dialog = awaitDialog(R.string.pairing_url_title);
        String base = service.baseUrl();
        ((EditText) shadowOf(dialog).getView()).setText(" " + base.substring(0, base.length() - 1) + " ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertGame(nextStarted(activity), "127.0.0.1", 4000, "sec6");
        assertEquals(Arrays.asList("/pairing/token?code=654320", "/pairing/connect?accessToken=at6&clientProfile=android"),
                service.requests());
    }

    // Cancelling the URL dialog exits
    @Test
    public void customUrlCancelExits() throws Exception {
        // No code or session is registered here, and the dialog is found by its fragment tag.
        GCClientPairingCodeActivity activity = submit("654320");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("PairingCodeCustomUrlDialogFragment");
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The worker thread is read by reflection and joined if present, so any request it still
        // makes would be recorded before the empty-requests check.
        Thread worker = ReflectionHelpers.getField(activity, "workerThread");
        if (worker != null) worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.requests().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // The connect URL saved (encrypted) after pairing is replayed on resume
    @Test
    public void savedConnectUrlIsReplayedOnResume() throws Exception {
        service.addPairingCode("123451", "access-token-7");
        service.addSession("access-token-7", "Alpha", null, "sec1");
        nextStarted(submit("123451"));
        String connectUrl = service.baseUrl() + "pairing/connect?accessToken=access-token-7&clientProfile=android";
        // The connect URL is kept in SecurePrefs. Its backing preferences file holds two entries,
        // and its raw text contains neither the access token nor the word pairing.
        assertEquals(connectUrl, SecurePrefs.getInstance(app).getString("pairingCodeConnectUrl", null));
        java.util.Map<String, ?> raw = app.getSharedPreferences("com.welvelia.androidtv.wtgclient_secured_prefs",
                Context.MODE_PRIVATE).getAll();
        String stored = raw.toString();
        assertEquals(stored, 2, raw.size()); // value and MAC
        assertFalse(stored, stored.contains("access-token-7") || stored.contains("pairing"));

        // With requests cleared, a fresh screen goes straight to the game through one connect
        // request and skips the token step.
        service.clearRequests();
        GCClientPairingCodeActivity activity = Robolectric.setupActivity(GCClientPairingCodeActivity.class);
        assertGame(nextStarted(activity), "127.0.0.1", 4000, "sec1");
        assertEquals(Arrays.asList("/pairing/connect?accessToken=access-token-7&clientProfile=android"), service.requests());
    }
}
