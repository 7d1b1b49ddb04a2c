/*
 * Holds a name, a port, a TLS flag and a topic; the primitive port and tls default to 0 and false.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A class that represents an http data input
 */
@Data
@NoArgsConstructor
public class Http {
    private String name;
    private int port;
    private boolean tls;
    private String topic;
}
