/*
 * Under the test profile, stands in for the schema manager and creates every committed table right
 * after construction, so tests start with the schema in place.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class SnortDbSchemaManagerMock extends SnortDbSchemaManager {

    public SnortDbSchemaManagerMock(SnortDbOperations dbOperations) {
        super(dbOperations);
    }

    @PostConstruct
    @Override
    public void initializeTablesAndIndices() {
        super.initializeTablesAndIndices();
    }

}
