package com.cyrelio.sdk.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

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

    @Test
    public void readCardEndsWithoutSession() throws Exception {
        assertEquals(0xA3, client.readCard().retCode);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("READER");
        client.connectedBt(shadowOf(adapter.listenUsingRfcommWithServiceRecord("reader", UUID.randomUUID())).deviceConnected(device));
        assertEquals(2, client.getBtState());
        assertEquals(7, client.readCard().retCode);
        assertTrue(client.disconnectBt());
        assertEquals(0, client.getBtState());
    }
}
