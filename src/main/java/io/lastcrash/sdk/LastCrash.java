/*
 * Process-wide singleton behind a crash, video and session-event SDK, where every public static
 * entry point forwards to one shared instance. configure checks the key and the debuggable flag,
 * starts ACRA tagged with session and device ids, then starts a background thread. That thread
 * fetches a configuration of NUL-separated fields, using an ETag to reuse an AES-encrypted cached
 * copy, and retries every minute until a full configuration parses. Once parsed, setup runs on the
 * main thread: it uploads pending crashes, watches connectivity, builds the CaptureManager, starts
 * the ANR watchdog once the app has also reported itself initialized, and starts an event loop on
 * a dedicated HandlerThread that batches events to LastCrashUpload. Process lifecycle callbacks
 * track foreground time and write events to disk on stop, and OkHttp call results feed network
 * counters that are summarized into stats events on background or termination.
 */
package io.lastcrash.sdk;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.Request;
import okhttp3.Response;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;

/**
 * Acts as CaptureManager's listener, turning pause, unpause and low memory into events. It
 * observes process start and stop through the lifecycle library. As ANRWatchDog listener it
 * reports freezes through ACRA, and as interceptor it decides how long to keep waiting before a
 * freeze counts.
 */
public class LastCrash implements CaptureManagerListener, LifecycleObserver, ANRWatchDog.ANRListener, ANRWatchDog.ANRInterceptor {
    protected static final String TAG = "LastCrash";
    /**
     * Instance field, sent in the SDK version header of each configuration request.
     */
    public final String VERSION = "2.0.0";

    /**
     * Default configuration endpoint; getConfiguration reads the system property
     * "lastcrash.configuration.url" on every attempt and uses it instead when set.
     */
    protected static final String LASTCRASH_CONFIGURATION_URL = "https://api.lastcrash.io/api/b";

    /**
     * Request headers that getConfiguration attaches to each configuration fetch; the screen width
     * and height headers carry density-independent pixels, not raw pixels.
     */
    protected static final String LASTCRASH_API_HEADER_NAME = "X-Api-Key";
    protected static final String LASTCRASH_SESSION_UUID_HEADER_NAME = "X-Session-UUID";
    protected static final String LASTCRASH_DEVICE_HEADER_NAME = "X-Device-UUID";
    protected static final String LASTCRASH_DEVICE_NAME_HEADER = "X-Device-Name";
    protected static final String LASTCRASH_DEVICE_MODEL_HEADER = "X-Device-Model";
    protected static final String LASTCRASH_DEVICE_OS_HEADER = "X-Device-OS";
    protected static final String LASTCRASH_DEVICE_OS_NAME_HEADER = "X-Device-OS-Name";
    protected static final String LASTCRASH_DEVICE_OS_VERSION_HEADER = "X-Device-OS-Version";
    protected static final String LASTCRASH_DEVICE_WIDTH_HEADER = "X-Device-Screen-Width";
    protected static final String LASTCRASH_DEVICE_HEIGHT_HEADER = "X-Device-Screen-Height";
    protected static final String LASTCRASH_DEVICE_SCALE_HEADER = "X-Device-Screen-Scale";
    protected static final String LASTCRASH_DEVICE_LOCALE_HEADER = "X-Device-Locale";
    protected static final String LASTCRASH_APP_ID_HEADER = "X-App-ID";
    protected static final String LASTCRASH_APP_VERSION_HEADER = "X-App-Version";
    protected static final String LASTCRASH_APP_BUILD_HEADER = "X-App-Build";
    protected static final String LASTCRASH_SDK_VERSION_HEADER = "X-SDK-Version";
    /**
     * Name of the private SharedPreferences file holding the persisted device uuid and the ETag of
     * the cached configuration.
     */
    protected static final String LASTCRASH_SHARED_KEY = "LASTCRASH";
    protected static final String LASTCRASH_EVENTS_FILENAME = ".lsevents";
    /**
     * Preference key for the ETag of the cached configuration; it also serves as the IV source for
     * that file's encryption, so file and key must match.
     */
    protected static final String LASTCRASH_PREFS_CONFIGURATION_ETAG = "lastcrashEtag";
    /**
     * File in the app cache directory holding the AES-encrypted body of the last configuration
     * that came with an ETag.
     */
    protected static final String LASTCRASH_CONFIGURATION_FILENAME = ".lsconfiguration";

    // singleton instance
    private static LastCrash _instance = null;

    // object settings
    private String apiKey = null;
    /**
     * Guards the first assignment of apiKey so that, with concurrent configure calls, only one
     * sets up ACRA and starts a configuration thread.
     */
    private Object apiKeyLock;
    /**
     * Serializes the check-and-start in tryStartWatchdog so at most one ANRWatchDog is created.
     */
    private Object watchDogLock;
    /**
     * Serializes disk writes of the event list, which come from the event thread on background and
     * from the caller's thread on forced termination.
     */
    private Object writeEventsLock;
    /**
     * Random lowercase id created once per process; it names the video cache directory, ends the
     * crash URL and is attached to every ACRA report.
     */
    private String uuid = null; // unique session uuid
    /**
     * Read from preferences or generated once and stored, so it survives restarts; its bytes also
     * key the cached configuration's encryption.
     */
    private String device_uuid = null; // unique device uuid

    private boolean enabled = false; // crash reporting enabled (passed from dashboard config)
    private boolean videoEnabled = false; // video recording enabled (passed from dashboard config)
    private String createCrashUrl = null; // endpoint where crashes are sent (passed from dashboard config)
    private int frameInterval; // frame interval in milliseconds (passed from dashboard config)
    private int frames; // number of frames kept for the video (passed from dashboard config)
    private int anrTimeout; // crash timeout in ms (passed from dashboard config)
    private boolean eventsEnabled = false; // events enabled (passed from dashboard config)
    private String createEventsUrl = null; // url to send events to (passed from dashboard config)
    private int eventsInterval = 60000; // interval to send events (passed from dashboard config)
    private boolean accessibilityEnabled = false; // track accessibility events (passed from dashboard config)
    /**
     * Field 10 of the configuration; the watchdog starts only when this, configured and
     * applicationInitialized are all true.
     */
    private boolean anrEnabled = false;
    /**
     * Set once, on the main thread, by setApplicationInitializedAndStartWatchdog; later calls do
     * nothing.
     */
    private boolean applicationInitialized = false;
    /**
     * Becomes true only when a configuration with at least 19 fields is parsed, which ends the
     * fetch retry loop and lets onAppForegrounded start the termination service.
     */
    private boolean configured = false;

    private CaptureManager captureManager = null; // video capture manager
    /**
     * Background thread that fetches the configuration; it loops until configured is true.
     */
    private Thread configurationThread = null;
    private Application application = null;
    /**
     * Set only below Lollipop, where connections are wrapped in Tls12SocketFactory; stays null
     * elsewhere or if creating the context failed.
     */
    private SSLContext sslContext = null;
    /**
     * When set, setup hands pending crashes to this listener instead of uploading them itself.
     */
    private LastCrashReportSenderListener crashReportSenderListener = null;

    /**
     * Shared event buffer: fireEvent appends from the event thread, while fireEventImmediate
     * appends from whichever thread calls it, and LastCrashUpload receives the same list to send
     * or write.
     */
    private List<LastCrashEvent> events = Collections.synchronizedList(new ArrayList<LastCrashEvent>());
    private Handler eventHandler = null;
    private HandlerThread eventHandlerThread = null;
    /**
     * Last state reported for each accessibility feedback type name, true once reported as enabled
     * and false once reported as disabled.
     */
    private Map<String, Boolean> accessibilityState = new HashMap<>();

