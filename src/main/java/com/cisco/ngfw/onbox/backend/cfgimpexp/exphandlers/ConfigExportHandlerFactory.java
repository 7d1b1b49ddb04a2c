/*
 * Maps a model class to its export handler by naming convention and caches the result.
 * getConfigExportHandlerClass looks in this package for a class named after the model's simple
 * name plus CfgExportHandler, walks up superclasses until one loads, and stores the outcome, a
 * null for a miss included. getConfigExportHandler fetches the found class as a Spring bean, or
 * returns DefaultIdEntityExportHandler when none exists.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ConfigExportHandlerFactory {
    /**
     * Static, so all factory instances share one cache; a null value records that no handler
     * exists, which is why lookups use containsKey rather than a null check on get.
     */
    private static Map<Class<? extends IdEntity>, Class<? extends ConfigExportHandlerBase<?>>> modelToConfigExportHandlerClassMap = new HashMap<>();

    @Autowired
    protected ApplicationContext applicationContext;
    
    @Autowired
    protected DefaultIdEntityExportHandler defaultIdEntityExportHandler;

    public static Class<? extends ConfigExportHandlerBase<?>> getConfigExportHandlerClass(Class<? extends IdEntity> modelClass) {
        if (modelToConfigExportHandlerClassMap.containsKey(modelClass)) {
            return modelToConfigExportHandlerClassMap.get(modelClass);
        }

        Class<? extends ConfigExportHandlerBase<?>> clz = null;
        // Walk up the model's class hierarchy so that a model without its own handler class uses the handler
        // class of its nearest ancestor.
        for (Class<?> thisModelClass = modelClass; thisModelClass != null; thisModelClass = thisModelClass
                .getSuperclass()) {
            // For a model class Foo this builds the package name plus FooCfgExportHandler; if that
            // fails to load, the superclass's simple name is tried, up to Object.
            String className = String.format("%s.%sCfgExportHandler",
                    ConfigExportHandlerFactory.class.getPackage().getName(), thisModelClass.getSimpleName());
            try {
                clz = (Class<? extends ConfigExportHandlerBase<?>>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                clz = null;
            }

            if (clz != null) {
                break;
            }
        }

        synchronized (modelToConfigExportHandlerClassMap) {
            modelToConfigExportHandlerClassMap.put(modelClass, clz);
        }

        return clz;
    }

    public <T extends IdEntity> ConfigExportHandlerBase<? extends IdEntity> getConfigExportHandler(Class<T> modelClass) {
        Class<? extends ConfigExportHandlerBase<T>> handlerClass =
                (Class<? extends ConfigExportHandlerBase<T>>) (Class<?>) getConfigExportHandlerClass(modelClass);

        if (handlerClass == null) {
            return defaultIdEntityExportHandler;
        }

        // The handler class must be registered as a bean in the context, or getBean throws.
        ConfigExportHandlerBase<T> bean = applicationContext.getBean(handlerClass);
        return bean;
    }
}
