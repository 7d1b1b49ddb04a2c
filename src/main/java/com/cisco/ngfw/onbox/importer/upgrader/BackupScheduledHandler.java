/*
 * Rewrites the encryptionKey field of an imported scheduled-backup JSON tree from an object
 * holding encryptedString into a plain string, then passes the tree to the ManagementEntityHandler
 * transformation. The rewrite does not depend on the source version.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("BackupScheduledHandler")
public class BackupScheduledHandler extends ManagementEntityHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupScheduledHandler.class);
    private static final String ENCRYPTION_KEY = "encryptionKey";

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper, JsonNode jsonRepresentation, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        // A root that is not an object is only logged and passed on unchanged.
        if (jsonRepresentation instanceof ObjectNode) {
            JsonNode encryptionKeyObjectNode = jsonRepresentation.get(ENCRYPTION_KEY);
            // If encryptionKey node has valid object node: we need to set string node instead of object
            if ((encryptionKeyObjectNode != null) && (encryptionKeyObjectNode.isObject())) {
                // Stays null unless encryptedString is text, so a missing or non-text
                // encryptedString leaves encryptionKey as JSON null.
                String encryptionKeyString = null;
                JsonNode encryptionKeyStringNode = encryptionKeyObjectNode.get("encryptedString");

                if (encryptionKeyStringNode != null && encryptionKeyStringNode.isTextual()) {
                    LOGGER.info("Set encryptedString to encryptionKey field");
                    // E.g. {"encryptionKey": {"encryptedString": "abc"}} becomes {"encryptionKey":
                    // "abc"}.
                    encryptionKeyString = encryptionKeyStringNode.asText();
                } else {
                    LOGGER.info("BackupScheduled encryptedString is null or not a string, setting encryptionKey to null");
                }

                ((ObjectNode) jsonRepresentation).put(ENCRYPTION_KEY, encryptionKeyString);
            } else {
                // An absent key, or one that is already a string or another non-object value, is
                // left as it is.
                LOGGER.info("BackupScheduled encryptionKey is null or not an object node");
            }
        } else {
            LOGGER.warn("BackupScheduled json is not an object node");
        }
        // Every path, whether rewritten or not, ends in the parent transformTree.
        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
    }
}
