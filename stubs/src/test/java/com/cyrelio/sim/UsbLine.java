package com.cyrelio.sim;

import android.hardware.usb.UsbDeviceConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The USB line of the simulated reader, over Robolectric's shadow UsbDeviceConnection: reads what the
 * library writes on its current connection and sends each reply in 64-byte packets [number (from 1),
 * 63 bytes of the reply]. It answers cmd_lost_pack (09 12 n) by sending packet n of the last reply
 * again, unless the packet is named in {@link #unanswered}, and leaves out the packets named in
 * {@link #drop} once.
 */
public class UsbLine implements AutoCloseable {

    public final Set<Integer> drop = ConcurrentHashMap.newKeySet();
    public final Set<Integer> unanswered = ConcurrentHashMap.newKeySet();
    private final SimulatedReader reader;
    private final Supplier<UsbDeviceConnection> connection;
    private final Thread thread;
    private volatile boolean closed;
    private byte[] last = new byte[0];

    /** connection: the library's current connection, null while it has none. */
    public UsbLine(SimulatedReader reader, Supplier<UsbDeviceConnection> connection) {
        this.reader = reader;
        this.connection = connection;
        // one long-lived thread writes the incoming data: the pipes check that their writer is alive
        thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        UsbDeviceConnection c = null;
        InputStream in = null;
        byte[] buf = new byte[4096];
        while (!closed) {
            try {
                if (connection.get() != c) {
                    c = connection.get();
                    in = c == null ? null : Shadows.shadowOf(c).getOutgoingDataStream();
                }
                int n = in == null ? 0 : in.available();
                if (n == 0) {
                    Thread.sleep(1);
                    continue;
                }
                n = in.read(buf, 0, Math.min(n, buf.length));
                for (byte[] reply : reader.receive(buf, n)) {
                    if (reply[7] == 0x09 && reply[8] == 0x12) {
                        byte[] cmd = reader.commands.get(reader.commands.size() - 1);
                        if (!unanswered.contains(cmd[2] & 0xFF)) {
                            send(c, cmd[2] & 0xFF);
                        }
                        continue;
                    }
                    last = reply;
                    for (int p = 1; (p - 1) * 63 < reply.length; p++) {
                        if (!drop.remove(p)) {
                            send(c, p);
                        }
                    }
                }
            } catch (Exception e) {
                c = null; // the connection was closed or not yet claimed: look again
            }
        }
    }

    private void send(UsbDeviceConnection c, int p) throws Exception {
        byte[] packet = new byte[64];
        packet[0] = (byte) p;
        int off = (p - 1) * 63;
        System.arraycopy(last, off, packet, 1, Math.min(63, last.length - off));
        Shadows.shadowOf(c).writeIncomingData(packet);
        // wake the reading UsbRequest: a pipe does not notify its reader on write
        OutputStream pipe = ReflectionHelpers.getField(Shadow.extract(c.requestWait()), "incomingDataPipedOutputStream");
        pipe.flush();
    }

    @Override
    public void close() {
        closed = true;
    }
}
