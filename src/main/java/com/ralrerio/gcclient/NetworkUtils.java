/*
 * Reports on the device's active network through ConnectivityManager. It gives a text label for
 * the transport and Wi-Fi band, and tells whether the network is validated and whether it is not
 * roaming. Each method returns "NONE" or false when there is no active network or its capabilities
 * are unavailable.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public abstract class NetworkUtils {
  public static String getNetworkType(Context context) {
    ConnectivityManager mConnectivity = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = mConnectivity.getActiveNetwork();
    if (network != null) 
      return describeNetwork(mConnectivity, network, context);
    else
      return "NONE";
  }
  
  public static String describeNetwork(ConnectivityManager mConnectivity, Network network, Context context) {
    // Stays "NONE" for any transport other than Wi-Fi or cellular.
    String connStatus = "NONE";
    NetworkCapabilities info = mConnectivity.getNetworkCapabilities(network);
    if (info != null) {
      if (info.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int freq = 0;
        // getFrequency gives MHz. A missing WifiInfo leaves 0, which falls through to plain
        // "WIFI".
        if (wifiInfo != null)
          freq = wifiInfo.getFrequency();
        // Both bounds are exclusive: 2412 gives "WIFI 2.4GHz", 5180 gives "WIFI 5GHz", and 2400 or
        // 6115 gives plain "WIFI".
        if (freq > 2400 && freq < 2500)
          connStatus = "WIFI 2.4GHz";
        else if (freq > 5000 && freq < 6000)
          connStatus = "WIFI 5GHz";
        else
          connStatus = "WIFI";
      } else if (info.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        connStatus = "CELLULAR";
      }
    }
    return connStatus ;
  }

  public static boolean isNetworkValidated(Context context) {
    boolean validated = false;

    ConnectivityManager mConnectivity = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = mConnectivity.getActiveNetwork();
    if (network != null) {
      NetworkCapabilities info = mConnectivity.getNetworkCapabilities(network);
      if (info != null) {
        // Only the platform's VALIDATED capability counts; a connected but unvalidated network
        // reports false.
        if (info.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
          validated = true;
      }
    }
    return validated ;
  }

  public static boolean isNotRoaming(Context context) {
    boolean notRoaming = false;

    ConnectivityManager mConnectivity = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = mConnectivity.getActiveNetwork();
    if (network != null) {
      NetworkCapabilities info = mConnectivity.getNetworkCapabilities(network);
      if (info != null) {
        if (info.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING))
          notRoaming = true;
      }
    }
    return notRoaming;
  }
}
