/*
 * Stores a list of BootstrapEvent objects in a single graph property as a JSON array string, and
 * rebuilds the list when the property is read, using one shared Jackson ObjectMapper. A null list
 * is stored as null, and a null or empty string reads back as null rather than as an empty list.
 */
package com.cisco.ngfw.onbox.converters;

import com.cisco.ngfw.onbox.models.BootstrapEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.neo4j.ogm.typeconversion.AttributeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * converts bootstrap events to/from a JSON string repr for storage in graph db
 */
public class BootstrapEventConverter implements AttributeConverter<List<BootstrapEvent>, String>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BootstrapEventConverter.class);

    static private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String toGraphProperty(List<BootstrapEvent> value) {

        if(null == value) {
            return null;
        }

        // convert to Json
        try {
            String jsonStr = objectMapper.writeValueAsString(value);
            return jsonStr;

        } catch (JsonProcessingException e) {
            LOGGER.error("failed to convert BootstrapEvent TO json -- " + e.getMessage());
            throw new IllegalStateException("failed to convert BootstrapEvent for saving to database", e);
        }
    }

    @Override
    public List<BootstrapEvent> toEntityAttribute(String value) {

        if(StringUtils.isEmpty(value)) {
            return null;
        }

        List<BootstrapEvent> messages = new ArrayList<>();

        try {
            JsonNode jsonTree = objectMapper.readTree(value);
            // The stored text null parses to a JSON null node, which also maps to a null list.
            if (jsonTree.isNull()) {
                return null;
            }

            // For an array this walks its items in order; an empty array such as [] yields an
            // empty list.
            Iterator<JsonNode> iterator = jsonTree.elements();
            while (iterator.hasNext()) {
                BootstrapEvent msg = objectMapper.treeToValue(iterator.next(), BootstrapEvent.class);
                messages.add(msg);
            }

        } catch (IOException e) {
            LOGGER.error("failed to convert BootstrapEvent FROM json -- " + e.getMessage());
            throw new IllegalStateException("failed to convert BootstrapEvent after reading from database", e);
        }

        return messages;
    }
}
