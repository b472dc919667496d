/*
 * Checks how the frame JPEG in a crash report is redacted. With masking localization on, a word
 * that is not among the app's strings is painted dark while "Welcome" stays mostly light; with it
 * off, both words are painted; and when recognition can't run, "Welcome" is painted as well. Each
 * case takes a fresh frame, reads its JPEG from the report zip by the frame's seconds, and
 * measures the share of dark pixels in known word boxes.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import io.lastcrash.example.ExampleActivity;
import io.lastcrash.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RedactionTest {
    // The words' boxes in res/drawable/words.png: "Welcome" is among the app's strings, "Private" is not.
    private static final int[] WELCOME = {11, 20, 142, 40};
    /**
     * Boxes are left, top, right, bottom in the image's pixels; darkShare shifts them by the
     * view's screen position.
     */
    private static final int[] PRIVATE = {172, 20, 274, 40};

    @Test
    public void wordsNotInTheAppsStringsArePaintedAllWordsWithoutMaskingLocalizationAndAllOfAFrameThatCantBeRead() throws Exception {
        Harness api = Harness.standIn("10=0");
        try {
            ExampleActivity activity = api.startExample().get();
            CaptureScreenshot frame = Harness.nextFrame(activity);
            View words = activity.findViewById(R.id.words);

            Bitmap redacted = jpegOf(frame, Harness.report(new IllegalStateException("with localization")));
            assertTrue(darkShare(redacted, words, PRIVATE) > 0.9);
            // Under 0.6 rather than near 0, since the letters themselves may be dark.
            assertTrue(darkShare(redacted, words, WELCOME) < 0.6);

            LastCrash.sharedInstance().maskingLocalizationEnabled = false;
            // Redaction paints the stored frame itself: a new frame shows the words again.
            frame = Harness.nextFrame(activity);
            redacted = jpegOf(frame, Harness.report(new IllegalStateException("without localization")));
            assertTrue(darkShare(redacted, words, PRIVATE) > 0.9);
            assertTrue(darkShare(redacted, words, WELCOME) > 0.9);

            LastCrash.sharedInstance().maskingLocalizationEnabled = true;
            // The TextRecognition stub runs this program in place of tesseract, and one that can't
            // start makes recognition fail; finally clears it so later tests run tesseract again.
            System.setProperty("mlkit.tesseract", "no-such-program");
            frame = Harness.nextFrame(activity);
            redacted = jpegOf(frame, Harness.report(new IllegalStateException("without recognition")));
            assertTrue(darkShare(redacted, words, WELCOME) > 0.9);
        } finally {
            System.clearProperty("mlkit.tesseract");
            api.stop();
        }
    }

    private static Bitmap jpegOf(CaptureScreenshot frame, File zip) throws Exception {
        // The entry is named by the frame's seconds formatted with %f, six decimals in the default
        // locale: 12.5 gives "12.500000.jpg".
        byte[] jpeg = CrashReportTest.unzip(zip).get(String.format("%f", frame.getSeconds()) + ".jpg");
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The share of near-black pixels in a box of the words image, as shown on screen. */
    private static double darkShare(Bitmap bitmap, View words, int[] box) {
        int[] location = new int[2];
        words.getLocationOnScreen(location);
        int dark = 0;
        int all = 0;
        for (int y = location[1] + box[1]; y < location[1] + box[3]; y++) {
            for (int x = location[0] + box[0]; x < location[0] + box[2]; x++) {
                int pixel = bitmap.getPixel(x, y);
                all++;
                // A channel sum under 150 counts as near-black: (40, 40, 40) sums to 120 and
                // counts, (60, 60, 60) sums to 180 and does not.
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 150) {
                    dark++;
                }
            }
        }
        return (double) dark / all;
    }
}
