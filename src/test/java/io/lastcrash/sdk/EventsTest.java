package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import io.lastcrash.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @Test
    public void customAndLifecycleEventsReachTheApiAndARefusedPostKeepsThemCached() throws Exception {
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            ActivityController<ExampleActivity> example = api.startExample();
            api.await(",app_open,");
            api.await(",app_initialized,");
            api.await(",app_active,\"");

            LastCrash.event("tap");
            LastCrash.event("choice", "blue");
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

            api.stop();
            AtomicInteger refused = new AtomicInteger();
            HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), api.port), 0);
            refusing.createContext("/events", exchange -> {
                refused.incrementAndGet();
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            });
            refusing.start();
            LastCrash.event("offline");
            Harness.idleFor(5000);
            File cached = new File(example.get().getCacheDir(), ".lsevents");
            for (long end = System.currentTimeMillis() + 20000; refused.get() == 0 || !cached.exists(); Thread.sleep(20)) {
                assertFalse(System.currentTimeMillis() > end);
            }
            refusing.stop(0);
            String kept = new String(Files.readAllBytes(cached.toPath()), "UTF-8");
            assertEquals(1, kept.split(",x_offline,").length - 1);

            api = api.restart();
            Harness.idleFor(5000);
            api.await(",x_offline,\"\"");
        } finally {
            api.stop();
        }
    }
}
