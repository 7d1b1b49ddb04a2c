/*
 * Renames the license JSON attribute type to licenseType when the configuration comes from a 6.1.0
 * release, then applies the inherited management-entity JSON update. Records from any other
 * version go straight to the superclass.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("LicenseHandler")
public class LicenseHandler extends ManagementEntityHandler {
	
    private final static Logger LOGGER = LoggerFactory.getLogger(LicenseHandler.class);

	@Override
	public JsonNode updateJson(JsonNode entityJsonNode, String originalSwVersion,
			Map<String, UpgradeHandler> handlersMap,
			ImporterParam param) throws NGFWApplicationException {
		// startsWith matches any build string with this prefix, such as 6.1.0-50. The rename
		// happens before super.updateJson, so the inherited update already sees licenseType.
		if (originalSwVersion.startsWith("6.1.0")) {
			renameAttributeInJsonNode(entityJsonNode, "type", "licenseType");
		} 
		return super.updateJson(entityJsonNode, originalSwVersion, handlersMap, param);
	}

	
}
