/*
 * Groups a context's id, client info, settings, status and endpoint list; the status reuses
 * ContextStatusResponse from the context-status models, and only a no-argument constructor exists.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextstatus.ContextStatusResponse;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A class to represent context creation response
 */
@Data
@NoArgsConstructor
public class ContextCreationResponse {
    private String id;
    private ClientInfo clientInfo;
    private Settings settings;
    private ContextStatusResponse status;
    private List<EndPointInfo> endpoints;
}
