/*
 * Carries the kind of database event through the listener and handler calls. The type is set in
 * the constructor or changed with a chaining setter, and both reject null, so getDbEventType never
 * returns null.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbEventParams {

    public enum DbEventType {
        CREATE,
        CREATE_CONTAINED,
        EDIT,
        EDIT_CONTAINED,
        DEL,
        DEL_CONTAINED,
        READ,
        READ_ALL,
        READ_SINGLE,
        PERSIST
    }

    private static Logger logger   = LoggerFactory.getLogger(DbEventParams.class);
    private DbEventType   dbEventType = null;

    public DbEventParams(DbEventType dbEventType) {
        if (dbEventType == null) {
            logger.error("dbEventType cannot be null!");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        this.dbEventType = dbEventType;
    }

    /**
     * Changes this instance and returns it, so every holder of the same object sees the new type.
     */
    public DbEventParams dbEventType(DbEventType dbEventType) {
        if (dbEventType == null) {
            logger.error("dbEventType cannot be null!");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        this.dbEventType = dbEventType;
        return this;
    }

    public DbEventType getDbEventType() {
        return dbEventType;
    }
}
