package io.lastcrash.example;

import android.app.Activity;
import android.os.Bundle;

import io.lastcrash.sdk.LastCrash;

/**
 * A small app that starts the SDK the way an app does: in its first activity's onCreate.
 */
public class ExampleActivity extends Activity {
    static final String API_KEY = "example-api-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example);
        LastCrash.configure(API_KEY, this, true);
        LastCrash.applicationInitialized();
    }
}
