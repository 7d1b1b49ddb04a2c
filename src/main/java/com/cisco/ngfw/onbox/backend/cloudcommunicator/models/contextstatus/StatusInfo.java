/*
 * Holds the type, status and description strings of one status entry, with Lombok accessors and
 * value methods.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextstatus;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A class that represents one status entry of a context
 */
@Data
@NoArgsConstructor
public class StatusInfo {
    private String type;
    private String status;
    private String description;
}
