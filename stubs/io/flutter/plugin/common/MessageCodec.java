// Stand-in for the Flutter engine's MessageCodec, used because the Flutter engine cannot be had here.
package io.flutter.plugin.common;

/** Names the message type of a channel. The stand-in passes messages as objects, so nothing is encoded. */
public interface MessageCodec<T> {
}
