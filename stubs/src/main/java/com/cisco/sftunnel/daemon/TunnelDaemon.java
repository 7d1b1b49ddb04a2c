package com.cisco.sftunnel.daemon;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the tunnel daemon of the appliance (a host program, not part of this project).
 * The real daemon keeps an encrypted tunnel to each peer and serves a Unix socket per peer,
 * PEERS_ROOT/PEER_UUID/conn.sox, to local clients. This stand-in serves those sockets for one or
 * more boxes, each named by its own uuid (LOCAL_AUTHORITY), and joins them on this machine as the
 * tunnel does: a frame that a client of box A writes on its socket for peer B is delivered only to
 * the clients of box B registered for the same service on B's socket for peer A. A frame is the
 * 8-byte tunnel header (version, service id, length, big-endian) followed by length bytes; a frame
 * for service 8197 registers its sender for the service id in its payload (little-endian short).
 *
 * Start: java com.cisco.sftunnel.daemon.TunnelDaemon PEERS_ROOT LOCAL_UUID PEER_UUID[,PEER_UUID...]...
 * (one such triple per box; boxes may share a PEERS_ROOT).
 */
public class TunnelDaemon {

    static final short TUNNEL_SERVICE_REQUEST = 8197;

    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final List<ServerSocketChannel> servers = new CopyOnWriteArrayList<ServerSocketChannel>();

    private class Connection implements Runnable {
        final String localUuid;
        final String peerUuid;
        final SocketChannel channel;
        volatile short serviceId = -1;

        Connection(String localUuid, String peerUuid, SocketChannel channel) {
            this.localUuid = localUuid;
            this.peerUuid = peerUuid;
            this.channel = channel;
        }

        public void run() {
            try {
                while (true) {
                    ByteBuffer header = ByteBuffer.allocate(8);
                    readFully(header);
                    header.flip();
                    header.getShort();
                    short service = header.getShort();
                    int length = header.getInt();
                    ByteBuffer body = ByteBuffer.allocate(length);
                    readFully(body);
                    body.flip();
                    if (service == TUNNEL_SERVICE_REQUEST) {
                        serviceId = body.order(ByteOrder.LITTLE_ENDIAN).getShort();
                    } else {
                        header.rewind();
                        relay(this, service, header, body);
                    }
                }
            } catch (IOException e) {
                connections.remove(this);
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
            }
        }

        void readFully(ByteBuffer buf) throws IOException {
            while (buf.hasRemaining()) {
                if (channel.read(buf) < 0) {
                    throw new IOException("closed");
                }
            }
        }

        /** Writes the frame in one piece, as the daemon does: a client reads its parts back to back. */
        synchronized void write(ByteBuffer header, ByteBuffer body) throws IOException {
            ByteBuffer frame = ByteBuffer.allocate(header.remaining() + body.remaining());
            frame.put(header).put(body).flip();
            while (frame.hasRemaining()) {
                channel.write(frame);
            }
        }
    }

    void relay(Connection from, short service, ByteBuffer header, ByteBuffer body) {
        for (Connection to : connections) {
            if (to.serviceId == service && to.localUuid.equals(from.peerUuid) && to.peerUuid.equals(from.localUuid)) {
                try {
                    to.write(header.duplicate(), body.duplicate());
                } catch (IOException e) {
                    connections.remove(to);
                }
            }
        }
    }

    /**
     * Serves PEERS_ROOT/PEER_UUID/conn.sox for each peer of the box localUuid; returns once the
     * sockets are bound.
     */
    public void start(File peersRoot, final String localUuid, String... peerUuids) throws IOException {
        for (final String peerUuid : peerUuids) {
            File dir = new File(peersRoot, peerUuid);
            dir.mkdirs();
            File sox = new File(dir, "conn.sox");
            sox.delete();
            final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(sox.toPath()));
            servers.add(server);
            Thread acceptor = new Thread("tunnel-" + peerUuid) {
                public void run() {
                    try {
                        while (true) {
                            Connection connection = new Connection(localUuid, peerUuid, server.accept());
                            connections.add(connection);
                            Thread reader = new Thread(connection, "tunnel-" + peerUuid + "-client");
                            reader.setDaemon(true);
                            reader.start();
                        }
                    } catch (IOException e) {
                        // socket closed: stop accepting
                    }
                }
            };
            acceptor.setDaemon(true);
            acceptor.start();
        }
    }

    public void stop() throws IOException {
        for (ServerSocketChannel server : servers) {
            server.close();
        }
        for (Connection connection : connections) {
            connection.channel.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args.length % 3 != 0) {
            System.err.println("usage: TunnelDaemon PEERS_ROOT LOCAL_UUID PEER_UUID[,PEER_UUID...]...");
            System.exit(1);
        }
        TunnelDaemon daemon = new TunnelDaemon();
        for (int i = 0; i < args.length; i += 3) {
            daemon.start(new File(args[i]), args[i + 1], args[i + 2].split(","));
        }
        Thread.currentThread().join();
    }
}
