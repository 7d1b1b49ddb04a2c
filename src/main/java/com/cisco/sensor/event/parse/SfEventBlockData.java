/*
 * Wraps one received block array without copying it and decodes its 8-byte header on demand.
 */
package com.cisco.sensor.event.parse;

/**
 * One framed sensor event block: a 4-byte type, a 4-byte big-endian length, then the data.
 */
public class SfEventBlockData {

    private final byte[] dataWithHeaders;

    public SfEventBlockData(byte[] dataWithHeaders) {
        this.dataWithHeaders = dataWithHeaders;
    }

    public byte[] getDataWithHeaders() {
        return dataWithHeaders;
    }

    public int getBlockType() throws InvalidDataFormatException {
        // Bytes 0-3, big-endian and signed. An array shorter than 4 bytes throws
        // InvalidDataFormatException.
        return NumberDecoder.getSignedInt32(dataWithHeaders, 0, true);
    }

    public int getDataLength() throws InvalidDataFormatException {
        // Bytes 4-7, so the array needs at least 8 bytes.
        return NumberDecoder.getSignedInt32(dataWithHeaders, 4, true);
    }
}
