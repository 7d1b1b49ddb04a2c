package com.cisco.ngfw.onbox.rest.backwardcompatibility.handlers;

import com.cisco.ngfw.onbox.rest.backwardcompatibility.BackwardCompatibilityException;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Each default returns its input unchanged, so a subclass overrides only the conversions it needs;
 * apiVersion is the version the client asked for.
 */
public abstract class BackwardCompatibilityHandlerBase {

    public JsonNode convertOutputData(String apiVersion, JsonNode originalJsonNode)
            throws BackwardCompatibilityException {
        // no need to do anything on the given jsonNode
        return originalJsonNode;
    }

    /**
     * Rewrites a request path from an older API version into the current one before routing.
     */
    public String convertToLatestPath(String apiVersion, String originalPath)
            throws BackwardCompatibilityException {
        // nothing is required by default
        return originalPath;
    }

    public JsonNode convertInputData(String apiVersion, JsonNode originalJsonNode)
            throws BackwardCompatibilityException {
        // the input data is returned unchanged by default
        return originalJsonNode;
    }
}
