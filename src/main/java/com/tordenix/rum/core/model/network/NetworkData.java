/*
 * An immutable pair set once in the constructor. The fields are final, and the getters return the
 * same values.
 */
package com.tordenix.rum.core.model.network;

/**
 * The device's network now: how it is connected and its address as the config server saw it.
 */
public class NetworkData {
  public final String connectionType;
  public final String localAddress;

  public NetworkData(String connectionType, String localAddress) {
    this.connectionType = connectionType;
    this.localAddress = localAddress;
  }

  public String getConnectionType() {
    return connectionType;
  }

  public String getLocalAddress() {
    return localAddress;
  }
}
