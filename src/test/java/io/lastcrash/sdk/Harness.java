package io.lastcrash.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.sun.net.httpserver.HttpServer;

import io.lastcrash.example.ExampleActivity;

import org.acra.ACRA;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the API stand-in (stubs/ApiStandIn.java) as its own process, and starts the example app the
 * way a device does: normal permissions granted at install, the startup provider created, then the
 * launcher activity.
 */
final class Harness {
    final Path folder;
    final int port;
    final String base;
    /** What the stand-in printed, one request a line. */
    final List<String> received = new ArrayList<>();
    private final Process process;

    /** Starts the stand-in with stubs/api.settings, each override given as "line=value". */
    static Harness standIn(String... overrides) throws Exception {
        List<String> settings = new ArrayList<>(Files.readAllLines(Path.of("stubs/api.settings")));
        for (String override : overrides) {
            String[] parts = override.split("=", 2);
            settings.set(Integer.parseInt(parts[0]), parts[1]);
        }
        Path folder = Files.createTempDirectory("api");
        Files.write(folder.resolve("settings"), settings);
        return new Harness(folder, 0);
    }

    /** The same stand-in again, on the same port and folder. */
    Harness restart() throws Exception {
        return new Harness(folder, port);
    }

    private Harness(Path folder, int port) throws IOException {
        this.folder = folder;
        process = new ProcessBuilder("java", "stubs/ApiStandIn.java", String.valueOf(port), folder.toString(), folder.resolve("settings").toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        System.out.println("api: " + first);
        if (first == null || !first.startsWith("listening on ")) {
            throw new IOException("the stand-in did not start: " + first);
        }
        base = first.substring("listening on ".length(), first.indexOf(','));
        this.port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("api: " + line);
                    synchronized (received) {
                        received.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * Stops the stand-in and answers 503 on its port instead, noting each request as method, path
     * and API key.
     */
    HttpServer refuse(List<String> requests) throws Exception {
        stop();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        refusing.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Api-Key"));
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
        return refusing;
    }

    /** Waits, idling the main looper, for a printed line that holds the text. */
    String await(String text) throws Exception {
        return await(text, 1).get(0);
    }

    /** Waits for that many printed lines that hold the text, and returns them all. */
    List<String> await(String text, int count) throws Exception {
        return poll("the stand-in to print " + text, true, () -> {
            synchronized (received) {
                List<String> lines = received.stream().filter(line -> line.contains(text)).toList();
                return lines.size() >= count ? lines : null;
            }
        });
    }

    /**
     * Asks every 20 ms, for up to 20 s, until the answer is not null; idling the main looper in
     * between runs what the SDK posts to it.
     */
    static <T> T poll(String what, boolean idleMainLooper, Callable<T> answer) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T found = answer.call();
            if (found != null) {
                return found;
            }
            if (idleMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        fail("waited in vain for " + what);
        return null;
    }

    /** Waits up to 20 s for the SDK's events file to hold the text, and returns it. */
    static String awaitCachedEvents(String text) throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), ".lsevents");
        return poll("the events file to hold " + text, false, () -> {
            String events = cached.exists() ? Files.readString(cached.toPath()) : "";
            return events.contains(text) ? events : null;
        });
    }

    String events() throws IOException {
        Path events = folder.resolve("events.csv");
        return Files.exists(events) ? Files.readString(events) : "";
    }

    /** Starts the example against this stand-in and waits until the SDK's setup has run. */
    ActivityController<ExampleActivity> startExample() throws Exception {
        System.setProperty("lastcrash.configuration.url", base + "/api/b");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        Robolectric.setupContentProvider(InitializationProvider.class, "io.lastcrash.example.androidx-startup");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        awaitSetup();
        return controller;
    }

    /** Setup, posted to the main looper, ends by starting a service: returns its intent. */
    static Intent awaitSetup() throws Exception {
        return poll("the SDK's setup", true, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Lets time pass on the looper clocks, which drive the SDK's timers. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Screen changes, each followed by a timer tick far enough from it and from the last tick to
     * capture: the first frame stored after the call, or null.
     */
    static CaptureScreenshot nextFrame(Activity activity) throws InterruptedException {
        CaptureScreenshot before = newestFrame();
        for (int tick = 0; tick < 6; tick++) {
            activity.getWindow().getDecorView().requestLayout();
            idleFor(0);
            Thread.sleep(100);
            idleFor(250);
            CaptureScreenshot after = newestFrame();
            if (after != before) {
                return after;
            }
        }
        return null;
    }

    private static CaptureScreenshot newestFrame() {
        CaptureScreenshot newest = null;
        for (CaptureScreenshot frame : LastCrash.sharedInstance().getCaptureManager().getCaptureScreenshots()) {
            if (frame != null && (newest == null || frame.getTimestamp() > newest.getTimestamp())) {
                newest = frame;
            }
        }
        return newest;
    }

    /** Reports the crash through ACRA, as the SDK's ANR path does, and returns the zip it caches. */
    static File report(Throwable crash) throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        List<File> before = Arrays.asList(cache.listFiles());
        ACRA.getErrorReporter().handleException(crash, false);
        return awaitNewZip(cache, before);
    }

    /** Waits for a crash zip that was not among the files before; the main looper stays as it is. */
    static File awaitNewZip(File cache, List<File> before) throws Exception {
        return poll("a crash zip to be cached", false, () -> {
            for (File file : cache.listFiles()) {
                if (file.getName().startsWith(LastCrash.sharedInstance().getUuid() + ".lastcrash.zip") && !before.contains(file)) {
                    return file;
                }
            }
            return null;
        });
    }
}
