package com.cisco.ngfw.onbox.backend.jdbc;

/**
 * Contains methods to create and drop the database schema.
 */
public interface DbSchemaManager {
    /**
     * Initializes the database tables and indices.
     */
    void initializeTablesAndIndices();

    /**
     * Drops the database tables and indices.
     */
    void dropTablesAndIndices();
}
