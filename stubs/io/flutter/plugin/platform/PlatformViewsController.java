// Stand-in for the Flutter engine's PlatformViewsController, used because the Flutter engine cannot be had here.
package io.flutter.plugin.platform;

/** Owns the engine's platform-view registry. */
public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
