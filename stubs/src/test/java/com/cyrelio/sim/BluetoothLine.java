package com.cyrelio.sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Bluetooth line of the simulated reader: reads what the library writes to a Robolectric
 * BluetoothSocket (its output sink) and writes the reader's replies to the socket's input feeder,
 * a few milliseconds later, as over a real link.
 */
public class BluetoothLine implements AutoCloseable {

    private final OutputStream feeder;
    private final Thread thread;

    public BluetoothLine(final SimulatedReader reader, BluetoothSocket socket) {
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        feeder = shadowOf(socket).getInputStreamFeeder();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    int n;
                    while ((n = sink.read(buffer)) > 0) {
                        for (byte[] reply : reader.receive(buffer, n)) {
                            Thread.sleep(10);
                            feeder.write(reply);
                            feeder.flush();
                        }
                    }
                } catch (IOException | InterruptedException closed) {
                    // the line was closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        thread.interrupt();
        feeder.close();
    }
}
