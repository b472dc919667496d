/*
 * Checks network monitoring end to end. Requests go through OkHttp with LastCrashInterceptor to
 * the local API server, to a closed port and to a chunked local server, and 2000 more events are
 * recorded directly from four threads. Robolectric shadows then fake a Wi-Fi network appearing and
 * a network being lost. After the activity is paused and stopped, the cached events are matched by
 * regex for network_error, network_stats, network_stats_hostname, network_status and network_type
 * rows, so every request must happen before the stop.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.lastcrash.example.ExampleActivity;

import com.sun.net.httpserver.HttpServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void requestsThroughTheInterceptorAndNetworkChangesBecomeEvents() throws Exception {
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            ActivityController<ExampleActivity> example = api.startExample();
            // Added as an application interceptor, so every call below goes through it, including
            // the refused one that throws; the four-thread part skips OkHttp and calls
            // LastCrash.networkEvent directly.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LastCrashInterceptor()).build();
            int configurationBytes;
            // The body is read in full so its size is known; configurationBytes goes into the
            // expected byte totals overall and for 127.0.0.1.
            try (Response ok = client.newCall(new Request.Builder().url(api.base + "/api/b").header("X-Api-Key", "k").build()).execute()) {
                configurationBytes = ok.body().bytes().length;
            }
            // GET is not allowed on the events URL: 405.
            client.newCall(new Request.Builder().url(api.base + "/events").header("X-Api-Key", "k").build()).execute().close();
            // Binding port 0 takes a free port, and closing the socket at once leaves nothing
            // listening there, so the call below is refused with ConnectException.
            int closed;
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            try {
                client.newCall(new Request.Builder().url("http://localhost:" + closed + "/").build()).execute();
                fail();
            } catch (ConnectException expected) {
            }
            // A body sent in chunks has no declared length: it is counted, and the app still reads it.
            HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            chunked.createContext("/", exchange -> {
                // A length of 0 makes the JDK server use chunked transfer encoding, so the
                // response declares no Content-Length.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("chunked".getBytes(StandardCharsets.UTF_8));
                }
            });
            chunked.start();
            try (Response streamed = client.newCall(new Request.Builder().url("http://localhost:" + chunked.getAddress().getPort() + "/").build()).execute()) {
                assertEquals("chunked", streamed.body().string());
            } finally {
                chunked.stop(0);
            }
            // Requests finishing on several threads at once are all counted.
            Request parallel = new Request.Builder().url("http://parallel.test/").build();
            // Built by hand and never sent; every thread shares this request and this response
            // with a one-byte body.
            Response one = new Response.Builder().request(parallel).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create("1", MediaType.get("text/plain"))).build();
            List<Thread> threads = new ArrayList<>();
            // Four threads of 500 calls give 2000 events for parallel.test, each passing 1.
            for (int thread = 0; thread < 4; thread++) {
                threads.add(new Thread(() -> {
                    for (int request = 0; request < 500; request++) {
                        LastCrash.networkEvent(parallel, one, 1, null);
                    }
                }));
                threads.get(thread).start();
            }
            for (Thread thread : threads) {
                thread.join();
            }

            // The shadow ConnectivityManager marks network 1 as Wi-Fi with internet and validated
            // capabilities, then replays the callbacks the SDK registered; onLost gets another
            // network, 2.
            ConnectivityManager connectivity = example.get().getSystemService(ConnectivityManager.class);
            Network wifi = ShadowNetwork.newInstance(1);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(wifi);
                callback.onLost(ShadowNetwork.newInstance(2));
            }
            // Unreachable now: a 405 is no network error.
            client.newCall(new Request.Builder().url(api.base + "/events").header("X-Api-Key", "k").build()).execute().close();

            example.pause().stop();
            Harness.idleFor(1000);
            String events = Harness.awaitCachedEvents(",app_inactive,");
            // split gives one more piece than there are matches, hence minus 1: exactly two error
            // rows, from the first 405 and the refused connection, while the second 405 adds none.
            assertEquals(events, 2, events.split(",network_error,").length - 1);
            // (?s) lets . cross newlines, so a row may sit anywhere; an error row holds the
            // exception class or 0, the status or 0, a number, then the URL.
            assertTrue(events, events.matches("(?s).*,network_error,\"0,405,\\d+," + api.base + "/events\"\n.*"));
            assertTrue(events, events.matches("(?s).*,network_error,\"java.net.ConnectException,0,\\d+,http://localhost:" + closed + "/\"\n.*"));
            // 2005 = 1 configuration + 2 GETs of /events + 1 refused + 1 chunked + 2000 parallel;
            // bytes = configurationBytes + 7 for "chunked" + 2000 one-byte bodies; the last
            // figure, 2, matches the two error rows.
            assertTrue(events, events.matches("(?s).*,network_stats,\"2005,\\d+,0," + (configurationBytes + 7 + 2000) + ",2\"\n.*"));
            assertTrue(events, events.matches("(?s).*,network_stats_hostname,\"3,\\d+,0," + configurationBytes + ",1,127.0.0.1\"\n.*"));
            assertTrue(events, events.matches("(?s).*,network_stats_hostname,\"2,\\d+,0,7,1,localhost\"\n.*"));
            // Each call passed 1, and the second field reads 1 over 2000 requests, not 2000; no
            // errors.
            assertTrue(events, events.contains(",network_stats_hostname,\"2000,1,0,2000,0,parallel.test\"\n"));
            // Written newest first: Wi-Fi appeared (type 0, reachable), then a network was lost.
            assertTrue(events, events.matches("(?s).*,network_status,\"0\"\n.*,network_status,\"1\"\n.*,network_type,\"0\"\n.*"));
        } finally {
            api.stop();
        }
    }
}
