/*
 * Pairs an endpoint type with its uri; Lombok generates accessors, value methods and a (type, uri)
 * constructor in field order.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A class that represents an end point of a context
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EndPointInfo {
    private String type;
    private String uri;
}
