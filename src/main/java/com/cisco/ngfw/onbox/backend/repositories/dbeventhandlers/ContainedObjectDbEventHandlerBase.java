/*
 * Base class for handlers of entities nested inside a container. Before a write made through the
 * container, it checks the event type and throws a general ApplicationException unless the event
 * is CREATE_CONTAINED, EDIT_CONTAINED or DEL_CONTAINED. ConfigEntityDbEventHandlers casts the
 * looked-up handler to this type for container writes, so subclasses that call this method get the
 * check.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of ConfigEntityDbEventHandler
 * 
 * T is the entity type. Callback implementations are expected to
 * be derived from this base class for specific entity types.
 */
public abstract class ContainedObjectDbEventHandlerBase
    <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject>
    extends ConfigEntityDbEventHandlerBase<T> {
    private static Logger logger = LoggerFactory.getLogger(
            ContainedObjectDbEventHandlerBase.class);

    public void beforeContainerDbWriteEvent(
            C containerEntity, T containedEntity,
            DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();
        // For example, a plain CREATE or READ event fails here, while EDIT_CONTAINED passes and
        // the method returns without changing anything.
        if (dbEventType != DbEventParams.DbEventType.CREATE_CONTAINED &&
                dbEventType != DbEventParams.DbEventType.EDIT_CONTAINED &&
                dbEventType != DbEventParams.DbEventType.DEL_CONTAINED) {
            logger.error("Invalid dbEventType: " + dbEventType);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }
}
