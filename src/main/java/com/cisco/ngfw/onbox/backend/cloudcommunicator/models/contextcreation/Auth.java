/*
 * Holds a single key string, with Lombok accessors and value methods, and both an empty and an
 * all-arguments constructor.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A class that represents the administration auth data
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Auth {
    private String key;
}
