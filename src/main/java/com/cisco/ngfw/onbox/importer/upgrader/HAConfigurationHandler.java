/*
 * Edits the HA configuration JSON tree before the common config-entity transform. For source
 * versions starting with 6.3.0 or 6.4.0, a sharedKey that is present, not JSON null and not empty
 * is overwritten with a fixed text value. Every tree, changed or not, then goes to
 * super.transformTree.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * No bean name is given, so Spring registers this handler under its default name derived from the
 * class name.
 */
@Component
public class HAConfigurationHandler extends ConfigEntityHandler {

    private static final  Logger LOGGER = LoggerFactory.getLogger(HAConfigurationHandler.class);

    /*
     * For 6.3.0 and 6.4.0 sources, a non-empty shared key is replaced with a fixed marker value.
     */
    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper, JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        if (originalSwVersion.startsWith("6.3.0") || originalSwVersion.startsWith("6.4.0")) {
            JsonNode sharedKey = jsonRepresentation.get("sharedKey");
            // A missing field gives null, and an explicit JSON null equals the NullNode singleton;
            // both leave the field as is. An empty string is also left as is, and a non-text value
            // is tested by its asText form.
            if (sharedKey != null && !sharedKey.equals(NullNode.getInstance()) && !sharedKey.asText().isEmpty()) {
                ((ObjectNode) jsonRepresentation).set("sharedKey", new TextNode("therewasabug"));
            }
        }
        // Versions other than these two prefixes reach this call with the tree untouched.
        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);

    }

}
