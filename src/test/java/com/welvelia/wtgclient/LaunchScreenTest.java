package com.welvelia.wtgclient;

import static com.ralrerio.gcclient.SessionTestBase.idleUntil;
import static com.ralrerio.gcclient.SessionTestBase.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import com.ralrerio.gcclient.GCClientPairingCodeActivity;
import com.ralrerio.gcclient.LauncherBaseActivity;
import com.ralrerio.gcclient.SessionTestBase;
import com.ralrerio.gcclient.TestNetwork;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {
    private ServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        SessionTestBase.freshKeyStore();
        service = new ServiceStandIn();
        TestNetwork.set(true, true);
    }

    @After
    public void tearDown() {
        service.close();
    }

    private static SharedPreferences prefs() {
        // These are the same default preferences the tests expect to hold mStartUrl and mFailUrl.
        // Values written in one loop pass of a test stay visible to the later passes.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private SFRSTBClientLaunchActivity launch(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so any work the
        // activity begins in those callbacks has already started when this returns.
        return Robolectric.buildActivity(SFRSTBClientLaunchActivity.class, intent).setup().get();
    }

    private Intent viewUrl(String user, String failUrl) {
        String start = service.baseUrl().replace("http://", "http//") + "start?token=" + user;
        return new Intent(Intent.ACTION_VIEW, Uri.parse("gcclient://" + start + "%20%20%20" + failUrl));
    }

    /**
     * The port extra defaults to 0 when it is read, so a missing extra only passes if 0 is the
     * expected port.
     */
    private static void assertSession(Intent started, String host, int port, String token) {
        assertEquals(SFRSTBClientActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(host, started.getStringExtra("hostname"));
        assertEquals(port, started.getIntExtra("port", 0));
        assertEquals(token, started.getStringExtra("securitytoken"));
    }

    @Test
    public void launchUrlIsSavedAndStartsTheSession() throws Exception {
        service.addUser("u3");
        service.setGameServer("127.0.0.3", 4003);
        service.setSessionToken("tok-3");
        SFRSTBClientLaunchActivity activity = launch(viewUrl("u3", "http://fail.example/f"));
        assertSession(nextStarted(activity), "127.0.0.3", 4003, "tok-3");
        assertTrue(activity.isFinishing());
        assertEquals(service.baseUrl() + "start?token=u3", prefs().getString("mStartUrl", null));
        assertEquals("http://fail.example/f", prefs().getString("mFailUrl", null));
    }

    // An answer that comes while the launcher is paused is taken up on resume
    @Test
    public void answerWhilePausedStartsTheSessionOnResume() throws Exception {
        service.addUser("u3");
        service.setGameServer("127.0.0.3", 4003);
        service.setSessionToken("tok-3");
        // the start URL answers through a server that holds the answer until the launcher is paused
        CountDownLatch paused = new CountDownLatch(1);
        // Port 0 picks a free ephemeral port, and a backlog of 0 lets the system choose its
        // default.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/", x -> {
            try {
                paused.await();
            } catch (InterruptedException e) {
                // An interrupt ends the handler without sending any response.
                return;
            }
            byte[] body = new URL(service.baseUrl().replaceAll("/$", "") + x.getRequestURI()).openStream().readAllBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        held.start();
        String start = "http//127.0.0.1:" + held.getAddress().getPort() + "/start?token=u3";
        ActivityController<SFRSTBClientLaunchActivity> c = Robolectric.buildActivity(SFRSTBClientLaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("gcclient://" + start + "%20%20%20http://fail.example/f")));
        // pause() runs while the request is still held, so the answer can only arrive after the
        // activity has been paused.
        c.setup().pause();
        paused.countDown();
        // The launcher's private launcherThread is read by reflection. Once that thread has ended,
        // the answer has been received while the activity is paused.
        Thread launcher = (Thread) SessionTestBase.field(LauncherBaseActivity.class, "launcherThread").get(c.get());
        assertTrue(idleUntil(() -> !launcher.isAlive()));
        held.stop(0);
        // Nothing may start while the activity is paused.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        // On resume the activity must take up the answer it received earlier.
        c.resume();
        assertSession(nextStarted(c.get()), "127.0.0.3", 4003, "tok-3");
    }

    // An error answer opens the fail URL with the code
    @Test
    public void errorAnswerOpensTheFailUrlWithTheCode() throws Exception {
        String[][] rows = {
            {"http://fail.example/f", "http://fail.example/f?code=-954"},
            {"http://fail.example/f?lang=fr", "http://fail.example/f?lang=fr&code=-954"},
        };
        for (String[] row : rows) {
            // A new activity is launched for each row.
            SFRSTBClientLaunchActivity activity = launch(viewUrl("nobody", row[0]));
            Intent opened = nextStarted(activity);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(row[1], opened.getData().toString());
            assertTrue(activity.isFinishing());
        }
    }

    // Malformed URL -> "start failed"; nothing saved, no action -> "no sessions"
    @Test
    public void launchErrorsShowTheirDialogAndExit() throws Exception {
        // The first row has no %20%20%20 separator, so the URL has no fail part. The second row is
        // an intent with no action and no data, with nothing saved.
        Object[][] rows = {
            {new Intent(Intent.ACTION_VIEW, Uri.parse("gcclient://no-fail-part")), R.string.startFailed},
            {new Intent(), R.string.noSessions},
        };
        for (Object[] row : rows) {
            // Resetting here stops the latest-dialog check from seeing the previous row's dialog.
            ShadowAlertDialog.reset();
            SFRSTBClientLaunchActivity activity = launch((Intent) row[0]);
            // The test polls because the dialog may appear only after setup returns.
            assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString((int) row[1]), shadowOf(dialog).getMessage().toString());
            assertEquals(activity.getString(R.string.appRalreRio), shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the click, so the finish and the fragment removal have
            // happened before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The dialog fragment must be removed, not only its dialog dismissed.
            assertNull(activity.getFragmentManager().findFragmentByTag("ErrorDialogFragment"));
        }
    }

    // A saved start URL is replayed without a launch URL
    @Test
    public void savedStartUrlStartsTheSession() throws Exception {
        service.addUser("u4");
        service.setGameServer("127.0.0.4", 4004);
        service.setSessionToken("tok-4");
        // commit() is used rather than apply(), so both values are written before the launch reads
        // them.
        prefs().edit().putString("mStartUrl", service.baseUrl() + "start?token=u4")
                .putString("mFailUrl", "http://fail.example/f").commit();
        SFRSTBClientLaunchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertSession(nextStarted(activity), "127.0.0.4", 4004, "tok-4");
        // Exactly one request is expected: the replay of the saved start URL.
        assertEquals(1, service.requests().size());
    }

    // Nothing saved and a launcher action -> pairing screen
    @Test
    public void nothingSavedOpensThePairingScreen() {
        SFRSTBClientLaunchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GCClientPairingCodeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The pairing path must not contact the service at all.
        assertTrue(service.requests().isEmpty());
    }

    // Roaming -> WiFi dialog; confirm opens the WiFi settings, cancel exits
    @Test
    public void roamingNetworkShowsTheWifiDialog() {
        // Only the first TestNetwork flag differs from setUp, and the tests expect the WiFi dialog
        // in that case.
        TestNetwork.set(false, true);
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // A fresh activity is set up for each button.
            SFRSTBClientLaunchActivity activity = Robolectric.setupActivity(SFRSTBClientLaunchActivity.class);
            // Idling lets the posted fragment transaction run, so the WifiDialogFragment can be
            // found.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WifiDialogFragment");
            ((androidx.appcompat.app.AlertDialog) fragment.getDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // Either button must remove the fragment.
            assertNull(activity.getFragmentManager().findFragmentByTag("WifiDialogFragment"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
            } else {
                assertNull(started);
            }
        }
        // Neither pass may have sent any request.
        assertTrue(service.requests().isEmpty());
    }
}
