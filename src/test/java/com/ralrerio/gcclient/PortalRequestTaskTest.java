package com.ralrerio.gcclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalRequestTask;

@RunWith(RobolectricTestRunner.class)
public class PortalRequestTaskTest {
    @Test
    public void noReplyGivesNegativeStatusAndEmptyAddress() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); } // closed: nothing answers
        AtomicReference<String> reply = new AtomicReference<>();
        new PortalRequestTask((address, status, body) -> reply.set(status + "|" + address + "|" + body))
                .execute("http://127.0.0.1:" + port + "/portal");
        for (int i = 0; i < 500 && reply.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("-1||", reply.get());
    }
}
