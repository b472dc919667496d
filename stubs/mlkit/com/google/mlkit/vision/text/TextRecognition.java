// Stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition), whose recognizer runs
// on Android native libraries that don't load on the JVM. Recognition is handed to Debian's
// tesseract-ocr: the bitmap is written as PNG and `tesseract <png> stdout tsv` gives each word
// with its box in bitmap pixels. The system property mlkit.tesseract names another program to run
// in its place; one that can't be run makes recognition fail, as ML Kit's can.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TextRecognition {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TextRecognition");
        thread.setDaemon(true);
        return thread;
    });

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> Tasks.call(EXECUTOR, () -> recognize(image.getBitmap()));
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder(System.getProperty("mlkit.tesseract", "tesseract"), png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            Text text = new Text();
            Map<String, Text.TextBlock> blocks = new HashMap<>();
            Map<String, Text.Line> lines = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    // level page block paragraph line word left top width height confidence text;
                    // level 5 rows are words.
                    String[] cols = row.split("\t");
                    if (cols.length < 12 || !cols[0].equals("5") || cols[11].trim().isEmpty()) {
                        continue;
                    }
                    Text.TextBlock block = blocks.get(cols[2]);
                    if (block == null) {
                        block = new Text.TextBlock();
                        blocks.put(cols[2], block);
                        text.textBlocks.add(block);
                    }
                    String lineKey = cols[2] + "/" + cols[3] + "/" + cols[4];
                    Text.Line line = lines.get(lineKey);
                    if (line == null) {
                        line = new Text.Line();
                        lines.put(lineKey, line);
                        block.lines.add(line);
                    }
                    int left = Integer.parseInt(cols[6]);
                    int top = Integer.parseInt(cols[7]);
                    Rect box = new Rect(left, top, left + Integer.parseInt(cols[8]), top + Integer.parseInt(cols[9]));
                    line.elements.add(new Text.Element(cols[11].trim(), box));
                }
            }
            if (process.waitFor() != 0) {
                throw new IOException("tesseract exited with " + process.exitValue());
            }
            return text;
        } finally {
            png.delete();
        }
    }
}
