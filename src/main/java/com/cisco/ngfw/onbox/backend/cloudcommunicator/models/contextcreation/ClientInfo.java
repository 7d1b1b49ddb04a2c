/*
 * Six strings describing the client, with Lombok getters, setters, equals, hashCode and toString;
 * only the no-argument constructor exists, so fields are filled through setters.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A class that represents the client (device) information of a context.
 */
@Data
@NoArgsConstructor
public class ClientInfo {
    private String name;
    private String version;
    private String description;
    private String guid;
    private String type;
    private String ip;
}
