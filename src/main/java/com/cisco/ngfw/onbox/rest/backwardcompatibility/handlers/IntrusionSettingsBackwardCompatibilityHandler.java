/*
 * Converts IntrusionSettings JSON between the current form, which holds a syslogServers array, and
 * the v5 API form, which holds a single syslogServer field. Output collapses an array of zero or
 * one entries to null or one object and rejects larger arrays. Input wraps the single object in an
 * array. Both methods change the given node in place and return it, and any API version other than
 * v5 passes through unchanged.
 */
package com.cisco.ngfw.onbox.rest.backwardcompatibility.handlers;

import com.cisco.ngfw.onbox.exceptions.messages.IntrusionSettingsMessageTemplateNames;
import com.cisco.ngfw.onbox.rest.backwardcompatibility.BackwardCompatibilityException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

public class IntrusionSettingsBackwardCompatibilityHandler extends BackwardCompatibilityHandlerBase {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String VERSION = "version";
    private static final String TYPE = "type";
    private static final String SYSLOGSERVER = "syslogServer";
    private static final String SYSLOGSERVERS = "syslogServers";

    public IntrusionSettingsBackwardCompatibilityHandler() {
    }

    /**
     * Returns "" when the field is missing or JSON null, and the text form otherwise, so a numeric
     * version 3 becomes "3".
     */
    private String getValue(String variable, JsonNode node) {
        String value = "";
        if (node.hasNonNull(variable)) {
            value = node.path(variable).asText();
        }
        return value;
    }

    @Override
    public JsonNode convertOutputData(String apiVersion, JsonNode originalJsonNode) throws BackwardCompatibilityException
    {
        if ("v5".equals(apiVersion)) {
            JsonNode syslogServersNode = originalJsonNode.get(SYSLOGSERVERS);
            // A non-array value leaves the node as it is, syslogServers field included.
            if (syslogServersNode.isArray()) {
                // Two or more servers cannot fit the single v5 field, so the whole conversion
                // fails with the too-many-syslog-servers message.
                if (syslogServersNode.size() > 1)
                {
                    throw new BackwardCompatibilityException(IntrusionSettingsMessageTemplateNames.VAL_INTRUSSION_SETTINGS_TOO_MANY_SYSLOG_SERVERS,
                            new String[0]);
                }
                // Only id, name, version and type are copied; any other fields of the server
                // object are dropped from the v5 output.
                Map map = new HashMap<>();
                if (syslogServersNode.size() == 1) {
                    JsonNode node = syslogServersNode.get(0);
                    map.put(ID, getValue(ID, node));
                    map.put(NAME, getValue(NAME, node));
                    map.put(VERSION, getValue(VERSION, node));
                    map.put(TYPE, getValue(TYPE, node));
                    ((ObjectNode) originalJsonNode).putPOJO(SYSLOGSERVER, map);
                } else {
                    ((ObjectNode) originalJsonNode).putNull(SYSLOGSERVER);
                }
                ((ObjectNode) originalJsonNode).remove(SYSLOGSERVERS);
            }
        }
        return originalJsonNode;
    }

    @Override
    public JsonNode convertInputData(String apiVersion, JsonNode originalJsonNode) throws BackwardCompatibilityException
    {
        if ("v5".equals(apiVersion)) {
            // For example, syslogServer {…} becomes syslogServers [{…}] with the whole object
            // copied. A missing or null syslogServer gives an empty array, and the v5 field is
            // removed either way.
            if (originalJsonNode.hasNonNull(SYSLOGSERVER)) {
                ((ObjectNode) originalJsonNode).putArray(SYSLOGSERVERS).add(originalJsonNode.path(SYSLOGSERVER));
            } else {
                ((ObjectNode) originalJsonNode).putArray(SYSLOGSERVERS);
            }
            ((ObjectNode) originalJsonNode).remove(SYSLOGSERVER);
        }
        return originalJsonNode;
    }
}
