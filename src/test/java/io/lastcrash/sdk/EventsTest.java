package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import io.lastcrash.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @Test
    public void customAndLifecycleEventsReachTheApiAndARefusedPostKeepsThemCached() throws Exception {
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            ActivityController<ExampleActivity> example = api.startExample();
            api.await(",app_open,");
            api.await(",app_initialized,");
            // The quote after app_active shows that the event carries a value.
            api.await(",app_active,\"");

            LastCrash.event("tap");
            LastCrash.event("choice", "blue");
            // Neither a null nor an empty name produces an event, as the absence of ",x_," below
            // confirms.
            LastCrash.event(null);
            LastCrash.event("");
            Harness.idleFor(5000);
            api.await(",x_tap,\"\"");
            api.await(",x_choice,\"blue\"");
            api.await(",active,\"");
            assertFalse(api.events().contains(",x_,"));

            // ProcessLifecycleOwner reports the background 700 ms after the activity stops.
            example.pause().stop();
            Harness.idleFor(1000);
            Harness.idleFor(5000);
            api.await(",app_inactive,\"");
            example.start().resume();

            List<String> refused = new ArrayList<>();
            HttpServer refusing = api.refuse(refused);
            LastCrash.event("offline");
            Harness.idleFor(5000);
            String kept = Harness.awaitCachedEvents(",x_offline,");
            refusing.stop(0);
            // Within those five seconds exactly one POST was attempted, carrying the example's API
            // key.
            assertEquals(List.of("POST /events example-api-key"), refused);
            // The refused event is cached exactly once, with no duplicate added.
            assertEquals(1, kept.split(",x_offline,").length - 1);

            // restart reuses the folder and the port, so events.csv keeps its earlier lines and
            // the SDK reaches the new process at the same URL.
            api = api.restart();
            Harness.idleFor(5000);
            api.await(",x_offline,\"\"");
        } finally {
            api.stop();
        }
    }
}
