/*
 * Reads a FlexConfigObject from JSON by walking the parser token by token rather than binding it
 * as a bean. Scalar and array fields are first buffered as trees in a map, while the variables
 * array is bound at once, element by element, through the context. Once the closing brace is
 * reached, the get helpers convert the buffered trees and set them on the object. Both entry
 * points share that one path, and each type error goes through ctxt.reportMappingException.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexVariable;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class FlexConfigObjectDeserializer extends JsonDeserializer<FlexConfigObject> {

    private static final String ID = "id";
    private static final String VERSION = "version";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String LINES = "lines";
    private static final String NEGATE_LINES = "negateLines";
    private static final String VARIABLES = "variables";
    private static final String IS_PROHIBITED = "isBlacklisted";

    @Override
    public FlexConfigObject deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return doDeserialize(p, ctxt);
    }

    /**
     * The type deserializer is not consulted, so a typed value is read exactly as by deserialize,
     * and a type id inside the object is treated as an unknown field and skipped.
     */
    @Override
    public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException {
        return doDeserialize(p, ctxt);
    }

    private FlexConfigObject doDeserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // If the parser is not on an object start, null is returned and no tokens are consumed, so
        // a JSON string or number yields a null object.
        if (!p.isExpectedStartObjectToken()) {
            return null;
        }

        FlexConfigObject flexConfigObject = new FlexConfigObject();
        // Holds one tree per recognised field; a repeated key overwrites the earlier tree, so the
        // last occurrence wins.
        Map<String, JsonNode> nodeMap = new HashMap<String, JsonNode>(8);
        // variables is not in this set because it is bound directly from the stream in its own
        // branch below.
        Set<String> fields = new HashSet<String>(Arrays.asList(ID, VERSION, NAME, DESCRIPTION, LINES, NEGATE_LINES, IS_PROHIBITED));

        JsonToken jsonToken = null;
        jsonToken = p.nextToken();
        // Each pass starts on a field name, and every branch leaves the parser on the last token
        // of that field's value, so the nextToken at the end of the loop lands on the next field
        // name or on the closing brace.
        while (jsonToken != JsonToken.END_OBJECT) {

            if (jsonToken == JsonToken.FIELD_NAME) {
                String fieldName = p.getText();

                // Fields not in this set and not "variables" are passed over, and a nested object
                // or array value for such a field is skipped as a whole.
                if (fields.contains(fieldName)) {
                    jsonToken = p.nextToken();

                    // readValueAsTree consumes the whole value, including nested arrays, and
                    // leaves the parser on its final token.
                    TreeNode treeNode = p.readValueAsTree();

                    if (treeNode != null) {
                        if (treeNode instanceof JsonNode) {
                            nodeMap.put(fieldName, (JsonNode) treeNode);
                        } else {
                            ctxt.reportMappingException("Unknown value for field '" + fieldName + "': " + treeNode.toString());
                        }
                    }
                } else if (VARIABLES.equals(fieldName)) {
                    jsonToken = p.nextToken();

                    // An explicit null clears variables; if the key is absent, setVariables is
                    // never called.
                    if (jsonToken == JsonToken.VALUE_NULL) {
                        flexConfigObject.setVariables(null);
                    } else if (jsonToken == JsonToken.START_ARRAY) {
                        List<FlexVariable> vars = new ArrayList<FlexVariable>();

                        // Null elements are kept as null entries, so [null, {...}] gives a list of
                        // two with a null first; every other element is bound as a FlexVariable
                        // through the context, which leaves the parser on that element's end
                        // token.
                        for (jsonToken = p.nextToken(); jsonToken != JsonToken.END_ARRAY; jsonToken = p.nextToken()) {
                            if (jsonToken == JsonToken.VALUE_NULL) {
                                vars.add(null);
                            } else {
                                FlexVariable var = ctxt.readValue(p, FlexVariable.class);
                                vars.add(var);
                            }
                        }

                        flexConfigObject.setVariables(vars);
                    } else {
                        ctxt.reportMappingException("Unknown start token for field 'variables': " + p.getText());
                    }
                } else {
                    jsonToken = p.nextToken();
                    p.skipChildren();
                }
            }

            jsonToken = p.nextToken();
        }

        // Trees are converted only after the whole object is read, so field order in the input
        // does not matter; id, version, name and description are trimmed, so " acl " becomes
        // "acl", while list entries are not trimmed.
        flexConfigObject.setUuid(getStringValue(nodeMap.get("id"), true, ctxt));
        flexConfigObject.setVersion(getStringValue(nodeMap.get("version"), true, ctxt));
        flexConfigObject.setName(getStringValue(nodeMap.get("name"), true, ctxt));
        flexConfigObject.setDescription(getStringValue(nodeMap.get("description"), true, ctxt));
        flexConfigObject.setLines(getStringList(nodeMap, "lines", ctxt));
        flexConfigObject.setNegateLines(getStringList(nodeMap, "negateLines", ctxt));
        flexConfigObject.setIsBlacklisted(getBooleanValue(nodeMap.get("isBlacklisted"), ctxt));

        return flexConfigObject;
    }

    /**
     * Absent and JSON-null nodes give false, which is what a missing isBlacklisted becomes; any
     * other non-boolean node is reported as a mapping error, and a boolean node yields its value.
     */
    private boolean getBooleanValue(JsonNode node, DeserializationContext ctxt) throws JsonMappingException {
        if (node == null || node instanceof NullNode) {
            return false;
        } else if (!(node instanceof BooleanNode)) {
            ctxt.reportMappingException("Node is not a boolean value: " + node.asText());
        }
        return node.asBoolean();
    }

    private String getStringValue(JsonNode node, boolean doTrim, DeserializationContext ctxt)
            throws JsonMappingException {
        if (node == null || node instanceof NullNode) {
            return null;
        } else if (!(node instanceof TextNode)) {
            ctxt.reportMappingException("Node is not a text value: " + node.asText());
        }
        // StringUtils.trim strips leading and trailing control characters and spaces; with doTrim
        // false the text is kept as given.
        return doTrim ? StringUtils.trim(node.asText()) : node.asText();
    }

    /**
     * Returns null for an absent or null field and an empty list for []; each element is converted
     * untrimmed by getStringValue, so a null element becomes a null entry and a non-text element
     * is reported as a mapping error.
     */
    private List<String> getStringList(Map<String, JsonNode> nodeMap, String fieldName, DeserializationContext ctxt)
            throws JsonMappingException {
        JsonNode n = nodeMap.get(fieldName);
        if (n == null || n instanceof NullNode) {
            return null;
        } else if (!(n instanceof ArrayNode)) {
            ctxt.reportMappingException("Unknown value for field '" + fieldName + "': " + n.asText());
        }

        Iterator<JsonNode> it = ((ArrayNode) n).elements();
        List<String> strList = new ArrayList<String>();

        while (it.hasNext()) {
            strList.add(getStringValue(it.next(), false, ctxt));
        }

        return strList;
    }

    @Override
    public Class<FlexConfigObject> handledType() {
        return FlexConfigObject.class;
    }
}
