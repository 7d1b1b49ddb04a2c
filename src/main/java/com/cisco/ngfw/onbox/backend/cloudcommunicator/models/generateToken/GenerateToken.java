/*
 * Pairs a type with a Data payload; lombok.Data is written out in full so that the name Data
 * refers to the field's type.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.generateToken;

import lombok.NoArgsConstructor;

/**
 * Class to hold the request of Get registration token cloud API call.
 */
@lombok.Data
@NoArgsConstructor
public class GenerateToken {
    private String type;
    private Data data;
}
