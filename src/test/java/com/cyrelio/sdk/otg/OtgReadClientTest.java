/*
 * Drives the USB OTG client singleton against a simulated reader through Robolectric's USB
 * manager. A fake device with one vendor-class interface and a bulk IN and OUT endpoint is
 * registered. UsbLine serves the reader over whatever connection the client holds, can drop
 * packets or leave resend requests unanswered, and the reader logs each command, which count turns
 * into how often a prefix was sent. A shadow records closed connections so tests can tell which
 * ones the client released.
 */
package com.cyrelio.sdk.otg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sim.SimulatedReader;
import com.cyrelio.sim.UsbLine;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OtgReadClientTest.ShadowClosedConnection.class)
public class OtgReadClientTest {
    private static final int VID = 0x1A86, PID = 0x7523;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));
    private final OtgReadClient client = OtgReadClient.getInstance();
    private final SimulatedReader reader = new SimulatedReader();
    /**
     * Looked up on every use, so after a reconnect the line talks over the client's new
     * connection; while the client is not connected the line gets null.
     */
    private final UsbLine line = new UsbLine(reader, () -> client.getOtgState() == 2 ? client.usbConnection : null);

    /** Records which connections the library closes. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowClosedConnection extends ShadowUsbDeviceConnection {
        /**
         * Entries are never removed, so tests check for specific connection objects rather than
         * the size of the set.
         */
        static final Set<UsbDeviceConnection> closed = ConcurrentHashMap.newKeySet();
        @RealObject
        private UsbDeviceConnection real;

        @Implementation
        protected void close() {
            // Only records the connection; the real close is not run.
            closed.add(real);
        }
    }

    private static UsbDevice device(int vid, int pid) {
        // Class 0xFF with endpoint 0x81 (direction bit set, so IN) and 0x02 (OUT), both with
        // attributes 2, bulk, and 64-byte packets.
        UsbInterface iface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        iface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[]{iface});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + pid, vid, pid, 0, 0, 0, null, null, "1",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private void connect() {
        // The true argument grants permission, which connectDevice needs before it can answer 0.
        usb.addOrUpdateUsbDevice(device(VID, PID), true);
        client.setVidPid(VID, PID);
        assertEquals(0, client.connectDevice(app));
        assertEquals(2, client.getOtgState());
    }

    private int count(int... cmd) {
        int n = 0;
        for (byte[] c : reader.commands) {
            // A command counts when its first bytes equal the prefix. count(0x09, 0x12) matches
            // every such frame whatever follows, while count(0x09, 0x12, 20) matches only those
            // whose third byte is 20.
            n += c.length >= cmd.length && Arrays.equals(Arrays.copyOf(c, cmd.length), bytes(cmd)) ? 1 : 0;
        }
        return n;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @After
    public void tearDown() {
        client.disconnect();
        line.close();
    }

    @Test
    public void answers217UntilConnectedAndConnectErrors() {
        assertEquals("217", client.readICCID());
        assertEquals(217, client.ReadIMSI((byte) 1, new byte[1], new byte[15], new byte[1], new byte[15], new byte[1]));
        assertEquals(217, client.WriteIMSI(new byte[15], null));
        assertEquals("217", client.readSMSC());
        assertEquals(217, client.getDeviceInfo().retCode);
        assertEquals(217, client.sendApduCommand(new byte[5], new byte[8], new short[1]));
        assertEquals(217, client.cardPowerOn());
        assertEquals(217, client.cardPowerOff());
        assertEquals(217, client.searchCardByDn());
        // getDnCode answers with a one-byte array holding the code.
        assertArrayEquals(bytes(217), client.getDnCode());

        client.setVidPid(VID, PID);
        // With no device attached the connect answers 217 too. A device with another PID answers
        // 219, and the right device without permission answers 218.
        assertEquals(217, client.connectDevice(app));
        usb.addOrUpdateUsbDevice(device(VID, PID + 1), true);
        assertEquals(219, client.connectDevice(app));
        usb.addOrUpdateUsbDevice(device(VID, PID), false);
        assertEquals(218, client.connectDevice(app));
        assertEquals(0, client.getOtgState());
    }

    @Test
    public void disconnectsByCallAndByDetach() {
        connect();
        assertTrue(client.disconnectOtg());
        assertEquals(0, client.getOtgState());
        connect();
        client.disconnect();
        assertEquals(0, client.getOtgState());
        connect();
        // The detach broadcast only reaches the client's receiver once the main looper is idled.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, client.getOtgState());
    }

    private void insertCardAndConnect() {
        reader.card = SimulatedReader.card("张三", "1", "01", "19900101", "北京市东城区某街1号", "110101199001011234", "北京市公安局东城分局", "20200101", "20400101");
        connect();
    }

    private void assertCard(IDCardItem item) {
        assertEquals(1, item.retCode);
        assertEquals("张三", item.partyName);
        assertEquals("110101199001011234", item.certNumber);
        assertEquals("20400101", item.expDate);
    }

    @Test
    public void readCertWithoutNetReconnectsAfterFailedTry() {
        insertCardAndConnect();
        UsbDeviceConnection first = client.usbConnection;
        // Packet 3 is lost on the first try. This read does not re-request single packets, so the
        // whole read runs again.
        line.drop.add(3);
        assertCard(client.readCertWithoutNet());
        assertEquals(2, count(0x20, 0x01));
        // The retry opens a new connection: the first is closed, and the one the client ends up
        // holding is still open.
        assertTrue(ShadowClosedConnection.closed.contains(first));
        assertFalse(ShadowClosedConnection.closed.contains(client.usbConnection));
    }

    @Test
    public void readCertWithBDRecoversLostPackets() {
        insertCardAndConnect();
        line.drop.addAll(Arrays.asList(4, 9, 20));
        assertCard(client.readCertWithBD());
        // There is one re-request per lost packet and a single read start, so recovery happens
        // inside one read; the third byte of each re-request names the packet, here 20.
        assertEquals(3, count(0x09, 0x12));
        assertEquals(1, count(0x09, 0x12, 20));
        assertEquals(1, count(0x20, 0x01));

        reader.card = null;
        // With no card present the read answers 128 instead of a card.
        assertEquals(128, client.readCertWithBD().retCode);
    }

    @Test
    public void repeatConnectReadsFromTheNewConnection() {
        insertCardAndConnect();
        assertEquals(reader.iccid, client.readICCID());
        // Connecting again while already connected must leave later reads working on the
        // replacement connection.
        connect();
        assertEquals(reader.iccid, client.readICCID());
        assertCard(client.readCertWithoutNet());
    }

    @Test
    public void unansweredResendLeavesLaterRepliesReadable() {
        insertCardAndConnect();
        line.drop.add(3);
        line.unanswered.add(3);
        // three requests for packet 3 go unanswered; the second try reads the card whole
        assertCard(client.readCertWithBD());
        assertEquals(3, count(0x09, 0x12, 3));
        // After the unanswered resends, a later request still gets its own reply.
        assertEquals(reader.iccid, client.readICCID());
    }

    @Test
    public void otgReaderJobs() {
        reader.m1 = bytes(1, 2, 3, 4);
        connect();
        // The result is the reply frame around the M1 data rather than the data alone, with three
        // bytes before it and one after.
        assertArrayEquals(bytes(0x01, 0x00, 0x90, 1, 2, 3, 4, 0x95), client.readM1Card());
        assertEquals(0, client.checkLCDStatus());
        assertEquals(0, client.fpPowerControl(1));
        // Each of these jobs sends exactly one frame of its own: 0x5F for the LCD check, and 09 0A
        // 01 for power control with argument 1.
        assertEquals(1, count(0x5F));
        assertEquals(1, count(0x09, 0x0A, 1));
        assertEquals(0, client.I2C_WriteCrypt(bytes(9, 8, 7, 6, 5, 4), 6));
        byte[] data = new byte[6];
        assertEquals(0, client.I2C_ReadCrypt(data, 0));
        assertArrayEquals(bytes(9, 8, 7, 6, 5, 4), data);
        client.readSBKWith8310();
        // with the blank A_pre, byte 4 of the frame is the command's second byte
        assertEquals(1, count(0x12, 0x50));
    }

    @Test
    public void baseReaderJobsOverUsb() {
        reader.smsc = bytes(0x08, 0x91, 0x68, 0x31, 0x08, 0x10, 0x00, 0x05, 0xF0, 0xFF, 0xFF, 0xFF);
        reader.dn = bytes(1, 2, 3, 4, 5, 6, 7, 8);
        // Canned APDU replies are keyed by the command's lower-case hex.
        reader.apdus.put("0084000008", bytes(1, 2, 0x90, 0x00));
        connect();
        assertEquals(reader.iccid, client.readICCID());
        assertEquals(1, client.WriteIMSI("460001234567890".getBytes(), null));
        byte[] imsi = new byte[15];
        // Over USB the 15-byte buffer receives the digits alone, unlike the 18-byte buffers in the
        // Bluetooth test.
        assertEquals(1, client.ReadIMSI((byte) 1, new byte[1], imsi, new byte[1], new byte[15], new byte[1]));
        assertEquals("460001234567890", new String(imsi));
        assertEquals("13800100500", client.readSMSC());
        assertEquals("READERV1.20", client.getDeviceInfo().softVersion);
        assertEquals(0, client.cardPowerOn());
        byte[] response = new byte[8];
        short[] len = new short[1];
        assertEquals(0, client.sendApduCommand(bytes(0x00, 0x84, 0x00, 0x00, 0x08), response, len));
        // len[0] gives how much of the 8-byte buffer the reply filled, here 4.
        assertArrayEquals(bytes(1, 2, 0x90, 0x00), Arrays.copyOf(response, len[0]));
        assertEquals(0, client.cardPowerOff());
        assertEquals(false, reader.powered);
        assertEquals(0, client.searchCardByDn());
        assertArrayEquals(reader.dn, client.getDnCode());
    }
}
