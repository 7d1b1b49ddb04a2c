package com.cisco.ngfw.onbox.constants;

/**
 * Holds fixed port numbers that the HTTPS port must not reuse.
 */
public class DataInterfaceHttpsPortConstants {
    /**
     * SSH Port is static with a value of 22
     */
    public static final int DEFAULT_SSH_PORT = 22;
}
