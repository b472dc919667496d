// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition); see TextRecognition.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);

    /** Each recognition runs in a process of its own, so there is nothing left to release. */
    default void close() {
    }
}
