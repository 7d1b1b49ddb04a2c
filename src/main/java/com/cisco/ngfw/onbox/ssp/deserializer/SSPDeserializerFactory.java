package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Factory class to look up deserializers
 * for the SSP resources. An attempt to access
 * a <T> which doesn't have deserializer will throw
 * a failure
 */
@Component
public class SSPDeserializerFactory {

    /**
     * Deserializer classes are located by name inside this package.
     */
    private static final String SERVICE_PACKAGE =  "com.cisco.ngfw.onbox.ssp.deserializer";

    private static Logger logger = LoggerFactory.getLogger(SSPDeserializerFactory.class);

    @Autowired
    private ApplicationContext applicationContext;

    // If the SSP has mapped wrapper resource
    // instead of the onbox Model class
    // Add it to this map with value as the correct
    // custom Wrapper and the name of the Wrapper class.
    // Provide custom deserializer at the new name
    // All other mappings will default configurations will be maintained.
    // keys are at Java Model name of the SSP Resource
    static final Map<String, String> deserializerMap;

    /**
     * Models whose SSP resource is wrapped are mapped to the wrapper's name. For example,
     * InterfaceBase resolves to OnboxInterfaceWrapperDeserializer.
     */
    static
    {
        deserializerMap = new HashMap<String, String>();
        deserializerMap.put("InterfaceBase", "OnboxInterfaceWrapper");
    }

    /**
     * Returns the Spring bean of the deserializer named after the model's simple name. A missing
     * class becomes an ApplicationException with the model name.
     */
    @SuppressWarnings("unchecked")
    public <T> JsonDeserializer<T> get(Class<T> clazz) {
        String modelClassName = clazz.getSimpleName();
        Class<?> serviceClass = getServiceClass(modelClassName);

        if(Objects.isNull(serviceClass)) {
            throw new ApplicationException("VAL.InvalidSSPFactoryServiceClass", new String[]{modelClassName});
        }

        // The class must also be a registered bean, otherwise getBean throws.
        return (JsonDeserializer<T>) applicationContext.getBean(serviceClass);
    }

    private Class<?> getServiceClass(String name) {

        Class<?> serviceClass = null;
        String mappedWrapperName = deserializerMap.get(name);
        String className;

        if ( null == mappedWrapperName) {
            // For example, NTP becomes com.cisco.ngfw.onbox.ssp.deserializer.NTPDeserializer.
            className = String.format("%s.%sDeserializer", SERVICE_PACKAGE, name);
        }
        else {
            className = String.format("%s.%sDeserializer", SERVICE_PACKAGE, mappedWrapperName);
        }

        try {
            serviceClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A class that is not found is only logged here. The caller turns the resulting null
            // into an error.
            logger.error("Error while loading resource class", e);
        }

        return serviceClass;
    }
}
