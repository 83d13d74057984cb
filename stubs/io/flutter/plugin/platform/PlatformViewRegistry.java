// Stand-in for the Flutter engine's PlatformViewRegistry, used because the Flutter engine cannot be had here.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The platform-view factories by view type. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** Registers the factory for a view type; false, keeping the first, when the type already has one. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** Creates a view of a registered type, as the engine does when Dart shows one. */
    public PlatformView createView(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for view type " + viewTypeId);
        }
        return factory.create(context, viewId, args);
    }
}
