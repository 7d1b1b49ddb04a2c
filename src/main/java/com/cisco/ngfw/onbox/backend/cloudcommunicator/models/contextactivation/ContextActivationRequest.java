/*
 * Holds one token, with Lombok accessors, equals, hashCode and toString, and both an empty and a
 * one-argument constructor.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextactivation;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A class to represent context activation request
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContextActivationRequest {
    private String token;
}
