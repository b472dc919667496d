// Stand-in for ML Kit's Latin-script recognizer options (com.google.mlkit:text-recognition); the
// tesseract-backed TextRecognition has no options to set.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
