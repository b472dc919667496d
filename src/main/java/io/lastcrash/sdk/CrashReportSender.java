/*
 * Turns an ACRA crash report into a zip archive and hands its bytes to LastCrashUpload.write under
 * the report's session id. send pulls required settings from the report's CUSTOM_DATA and writes
 * crash.json. Only when the report belongs to the running session does it add each captured
 * screenshot as a JPEG, after redact masks recognised text, plus the cached events file. redact
 * runs ML Kit text recognition on a worker thread and leaves visible the words found among the
 * app's string resources, which getStrings loads once by reflection and caches per sender
 * instance. The nested factory is how ACRA obtains the sender.
 */
package io.lastcrash.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.auto.service.AutoService;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

// CrashReportSender This zips up all the log data, makes the file to be stored and in doing
// so, redacts the text recognised from the screenshots.
class CrashReportSender implements ReportSender {
    /**
     * Log tag for every debug message this sender writes.
     */
    static final String TAG = "LastCrash";

    /**
     * Filled by getStrings on first use and then reused for every later lookup on this instance;
     * it stays empty when localization masking is off or the R class can't be loaded.
     */
    private Set<String> cachedStrings = null;

    /**
     * Builds the whole archive in memory, then uploads it in one call; a JSON or I/O failure is
     * logged and ends the send with no upload.
     */
    @Override
    public void send(@NonNull Context context, @NonNull CrashReportData errorContent) throws ReportSenderException {
        try {
            // The zip stream writes into an in-memory buffer whose bytes form a complete archive
            // only after zos.close() writes the central directory.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);

            Map<String, Object> errorContentMap = errorContent.toMap();
            JSONObject crashObject = new JSONObject(errorContentMap);

            // getJSONObject and getString throw JSONException on a missing key, which lands in the
            // catch below, so every one of these values is required.
            JSONObject customData = crashObject.getJSONObject("CUSTOM_DATA");
            if (customData == null) {
                return;
            }
            String session_uuid = customData.getString("session_uuid");
            if (session_uuid == null) {
                return;
            }
            String framesString = customData.getString("frames");
            if (framesString == null) {
                return;
            }
            String frameIntervalString = customData.getString("frameInterval");
            if (frameIntervalString == null) {
                return;
            }
            String anrTimeoutString = customData.getString("anrTimeout");
            if (anrTimeoutString == null) {
                return;
            }
            String videoEnabledString = customData.getString("videoEnabled");
            if (videoEnabledString == null) {
                return;
            }
            String device_uuid = customData.getString("device_uuid");
            if (device_uuid == null) {
                return;
            }

            // NumberFormatException is not among the caught types, so non-numeric text here
            // propagates out of send; Boolean.valueOf turns anything but "true" (any case) into
            // false.
            Integer frames = Integer.valueOf(framesString);
            Integer frameInterval = Integer.valueOf(frameIntervalString);
            Integer anrTimeout = Integer.valueOf(anrTimeoutString);
            Boolean videoEnabled = Boolean.valueOf(videoEnabledString);

            // The uploaded JSON nests the full report under "crash" and the platform plus parsed
            // settings under "lastcrash", e.g.
            // {"crash":{...},"lastcrash":{"platform":"android","frames":...}}.
            JSONObject finalCrashObject = new JSONObject();
            finalCrashObject.put("crash", crashObject);

            JSONObject lastCrashObject = new JSONObject();
            lastCrashObject.put("platform", "android");
            lastCrashObject.put("frames", frames);
            lastCrashObject.put("frameInterval", frameInterval);
            lastCrashObject.put("anrTimeout", anrTimeout);
            lastCrashObject.put("videoEnabled", videoEnabled);
            lastCrashObject.put("device_uuid", device_uuid);
            finalCrashObject.put("lastcrash", lastCrashObject);

            ZipEntry entry = new ZipEntry("crash.json");
            zos.putNextEntry(entry);
            zos.write(finalCrashObject.toString().getBytes("UTF-8"));
            zos.closeEntry();

            // Only write the screenshots and events from the current session
            if (session_uuid.equals(LastCrash.sharedInstance().getUuid())) {
                // Screenshots and events come from the live SDK singleton, so a report left over
                // from an earlier session gets only crash.json.
                CaptureManager captureManager = LastCrash.sharedInstance().getCaptureManager();
                if (captureManager != null) {
                    // Null slots in the returned array are skipped.
                    CaptureScreenshot[] captureScreenshots = captureManager.getCaptureScreenshots();
                    for (CaptureScreenshot captureScreenshot : captureScreenshots) {
                        if (captureScreenshot != null) {
                            Bitmap captureBitmap = captureScreenshot.getBitmap();

                            // Masking runs before compression so the JPEG holds the masked pixels;
                            // this call blocks until text recognition finishes.
                            captureBitmap = redact(context, captureBitmap);

                            // The entry name is the timestamp in seconds with six decimals, and
                            // the US locale forces a dot separator: 1500 becomes 1.500000.jpg.
                            String screenshotFilename = String.format(Locale.US, "%f", captureScreenshot.getSeconds()) + ".jpg";
                            ZipEntry screenshotEntry = new ZipEntry(screenshotFilename);
                            zos.putNextEntry(screenshotEntry);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // JPEG quality 80; the compressed bytes are buffered first, then
                            // copied into the open zip entry.
                            captureBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                            stream.close();
                            zos.write(stream.toByteArray());
                            zos.closeEntry();
                        }
                    }
                }

                // The events file is copied byte for byte into an entry named events, with the
                // buffer sized from file.length() cast to int.
                File file = new File(context.getCacheDir(), LastCrash.LASTCRASH_EVENTS_FILENAME);
                if (file.exists()) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] fileContent = new byte[(int) file.length()];
                    fileInputStream.read(fileContent);
                    fileInputStream.close();

                    ZipEntry eventsEntry = new ZipEntry("events");
                    zos.putNextEntry(eventsEntry);
                    zos.write(fileContent);
                    zos.closeEntry();
                }
            }

