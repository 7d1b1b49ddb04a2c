/*
 * Keeps the internal lastUpdate field of feed objects out of client control. Before a
 * client-originated CREATE it is set to "0". Before a client-originated EDIT it is copied from the
 * stored object, which the subclass's getFeedObjectBaseFromDB loads by UUID. Other event types,
 * and writes not from a client, leave lastUpdate as given. Reads are not altered.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Specific implementation for the FeedObjectBase.
 * On client requests, lastUpdate is set to 0 on create and kept from the DB on edit.
 */

public abstract class FeedObjectBaseDbEventHandler<T extends FeedObjectBase> extends ConfigEntityDbEventHandlerBase<T> {

    private static Logger logger = LoggerFactory.getLogger(FeedObjectBaseDbEventHandler.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public void beforeDbWriteEvent(T entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        logger.debug("Entering beforeDbWrite of FeedObjectBaseDbEventHandler");
        // The inherited write hook runs first, then the event type picks the create or edit step.
        // DEL, READ and the contained event types leave lastUpdate unchanged here.
        super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            beforeCreate(entity, repositoryParam);
        } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
            beforeEdit(entity, repositoryParam);
        }
        logger.debug("Exiting beforeDbWrite of FeedObjectBaseDbEventHandler");
    }

    @Override
    public void afterDbReadEvent(Collection entities, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
    }

    public void beforeCreate(FeedObjectBase entity, RepositoryParam repositoryParam) {
        // This line dereferences repositoryParam, so it must be non-null for CREATE and EDIT
        // events.
        if(repositoryParam.isFromClientRequest()) {
            setLastUpdateToDefaultDate(entity);
        }
    }

    public void beforeEdit(FeedObjectBase entity, RepositoryParam repositoryParam) {
        if(repositoryParam.isFromClientRequest()) {
            overwriteLastUpdateFromDB(entity, repositoryParam);
        }
    }

    private void setLastUpdateToDefaultDate(FeedObjectBase entity) {
        entity.setLastUpdate("0");
    }

    //lastUpdate is an internal parameter, so it is overwritten from the DB on edit operation.
    private void overwriteLastUpdateFromDB(FeedObjectBase entity, RepositoryParam repositoryParam) {
        // Expects a stored object with the same UUID to exist, since its lastUpdate is read
        // without a null check. The stored value replaces whatever the client supplied.
        FeedObjectBase entityFromDB = getFeedObjectBaseFromDB(entity.getUuid(), repositoryParam);
        entity.setLastUpdate(entityFromDB.getLastUpdate());
    }

    public abstract FeedObjectBase getFeedObjectBaseFromDB(String entityUuid, RepositoryParam repositoryParam);
}
