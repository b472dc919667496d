package io.lastcrash.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by setup and kept running past the task (stopWithTask is false in the manifest), so that
 * removing the app's task from recents is recorded as a termination.
 */
public class ForceTerminationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LastCrash.applicationForceTermination();
        stopSelf();
    }
}
