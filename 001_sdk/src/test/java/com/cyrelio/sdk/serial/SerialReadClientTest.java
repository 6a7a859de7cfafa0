package com.cyrelio.sdk.serial;

import static org.junit.Assert.assertEquals;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sim.SerialLine;
import com.cyrelio.sim.SimulatedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialReadClientTest {
    @Test
    public void readsCard() throws Exception {
        SimulatedReader reader = new SimulatedReader();
        reader.card = SimulatedReader.card("张三", "1", "01", "19900101", "北京市东城区某街1号", "110101199001011234", "北京市公安局东城分局", "20200101", "20400101");
        try (SerialLine line = new SerialLine(reader)) {
            SerialReadClient client = SerialReadClient.getInstance();
            assertEquals(0, client.openSerialPort(line.path, 115200));
            long t = System.currentTimeMillis();
            IDCardItem item = client.readCertWithoutNet();
            System.out.println("took " + (System.currentTimeMillis() - t));
            assertEquals(1, item.retCode);
            assertEquals("张三", item.partyName);
            assertEquals("110101199001011234", item.certNumber);
            assertEquals("20400101", item.expDate);
            System.out.println(client.readICCID() + " " + client.getDeviceInfo().softVersion);
            client.closeSerialPort();
        }
    }
}
