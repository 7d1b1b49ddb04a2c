/*
 * Routes tree transformation of imported HA break-status entities entirely to the injected
 * DeploymentStatusHandler, so they get the same JSON upgrade that handler applies; the
 * ManagementEntityHandler transformTree is not called directly here.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("BreakHAStatusHandler")
public class BreakHAStatusHandler extends ManagementEntityHandler {

    /**
     * Spring injects this field, and it must be set before transformTree runs.
     */
    @Autowired
    DeploymentStatusHandler deploymentStatusHandler;

    @Override
    public <T extends Entity> JsonNode transformTree(final Class<T> entityClass, ObjectMapper objectMapper, JsonNode jsonRepresentation, final String originalSwVersion, final Map<String , UpgradeHandler> handlersMap,
                                                     IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        // All arguments, including this handler's entityClass, are passed through unchanged.
        return deploymentStatusHandler.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
    }
}
