package com.cisco.ngfw.onbox.converters;

import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.neo4j.ogm.typeconversion.AttributeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter class to transform SortedSet<DeploymentStatusMessage> objects to/from String (a JSON rep in Neo4j).
 *       
 * The SortedSet is stored as a JSON array string in Neo4j.
 *      
 */
public class DeploymentStatusMessageConverter implements
                                              AttributeConverter<SortedSet<DeploymentStatusMessage>, String> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentStatusMessageConverter.class);
        
    /**
     * One mapper is shared by all conversions, both reads and writes.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Convert the entity attribute into a String representation of a JSON array, suitable for
     * storing in the graph.
     * 
     * @param value
     * @return null or a JSON string representation of the sorted set
     */
    @Override
    public String toGraphProperty(SortedSet<DeploymentStatusMessage> value) {
        
        // A null set is stored as a null property, not as the JSON text "null".
        if (null == value) return null;
            
        try {
            String jsonStr = objectMapper.writeValueAsString(value);  
            return jsonStr;
            
        } catch(JsonProcessingException e) {
            LOGGER.error("failed to convert deploymentStatusMessages TO json -- " + e.getMessage());
            throw new IllegalStateException("failed to convert deploymentStatusMessages for saving to database", e);
        }
        
    }

    /**
     * Convert the JSON string representation from the graph database into a sorted set of messages.
     * 
     * @param value
     * @return null on empty input, instance of sorted set on success, exception on failure
     */
    @Override
    public SortedSet<DeploymentStatusMessage> toEntityAttribute(String value) {
        
        // Both null and "" read back as null, never as an empty set.
        if (StringUtils.isEmpty(value)) return null;
        
        // A TreeSet re-sorts the messages by their natural ordering. Elements that compare as
        // equal collapse into one.
        SortedSet<DeploymentStatusMessage> messages = new TreeSet<>();
        
        try {
            JsonNode setTree = objectMapper.readTree(value);
            // Stored JSON text "null" also maps to a null set.
            if (setTree.isNull()) return null;
            
            // Each element is mapped on its own. A stored "[]" yields an empty set, not null.
            Iterator<JsonNode> setIter = setTree.elements();
            while (setIter.hasNext()) {
                DeploymentStatusMessage msg = objectMapper.treeToValue(setIter.next(), DeploymentStatusMessage.class);
                messages.add(msg);
            }
            return messages;
            
        } catch(IOException e) {
            LOGGER.error("failed to convert deploymentStatusMessages FROM json -- " + e.getMessage());
            // Failures are rethrown unchecked so the load fails rather than returning a partial
            // set.
            throw new IllegalStateException("failed to convert deploymentStatusMessages after reading from database", e);
        }
        
    }
    
}
