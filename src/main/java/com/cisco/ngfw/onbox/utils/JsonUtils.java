/*
 * Converts between JSON text and Java objects with Jackson, creating a new ObjectMapper on every
 * call so no mapper state is shared between calls. Null input yields null, and Jackson failures in
 * the two text methods are logged and rethrown wrapped in IllegalStateException.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {
    private static Logger logger = LoggerFactory
            .getLogger(JsonUtils.class);

    public static <T> T deserializeToJsonObject(final String jsonStr, final Class<T> jsonModelClass) throws NGFWApplicationException {
        // Both null and "" count as empty, so either returns null without calling Jackson.
        if (StringUtils.isEmpty(jsonStr)) {
            return null;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        T jsonObj = null;

        try {
            jsonObj = objectMapper.readValue(jsonStr, jsonModelClass);
        } catch (IOException e) {
            // Parse failures are logged with their cause and rethrown unchecked, so no partly
            // built object reaches the caller.
            logger.error("Failed to de-serialize json string", e);

            throw new IllegalStateException(e);
        }

        return jsonObj;
    }

    public static <T> String serializeToJsonStr(final T jsonObj) throws NGFWApplicationException {
        if (jsonObj == null) {
            return null;
        }

        // A String is returned unchanged rather than encoded, so "abc" comes back as abc, not as
        // the JSON string "\"abc\"".
        if (jsonObj instanceof String) {
            return (String) jsonObj;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        String jsonStr = null;

        try {
            jsonStr = objectMapper.writer().writeValueAsString(jsonObj);
        } catch (JsonProcessingException e) {
            logger.error("Fail to serialize jsonObj to String: " + jsonObj.toString(), e);

            throw new IllegalStateException(e);
        }

        return jsonStr;
    }

    /**
     * Convert de-serialized object to a JSON objects.
     *
     * @param deserializedObj, de-serialized Java object.
     * @param jsonModelClass, JSON model type we expect to return.
     *
     * @return T
     */
    public static <T> T convertToJsonObject(final Object deserializedObj, final Class<T> jsonModelClass) {
        if (deserializedObj == null) {
            return null;
        }

        // An object already of the requested type, or a subtype of it, is returned as is.
        if (jsonModelClass.isAssignableFrom(deserializedObj.getClass())) {
            return (T) deserializedObj;
        }

        ObjectMapper objectMapper = new ObjectMapper();

        T jsonObj = null;

        // A String is not parsed here; the method logs a warning and returns null.
        if (deserializedObj instanceof String) {
            logger.warn("De-serializedObj is a string value so cannot convert it into type {}: {}",
                    jsonModelClass.getSimpleName(), deserializedObj.toString());
        } else {
            // Other objects, such as a Map, are mapped onto the target class by Jackson's
            // convertValue.
            jsonObj = objectMapper.convertValue(deserializedObj, jsonModelClass);
        }

        return jsonObj;
    }
}
