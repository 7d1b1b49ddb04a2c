/*
 * Refuses to convert data in either direction. Each convert method throws with the
 * VAL.configImpExpUnsupportedVersion key and no message arguments, whatever apiVersion or JSON it
 * receives, so no input or output passing through this handler is adapted.
 */
package com.cisco.ngfw.onbox.rest.backwardcompatibility.handlers;

import com.cisco.ngfw.onbox.rest.backwardcompatibility.BackwardCompatibilityException;
import com.fasterxml.jackson.databind.JsonNode;

public class ScheduleConfigImportBackwardCompatibilityHandler extends BackwardCompatibilityHandlerBase {

    @Override
    public JsonNode convertOutputData(String apiVersion, JsonNode originalJsonNode) throws BackwardCompatibilityException {
        throw new BackwardCompatibilityException("VAL.configImpExpUnsupportedVersion", new String[0]);
    }

    @Override
    public JsonNode convertInputData(String apiVersion, JsonNode originalJsonNode) throws BackwardCompatibilityException {
        throw new BackwardCompatibilityException("VAL.configImpExpUnsupportedVersion", new String[0]);
    }
}
