/*
 * Writes a tunnel message with a guaranteed header to a byte array, then reads it back through a
 * stream whose array reads return at most three bytes each. The values only match if the reading
 * side puts each field together across several short reads.
 */
package com.cisco.sftunnel.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * A guaranteed message read from a stream that hands out a few bytes per read keeps its framing.
 */
class GuaranteedHeaderTest {

    @Test
    void headerReadInSmallChunksKeepsSessionAndIndex() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 42 and 7 passed here are the session id and index that the asserts below expect
        // back, next to the payload.
        new TunnelMessage((short) 5, new TunnelData("hello".getBytes()), 42, (short) 7).write(out);

        // Hands out at most three bytes per read, as a socket stream may.
        FilterInputStream chunked = new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Only the array read is capped at three bytes. Single-byte reads go through the
                // plain FilterInputStream path unchanged.
                return super.read(b, off, Math.min(len, 3));
            }
        };
        TunnelMessage read = new TunnelMessage(new DataInputStream(chunked), true);

        assertEquals(42, read.getGuaranteedHeader().getSessionId());
        assertEquals(7, read.getGuaranteedHeader().getIndex());
        assertArrayEquals("hello".getBytes(), read.getData().getBytes());
    }
}
