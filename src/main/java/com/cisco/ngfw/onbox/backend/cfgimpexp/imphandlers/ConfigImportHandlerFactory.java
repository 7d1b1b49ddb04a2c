/*
 * Maps a model class to its import handler bean. The static getConfigImportHandlerClass resolves
 * and caches the handler class. getConfigImportHandler turns that class into a bean from the
 * ApplicationContext, or falls back to the injected DefaultIdEntityImportHandler.
 * getCfgImportGlobalHandlers gathers every CfgImportGlobalHandler bean.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Finds the import handler of a model class by the naming convention of this package (a model Foo
 * maps to FooCfgImportHandler, else the handler of its nearest ancestor, else the default one), and
 * hands out the global import handlers.
 */
@Component
public class ConfigImportHandlerFactory {
    /**
     * A static cache shared by all callers; it also stores null for models without a handler, so
     * the reflective search runs once per model class.
     */
    private static Map<Class<?>, Class<? extends ConfigImportHandlerBase<?>>> modelToConfigImportHandlerClassMap = new HashMap<>();

    @Autowired
    protected ApplicationContext applicationContext;

    @Autowired
    protected DefaultIdEntityImportHandler defaultIdEntityImportHandler;

    public static Class<? extends ConfigImportHandlerBase<?>> getConfigImportHandlerClass(Class<?> modelClass) {
        // containsKey is used rather than a null check on get, so a cached null result is returned
        // without searching again.
        if (modelToConfigImportHandlerClassMap.containsKey(modelClass)) {
            return modelToConfigImportHandlerClassMap.get(modelClass);
        }

        Class<? extends ConfigImportHandlerBase<?>> clz = null;
        // The search walks from the model class up through its superclasses, ending after Object;
        // if Bar extends Foo and only FooCfgImportHandler exists, Bar gets FooCfgImportHandler.
        for (Class<?> thisModelClass = modelClass; thisModelClass != null; thisModelClass = thisModelClass
                .getSuperclass()) {
            String className = String.format("%s.%sCfgImportHandler",
                    ConfigImportHandlerFactory.class.getPackage().getName(), thisModelClass.getSimpleName());
            try {
                // Any class with the matching name is taken as the handler, through an unchecked
                // cast.
                clz = (Class<? extends ConfigImportHandlerBase<?>>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                // A missing class only moves the search on to the next superclass.
                clz = null;
            }

            if (clz != null) {
                break;
            }
        }

        // Writes to the shared map lock on it.
        synchronized (modelToConfigImportHandlerClassMap) {
            modelToConfigImportHandlerClassMap.put(modelClass, clz);
        }

        return clz;
    }

    @SuppressWarnings("unchecked")
    public <T extends IdEntity> ConfigImportHandlerBase<T> getConfigImportHandler(Class<?> modelClass) {
        Class<? extends ConfigImportHandlerBase<T>> handlerClass =
                (Class<? extends ConfigImportHandlerBase<T>>) (Class<?>) getConfigImportHandlerClass(modelClass);

        // Null means no class in the chain had a handler, so the shared default handler is used.
        if (handlerClass == null) {
            return (ConfigImportHandlerBase<T>) (ConfigImportHandlerBase<?>) defaultIdEntityImportHandler;
        }

        // The handler class must be a bean in the context, since it is fetched by type.
        return applicationContext.getBean(handlerClass);
    }

    public Set<CfgImportGlobalHandler> getCfgImportGlobalHandlers() {
        // The set keeps the order in which getBeansOfType returned the beans.
        return new LinkedHashSet<>(applicationContext.getBeansOfType(CfgImportGlobalHandler.class).values());
    }
}
