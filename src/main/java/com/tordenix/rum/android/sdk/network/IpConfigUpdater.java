package com.tordenix.rum.android.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.tordenix.rum.android.sdk.env.ContextUtils;
import com.tordenix.rum.core.model.network.NetworkData;

/**
 * Keeps the device's address as the config server saw it ("di") and reads the connection type.
 */
public final class IpConfigUpdater {
  private static volatile String address;

  public static void update(String address) {
    IpConfigUpdater.address = address;
  }

  /**
   * Null when there is no context to ask.
   */
  public static NetworkData getNetworkData() {
    Context context = ContextUtils.getContext();
    if (context == null) {
      return null;
    }
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return new NetworkData(connectionType(manager), address);
  }

  private static String connectionType(ConnectivityManager manager) {
    Network network = manager == null ? null : manager.getActiveNetwork();
    NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
    if (capabilities == null) {
      return "none";
    }
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      return "wifi";
    }
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      return "cellular";
    }
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      return "ethernet";
    }
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
      return "vpn";
    }
    return "other";
  }
}
