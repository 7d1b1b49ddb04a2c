/*
 * Prepares the audit store as a phase-0 bootstrap component. A full bootstrap deletes the audit DB
 * before its tables and indices are initialized. A delta bootstrap keeps the existing records and
 * only runs the schema initialization.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.AuditDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.AuditDbSchemaManager;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "AuditBootstrap", description = "Setting up Audit store", phase = 0)
public class AuditBootstrap extends EntityBootstrap {

    private AuditDbSchemaManager dbSchemaManager;
    private AuditDbOperations dbOperations;

    @Autowired
    public AuditBootstrap(final AuditDbSchemaManager dbSchemaManager,
                          final AuditDbOperations dbOperations
    ) {
        this.dbSchemaManager = dbSchemaManager;

        this.dbOperations = dbOperations;
    }

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Deletion must come before initialization so that the schema is rebuilt on an empty DB.
        if (!deltaBootstrap) {
            this.dbOperations.deleteDb();
        }

        this.dbSchemaManager.initializeTablesAndIndices();
    }
}
