/*
 * Renames three attributes in application JSON exported from 6.1.0 and passes the node to the base
 * update.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 *  Handle upgrades from 6.1 for {@link Application}
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ApplicationHandler")
public class ApplicationHandler extends ConfigEntityHandler{
    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
        ImporterParam param) throws NGFWApplicationException {
        // Only versions with the "6.1.0" prefix are renamed; all others go straight to the base
        // update.
        if (originalSwVersion.startsWith("6.1.0")) {
            renameAttributeInJsonNode(node, "riskIndex", "risk");
            renameAttributeInJsonNode(node, "productivityIndex", "productivity");
            // The same "types" to "applicationTypes" rename is applied to application filter
            // conditions for every version.
            renameAttributeInJsonNode(node, "types", "applicationTypes");
        }
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }
}
