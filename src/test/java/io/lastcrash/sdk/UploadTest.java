/*
 * Checks crash uploading against the local API server: a crash written before startup is created
 * with POST /crashes/<session>, its zip is PUT to the returned URL, and it leaves the cache. When
 * the create call is refused, the crash stays cached; once the server is restarted, sendCrashes
 * sends it. Uploaded bytes are read back from the server's folder and compared with what was
 * written.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Test
    public void cachedCrashesAreCreatedAndPutThenDeletedAndARefusedCreateKeepsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String session = LastCrash.sharedInstance().getUuid();
        byte[] first = "the crash of an earlier run".getBytes(StandardCharsets.UTF_8);
        // Written before the server and the activity start, under the current session uuid, so
        // startup finds a cached crash.
        LastCrashUpload.write(context, session, first);
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            api.startExample();
            api.await("PUT /uploads/");
            assertFalse(LastCrashUpload.hasCrashes(context));
            assertArrayEquals(first, uploaded(api));

            byte[] second = "a crash of this run".getBytes(StandardCharsets.UTF_8);
            LastCrashUpload.write(context, session, second);
            List<String> refused = new ArrayList<>();
            HttpServer refusing = api.refuse(refused);
            LastCrash.sendCrashes();
            refusing.stop(0);
            // The refusing server recorded a single line of method, path and key: only the create
            // was tried, with no PUT.
            assertEquals(List.of("POST /crashes/" + session + " example-api-key"), refused);
            assertTrue(LastCrashUpload.hasCrashes(context));

            // api is reassigned so that finally stops the restarted server.
            api = api.restart();
            LastCrash.sendCrashes();
            // No await here: the crash is gone by the time sendCrashes returns.
            assertFalse(LastCrashUpload.hasCrashes(context));
            assertArrayEquals(second, uploaded(api));
        } finally {
            api.stop();
        }
    }

    /** The zip that the stand-in saved last. */
    private static byte[] uploaded(Harness api) throws Exception {
        api.await("PUT /uploads/");
        List<String> saves;
        synchronized (api.received) {
            saves = api.received.stream().filter(line -> line.startsWith("PUT")).toList();
        }
        // A PUT line ends as the server logs it, "... saved 19 bytes as <uuid>.zip", so the text
        // after the last space is the file name in api.folder.
        String last = saves.get(saves.size() - 1);
        return Files.readAllBytes(api.folder.resolve(last.substring(last.lastIndexOf(' ') + 1)));
    }
}
