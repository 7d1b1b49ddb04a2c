/*
 * Test-profile schema manager that builds the audit tables and indices as soon as Spring has
 * created the bean.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.mock;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.AuditDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.AuditDbSchemaManager;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class AuditDbSchemaManagerMock extends AuditDbSchemaManager {

    public AuditDbSchemaManagerMock(AuditDbOperations auditDbOperations) {
        super(auditDbOperations);
    }

    @Override
    @PostConstruct
    public void initializeTablesAndIndices() {
        super.initializeTablesAndIndices();
    }

}
