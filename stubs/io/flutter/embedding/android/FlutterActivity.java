package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import messenger.Engine;

/**
 * Stand-in for Flutter's FlutterActivity: on create it makes the engine (the messenger to the Dart
 * side) and hands it to configureFlutterEngine, where a subclass sets up its channels.
 */
public class FlutterActivity extends Activity {
    private Engine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new Engine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * The body is empty here, whereas Flutter's FlutterActivity registers the generated plugins by
     * default.
     */
    public void configureFlutterEngine(Engine engine) {
    }

    /** The engine made in onCreate; null before it. */
    public Engine getFlutterEngine() {
        return flutterEngine;
    }
}
