/*
 * Checks that onTaskRemoved on ForceTerminationService writes an app_terminate row and the network
 * stats still pending into the .lsevents cache file, and that a crash handled afterwards changes
 * nothing in the cache folder.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TerminationTest {
    @Test
    public void removingTheTaskWritesTheTerminationAndPendingNetworkStatsAndStopsReporting() throws Exception {
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            api.startExample();
            Request request = new Request.Builder().url("http://example.test/a").build();
            Response response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create("hello", MediaType.get("text/plain"))).build();
            // One event with a 5-byte body ("hello") and 40 must come out as "1,40,0,5,0": one
            // request, the 40, 5 bytes, no errors.
            LastCrash.networkEvent(request, response, 40, null);

            // Robolectric builds and creates the service, and onTaskRemoved is called directly;
            // the file is read right after, so the rows must be written before the call returns.
            Robolectric.buildService(ForceTerminationService.class).create().get().onTaskRemoved(new Intent());

            File cache = RuntimeEnvironment.getApplication().getCacheDir();
            String events = new String(Files.readAllBytes(new File(cache, ".lsevents").toPath()), "UTF-8");
            assertTrue(events, events.matches("(?s).*,app_terminate,\"\\d+\"\n.*"));
            assertTrue(events, events.contains(",network_stats,\"1,40,0,5,0\"\n"));
            assertTrue(events, events.contains(",network_stats_hostname,\"1,40,0,5,0,example.test\"\n"));

            // Capture on terminate is off in the configuration.
            String[] before = cache.list();
            // false keeps the test process alive; the one-second sleep gives any report written in
            // the background time to show in the listing.
            ACRA.getErrorReporter().handleException(new IllegalStateException("after termination"), false);
            Thread.sleep(1000);
            assertEquals(Arrays.asList(before), Arrays.asList(cache.list()));
        } finally {
            api.stop();
        }
    }
}
