/*
 * Finds the Spring bean that serves a model class by naming convention. The simple class name, or
 * its alias from serviceMap, gets Service appended and is resolved as a class in this package. The
 * bean of that class is then fetched from the application context and returned as a BaseService.
 */
package com.cisco.ngfw.onbox.ssp.service;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ServiceFactory {

	private static final String SERVICE_PACKAGE = "com.cisco.ngfw.onbox.ssp.service";
    private static Logger logger = LoggerFactory.getLogger(ServiceFactory.class);
	@Autowired
    private ApplicationContext applicationContext;
	
	// wrapper class to Service class mapping. Many to one mapping is possible.
	static final Map<String, String> serviceMap = new HashMap<String, String>();
	/**
	 * Maps OnboxInterfaceWrapper to InterfaceBase, so that wrapper resolves to
	 * InterfaceBaseService instead of a class named after the wrapper.
	 */
	static
    {
        serviceMap.put("OnboxInterfaceWrapper", "InterfaceBase");
    }
	
	public BaseService<?, ?> get(Class<?> serviceClass) {
        // For example, NTP.class has no alias and resolves to NTPService, while
        // OnboxInterfaceWrapper.class resolves to InterfaceBaseService.
        BaseService<?, ?> service = (BaseService<?, ?>)applicationContext.getBean(getServiceClass(serviceClass.getSimpleName()));
        return service;
    }
	
	private Class<?> getServiceClass(String name) {
        Class<?> serviceClass = null;
        String className;
        String mappedWrapperName = serviceMap.get(name);
        if (null == mappedWrapperName)
        	className = String.format("%s.%sService", SERVICE_PACKAGE, name);
    	else
    		className = String.format("%s.%sService", SERVICE_PACKAGE, mappedWrapperName);
        
        try {
            serviceClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
        	// The error is logged, not thrown, so the method returns null when no class matches.
        	logger.error("Error while loading resource class", e);
        }
        return serviceClass;
    }
}