    /**
     * Running total of dropped frames already sent in dropped_frames events; droppedFrames holds
     * those counted since the last such event.
     */
    private int reportedDroppedFrames = 0;
    private int droppedFrames = 0;
    /**
     * Milliseconds of foreground time from finished foreground spells; durationCursor is the start
     * of the current spell, or 0 while in the background.
     */
    private long duration = 0;
    private long durationCursor = 0;
    /**
     * Null until the watchdog first starts; being non-null keeps tryStartWatchdog from starting a
     * second one.
     */
    private ANRWatchDog anrWatchDog = null;
    private boolean foreground = true;
    /**
     * Video scale from configuration field 11, raised to 1.0 whenever masking is enabled.
     */
    private float videoSize = 1.0f;
    private int videoQuality = 2;
    private boolean terminating = false;
    /**
     * Watchdog polling interval in milliseconds from configuration field 14, also the step by
     * which intercept postpones a report.
     */
    private int freezeInterval = 1000;
    /**
     * Whether ACRA stays enabled after forceTermination; from configuration field 15.
     */
    private boolean captureCrashesOnTerminate = false;
    /**
     * Passed to every LastCrashUpload.sendEvents call; from configuration field 13.
     */
    private int maximumEventReportInterval = 0;

    /**
     * Configuration field 16; while false, logNetworkEvent and generateNetworkEvents return at
     * once.
     */
    private boolean networking = false;
    /**
     * Gate for network_error events: failures seen while the device is marked offline update
     * counters but fire no error event.
     */
    private boolean networkIsReachable = true;
    /**
     * Process-wide totals since start; they are never reset, so each network_stats event reports
     * cumulative values.
     */
    private long networkRequestCount = 0;
    private long networkResponseTime = 0;
    private long networkRequestBytes = 0;
    private long networkResponseBytes = 0;
    private long networkErrors = 0;
    /**
     * Value of networkErrors when the event loop last compared it; a change forces the next send.
     */
    private long lastNetworkErrorsCount = 0;
    /**
     * Request count at the last network_stats event, so a summary is skipped when nothing new
     * happened.
     */
    private long lastNetworkRequestsCount = 0;
    /**
     * Per-host counterparts of the totals, keyed by the request URL host; logNetworkEvent updates
     * all five together.
     */
    private Map<String, Long> networkRequestCountByHostname;
    private Map<String, Long> networkResponseTimeByHostname;
    private Map<String, Long> networkRequestBytesByHostname;
    private Map<String, Long> networkResponseBytesByHostname;
    private Map<String, Long> networkErrorsByHostname;
    
    /**
     * Configuration field 17; when true, processConfiguration forces videoSize up to 1.0.
     */
    private boolean maskingEnabled;
    protected boolean maskingLocalizationEnabled;

    /**
     * Mask collections passed by reference to CaptureManager when it is built, so masks added
     * before or after setup apply to the capture; each is locked on itself for every change made
     * here.
     */
    private ArrayList<View> maskedViews = new ArrayList<View>();
    private ArrayList<Integer> maskedViewIds = new ArrayList<Integer>();
    private Map<String,Rect> maskRects = new HashMap<>();
    
    /**
     * Set only on API 23 and up with both network permissions; while null, handleNetworkChange
     * ignores callbacks.
     */
    private ConnectivityManager connectivityManager = null;

    /**
     * INTERNAL
     * creates a singleton instance of LastCrash
     * @return instance of LastCrash
     */
    static synchronized LastCrash sharedInstance() {
        // Lazy creation inside a static synchronized method, so concurrent first calls still share
        // one instance.
        if (_instance == null) {
            _instance = new LastCrash();
        }

        return _instance;
    }

    /**
     * configures the framework in release. if the framework detects that the application is running in debug mode it will not configure itself.
     * @param apiKey API Key
     * @param activity Activity for your application
     */
    public static void configure(String apiKey, Activity activity) {
        // Passing false means debuggable builds are left unconfigured.
        LastCrash.configure(apiKey, activity, false);
    }

    /**
     * configures the LastCrash framework in release or debug mode
     * @param apiKey API Key
     * @param activity Activity for your application
     * @param workInDebugMode whether to start the framework in debug mode
     */
    public static void configure(String apiKey, Activity activity, boolean workInDebugMode) {
        // Bad arguments are logged and ignored; nothing is thrown to the app, and the same checks
        // run again in setApiKeyAndActivity.
        if (apiKey == null) {
            Log.e("LASTCRASH","API key is null");
            return;
        }

        if (apiKey.isEmpty()) {
            Log.e("LASTCRASH","API key is blank");
            return;
        }

        if (activity == null) {
            Log.e("LASTCRASH","Activity cannot be null");
            return;
        }

        // FLAG_DEBUGGABLE is set for debuggable builds; masking it out of the flags gives a
        // nonzero value exactly in that case.
        boolean isDebuggable =  0 != ( activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE );
        // Release builds are always configured; debuggable builds only when workInDebugMode is
        // true.
        if (workInDebugMode || !isDebuggable) {
            LastCrash.sharedInstance().setApiKeyAndActivity(apiKey, activity);
        }
    }

    /**
     * Can be set at any time; setup reads it only when it finds pending crashes after the
     * configuration arrives.
     */
    public static void setCrashReportSenderListener(LastCrashReportSenderListener listener) {
        LastCrash.sharedInstance().crashReportSenderListener = listener;
    }

    /**
     * pauses video capture of the application
     */
    public static void pause() {
        // No effect until setup has created a CaptureManager, which needs video enabled in the
        // configuration.
        LastCrash.sharedInstance().pauseVideo();
    }

    /**
     * resumes video capture of the application
     */
    public static void unpause() {
        LastCrash.sharedInstance().unpauseVideo();
    }

    /**
     * attempts to manually send crashes to LastCrash dashboard
     */
    public static void sendCrashes() {
        // Does nothing before configure has stored the application.
        if (LastCrash.sharedInstance().application != null) {
            Context context = LastCrash.sharedInstance().application.getApplicationContext();
            LastCrashUpload.uploadCrashes(context);
        }
    }

    /**
     * deletes unsent crashes
     */
    public static void removeCrashes() {
        if (LastCrash.sharedInstance().application != null) {
            Context context = LastCrash.sharedInstance().application.getApplicationContext();
            LastCrashUpload.deleteCrashes(context);
        }
    }

    /**
     * fires a custom event with a specified value
     * @param name the name of the event
     * @param value the value of the event
     */
    public static void event(String name, String value) {
        if (name == null) return;
        if (name.isEmpty()) return;

        // Custom events get an "x_" prefix, so event("login", "ok") becomes x_login with value ok;
        // fireEvent still drops it when events are disabled.
        String eventName = "x_" + name;
        LastCrash.sharedInstance().fireEvent(eventName, value);
    }

    /**
     * fires a custom event
     * @param name the name of the event
     */
    public static void event(String name) {
        if (name == null) return;
        if (name.isEmpty()) return;

        // The one-argument form is the same event with a null value.
        LastCrash.event(name, null);
    }

    /**
     * sets the application initialized property. ANR service starts after initialization has completed.
     */
    public static void applicationInitialized() {
        // The flag is set on the main thread through a posted runnable, not on the caller's
        // thread.
        LastCrash.sharedInstance().setApplicationInitialized();
    }

    /**
     * records the termination of the app and generates an event
     */
    public static void applicationForceTermination() {
        // Runs directly on the caller's thread, since termination may not leave time for a posted
        // task.
        LastCrash.sharedInstance().forceTermination();
    }

    /**
     * logs network error events. requires OkHTTP.
     * @param request okhttp3.Request
     * @param response okhttp3.Response
     * @param responseTimeMillis response time in milliseconds
     * @param ioException exception thrown by connection
     */
    public static void networkEvent(@NonNull Request request, @Nullable Response response, long responseTimeMillis, @Nullable IOException ioException) {
        // Ignored unless the configuration enabled networking; safe to call from OkHttp threads
        // because the target method is synchronized.
        LastCrash.sharedInstance().logNetworkEvent(request, response, responseTimeMillis, ioException);
    }

    /**
     * adds an object to mask within a screen recording
     * @param view view object to mask
     */
    public static void addMaskView(View view) {
        // Masks can be added before configuration, because the lists are handed to the
        // CaptureManager when setup creates it.
        LastCrash.sharedInstance().addMaskViewInternal(view);
    }

