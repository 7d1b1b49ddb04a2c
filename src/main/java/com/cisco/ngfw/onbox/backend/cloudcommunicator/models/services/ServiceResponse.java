/*
 * Wraps a list of Service entries; the list stays null until set, since only a no-argument
 * constructor exists.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.services;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Class to hold the response of the services cloud API call.
 */
@Data
@NoArgsConstructor
public class ServiceResponse {
    private List<Service> services;
}
