/*
 * Tests the Bluetooth client over Robolectric's shadow sockets. connect builds a connected socket
 * from a listening server socket and a named remote device, then passes it to the client. No
 * simulated reader is attached, so only what the client writes is observed. One test checks the
 * return codes and state before a session, during it and after disconnecting. The other reads an
 * encrypted frame from the socket's output sink and checks its trailing checksum byte.
 */
package com.cyrelio.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtReadClientTest {
    private final BtReadClient client = BtReadClient.getInstance();

    @After
    public void tearDown() {
        client.disconnectBt();
    }

    private BluetoothSocket connect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("READER");
        // A fresh random UUID per call, so each test's listening record is new.
        BluetoothSocket socket = shadowOf(adapter.listenUsingRfcommWithServiceRecord("reader", UUID.randomUUID())).deviceConnected(device);
        client.connectedBt(socket);
        return socket;
    }

    @Test
    public void readCardEndsWithoutSession() throws Exception {
        assertEquals(0xA3, client.readCard().retCode);
        connect();
        assertEquals(2, client.getBtState());
        assertEquals(7, client.readCard().retCode);
        assertTrue(client.disconnectBt());
        assertEquals(0, client.getBtState());
    }

    @Test
    public void encryptedFrameChecksumCoversCommandLengthAndData() throws Exception {
        BluetoothSocket socket = connect();
        client.getDeviceInfo();
        // readICCID and the other SIM calls leave mode 3, where commands go out 3DES-encrypted in BB frames
        client.connection.mode = 3;
        client.doInBackground(new byte[]{0x20, 0x01});
        byte[] frame = new byte[12];
        // readFully blocks until the client has written all 12 bytes to the sink.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(frame);
        assertEquals((byte) 0xBB, frame[0]);
        int sum = 0;
        // The 0xBB header is left out: bytes 1 to 10 are summed, and only the low byte of the sum
        // must equal byte 11.
        for (int i = 1; i < 11; i++) {
            sum += frame[i];
        }
        assertEquals((byte) sum, frame[11]);
    }
}