    /**
     * removes an object to mask from the mask collection
     * @param view
     */
    public static void removeMaskView(View view) {
        LastCrash.sharedInstance().removeMaskViewInternal(view);
    }

    /**
     * removes all objects to mask
     */
    public static void removeAllMaskViews() {
        LastCrash.sharedInstance().removeAllMaskViewsInternal();
    }

    /**
     * adds an id of an object to mask objects with within a screen recording
     * @param viewId android id of the object
     */
    public static void addMaskViewId(int viewId) {
        LastCrash.sharedInstance().addMaskViewIdInternal(viewId);
    }

    /**
     * removes an id of an object to mask from the mask collection
     * @param viewId android id of the object
     */
    public static void removeMaskViewId(int viewId) {
        LastCrash.sharedInstance().removeMaskViewIdInternal(viewId);
    }

    /**
     * removes all ids of objects to mask
     */
    public static void removeMaskViewIds() {
        LastCrash.sharedInstance().removeMaskViewIdsInternal();
    }

    /**
     * adds a Rect to the list of rects to execute masking on in screen recording
     * @param maskId identifier of the rect
     * @param maskRect the rect which holds coordinates where masking needs to be executed
     */
    public static void addMaskRect(String maskId, Rect maskRect) {
        LastCrash.sharedInstance().addMaskRectInternal(maskId, maskRect);
    }

    /**
     * removes a Rect of an object to mask from the mask collection
     * @param maskId identifier of the Rect which has been added as a mask
     */
    public static void removeMaskRect(String maskId) {
        LastCrash.sharedInstance().removeMaskRectInternal(maskId);
    }

    /**
     * removes all rects that have been set for masking from the masking rects collection
     */
    public static void removeAllMaskRects() {
        LastCrash.sharedInstance().removeAllMaskRectsInternal();
    }

