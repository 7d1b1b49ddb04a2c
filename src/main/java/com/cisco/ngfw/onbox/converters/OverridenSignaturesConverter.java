/*
 * Runs the same JSON round trip as the rule group converter, but for a map of string keys to
 * IntrusionRuleState values behind a Map-typed attribute. Null maps and null or empty strings
 * become null, and conversion errors are logged and rethrown unchecked.
 */
package com.cisco.ngfw.onbox.converters;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.neo4j.ogm.typeconversion.AttributeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverridenSignaturesConverter
    implements AttributeConverter<Map<String, IntrusionRuleState>, String>, Serializable {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(OverridenSignaturesConverter.class);

  private static ObjectMapper objectMapper = new ObjectMapper();

  @Override
  public String toGraphProperty(Map<String, IntrusionRuleState> value) {
    // An empty map is not null, so it is written as {} and reads back as an empty map rather than
    // null.
    if (null == value) {
      return null;
    }
    try {
      String jsonStr = objectMapper.writeValueAsString(value);
      return jsonStr;
    } catch (JsonProcessingException e) {
      LOGGER.error(
          "failed to convert overridden signatures to json -- " + e.getMessage());
      throw new IllegalStateException("failed to convert overridden signatures for saving to database", e);
    }
  }

  @Override
  public Map<String, IntrusionRuleState> toEntityAttribute(String value) {
    // StringUtils.isEmpty is true only for null and the empty string; a string of spaces still
    // reaches Jackson, which finds no content and throws, so the call ends in
    // IllegalStateException.
    if (StringUtils.isEmpty(value)) {
      return null;
    }
    Map<String, IntrusionRuleState> overridenSignatures = null;
    try {
      TypeFactory typeFactory = objectMapper.getTypeFactory();
      // Although the declared return type is Map, any non-null result is a HashMap, because the
      // map type is built on HashMap.class.
      MapType mapType =
          typeFactory.constructMapType(HashMap.class, String.class, IntrusionRuleState.class);
      overridenSignatures = objectMapper.readValue(value, mapType);
      return overridenSignatures;
    } catch (IOException e) {
      LOGGER.error(
          "failed to convert overridden signatures FROM json -- " + e.getMessage());
      throw new IllegalStateException(
          "failed to convert overridden signatures after reading from database", e);
    }
  }
}
