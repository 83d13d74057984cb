// Stand-in for the Flutter engine's FlutterActivity, used because the Flutter engine cannot be had here.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/** An activity that makes its engine on create and hands it to {@link #configureFlutterEngine}. */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        // No Dart entrypoint runs and no Flutter view is shown; only the engine object and
        // configuration hook exist.
        configureFlutterEngine(flutterEngine);
    }

    /** Subclasses register their channels here. The stand-in has no generated plugins to add. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate; null before it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Activity getActivity() {
        return this;
    }
}
