/*
 * Drives a crash through ACRA after at least two frames are captured and an events file is seeded,
 * then opens the cached zip and accounts for every entry. It expects crash.json holding ACRA's
 * report and a lastcrash block of settings, the events file copied verbatim, and one JPEG per
 * stored frame named by its time in seconds. Each checked entry is removed from the map, so ending
 * at zero shows there is nothing else in the zip.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import io.lastcrash.example.ExampleActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void aCrashThroughAcraBecomesAZipWithTheReportFramesAndEvents() throws Exception {
        Harness api = Harness.standIn("10=0");
        try {
            ExampleActivity activity = api.startExample().get();
            // There are two calls so that at least two frames are stored; nextFrame gives up after
            // six ticks, so the frame count is asserted below rather than here.
            Harness.nextFrame(activity);
            Harness.nextFrame(activity);
            // One line in the events cache format: time, session uuid, name with the x_ prefix,
            // and a quoted value. The zip must carry it byte for byte.
            String events = "1000," + LastCrash.sharedInstance().getUuid() + ",x_before,\"\"\n";
            Files.write(new File(activity.getCacheDir(), ".lsevents").toPath(), events.getBytes(StandardCharsets.UTF_8));

            // Frame names keep a decimal point where the device's language writes a comma.
            Locale.setDefault(Locale.GERMANY);
            Map<String, byte[]> entries = unzip(Harness.report(new IllegalStateException("example crash")));

            JSONObject json = new JSONObject(new String(entries.remove("crash.json"), StandardCharsets.UTF_8));
            assertTrue(json.getJSONObject("crash").getString("STACK_TRACE").contains("example crash"));
            JSONObject lastcrash = json.getJSONObject("lastcrash");
            assertEquals("android", lastcrash.getString("platform"));
            assertEquals(10, lastcrash.getInt("frames"));
            assertEquals(250, lastcrash.getInt("frameInterval"));
            assertEquals(5000, lastcrash.getInt("anrTimeout"));
            assertTrue(lastcrash.getBoolean("videoEnabled"));
            assertEquals(LastCrash.sharedInstance().getDeviceUUID(), lastcrash.getString("device_uuid"));
            assertEquals(events, new String(entries.remove("events"), StandardCharsets.UTF_8));

            int frames = 0;
            // The capture array holds null in slots that have no frame yet; only filled slots are
            // counted and looked up.
            for (CaptureScreenshot frame : LastCrash.sharedInstance().getCaptureManager().getCaptureScreenshots()) {
                if (frame != null) {
                    frames++;
                    byte[] jpeg = entries.remove(String.format(Locale.US, "%f", frame.getSeconds()) + ".jpg");
                    // Each frame is decoded back from its JPEG bytes and must be 320 pixels wide.
                    assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
                }
            }
            assertTrue(frames >= 2);
            assertEquals(0, entries.size());
        } finally {
            api.stop();
        }
    }

    /**
     * Reads each entry fully into a map keyed by name; readAllBytes stops at the end of the
     * current entry, and a repeated name would keep only the last copy.
     */
    static Map<String, byte[]> unzip(File zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
