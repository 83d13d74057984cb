// Stand-in for the Flutter engine's StandardMessageCodec, used because the Flutter engine cannot be had here.
package io.flutter.plugin.common;

/** The codec for standard values (null, numbers, strings, lists, maps). */
public class StandardMessageCodec implements MessageCodec<Object> {
    /**
     * Encodes nothing, unlike Flutter's codec.
     */
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
