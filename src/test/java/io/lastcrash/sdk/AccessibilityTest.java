package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    @Test
    public void enabledServicesFeedbackTypesAreReportedAtStartupAndWhenNewOnesAppear() throws Exception {
        AccessibilityManager accessibility = RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class);
        AccessibilityServiceInfo reader = service(AccessibilityServiceInfo.FEEDBACK_SPOKEN | AccessibilityServiceInfo.FEEDBACK_HAPTIC);
        shadowOf(accessibility).setEnabledAccessibilityServiceList(Arrays.asList(reader));
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            api.startExample();
            // Advancing the looper clock lets the SDK's timers fire, so the check and the upload
            // of its events both run.
            Harness.idleFor(5000);
            // A single service with spoken and haptic feedback gives one event per feedback bit,
            // each with the value "1".
            api.await(",accessibility_feedback_spoken,\"1\"");
            api.await(",accessibility_feedback_haptic,\"1\"");

            AccessibilityServiceInfo braille = service(AccessibilityServiceInfo.FEEDBACK_BRAILLE | AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            // The reader stays enabled beside the new braille service, so spoken is now present in
            // two services; the counts below show it is not sent a second time.
            shadowOf(accessibility).setEnabledAccessibilityServiceList(Arrays.asList(reader, braille));
            Harness.idleFor(5000);
            api.await(",accessibility_feedback_braille,\"1\"");
            String events = api.events();
            // split(...).length - 1 counts how often the marker occurs. For example, "a,X,b,X,c"
            // split on X gives 3 parts, so 2 occurrences; this works because every event line ends
            // with a value after the marker.
            assertEquals(1, events.split(",accessibility_feedback_spoken,").length - 1);
            assertEquals(1, events.split(",accessibility_feedback_haptic,").length - 1);
            // No service ever had visual feedback, so no such event may appear.
            assertEquals(0, events.split(",accessibility_feedback_visual,").length - 1);
        } finally {
            api.stop();
        }
    }

    /**
     * Only feedbackType is set; every other field keeps the default of a new
     * AccessibilityServiceInfo.
     */
    private static AccessibilityServiceInfo service(int feedbackType) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.feedbackType = feedbackType;
        return info;
    }
}
