/*
 * Drives the Bluetooth client singleton against a simulated reader behind a Robolectric Bluetooth
 * socket. Each test gets a fresh reader, socket and line, plus a listener that appends every
 * connectResult value to results. Tests either take connectBt's asynchronous path and poll, or
 * connect the socket directly and pass it to connectedBt. tearDown clears readFlag and disconnects
 * because the singleton keeps both between tests.
 */
package com.cyrelio.sdk.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sim.BluetoothLine;
import com.cyrelio.sim.SimulatedReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtReadClientTest {
    private final BtReadClient client = BtReadClient.getInstance();
    private final SimulatedReader reader = new SimulatedReader();
    private final List<Boolean> results = new ArrayList<Boolean>();
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private BluetoothLine line;

    @Before
    public void setUp() throws IOException {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        line = new BluetoothLine(reader, socket);
        client.setBluetoothListener(new OnBluetoothListener() {
            @Override
            public void connectResult(boolean connected) {
                results.add(connected);
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        client.readFlag = false;
        client.disconnectBt();
        line.close();
    }

    /**
     * Polls up to 300 times at 10 ms, about three seconds, and idles the main looper each round so
     * that callbacks posted there run; it stops at the first result.
     */
    private void awaitConnect() throws InterruptedException {
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Skips connectBt's background connect: the socket is opened here and handed over already
     * connected.
     */
    private void connect() throws IOException {
        socket.connect();
        client.connectedBt(socket);
    }

    @Test
    public void connectBt() throws Exception {
        assertTrue(client.connectBt(device));
        // A second request made while the first is still pending is refused.
        assertFalse(client.connectBt(device));
        awaitConnect();
        assertEquals("[true]", results.toString());
        assertEquals(2, client.getBtState());
        // Once the client is connected, another connectBt is refused as well.
        assertFalse(client.connectBt(device));
        assertTrue(client.disconnectBt());
        assertEquals(0, client.getBtState());
    }

    @Test
    public void connectBtFails() throws Exception {
        // A socket closed beforehand makes the background connect fail, so the listener reports
        // false and the state stays 0.
        socket.close();
        assertTrue(client.connectBt(device));
        awaitConnect();
        assertEquals("[false]", results.toString());
        assertEquals(0, client.getBtState());
    }

    @Test
    public void simFunctions() throws Exception {
        connect();
        // No idling is needed here, because connectedBt has already reported true by the time it
        // returns.
        assertEquals("[true]", results.toString());
        assertEquals(reader.iccid, client.readICCID());
        // Both IMSI buffers are 18 bytes on this transport. The reported lengths count only the 15
        // written digits, which follow three leading characters.
        byte[] status = new byte[1], imsi1 = new byte[18], len1 = new byte[1], imsi2 = new byte[18], len2 = new byte[1];
        assertEquals(1, client.ReadIMSI((byte) 1, status, imsi1, len1, imsi2, len2));
        // Status reads 0 before any write and 1 after the first.
        assertEquals(0, status[0]);
        assertEquals(1, client.WriteIMSI("460001234567890".getBytes(), null));
        assertEquals(1, client.ReadIMSI((byte) 1, status, imsi1, len1, imsi2, len2));
        assertEquals(1, status[0]);
        assertEquals("809460001234567890", new String(imsi1));
        assertEquals(15, len1[0]);
        assertEquals(1, client.WriteIMSI("460001234567890".getBytes(), "460019876543210".getBytes()));
        // Mode 3 fills the second buffer with the second IMSI written.
        assertEquals(1, client.ReadIMSI((byte) 3, status, imsi1, len1, imsi2, len2));
        assertEquals("809460019876543210", new String(imsi2));
        assertEquals(15, len2[0]);
        assertEquals(1, client.WriteSMSC("13800100500", (byte) 1));
        // The reader stores the SMSC as 12 bytes padded with ff, and readSMSC must give back the
        // same number that was written.
        assertEquals("0891683108100005f0ffffff", ByteUtils.byteToHexString(reader.smsc));
        assertEquals("13800100500", client.readSMSC());
    }

    @Test
    public void signalAndLcd() throws Exception {
        connect();
        reader.signal = 63;
        assertEquals(0, client.checkLCDStatus());
        assertEquals(63, client.checkSignalIntensity());
        // The LCD check is sent first, and its frame starts with 0x5F.
        assertEquals(0x5F, reader.commands.get(0)[0]);
    }

    @Test
    public void guards() {
        // With nothing connected the SIM calls answer 6 (as a string for readICCID), while the
        // signal, LCD and device info calls each have their own code.
        assertEquals("6", client.readICCID());
        assertEquals(6, client.ReadIMSI((byte) 1, new byte[1], new byte[18], new byte[1], null, null));
        assertEquals(6, client.WriteIMSI("460001234567890".getBytes(), null));
        assertEquals(6, client.WriteSMSC("13800100500", (byte) 1));
        assertEquals(101, client.checkSignalIntensity());
        assertEquals(-1, client.checkLCDStatus());
        assertEquals(0xba, client.getDeviceInfo().retCode);
        // With readFlag set, 102 wins even though nothing is connected, so the flag is checked
        // before the connection.
        client.readFlag = true;
        assertEquals("102", client.readICCID());
        assertEquals(102, client.WriteSMSC("13800100500", (byte) 1));
        assertEquals(102, client.checkSignalIntensity());
    }

    @Test
    public void baseFunctionsOverBluetooth() throws Exception {
        connect();
        DeviceInfo info = client.getDeviceInfo();
        assertEquals(0, info.retCode);
        assertEquals("H1.00", info.hardwareVersion);
        assertArrayEquals("0000000012345678".getBytes(), info.id);
        assertEquals(0, client.cardPowerOn());
        assertTrue(reader.powered);
        // The DN is changed after connecting, and getDnCode still returns the new value.
        reader.dn = new byte[]{1, 2, 3, 4};
        assertArrayEquals(reader.dn, client.getDnCode());
    }
}
