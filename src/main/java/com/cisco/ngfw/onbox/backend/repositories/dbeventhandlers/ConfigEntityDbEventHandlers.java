/*
 * Listens to repository actions on config entities and skips null entities. For each entity it
 * first applies nested-entity ordering, then calls any custom ConfigEntityDbEventHandler found in
 * the Spring context for the entity's runtime class. The DbEventType in DbEventParams decides
 * whether before-write, after-write or after-read handling runs. A failure in the ordering step is
 * logged and does not stop the custom handler. After a read, the passed collection is rewritten in
 * place, grouped by entity class.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigEntityDbActionListener;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.utils.NgfwReflections;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
public class ConfigEntityDbEventHandlers implements ConfigEntityDbActionListener {

    /**
     * Used only to look up custom handler beans when an event fires.
     */
    private final ApplicationContext applicationContext;
    private final NestedEntityOrderProcessor nestedEntityOrderProcessor;
    private static Logger logger = LoggerFactory.getLogger(ConfigEntityDbEventHandlers.class);

    @Autowired
    public ConfigEntityDbEventHandlers(final ApplicationContext applicationContext,
                                       final NestedEntityOrderProcessor nestedEntityOrderProcessor) {
        this.applicationContext = applicationContext;
        this.nestedEntityOrderProcessor = nestedEntityOrderProcessor;
    }


    /******************************************************************************************************************
     * ConfigEntityDbActionListener interface implementation
     *****************************************************************************************************************/
    @Override
    public <T extends ConfigEntity> void beforeActionConfig(
            final Class<T> entityClass,
            final T entity,
            final RepositoryParam param,
            final DbEventParams dbParams) {

        // Only CREATE, EDIT and DEL run before-write handling; the contained-object types, PERSIST
        // and the read types do nothing here.
        Optional.ofNullable(entity).ifPresent( e -> {

            switch (dbParams.getDbEventType()) {
                case CREATE:
                case EDIT:
                case DEL:
                    // process nested entity order
                    beforeDbWriteEvent(e, dbParams, param);
                    break;
                default:
                    // do nothing
                    break;
            }
        });
    }

    @Override
    public <T extends ConfigEntity> void afterActionConfig(
            final Class<T> entityClass,
            final T entity,
            final RepositoryParam param,
            DbEventParams dbParams) {

        Optional.ofNullable(entity).ifPresent(e -> {

            // Any type that is not a read, including PERSIST and the *_CONTAINED types, is handled
            // as a write.
            switch (dbParams.getDbEventType()) {
                case READ_SINGLE:
                case READ:
                case READ_ALL:
                    // process nested entity order
                    afterDbReadEvent(Lists.newArrayList(entity), dbParams, param);
                    break;
                default:
                    afterDbWriteEvent(e, dbParams, param);
                    break;
            }
        });
    }


    @Override
    public <T extends ConfigEntity> void afterActionConfig(
            final Class<T> entityClass,
            final Collection<T> entities,
            final RepositoryParam param,
            DbEventParams dbParams) {

        Optional.ofNullable(entities).ifPresent(es -> {

            switch (dbParams.getDbEventType()) {
                case READ_SINGLE:
                case READ:
                case READ_ALL:
                    // process nested entity order
                    afterDbReadEvent(es, dbParams, param);
                    break;
                default:
                    // Write events call the per-entity handler once for each element.
                    es.forEach(e -> afterDbWriteEvent(e, dbParams, param));
                    break;
            }
        });
    }


    /******************************************************************************************************************
     * Private Methods
     *****************************************************************************************************************/

    private <T extends ConfigEntity> ConfigEntityDbEventHandler<T> getCallbackImpl(Class<T> entityClass) {
        // find a handler for the given entity class
        return NgfwReflections.getBeanStrictlyOfTypeForEntity(applicationContext, ConfigEntityDbEventHandler.class, entityClass);
    }

    /******************************************************************************************************************
     * Event handling
     *****************************************************************************************************************/
    public <T extends ConfigEntity> void beforeDbWriteEvent(
            final T entity,
            final DbEventParams dbEventParams,
            final RepositoryParam repositoryParam) {

        // Ordering runs first; reflective errors from it are only logged, so the custom handler
        // below still runs and the write is not stopped here.
        try {
            // process nested entity order
            nestedEntityOrderProcessor.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        } catch(IllegalArgumentException | IllegalAccessException e) {
            logger.error("Failed to process nested-entity order before write", e);
        }

        // invoke custom handlers, if any, for the entity
        @SuppressWarnings("unchecked")
        Class<T> entityClass = (Class<T>) entity.getClass();
        // The handler is looked up by runtime class, not by the declared type, and may not exist,
        // hence the null check.
        ConfigEntityDbEventHandler<T> callbackBean = getCallbackImpl(entityClass);
        if (callbackBean != null) {
            callbackBean.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        }
    }

    public <T extends ConfigEntity> void afterDbWriteEvent(
            final T entity,
            final DbEventParams dbEventParams,
            final RepositoryParam repositoryParam) {

        // invoke custom handlers, if any, for the entity
        @SuppressWarnings("unchecked")
        Class<T> entityClass = (Class<T>) entity.getClass();
        // No nested ordering is done after a write; only the custom handler runs, if one exists.
        ConfigEntityDbEventHandler<T> callbackBean = getCallbackImpl(entityClass);
        if (callbackBean != null) {
            callbackBean.afterDbWriteEvent(entity, dbEventParams, repositoryParam);
        }
    }

    public <T extends ConfigEntity> void afterDbReadEvent(
            final Collection<T> entities,
            final DbEventParams dbEventParams,
            final RepositoryParam repositoryParam) {

        // Null or empty input returns at once, leaving the collection untouched and calling no
        // handler.
        if (entities == null || entities.isEmpty()) {
            return;
        }

        List<T> allEntitiesReturned = new ArrayList<>(entities.size());
        try {
            // process nested entity order
            nestedEntityOrderProcessor.afterDbReadEvent(entities, dbEventParams, repositoryParam);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            logger.error("Failed to process nested-entity order after read", e);
        }

        // group the entities by class to invoke the custom handlers, if any
        Map<String, List<T>> entityMap = new LinkedHashMap<>();
        // A LinkedHashMap keyed by canonical class name keeps classes in order of first
        // appearance, so [A1, B1, A2] forms group A with [A1, A2] and then group B with [B1].
        for (T entity : entities) {
            List<T> entityList = entityMap
                    .computeIfAbsent(entity.getClass().getCanonicalName(), k -> new ArrayList<>());
            entityList.add(entity);
        }

        // actually call the handler methods
        for (String className : entityMap.keySet()) {
            List<T> entityList = entityMap.get(className);
            // Every list in the map holds at least one entity, so its first element gives the
            // class for the handler lookup.
            @SuppressWarnings("unchecked")
            Class<T> entityClass = (Class<T>) entityList.get(0).getClass();
            ConfigEntityDbEventHandler<T> callbackBean = getCallbackImpl(entityClass);
            if (callbackBean != null) {
                callbackBean.afterDbReadEvent(entityList, dbEventParams, repositoryParam);
            }
            // Each group is collected even when no handler exists, so no entity is dropped from
            // the result.
            allEntitiesReturned.addAll(entityList);
        }

        // replace the contents with the entities in grouped order
        entities.clear();
        // After the clear above, the collection is refilled group by group, so the example ends as
        // [A1, A2, B1]; the caller's collection must therefore be mutable.
        entities.addAll(allEntitiesReturned);
    }


}
