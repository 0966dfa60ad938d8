package com.ralrerio.gcclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.*;
import android.view.*;
import androidx.lifecycle.Lifecycle.State;
import java.lang.reflect.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import standin.GameServerStandIn;

/** Runs a session activity against the game server stand-in, driving it as the app's threads would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTestBase {
    protected GameServerStandIn server;
    protected ActivityController<? extends GCClientActivity> controller;
    private int consumed, seq = 100;

    @Before
    public void freshSession() throws Exception {
        TestNetwork.set(true, true);
        GCClientActivity.gameActive = GCClientActivity.gameLaunched = GCClientActivity.started = false;
        GCClientActivity.bufferView = null;
        GCClientActivity.touchHandler = null;
        GCClientActivity.buttonMissOverlayMode = 0;
        field(GCClientActivity.class, "sessionClosing").set(null, false);
        server = new GameServerStandIn();
    }

    @After
    public void endSession() {
        if (controller != null) {
            // no pause press now: its release, 400 ms later, would reach the next test's session
            GCClientActivity.gameActive = false;
            State s = controller.get().getLifecycle().getCurrentState();
            if (s.isAtLeast(State.RESUMED)) controller.pause();
            if (s.isAtLeast(State.STARTED)) controller.stop();
            if (s != State.DESTROYED) controller.destroy();
        }
        server.close();
    }

    /** Starts the activity with the extras the portal gives it; waits for 'c'. */
    protected <T extends GCClientActivity> T start(Class<T> cls, String token) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent().putExtra("hostname", "127.0.0.1")
                .putExtra("port", server.getPort()).putExtra("securitytoken", token));
        controller = c;
        c.setup();
        assertTrue(await("TOKEN " + token));
        assertTrue(idleUntil(() -> c.get().isSessionActive()));
        return c.get();
    }

    protected GCClientActivity stream() throws Exception {
        return start(GCClientActivity.class, "tok-1");
    }

    protected GCClientActivity inputOnly() throws Exception {
        return start(GCClientActivity.class, "INPUTONLY:tok-2");
    }

    protected PreferenceStore prefs() {
        return new PreferenceStore(controller.get());
    }

    /** The keystore stand-in, empty, and a SecurePrefs that opens this test's application. */
    public static void freshKeyStore() {
        standin.KeyStoreStandIn.install();
        standin.KeyStoreStandIn.reset();
        org.robolectric.util.ReflectionHelpers.setStaticField(SecurePrefs.class, "instance", null);
    }

    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    public static Intent nextStarted(Activity a) throws InterruptedException {
        Intent[] got = new Intent[1];
        idleUntil(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertNotNull("no activity started", got[0]);
        return got[0];
    }

    /** Sends server messages; returns once the app handled them (a no-op orientation mode marks the end). */
    protected void deliver(String... messages) throws InterruptedException {
        for (String m : messages) server.send(m);
        int mark = ++seq;
        server.send("aORIENTATIONSUPPORT:" + mark);
        assertTrue(idleUntil(() -> controller.get().requestedOrientation == mark));
    }

    /** The lines the server got since the last call, up to a marker input sent now. */
    protected List<String> drain() throws InterruptedException {
        String mark = "INPUT 9999 " + ++seq;
        assertTrue(GCClientActivity.sendInput(9999, seq));
        assertTrue(await(mark));
        List<String> all = server.lines();
        int end = all.indexOf(mark);
        List<String> out = new ArrayList<>(all.subList(consumed, end));
        consumed = end + 1;
        out.removeIf(l -> l.startsWith("INPUT 9999 "));
        return out;
    }

    protected boolean await(String line) throws InterruptedException {
        return server.awaitLine(line, 5000);
    }

    /** Drives the renderer as the GL thread would: surface created, sized, one frame drawn. */
    protected GCClientRenderer layout(int w, int h) throws Exception {
        GCClientRenderer r = (GCClientRenderer) field(GCClientBufferView.class, "renderer").get(GCClientActivity.bufferView);
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, w, h);
        r.onDrawFrame(null);
        return r;
    }

    /** The alpha the overlay was last drawn with. */
    protected static float drawnAlpha() throws Exception {
        return (Float) field(DrawContext.class, "alpha").get(field(GCClientRenderer.class, "scene").get(null));
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Whether the soft keyboard shows once its 100 ms delay has passed. */
    protected static boolean keyboardShown(GCClientActivity a) {
        idleFor(150);
        return shadowOf(a.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible();
    }

    protected static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        GCClientActivity.touchHandler.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    protected static void tap(ControlBase c) {
        touch(MotionEvent.ACTION_DOWN, c.getCenterX(), c.getCenterY());
        touch(MotionEvent.ACTION_UP, c.getCenterX(), c.getCenterY());
    }

    /** The options menu as the action bar builds it. */
    protected static Menu menu(GCClientActivity a) {
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    protected static void select(GCClientActivity a, int id) {
        a.onOptionsItemSelected(menu(a).findItem(id));
    }

    protected InputController pad(int i) {
        return controller.get().gamepads[i];
    }

    /** A new instance of the timer task that outer's method schedules, to run it at once. */
    public static TimerTask timerTask(Class<?> outer, String method, Object outerInstance) throws Exception {
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(outer.getName() + "$" + i, false, outer.getClassLoader());
            Method m = c.getEnclosingMethod();
            if (TimerTask.class.isAssignableFrom(c) && m != null && m.getName().equals(method)) {
                Constructor<?> k = c.getDeclaredConstructors()[0];
                k.setAccessible(true);
                return (TimerTask) k.newInstance(outerInstance);
            }
        }
    }

    public static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
