/*
 * Holds a service type and its list of Api entries, with Lombok accessors and value methods.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.services;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Class to hold a cloud service and its apis.
 */
@Data
@NoArgsConstructor
public class Service {
    private String type;
    private List<Api> apis;
}
