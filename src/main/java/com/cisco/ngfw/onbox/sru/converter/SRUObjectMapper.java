/*
 * A Jackson ObjectMapper preset to read JSON written with single quotes and to serialise objects
 * that have no properties instead of failing. Two helpers convert between text and a JsonNode
 * tree, and each logs any Jackson failure and rethrows it as ApplicationException carrying a
 * message key.
 */
package com.cisco.ngfw.onbox.sru.converter;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SRUObjectMapper extends ObjectMapper {
    private static Logger logger = LoggerFactory.getLogger(SRUObjectMapper.class);

    public SRUObjectMapper() {
        configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public JsonNode stringToJsonNode(String jsonRepresentation) {
        try {
            // With ALLOW_SINGLE_QUOTES, text such as {'name':'x'} parses like {"name":"x"}; on
            // failure the log line includes the full input text.
            return readTree(jsonRepresentation);
        } catch (IOException ie) {
            logger.error("Unable to convert string to jsonTree:" + ie.getMessage() + " " + jsonRepresentation);
            throw new ApplicationException("MAPPPER.FailedStringToJsonConversion");
        }
    }

    public String jsonNodeToString(JsonNode jsonNode) {
        try {
            // Only JsonProcessingException is caught here; its message is logged, but the node
            // itself is not.
            return writeValueAsString(jsonNode);
        } catch (JsonProcessingException ie) {
            logger.error("Unable to convert JsonNode to string:" + ie.getMessage());
            throw new ApplicationException("MAPPER.FailedJsonToStringConversion");
        }
    }
}
