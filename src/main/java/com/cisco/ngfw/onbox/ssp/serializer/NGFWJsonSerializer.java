package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Base class for serializers that turn a model into a partial chassis tree and merge it into the
 * current configuration.
 */
@Component
abstract class NGFWJsonSerializer<T extends Entity> extends JsonSerializer<T> {

    private static Logger logger = LoggerFactory.getLogger(NGFWJsonSerializer.class);

    @Autowired
    SSPObjectMapper sspObjectMapper;

    /**
     * Walk down the updatingJson and replace the originalJson with the updatingJson value.
     * <p>
     * 1. Each new value node replaces the corresponding value node in originalJson. 2. Each node greater than the merge
     * depth in updatingJson replaces the corresponding node in originalJson. 3. Any remaining nodes will be added to
     * originalJson.
     *
     * @param originalJson
     * @param updatingJson
     * @param mergeLevel
     *
     * @return the merged tree
     */
    public static JsonNode mergeTrees(JsonNode originalJson, JsonNode updatingJson, int mergeLevel) {

        // Works on originalJson in place, so the returned tree is the same object that was passed
        // in.
        walkTree(originalJson, updatingJson, 0, mergeLevel);

        return originalJson;
    }

    /**
     * 1. Each new value node replaces the corresponding value node in originalJson. 2. Each node greater than the merge
     * depth in updatingJson replaces the corresponding node in originalJson. 3. Any remaining nodes will be added to
     * originalJson.
     *
     * @param originalJson
     * @param updatingJson
     * @param currentLevel
     * @param mergeLevel
     */
    public static void walkTree(JsonNode originalJson, JsonNode updatingJson, int currentLevel, int mergeLevel) {

        // Depth counts object nesting only; array elements are walked at the same level as their
        // array.
        logger.debug("tree at depth " + currentLevel + " with original " + originalJson + " and update "
                + updatingJson);

        if (updatingJson.isObject()) {

            Iterator<Map.Entry<String, JsonNode>> iterator = updatingJson.fields();
            // Fields are copied to a list first because the loop below may add or replace fields
            // in originalJson.
            ArrayList<Map.Entry<String, JsonNode>> nodesList = Lists.newArrayList(iterator);

            for (Map.Entry<String, JsonNode> entry : nodesList) {
                String name = entry.getKey();
                JsonNode newNode = entry.getValue();

                // If not found in original tree then error response, if within allowable merge level add it
                if (originalJson.get(name) == null) {
                    // Below the merge level, every key must already exist in the original. A new
                    // key there is treated as a failure. At or beyond the merge level, a new key
                    // is added.
                    if (currentLevel < mergeLevel) {
                        logger.error("Unknown branch " + name + " can not merge " + updatingJson);
                        throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable"));
                    } else {
                        ((ObjectNode) originalJson).set(name, updatingJson.get(name));
                    }
                }

                // Value nodes are always replaced. Arrays and objects are replaced whole at or
                // beyond the merge level and merged field by field above it.
                if (newNode.isValueNode()) {
                    ((ObjectNode) originalJson).replace(name, newNode);
                } else if (newNode.isArray() && currentLevel >= mergeLevel) {
                    ((ObjectNode) originalJson).replace(name, newNode);
                } else if (currentLevel >= mergeLevel) {
                    ((ObjectNode) originalJson).replace(name, newNode);
                } else {

                    // Recursive call with one level lower.
                    walkTree(originalJson.get(name), newNode, currentLevel + 1, mergeLevel);
                }
            }
        } else if (updatingJson.isArray()) {

            // Both arrays must have the same size; value elements are removed and re-inserted in place
            if (updatingJson.size() != originalJson.size()) {
                // Arrays are matched by index, so a length difference has no safe pairing and
                // aborts the merge.
                logger.error("Array size mismatch:" + updatingJson);
                throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable"));
            }

            for (int i = 0; i < updatingJson.size(); i++) {
                JsonNode arrayNode = updatingJson.get(i);
                // Value elements are swapped at index i. Object elements are merged recursively
                // against the element at the same index.
                if (arrayNode.isValueNode()) {
                    ((ArrayNode) originalJson).remove(i);
                    ((ArrayNode) originalJson).insert(i, updatingJson.get(i));
                } else {
                    walkTree(originalJson.get(i), updatingJson.get(i), currentLevel, mergeLevel);
                }
            }
        } else {
            // The update root and every array element that is not a value must be an object or an
            // array.
            logger.error("Unexpected node:" + updatingJson);
            throw new ApplicationException(new MessageData("VAL.SSPServerUnavailable"));
        }
    }
}
