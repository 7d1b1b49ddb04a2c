/*
 * Keeps the audit schema in an in-memory SQLite database built eagerly after construction, with
 * dropDB doing nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.util;

import javax.annotation.PostConstruct;

import org.springframework.jdbc.core.JdbcTemplate;

public class AuditDataSourceServiceMock extends AbstractAuditDataSourceService{

    private static final String IN_MEMORY_SQLITE = ":memory:";

    @Override
    @PostConstruct
    public void init() {
        getTemplate();
    }

    @Override
    protected String getDbUrl() {
        return String.format("%s:%s", JDBC_SQLITE, IN_MEMORY_SQLITE);
    }

    @Override
    public JdbcTemplate getTemplate() {
        if (template == null) {
            template = createTemplate();
            // The schema is created only with the first template, on the one connection that keeps
            // this in-memory database alive.
            populateDB(template);
        }
        return template;
    }

    @Override
    public void dropDB() {

    }
}
