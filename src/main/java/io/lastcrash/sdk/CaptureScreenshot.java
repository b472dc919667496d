/*
 * Pairs a timestamp with a screenshot bitmap and offers the timestamp in seconds as well.
 */
package io.lastcrash.sdk;

import android.graphics.Bitmap;

class CaptureScreenshot {
    private Long timestamp;
    private Bitmap bitmap;

    public CaptureScreenshot(Long timestamp, Bitmap bitmap) {
        this.timestamp = timestamp;
        this.bitmap = bitmap;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Double getSeconds() {
        // Dividing by 1000. gives a fractional Double, so 1500 becomes 1.5; a null timestamp fails
        // on unboxing.
        return getTimestamp() / 1000.;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
