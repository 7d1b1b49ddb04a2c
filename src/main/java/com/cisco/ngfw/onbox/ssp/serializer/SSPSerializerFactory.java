/*
 * Finds the Spring serializer bean for a model class by naming convention. get takes the class's
 * simple name, maps it through serializerMap where an alias exists, and builds
 * "<package>.<name>Serializer". It loads that class and returns the bean of that type from the
 * ApplicationContext, failing with ApplicationException when no such class exists.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.fasterxml.jackson.databind.JsonSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SSPSerializerFactory {

    private static final String SERVICE_PACKAGE = "com.cisco.ngfw.onbox.ssp.serializer";
    private static Logger logger = LoggerFactory.getLogger(SSPSerializerFactory.class);

    @Autowired
    private ApplicationContext applicationContext;
    
    /**
     * Aliases a model name to the name whose serializer handles it, used when the two differ.
     */
    static final Map<String, String> serializerMap = new HashMap<String, String>();
    
    static {
        // InterfaceBase models go to OnboxInterfaceWrapperSerializer.
        serializerMap.put("InterfaceBase", "OnboxInterfaceWrapper");
    }

    @SuppressWarnings("unchecked")
    public <T> JsonSerializer<T> get(Class<T> clazz) {
        
        String modelClassName = clazz.getSimpleName();

        Class<?> serviceClass = getServiceClass(modelClassName);

        // A model without a matching serializer class raises VAL.InvalidSSPFactoryServiceClass
        // with the model name.
        if (Objects.isNull(serviceClass)) {
            throw new ApplicationException("VAL.InvalidSSPFactoryServiceClass", new String[] { modelClassName });
        }

        // The class is resolved a second time by the same name, so it yields the same class
        // checked above.
        return (JsonSerializer<T>) applicationContext.getBean(getServiceClass(clazz.getSimpleName()));
    }

    private Class<?> getServiceClass(String name) {

        Class<?> serviceClass = null;

        String className;
        String mappedWrapperName = serializerMap.get(name);
        // For example, "NTP" becomes com.cisco.ngfw.onbox.ssp.serializer.NTPSerializer.
        if (null == mappedWrapperName)
            className = String.format("%s.%sSerializer", SERVICE_PACKAGE, name);
        else
            className = String.format("%s.%sSerializer", SERVICE_PACKAGE, mappedWrapperName);
        
        try {
            // A missing class is only logged and returns null; the caller turns that null into an
            // error.
            serviceClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            logger.error("Error while loading resource class", e);
        }
        return serviceClass;

    }
}
