/*
 * Runs one offline card read end to end. A simulated reader holds the card fields, a SerialLine
 * exposes it at a file path that the serial client opens at 115200 baud, and the decoded item's
 * fields are printed. The port is closed inside the try block, before the line itself closes, so
 * the client is done with the path first.
 */
package com.cyrelio.example;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sim.SerialLine;
import com.cyrelio.sim.SimulatedReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: reads an ID card offline from the simulated reader over the serial port and prints it.
 * Run: mvn -B -q test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    @Test
    public void readCard() throws Exception {
        SimulatedReader reader = new SimulatedReader();
        // The nine values go in the order the printed fields take, from name through expiry date.
        reader.card = SimulatedReader.card("王小明", "1", "01", "19951231", "广州市天河区天河路8号",
                "440106199512310018", "广州市公安局天河分局", "20150101", "20350101");
        try (SerialLine line = new SerialLine(reader)) {
            SerialReadClient client = SerialReadClient.getInstance();
            client.openSerialPort(line.path, 115200);
            IDCardItem card = client.readCertWithoutNet();
            client.closeSerialPort();
            System.out.println("retCode     " + card.retCode);
            System.out.println("name        " + card.partyName);
            System.out.println("gender      " + card.gender);
            System.out.println("nation      " + card.nation);
            System.out.println("born        " + card.bornDay);
            System.out.println("address     " + card.certAddress);
            System.out.println("number      " + card.certNumber);
            System.out.println("authority   " + card.certOrg);
            System.out.println("valid       " + card.effDate + " - " + card.expDate);
        }
    }
}
