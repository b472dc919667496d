/*
 * Checks that Tls12SocketFactory leaves TLSv1.2 as the only enabled protocol on sockets from each
 * of its five createSocket overloads, even when it wraps a factory that enables no usable
 * protocol.
 */
package io.lastcrash.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class Tls12SocketFactoryTest {
    @Test
    public void everySocketItMakesHasTls12Enabled() throws Exception {
        // A TLSv1.1 context enables no protocol that this JDK still allows.
        SSLContext old = SSLContext.getInstance("TLSv1.1");
        // Null arguments select the default key managers, trust managers and random source.
        old.init(null, null, null);
        Tls12SocketFactory factory = new Tls12SocketFactory(old.getSocketFactory());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A backlog of 10 lets the five connects complete without accept; no handshake takes
        // place, since only the enabled protocols are read.
        try (ServerSocket server = new ServerSocket(0, 10, loopback)) {
            int port = server.getLocalPort();
            List<Socket> sockets = Arrays.asList(
                    factory.createSocket(loopback.getHostAddress(), port),
                    factory.createSocket(loopback.getHostAddress(), port, loopback, 0),
                    factory.createSocket(loopback, port),
                    factory.createSocket(loopback, port, loopback, 0),
                    factory.createSocket(new Socket(loopback, port), loopback.getHostAddress(), port, true));
            for (Socket socket : sockets) {
                // Exactly TLSv1.2, so the factory replaces the list rather than adding to it.
                assertEquals(Arrays.asList("TLSv1.2"), Arrays.asList(((SSLSocket) socket).getEnabledProtocols()));
                socket.close();
            }
        }
    }
}
