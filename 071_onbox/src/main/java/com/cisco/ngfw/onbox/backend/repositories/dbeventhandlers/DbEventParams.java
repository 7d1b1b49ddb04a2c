package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parameters related to DB-write and read operations. This is used
 * for DB events and callback handling.
 */
public class DbEventParams {

    /**
     * The *_CONTAINED values mark writes that go through the container path and are the only ones
     * ContainedObjectDbEventHandlerBase accepts.
     */
    public enum DbEventType {
        CREATE,
        CREATE_CONTAINED, // Creation of nested/contained object
        EDIT,
        EDIT_CONTAINED, //Editing nested/contained object
        DEL,
        DEL_CONTAINED, //Deleting nested/contained object
        READ,
        READ_ALL,
        READ_SINGLE
    }

    private static Logger logger = LoggerFactory.getLogger(DbEventParams.class);

    private DbEventType dbEventType = null;

    public DbEventParams(DbEventType dbEventType) {
        // The event type is required because handlers branch on it; null is rejected both here and
        // in the fluent setter.
        if (dbEventType == null) {
            logger.error("dbEventType cannot be null!");
            throw new ApplicationException("GENERAL.unknownError");
        }
        this.dbEventType = dbEventType;
    }

    public DbEventParams dbEventType(DbEventType dbEventType) {
        if (dbEventType == null) {
            logger.error("dbEventType cannot be null!");
            throw new ApplicationException("GENERAL.unknownError");
        }
        this.dbEventType = dbEventType;
        return this;
    }

    public DbEventType getDbEventType() {
        return dbEventType;
    }
}
