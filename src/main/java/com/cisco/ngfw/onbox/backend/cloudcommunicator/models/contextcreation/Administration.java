/*
 * Wraps one Auth, with Lombok accessors and value methods, and both an empty and a one-argument
 * constructor.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A class that represents administration data
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Administration {
    private Auth auth;
}
