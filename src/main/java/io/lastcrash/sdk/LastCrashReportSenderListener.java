/*
 * Single-method callback invoked to handle a crash report.
 */
package io.lastcrash.sdk;

public interface LastCrashReportSenderListener {
    void lastCrashReportSenderHandleCrash();
}
