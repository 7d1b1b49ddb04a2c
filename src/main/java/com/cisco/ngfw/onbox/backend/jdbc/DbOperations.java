package com.cisco.ngfw.onbox.backend.jdbc;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Interface detailing {@link JdbcTemplate} and a list of useful SQLite commands
 */
public interface DbOperations {
    /**
     * Each value with %s is a String.format template; names and paths are spliced in as text, not
     * bound as parameters.
     */
    String VACUUM_INTO = "vacuum into '%s'";
    String VACUUM = "vacuum";
    /**
     * restore and backup are not SQLite SQL statements; these strings are intended for a command
     * interface rather than for JdbcTemplate.
     */
    String RESTORE_FROM = "restore from %s";
    String BACKUP_TO = "backup to %s";

    // query used to determine if a table exists
    String SELECT_TABLE_NAME = "SELECT name FROM sqlite_master WHERE type='table' AND name='%s';";

    /**
     * Results are read by the column labels below.
     */
    String ALL_TABLE_NAMES_QUERY = "SELECT name FROM sqlite_master WHERE type = 'table'";
    String TABLE_SQL_REQUEST = "SELECT sql FROM sqlite_master WHERE type = 'table' AND name = '%s';";
    String ALL_TABLES_LIKE_QUERY = "SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE '%s';";

    // labels of the sqlite_master columns holding the table name and its SQL
    String NAME_COLUMN_LABEL = "name";
    String SQL_COLUMN_LABEL = "sql";

    // table statements
    String CREATE_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS %s (%s);";
    /**
     * DROP_TABLE_QUERY and DROP_TABLE_IF_EXISTS produce the same statement.
     */
    String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS %s;";
    String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS %s;";
    String DELETE_FROM_TABLE = "DELETE FROM %s;";
    /**
     * SELECT * copies columns by position, so both tables need matching column order and count.
     */
    String COPY_FROM_TABLE_INTO = "INSERT INTO %s SELECT * FROM %s;";
    String SELECT_COUNT_QUERY = "SELECT COUNT(*) FROM %s;";

    // index related statements
    String CREATE_INDEX_SQL_QUERY = "CREATE INDEX IF NOT EXISTS %s ON %s(%s);";

    /**
     * @return The jdbcTemplate used to interact with the database.
     */
    JdbcTemplate getTemplate();
}
