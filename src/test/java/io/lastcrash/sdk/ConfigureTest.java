package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import io.lastcrash.example.ExampleActivity;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * The example's start: configure fetches the configuration from the API stand-in and sets up.
 * Run alone, it shows what the SDK did: mvn -q test -Dtest=ConfigureTest
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    @Test
    public void exampleStartFetchesTheConfigurationAndSetsTheSdkUp() throws Exception {
        Harness api = Harness.standIn();
        try {
            ExampleActivity activity = api.startExample().get();
            LastCrash sdk = LastCrash.sharedInstance();
            System.out.println("configuration fetched: " + api.await("GET /api/b"));
            System.out.println("session " + sdk.getUuid() + ", device " + sdk.getDeviceUUID());

            SharedPreferences prefs = activity.getSharedPreferences("LASTCRASH", Context.MODE_PRIVATE);
            assertEquals(sdk.getDeviceUUID(), prefs.getString("device_uuid", null));
            ErrorReporter acra = ACRA.getErrorReporter();
            assertEquals(sdk.getUuid(), acra.getCustomData("session_uuid"));
            assertEquals(sdk.getDeviceUUID(), acra.getCustomData("device_uuid"));
            // ACRA custom data holds strings, so numbers and booleans are compared as text.
            assertEquals("10", acra.getCustomData("frames"));
            assertEquals("250", acra.getCustomData("frameInterval"));
            assertEquals("true", acra.getCustomData("videoEnabled"));
            assertEquals(api.base + "/crashes/" + sdk.getUuid(), sdk.getCreateCrashUrl());
            assertNotNull(sdk.getCaptureManager());

            HttpURLConnection connection = (HttpURLConnection) new URL(api.base + "/api/b").openConnection();
            connection.setRequestProperty("X-Api-Key", ExampleActivity.class.getSimpleName());
            assertEquals(connection.getHeaderField("ETag"), prefs.getString("lastcrashEtag", null));
            // .lsconfiguration is the saved copy that a later start falls back on after a 304.
            File saved = new File(activity.getCacheDir(), ".lsconfiguration");
            assertTrue(saved.length() > 0);
            // ISO-8859-1 maps every byte to one char, so the file can be searched whatever it
            // holds. The saved copy must not contain the crash path, which depends on the session.
            assertFalse(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").contains("/crashes"));

            // Waits for the first events upload so that it can be printed.
            System.out.println("events sent: " + api.await("POST /events"));
        } finally {
            api.stop();
        }
    }
}