    /**
     * initializes the singleton instance
     */
    private LastCrash() {
        // New per process, so each launch counts as a separate session.
        this.uuid = UUID.randomUUID().toString().toLowerCase();
        this.apiKeyLock = new Object();
        this.watchDogLock = new Object();
        this.writeEventsLock = new Object();
        // Foreground time starts counting from creation of the instance, before any lifecycle
        // callback arrives.
        this.durationCursor = System.currentTimeMillis();

        // Event list and counter changes are posted to this single thread, which puts them in
        // order. The network counters, also changed on the app's HTTP threads, and the event
        // list, also changed on the main thread and on termination, are locked as well.
        this.eventHandlerThread = new HandlerThread("EventThread");
        // The thread must be started before getLooper, which waits for its looper to exist.
        this.eventHandlerThread.start();

        this.eventHandler = new Handler(this.eventHandlerThread.getLooper());
        this.networkRequestCountByHostname = new HashMap<>();
        this.networkResponseTimeByHostname = new HashMap<>();
        this.networkRequestBytesByHostname = new HashMap<>();
        this.networkResponseBytesByHostname = new HashMap<>();
        this.networkErrorsByHostname = new HashMap<>();

        // Registering brings this observer up to the process's current lifecycle state, so
        // onAppCreate and onAppForegrounded may run right after this line.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // support TLS on older SDKs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                this.sslContext = SSLContext.getInstance("TLSv1.2");
                this.sslContext.init(null, null, null);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                Log.e(TAG, "Couldn't create TLSv1.2 SSL Context");
            }
        }
    }

    /**
     * configures application id and registers acra to send crash reports
     * @param apiKey API Key from your LastCrash Account
     * @param activity MainActivity for your application
     */
    private void setApiKeyAndActivity(String apiKey, Activity activity) {
        if (apiKey == null) {
            Log.e("LASTCRASH","API key is null");
            return;
        }

        if (apiKey.isEmpty()) {
            Log.e("LASTCRASH","API key is blank");
            return;
        }

        if (activity == null) {
            Log.e("LASTCRASH","Activity cannot be null");
            return;
        }

        // Only the first call with valid arguments takes effect; later calls, even with another
        // key or activity, find apiKey set and do nothing.
        synchronized (this.apiKeyLock) {
            if (this.apiKey == null) {
                this.apiKey = apiKey;
                this.application = activity.getApplication();

                SharedPreferences prefs = this.application.getSharedPreferences(LASTCRASH_SHARED_KEY, Context.MODE_PRIVATE);
                // An empty default means "no stored id yet", which the next branch replaces with a
                // fresh random UUID.
                this.device_uuid = prefs.getString("device_uuid", "");

                if (this.device_uuid.isEmpty()) {
                    this.device_uuid = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("device_uuid", this.device_uuid);
                    // commit writes synchronously, so the id is on disk before it is used as
                    // report data and as encryption key material.
                    editor.commit();
                }

                // ACRA reports in JSON and sends even in dev mode, so debug sessions configured
                // with workInDebugMode still report.
                CoreConfigurationBuilder builder = new CoreConfigurationBuilder().withBuildConfigClass(BuildConfig.class).withReportFormat(StringFormat.JSON);
                ACRA.DEV_LOGGING = false;
                builder.setSendReportsInDevMode(true);
                ACRA.init(this.application, builder);
                // Attached as custom data, so every crash report carries the session and device
                // ids.
                ACRA.getErrorReporter().putCustomData("session_uuid", this.uuid);
                ACRA.getErrorReporter().putCustomData("device_uuid", this.device_uuid);

                // Only starts a thread, so holding apiKeyLock here does not block on the network.
                getConfiguration(activity);
            }
        }
    }

    /**
     * fetches the configuration from https://api.lastcrash.io/api/b and configures the SDK for use
     * @param activity
     */
    private void getConfiguration(Activity activity) {
        // Stays null when the package lookup fails; the app id, version and build headers are then
        // omitted.
        PackageInfo pInfo = null;

        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // invalid package name? nevermind, we won't grab that header
        }

        final PackageInfo finalPInfo = pInfo;

        // get screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixels divided by density gives dp, truncated: 1080 px wide at density 2.625 gives 411,
        // and 2340 px high gives 891.
        final Integer height = (int) (displayMetrics.heightPixels / displayMetrics.density);
        final Integer width = (int) (displayMetrics.widthPixels / displayMetrics.density);
        final Float scale = displayMetrics.density;

        // The cached ETag is sent only when its decrypted body is also readable, so a 304 answer
        // always has a body to use.
        String cachedEtag = getCachedEtag();
        final String cachedConfigurationString = getCachedConfiguration(cachedEtag);

        if (cachedConfigurationString == null) {
            cachedEtag = null;
        }

        final String finalCachedEtag = cachedEtag;

        // Each pass builds a fresh connection with all headers; any failure, including a parse
        // error, is logged and the pass repeats after a minute until configured is true.
        this.configurationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;

                do {
                    try {
                        // Read on every attempt, so the override can change between retries.
                        URL url = new URL(System.getProperty("lastcrash.configuration.url", LASTCRASH_CONFIGURATION_URL));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // Only set below Lollipop, so newer devices use the platform's default
                        // socket factory.
                        if (sslContext != null && connection instanceof HttpsURLConnection) {
                            Tls12SocketFactory sslSocketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());
                            ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
                        }

                        connection.setRequestProperty(LASTCRASH_API_HEADER_NAME, apiKey);
                        connection.setRequestProperty(LASTCRASH_SESSION_UUID_HEADER_NAME, uuid);
                        connection.setRequestProperty(LASTCRASH_SDK_VERSION_HEADER, VERSION);
                        connection.setRequestProperty(LASTCRASH_DEVICE_LOCALE_HEADER, Locale.getDefault().toString());
                        connection.setRequestProperty(LASTCRASH_DEVICE_HEADER_NAME, device_uuid);

                        if (null != finalPInfo) {
                            connection.setRequestProperty(LASTCRASH_APP_ID_HEADER, finalPInfo.packageName);
                            connection.setRequestProperty(LASTCRASH_APP_VERSION_HEADER, finalPInfo.versionName);
                            connection.setRequestProperty(LASTCRASH_APP_BUILD_HEADER, finalPInfo.versionCode + "");
                        }

                        String manufacturer = Build.MANUFACTURER;

                        if (manufacturer != null && !manufacturer.isEmpty()) {
                            connection.setRequestProperty(LASTCRASH_DEVICE_NAME_HEADER, manufacturer);
                        }

                        String model = Build.MODEL;

                        if (model != null && !model.isEmpty()) {
                            connection.setRequestProperty(LASTCRASH_DEVICE_MODEL_HEADER, model);
                        }

                        connection.setRequestProperty(LASTCRASH_DEVICE_OS_HEADER, "Android " + Build.VERSION.RELEASE);
                        connection.setRequestProperty(LASTCRASH_DEVICE_OS_NAME_HEADER, "Android");
                        connection.setRequestProperty(LASTCRASH_DEVICE_OS_VERSION_HEADER, Build.VERSION.RELEASE);

                        connection.setRequestProperty(LASTCRASH_DEVICE_WIDTH_HEADER, width.toString());
                        connection.setRequestProperty(LASTCRASH_DEVICE_HEIGHT_HEADER, height.toString());
                        connection.setRequestProperty(LASTCRASH_DEVICE_SCALE_HEADER, scale.toString());

                        // Conditional request: the server may answer 304, letting the cached body
                        // be used.
                        if (finalCachedEtag != null) {
                            connection.setRequestProperty("If-None-Match", finalCachedEtag);
                        }

                        // Connection attempts give up after 30 seconds, which lands in the catch
                        // below and so in the one-minute retry.
                        connection.setConnectTimeout(30000);
                        connection.connect();

                        int response = connection.getResponseCode();

                        // On 200 the ETag header may be absent; processConfiguration still applies
                        // the body but saveConfiguration then stores nothing.
                        if (response == HttpURLConnection.HTTP_OK) {
                            String etag = connection.getHeaderField("ETag");

                            in = new BufferedInputStream(connection.getInputStream());
                            // readStream joins lines without separators, so the fields must be
                            // NUL-separated rather than line-based.
                            String configurationString = readStream(in);
                            in.close();

                            processConfiguration(configurationString, etag, activity);
                        } else if (response == HttpURLConnection.HTTP_NOT_MODIFIED && cachedConfigurationString != null) {
                            Log.d(TAG, "Using cached configuration");
                            processConfiguration(cachedConfigurationString, finalCachedEtag, activity);
                        } else {
                            Log.e(TAG, "Couldn't read LastCrash configuration.");
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Couldn't read LastCrash configuration: " + t.getMessage());
                    }

                    // A response with fewer than 19 fields leaves configured false, so the loop
                    // keeps fetching once a minute.
                    if (!configured) {
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                } while(!configured);

            }
        });

        this.configurationThread.start();
    }

    /**
     * processes and saves a configuration string that is formatted separated by null byte
     * @param configurationString the result of the getConfiguration function
     * @param etag the etag to set
     * @param activity
     */
    private void processConfiguration(String configurationString, String etag, Activity activity) {
        // Fields are split on the NUL character. Java's split drops trailing empty strings, so a
        // configuration whose last fields are empty yields fewer than 19 values and is ignored.
        String[] values = configurationString.split(String.valueOf((char) 0));
        // Flags are "1" for on (case-insensitive), anything else off. A non-numeric value makes
        // valueOf throw out to the fetch loop, which logs it and retries.
        if (values.length >= 19) {
            this.enabled = values[0].equalsIgnoreCase("1");
            this.createCrashUrl = values[1];
            this.frameInterval = Integer.valueOf(values[2]);
            this.frames = Integer.valueOf(values[3]);
            this.videoEnabled = values[4].equalsIgnoreCase("1");
            this.anrTimeout = Integer.valueOf(values[5]);
            this.eventsEnabled = values[6].equalsIgnoreCase("1");
            this.createEventsUrl = values[7];
            this.eventsInterval = Integer.valueOf(values[8]);
            this.accessibilityEnabled = values[9].equalsIgnoreCase("1");
            this.anrEnabled = values[10].equalsIgnoreCase("1");
            this.videoSize = Float.valueOf(values[11]);
            this.videoQuality = Integer.valueOf(values[12]);
            this.maximumEventReportInterval = Integer.valueOf(values[13]);
            this.freezeInterval = Integer.valueOf(values[14]);
            this.captureCrashesOnTerminate = values[15].equalsIgnoreCase("1");
            this.networking = values[16].equalsIgnoreCase("1");
            this.maskingEnabled = values[17].equalsIgnoreCase("1");
            this.maskingLocalizationEnabled = values[18].equalsIgnoreCase("1");
            
            // Set before saving and before setup is posted, so the fetch loop stops after this
            // pass.
            this.configured = true;
            // Masking forces full-size video, e.g. a configured 0.5 becomes 1.0.
            if (this.maskingEnabled && this.videoSize < 1.0f) {
                this.videoSize = 1.0f;
            }
            
            // Saved only now that the body parsed, so the cache never holds a configuration too
            // short to use.
            saveConfiguration(configurationString, etag);

            // setup runs on the main thread, the same thread as
            // setApplicationInitializedAndStartWatchdog and the lifecycle callbacks.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    setup(activity);
                }
            });
        }
    }

    /**
     * sets up the SDK after the configuration has been fetched
     * @param activity
     */
    private void setup(Activity activity) {
        // check if we have crashes to send
        if (LastCrashUpload.hasCrashes(activity.getApplicationContext())) {
            // With a listener, the app decides when to send pending crashes; without one, they are
            // uploaded at once.
            if (this.crashReportSenderListener != null) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the posted task because the listener can be
                        // replaced or cleared before it runs.
                        if (crashReportSenderListener != null) {
                            crashReportSenderListener.lastCrashReportSenderHandleCrash();
                        }
                    }
                });
            } else {
                LastCrashUpload.uploadCrashes(activity.getApplicationContext());
            }
        }

        // Pending crashes are handled even when reporting is disabled; everything after this needs
        // enabled to be true.
        if (!this.enabled) {
            return;
        }

        // Connectivity watching needs both network permissions; without them networkIsReachable
        // keeps its default true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {

                // Matches internet-capable networks over Wi-Fi, cellular, Ethernet or VPN.
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    .build();

                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        handleNetworkChange(network);
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        handleNetworkChange(network);
                    }

                    @Override
                    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(network, networkCapabilities);
                    }

                    @Override
                    public void onUnavailable() {
                        Log.v(TAG, "Internet unavailable.");
                        fireEvent("network_status", "0");
                        networkIsReachable = false;
                    }
                };

                // The callback is built from Lollipop up but registered only on Marshmallow and
                // later, where getSystemService(Class) exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager = activity.getSystemService(ConnectivityManager.class);
                    connectivityManager.requestNetwork(networkRequest, networkCallback);
                }
            }
        }

        if (this.networking) {
            Log.v(TAG, "Network tracking enabled.");
        }

        // Frames go to a cache subdirectory named after this session's uuid.
        if (this.videoEnabled) {
            File dir = new File(activity.getCacheDir(), this.uuid);
            this.captureManager = new CaptureManager(activity, dir, this.uuid, this.frameInterval, this.frames, this.anrTimeout, this.videoEnabled, this.videoSize, this.videoQuality, maskedViews, maskedViewIds, maskRects, this);
        }

        // Starts only if the app already called applicationInitialized; otherwise
        // setApplicationInitializedAndStartWatchdog starts it later, so the two may come in either
        // order.
        tryStartWatchdog();

        // Android 8 and up refuse to start a service while the app is in the background, as when
        // the configuration arrives on a retry; onAppForegrounded starts it then.
        try {
            activity.getApplication().startService(new Intent(activity.getApplication().getApplicationContext(), ForceTerminationService.class));
        } catch (IllegalStateException e) {
            Log.d(TAG, "Termination service not started in the background.");
        }

        // Snapshot of the active settings, attached to every later crash report.
        ACRA.getErrorReporter().putCustomData("frames", getFrames() + "");
        ACRA.getErrorReporter().putCustomData("frameInterval", getFrameInterval() + "");
        ACRA.getErrorReporter().putCustomData("anrTimeout", getAnrTimeout() + "");
        ACRA.getErrorReporter().putCustomData("eventsInterval", getEventsInterval() + "");
        ACRA.getErrorReporter().putCustomData("videoEnabled", getVideoEnabled().toString());
        ACRA.getErrorReporter().putCustomData("eventsEnabled",getEventsEnabled().toString());
        ACRA.getErrorReporter().putCustomData("accessibilityEnabled", getAccessibilityEnabled().toString());
        ACRA.getErrorReporter().putCustomData("slowSessionsEnabled", getAnrEnabled().toString());

        Log.v(TAG, "LastCrash started.");

        // The event pipeline starts only when the configuration enables events.
        if (this.eventsEnabled) {
            PackageInfo pInfo = null;

            try {
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // invalid package name? nevermind, we won't grab that header
            }

            final PackageInfo finalPackageInfo = pInfo;

            // On the event thread the order is fixed: app_open first, then the accessibility
            // state, then a forced first send, then the periodic loop.
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    initialEvents(finalPackageInfo);
                    accessibilityEvents();
                    // Force is true so the initial events go out without waiting for the report
                    // interval.
                    LastCrashUpload.sendEvents(application.getApplicationContext(), uuid, events, true, maximumEventReportInterval);
                    eventLoop();
                }
            });
        }
    }

    /**
     * Called from the network callbacks; it fires a network_type event and a network_status event
     * and updates networkIsReachable.
     */
    private void handleNetworkChange(@NonNull Network network) {
        if (connectivityManager == null)
            return;

        NetworkCapabilities networkCapabilities = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if (networkCapabilities != null) {
                // Connected means internet-capable, validated and on one of the four requested
                // transports.
                boolean connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));

                int networkType = 0;

                // VPN takes precedence: a VPN over Wi-Fi reports 3. Codes are Wi-Fi 0, cellular 1,
                // Ethernet 2, VPN 3, and 0 when no listed transport matches.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    networkType = 3;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    networkType = 0;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkType = 1;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    networkType = 2;
                }

                fireEvent("network_type", "" + networkType);

                if (connected) {
                    this.networkIsReachable = true;
                    Log.v(TAG, "Connected to internet.");
                    fireEvent("network_status", "1");
                } else {
                    this.networkIsReachable = false;
                    Log.v(TAG, "Disconnected from internet.");
                    fireEvent("network_status", "0");
                }
            } else {
                // No capabilities for the network, as for one that is already gone, counts as
                // disconnected.
                this.networkIsReachable = false;
                Log.v(TAG, "Disconnected from internet.");
                fireEvent("network_status", "0");
            }
        }

    }

    /**
     * fires all the inital events when the app launches
     * @param pInfo
     */
    private void initialEvents(PackageInfo pInfo) {
        // Runs on the event thread, so adding directly to the list keeps it in order with posted
        // events.
        fireEventImmediate("app_open", null);
    }

    /**
     * fires events after the configured interval
     */
    private void eventLoop() {
        // A termination stops the loop by preventing the next run from being scheduled; a run
        // already scheduled still fires.
        if (this.terminating) {
            return;
        }

        // Each run reschedules itself after eventsInterval milliseconds, so the loop lives as long
        // as the event thread.
        this.eventHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The active event carries total foreground milliseconds, and only while in the
                // foreground.
                if (foreground) {
                    fireEventImmediateWithDuration("active");
                }

                // Sends the running total: with 5 already reported and 3 new, the event says 8,
                // reportedDroppedFrames becomes 8 and the pending count returns to 0.
                if (droppedFrames > 0) {
                    int newReportedDroppedFrames = droppedFrames + reportedDroppedFrames;
                    fireEventImmediate("dropped_frames", newReportedDroppedFrames + "");

                    droppedFrames = 0;
                    reportedDroppedFrames = newReportedDroppedFrames;
                }

                boolean force = false;

                // New network errors since the last run force the send, bypassing the report
                // interval.
                if (networkErrors != lastNetworkErrorsCount) {
                    lastNetworkErrorsCount = networkErrors;
                    force = true;
                }

                LastCrashUpload.sendEvents(application.getApplicationContext(), uuid, events, force, maximumEventReportInterval);
                eventLoop();
            }
        }, this.eventsInterval);
    }


    /**
     * reads an InputStream into a string.
     * @param stream
     * @return
     * @throws Exception
     */
    static String readStream(InputStream stream) throws Exception {
        // Decodes as UTF-8 and concatenates lines with no separator, so "a\nb" comes back as "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder fullString = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            fullString.append(line);
        }
        return fullString.toString();
    }

    /**
     * sets applicationInitialized to true
     */
    protected void setApplicationInitialized() {
        // Hops to the main thread so the flag is changed on the same thread as setup, which also
        // calls tryStartWatchdog.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setApplicationInitializedAndStartWatchdog();
            }
        });

    }

    /**
     * sets applicationInitialized to true and tries to start the watchdog
     */
    protected void setApplicationInitializedAndStartWatchdog() {
        // Only the first call fires app_initialized, which is added directly and so is recorded
        // even while events are disabled.
        if (!this.applicationInitialized) {
            this.applicationInitialized = true;
            fireEventImmediate("app_initialized", null);
            tryStartWatchdog();
        }
    }

    /**
     * starts the ANR watchdog once configured and initialized, if the watchdog is enabled and not running yet
     */
    private void tryStartWatchdog() {
        synchronized (this.watchDogLock) {
            // All four conditions must hold: configuration parsed, ANR detection enabled, app
            // initialized and no watchdog yet.
            if (this.configured && this.anrEnabled && this.applicationInitialized && this.anrWatchDog == null) {
                // Polls every freezeInterval ms; intercept and onAppNotResponding receive the
                // results, and a paused debugger does not count as a freeze.
                this.anrWatchDog = new ANRWatchDog(this.freezeInterval)
                        .setANRInterceptor(this)
                        .setANRListener(this)
                        .setIgnoreDebugger(true);

                this.anrWatchDog.start();
                // Records that freeze detection started; dropped when events are disabled.
                fireEvent("anr");
                Log.d(TAG, "Starting ANR watchdog");
            }
        }
    }

    CaptureManager getCaptureManager() {
        return captureManager;
    }

    String getCreateCrashUrl() {
        // The session uuid is appended as a path segment, giving createCrashUrl + "/" + uuid.
        return createCrashUrl + "/" + uuid;
    }

    String getCreateEventsUrl() { return createEventsUrl; }

    String getApiKey() {
        return apiKey;
    }

    String getDeviceUUID() { return device_uuid; }

    /**
     * Boxed returns let setup convert the settings to strings for ACRA custom data.
     */
    Integer getFrames() {
        return frames;
    }

    Integer getFrameInterval() {
        return frameInterval;
    }

    Integer getAnrTimeout() {
        return anrTimeout;
    }

    Integer getEventsInterval() {
        return eventsInterval;
    }

    Boolean getVideoEnabled() {
        return videoEnabled;
    }

    Boolean getEventsEnabled() {
        return eventsEnabled;
    }

    Boolean getAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    Boolean getAnrEnabled() {
        return anrEnabled;
    }

    String getUuid() {
        return uuid;
    }

    /**
     * Does nothing until setup has created a CaptureManager.
     */
    private void pauseVideo() {
        if (this.captureManager != null) {
            this.captureManager.pause();
        }
    }

    private void unpauseVideo() {
        if (this.captureManager != null) {
            this.captureManager.unpause();
        }
    }

    private void fireEvent(String name) {
        fireEvent(name, null);
    }

    /**
     * The time is taken on the caller's thread, but the add is posted to the event thread, so
     * events join the list in posting order; disabled events and empty or null names are dropped.
     */
    private void fireEvent(String name, String value) {
        if (!this.eventsEnabled) return;
        if (name == null) return;
        if (name.isEmpty()) return;

        final LastCrashEvent event = new LastCrashEvent();
        event.name = name;
        event.value = value;
        event.time = System.currentTimeMillis();

        this.eventHandler.post(new Runnable() {
            @Override
            public void run() {
                events.add(event);
            }
        });
    }

    /**
     * Adds on the caller's thread and skips the eventsEnabled check, so its callers record events
     * even when events are disabled.
     */
    private void fireEventImmediate(String name, String value) {
        final LastCrashEvent event = new LastCrashEvent();
        event.name = name;
        event.value = value;
        event.time = System.currentTimeMillis();

        events.add(event);
    }

    /**
     * Value is duration plus the current spell: with 30000 ms banked and a cursor set 12000 ms ago
     * it reports 42000; in the background the cursor is 0 and the banked value alone is reported.
     */
    private void fireEventImmediateWithDuration(String name) {
        long value = this.duration;

        if (this.durationCursor > 0) {
            long diff = System.currentTimeMillis() - this.durationCursor;
            value += diff;
        }

        final LastCrashEvent event = new LastCrashEvent();
        event.name = name;
        event.value = value + "";
        event.time = System.currentTimeMillis();

        events.add(event);
    }

    /**
     * The state map records what was reported, so the change listener only reports feedback types
     * not yet seen as enabled, and those seen as enabled that are no longer.
     */
    private void accessibilityEventEnabled(String name) {
        // The event name is the lowercased type, e.g. FEEDBACK_SPOKEN gives
        // accessibility_feedback_spoken.
        String eventName = "accessibility_" + name.toLowerCase(Locale.ROOT);
        fireEvent(eventName, "1");
        this.accessibilityState.put(name, true);
    }

    private void accessibilityEventDisabled(String name) {
        String eventName = "accessibility_" + name.toLowerCase(Locale.ROOT);
        fireEvent(eventName, "0");
        this.accessibilityState.put(name, false);
    }

    /**
     * Initial scan on the event thread; each enabled service contributes an event for every
     * feedback bit it has, with no check against accessibilityState.
     */
    private void accessibilityEvents() {
        if (!this.accessibilityEnabled) return;
        AccessibilityManager am = (AccessibilityManager) this.application.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // -1 sets every feedback bit, so services of all feedback types are returned.
        List<AccessibilityServiceInfo> enabledServices = am.getEnabledAccessibilityServiceList(-1);

        for (AccessibilityServiceInfo service : enabledServices) {
            if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_GENERIC) == AccessibilityServiceInfo.FEEDBACK_GENERIC) {
                accessibilityEventEnabled("FEEDBACK_GENERIC");
            }

            if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_BRAILLE) == AccessibilityServiceInfo.FEEDBACK_BRAILLE) {
                accessibilityEventEnabled("FEEDBACK_BRAILLE");
            }

            if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_HAPTIC) == AccessibilityServiceInfo.FEEDBACK_HAPTIC) {
                accessibilityEventEnabled("FEEDBACK_HAPTIC");
            }

            if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_AUDIBLE) == AccessibilityServiceInfo.FEEDBACK_AUDIBLE) {
                accessibilityEventEnabled("FEEDBACK_AUDIBLE");
            }

            if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_VISUAL) == AccessibilityServiceInfo.FEEDBACK_VISUAL) {
                accessibilityEventEnabled("FEEDBACK_VISUAL");
            }

            if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_SPOKEN) == AccessibilityServiceInfo.FEEDBACK_SPOKEN) {
                accessibilityEventEnabled("FEEDBACK_SPOKEN");
            }
        }

        // Change listening needs API 33; older devices report the accessibility state only once at
        // start.
        if (Build.VERSION.SDK_INT >= 33) {
            am.addAccessibilityServicesStateChangeListener(new AccessibilityManager.AccessibilityServicesStateChangeListener() {
                @Override
                public void onAccessibilityServicesStateChanged(@NonNull AccessibilityManager manager) {
                    List<AccessibilityServiceInfo> enabledServices = manager.getEnabledAccessibilityServiceList(-1);

                    for (AccessibilityServiceInfo service : enabledServices) {
                        if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_GENERIC) == AccessibilityServiceInfo.FEEDBACK_GENERIC && (accessibilityState.get("FEEDBACK_GENERIC") == null || accessibilityState.get("FEEDBACK_GENERIC") == false)) {
                            accessibilityEventEnabled("FEEDBACK_GENERIC");
                        }

                        if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_BRAILLE) == AccessibilityServiceInfo.FEEDBACK_BRAILLE && (accessibilityState.get("FEEDBACK_BRAILLE") == null || accessibilityState.get("FEEDBACK_BRAILLE") == false)) {
                            accessibilityEventEnabled("FEEDBACK_BRAILLE");
                        }

                        if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_HAPTIC) == AccessibilityServiceInfo.FEEDBACK_HAPTIC && (accessibilityState.get("FEEDBACK_HAPTIC") == null || accessibilityState.get("FEEDBACK_HAPTIC") == false)) {
                            accessibilityEventEnabled("FEEDBACK_HAPTIC");
                        }

                        if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_AUDIBLE) == AccessibilityServiceInfo.FEEDBACK_AUDIBLE && (accessibilityState.get("FEEDBACK_AUDIBLE") == null || accessibilityState.get("FEEDBACK_AUDIBLE") == false)) {
                            accessibilityEventEnabled("FEEDBACK_AUDIBLE");
                        }

                        if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_VISUAL) == AccessibilityServiceInfo.FEEDBACK_VISUAL && (accessibilityState.get("FEEDBACK_VISUAL") == null || accessibilityState.get("FEEDBACK_VISUAL") == false)) {
                            accessibilityEventEnabled("FEEDBACK_VISUAL");
                        }

                        if ((service.feedbackType & AccessibilityServiceInfo.FEEDBACK_SPOKEN) == AccessibilityServiceInfo.FEEDBACK_SPOKEN && (accessibilityState.get("FEEDBACK_SPOKEN") == null || accessibilityState.get("FEEDBACK_SPOKEN") == false)) {
                            accessibilityEventEnabled("FEEDBACK_SPOKEN");
                        }
                    }

                    // A type reported as enabled that no enabled service has any more is reported
                    // as disabled.
                    String enabledTypes = "";
                    for (AccessibilityServiceInfo service : enabledServices) {
                        // Builds one string from the feedback type names of all enabled services;
                        // contains() then checks each remembered type against it.
                        enabledTypes += AccessibilityServiceInfo.feedbackTypeToString(service.feedbackType);
                    }
                    // Iterates over a copy so the puts made while reporting do not touch the map
                    // being iterated.
                    for (Map.Entry<String, Boolean> state : new HashMap<>(accessibilityState).entrySet()) {
                        if (state.getValue() && !enabledTypes.contains(state.getKey())) {
                            accessibilityEventDisabled(state.getKey());
                        }
                    }
                }
            });
        }
    }

    /**
     * Nothing is written while the list is empty or before configure has stored the application.
     */
    private void writeEvents() {
        if (this.events.isEmpty()) {
            return;
        }

        if (this.application == null) {
            return;
        }

        synchronized (this.writeEventsLock) {
            LastCrashUpload.writeEvents(this.uuid, this.events, this.application);
        }
    }

    /**
     * Called by the lifecycle library when the process as a whole goes to the background.
     */
    @SuppressWarnings({"unused"})
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    protected void onAppBackgrounded() {
        // On the event thread, so the duration fields change in order with the event loop that
        // reads them.
        this.eventHandler.post(new Runnable() {
            @Override
            public void run() {
                foreground = false;
                // Banks the finished spell: a cursor set 20000 ms ago adds 20000 to duration, and
                // a cursor of 0 marks the background.
                long diff = System.currentTimeMillis() - durationCursor;
                duration += diff;
                durationCursor = 0;

                // Network summary first, then app_inactive, then everything is written to disk in
                // case the process is killed while in the background.
                generateNetworkEvents();
                fireEventImmediateWithDuration("app_inactive");
                writeEvents();
            }
        });
    }

    @SuppressWarnings({"unused"})
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onAppForegrounded() {
        // Like setup, only when reporting is enabled.
        if (this.configured && this.enabled) {
            // Restarts the termination service on return to the foreground, covering the case
            // where setup could not start it in the background.
            this.application.startService(new Intent(this.application, ForceTerminationService.class));
        }
        this.eventHandler.post(new Runnable() {
            @Override
            public void run() {
                foreground = true;
                // Starts a new foreground spell; app_active then reports the banked total.
                durationCursor = System.currentTimeMillis();
                fireEventImmediateWithDuration("app_active");
            }
        });
    }

    @SuppressWarnings({"unused"})
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    protected void onAppCreate() {
        // Resets the foreground clock and sends pending events without forcing; before configure
        // has stored the application only the clock is reset.
        this.eventHandler.post(new Runnable() {
            @Override
            public void run() {
                foreground = true;
                durationCursor = System.currentTimeMillis();

                if (application != null) {
                    LastCrashUpload.sendEvents(application.getApplicationContext(), uuid, events, false, maximumEventReportInterval);
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread: marks termination so the event loop stops
     * rescheduling, stops counting foreground time, and turns ACRA off unless configured to keep
     * capturing.
     */
    void forceTermination() {
        this.terminating = true;
        this.foreground = false;
        ACRA.getErrorReporter().setEnabled(this.captureCrashesOnTerminate);
        // Summary and final event are added directly, then written to disk, without waiting for
        // the event thread.
        generateNetworkEvents();
        fireEventImmediateWithDuration("app_terminate");
        writeEvents();
    }

    @Override
    public void captureManagerPause() {
        // The CaptureManager callbacks become events, dropped while events are disabled.
        fireEvent("pause");
    }

    @Override
    public void captureManagerUnpause() {
        fireEvent("unpause");
    }

    @Override
    public void captureManagerApplicationLowMemory() {
        fireEvent("app_low_memory");
    }

    /**
     * The timestamp is taken on the watchdog thread, the count changes on the event thread; ACRA
     * data shows the running total, e.g. 8 reported plus 2 pending gives 10.
     */
    protected void dropFrame() {
        final long now = System.currentTimeMillis();

        this.eventHandler.post(new Runnable() {
            @Override
            public void run() {
                droppedFrames++;
                int newReportedDroppedFrames = droppedFrames + reportedDroppedFrames;

                ACRA.getErrorReporter().putCustomData("droppedFrames", newReportedDroppedFrames + "");
                ACRA.getErrorReporter().putCustomData("lastDroppedFrame", now + "");
            }
        });
    }

    /**
     * Called by ANRWatchDog when intercept lets a freeze be reported.
     */
    @Override
    public void onAppNotResponding(@NonNull ANRError error) {
        Log.e("ANR-LastCrash", "Detected Application Not Responding!");

        // mark this report as an anr
        ACRA.getErrorReporter().putCustomData("anr", "true");

        // report the anr through acra
        ACRA.getErrorReporter().handleException(error, false);

        // handleException with false sends the report without ending the application.
        Log.i("ANR-LastCrash", "Error was successfully serialized");
    }

    /**
     * ANRWatchDog calls this with the freeze length so far and waits the returned milliseconds
     * before checking again; zero or less lets the freeze be reported. In the background it always
     * waits another freezeInterval, so no report is made there.
     */
    @Override
    public long intercept(long duration) {
        if (!this.foreground) {
            return this.freezeInterval;
        }

        // Example with anrTimeout 5000 and freezeInterval 1000: at 1000 ms, 4000 is left, so a
        // frame counts as dropped and it waits 1000; at 4500 ms it waits the last 500; at 5000 ms
        // it returns 0 and the freeze is reported.
        long ret = this.anrTimeout - duration;

        if (ret >= this.freezeInterval) {
            this.dropFrame();
            return this.freezeInterval;
        }

        return ret;
    }

    /**
     * Synchronized on the instance, the same monitor as generateNetworkEvents, so summaries never
     * see half-updated counters from OkHttp threads.
     */
    synchronized void logNetworkEvent(@NonNull Request request, @Nullable Response response, long responseTimeMillis, @Nullable IOException ioException) {
        if (!this.networking) {
            return;
        }

        String hostname = request.url().host();
        // Each per-host value starts from 0 for a host not yet seen.
        Long hostnameRequestCount = this.networkRequestCountByHostname.get(hostname);
        if (hostnameRequestCount == null) {
            hostnameRequestCount = 0L;
        }

        Long hostnameResponseTime = this.networkResponseTimeByHostname.get(hostname);
        if (hostnameResponseTime == null) {
            hostnameResponseTime = 0L;
        }

        Long hostnameRequestBytes = this.networkRequestBytesByHostname.get(hostname);
        if (hostnameRequestBytes == null) {
            hostnameRequestBytes = 0L;
        }

        Long hostnameResponseBytes = this.networkResponseBytesByHostname.get(hostname);
        if (hostnameResponseBytes == null) {
            hostnameResponseBytes = 0L;
        }

        Long hostnameErrors = this.networkErrorsByHostname.get(hostname);
        if (hostnameErrors == null) {
            hostnameErrors = 0L;
        }

        // Every call counts as a request, including ones that failed with an exception.
        this.networkRequestCount++;
        hostnameRequestCount++;

        try {
            // A null response or body throws and is swallowed, adding 0 bytes. An unknown length
            // (-1) is measured by reading a copy of the whole body, which the app still reads.
            long length = response.body().contentLength();
            if (length < 0) {
                // unknown content length, read the body to measure it
                length = response.peekBody(Long.MAX_VALUE).bytes().length;
            }

            this.networkResponseBytes += length;
            hostnameResponseBytes += length;
        } catch (Exception ignored) {
        }

        try {
            // A request without a body throws and is swallowed, and an unknown length counts as 0,
            // so e.g. a GET adds no request bytes.
            long length = request.body().contentLength();
            if (length < 0) {
                length = 0;
            }
            this.networkRequestBytes += length;
            hostnameRequestBytes += length;
        } catch (Exception ignored) {
        }

        // Response times are summed here and divided by the request count only when stats are
        // generated.
        this.networkResponseTime += responseTimeMillis;
        hostnameResponseTime += responseTimeMillis;

        // An error is an exception or a status of 500 and up, 405 or 409, counted only while the
        // device is marked reachable; a 404 or 401 is not an error.
        if (this.networkIsReachable && (ioException != null || (response != null && (response.code() >= 500 || response.code() == 405 || response.code() == 409)))) {
            int responseCode = 0;
            if (response != null) {
                responseCode = response.code();
            }

            String errorString = "0";
            if (ioException != null) {
                errorString = ioException.getClass().getName();
            }

            // Format is exception class or "0", status or 0, time, full URL, e.g. "0,503,120,"
            // followed by the URL for a server error with no exception.
            String value = errorString + "," + responseCode + "," + responseTimeMillis + "," + request.url().toString();

            fireEvent("network_error", value);

            // The global error count changes on the event thread, in order with the event loop
            // that compares it with lastNetworkErrorsCount.
            this.eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    networkErrors++;
                }
            });

            hostnameErrors++;
        }

        // Boxed values are written back for every host on each call, whether or not anything
        // changed.
        this.networkRequestCountByHostname.put(hostname, hostnameRequestCount);
        this.networkResponseTimeByHostname.put(hostname, hostnameResponseTime);
        this.networkRequestBytesByHostname.put(hostname, hostnameRequestBytes);
        this.networkResponseBytesByHostname.put(hostname, hostnameResponseBytes);
        this.networkErrorsByHostname.put(hostname, hostnameErrors);
    }

    /**
     * Runs on background and on termination; it produces one network_stats event plus one
     * network_stats_hostname event per host seen.
     */
    private synchronized void generateNetworkEvents() {
        if (!this.networking) {
            return;
        }

        // Skips when no request arrived since the last summary, which avoids repeating identical
        // cumulative stats.
        if (this.networkRequestCount == lastNetworkRequestsCount) {
            return;
        }

        if (this.networkRequestCount > 0) {
            lastNetworkRequestsCount = this.networkRequestCount;
            
            long globalResponseTime = 0;
            if (this.networkRequestCount > 0 && this.networkResponseTime > 0) {
                // Integer average: 1000 ms over 4 requests gives 250.
                globalResponseTime = this.networkResponseTime / this.networkRequestCount;
            }

            // Format is requests, average ms, request bytes, response bytes and errors.
            String networkEventValue = this.networkRequestCount + "," + globalResponseTime + "," + this.networkRequestBytes + "," + this.networkResponseBytes + "," + this.networkErrors;
            fireEventImmediate("network_stats", networkEventValue);

            for (String hostname : this.networkRequestCountByHostname.keySet()) {
                Long hostnameRequestCount = this.networkRequestCountByHostname.get(hostname);
                if (hostnameRequestCount == null) {
                    hostnameRequestCount = 0L;
                }

                Long hostnameResponseTime = this.networkResponseTimeByHostname.get(hostname);
                if (hostnameResponseTime == null) {
                    hostnameResponseTime = 0L;
                }

                Long hostnameRequestBytes = this.networkRequestBytesByHostname.get(hostname);
                if (hostnameRequestBytes == null) {
                    hostnameRequestBytes = 0L;
                }

                Long hostnameResponseBytes = this.networkResponseBytesByHostname.get(hostname);
                if (hostnameResponseBytes == null) {
                    hostnameResponseBytes = 0L;
                }

                Long hostnameErrors = this.networkErrorsByHostname.get(hostname);
                if (hostnameErrors == null) {
                    hostnameErrors = 0L;
                }

                long responseTime = 0;
                if (hostnameRequestCount > 0 && hostnameResponseTime > 0) {
                    responseTime = hostnameResponseTime / hostnameRequestCount;
                }

                // Same fields for one host, with the hostname appended last.
                String eventValue = hostnameRequestCount + "," + responseTime + "," + hostnameRequestBytes + "," + hostnameResponseBytes + "," + hostnameErrors + "," + hostname;
                fireEventImmediate("network_stats_hostname", eventValue);
            }
        }
    }

    /**
     * Returns null when no configuration was ever cached with an ETag; requires the application to
     * have been stored.
     */
    private String getCachedEtag() {
        SharedPreferences prefs = this.application.getSharedPreferences(LASTCRASH_SHARED_KEY, Context.MODE_PRIVATE);

        return prefs.getString(LASTCRASH_PREFS_CONFIGURATION_ETAG, null);
    }

    /**
     * Any missing file, decryption failure or empty result returns null, which makes
     * getConfiguration send no If-None-Match.
     */
    private String getCachedConfiguration(String etag) {
        if (etag == null || etag.isEmpty()) {
            return null;
        }

        Context context = this.application.getApplicationContext();
        File file = new File(context.getCacheDir(), LASTCRASH_CONFIGURATION_FILENAME);

        if (file.exists()) {
            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(file);
                // The whole file is read into a buffer sized to its length in a single read call.
                byte[] fileContent = new byte[(int) file.length()];
                fileInputStream.read(fileContent);
                fileInputStream.close();

                // The key comes from the device uuid bytes and the IV from the ETag bytes, so a
                // different device id or ETag cannot decrypt the file and yields null.
                byte[] decryptedContent = decrypt(fileContent, this.device_uuid.getBytes("UTF-8"), etag.getBytes("UTF-8"));

                String existingContent = new String(decryptedContent, "UTF-8");

                // An empty decrypted body counts as no cache.
                if (existingContent.isEmpty()) {
                    return null;
                }

                return existingContent;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Without an ETag nothing is cached, since the ETag is needed both as IV and for the
     * conditional request.
     */
    private void saveConfiguration(String configurationString, String etag) {
        if (configurationString == null || etag == null) {
            return;
        }

        try {
            byte[] encryptedConfiguration = encrypt(configurationString.getBytes("UTF-8"), this.device_uuid.getBytes("UTF-8"), etag.getBytes("UTF-8"));

            Context context = this.application.getApplicationContext();
            File file = new File(context.getCacheDir(), LASTCRASH_CONFIGURATION_FILENAME);

            // The old file is removed before writing the new body.
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(encryptedConfiguration);
            fileOutputStream.flush();
            fileOutputStream.close();

            // The ETag is stored only after the file is written; if writing fails, the exception
            // skips this step.
            SharedPreferences prefs = this.application.getSharedPreferences(LASTCRASH_SHARED_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LASTCRASH_PREFS_CONFIGURATION_ETAG, etag);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inputs longer than AES allows are cut: a 36-character uuid gives a 32-byte, 256-bit key, and
     * the IV keeps the first 16 ETag bytes. An ETag shorter than 16 bytes makes init throw, which
     * the caller treats as no cache.
     */
    private byte[] decrypt(byte[] contentBytes, byte[] keyBytes, byte[] ivBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException {
        if (keyBytes.length > 32) {
            keyBytes = Arrays.copyOfRange(keyBytes, 0, 32);
        }

        if (ivBytes.length > 16) {
            ivBytes = Arrays.copyOfRange(ivBytes, 0, 16);
        }

        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, getKeyAlgorithm());

        Cipher cipher = Cipher.getInstance(getCipherTransformation());
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(contentBytes);
    }

    /**
     * Mirrors decrypt with the same truncation, so the same uuid and ETag produce the key and IV
     * needed to read the file back.
     */
    private byte[] encrypt(byte[] contentBytes, byte[] keyBytes, byte[] ivBytes) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if (keyBytes.length > 32) {
            keyBytes = Arrays.copyOfRange(keyBytes, 0, 32);
        }

        if (ivBytes.length > 16) {
            ivBytes = Arrays.copyOfRange(ivBytes, 0, 16);
        }

        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, getKeyAlgorithm());

        Cipher cipher = Cipher.getInstance(getCipherTransformation());
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(contentBytes);
    }

    private String getKeyAlgorithm() {
        return "AES";
    }

    /**
     * Shared by encrypt and decrypt; changing it or the key algorithm makes existing caches
     * unreadable, which only leads to a full, unconditional fetch.
     */
    private String getCipherTransformation() {
        return "AES/CBC/PKCS5PADDING";
    }

    protected void addMaskViewInternal(View view) {
        synchronized (maskedViews) {
            // Duplicates are allowed, and remove(Object) below drops only the first matching
            // entry.
            maskedViews.add(view);
        }
    }

    protected void removeMaskViewInternal(View view) {
        synchronized (maskedViews) {
            maskedViews.remove(view);
        }
    }

    protected void removeAllMaskViewsInternal() {
        synchronized (maskedViews) {
            maskedViews.clear();
        }
    }

    protected void addMaskViewIdInternal(Integer viewId) {
        synchronized (maskedViewIds) {
            maskedViewIds.add(viewId);
        }
    }

    protected void removeMaskViewIdInternal(Integer viewId) {
        synchronized (maskedViewIds) {
            // removeAll drops every copy: adding id 5 twice then removing 5 leaves none.
            maskedViewIds.removeAll(Arrays.asList(viewId));
        }
    }

    protected void removeMaskViewIdsInternal() {
        synchronized (maskedViewIds) {
            maskedViewIds.clear();
        }
    }

    protected void addMaskRectInternal(String maskId, Rect maskRect) {
        synchronized (maskRects) {
            // A second rect under the same id replaces the first.
            maskRects.put(maskId,maskRect);
        }
    }

    protected void removeMaskRectInternal(String maskId) {
        synchronized (maskRects) {
            maskRects.remove(maskId);
        }
    }

    protected void removeAllMaskRectsInternal() {
        synchronized (maskRects) {
            maskRects.clear();
        }
    }
}
