/*
 * Plain mutable marks, filled in as a request moves through DNS, TCP, TLS and the response. A
 * later mark minus an earlier one gives that phase's length, but only when neither mark is -1.
 */
package com.tordenix.rum.core.model.network;

/**
 * Host and timing marks of one network request. Times are ClockSync nanoseconds; -1 means not
 * measured.
 */
public class NetStatusBean {
  public String requestHost;
  public int requestPort;
  public long fetchStartTime = -1L;
  public long dnsStartTime = -1L;
  public long dnsEndTime = -1L;
  public long tcpStartTime = -1L;
  public long tcpEndTime = -1L;
  public long sslStartTime = -1L;
  public long sslEndTime = -1L;
  public long requestStartTime = -1L;
  public long responseStartTime = -1L;
  public long responseEndTime = -1L;
}
