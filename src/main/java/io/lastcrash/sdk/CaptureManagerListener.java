/*
 * Callback contract for pausing and resuming capture and for handling low application memory.
 */
package io.lastcrash.sdk;

interface CaptureManagerListener {
    void captureManagerPause();
    void captureManagerUnpause();
    void captureManagerApplicationLowMemory();
}
