/*
 * Decodes fixed-size integers from byte arrays, checking bounds first so that a bad offset
 * surfaces as InvalidDataFormatException instead of an array error.
 */
package com.cisco.sensor.event.parse;

/**
 * Reads numbers out of the raw bytes of sensor event blocks.
 */
public class NumberDecoder {

    private NumberDecoder() {
    }

    /**
     * @return the signed 32-bit number of the 4 bytes at offset, big-endian when bigEndian is set
     */
    public static int getSignedInt32(byte[] bytes, int offset, boolean bigEndian) throws InvalidDataFormatException {
        if (offset < 0 || offset + 4 > bytes.length) {
            throw new InvalidDataFormatException("Invalid offset " + offset);
        }
        int value = 0;
        // Bytes are shifted in most significant first, and little-endian reads index 3 down to 0.
        // E.g. 00 00 01 02 gives 258 big-endian, and FF FF FF FF gives -1.
        for (int i = 0; i < 4; i++) {
            int b = bytes[offset + (bigEndian ? i : 3 - i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }
}
