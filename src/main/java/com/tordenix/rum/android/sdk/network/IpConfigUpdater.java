/*
 * Supplies the network part of reported data. update stores the address a caller hands in, and
 * getNetworkData pairs it with the current connection type read from ConnectivityManager. Both
 * members are static, so the last update wins for every later reading.
 */
package com.tordenix.rum.android.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.tordenix.rum.android.sdk.env.ContextUtils;
import com.tordenix.rum.core.model.network.NetworkData;

/**
 * Keeps the device's address as the config server saw it ("di") and reads the connection type.
 */
public final class IpConfigUpdater {
  /**
   * Null until update is first called, and then passed on as it is.
   */
  public static String address;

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
    // A null manager is passed on as well, and connectionType handles it.
    return new NetworkData(connectionType(manager), address);
  }

  /**
   * Always one of "none", "wifi", "cellular", "ethernet", "vpn" or "other".
   */
  public static String connectionType(ConnectivityManager manager) {
    // getActiveNetwork exists from API 23 (M); older versions tell the type of the active network.
    if (manager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      NetworkInfo info = manager.getActiveNetworkInfo();
      // A network that exists but is not connected also reads as "none".
      if (info == null || !info.isConnected()) {
        return "none";
      }
      switch (info.getType()) {
        case ConnectivityManager.TYPE_WIFI:
          return "wifi";
        case ConnectivityManager.TYPE_MOBILE:
          return "cellular";
        case ConnectivityManager.TYPE_ETHERNET:
          return "ethernet";
        case ConnectivityManager.TYPE_VPN:
          return "vpn";
        default:
          return "other";
      }
    }
    // Reached from API 23 on, and also with a null manager on older versions, which then reads as
    // "none".
    Network network = manager == null ? null : manager.getActiveNetwork();
    NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
    if (capabilities == null) {
      return "none";
    }
    // The checks run in this order, so a network carrying both Wi-Fi and VPN transports reads as
    // "wifi".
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
