/*
 * Calls the SDK's intercept check directly with chosen values to see the delay it returns and how
 * it counts dropped frames. Late checks add to a running total, which is sent as dropped_frames
 * events and mirrored as ACRA custom data. In the background a check adds nothing to that total.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.lastcrash.example.ExampleActivity;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DroppedFramesTest {
    @Test
    public void lateChecksWithinTheTimeoutCountDroppedFramesReportedAsARunningTotal() throws Exception {
        // The watchdog stays off: the test makes its checks itself (ANR timeout 5000, interval 1000).
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            ActivityController<ExampleActivity> example = api.startExample();
            LastCrash sdk = LastCrash.sharedInstance();
            // Every returned value fits the smaller of 1000 and 5000 minus the argument: 3000
            // gives 1000, 4500 gives 500, 6000 gives -1000, 4000 gives 1000, and 0 gives 1000.
            assertEquals(1000, sdk.intercept(3000));
            assertEquals(500, sdk.intercept(4500));
            assertEquals(-1000, sdk.intercept(6000));
            assertEquals(1000, sdk.intercept(4000));
            Harness.idleFor(5000);
            // After these four checks, the total sent is 2.
            api.await(",dropped_frames,\"2\"");

            assertEquals(1000, sdk.intercept(0));
            Harness.idleFor(5000);
            api.await(",dropped_frames,\"3\"");
            // The same running total is kept as ACRA's droppedFrames custom data.
            assertEquals("3", ACRA.getErrorReporter().getCustomData("droppedFrames"));

            // In the background a check counts nothing and waits a whole interval.
            example.pause().stop();
            // The first second lets the move to the background be reported; the next five let the
            // event loop send it.
            Harness.idleFor(1000);
            Harness.idleFor(5000);
            api.await(",app_inactive,");
            assertEquals(1000, sdk.intercept(3000));
            // A custom event gives a later line to wait for, so any dropped_frames event that the
            // background check had caused would have been sent by then too.
            LastCrash.event("after");
            Harness.idleFor(5000);
            api.await(",x_after,");
            assertEquals("3", ACRA.getErrorReporter().getCustomData("droppedFrames"));
            assertFalse(api.events().contains(",dropped_frames,\"4\""));
        } finally {
            api.stop();
        }
    }
}
