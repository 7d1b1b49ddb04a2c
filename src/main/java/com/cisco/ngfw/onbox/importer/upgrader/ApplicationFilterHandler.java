/*
 * Renames "applicationFilterConditions" to "conditions" in every imported application filter's
 * JSON, then delegates to the base update.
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
 *  Handle upgrades for {@link ApplicationFilter}
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ApplicationFilterHandler")
public class ApplicationFilterHandler extends ConfigEntityHandler{
    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
         ImporterParam param) throws NGFWApplicationException {
            // Applied for every source version, before the base class handles the node.
            renameAttributeInJsonNode(node, "applicationFilterConditions", "conditions");
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }
}
