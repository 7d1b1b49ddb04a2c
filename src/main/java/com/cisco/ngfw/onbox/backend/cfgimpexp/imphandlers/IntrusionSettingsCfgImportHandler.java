package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Converts the IntrusionSettings.syslogServer field from a single entity to a list entity (syslogServers) when
 * the import file contains the single field.
 */
@Component
public class IntrusionSettingsCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<IntrusionSettings> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionSettingsCfgImportHandler.class);

    /**
     * Migrates the single syslogServer field to the syslogServers array. This runs before super so
     * that conversion only sees the list field.
     */
    @Override
    protected boolean processImportedEntityBeforeConvert(Class<? extends IntrusionSettings> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {
        ObjectNode objectNode = (ObjectNode) jsonNode;
        // Only the presence of the field is checked. When syslogServer is absent, any existing
        // syslogServers value is left untouched.
        if (objectNode.has("syslogServer")) {
            final JsonNode syslogServer = objectNode.get("syslogServer");
            if (!syslogServer.isNull()) {
                // Create the new syslogServers field holding the single server
                LOGGER.info("Converting the single syslogServer in the import file to an array of syslogServers.");
                // putArray replaces any syslogServers already in the node. If both fields are
                // present, the array ends up holding only the single server.
                ArrayNode arrayNode = objectNode.putArray("syslogServers");
                arrayNode.add(syslogServer);
            } else {
                LOGGER.info("syslogServer is null, no need to create syslogServers.");
            }
            // remove the syslogServer field, since it is no longer needed.
            objectNode.remove("syslogServer");
        }

        return super.processImportedEntityBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);
    }
}
