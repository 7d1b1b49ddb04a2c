/*
 * Pairs a uri with a type; the Lombok all-arguments constructor takes them in field order, uri
 * first.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A class that represents events data
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Events {
    private String uri;
    private String type;
}
