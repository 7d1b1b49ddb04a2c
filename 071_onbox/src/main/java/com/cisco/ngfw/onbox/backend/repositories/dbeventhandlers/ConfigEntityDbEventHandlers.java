package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Default implementation of ConfigEntityDbEventHandler, that handles all
 * the entities
 */
@Component
public class ConfigEntityDbEventHandlers {
    @Autowired
    private NGFWCache ngfwCache;

    private static final String DBHANDLER_PKG =
            "com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers";

    private static Logger logger =
            LoggerFactory.getLogger(ConfigEntityDbEventHandlers.class);

    /* Get the object of the Spring app context to retrieve the handler for the
     * corresponding entity class.
     * */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private NestedEntityOrderProcessor nestedEntityOrderProcessor;

    /**
     * Get the class for a specific DB handler
     */
    private Class<? extends ConfigEntityDbEventHandlerBase<?>> getDbHandlerClass(Class<?> entityClass) {
        Class<? extends ConfigEntityDbEventHandlerBase<?>> handlerClass = null;
        
        try {
            // Handlers are found by naming convention only: an entity class with simple name X
            // maps to X + "DbEventHandler" in this package, e.g. DataSSLCipherSetting maps to
            // DataSSLCipherSettingDbEventHandler.
            String className = String.format("%s.%sDbEventHandler", DBHANDLER_PKG,
                entityClass.getSimpleName());
            // A missing class means the entity simply has no handler, so the caller gets null
            // rather than an exception.
            handlerClass = (Class<? extends ConfigEntityDbEventHandlerBase<?>>) Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Ignore. This is not an error
        } catch (Exception ex) {
            logger.error("Error while loading resource class", ex);
        }
        
        return handlerClass;
    }

    /**
     * Automatically wire the implementation class for the entity
     * for which the callback is received.
     */
    private <T extends ConfigEntity> ConfigEntityDbEventHandlerBase<T> getCallbackImpl(Class<T> entityClass) {
        // Returns null when no handler exists for the entity class.
        Class<? extends ConfigEntityDbEventHandlerBase<?>> callbackClass = getDbHandlerClass(entityClass);
        if (callbackClass == null) {
            return null;
        }
        // The handler must also be a Spring bean so that its autowired repositories are injected;
        // a plain new instance would lack them.
        return (ConfigEntityDbEventHandlerBase<T>) applicationContext.getBean(callbackClass);
    }

    public <T extends ConfigEntity> void beforeDbWriteEvent(
            T entity, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        try {
            // Nested-order processing runs first, so entity handlers see the order it sets; its
            // reflection failures are logged and do not block the write.
            nestedEntityOrderProcessor.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            /* Log the error, abort updating nested-object order but continue
               with the rest of the processing to update to entity. */
            logger.error("Failed to process nested-entity order before write", ex);
        }

        Class<T> entityClass = (Class<T>)entity.getClass();
        ConfigEntityDbEventHandlerBase<T> callbackBean = getCallbackImpl(entityClass);
        if (callbackBean != null) {
            callbackBean.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        }

        // Any config write invalidates the cached deployment data and records the write time, even
        // when no entity-specific handler exists.
        cleanDeploymentDataCache();
        ngfwCache.setKey("lastConfigEntityWriteTimestamp", System.currentTimeMillis());
    }

    public <T extends ConfigEntity> void afterDbWriteEvent(
            T entity, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        Class<T> entityClass = (Class<T>)entity.getClass();
        ConfigEntityDbEventHandlerBase<T> callbackBean = getCallbackImpl(entityClass);
        if (callbackBean != null) {
            callbackBean.afterDbWriteEvent(entity, dbEventParams, repositoryParam);
        }
    }

    /**
     * Only the contained entity's class selects the handler, which is then cast to the
     * contained-object base; the container entity is passed through unchanged.
     */
    public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject>
    void beforeContainerDbWriteEvent(
            C containerEntity, T containedEntity, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        try {
            nestedEntityOrderProcessor.beforeDbWriteEvent(containedEntity, dbEventParams, repositoryParam);
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            /* Log the error, abort updating nested-object order but continue
               with the rest of the processing to update to entity. */
            logger.error("Failed to process nested-entity order before write", ex);
        }

        Class<T> entityClass = (Class<T>)containedEntity.getClass();
        ContainedObjectDbEventHandlerBase<C, T> callbackBean =
                (ContainedObjectDbEventHandlerBase<C, T>)getCallbackImpl(entityClass);
        if (callbackBean != null) {
            callbackBean.beforeContainerDbWriteEvent(containerEntity, containedEntity,
                dbEventParams, repositoryParam);
        }
    }

    public <T extends ConfigEntity> void afterDbReadEvent(
            Collection<T> entities, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        // Null or empty input returns at once, so handlers are never called with an empty list.
        if (entities == null || entities.isEmpty()) {
            return;
        }

        List<T> allEntitiesReturned = new ArrayList<>(entities.size());

        try {
            nestedEntityOrderProcessor.afterDbReadEvent(entities, dbEventParams, repositoryParam);
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            /* Log the error, abort updating nested-object order but continue
               with the rest of the processing to update to entity. */
            logger.error("Failed to process nested-entity order after read", ex);
        }

        /* Create a map of entity class to a list of entities of that class,
           so that the DB-event handlers can process all entities of a type
           at once, rather than process one entity at a time.
        */
        Map<String, List<T>> entityMap = new LinkedHashMap();
        // Grouping by canonical class name lets subclasses sharing a base each reach their own
        // handler, and LinkedHashMap keeps the first-seen order of classes.
        for (T entity : entities) {
            List<T> entityList = entityMap.get(entity.getClass().getCanonicalName());
            if (entityList == null) {
                entityList = new ArrayList<>();
                entityMap.put(entity.getClass().getCanonicalName(), entityList);
            }
            entityList.add(entity);
        }

        for (String className : entityMap.keySet()) {
            List<T> entityList = entityMap.get(className);

            // Every list in the map holds at least one entity, so index 0 is always present.
            Class<T> entityClass = (Class<T>)entityList.get(0).getClass();
            ConfigEntityDbEventHandlerBase<T> callbackBean = getCallbackImpl(entityClass);
            if (callbackBean != null) {
                callbackBean.afterDbReadEvent(entityList, dbEventParams, repositoryParam);
            }

            // The result is regrouped by class, so entities of one class end up together rather
            // than in their original interleaved order.
            allEntitiesReturned.addAll(entityList);
        }

        // The caller's collection is replaced in place, so it must be mutable and the caller keeps
        // the same reference.
        entities.clear();
        entities.addAll(allEntitiesReturned);
    }

    private void cleanDeploymentDataCache() {
        ngfwCache.removeKey("deployment-data");
    }
}
