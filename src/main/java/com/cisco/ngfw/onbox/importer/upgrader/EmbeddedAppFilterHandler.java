/*
 * Renames the applicationFilterConditions attribute of an embedded app filter JSON node to
 * conditions, then passes the node on to the parent updateJson.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component("EmbeddedAppFilterHandler")
public class EmbeddedAppFilterHandler extends ConfigEntityHandler {

    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, ImporterParam param) throws NGFWApplicationException {

        // the filter conditions are stored under "conditions" now
        renameAttributeInJsonNode(node,
                "applicationFilterConditions", "conditions");
        // The rename runs first, so the parent's processing sees only the new attribute name.
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }


}
