/*
 * Runs the serial client singleton against a simulated reader that SerialLine serves at a file
 * path. Each test opens the port fresh and expects state 2, and afterwards both the port and the
 * line are closed, since the singleton outlives the test. The tests cover the closed-port answers,
 * losing the line, a failed open, and each reader job as a round trip checked against the reader's
 * recorded commands and state.
 */
package com.cyrelio.sdk.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sim.SerialLine;
import com.cyrelio.sim.SimulatedReader;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialReadClientTest {
    private final SimulatedReader reader = new SimulatedReader();
    private final SerialReadClient client = SerialReadClient.getInstance();
    private SerialLine line;

    @Before
    public void open() throws Exception {
        line = new SerialLine(reader);
        assertEquals(0, client.openSerialPort(line.path, 115200));
        assertEquals(2, client.getSerialState());
    }

    @After
    public void close() throws Exception {
        client.closeSerialPort();
        line.close();
    }

    @Test
    public void closedPortAnswers225() {
        // After closing, every call must answer 225 without sending anything, which the empty
        // command log at the end confirms.
        assertTrue(client.closeSerialPort());
        assertEquals(0, client.getSerialState());
        // One 18-byte array serves as every buffer, since nothing is read into it on this path.
        byte[] b = new byte[18];
        assertEquals(225, client.readCertWithoutNet().retCode);
        assertEquals(225, client.fingerModuleOper(0));
        assertEquals(225, client.I2C_WriteCrypt(b, 1));
        assertEquals(225, client.I2C_ReadCrypt(b, 0));
        assertEquals("225", client.readICCID());
        assertEquals(225, client.ReadIMSI((byte) 1, b, b, b, b, b));
        assertEquals(225, client.WriteIMSI(b, null));
        assertEquals("225", client.readSMSC());
        assertEquals(225, client.getDeviceInfo().retCode);
        assertEquals(225, client.sendApduCommand(b, b, new short[1]));
        assertEquals(225, client.cardPowerOn());
        assertEquals(225, client.cardPowerOff());
        assertEquals(225, client.searchCardByDn());
        assertArrayEquals(new byte[]{(byte) 225}, client.getDnCode());
        assertTrue(reader.commands.isEmpty());
    }

    @Test
    public void endOfStreamClosesThePort() throws Exception {
        line.close();
        // Closing the far end gives the client's reader end of stream; this waits up to 100 times
        // 20 ms, two seconds, for the state to drop to 0.
        for (int i = 0; i < 100 && client.getSerialState() == 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, client.getSerialState());
        assertEquals(225, client.readCertWithoutNet().retCode);
    }

    @Test
    public void failedOpenAnswers1() throws Exception {
        // a readable file that no reader listens on
        File notAPort = File.createTempFile("ttyS", null);
        notAPort.deleteOnExit();
        assertEquals(1, client.openSerialPort(notAPort.getPath(), 115200));
        assertEquals(0, client.getSerialState());
    }

    @Test
    public void readsCardOffline() {
        reader.card = SimulatedReader.card("李四", "2", "01", "19800101", "上海市黄浦区1号", "310101198001010021",
                "上海市公安局", "20100101", "长期");
        IDCardItem c = client.readCertWithoutNet();
        assertEquals(1, c.retCode);
        // The nine strings come back in the order card takes them, and an expiry text that is not
        // a date passes through unchanged.
        assertArrayEquals(reader.card, new String[]{c.partyName, c.gender, c.nation, c.bornDay, c.certAddress,
                c.certNumber, c.certOrg, c.effDate, c.expDate});
    }

    @Test
    public void noCardAnswersReaderStatus() {
        // With no card present the read answers 0x80 from the reader instead of 1.
        assertEquals(0x80, client.readCertWithoutNet().retCode);
    }

    @Test
    public void fingerModuleOper() {
        assertEquals(0, client.fingerModuleOper(0));
        assertEquals(0, client.fingerModuleOper(1));
        // Operation 5 answers 240 and sends nothing, so only two frames reach the reader, each
        // ending in its operation number.
        assertEquals(240, client.fingerModuleOper(5));
        assertEquals(2, reader.commands.size());
        assertEquals("0a0300", ByteUtils.byteToHexString(reader.commands.get(0)));
        assertEquals("0a0301", ByteUtils.byteToHexString(reader.commands.get(1)));
    }

    @Test
    public void i2cRoundTrip() {
        // Only the first 8 of the 9 bytes are written, so reading 6 from offset 2 gives the stored
        // bytes 3 to 8.
        assertEquals(0, client.I2C_WriteCrypt(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, 8));
        byte[] read = new byte[6];
        assertEquals(0, client.I2C_ReadCrypt(read, 2));
        assertArrayEquals(new byte[]{3, 4, 5, 6, 7, 8}, read);
    }

    @Test
    public void readsIccid() {
        assertEquals(reader.iccid, client.readICCID());
    }

    @Test
    public void imsiRoundTrips() {
        byte[] a = "460001234567890".getBytes(), b = "460119876543210".getBytes();
        // has starts at 9 so the test proves the call overwrites it; one len array serves both
        // lengths, because the lengths are not checked.
        byte[] has = {9}, first = new byte[15], second = new byte[15], len = new byte[1];
        assertEquals(1, client.ReadIMSI((byte) 1, has, first, len, second, len));
        assertEquals(0, has[0]);
        assertEquals(1, client.WriteIMSI(a, null));
        assertEquals(1, client.ReadIMSI((byte) 1, has, first, len, second, len));
        assertEquals(1, has[0]);
        assertArrayEquals(a, first);
        // The first argument becomes the first IMSI, so mode 3 reads b and then a.
        assertEquals(1, client.WriteIMSI(b, a));
        assertEquals(1, client.ReadIMSI((byte) 3, has, first, len, second, len));
        assertArrayEquals(b, first);
        assertArrayEquals(a, second);
    }

    @Test
    public void readsSmsc() {
        // Twelve encoded bytes padded with 0xFF (-1); readSMSC turns them into the digit string.
        reader.smsc = new byte[]{8, (byte) 0x91, 0x68, 0x31, 0x08, 0x10, (byte) 0x83, 0x00, (byte) 0xF0, -1, -1, -1};
        assertEquals("13800138000", client.readSMSC());
    }

    @Test
    public void readsDeviceInfo() {
        DeviceInfo info = client.getDeviceInfo();
        assertEquals(0, info.retCode);
        assertEquals(4, info.readerType);
        assertEquals("READERV1.20", info.softVersion);
        assertEquals("H1.00", info.hardwareVersion);
        assertEquals("0000000012345678", new String(info.id));
    }

    @Test
    public void apduBetweenPowerOnAndOff() {
        byte[] apdu = {0, (byte) 0xA4, 0, 0, 2, 0x3F, 0};
        // The reader answers this APDU through its hex key, and the reply length comes back in
        // len[0].
        reader.apdus.put("00a40000023f00", new byte[]{0x6F, 0x10, (byte) 0x90, 0});
        assertEquals(0, client.cardPowerOn());
        assertTrue(reader.powered);
        byte[] response = new byte[64];
        short[] len = new short[1];
        assertEquals(0, client.sendApduCommand(apdu, response, len));
        assertArrayEquals(reader.apdus.get("00a40000023f00"), Arrays.copyOf(response, len[0]));
        assertEquals(0, client.cardPowerOff());
        assertFalse(reader.powered);
        // After power off the same APDU answers 0x74 instead of 0.
        assertEquals(0x74, client.sendApduCommand(apdu, response, len));
    }

    @Test
    public void readsDn() {
        // Without a DN the search answers the byte 0x80, and both sides widen to -128 in the
        // comparison.
        assertEquals((byte) 0x80, client.searchCardByDn());
        reader.dn = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals(0, client.searchCardByDn());
        assertArrayEquals(reader.dn, client.getDnCode());
    }
}
