/*
 * Checks the configuration cache across simulated restarts. The second start sends the saved ETag
 * and, on a 304, keeps working from the saved configuration file. Once that file is overwritten
 * with junk, the third start sends no If-None-Match and gets a full 200.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import io.lastcrash.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigureCacheTest {
    @Test
    public void laterStartUsesTheSavedCopyOn304AndSendsNoEtagWhoseCopyCantBeRead() throws Exception {
        Harness api = Harness.standIn();
        try {
            ExampleActivity activity = api.startExample().get();
            // This is the ETag that the first start's configuration fetch stored.
            String etag = activity.getSharedPreferences("LASTCRASH", Context.MODE_PRIVATE).getString("lastcrashEtag", null);

            startAgainInTheSameAppData();
            api.await("GET /api/b If-None-Match: " + etag + " -> 304");
            // A 304 has no body, so the crash URL, built from the new session's uuid, must come
            // from the saved copy of the configuration.
            assertEquals(api.base + "/crashes/" + LastCrash.sharedInstance().getUuid(), LastCrash.sharedInstance().getCreateCrashUrl());

            // These bytes cannot be read back as a saved configuration.
            Files.write(new File(activity.getCacheDir(), ".lsconfiguration").toPath(), "unreadable".getBytes());
            startAgainInTheSameAppData();
            // The three fetches made across the test, in order: the first start, the cached
            // restart, and the restart after the copy was spoiled.
            List<String> fetches = api.await("GET /api/b", 3);
            assertEquals(List.of("GET /api/b -> 200", "GET /api/b If-None-Match: " + etag + " -> 304", "GET /api/b -> 200"), fetches);
        } finally {
            api.stop();
        }
    }

    /** A new process keeps the app's files but not the SDK's singleton. */
    private static void startAgainInTheSameAppData() throws Exception {
        // Clearing the static _instance by reflection makes the next configure build a fresh SDK
        // object, while the preferences and cache files stay on disk.
        Field instance = LastCrash.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Harness.awaitSetup();
    }
}
