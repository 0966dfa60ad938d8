/*
 * Sets the capabilities of the Robolectric device's active network, always with Wi-Fi transport,
 * so tests can choose whether the network counts as roaming and validated.
 */
package com.ralrerio.gcclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Gives the active network of the test device the capabilities a test needs. */
public final class TestNetwork {
    /**
     * A false notRoaming leaves out NET_CAPABILITY_NOT_ROAMING, so the network reports as roaming.
     * A false validated leaves out NET_CAPABILITY_VALIDATED.
     */
    public static void set(boolean notRoaming, boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (notRoaming) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The new capabilities replace whatever the shadow held before for the current active
        // network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
