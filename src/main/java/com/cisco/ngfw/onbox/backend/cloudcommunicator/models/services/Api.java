/*
 * Holds the type, url, version and subtype strings of one API, with Lombok accessors and value
 * methods.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.services;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Class to hold one api of a cloud service.
 */
@Data
@NoArgsConstructor
public class Api {
    private String type;
    private String url;
    private String version;
    private String subtype;
}
