/*
 * Keeps a rolling ring of downscaled screenshots of the app's current screen, with chosen regions
 * painted black, sized to fit a share of the free heap. The constructor sizes the ring, registers
 * view-tree, activity and process lifecycle observers, and starts a main-thread loop:
 * fireScreenshot posts screenshotRunnable every framesInterval ms, and takeScreenshot asks
 * shouldCapture whether the screen settled after a recent change. A frame is captured through
 * PixelCopy on API 24+ or by drawing the window root views otherwise. View-tree callbacks only
 * stamp lastDraw, lifecycle callbacks reset the timing state, and processingScreenshot blocks
 * overlapping captures until storeScreenshot or a failure path clears it.
 */
package io.lastcrash.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.graphics.BitmapCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance is its own observer for every callback it registers, so all events feed the same
 * shared fields. Those fields are activity, lastDraw, lastTakeScreenshot and foreground.
 */
class CaptureManager
        implements LifecycleObserver,
        ViewTreeObserver.OnDrawListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnGlobalFocusChangeListener,
        Application.ActivityLifecycleCallbacks,
        ViewTreeObserver.OnScrollChangedListener {

    private Application application;
    /**
     * Held weakly and replaced on every resume. takeScreenshot skips the capture for a tick when
     * the reference has been cleared.
     */
    private WeakReference<Activity> activity;
    private Handler handler;
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    /**
     * Wall-clock ms of the last foreground tick, whether or not it captured. Zero means reset;
     * lifecycle callbacks set it to zero and shouldCapture seeds it again.
     */
    private long lastTakeScreenshot;
    private Thread anrThread;
    private int anrTimeout;
    /**
     * Ring capacity in use. It can shrink at runtime under memory pressure while
     * captureScreenshots keeps its original length, so after a shrink only the first frames slots
     * are rewritten.
     */
    private int frames;
    private int framesInterval;
    /**
     * Guards the activity swap and the listener (un)registration done in onActivityResumed and
     * onActivityPaused.
     */
    private Object activityLock;
    private boolean activityActive;
    /**
     * Ring of stored frames indexed by cursor. Slots stay null until first written.
     */
    private CaptureScreenshot[] captureScreenshots;
    private File imageDirectory;
    private boolean foreground;
    /**
     * Wall-clock ms of the last view-tree event seen. It is zeroed on activity pause.
     */
    private long lastDraw;
    private static final String FIELD_NAME_GLOBAL = "mGlobal";
    private static final String FIELD_NAME_ROOTS = "mRoots";
    private static final String FIELD_NAME_PARAMS = "mParams";
    private static final String FIELD_NAME_VIEW = "mView";
    private static final String FIELD_NAME_SURFACE = "mSurface";
    private ViewTreeObserver.OnWindowAttachListener onWindowAttachListener;
    private ViewTreeObserver.OnWindowFocusChangeListener onWindowFocusChangeListener;
    private boolean activeViewObserving;
    private String uuid;
    /**
     * True from the start of a capture until the frame is stored or a step fails. PixelCopy
     * completes asynchronously, so this can stay set across several ticks, and those ticks skip
     * capturing.
     */
    private boolean processingScreenshot;
    private float displayRefreshRate;
    private float displayRefreshInterval;
    /**
     * Minimum quiet time, in ms, after a draw and after the previous tick before a capture is
     * allowed. It is computed in the constructor and is only set when video is enabled.
     */
    private float displayRefreshCaptureInterval;
    /**
     * Set when a tick was skipped because drawing was too recent. The next quiet tick may then
     * capture even though no draw happened after the previous tick.
     */
    private boolean delayedCapture;
    private boolean videoPaused;
    private float framesPerSecond;
    private CaptureManagerListener captureManagerListener;
    private boolean writtenImages = false;
    private boolean videoEnabled = false;
    private Paint bitmapPaint = null;
    private Handler surfaceHandler;
    /**
     * Reusable bitmaps keyed by ring slot (the cursor as a string) or by a fixed name for scratch
     * bitmaps. Reusing a key erases and returns the same Bitmap object.
     */
    private Map<String, CachedBitmap> cachedBitmaps = new HashMap<>();
    /**
     * Factor from screen pixels to frame pixels, combining inverse density with videoSize.
     */
    private float scale;
    private float videoSize = 1.0f;
    /**
     * Chooses the Paint flags in the constructor: 3 adds dither, 2 adds anti-aliasing, and any
     * other value uses bitmap filtering only.
     */
    private int videoQuality = 2;
    private ArrayList<View> maskedViews;
    private ArrayList<Integer> maskedViewIds;
    /**
     * Mask rectangles in unscaled pixels, measured from below the status bar band. getMasksRects
     * locks this map while reading it.
     */
    private Map<String, Rect> maskRects = new HashMap<>();
    /**
     * Next ring slot to write. It wraps modulo frames in storeScreenshot.
     */
    private int cursor = 0;

    /**
     * The ring is sized and trimmed to the memory budget before anything is registered. If
     * trimming leaves zero frames, no listener, lifecycle observer or capture loop is ever
     * started.
     */
    public CaptureManager(Activity activity,
                          File imageDirectory,
                          String uuid,
                          int framesInterval,
                          int frames,
                          int anrTimeout,
                          boolean videoEnabled,
                          float videoSize,
                          int videoQuality,
                          ArrayList<View> maskedViews,
                          ArrayList<Integer> maskedViewIds,
                          Map<String, Rect> maskRects,
                          CaptureManagerListener captureManagerListener) {
        this.imageDirectory = imageDirectory;
        this.framesInterval = framesInterval;
        this.frames = frames;
        // Allocated with the requested count before the memory check below, so the array can be
        // longer than the trimmed frames.
        captureScreenshots = new CaptureScreenshot[frames];
        // Capture ticks run on the main looper, where view drawing and the view tree are accessed.
        handler = new Handler(Looper.getMainLooper());
        this.activity = new WeakReference<>(activity);
        this.application = activity.getApplication();
        this.anrTimeout = anrTimeout;
        this.activityLock = new Object();
        this.activityActive = true;
        this.foreground = true;
        this.uuid = uuid;
        this.processingScreenshot = false;
        this.videoPaused = false;
        this.captureManagerListener = captureManagerListener;
        this.videoEnabled = videoEnabled;
        // Bound to the looper of the thread that runs the constructor; PixelCopy completion
        // callbacks are delivered there.
        this.surfaceHandler = new Handler();
        this.videoSize = videoSize;
        this.videoQuality = videoQuality;
        this.delayedCapture = false;
        this.maskedViews = maskedViews;
        this.maskedViewIds = maskedViewIds;
        this.maskRects = maskRects;
        if (videoQuality == 3) {
            bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else if (videoQuality == 2) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        } else {
            bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: density 2.75 gives 1/2.75 ≈ 0.364, and videoSize 0.5 makes scale ≈ 0.182. A
        // 1080×2400 screen then yields 196×436 frames. Densities below 1 keep the factor at 1
        // before videoSize is applied.
        scale = 1.0f;
        if (metrics.density >= 1.0f) {
            scale = 1f / metrics.density;
        }
        scale = scale * this.videoSize;

        long availableMemory = getAvailableMemory();
        Point screenSize = getCaptureScreenSize(activity);
        int scaledWidth = (int) (screenSize.x * scale);
        int scaledHeight = (int) (screenSize.y * scale);
        // The ring may use 20% of free heap. Example: 196×436×4 = 341,824 bytes per frame, so 50
        // frames need 17,091,200 bytes. With 60 MiB free the budget is 12,582,912 bytes, so frames
        // becomes 12,582,912 / 341,824 = 36.
        long maxMemory = (long) (availableMemory * 0.2);
        int totalBytesPerImage = scaledHeight * scaledWidth * 4;
        int requiredBytes = totalBytesPerImage * this.frames;
        if (requiredBytes > maxMemory) {
            this.frames = (int) (maxMemory / totalBytesPerImage);
            Log.d("LastCrash", "Frames=" + this.frames + " due to memory.");
        }
        // With no frames the whole capture path is skipped, because videoEnabled gates both the
        // registration below and takeScreenshot.
        if (this.frames == 0) {
            this.videoEnabled = false;
        }
        if (this.videoEnabled == true) {
            // These listeners go on the constructing activity's decor view. onActivityResumed adds
            // them to each later resumed activity and onActivityPaused removes them.
            activity.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(this);
            if (Build.VERSION.SDK_INT >= 18) {
                // On API 18+, window attach, detach and focus changes also count as screen
                // updates.
                onWindowAttachListener = new ViewTreeObserver.OnWindowAttachListener() {
                    @Override
                    public void onWindowAttached() {
                        onScreenUpdate();
                    }

                    @Override
                    public void onWindowDetached() {
                        onScreenUpdate();
                    }

                };
                onWindowFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        onScreenUpdate();
                    }
                };
                activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(onWindowAttachListener);
                activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(onWindowFocusChangeListener);
            }
            displayRefreshRate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
            // Example: 60 Hz gives a refresh interval of 16.67 ms; framesInterval 250 gives 4 fps,
            // so displayRefreshCaptureInterval = 4 * 16.67 = 66.7 ms. It is floored at one refresh
            // interval and capped at framesInterval: 100 ms would give 166.7, longer than a tick,
            // and no tick would ever capture.
            displayRefreshInterval = 1000.0f / this.displayRefreshRate;
            framesPerSecond = 1000.0f / framesInterval;
            displayRefreshCaptureInterval = framesPerSecond * displayRefreshInterval;
            if (displayRefreshCaptureInterval < displayRefreshInterval) {
                displayRefreshCaptureInterval = displayRefreshInterval;
            }
            if (displayRefreshCaptureInterval > framesInterval) {
                displayRefreshCaptureInterval = framesInterval;
            }
            // Process-level start and stop events drive foreground, which takeScreenshot checks
            // each tick.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            // Activity callbacks are registered before the first tick, which is posted
            // framesInterval ms from now.
            monitorActivity();
            fireScreenshot();
        }
    }

    /**
     * Only gates capturing through shouldCapture. The tick loop keeps running, and the listener is
     * told of the change.
     */
    protected void pause() {
        videoPaused = true;
        captureManagerListener.captureManagerPause();
    }

    protected void unpause() {
        videoPaused = false;
        captureManagerListener.captureManagerUnpause();
    }

    /**
     * Returns the live ring, not a copy. Entries can be null. A slot's Bitmap is erased and
     * redrawn when the cursor returns to that slot, because bitmaps are cached per slot key.
     */
    public CaptureScreenshot[] getCaptureScreenshots() {
        return this.captureScreenshots;
    }

    /**
     * Runs once per tick on the main thread. It re-measures free heap, shrinks the ring instead of
     * capturing when over budget, and starts at most one capture at a time. It then records the
     * tick time and posts the next tick. The loop keeps running while in the background and ends
     * only when frames reaches zero.
     */
    private void takeScreenshot() {

        if (this.foreground && this.videoEnabled == true) {
            final Activity activity = this.activity.get();
            if (activity != null) {
                long availableMemory = getAvailableMemory();
                final Long timestamp = System.currentTimeMillis();
                Point screenSize = getCaptureScreenSize(activity);
                int scaledWidth = (int) (screenSize.x * this.scale);
                int scaledHeight = (int) (screenSize.y * this.scale);
                long maxMemory = (long) (availableMemory * 0.2);
                int totalBytesPerImage = scaledHeight * scaledWidth * 4;
                int requiredBytes = totalBytesPerImage * this.frames;
                // The per-tick budget check uses the same 20% rule as the constructor, but with
                // the current, possibly already reduced, frame count.
                if (requiredBytes < maxMemory) {
                    if (shouldCapture(timestamp)) {
                        if (processingScreenshot == false) {
                            processingScreenshot = true;
                            boolean done = true;
                            if (Build.VERSION.SDK_INT >= 24) {
                                // grabScreenPixelCopy returns true once an asynchronous copy is
                                // under way; its callback then stores the frame or clears
                                // processingScreenshot. done stays true below API 24 or when no
                                // copy was started, which selects the view-drawing fallback.
                                done = !grabScreenPixelCopy(activity, timestamp, scaledWidth, scaledHeight, scale);
                            }
                            if (done) {
                                Bitmap bitmap = grabScreen(activity, scaledWidth, scaledHeight, scale);
                                if (bitmap != null) {
                                    storeScreenshot(activity, bitmap, timestamp, scale);
                                } else {
                                    // A failed synchronous grab must release the flag here, or
                                    // every later tick would skip capturing.
                                    processingScreenshot = false;
                                }
                            }
                        }
                    }
                } else {
                    // Uses the budget-derived count when it is smaller, for example 50 becomes 36.
                    // Otherwise the ring is halved, for example 36 becomes 18.
                    int newFrames = (int) (maxMemory / totalBytesPerImage);
                    if (newFrames < frames) {
                        frames = newFrames;
                    } else {
                        frames = frames / 2;
                    }
                    Log.d("LastCrash", "Frames=" + frames + " due to memory.");
                    if (frames == 0) {
                        videoEnabled = false;
                        Log.d("LastCrash", "Low memory. Stopping capture.");
                        // Returning here skips fireScreenshot, so no further tick is ever posted.
                        return;
                    } else {
                        captureManagerListener.captureManagerApplicationLowMemory();
                        Log.d("LastCrash", "Low memory. Skipping capture.");
                    }
                }
            }
            // Set on every foreground tick whether or not a frame was taken. shouldCapture
            // therefore measures diff from the previous tick, not from the previous capture.
            this.lastTakeScreenshot = System.currentTimeMillis();
        }
        fireScreenshot();
    }


    public boolean isForeground() {
        return this.foreground;
    }

    /**
     * Free heap is the maximum heap minus (total − free). Any exception yields 0, which fails
     * every budget check and sends takeScreenshot down the shrinking path.
     */
    private long getAvailableMemory() {
        try {
            final Runtime runtime = Runtime.getRuntime();
            final long usedMemInBytes = (runtime.totalMemory() - runtime.freeMemory());
            final long maxHeapSizeInBytes = runtime.maxMemory();
            final long availHeapSizeInBytes = maxHeapSizeInBytes - usedMemInBytes;
            return availHeapSizeInBytes;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * On API 18+ a capture needs five things: video enabled and not paused, at least the capture
     * interval since the previous tick, no draw within that interval, a draw after the previous
     * tick or a deferred one, and a tick that is not late. Example at 250 ms ticks and a 66.7 ms
     * interval: a tick at 1000 with lastDraw 990 defers. The tick at 1250 captures. The tick at
     * 1500 with no new draw skips. It also mutates delayedCapture, lastDraw and lastTakeScreenshot
     * even when returning false.
     */
    private boolean shouldCapture(long currentTimestamp) {
        if (Build.VERSION.SDK_INT >= 18) {
            boolean capture = true;
            if (videoPaused == true || videoEnabled == false) {
                capture = false;
            }
            long diff = currentTimestamp - lastTakeScreenshot;
            if (lastTakeScreenshot > 0
                    && diff < displayRefreshCaptureInterval) {
                capture = false;
            }
            if (currentTimestamp - lastDraw < displayRefreshCaptureInterval) {
                capture = false;
                delayedCapture = true;
            } else if (delayedCapture == true) {
                delayedCapture = false;
            } else if (lastDraw < lastTakeScreenshot) {
                capture = false;
            }
            if (lastDraw == 0) {
                lastDraw = currentTimestamp;
            }
            if (lastTakeScreenshot == 0) {
                lastTakeScreenshot = currentTimestamp;
            }
            // Example: framesInterval 100 and a capture interval of 100 give maxDiff = 200 ms.
            // diff is taken before the zero timestamps are seeded above, so after a reset to 0 it
            // equals the wall clock, exceeds maxDiff, and that tick only seeds the timestamps.
            long maxDiff = (long) Math.ceil((double) framesInterval + displayRefreshCaptureInterval);
            if (diff > maxDiff) {
                capture = false;
            }
            return capture;
        } else {
            if (videoPaused == true || videoEnabled == false) {
                return false;
            }
            long diff = currentTimestamp - lastTakeScreenshot;
            return diff >= framesInterval;
        }
    }

    /**
     * Masks are painted into the bitmap before it enters the ring, so no stored frame keeps the
     * masked pixels. On the PixelCopy path this runs in the callback on surfaceHandler's thread.
     */
    private void storeScreenshot(Activity activity, Bitmap bitmap, long timestamp, float scale) {
        drawMasksIntoBitmap(activity, bitmap, scale);
        CaptureScreenshot captureScreenshot = new CaptureScreenshot(timestamp, bitmap);
        this.captureScreenshots[cursor] = captureScreenshot;
        cursor++;
        // frames drops to 0 when memory runs out while a PixelCopy is still pending.
        cursor = frames > 0 ? cursor % frames : 0;
        processingScreenshot = false;
    }

    /**
     * An exception escaping takeScreenshot is only logged here. Because fireScreenshot is
     * takeScreenshot's last step, no next tick is posted in that case.
     */
    private Runnable screenshotRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                CaptureManager.this.takeScreenshot();
            } catch (Exception e) {
                Log.e("LastCrash", e.getMessage());
            }
        }
    };

    /**
     * Each tick posts exactly one successor using the same Runnable, so there is a single chain as
     * long as only the constructor starts it.
     */
    private void fireScreenshot() {
        handler.postDelayed(screenshotRunnable, framesInterval);
    }

    /**
     * With no window surfaces, or an invalid single surface, it returns false so the caller falls
     * back to drawing views. One surface is copied straight into the slot bitmap, and PixelCopy
     * scales the source to the bitmap's size. Several surfaces are composited one after another
     * into that bitmap.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private boolean grabScreenPixelCopy(final Activity activity, final long timestamp, int scaledWidth, int scaledHeight, final float scale) {
        List<CaptureSurfaceInfo> surfaces = getSurfaces(activity);
        if (surfaces.isEmpty()) {
            return false;
        }
        if (surfaces.size() == 1) {
            CaptureSurfaceInfo captureSurfaceInfo = surfaces.get(0);
            if (captureSurfaceInfo.surface.isValid() == false) {
                return false;
            }
            // The destination is the cached bitmap for the current ring slot, so it reuses the
            // Bitmap already stored in that slot.
            final Bitmap bitmap = safeCreateBitmapWithCache(cursor + "", activity, scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                pixelCopySurfaceIntoBitmap(activity, bitmap, timestamp, captureSurfaceInfo.surface, scale);
                return true;
            }
            return false;
        }
        final Bitmap bitmap = safeCreateBitmapWithCache(cursor + "", activity, scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            pixelCopySurfacesIntoBitmap(activity, bitmap, timestamp, surfaces, scale);
            return true;
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void pixelCopySurfaceIntoBitmap(final Activity activity, final Bitmap bitmap, final long timestamp, Surface surface, final float scale) {
        // Every early exit and failed copy clears processingScreenshot, because the caller already
        // treats the capture as handed off.
        if (surface.isValid() == false) {
            processingScreenshot = false;
            return;
        }
        PixelCopy.request(surface, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int i) {
                if (i == PixelCopy.SUCCESS) {
                    storeScreenshot(activity, bitmap, timestamp, scale);
                } else {
                    processingScreenshot = false;
                }
            }
        }, surfaceHandler);
    }

    /**
     * Copies the first surface into a scratch bitmap and draws it at its scaled window position
     * into the frame. The callback then recurses on the rest of the list. Each request starts only
     * after the previous copy finished and was drawn, which lets one scratch key serve every step.
     * Any failure abandons the whole frame.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void pixelCopySurfacesIntoBitmap(final Activity activity, final Bitmap bitmap, final long timestamp, final List<CaptureSurfaceInfo> surfaces, final float scale) {
        if (surfaces.isEmpty()) {
            processingScreenshot = false;
            return;
        }
        final CaptureSurfaceInfo captureSurfaceInfo = surfaces.get(0);
        if (captureSurfaceInfo.surface.isValid() == false) {
            processingScreenshot = false;
            return;
        }
        final List<CaptureSurfaceInfo> nextSurfaces;
        if (surfaces.size() > 1) {
            nextSurfaces = surfaces.subList(1, surfaces.size());
        } else {
            nextSurfaces = null;
        }
        // The insets are negative, so subtracting them widens the region by 2×elevation on each
        // side to include the window shadow. Example: width 800 with elevation 8 gives inset −16
        // and width 832. A width of −1 (MATCH_PARENT) with no elevation gives (int)(0.364 × −1) =
        // 0, which falls back to the full frame width.
        int scaledWidth = (int) (scale * (captureSurfaceInfo.layoutParams.width - captureSurfaceInfo.insets.left - captureSurfaceInfo.insets.right));
        int scaledHeight = (int) (scale * (captureSurfaceInfo.layoutParams.height - captureSurfaceInfo.insets.top - captureSurfaceInfo.insets.bottom));
        if (scaledWidth == 0) {
            scaledWidth = bitmap.getWidth();
        }
        if (scaledHeight == 0) {
            scaledHeight = bitmap.getHeight();
        }
        // The offset moves left and up by the same shadow margin. Example: x 100 with inset −16
        // gives 84, times scale.
        final int scaledX = (int) (scale * (captureSurfaceInfo.layoutParams.x + captureSurfaceInfo.insets.left));
        final int scaledY = (int) (scale * (captureSurfaceInfo.layoutParams.y + captureSurfaceInfo.insets.top));

        // A non-positive size, such as MATCH_PARENT at scale 1, ends the frame with no capture
        // stored.
        if (scaledHeight > 0 && scaledWidth > 0) {
            if (captureSurfaceInfo.surface.isValid() == false) {
                processingScreenshot = false;
                return;
            }
            final Bitmap surfaceBitmap = safeCreateBitmapWithCache("pixelCopySurfacesIntoBitmap", activity, scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            if (surfaceBitmap == null) {
                processingScreenshot = false;
                return;
            }
            PixelCopy.request(captureSurfaceInfo.surface, surfaceBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int i) {
                    if (i == PixelCopy.SUCCESS) {
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(surfaceBitmap, scaledX, scaledY, bitmapPaint);
                        if (nextSurfaces != null) {
                            pixelCopySurfacesIntoBitmap(activity, bitmap, timestamp, nextSurfaces, scale);
                        } else {
                            storeScreenshot(activity, bitmap, timestamp, scale);
                        }
                    } else {
                        processingScreenshot = false;
                    }
                }
            }, surfaceHandler);
        } else {
            processingScreenshot = false;
        }
    }

    /**
     * Reads private fields through reflection: mGlobal from the activity's WindowManager, then its
     * mRoots and mParams lists paired by index, then each root's mSurface and mView. Only roots
     * with a valid surface, a view and window layout params are kept. Any exception is logged, and
     * whatever was collected before it is returned, possibly empty and unsorted.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<CaptureSurfaceInfo> getSurfaces(final Activity activity) {
        List<CaptureSurfaceInfo> surfaces = new ArrayList<>();
        try {
            Object mGlobal = getFieldValue(FIELD_NAME_GLOBAL, activity.getWindowManager());
            Object mViewRoots = getFieldValue(FIELD_NAME_ROOTS, mGlobal);
            Object mLayoutParams = getFieldValue(FIELD_NAME_PARAMS, mGlobal);
            if (mViewRoots != null && mViewRoots instanceof List && mLayoutParams != null && mLayoutParams instanceof List) {
                List<Object> mViewRootsList = (List<Object>) mViewRoots;
                List<WindowManager.LayoutParams> mLayoutParamsList = (List<WindowManager.LayoutParams>) mLayoutParams;
                for (int i = 0; i < mViewRootsList.size(); i++) {
                    Surface mSurface = (Surface) getFieldValue(FIELD_NAME_SURFACE, mViewRootsList.get(i));
                    View mView = (View) getFieldValue(FIELD_NAME_VIEW, mViewRootsList.get(i));
                    if (mSurface != null && mSurface.isValid() == true &&
                            mView != null &&
                            mLayoutParamsList.get(i) != null && mLayoutParamsList.get(i) instanceof WindowManager.LayoutParams) {
                        WindowManager.LayoutParams layoutParams = mLayoutParamsList.get(i);
                        // The shadow margin adds the root's elevation and, when the root has
                        // exactly one child, that child's elevation.
                        float elevation = mView.getElevation();
                        if (mView instanceof ViewGroup) {
                            ViewGroup viewGroup = (ViewGroup) mView;
                            if (viewGroup.getChildCount() == 1) {
                                View subView = viewGroup.getChildAt(0);
                                elevation += subView.getElevation();
                            }
                        }
                        // Example: root elevation 0 and child elevation 4 give −8 on every side,
                        // so the capture area grows 8 px on each edge.
                        int value = (int) (-2f * elevation);
                        Rect insets = new Rect(value, value, value, value);
                        CaptureSurfaceInfo captureSurfaceInfo = new CaptureSurfaceInfo(mSurface, layoutParams, insets);
                        if (captureSurfaceInfo.surface.isValid() == true) {
                            surfaces.add(captureSurfaceInfo);
                        }
                    }
                }
            }
            // Ascending window type, so lower types are composited first and higher-type windows
            // paint over them.
            Collections.sort(surfaces, new Comparator<CaptureSurfaceInfo>() {
                @Override
                public int compare(CaptureSurfaceInfo o1, CaptureSurfaceInfo o2) {
                    return o1.layoutParams.type - o2.layoutParams.type;
                }
            });
        } catch (Exception e) {
            Log.e("LastCrash", "getSurfaces caught exception " + e.getMessage());
        }
        return surfaces;
    }


    /**
     * Draws the window root views into the slot bitmap first. Only when that yields nothing does
     * it copy the decor view's drawing cache at full size and scale it down.
     */
    private Bitmap grabScreen(final Activity activity, int scaledWidth, int scaledHeight, float scale) {
        Bitmap bitmap = grabScreenKitKat(activity, scaledWidth, scaledHeight, scale);
        if (bitmap != null) {
            return bitmap;
        }
        bitmap = grabApplicationView(activity);
        if (bitmap != null) {
            return scaleBitmap(activity, scaledWidth, scaledHeight, bitmap);
        }
        return null;
    }

    /**
     * Accepts the roots and params fields either as Collections or as arrays and copies them into
     * new lists paired by index. It keeps roots that are shown, VISIBLE, have window layout
     * params, and whose visible rect intersects visibleRect. Any exception, including one from the
     * two lists differing in size, is logged, and the roots found so far are still sorted by
     * window type.
     */
    List<CaptureViewInfo> getRootViews(final Activity activity, final Rect visibleRect) {
        List<CaptureViewInfo> captureViewInfoList = new ArrayList<>();
        try {
            Object mGlobal = getFieldValue(FIELD_NAME_GLOBAL, activity.getWindowManager());
            final Object mViewRoots = getFieldValue(FIELD_NAME_ROOTS, mGlobal);
            final Object mLayoutParams = getFieldValue(FIELD_NAME_PARAMS, mGlobal);
            List<Object> mViewRootsList = null;
            List<Object> mLayoutParamsList = null;
            if (mViewRoots != null && mLayoutParams != null) {
                if (mViewRoots instanceof Collection && mLayoutParams instanceof Collection) {
                    mViewRootsList = new ArrayList<>();
                    mLayoutParamsList = new ArrayList<>();
                    mViewRootsList.addAll((Collection<Object>) mViewRoots);
                    mLayoutParamsList.addAll((Collection<Object>) mLayoutParams);
                } else if (mViewRoots.getClass().isArray() && mLayoutParams.getClass().isArray()) {
                    mViewRootsList = new ArrayList<>();
                    mLayoutParamsList = new ArrayList<>();
                    int limit = Array.getLength(mViewRoots);
                    for (int i = 0; i < limit; i++) {
                        Object element = Array.get(mViewRoots, i);
                        mViewRootsList.add(element);
                    }
                    limit = Array.getLength(mLayoutParams);
                    for (int i = 0; i < limit; i++) {
                        Object element = Array.get(mLayoutParams, i);
                        mLayoutParamsList.add(element);
                    }
                }
            }
            if (mViewRootsList != null
                    && mLayoutParamsList != null) {
                for (int i = 0; i < mViewRootsList.size(); i++) {
                    View mView = (View) getFieldValue(FIELD_NAME_VIEW, mViewRootsList.get(i));
                    if (mView != null && mView.isShown() == true &&
                            mView.getVisibility() == View.VISIBLE &&
                            mLayoutParamsList.get(i) != null && mLayoutParamsList.get(i) instanceof WindowManager.LayoutParams) {
                        Rect actualPosition = new Rect();
                        mView.getGlobalVisibleRect(actualPosition);
                        if (actualPosition.intersect(visibleRect)) {
                            CaptureViewInfo captureViewInfo = new CaptureViewInfo(mView, (WindowManager.LayoutParams) mLayoutParamsList.get(i));
                            captureViewInfoList.add(captureViewInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("LastCrash", "getRootViews caught exception " + e.getMessage());
        }
        Collections.sort(captureViewInfoList, new Comparator<CaptureViewInfo>() {
            @Override
            public int compare(CaptureViewInfo o1, CaptureViewInfo o2) {
                return o1.layoutParams.type - o2.layoutParams.type;
            }
        });
        return captureViewInfoList;
    }

    @Nullable
    private Object getFieldValue(String fieldName, Object object) {
        try {
            if (object != null && object.getClass() != null) {
                Field field = object.getClass().getDeclaredField(fieldName);
                if (field == null) {
                    return null;
                }
                field.setAccessible(true);
                return field.get(object);
            }
        } catch (Exception e) {
            Log.e("LastCrash", "getFieldValue caught exception: " + e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Paints every qualifying root into the current slot's bitmap in window-type order. It returns
     * null when no roots are found or the bitmap can't be allocated, which lets grabScreen try the
     * drawing-cache path.
     */
    private Bitmap grabScreenKitKat(final Activity activity, int scaledWidth, int scaledHeight, float scale) {
        Point screenSize = getCaptureScreenSize(activity);
        Rect visibleRect = new Rect(0, 0, screenSize.x, screenSize.y);
        List<CaptureViewInfo> viewRoots = getRootViews(activity, visibleRect);
        if (viewRoots == null || viewRoots.isEmpty()) {
            return null;
        }
        Bitmap bitmap = safeCreateBitmapWithCache(cursor + "", activity, scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }
        Point topLeft = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        getRootsOffset(viewRoots, topLeft);
        drawRootsToBitmap(viewRoots, bitmap, topLeft, scale);
        return bitmap;
    }

    /**
     * Yields a full-resolution bitmap of the decor root, which grabScreen then scales to the frame
     * size.
     */
    private Bitmap grabApplicationView(final Activity activity) {
        return getBitmapOfView(activity.getWindow().getDecorView().getRootView());
    }

    /**
     * When the source already has the target size, it is returned unchanged. Otherwise it is drawn
     * into the slot bitmap through bitmapPaint. The source here comes from the "getBitmapOfView"
     * key, so source and destination are never the same cached bitmap.
     */
    private Bitmap scaleBitmap(Context context, int scaledBitmapWidth, int scaledBitmapHeight, Bitmap combinedBitmap) {
        if (combinedBitmap == null) {
            return null;
        }
        Rect src = new Rect(0, 0, combinedBitmap.getWidth(), combinedBitmap.getHeight());
        Rect dest = new Rect(0, 0, scaledBitmapWidth, scaledBitmapHeight);
        if (src.equals(dest)) {
            return combinedBitmap;
        }
        Bitmap scaledBitmap = safeCreateBitmapWithCache(cursor + "", context, scaledBitmapWidth, scaledBitmapHeight, Bitmap.Config.ARGB_8888);
        if (scaledBitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(combinedBitmap, src, dest, this.bitmapPaint);
        return scaledBitmap;
    }

    /**
     * The drawing cache is only available while caching is enabled, so its pixels are copied
     * through a ByteBuffer into a cached bitmap of the same size and config. That copy stays valid
     * after the cache is turned off. Any Throwable, including an allocation failure, is logged and
     * yields null.
     */
    private Bitmap getBitmapOfView(View v) {
        Bitmap b = null;
        int bufferSize = 0;
        ByteBuffer buffer = null;
        try {
            if (v != null) {
                v.setDrawingCacheEnabled(true);
                try {
                    Bitmap drawCache = v.getDrawingCache();
                    if (drawCache != null) {
                        int bytes = BitmapCompat.getAllocationByteCount(drawCache);
                        if (bytes != bufferSize) {
                            buffer = ByteBuffer.allocate(bytes);
                            bufferSize = bytes;
                        }
                        if (buffer != null) {
                            buffer.rewind();
                            drawCache.copyPixelsToBuffer(buffer);
                            Bitmap getBitmapOfViewBitmap = safeCreateBitmapWithCache("getBitmapOfView" + cursor, v.getContext(), drawCache.getWidth(), drawCache.getHeight(), drawCache.getConfig());
                            buffer.rewind();
                            if (getBitmapOfViewBitmap != null) {
                                getBitmapOfViewBitmap.copyPixelsFromBuffer(buffer);
                                b = getBitmapOfViewBitmap;
                            }
                        }
                    }
                } finally {
                    // Runs even when the copy throws, so the view never keeps drawing cache
                    // enabled.
                    v.setDrawingCacheEnabled(false);
                }
            }
        } catch (Throwable e) {
            Log.e("LastCrash", "Couldn't get bitmap of view: " + e.getMessage());
        }
        return b;
    }

    /**
     * List order sets paint order, so later roots, with higher window types, cover earlier ones.
     */
    private void drawRootsToBitmap(List<CaptureViewInfo> captureViewInfoList, Bitmap bitmap, Point topLeft, float scale) {
        for (CaptureViewInfo rootData : captureViewInfoList) {
            drawRootToBitmap(rootData, bitmap, topLeft, scale);
        }
    }

    /**
     * A FLAG_DIM_BEHIND window first darkens everything already drawn; for example dimAmount 0.6
     * gives alpha 153 of black. The canvas is then moved to the root's scaled left and top, and
     * scaled so the view draws in screen pixels. A bitmap recycled by the cache is skipped.
     */
    private void drawRootToBitmap(CaptureViewInfo captureViewInfo, Bitmap bitmap, Point topLeft, float scale) {
        if (captureViewInfo.layoutParams != null
                && (captureViewInfo.layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
            Canvas dimCanvas = new Canvas(bitmap);
            int alpha = (int) (255 * captureViewInfo.layoutParams.dimAmount);
            dimCanvas.drawARGB(alpha, 0, 0, 0);
        }
        if (bitmap.isRecycled() == true) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(captureViewInfo.left * scale, captureViewInfo.top * scale);
        canvas.scale(scale, scale);
        captureViewInfo.view.draw(canvas);
    }

    /**
     * Shrinks topLeft to the smallest left and top over all roots. The caller starts it at
     * Integer.MAX_VALUE so the first root always sets both values.
     */
    private void getRootsOffset(List<CaptureViewInfo> captureViewInfoList, Point topLeft) {
        for (CaptureViewInfo rootData : captureViewInfoList) {
            getRootOffset(rootData, topLeft);
        }
    }

    private void getRootOffset(CaptureViewInfo captureViewInfo, Point topLeft) {
        if (captureViewInfo.left < topLeft.x) {
            topLeft.x = captureViewInfo.left;
        }
        if (captureViewInfo.top < topLeft.y) {
            topLeft.y = captureViewInfo.top;
        }
    }

    /**
     * On API 17+ real metrics give the full display size including system bars. Earlier versions
     * use getSize.
     */
    Point getCaptureScreenSize(final Activity activity) {
        Point pt = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            pt.x = realMetrics.widthPixels;
            pt.y = realMetrics.heightPixels;
        } else {
            activity.getWindowManager().getDefaultDisplay().getSize(pt);
        }
        return pt;
    }

    private void monitorActivity() {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * The single timestamp that every view-tree and window callback writes and that shouldCapture
     * reads.
     */
    private void onScreenUpdate() {
        this.lastDraw = System.currentTimeMillis();
    }

    @Override
    public void onDraw() {
        onScreenUpdate();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    /**
     * Switches the capture target to the resumed activity and attaches the same listeners to its
     * view tree. lastTakeScreenshot is zeroed so timing starts over for the new screen.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        synchronized (activityLock) {
            this.activity = new WeakReference<>(activity);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(this);
            if (Build.VERSION.SDK_INT >= 18) {
                activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(onWindowAttachListener);
                activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(onWindowFocusChangeListener);
            }
            activityActive = true;
            this.lastTakeScreenshot = 0;
            activeViewObserving = true;
        }
    }

    /**
     * Detaches the listeners from the pausing activity and zeroes both timestamps. The activity
     * reference itself is kept until the next resume replaces it.
     */
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        synchronized (activityLock) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(this);
            if (Build.VERSION.SDK_INT >= 18) {
                activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowAttachListener(onWindowAttachListener);
                activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(onWindowFocusChangeListener);
            }
            activityActive = false;
            this.lastTakeScreenshot = 0;
            this.lastDraw = 0;
            activeViewObserving = false;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        onScreenUpdate();
    }

    @Override
    public void onGlobalLayout() {
        onScreenUpdate();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        this.foreground = false;
        this.lastTakeScreenshot = 0;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        this.foreground = true;
        this.lastTakeScreenshot = 0;
    }

    /**
     * Allocates only when free heap exceeds twice the ARGB size. Example: 196×436 needs 341,824 ×
     * 2 = 683,648 bytes. Otherwise it notifies the listener of low memory and returns null.
     */
    private Bitmap safeCreateBitmap(Context context, int width, int height, Bitmap.Config config) {
        long availableMemory = getAvailableMemory();
        long memoryRequired = width * height * 4 * 2;
        if (availableMemory > memoryRequired) {
            return Bitmap.createBitmap(width, height, config);
        } else {
            captureManagerListener.captureManagerApplicationLowMemory();
        }
        return null;
    }

    /**
     * A cache hit is always erased to transparent first. A hit with the same size is then returned
     * as the same object, so any earlier holder of that key sees it cleared. A size change
     * recycles the old bitmap and allocates a new one, which is cached only when allocation
     * succeeds.
     */
    private Bitmap safeCreateBitmapWithCache(String key, Context context, int width, int height, Bitmap.Config config) {
        CachedBitmap cachedBitmap = cachedBitmaps.get(key);
        if (cachedBitmap != null) {
            cachedBitmap.bitmap.eraseColor(Color.TRANSPARENT);
            if (cachedBitmap.width == width && cachedBitmap.height == height) {
                return cachedBitmap.bitmap;
            } else {
                cachedBitmap.bitmap.recycle();
                cachedBitmaps.remove(key);
            }
        }
        Bitmap bitmap = safeCreateBitmap(context, width, height, config);
        if (bitmap != null) {
            CachedBitmap newCachedBitmap = new CachedBitmap();
            newCachedBitmap.width = width;
            newCachedBitmap.height = height;
            newCachedBitmap.bitmap = bitmap;
            cachedBitmaps.put(key, newCachedBitmap);
            return bitmap;
        }
        return null;
    }

    @Override
    public void onScrollChanged() {
        onScreenUpdate();
    }

    /**
     * Returns rectangles in frame pixels. The first one is always a band from the top edge down to
     * the top of the window's visible display frame, covering the area above the window. Example:
     * frame top 63 and right 1080 at scale 0.182 give (0, 0, 196, 11). An empty list comes back
     * only when activity is null.
     */
    private Collection<Rect> getMasksRects(final Activity activity, float scale) {
        Collection<Rect> collectedMaskedRects = new ArrayList<>();
        if (activity == null) {
            return collectedMaskedRects;
        }
        Rect windowRect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(windowRect);
        int statusBarHeight = 0;
        final Rect statusBarRect = new Rect((int) (statusBarHeight * scale), (int) (statusBarHeight * scale), (int) (windowRect.right * scale), (int) (windowRect.top * scale));
        collectedMaskedRects.add(statusBarRect);
        synchronized (maskRects) {
            for (Rect r : maskRects.values()) {
                // Stored rects are shifted down by the scaled band height. Example: top 100
                // becomes 18 + 11 = 29.
                final Rect scaledRect = new Rect((int) (r.left * scale), (int) (r.top * scale) + statusBarRect.bottom, (int) (r.right * scale), (int) (r.bottom * scale) + statusBarRect.bottom);
                collectedMaskedRects.add(scaledRect);
            }
        }
        // The same list objects are used as locks, so code that edits these lists while capture
        // runs has to lock them too.
        synchronized (maskedViewIds) {
            for (Integer viewId : maskedViewIds) {
                try {
                    View view = activity.findViewById(viewId);
                    // Ids are looked up in the current activity only. A missing or non-VISIBLE
                    // view adds nothing.
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        int left = location[0];
                        int top = location[1];
                        int viewWidth = view.getWidth();
                        int viewHeight = view.getHeight();
                        int right = left + viewWidth;
                        int bottom = top + viewHeight;
                        // A rect is kept only when it has a nonzero size and, on each axis, at
                        // least one edge at or past zero. This drops views lying wholly above or
                        // left of the screen. Example: location (40, 500) and 300×120 at 0.182
                        // give (7, 90, 61, 112).
                        if (viewWidth != 0 && viewHeight != 0
                                && (top >= 0 || bottom >= 0)
                                && (left >= 0 || right >= 0)
                                && bottom >= top
                                && right >= left) {
                            Rect m = new Rect((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
                            collectedMaskedRects.add(m);
                        }
                    }
                } catch (Exception e) {
                    // A failure for one id is printed and skipped, and the remaining ids are still
                    // masked.
                    e.printStackTrace();
                }
            }
        }
        synchronized (maskedViews) {
            for (View view : maskedViews) {
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    int[] location = new int[2];
                    // getLocationOnScreen gives screen coordinates, so unlike maskRects no band
                    // offset is added.
                    view.getLocationOnScreen(location);
                    int left = location[0];
                    int top = location[1];
                    int viewWidth = view.getWidth();
                    int viewHeight = view.getHeight();
                    int right = left + viewWidth;
                    int bottom = top + viewHeight;
                    if (viewWidth != 0 && viewHeight != 0
                            && (top >= 0 || bottom >= 0)
                            && (left >= 0 || right >= 0)
                            && bottom >= top
                            && right >= left) {
                        Rect m = new Rect((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
                        collectedMaskedRects.add(m);
                    }
                }
            }
        }
        return collectedMaskedRects;
    }

    /**
     * Paints every mask rectangle opaque black over the frame. A non-null activity always
     * contributes the band rect, so the canvas is drawn on at least once.
     */
    private void drawMasksIntoBitmap(final Activity currentActivity, Bitmap bitmap, float scale) {
        Collection<Rect> maskRects = getMasksRects(currentActivity, scale);
        if (maskRects.isEmpty() == false) {
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);
            p.setColor(Color.BLACK);
            for (Rect r : maskRects) {
                canvas.drawRect(r, p);
            }
        }
    }

}
