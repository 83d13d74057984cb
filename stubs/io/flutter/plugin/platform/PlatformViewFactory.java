// Stand-in for the Flutter engine's PlatformViewFactory, used because the Flutter engine cannot be had here.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

/** Makes the platform views of one view type. */
public abstract class PlatformViewFactory {
    /** The creation arguments reach {@link #create} as objects, so the codec only names their type. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
