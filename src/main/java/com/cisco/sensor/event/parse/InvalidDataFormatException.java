/*
 * Checked exception that the block and field decoders throw for data with the wrong layout or
 * value; it carries only a message.
 */
package com.cisco.sensor.event.parse;

/**
 * Sensor event data that does not have the expected layout.
 */
public class InvalidDataFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDataFormatException(String message) {
        super(message);
    }
}
