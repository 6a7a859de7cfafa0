/*
 * Checks the Bluetooth client singleton's version data, its init answers with no server and with
 * an unreachable one, and its decoding of a frame relayed inside a server message. tearDown
 * disconnects after each test because the singleton keeps its state between tests.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrelio.sdk.union.BtReadClient;
import com.cyrelio.sdk.utils.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KaerReadClientTest {
    private final BtReadClient client = BtReadClient.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        client.disconnect();
    }

    @Test
    public void versionInfo() {
        VersionInfo info = KaerReadClient.getVersionInfo();
        assertEquals("5.7.6", info.getVersionName());
        assertEquals(43, info.getVersionCode());
    }

    @Test
    public void initWithoutServerAnswers8() {
        // An empty host, a zero port, or no server arguments at all each answer 8, which differs
        // from the 7 of an unreachable server.
        assertEquals(8, client.init(context, "", 7443));
        assertEquals(8, client.init(context, "127.0.0.1", 0));
        assertEquals(8, client.init(context));
    }

    @Test
    public void initWithUnreachableServerAnswers7Quickly() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(7, client.init(context, "127.0.0.1", ConnectThreadTest.closedPort()));
        // A refused connection must not wait out a long timeout; the bound here is three seconds.
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertEquals(client.Disconnect, client.getConnect());
    }

    @Test
    public void relayedFrameWithLengthLowByteAbove127IsRead() throws Exception {
        // the server relays a frame whose 7-byte head gives a 128-byte body (00 80)
        byte[] frame = new byte[7 + 128];
        frame[6] = (byte) 0x80;
        // The test has no assertion and passes as long as handling the message throws nothing. As
        // a signed Java byte 0x80 is -128, while as a length byte it counts 128.
        JSONObject content = new JSONObject().put("type", "").put("data", Base64.encodeBytes(frame));
        ((KaerReadClient) client).handleServerMessage(new JSONObject().put("cmd", "SEND_MESSAGE").put("msg", content).toString());
    }
}
