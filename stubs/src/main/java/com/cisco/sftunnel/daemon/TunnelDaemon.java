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
 * PEERS_ROOT/PEER_UUID/conn.sox, to local clients. This stand-in serves those sockets and
 * joins the peers to each other on this machine: a frame that a client writes on one peer's
 * socket is delivered to the clients registered for the same service on every other peer's
 * socket. A frame is the 8-byte tunnel header (version, service id, length, big-endian)
 * followed by length bytes; a frame for service 8197 registers its sender for the service id
 * in its payload (little-endian short).
 *
 * Start: java com.cisco.sftunnel.daemon.TunnelDaemon PEERS_ROOT PEER_UUID...
 */
public class TunnelDaemon {

    static final short TUNNEL_SERVICE_REQUEST = 8197;

    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final List<ServerSocketChannel> servers = new CopyOnWriteArrayList<ServerSocketChannel>();

    private class Connection implements Runnable {
        final String peerUuid;
        final SocketChannel channel;
        volatile short serviceId = -1;

        Connection(String peerUuid, SocketChannel channel) {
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
            if (to != from && to.serviceId == service && !to.peerUuid.equals(from.peerUuid)) {
                try {
                    to.write(header.duplicate(), body.duplicate());
                } catch (IOException e) {
                    connections.remove(to);
                }
            }
        }
    }

    /**
     * Serves PEERS_ROOT/PEER_UUID/conn.sox for each peer; returns once the sockets are bound.
     */
    public void start(File peersRoot, String... peerUuids) throws IOException {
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
                            Connection connection = new Connection(peerUuid, server.accept());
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
        if (args.length < 2) {
            System.err.println("usage: TunnelDaemon PEERS_ROOT PEER_UUID...");
            System.exit(1);
        }
        String[] peers = new String[args.length - 1];
        System.arraycopy(args, 1, peers, 0, peers.length);
        new TunnelDaemon().start(new File(args[0]), peers);
        Thread.currentThread().join();
    }
}
