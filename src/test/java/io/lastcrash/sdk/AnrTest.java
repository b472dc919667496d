/*
 * Runs the example with the ANR watchdog on and checks two things. The watchdog is started only
 * once, even though applicationInitialized is called a second time. A main thread blocked past the
 * timeout then leaves a cached crash zip marked as an ANR, whose stack trace is the watchdog
 * library's error.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnrTest {
    @Test
    public void theWatchdogStartsOnceAndAMainThreadBlockedPastTheTimeoutIsReportedAsAnAnr() throws Exception {
        // ANR on, after 2000 ms, checked every 500 ms; no video.
        Harness api = Harness.standIn("4=0", "5=2000", "14=500");
        try {
            api.startExample();
            // This is a second call, after the one in ExampleActivity.onCreate; the single "anr"
            // event counted below shows it did not start a second watchdog.
            LastCrash.applicationInitialized();
            Harness.idleFor(5000);
            api.await(",active,");
            assertEquals(1, api.events().split(",anr,").length - 1);

            File cache = RuntimeEnvironment.getApplication().getCacheDir();
            List<File> before = Arrays.asList(cache.listFiles());
            // The test runs on the Robolectric main thread, so sleeping 3000 ms blocks it past the
            // 2000 ms timeout. awaitNewZip leaves the looper idle, so the thread stays blocked
            // while the zip is awaited.
            Thread.sleep(3000);
            File zip = Harness.awaitNewZip(cache, before);

            JSONObject crash = new JSONObject(new String(CrashReportTest.unzip(zip).get("crash.json"), StandardCharsets.UTF_8)).getJSONObject("crash");
            assertEquals("true", crash.getJSONObject("CUSTOM_DATA").getString("anr"));
            // The part before the first colon of the stack trace is the exception's class name.
            assertEquals("com.github.anrwatchdog.ANRError", crash.getString("STACK_TRACE").split(":")[0]);
        } finally {
            api.stop();
        }
    }
}
