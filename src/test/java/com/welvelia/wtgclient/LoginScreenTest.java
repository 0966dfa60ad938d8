/*
 * Robolectric tests for SFRSTBLoginActivity, which sends its portal call to the URL in the
 * portal.url system property, with portal.userToken as the user. The tests check the session
 * intent and, for each error, the layout shown, its background drawable, the error code text, and
 * the last wtg-analytics log line. Some tests steer timing by backdating the public loginStartTime
 * field or by advancing the main looper clock. One test fakes a running task instead. System
 * properties and Build.PRODUCT are global to the JVM, so tearDown restores them after every test.
 */
package com.welvelia.wtgclient;

import static com.ralrerio.gcclient.SessionTestBase.idleUntil;
import static com.ralrerio.gcclient.SessionTestBase.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrerio.gcclient.TestNetwork;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private ServiceStandIn service;
    /**
     * This is captured when the test object is built, before any test changes it, so tearDown can
     * restore it.
     */
    private final String product = Build.PRODUCT;

    @Before
    public void setUp() throws Exception {
        service = new ServiceStandIn();
        System.setProperty("portal.url", service.baseUrl() + "portal");
        TestNetwork.set(true, true);
    }

    @After
    public void tearDown() {
        // legacyBoxGetsTheQuitOnlyScreen changes this static field, which would otherwise stay
        // changed for the later tests.
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", product);
        System.clearProperty("portal.url");
        System.clearProperty("portal.userToken");
        service.close();
    }

    private static boolean shown(Activity a, int id) {
        // This throws NullPointerException if the id is not in the current layout.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ActivityController<SFRSTBLoginActivity> login(String user, Intent intent) {
        // The property is set before setup() because the portal call starts during setup.
        System.setProperty("portal.userToken", user);
        return Robolectric.buildActivity(SFRSTBLoginActivity.class, intent).setup();
    }

    private static int background(View v) {
        // getCreatedFromResId gives the drawable resource the background was created from, so it
        // can be compared with R.drawable ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String lastAnalytics() {
        // Returns the last message logged under wtg-analytics. It throws if nothing was logged
        // under that tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("wtg-analytics");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void portalAnswerStartsTheBoxSession() throws Exception {
        service.addUser("u1");
        service.setGameServer("127.0.0.7", 4711);
        service.setSessionToken("tok-7");
        SFRSTBLoginActivity activity = login("u1", null).get();
        Intent started = nextStarted(activity);
        assertEquals(SFRSTBClientActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.7", started.getStringExtra("hostname"));
        assertEquals(4711, started.getIntExtra("port", 0));
        assertEquals("tok-7", started.getStringExtra("securitytoken"));
        assertTrue(activity.isFinishing());
        // Exactly one request is expected, with reco and stats both false in its query.
        assertEquals(Collections.singletonList("/portal?userToken=u1&reco=false&stats=false"), service.requests());
    }

    // A call cancelled by onPause is started again by onResume
    @Test
    public void pauseDuringTheCallRestartsItOnResume() throws Exception {
        service.addUser("u1");
        ServerSocket silent = new ServerSocket(0); // takes the connection, never answers
        // The first call goes to the silent socket, so it stays pending.
        System.setProperty("portal.url", "http://127.0.0.1:" + silent.getLocalPort() + "/portal");
        ActivityController<SFRSTBLoginActivity> controller = login("u1", null);
        System.setProperty("portal.url", service.baseUrl() + "portal");
        controller.pause().resume();
        silent.close(); // frees AsyncTask's serial executor for the new call
        Intent started = nextStarted(controller.get());
        assertEquals(SFRSTBClientActivity.class.getName(), started.getComponent().getClassName());
    }

    // No reply -> polling, slow hint after 5 s, network or generic error after 39 s
    @Test
    public void unreachablePortalPollsThenShowsTheNetworkOrGenericError() throws Exception {
        int port;
        // The socket is closed at once, so nothing listens on the port and connections to it are
        // refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty("portal.url", "http://127.0.0.1:" + port + "/portal");
        // The second flag is false here. The second half of the test sets it to true and expects
        // the generic background instead of the no-network one.
        TestNetwork.set(true, false);
        SFRSTBLoginActivity activity = login("u1", null).get();
        // Backdating the start by 6 s passes the 5 s slow-hint threshold without real waiting.
        activity.loginStartTime = System.currentTimeMillis() - 6000;
        assertTrue(idleUntil(() -> shown(activity, R.id.slowhint_text)));
        assertTrue(shown(activity, R.id.bg_login_loading));
        // 40 s is past the 39 s limit, so a later poll must end on the error screen.
        activity.loginStartTime = System.currentTimeMillis() - 40000;
        assertTrue(idleUntil(() -> shown(activity, R.id.bg_login_error)));
        // At least two request-task log entries show the call was repeated, not tried once.
        assertTrue(ShadowLog.getLogsForTag("wtg-PortalRequestTask").size() >= 2);
        assertEquals(View.GONE, activity.findViewById(R.id.slowhint_text).getVisibility());
        // When no answer ever came, the code shown is -1.
        assertEquals("erreur -1", ((TextView) activity.findViewById(R.id.login_error_code)).getText().toString());
        assertEquals(R.drawable.stb_fond_nognet, background(activity.findViewById(R.id.bg_login_error)));
        assertTrue(lastAnalytics().contains("error error_network code=-1"));

        TestNetwork.set(true, true);
        SFRSTBLoginActivity second = login("u1", null).get();
        second.loginStartTime = System.currentTimeMillis() - 40000;
        assertTrue(idleUntil(() -> shown(second, R.id.bg_login_error)));
        assertEquals(R.drawable.stb_fond_nogenerique, background(second.findViewById(R.id.bg_login_error)));
        assertTrue(lastAnalytics().contains("error error_gentech code=-1"));
    }

    // Error code / thirdPartyErrorCode -> screen, "erreur N[/X]", analytics type
    @Test
    public void portalErrorsShowTheirScreens() throws Exception {
        // Each row holds an error code, then a third-party code (or a whole reply body when the
        // code is 0), then the expected background. It then holds the expected error text, null
        // when the subscribe screen is expected instead, and finally the analytics type. The three
        // -928 rows map to different screens by their third-party code alone.
        Object[][] rows = {
            {-954, "", R.drawable.stb_fond_noliaison, "erreur -954", "error_useraccount"},
            {-955, "", R.drawable.stb_fond_nogaming, "erreur -955", "error_nogaming"},
            {-928, "x-GD0006", R.drawable.stb_fond_nogaming, "erreur -928/x-GD0006", "error_nogaming"},
            {-928, "Sekai:INVALID_TOKEN", R.drawable.stb_fond_noliaison, "erreur -928/Sekai:INVALID_TOKEN", "error_useraccount"},
            {-928, "GD0001", R.drawable.stb_fond_noservice, "erreur -928/GD0001", "error_connection"},
            {-1234, "", R.drawable.stb_fond_nogenerique, "erreur -1234", "error_gentech"},
            {-926, "", R.drawable.stb_fond_noabo, null, "error_nogaming"},
            // a complete-looking answer with a non-numeric port is an incomplete response
            {0, "<response><portalIp>1.2.3.4</portalIp><portalPort>x</portalPort><portalToken>t</portalToken></response>",
                R.drawable.stb_fond_nogenerique, "erreur -1", "error_gentech"},
        };
        for (int i = 0; i < rows.length; i++) {
            Object[] row = rows[i];
            // Each row uses its own user, so the errors set for earlier rows do not apply to it.
            String user = "e" + i, text = (String) row[3];
            // A row with code 0 replaces the whole /portal reply instead of setting an error for
            // the user.
            if ((int) row[0] == 0) service.setReplyBody("/portal", (String) row[1]);
            else service.setUserError(user, (int) row[0], "failure " + i, (String) row[1]);
            SFRSTBLoginActivity activity = login(user, null).get();
            // Code -926 shows no error text and uses the subscribe layout instead.
            int layout = text == null ? R.id.bg_subscribe_quit : R.id.bg_login_error;
            assertTrue("row " + i, idleUntil(() -> shown(activity, layout)));
            assertEquals("row " + i, (int) row[2], background(activity.findViewById(layout)));
            assertTrue("row " + i, lastAnalytics().contains("type=" + row[4]));
            if (text != null) {
                assertEquals(text, ((TextView) activity.findViewById(R.id.login_error_code)).getText().toString());
            }
            // Once any result shows, the loading layout must be hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.bg_login_loading).getVisibility());
            // Only the first row clicks quit, because clicking it finishes that activity.
            if (i == 0) {
                activity.findViewById(R.id.bg_login_error).findViewById(R.id.button_quit).performClick();
                assertTrue(activity.isFinishing());
            }
        }
    }

    // Subscribe link, subscription result KO ends, OK -> retry screen relaunching the portal call
    @Test
    public void subscriptionResultEndsOrRetriesThePortalCall() throws Exception {
        service.setUserError("n1", -926, "no gaming offer", null);
        ActivityController<SFRSTBLoginActivity> controller = login("n1", null);
        SFRSTBLoginActivity activity = controller.get();
        assertTrue(idleUntil(() -> shown(activity, R.id.bg_subscribe_quit)));
        // The subscribe link must open the gen8 subscribe URL with the app package and version, in
        // a new task.
        activity.findViewById(R.id.nogaming_subscribe).performClick();
        Intent subscribe = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, subscribe.getAction());
        assertEquals("gen8://partner/subscribe?appPackageName=com.welvelia.wtgclient&appVersion=1.0",
                subscribe.getData().toString());
        assertTrue((subscribe.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The subscription result arrives as a new intent between pause and resume. With OK, the
        // activity shows progress but must not call the portal at once.
        controller.pause().newIntent(new Intent().putExtra("partnerSubscriptionStatus", "OK")).resume();
        assertTrue(shown(activity, R.id.nogaming_progress));
        assertEquals(View.GONE, activity.findViewById(R.id.nogaming_retry).getVisibility());
        // Still one request, the original call.
        assertEquals(1, service.requests().size());
        // Advances the looper clock by 10 s so the delayed portal call can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(idleUntil(() -> shown(activity, R.id.nogaming_retry)));
        // The second request shows the portal call was relaunched.
        assertEquals(2, service.requests().size());
        assertTrue(shown(activity, R.id.bg_retry_quit));
        assertTrue(shown(activity, R.id.nogaming_quit));
        assertEquals(R.drawable.stb_fond_retry, background(activity.findViewById(R.id.bg_retry_quit)));

        // With status ko, a fresh activity must already be finishing after create().
        SFRSTBLoginActivity ko = Robolectric.buildActivity(SFRSTBLoginActivity.class,
                new Intent().putExtra("partnerSubscriptionStatus", "ko")).create().get();
        assertTrue(ko.isFinishing());
    }

    // Legacy box -> quit-only screen, no portal call
    @Test
    public void legacyBoxGetsTheQuitOnlyScreen() throws Exception {
        // With this product name, the test expects the legacy quit-only screen.
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "DV8219_SFR");
        service.addUser("u1");
        SFRSTBLoginActivity activity = login("u1", null).get();
        // Idling runs any UI work the activity posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.bg_login_quit));
        assertEquals(View.GONE, activity.findViewById(R.id.bg_login_loading).getVisibility());
        // No portal call is made on a legacy box.
        assertTrue(service.requests().isEmpty());
        assertTrue(lastAnalytics().contains("error error_V1 code=-3"));
        activity.findViewById(R.id.bg_login_quit).findViewById(R.id.button_quit).performClick();
        assertTrue(activity.isFinishing());
    }

    // A running session activity is brought back
    @Test
    public void runningSessionIsBroughtBack() {
        Context app = RuntimeEnvironment.getApplication();
        // Fakes a running task whose base activity is the session activity. Only create() runs,
        // and that must be enough to bring the session back and finish.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, SFRSTBClientActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        SFRSTBLoginActivity activity = Robolectric.buildActivity(SFRSTBLoginActivity.class).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SFRSTBClientActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
