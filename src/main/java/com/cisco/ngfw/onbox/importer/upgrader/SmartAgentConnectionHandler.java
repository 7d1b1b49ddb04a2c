/*
 * Checks the smart agent connection JSON before the generic management-entity pre-transform. For
 * sources whose version starts with 6.2.0, 6.2.1 or 6.2.2, a connectionType of REGISTER makes
 * preTransform return null instead of delegating to ManagementEntityHandler. Any other value, and
 * every other version, falls through to super.preTransform with the JSON unchanged. Version 6.2.3
 * does not match these prefixes.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("SmartAgentConnectionHandler")
public class SmartAgentConnectionHandler extends ManagementEntityHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(SmartAgentConnectionHandler.class);
  private static final String REGISTER = "REGISTER";
  private static final String CONNECTION_TYPE = "connectionType";

  @Override
  public <T extends Entity> String preTransform(Class<T> entityClass, ObjectMapper objectMapper,
                                                String jsonRepresentation, String originalSwVersion,
                                                Map<String, UpgradeHandler> handlersMap,
                                                ImporterParam param) throws NGFWApplicationException {

    if(originalSwVersion.startsWith("6.2.2")
        || originalSwVersion.startsWith("6.2.1")
        || originalSwVersion.startsWith("6.2.0")) {
      JsonNode jsonNode = stringToJsonNode(objectMapper, jsonRepresentation);
      // get returns null when the field is absent, so the field must be present. A JSON null falls
      // back to the default text "connectionType", which is not REGISTER, so it takes the
      // evaluation branch.
      if (jsonNode.get(CONNECTION_TYPE).asText(CONNECTION_TYPE).equals(REGISTER)) {
        LOGGER.info("Source version is < 6.2.3 and the device is registered.");
        return null;
      } else {
        LOGGER.info("Source version is < 6.2.3 and the device is in evaluation mode");
      }
    }

    return super.preTransform(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, param);
  }

}
