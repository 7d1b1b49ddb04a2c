/*
 * Neo4j OGM attribute converter that stores a map of string keys to SecurityLevel values as one
 * JSON string property and reads it back. Writing turns a null map into null, and reading turns a
 * null or empty string into null. Any Jackson failure in either direction is logged and rethrown
 * as IllegalStateException, so a bad property stops the save or load.
 */
package com.cisco.ngfw.onbox.converters;

import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.neo4j.ogm.typeconversion.AttributeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverridenRuleGroupConverter
    implements AttributeConverter<HashMap<String, SecurityLevel>, String>, Serializable {

  /**
   * The logger is taken for OverridenSignaturesConverter, so messages from this class appear under
   * that logger name.
   */
  private static final Logger LOGGER =
      LoggerFactory.getLogger(OverridenSignaturesConverter.class);

  /**
   * One mapper is shared by all instances; Jackson's ObjectMapper may be used from several threads
   * once configured.
   */
  private static ObjectMapper objectMapper = new ObjectMapper();

  @Override
  public String toGraphProperty(HashMap<String, SecurityLevel> value) {
    if (null == value) {
      return null;
    }
    try {
      String jsonStr = objectMapper.writeValueAsString(value);
      return jsonStr;
    } catch (JsonProcessingException e) {
      LOGGER.error(
          "failed to convert rule group overridden to json -- " + e.getMessage());
      throw new IllegalStateException("failed to convert rule group overridden for saving to database", e);
    }
  }

  @Override
  public HashMap<String, SecurityLevel> toEntityAttribute(String value) {
    if (StringUtils.isEmpty(value)) {
      return null;
    }
    HashMap<String, SecurityLevel> overridenSignatures = null;
    try {
      TypeFactory typeFactory = objectMapper.getTypeFactory();
      // Building the map type tells Jackson to turn each value into SecurityLevel; without it the
      // values would come back as raw JSON types.
      MapType mapType =
          typeFactory.constructMapType(HashMap.class, String.class, SecurityLevel.class);
      overridenSignatures = objectMapper.readValue(value, mapType);
      return overridenSignatures;
    } catch (IOException e) {
      LOGGER.error(
          "failed to convert rule group overridden FROM json -- " + e.getMessage());
      throw new IllegalStateException(
          "failed to convert rule group overridden after reading from database", e);
    }
  }
}
