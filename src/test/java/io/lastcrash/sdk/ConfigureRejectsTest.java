/*
 * Checks four configure calls that must be ignored: a null key, an empty key, a null activity, and
 * the two-argument form on a debuggable app. After all four, no API key is set and no device uuid
 * is stored.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigureRejectsTest {
    @Test
    public void missingKeyOrActivityOrADebugAppNotAskedToWorkLeaveTheSdkUnconfigured() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LastCrash.configure(null, activity, true);
        LastCrash.configure("", activity, true);
        LastCrash.configure("key", null, true);
        // This assertion makes sure the app really is debuggable, so that the following call
        // covers the debug case and not some other rejection.
        assertTrue((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        LastCrash.configure("key", activity);

        assertNull(LastCrash.sharedInstance().getApiKey());
        assertFalse(activity.getSharedPreferences("LASTCRASH", Context.MODE_PRIVATE).contains("device_uuid"));
    }
}
