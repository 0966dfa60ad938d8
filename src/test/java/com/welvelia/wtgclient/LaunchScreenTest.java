package com.welvelia.wtgclient;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrerio.gcclient.TestNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {
    @Test
    public void roamingNetworkShowsTheWifiDialog() {
        TestNetwork.set(false, true);
        SFRSTBClientLaunchActivity activity = Robolectric.setupActivity(SFRSTBClientLaunchActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("WifiDialogFragment"));
    }
}