            // Closing finishes the archive, so baos is read only afterwards; the upload is keyed
            // by the report's session id, not the current one.
            zos.close();
            LastCrashUpload.write(context, session_uuid, baos.toByteArray());
        } catch (JSONException | IOException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Runs text recognition and paints a black box over every recognised word not found in the
     * app's own strings. When recognition fails, the whole bitmap is painted. It draws on the given
     * bitmap itself, so the bitmap must be mutable; the same object is returned.
     */
    private Bitmap redact(Context context, Bitmap bitmap) {
        // Shared with the worker thread; join() below makes the worker's additions visible before
        // this method reads the list.
        final Collection<Rect> collectedMaskRects = new ArrayList<Rect>();
        try {
            // Rotation 0 treats the bitmap as upright.
            final InputImage inputImage = InputImage.fromBitmap(bitmap, 0);
            final TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

            // Tasks.await may not be called on the main thread, so the wait happens on a worker
            // while join keeps redact synchronous for its caller.
            Thread ocrThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Task<Text> task = recognizer.process(inputImage);

                    try {
                        Tasks.await(task);
                        if (task.isSuccessful()) {
                            Text result = task.getResult();
                            for (Text.TextBlock block : result.getTextBlocks()) {
                                for (Text.Line line : block.getLines()) {
                                    for (Text.Element element : line.getElements()) {
                                        Rect elementFrame = element.getBoundingBox();
                                        String elementText = element.getText();

                                        // Comparison is lower-case on both sides: "Settings" stays
                                        // visible when "settings" occurs in any app string, while
                                        // words absent from that set are masked by their bounding
                                        // box.
                                        if (getStrings(context).contains(elementText.toLowerCase()) == false) {
                                            collectedMaskRects.add(elementFrame);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failed await or lookup adds a full-frame box, so a failure leaves no
                        // region of the frame unmasked.
                        collectedMaskRects.add(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                        Log.d(TAG, e.getMessage());
                    }
                }
            });
            ocrThread.start();
            ocrThread.join();
            recognizer.close();
        } catch (Exception e) {
            // Same full-frame fallback when building the image, the client or the thread fails, or
            // when join is interrupted.
            collectedMaskRects.add(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            Log.d(TAG, e.getMessage());
        }

        // With no unknown words and no failure, the bitmap is returned unchanged.
        if (collectedMaskRects.isEmpty() == false) {
            Canvas canvas = new Canvas(bitmap);

            Paint p = new Paint();

            // Opaque black fill over each collected box.
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);
            p.setColor(Color.BLACK);

            for (Rect r : collectedMaskRects) {
                canvas.drawRect(r, p);
            }
        }

        return bitmap;
    }

    @Override
    public boolean requiresForeground() {
        // Returning true asks ACRA to run this sender in the foreground rather than from its
        // background sender service.
        return true;
    }

    private boolean isExternalStorageWritable() {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED;
    }

    @AutoService(ReportSenderFactory.class)
    public static class CrashReportSenderFactory implements ReportSenderFactory {
        @NotNull
        @Override
        public ReportSender create(@NotNull Context context, @NotNull CoreConfiguration config) {
            return new CrashReportSender();
        }
    }

    /**
     * Collects lower-cased words from every field of the app's R$string class, located by
     * reflection from the package name, and drops words starting with % such as format
     * placeholders: "Hello %1$s World" yields hello and world. A missing class is only logged, and
     * the empty set stays cached, so loading is never retried.
     */
    private Set<String> getStrings(Context context) {
        if (cachedStrings == null) {
            cachedStrings = new HashSet<String>();
            if (LastCrash.sharedInstance().maskingLocalizationEnabled) {
                String rClassName = context.getPackageName() + ".R$string";
                try {
                    Class rClass = Class.forName(rClassName);
                    Field[] fields = rClass.getFields();
                    for (Field field : fields) {
                        // The fields are static, so a null receiver works; only Integer values,
                        // the resource ids, are resolved to text.
                        Object value = field.get(null);
                        if (value != null && value instanceof Integer) {
                            String stringValue = context.getResources().getString((int) value);
                            if (stringValue != null && stringValue.isEmpty() == false) {
                                // Splitting on runs of whitespace keeps punctuation attached, so
                                // "OK," is stored as "ok," and does not match "OK".
                                String[] parts = stringValue.toLowerCase().split("\\s+");
                                for (String part : parts) {
                                    if (part.startsWith("%") == false) {
                                        cachedStrings.add(part.toLowerCase());
                                    }
                                }
                            }
                        }
                    }
                } catch (ClassNotFoundException | IllegalAccessException e) {
                    Log.d(TAG, "Couldn't get strings");
                }
            }
        }

        return cachedStrings;
    }
}
