/*
 * Upgrades URL object group JSON, whose only format change is renaming "urls" to "objects" for
 * 6.1.0 exports. transformTree first rejects any entity class whose simple name differs by
 * returning null. For 6.1.0 it returns the result of this class's updateJson, which renames the
 * field and then runs the base updateJson, and it does not call the base transformTree. For other
 * versions it delegates to the base transformTree unchanged.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.URLObjectGroup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("URLObjectGroupHandler")
public class URLObjectGroupHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(URLObjectGroupHandler.class);

    @Override
    public <T extends Entity> JsonNode transformTree(Class<T> entityClass, ObjectMapper objectMapper,
            JsonNode jsonRepresentation, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context,ImporterParam param)
    throws NGFWApplicationException {

        // Only simple names are compared, so a class named URLObjectGroup in any package passes
        // this check.
        if (!URLObjectGroup.class.getSimpleName().equals(entityClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
            return null;
        }

        // On the 6.1.0 path the result comes straight from updateJson. The base transformTree is
        // not run for these records.
        if (originalSwVersion.startsWith("6.1.0")) {
            return updateJson(jsonRepresentation, originalSwVersion, handlersMap, param);
        }

        return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
    }

    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, ImporterParam param)
                throws NGFWApplicationException {

        // The version is checked again because updateJson is public and may be reached without
        // going through transformTree. Nodes from other versions go through without the rename.
        if (originalSwVersion.startsWith("6.1.0")) {
            String r1 = "urls";
            String r2 = "objects";
            renameAttributeInJsonNode(node, r1, r2);
        }
        // there is no change in the format of objects,
        // just rename urls as objects and
        // pass it for further processing
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }
}
