// Stand-in for the Flutter engine's PlatformView, used because the Flutter engine cannot be had here.
package io.flutter.plugin.platform;

import android.view.View;

/** A native view shown inside the Flutter UI. */
public interface PlatformView {
    View getView();

    void dispose();
}
