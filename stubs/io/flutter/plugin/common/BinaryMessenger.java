// Stand-in for the Flutter engine's BinaryMessenger, used because the Flutter engine cannot be had here.
package io.flutter.plugin.common;

/** Carries channel messages between native code and Dart; messages pass as objects, not bytes. */
public interface BinaryMessenger {
    /** Native code sends {@code message} to Dart on {@code channel}. */
    void send(String channel, Object message);

    /** Sets the handler of calls Dart makes on {@code channel}; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
