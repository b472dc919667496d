/*
 * Checks screen recording of ExampleActivity: the frame size under the set scale, that pausing
 * stops frames and unpausing resumes them, and that masking by view, by view id and by named rect
 * blacks out each area. Removing them one at a time, or with the remove-all calls, restores the
 * area. Pixels are sampled at view centres halved into frame coordinates, and the pause and
 * unpause must then appear as events.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import io.lastcrash.example.ExampleActivity;
import io.lastcrash.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The colour the greeting must show at its centre when unmasked.
     */
    private static final int GREEN = Color.parseColor("#2E7D32");
    /**
     * Set by the test before at() is called, which reads view positions from it.
     */
    private ExampleActivity activity;

    @Test
    public void framesAreScaledPausedAndMasked() throws Exception {
        // Ten frames a second; half-size video; masking off, since masking keeps frames at full size.
        Harness api = Harness.standIn("2=100", "11=0.5", "17=0");
        try {
            activity = api.startExample().get();
            View greeting = activity.findViewById(R.id.greeting);
            CaptureScreenshot frame = Harness.nextFrame(activity);
            // At scale 0.5 these are half the full-size width and height.
            assertEquals(160, frame.getBitmap().getWidth());
            assertEquals(235, frame.getBitmap().getHeight());
            assertUnmasked(frame);

            LastCrash.pause();
            // While paused, no frame is produced.
            assertNull(Harness.nextFrame(activity));
            LastCrash.unpause();
            assertNotNull(Harness.nextFrame(activity));

            LastCrash.addMaskView(greeting);
            LastCrash.addMaskViewId(R.id.crash);
            LastCrash.addMaskRect("corner", new Rect(200, 300, 300, 400));
            frame = Harness.nextFrame(activity);
            assertEquals(Color.BLACK, at(frame, R.id.greeting));
            assertEquals(Color.BLACK, at(frame, R.id.crash));
            // (125, 175) at half size is screen point (250, 350), the centre of the "corner" rect
            // (200, 300, 300, 400), white when unmasked.
            assertEquals(Color.BLACK, frame.getBitmap().getPixel(125, 175));

            LastCrash.removeMaskView(greeting);
            LastCrash.removeMaskViewId(R.id.crash);
            LastCrash.removeMaskRect("corner");
            assertUnmasked(Harness.nextFrame(activity));

            LastCrash.addMaskView(greeting);
            LastCrash.addMaskViewId(R.id.crash);
            LastCrash.addMaskRect("corner", new Rect(200, 300, 300, 400));
            // Each kind of mask is added again and cleared by its remove-all call, so one frame
            // checks all three clears together.
            LastCrash.removeAllMaskViews();
            LastCrash.removeMaskViewIds();
            LastCrash.removeAllMaskRects();
            assertUnmasked(Harness.nextFrame(activity));

            Harness.idleFor(5000);
            api.await(",pause,");
            api.await(",unpause,");
        } finally {
            api.stop();
        }
    }

    private void assertUnmasked(CaptureScreenshot frame) {
        assertEquals(GREEN, at(frame, R.id.greeting));
        assertNotEquals(Color.BLACK, at(frame, R.id.crash));
        assertEquals(Color.WHITE, frame.getBitmap().getPixel(125, 175));
    }

    /** The frame's pixel at the centre of the view, at half size. */
    private int at(CaptureScreenshot frame, int id) {
        View view = activity.findViewById(id);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The view's screen centre, halved with integer division: a view at x 20 with width 100
        // has centre 70, sampled at 35.
        return frame.getBitmap().getPixel((location[0] + view.getWidth() / 2) / 2, (location[1] + view.getHeight() / 2) / 2);
    }
}
