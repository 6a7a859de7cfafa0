/*
 * Checks the socket-connecting thread and the relay thread against real loopback sockets. A helper
 * starts a connect thread, waits up to five seconds for its listener, and stores whatever socket
 * the listener hands over, so each test can inspect it afterwards. JUnit makes a fresh instance
 * for each test, so every test starts with no socket.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.nfc.ConnectedThread;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectThreadTest {
    private Socket socket;

    /**
     * Binds an ephemeral port and closes the server at once, giving a port number with nothing
     * listening, so a connection to it is refused.
     */
    static int closedPort() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            return server.getLocalPort();
        }
    }

    private ConnectThread connect(int port) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        ConnectThread thread = new ConnectThread(new ConnectThread.OnConnectSocketListener() {
            @Override
            public void connectSocket(Socket s) {
                socket = s;
                done.countDown();
            }
        }, "127.0.0.1", port);
        thread.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return thread;
    }

    @Test
    public void handsConnectedSocketAndCancelClosesIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The server never calls accept; the connection completes from the listen backlog,
            // which is enough for the socket to report itself connected.
            ConnectThread thread = connect(server.getLocalPort());
            assertTrue(socket.isConnected());
            thread.cancel();
            assertTrue(socket.isClosed());
        }
    }

    @Test
    public void handsNullWhenConnectionFails() throws Exception {
        connect(closedPort());
        assertNull(socket);
    }

    @Test
    public void connectedThreadReportsTheServerClosing() throws Exception {
        final List<Integer> reported = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reported.add(msg.arg1);
            }
        };
        try (ServerSocket server = new ServerSocket(0)) {
            connect(server.getLocalPort());
            ConnectedThread relay = new ConnectedThread(null, socket, handler);
            relay.start();
            server.accept().close();
            relay.join(2000);
            // Liveness is sampled before cancel, so only the peer's close, not cancel, can be what
            // ended the thread.
            boolean ended = !relay.isAlive();
            relay.cancel();
            assertTrue(ended);
        }
        // Messages posted to the main looper are only delivered when it is idled, so reported
        // stays empty until this line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, (int) reported.get(0));
    }
}
