package com.welvelia.wtgclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralrerio.gcclient.TestNetwork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BoxSessionTest {
    private GameServerStandIn server;
    private ActivityController<SFRSTBClientActivity> controller;

    private static boolean idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.close();
    }

    @Test
    public void sessionStartsOnConnectAndReportsTheBox() throws Exception {
        TestNetwork.set(true, true);
        server = new GameServerStandIn();
        Intent intent = new Intent().putExtra("hostname", "127.0.0.1").putExtra("port", server.getPort())
                .putExtra("securitytoken", "tok-1");
        controller = Robolectric.buildActivity(SFRSTBClientActivity.class, intent).setup();
        assertTrue(server.awaitLine("TOKEN tok-1", 5000));
        assertTrue(idleUntil(() -> controller.get().isSessionActive()));
        assertTrue(server.awaitLine("APPMSG CLIENT_NETWORK_INIT:", 5000));
        assertTrue(server.awaitLine("APPMSG CLIENT_CONNECTTV_MODEL:robolectric", 5000));
    }
}
