/*
 * Renames the profile's "realmServer" attribute to "authenticationIdentitySource" in JSON exported
 * from 6.2.x releases, then runs the base JSON update.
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
 *  Handle upgrades from 6.2 for {@link AnyConnectProfile}
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("AnyConnectProfileHandler")
public class AnyConnectProfileHandler extends ConfigEntityHandler{
    @Override
    public JsonNode updateJson(JsonNode node, String originalSwVersion,
                               Map<String, UpgradeHandler> handlersMap, ImporterParam param)
                               throws NGFWApplicationException {
        // Covers 6.2.0 through 6.2.3 by prefix; for example "6.3.0" skips the rename.
        if (originalSwVersion.startsWith("6.2.3") || originalSwVersion.startsWith("6.2.2")
            || originalSwVersion.startsWith("6.2.1") || originalSwVersion.startsWith("6.2.0")) {
            // The rename happens before the base-class update, so that update sees the node with
            // the new attribute name.
            renameAttributeInJsonNode(node, "realmServer", "authenticationIdentitySource");
        }
        return super.updateJson(node, originalSwVersion, handlersMap, param);
    }
}
