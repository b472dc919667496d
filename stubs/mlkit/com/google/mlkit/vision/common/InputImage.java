// Stand-in for ML Kit's InputImage (com.google.mlkit:text-recognition), whose recognizer runs on
// Android native libraries that don't load on the JVM. It holds the bitmap for TextRecognition.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The rotation is not used: frames are recognised as they were drawn. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
