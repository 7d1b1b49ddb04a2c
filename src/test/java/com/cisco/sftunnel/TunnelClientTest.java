/*
 * Checks that getTunnelHeader returns null until all of a header's bytes have arrived, then builds
 * the header. A connected pair of Unix socket channels links the test writer to the client's
 * channel, which is set to non-blocking.
 */
package com.cisco.sftunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.sftunnel.message.TunnelHeader;

import java.nio.ByteBuffer;

import jnr.unixsocket.UnixSocketChannel;

import org.junit.jupiter.api.Test;

/**
 * A tunnel header that arrives over two reads of the non-blocking channel is built only once all
 * eight bytes are in.
 */
class TunnelClientTest {

    @Test
    void headerSplitAcrossReadsIsBuiltWhenComplete() throws Exception {
        UnixSocketChannel[] pair = UnixSocketChannel.pair();
        try {
            TunnelClient client = new TunnelClient("peer", (short) 9);
            client.channel = pair[0];
            client.channel.configureBlocking(false);
            // The header is made of the version, service id 9 and length 100: two shorts and an
            // int.
            ByteBuffer header = ByteBuffer.allocate(TunnelHeader.SIZE).putShort(TunnelClient.MESSAGE_VERSION).putShort((short) 9).putInt(100);
            header.flip();

            // A limit of 4 sends only the version and service id, so the first read cannot
            // complete the header.
            header.limit(4);
            pair[1].write(header);
            assertNull(client.getTunnelHeader());

            // Raising the limit sends the last four bytes, the length. The second call must keep
            // the earlier bytes, since service id 9 came in the first write.
            header.limit(TunnelHeader.SIZE);
            pair[1].write(header);
            TunnelHeader read = client.getTunnelHeader();
            assertNotNull(read);
            assertEquals(9, read.getServiceId());
            assertEquals(100, read.getLength());
        } finally {
            // Both ends are closed even when an assertion fails.
            pair[0].close();
            pair[1].close();
        }
    }
}
