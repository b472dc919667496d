package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.lastcrash.example.ExampleActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.ConnectException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test
    public void requestsThroughTheInterceptorAndNetworkChangesBecomeEvents() throws Exception {
        Harness api = Harness.standIn("4=0", "10=0");
        try {
            ActivityController<ExampleActivity> example = api.startExample();
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LastCrashInterceptor()).build();
            int configurationBytes;
            try (Response ok = client.newCall(new Request.Builder().url(api.base + "/api/b").header("X-Api-Key", "k").build()).execute()) {
                configurationBytes = ok.body().bytes().length;
            }
            // GET is not allowed on the events URL: 405.
            client.newCall(new Request.Builder().url(api.base + "/events").header("X-Api-Key", "k").build()).execute().close();
            int closed;
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            try {
                client.newCall(new Request.Builder().url("http://localhost:" + closed + "/").build()).execute();
                fail();
            } catch (ConnectException expected) {
            }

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
            assertEquals(events, 2, events.split(",network_error,").length - 1);
            assertTrue(events, events.matches("(?s).*,network_error,\"0,405,\\d+," + api.base + "/events\"\n.*"));
            assertTrue(events, events.matches("(?s).*,network_error,\"java.net.ConnectException,0,\\d+,http://localhost:" + closed + "/\"\n.*"));
            assertTrue(events, events.matches("(?s).*,network_stats,\"4,\\d+,0," + configurationBytes + ",2\"\n.*"));
            assertTrue(events, events.matches("(?s).*,network_stats_hostname,\"3,\\d+,0," + configurationBytes + ",1,127.0.0.1\"\n.*"));
            assertTrue(events, events.matches("(?s).*,network_stats_hostname,\"1,\\d+,0,0,1,localhost\"\n.*"));
            // Written newest first: Wi-Fi appeared (type 0, reachable), then a network was lost.
            assertTrue(events, events.matches("(?s).*,network_status,\"0\"\n.*,network_status,\"1\"\n.*,network_type,\"0\"\n.*"));
        } finally {
            api.stop();
        }
    }
}
