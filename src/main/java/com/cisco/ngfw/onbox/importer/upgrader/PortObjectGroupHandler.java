package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The portObjects attribute of {@link PortObjectGroup} exported from 6.1.0 is named objects
 * in the current model, so this handler changes JSON representation to match with new model class.
 *
 */

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("PortObjectGroupHandler")
public class PortObjectGroupHandler extends ConfigEntityHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortObjectGroupHandler.class);

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> toClass, ObjectMapper objectMapper, JsonNode jsonRepresentation,
            String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param)
            throws NGFWApplicationException {

        // The check compares simple names only, so a class from another package with the same
        // simple name would pass.
        if (!PortObjectGroup.class.getSimpleName().equals(toClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class:" + toClass.getSimpleName());
            // Returning null rather than throwing leaves the caller to handle a handler wired to
            // the wrong class.
            return null;
        }

        // JSON representation from version 6.1.0 only needs the attribute rename
        if (originalSwVersion.startsWith("6.1.0")) {
            // Returns straight after the rename, so 6.1.0 input never reaches the parent
            // transformTree.
            return updateJson(jsonRepresentation, originalSwVersion, handlersMap, param);
        }

        // Finally we delegate to parent class to further transform JSON to proper format
        return super.transformTree(toClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
    }

    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            ImporterParam param) throws NGFWApplicationException {
        if (originalSwVersion.startsWith("6.1.0")) {
            renameAttributeInJsonNode(node, "portObjects", "objects");
        }

        // Other versions pass through unchanged to the parent update.
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }
}
