package com.cisco.ngfw.onbox.backend.mappers;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * An implementation picks which QualifiedPath key applies to the object described in the context.
 */
public interface SmartCliErrorMapper {

    /**
     * Identifies and return the key specific to this error mapper conigured scenarios 
     * 
     * @param context -a map containing trace information about the current object memory mapped based on the 
     * configured trace-map
     * @return an identifier for object based on the information in context
     */
    String getMappedKey(Context context);
    
    /**
     * Holds trace values by key. The map is created on the first put, so reading before any put
     * throws a NullPointerException.
     */
    public static class Context {
        private Map<String, Object> traceMap; 
        
        /**
         * Saves the trace value key information to the mapper context
         */
        public void put(String key, Object value) {
            
            if(traceMap ==  null) {
                traceMap = new HashMap<String, Object>();
            }
            // A repeated key overwrites the earlier value.
            traceMap.put(key, value);
        }
        
        
        public void putAll(Map<String, Object> map) {
            for(Map.Entry<String, Object> entry : map.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }

        
        /**
         * Retrieves the trace value for map-key in traceMap
         * @return the value object referenced using key from trace
         */
        public Object getRawValue(String key) {
            return traceMap.get(key);
        }
        
        /**
         * Retrieves the trace value for map-key in traceMap
         * @return the value object referenced using key from trace
         */
        public Object getRawValue(String key,Object defaultValue) {
            return Optional.ofNullable(getRawValue(key)).orElse(defaultValue);
        }
        
        /**
         * Retrieves the type specific trace value based on mapper-key
         * @return the value object referenced using key from trace, based on the type specified from qname
         */
        public <T> T getValue(String key, Class<T> type) {
            // A key with an index placeholder such as "a.b[i]" may map to a string naming the
            // concrete key, such as "a.b[3]". Both sides normalise to "a.b[]", so the lookup then
            // follows the concrete key. Only a single lowercase letter counts as a placeholder,
            // and only digits count as an index.
            if(traceMap.get(key) instanceof String) {
                String actualKey = traceMap.get(key).toString();
                if(StringUtils.equals(key.replaceAll("\\[[a-z]]", "\\[\\]"), actualKey.replaceAll("\\[\\d+]", "\\[\\]"))){
                    key = actualKey;      
                }
            }
            
            // A missing value, or a value of another type, gives null rather than an exception.
            return Optional.ofNullable(traceMap.get(key)).filter(type::isInstance).map(type::cast).orElse(null);
          
        }
        
        /**
         * Retrieves the type specific trace value based on mapper-key
         * @return the value object referenced using key from trace, based on the type specified from qname
         */
        public <T> T getValue(String key, Class<T> type, T defaultValue) {
            return Optional.ofNullable(getValue(key, type)).orElse(defaultValue);
        }
    }
}
