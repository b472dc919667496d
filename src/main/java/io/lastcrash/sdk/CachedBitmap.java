/*
 * Plain holder pairing a bitmap with a width and height.
 */
package io.lastcrash.sdk;

import android.graphics.Bitmap;

class CachedBitmap {
    Bitmap bitmap;
    int width;
    int height;
}
