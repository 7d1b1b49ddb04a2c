/*
 * Serializes ResponseModel objects to JSON through one lazily created, shared ObjectMapper.
 */
package com.cisco.csd.websocket.common.utils;

import com.cisco.csd.websocket.model.ResponseModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Class responsible for generating json responses
 *
 */
public class JsonConverter {
    
    private static JsonConverter instance = null;
    private ObjectMapper objectMapper = new ObjectMapper();
    
    private JsonConverter() {
        
    }
    
    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized JsonConverter getInstance() {
        if(instance == null) {
            instance = new JsonConverter();
        }
        return instance;
    }
    
    /**
     * Returns json string from response model
     * @param responseModel {@link ResponseModel} instance
     * @return json response as string
     */
    
    public String getJsonResponse(ResponseModel responseModel) {
        try {
            // Configures the shared mapper to drop null-valued fields, so a model with a null
            // field produces JSON without that key; a serialization failure is logged and null is
            // returned.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            String jsonResponse = objectMapper.writeValueAsString(responseModel);
            return jsonResponse; 
        }
        catch (JsonProcessingException e) {
            LogUtil.error(JsonConverter.class, e.getMessage(), e);
        }
        return null;
    }
}
