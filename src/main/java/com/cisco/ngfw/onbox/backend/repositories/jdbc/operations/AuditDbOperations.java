/*
 * Binds the generic operations inherited from BaseDbOperations to the audit database, so every
 * inherited call runs against the injected AuditDbDataSource.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of common database operations in the audit database
 */
@Component
public class AuditDbOperations extends BaseDbOperations {

    private AuditDbDataSource dbDataSource;

    @Autowired
    public AuditDbOperations(AuditDbDataSource dbDataSource) {
        this.dbDataSource = dbDataSource;
    }

    /**
     * BaseDbOperations calls this to find the database it operates on. Here it is always the audit
     * data source passed to the constructor.
     */
    @Override
    protected DbDataSource getDbDataSource() {
        return dbDataSource;
    }
}
