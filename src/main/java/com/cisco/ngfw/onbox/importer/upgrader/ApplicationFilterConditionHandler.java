/*
 * Renames the "types" attribute to "applicationTypes" in every imported application filter
 * condition, whatever the source version, before the base update.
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
 *  Handle upgrades for {@link ApplicationFilterCondition}
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ApplicationFilterConditionHandler")
public class ApplicationFilterConditionHandler extends ConfigEntityHandler{
    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
         ImporterParam param) throws NGFWApplicationException {
         // No version check: the rename is attempted for every source version, then the base class
         // processes the node.
         renameAttributeInJsonNode(node, "types", "applicationTypes");
         return super.updateJson(node, originalSwVersion, handlersMap, param);
    }
}
