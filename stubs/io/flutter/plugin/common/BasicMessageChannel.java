// Stand-in for the Flutter engine's BasicMessageChannel, used because the Flutter engine cannot be had here.
package io.flutter.plugin.common;

/** A named channel for plain messages to Dart. The codec only names the type: messages pass as objects. */
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.send(name, message);
    }
}
