/*
 * Holds one callback uri, with Lombok accessors and value methods.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A class that represents the status call back data
 */
@Data
@NoArgsConstructor
public class StatusCallBack {
    private String uri;
}
