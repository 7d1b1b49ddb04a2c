/*
 * Listens to repository actions on container entities and their contained entities. It applies
 * nested-entity ordering, then calls any custom ContainedObjectDbEventHandler found in the Spring
 * context for the pair of runtime classes. The pre-save callbacks for create, update and delete of
 * a contained entity all take the same before-write path, and the post-read callback takes the
 * after-read path. A failure in ordering is logged and does not stop the custom handler.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityDbActionListener;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.utils.NgfwReflections;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
public class ContainedObjectDbEventHandlers implements ContainerEntityDbActionListener {

    /**
     * Used only for handler lookups.
     */
    private final ApplicationContext applicationContext;
    private final NestedEntityOrderProcessor nestedEntityOrderProcessor;
    private static Logger logger = LoggerFactory.getLogger(ContainedObjectDbEventHandlers.class);

    @Autowired
    public ContainedObjectDbEventHandlers(
            final ApplicationContext applicationContext,
            final NestedEntityOrderProcessor nestedEntityOrderProcessor) {
        this.applicationContext = applicationContext;
        this.nestedEntityOrderProcessor = nestedEntityOrderProcessor;
    }


    /******************************************************************************************************************
     * ContainerEntityDbActionListener interface implementation
     *****************************************************************************************************************/

    @Override
    public <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void preSaveContainerAfterCreateContained(
            T containerEntity, S containedEntity, RepositoryParam param, DbEventParams dbParams) {
        // Create, update and delete share one path; the event type in dbParams is what tells them
        // apart for the handlers.
        beforeContainerDbWriteEvent(containerEntity, containedEntity, dbParams, param);
    }

    @Override
    public <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void preSaveContainerAfterUpdateContained(
            T containerEntity, S containedEntity, RepositoryParam param, DbEventParams dbParams) {
        beforeContainerDbWriteEvent(containerEntity, containedEntity, dbParams, param);
    }

    @Override
    public <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void preSaveContainerAfterDeleteContained(
            T containerEntity, S containedEntity,
            RepositoryParam param, DbEventParams dbParams) {
        beforeContainerDbWriteEvent(containerEntity, containedEntity, dbParams, param);
    }

    @Override
    public <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void postReadContainer(
            T containerEntity, Collection<S> containedEntities, RepositoryParam param, DbEventParams dbParams) {
        // A read of the container passes its contained entities straight to the after-read path.
        afterContainerDbReadEvent(containerEntity, containedEntities, dbParams, param);
    }

    /******************************************************************************************************************
     * Private Methods
     *****************************************************************************************************************/
    private <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject>
        ContainedObjectDbEventHandler<C, T> getCallbackImpl(Class<C> containerClass, Class<T> containedClass) {
        // find a handler for the given container and contained entity classes
        return NgfwReflections.getBeanOfTypeForEntities(applicationContext, ContainedObjectDbEventHandler.class, containerClass, containedClass);
    }

    /******************************************************************************************************************
     * Event handling
     *****************************************************************************************************************/
    public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject>
        void beforeContainerDbWriteEvent(C containerEntity,
                                         T containedEntity,
                                         DbEventParams dbEventParams,
                                         RepositoryParam repositoryParam) {

        // Before a write, nested ordering is applied only to the contained entity, not to the
        // container.
        try {
            // process nested entity order
            nestedEntityOrderProcessor.beforeDbWriteEvent(containedEntity, dbEventParams, repositoryParam);
        } catch(IllegalArgumentException | IllegalAccessException e) {
            // The exception is logged and swallowed, so the custom handler below still runs.
            logger.error("Failed to process nested-entity order before write", e);
        }

        // invoke custom handlers, if any, for the entity
        @SuppressWarnings("unchecked")
        Class<C> containerClass = (Class<C>) containerEntity.getClass();
        // Both runtime classes are passed to the lookup, which may return null when no handler
        // matches the pair.
        @SuppressWarnings("unchecked") Class<T> entityClass = (Class<T>) containedEntity.getClass();
        ContainedObjectDbEventHandler<C, T> callbackBean =
            getCallbackImpl(containerClass, entityClass);
        if (callbackBean != null) {
            callbackBean.beforeContainerDbWriteEvent(containerEntity, containedEntity, dbEventParams, repositoryParam);
        }
    }

    public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject>
        void afterContainerDbReadEvent(C containerEntity,
                                       Collection<T> containedEntities,
                                       DbEventParams dbEventParams,
                                       RepositoryParam repositoryParam) {

        // After a read, the container is wrapped in a one-element list so the same
        // collection-based ordering call can process it; the contained entities are processed
        // next.
        try {
            // process nested entity order
            nestedEntityOrderProcessor.afterDbReadEvent(Collections.singletonList(containerEntity), dbEventParams, repositoryParam);
            // Unlike in ConfigEntityDbEventHandlers, the contained collection is not regrouped by
            // class here.
            nestedEntityOrderProcessor.afterDbReadEvent(containedEntities, dbEventParams, repositoryParam);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // Either ordering call can fail and is logged; if the container's call throws, the
            // contained entities skip the ordering step, but handlers still run.
            logger.error("Failed to process nested-entity order after read", e);
        }

        // The container's runtime class is the first half of the lookup key.
        @SuppressWarnings("unchecked")
        Class<C> containerClass = (Class<C>) containerEntity.getClass();
        // The first contained entity's class picks the handler for the whole collection; an empty
        // collection calls no handler, though the ordering step above still ran.
        containedEntities.stream().findFirst().ifPresent(containedEntity -> {
            @SuppressWarnings("unchecked")
            Class<T> entityClass = (Class<T>) containedEntity.getClass();
            ContainedObjectDbEventHandler<C, T> callbackBean =
                getCallbackImpl(containerClass, entityClass);
            if (callbackBean != null) {
                // The handler gets the full collection, including any elements whose class differs
                // from the first.
                callbackBean.afterContainerDbReadEvent(containerEntity, containedEntities,
                    dbEventParams, repositoryParam);
            }
        });
    }

}
