// Stand-in for the Flutter engine's MethodCall, used because the Flutter engine cannot be had here.
package io.flutter.plugin.common;

import java.util.Map;

/** A method name and its arguments, as sent on a method channel. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under {@code key} when the arguments are a map; null when there are none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // An org.json JSONObject argument throws here, where Flutter reads it with opt.
        return (T) ((Map<?, ?>) arguments).get(key);
    }

    @Override
    public String toString() {
        return method + "(" + arguments + ")";
    }
}
