/*
 * For network object groups from 6.1.0 configurations, renames the networkObjects JSON attribute
 * to objects and then applies the ConfigEntityHandler JSON update. Records from other releases get
 * only the inherited update.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("NetworkObjectGroupHandler")
public class NetworkObjectGroupHandler extends ConfigEntityHandler {

    @Override
    public JsonNode updateJson(JsonNode entityJsonNode, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap,
            ImporterParam param) throws NGFWApplicationException {
        if (originalSwVersion.startsWith("6.1.0")) {

            // The rename runs before super.updateJson, so the inherited update sees the members
            // under objects.
            renameAttributeInJsonNode(entityJsonNode, "networkObjects", "objects");
        }
        return super.updateJson(entityJsonNode, originalSwVersion, handlersMap, param);
    }   
}
