// Stand-in for the Flutter engine's FlutterEngine, used because the Flutter engine cannot be had here.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

/** Holds the messenger to the Dart side and the platform-view registry. */
public class FlutterEngine {
    /**
     * Made without a Context, unlike the real engine's constructors.
     */
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
