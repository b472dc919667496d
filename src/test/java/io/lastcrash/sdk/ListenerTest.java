/*
 * Seeds a pending crash and registers a listener before the SDK starts, then checks what startup
 * does with them. The listener must be called once, on the main thread, while the crash is still
 * there. The listener removes the crashes, so nothing is posted to /crashes.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerTest {
    @Test
    public void aListenerTakesPendingCrashesOverOnTheMainThreadAndMayRemoveThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // sharedInstance can be used before configure, so the crash is filed under whatever uuid
        // the instance holds at this point.
        LastCrashUpload.write(context, LastCrash.sharedInstance().getUuid(), "an earlier crash".getBytes(StandardCharsets.UTF_8));
        List<Boolean> onMainThread = new ArrayList<>();
        // The listener is registered before the example starts, so it is already in place when
        // setup finds the pending crash.
        LastCrash.setCrashReportSenderListener(() -> {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            assertTrue(LastCrashUpload.hasCrashes(context));
            LastCrash.removeCrashes();
        });
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            api.startExample();
            // startExample returns only after setup, so this shows exactly one call, made on the
            // main looper's thread.
            assertEquals(List.of(true), onMainThread);
            assertFalse(LastCrashUpload.hasCrashes(context));
            synchronized (api.received) {
                assertTrue(api.received.stream().noneMatch(line -> line.startsWith("POST /crashes")));
            }
        } finally {
            api.stop();
        }
    }
}
