// Stand-in for the Flutter engine's MethodChannel, used because the Flutter engine cannot be had here.
package io.flutter.plugin.common;

/** A named channel for method calls between native code and Dart. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Handles the calls Dart makes on this channel; null stops handling them. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Calls {@code method} on the Dart side of this channel. */
    public void invokeMethod(String method, Object arguments) {
        // The messenger only records the call and nothing answers, where Flutter's invokeMethod
        // can also take a Result for Dart's reply.
        messenger.send(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call: exactly one of the three methods, once. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
