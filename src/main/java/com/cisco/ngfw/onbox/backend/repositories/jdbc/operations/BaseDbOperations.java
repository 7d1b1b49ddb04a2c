package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;
import com.cisco.ngfw.onbox.backend.jdbc.DbOperations;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class BaseDbOperations implements DbOperations {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Cached template; null until the first getTemplate call and again after deleteDb.
     */
    protected JdbcTemplate template;

    /**
     * Builds the template only when the field is null; later calls return the same instance until
     * deleteDb resets it.
     */
    public JdbcTemplate getTemplate() {
        if (template == null) {
            template = createTemplate();
        }
        return template;
    }

    /**
     * Builds and configures a fresh template on every call without storing it in the field.
     */
    public JdbcTemplate createTemplate() {
        JdbcTemplate template = new JdbcTemplate();
        DataSource dataSource = getDbDataSource().getDataSource();
        template.setDataSource(dataSource);
        return setupTemplate(template);
    }

    public void createTable(String tableName, String tableColumns) {
        // IF NOT EXISTS turns a repeat call into a no-op; e.g. createTable("t", "id INTEGER, name
        // TEXT") runs CREATE TABLE IF NOT EXISTS t (id INTEGER, name TEXT);
        String createTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s);", tableName, tableColumns);
        executeSqlStatements(new String[]{createTableQuery});
        logger.info("Successfully created {} table", tableName);
    }

    /**
     * sqlite_master rows of type 'table' list the tables of the main database only.
     */
    public List<String> getAllTableNames() {
        return executeQueryAndGetColumnValues(
                "SELECT name FROM sqlite_master WHERE type = 'table'",
                "name"
        );
    }

    /**
     * The argument is matched with SQL LIKE, not a regular expression, so % matches any run of
     * characters and _ matches any single one; e.g. "rules%" matches rules and rules_old.
     */
    public List<String> getTablesWithNamesLike(String nameRegex) {
        String query = "SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE ?;";
        return executeQueryAndGetColumnValues(
                query,
                "name",
                nameRegex
        );
    }

    /**
     * The schema must exist before the INSERT can run. Only the table's own CREATE statement is
     * read, so its indexes are not copied.
     */
    public void cloneTable(String tableName, String newTableName) {
        copyTableSchema(tableName, newTableName);
        copyTableData(tableName, newTableName);
    }

    public void copyTableSchema(String srcTableName, String destTableName) {
        String sqlToCreateDeployingTable = getSqlToCopyTable(
                srcTableName,
                destTableName
        );
        executeSqlStatement(sqlToCreateDeployingTable);
    }

    protected JdbcTemplate setupTemplate(JdbcTemplate template) {
        template.execute("PRAGMA busy_timeout = 10000");
        template.execute("PRAGMA journal_mode = WAL");
        return template;
    }

    /**
     * INSERT ... SELECT * relies on both tables having the same columns in the same order, which
     * holds for a table made by copyTableSchema.
     */
    public void copyTableData(String srcTableName, String destTableName) {
        Stopwatch stopWatch = Stopwatch.createStarted();

        String copyTableDataSql = generateCopyTableQuery(
                srcTableName,
                destTableName
        );

        executeSqlStatement(copyTableDataSql);

        logger.debug(String.format(
                "Coping data from %s to %s took %s ms.",
                srcTableName,
                destTableName,
                stopWatch.elapsed(TimeUnit.MILLISECONDS)
        ));
    }

    protected abstract DbDataSource getDbDataSource();

    /**
     * Statements run one by one; if one throws, the loop stops and the statements before it have
     * already been executed.
     */
    protected void executeSqlStatements(String[] sqlStatements) {
        JdbcTemplate template = getTemplate();
        for (String sqlStatement : sqlStatements) {
            template.execute(sqlStatement);
        }
    }

    /**
     * The target file is deleted first because SQLite's VACUUM INTO refuses to write over an
     * existing non-empty file.
     */
    public void vacuumDbIntoNewLocation(String newDbLocation) {
        try {
            Files.deleteIfExists(Paths.get(newDbLocation));
        } catch (IOException e) {
            logger.error("Failed to delete file {}", newDbLocation, e);
            throw new ApplicationException("GENERAL.unknownError");
        }
        long start = System.currentTimeMillis();
        logger.info("Copying DB '{}' into DB '{}'...", getDbFileLocation(), newDbLocation);
        getTemplate().execute(String.format("vacuum into '%s'", newDbLocation));
        long end = System.currentTimeMillis();
        logger.info("Copied DB '{}' into DB '{}' in {} mills", getDbFileLocation(), newDbLocation, end - start);
    }

    /**
     * VACUUM rebuilds the database file to give back space held by free pages.
     */
    public void vacuumDb() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        getTemplate().execute("vacuum");
        logger.info("Vacuumed DB '{}' in {} ms", getDbFileLocation(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Fails early with ApplicationException when the source file is missing, before any change is
     * made to this database.
     */
    public void restoreDbFromAnotherDb(String anotherDbLocation) {
        boolean locationNotExists = Files.notExists(Paths.get(anotherDbLocation));
        if (locationNotExists) {
            logger.error("Cannot restore DB. Provided location does not exist: {}", anotherDbLocation);
            throw new ApplicationException("GENERAL.unknownError");
        }
        logger.info("Started restoring DB {} from location {}", getDbFileLocation(), anotherDbLocation);
        long start = System.currentTimeMillis();
        restoreFromAnotherDbUsingInterimDump(anotherDbLocation);
        long end = System.currentTimeMillis();
        logger.info(
                "Restored DB '{}' from location '{}' in {} mills",
                getDbFileLocation(),
                anotherDbLocation,
                end - start
        );
    }

    /**
     * The main. qualifier limits drops to the main database and leaves tables in attached
     * databases alone; IF EXISTS makes names that are already gone harmless, and an empty list
     * runs nothing.
     */
    public void dropTables(List<String> tableNames) {
        String[] sqlStatements = tableNames.stream()
                .map(tableName -> String.format("DROP TABLE IF EXISTS main.%s;", tableName))
                .toArray(String[]::new);
        executeSqlStatements(sqlStatements);
    }

    public void dropAllTables() {
        dropTables(getAllTableNames());
    }

    /**
     * Names in tablesToExcept that match no table have no effect.
     */
    public void dropAllTablesExcept(Set<String> tablesToExcept) {
        dropTables(getAllTableNames().stream()
                .filter(s -> !tablesToExcept.contains(s))
                .collect(Collectors.toList())
        );
    }

    /**
     * Appends the extra columns after the first; e.g. createIndex("idx_a", "t", "a", "b") runs
     * CREATE INDEX IF NOT EXISTS idx_a ON t(a, b).
     */
    public void createIndex(String indexName, String tableName, String columnName, String... additionalColumnNames) {
        StringBuilder srb = new StringBuilder("CREATE INDEX IF NOT EXISTS %s ON %s(");
        srb.append(columnName);
        for (String addColumnName : additionalColumnNames) {
            srb.append(", ").append(addColumnName);
        }
        srb.append(')');
        executeSqlStatement(String.format(srb.toString(), indexName, tableName));
    }

    /**
     * A missing file is skipped, and a failed delete is only logged, so the template is reset in
     * every case.
     */
    public void deleteDb() {
        logger.info("Started dropping DB");
        File file = new File(getDbFileLocation());
        if (file.exists()) {
            try {
                Files.delete(file.toPath());
                logger.info("Successfully removed SQLite file {}", file.toPath());
            } catch (IOException e) {
                logger.error("Failed to remove SQLite file {}", file.toPath(), e);
            }
        }
        logger.info("Finished dropping DB");
        // forces a new template to be created on next use
        template = null;
    }

    /**
     * Uses the sqlite-jdbc statements "backup to" and "restore from". A separate direct connection
     * copies the source into a file with the .bkp suffix, then this database's own connection
     * replaces its contents from that copy. The interim file is then deleted, and any error during
     * deletion is ignored.
     */
    private void restoreFromAnotherDbUsingInterimDump(String anotherDbLocation) {
        String temporaryBackup = anotherDbLocation + ".bkp";
        try (Connection connection =
                     DriverManager.getConnection(String.format("%s%s", "jdbc:sqlite:", anotherDbLocation))) {
            connection.createStatement().executeUpdate(String.format("backup to %s", temporaryBackup));
        } catch (SQLException e) {
            logger.error("Failed to backup {} into temporary file {}", anotherDbLocation, temporaryBackup);
            throw new ApplicationException("GENERAL.unknownError", e);
        }
        getTemplate().execute(String.format("restore from %s", temporaryBackup));
        FileUtils.deleteQuietly(new File(temporaryBackup));
    }

    /**
     * The name is bound as a parameter; any returned row means the table exists.
     */
    public boolean doesTableExist(String tableName) {
        String checkTableExistenceQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?;";
        List<String> actualTablesFromDb = getTemplate()
                .query(checkTableExistenceQuery, (rs, rowNum) -> rs.getString(1), tableName);
        return !actualTablesFromDb.isEmpty();
    }

    /**
     * Checks existence first so a missing table yields 0 rather than an SQL error, and a null
     * count is also mapped to 0.
     */
    public long getRowCountForTable(String tableName) {
        if (!doesTableExist(tableName)) {
            return 0;
        }
        String selectCountQuery = String.format("SELECT COUNT(*) FROM %s;", tableName);
        Long rowCount = getTemplate().queryForObject(selectCountQuery, Long.class);
        return rowCount == null ? 0 : rowCount;
    }

    /**
     * DELETE without WHERE empties each table but keeps its structure; every named table must
     * exist.
     */
    public void deleteAllRecordsFrom(List<String> tableNames) {
        String[] deleteAllRecordsSqlCommands = tableNames.stream()
                .map(s -> String.format("DELETE FROM %s;", s))
                .toArray(String[]::new);
        executeSqlStatements(deleteAllRecordsSqlCommands);
    }

    private static String generateCopyTableQuery(String srcTableName, String destTableName) {
        return String.format("INSERT INTO %s SELECT * FROM %s;", destTableName, srcTableName);
    }

    private String getDbFileLocation() {
        return getDbDataSource().getDbFileLocation();
    }

    /**
     * replaceFirst treats tableName as a regular expression and replaces its first match, which is
     * the name after CREATE TABLE; e.g. "CREATE TABLE rules (id INTEGER)" with rules_deploying
     * becomes "CREATE TABLE rules_deploying (id INTEGER)".
     */
    private String getSqlToCopyTable(
            String tableName,
            String newTableName
    ) {
        String sqlToCreateTable = getSqlToCreateTable(tableName);
        return sqlToCreateTable.replaceFirst(tableName, newTableName);
    }

    /**
     * Exactly one stored statement is expected. For zero or several, it logs which case occurred
     * and throws ApplicationException.
     */
    private String getSqlToCreateTable(String tableName) {
        String sqlLabel = "sql";
        List<String> foundSqlList = executeQueryAndGetColumnValues(
                String.format("SELECT %s FROM sqlite_master WHERE type = 'table' AND name = ?;", sqlLabel),
                sqlLabel,
                tableName
        );
        if (foundSqlList.size() == 1) {
            return foundSqlList.get(0);
        } else {
            if (foundSqlList.isEmpty()) {
                logger.error("SQL was not found for {} table.", tableName);
            } else {
                logger.error("Too many SQLs found for {} table.", tableName);
            }
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    /**
     * Reads the named column from each row by its label.
     */
    private List<String> executeQueryAndGetColumnValues(String query, String column, Object... args) {
        return getTemplate().query(query, (result, rowNumber) -> result.getString(column), args);
    }

    private void executeSqlStatement(String sqlStatement) {
        executeSqlStatements(new String[]{sqlStatement});
    }

}
