/*
 * Checks firmware updates over a simulated serial reader, with firmware and update descriptors
 * served by a local HTTP server. Each test calls checkUpdate, which idles the main looper until a
 * result other than progress arrives. The reader reports soft version V1.20, so the V1.30
 * descriptor leads to an update and the V1.20 one does not. The test then compares the recorded
 * callback messages with the frames the reader captured.
 */
package com.cyrelio.sdk.serial;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Message;

import com.cyrelio.sim.SerialLine;
import com.cyrelio.sim.SimulatedReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialUpdateTest {
    private final SimulatedReader reader = new SimulatedReader();
    private final SerialReadClient client = SerialReadClient.getInstance();
    private final byte[] firmware = new byte[2560];
    private final List<int[]> messages = new ArrayList<int[]>();
    /**
     * Keeps what, arg1 and arg2 of every message, so progress messages can be compared as
     * {UPDATE_PROGRESS, index, count}.
     */
    private final Handler callback = new Handler(getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(new int[]{msg.what, msg.arg1, msg.arg2});
        }
    };
    private SerialLine line;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The fixed seed makes the content repeatable; 2560 bytes cut into 1024-byte pieces give
        // three frames of 1024, 1024 and 512 bytes.
        new Random(6).nextBytes(firmware);
        // Port 0 lets the system pick a free port, which checkUpdate reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/fw/new.xml", "<update><version>V1.30</version><file>arm.bin</file></update>".getBytes());
        serve("/fw/same.xml", "<update><version>V1.20</version><file>arm.bin</file></update>".getBytes());
        serve("/fw/arm.bin", firmware);
        server.start();
        line = new SerialLine(reader);
        assertEquals(0, client.openSerialPort(line.path, 115200));
    }

    @After
    public void tearDown() throws IOException {
        // The client's port closes first, then the reader's line, then the HTTP server.
        client.closeSerialPort();
        line.close();
        server.stop(0);
    }

    private void serve(String path, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
    }

    /**
     * Calls checkUpdate on the test's thread, which is the main thread here (as an app's UI would):
     * getDeviceInfo blocks it until the reader answers. The rest runs off it and posts to the main
     * looper, which is idled until a message other than progress arrives.
     */
    private int checkUpdate(String path) throws InterruptedException {
        messages.clear();
        client.checkUpdate(RuntimeEnvironment.getApplication(), callback,
                "http://127.0.0.1:" + server.getAddress().getPort() + path);
        // Returns -1 if nothing but progress arrives within 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            // The callback fills messages only while the looper is idled, so each pass rescans the
            // whole list and returns the first non-progress code.
            for (int[] m : messages) {
                if (m[0] != ReadHandler.UPDATE_PROGRESS) {
                    return m[0];
                }
            }
            Thread.sleep(10);
        }
        return -1;
    }

    @Test
    public void sendsNewerFirmwareFrameByFrame() throws Exception {
        assertEquals(ReadHandler.UPDATE_SUCCESS, checkUpdate("/fw/new.xml"));
        // Three progress messages plus the final result.
        assertEquals(4, messages.size());
        assertEquals(3, reader.updateFrames.size());
        for (int i = 1; i <= 3; i++) {
            assertArrayEquals(new int[]{ReadHandler.UPDATE_PROGRESS, i, 3}, messages.get(i - 1));
            byte[] frame = reader.updateFrames.get(i - 1);
            assertEquals(i, frame[0]);
            assertEquals(3, frame[1]);
            // For i = 3 this compares firmware bytes 2048 to 2560 (512 bytes) with the frame after
            // its index and count bytes.
            assertArrayEquals(Arrays.copyOfRange(firmware, (i - 1) * 1024, Math.min(i * 1024, firmware.length)),
                    Arrays.copyOfRange(frame, 2, frame.length));
        }
    }

    @Test
    public void sendsNothingWithoutNewerFirmware() throws Exception {
        assertEquals(ReadHandler.NO_NEW_VERSION, checkUpdate("/fw/same.xml"));
        // No context is registered for this path, so the download of the descriptor fails.
        assertEquals(ReadHandler.CHECK_FAILED, checkUpdate("/fw/missing.xml"));
        client.closeSerialPort();
        // With the port closed, even the newer descriptor ends in this code, and no update frame
        // reaches the reader.
        assertEquals(0x1004, checkUpdate("/fw/new.xml"));
        assertTrue(reader.updateFrames.isEmpty());
    }
}
