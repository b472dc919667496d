/*
 * Mutable record of one event with name, value and long time.
 */
package io.lastcrash.sdk;

class LastCrashEvent {
    public String name;
    public String value;
    public long time;
}
