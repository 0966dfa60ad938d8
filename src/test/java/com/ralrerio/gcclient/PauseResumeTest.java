/*
 * Checks what the session activity does when it goes to the background and comes back, what its
 * background idle task does, and how it reports hardware decoder latency. Each test starts a
 * streaming session with stream() and reads what the server received through drain(), which
 * returns the lines since the previous drain. A pause sends PAUSE 1 and a press and release of
 * input 19, shows the background notification and starts idleTimer. A resume undoes all of this
 * with a single PAUSE 0. The latency tests control the reported value through the system property
 * gcclient.hwLatency.
 */
package com.ralrerio.gcclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import java.util.List;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** Pause and background, the two-minute idle stop, resume, and the decoder latency report. */
public class PauseResumeTest extends SessionTestBase {

    @After
    public void noLatency() {
        // Runs after every test, so a latency value left by a failed assertion cannot reach the
        // next test's report.
        System.clearProperty("gcclient.hwLatency");
    }

    private ShadowNotificationManager notifications(GCClientActivity a) {
        return shadowOf(a.getSystemService(NotificationManager.class));
    }

    @Test
    public void pausePressesPauseAndResumeContinues() throws Exception {
        GCClientActivity a = stream();
        drain();
        // The release of input 19 arrives later than the press, so the test waits for "INPUT 19 0"
        // before draining; otherwise drain could return the list without it.
        controller.pause();
        assertTrue(await("INPUT 19 0"));
        assertEquals(List.of("PAUSE 1", "INPUT 19 1", "INPUT 19 0"), drain());
        assertNotNull(notifications(a).getNotification(R.string.systraynotification_background));
        assertNotNull(a.idleTimer);
        // Resume sends only PAUSE 0, with no second press of input 19, and clears both the
        // notification and the timer.
        controller.resume();
        assertEquals(List.of("PAUSE 0"), drain());
        assertNull(notifications(a).getNotification(R.string.systraynotification_background));
        assertNull(a.idleTimer);
        assertTrue(a.isSessionActive());
    }

    @Test
    public void resumeConnectsOnceAndOnlyWithTheServersAddress() throws Exception {
        Robolectric.buildActivity(GCClientActivity.class).setup().destroy();
        controller = Robolectric.buildActivity(GCClientActivity.class, new Intent().putExtra("hostname", "127.0.0.1")
                .putExtra("port", server.getPort()).putExtra("securitytoken", "tok-1"));
        // left and back before the server's 'c' is handled: the session being set up carries on
        GCClientActivity a = controller.get();
        // The lifecycle callbacks are called one after another with no looper idling in between,
        // so onPause and the second onResume both run while the connection is still being made.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnCreate(a, null);
        instrumentation.callActivityOnStart(a);
        instrumentation.callActivityOnResume(a);
        instrumentation.callActivityOnPause(a);
        instrumentation.callActivityOnResume(a);
        assertTrue(idleUntil(() -> controller.get().isSessionActive()));
        drain();
        // Exactly one TOKEN line means the extra onResume did not open a second connection.
        assertEquals(1, server.lines().stream().filter(l -> l.startsWith("TOKEN ")).count());
    }

    @Test
    public void twoMinutesInTheBackgroundStopTheStreamAndExit() throws Exception {
        GCClientActivity a = stream();
        controller.pause();
        assertTrue(await("INPUT 19 0"));
        // The scheduled timer is cancelled so it cannot fire during a later test. timerTask then
        // builds the TimerTask declared in onPause and runs it at once, as if the time had run
        // out.
        a.idleTimer.cancel();
        timerTask(GCClientActivity.class, "onPause", a).run();
        // The task finishes the activity, marks it backgrounded, and swaps the background
        // notification for the stream-active one. The server then sees the connection close.
        assertTrue(a.isFinishing());
        assertTrue(a.backgrounded);
        assertNotNull(notifications(a).getNotification(R.string.systraynotification_streamactive));
        assertNull(notifications(a).getNotification(R.string.systraynotification_background));
        assertTrue(idleUntil(() -> !server.isConnected()));
    }

    @Test
    public void slowHardwareDecoderIsReportedAfter40sAndFallsBackOnce() throws Exception {
        GCClientActivity a = stream();
        String report = "APPMSG ANDROID-HW-DECODER-LATENCY:" + a.getDeviceName() + ":";
        System.setProperty("gcclient.hwLatency", "3");
        drain();
        // The report is due 40 s into the session: nothing arrives after 39 s, and exactly one
        // line with "3" arrives after one more second.
        idleFor(39_000);
        assertEquals(List.of(), drain());
        idleFor(1000);
        assertEquals(List.of(report + "3"), drain());
        // A latency of 3 is reported but keeps hardware decoding on. A latency of 4 saves
        // forceSWDecoding and shows the high-latency toast.
        assertTrue(a.hwDecodeEnabled);
        System.setProperty("gcclient.hwLatency", "4");
        a.reportHwDecoderLatency();
        assertEquals(List.of(report + "4"), drain());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("forceSWDecoding", false));
        assertEquals(a.getString(R.string.hwdecoder_disabled_high_latency), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // A second call after the fallback shows no new toast.
        a.reportHwDecoderLatency();
        assertEquals(toasts, ShadowToast.shownToastCount());
        System.clearProperty("gcclient.hwLatency");
        a.reportHwDecoderLatency();
        // Across the two calls after the fallback, the server gets one more report with 4 and
        // nothing else.
        assertEquals(List.of(report + "4"), drain());
    }
}
