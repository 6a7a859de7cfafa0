package com.cyrelio.sim;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The serial line of the simulated reader: listens on a Unix-domain socket at the port's path (what
 * the SerialPort stand-in connects to) and answers what each connection writes. Closing the line
 * ends its connections, as unplugging the reader would.
 */
public class SerialLine implements AutoCloseable {

    public final SimulatedReader reader;
    public final String path;
    private final ServerSocketChannel server;
    private final List<SocketChannel> connections = new CopyOnWriteArrayList<>();

    public SerialLine(SimulatedReader reader) throws IOException {
        this.reader = reader;
        Path dir = Files.createTempDirectory("serial");
        path = dir.resolve("ttyS3").toString();
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        serve(server.accept());
                    }
                } catch (IOException closed) {
                    // the line was closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(final SocketChannel channel) {
        connections.add(channel);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer in = ByteBuffer.allocate(4096);
                try {
                    while (channel.read(in) > 0) {
                        List<byte[]> replies = reader.receive(in.array(), in.position());
                        if (!replies.isEmpty()) {
                            // a reader answers after some milliseconds; the library starts its wait after writing
                            Thread.sleep(20);
                        }
                        for (byte[] reply : replies) {
                            ByteBuffer out = ByteBuffer.wrap(reply);
                            while (out.hasRemaining()) {
                                channel.write(out);
                            }
                        }
                        in.clear();
                    }
                } catch (IOException | InterruptedException closed) {
                    // the port was closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (SocketChannel channel : connections) {
            channel.close();
        }
        Files.deleteIfExists(Path.of(path));
    }
}
