package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsCacheTest {
    @Test
    public void anActiveLineEndingTheCacheAndRepeatedActiveEventsAreNotSentAgain() throws Exception {
        // The event loop stays out of the way: its interval is ten minutes.
        Harness api = Harness.standIn("4=0", "8=600000", "10=0");
        try {
            api.startExample();
            // Waits for the startup upload so that the snapshot taken next already includes it;
            // only text added after the snapshot is compared.
            api.await("POST /events");
            String before = api.events();
            Context context = RuntimeEnvironment.getApplication();
            File cache = new File(context.getCacheDir(), ".lsevents");
            // Two cached lines; the second is an active line with the value "5", and it is the
            // last line in the file.
            Files.write(cache.toPath(), "1,s,x_a,\"\"\n2,s,active,\"5\"\n".getBytes(StandardCharsets.UTF_8));
            List<LastCrashEvent> events = new ArrayList<>();
            events.add(event("x_b", 3));
            events.add(event("active", 4));
            events.add(event("active", 5));

            LastCrashUpload.uploadEvents(context, "s", events, true, 0);

            // The expected order is the cached x_a, then one active line with time 5 and an empty
            // value, then the new x_b with time 3.
            assertEquals("1,s,x_a,\"\"\n5,s,active,\"\"\n3,s,x_b,\"\"\n", api.events().substring(before.length()));
            assertFalse(cache.exists());
            // A successful upload clears the list that was passed in.
            assertEquals(0, events.size());
        } finally {
            api.stop();
        }
    }

    private static LastCrashEvent event(String name, long time) {
        LastCrashEvent event = new LastCrashEvent();
        event.name = name;
        event.time = time;
        return event;
    }
}
