/*
 * Runs SQL against one SQLite file through a single-connection data source and uses ATTACH so
 * another database's tables can be named as alias.table on that same connection. Because the
 * connection is shared by every call, attachments made by attach stay visible to copyTable and
 * copyTableData until detach. The usual order is attach, then create and fill tables, then detach.
 * copyTable reads a CREATE statement through another DeploymentDbOperations' own template but
 * executes the renamed statement here; copyTableData then moves rows with INSERT ... SELECT on
 * this connection.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class DeployInitDbWrapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeployInitDbWrapper.class);

  private static final String ATTACHED_DB_ALIAS = "attached_alias";

  private static final String TABLE_SQL_REQUEST = "SELECT sql FROM sqlite_master WHERE type = 'table' AND name = ?;";
  private static final String COPY_TABLE_DATA = "INSERT INTO %s SELECT * FROM %s;";
  private static final String ATTACH_DB_SQL_QUERY = "ATTACH DATABASE \"%s\" AS %s";
  private static final String DETACH_DB_SQL_QUERY = "DETACH DATABASE %s;";

  private static final String SQL_COLUMN_LABEL = "sql";

  JdbcTemplate template;
  /**
   * SingleConnectionDataSource hands out one shared connection, which matters because ATTACH
   * applies only to the connection that ran it.
   */
  SingleConnectionDataSource deployInitDataSource = new SingleConnectionDataSource();

  public DeployInitDbWrapper(String dbLocation) {

    deployInitDataSource.setUrl(String.format("%s%s", "jdbc:sqlite:", dbLocation));
    template = new JdbcTemplate(deployInitDataSource);
  }

  /**
   * A null name falls back to "attached_alias". The target's URL has its JDBC prefix removed to
   * get the file path, e.g. "jdbc:sqlite:/data/deploy.db" becomes "/data/deploy.db", which is then
   * placed in double quotes.
   */
  public void attach(DeploymentDbOperations targetDb, String databaseName) {
    if (null == databaseName) {
      databaseName = ATTACHED_DB_ALIAS;
    }

    String url = withoutJdbcPrefix(targetDb.getDataSourceUrl());

    LOGGER.info("Preparing to attach to dataSource at {}", url);

    String attachToDbSql = String.format(
        ATTACH_DB_SQL_QUERY,
        url,
        databaseName
    );

    template.execute(attachToDbSql);

  }

  /**
   * Unlike the other overload, this one gives no default for a null alias and uses fileName as
   * given.
   */
  public void attach(String fileName, String databaseName) {

    String attachToDbSql = String.format(
        ATTACH_DB_SQL_QUERY,
        fileName,
        databaseName
    );

    executeSqlStatement(attachToDbSql);
  }


  /**
   * The alias must match one passed to attach; detaching frees that alias for reuse.
   */
  public void detach(String databaseName) {
    String detachToDbSql = String.format(
        DETACH_DB_SQL_QUERY,
        databaseName
    );
    executeSqlStatement(detachToDbSql);
  }

  /**
   * The stored CREATE statement is read from the other database's connection. Because the new name
   * is substituted verbatim, destTableName may be schema-qualified with an attached alias.
   */
  public void copyTable(
      DeploymentDbOperations deploymentDbOperations,
      String srcTableName,
      String destTableName
  ) {
    String sqlToCreateDeployingTable = getSqlToCopyTable(
        deploymentDbOperations.getTemplate(),
        srcTableName,
        destTableName
    );
    executeSqlStatement(sqlToCreateDeployingTable);
  }

  /**
   * Both names must resolve on this connection, either in its main database or through an attached
   * alias.
   */
  public void copyTableData(String srcTableName, String destTableName) {
    Stopwatch stopWatch = Stopwatch.createStarted();

    String copyTableDataSql = generateCopyTableQuery(
        srcTableName,
        destTableName
    );
    executeSqlStatement(copyTableDataSql);

    LOGGER.debug(String.format(
        "Coping data from %s to %s took %s ms.",
        srcTableName,
        destTableName,
        stopWatch.elapsed(TimeUnit.MILLISECONDS)
    ));
  }

  private String generateCopyTableQuery(String srcTableName, String destTableName) {
    return String.format(
        COPY_TABLE_DATA,
        destTableName,
        srcTableName
    );
  }

  private String getSqlToCopyTable(
      JdbcTemplate template,
      String tableName,
      String newTableName
  ) {
    String sqlToCreateTable = getSqlToCreateTable(template, tableName);
    // Same first-match regular-expression substitution as in BaseDbOperations.
    return sqlToCreateTable.replaceFirst(tableName, newTableName);
  }

  /**
   * Exactly one stored statement is expected; zero or several are logged and cause an
   * ApplicationException.
   */
  private String getSqlToCreateTable(JdbcTemplate template, String tableName) {
    List<String> foundSqlList = executeQueryAndGetColumnValues(
        template,
        TABLE_SQL_REQUEST,
        SQL_COLUMN_LABEL,
        tableName
    );
    if (foundSqlList.size() == 1) {
      return foundSqlList.get(0);
    } else {
      if (foundSqlList.size() == 0) {
        LOGGER.error("SQL was not found for {} Snort table.", tableName);
      } else {
        LOGGER.error("Too many SQLs found for {} Snort table.", tableName);
      }
      throw new ApplicationException("GENERAL.unknownError");
    }
  }

  private List<String> executeQueryAndGetColumnValues(JdbcTemplate template, String query, String column,
      Object... args) {
    return template.query(query, (result, rowNumber) -> result.getString(column), args);
  }

  private void executeSqlStatement(String sqlStatement) {
    executeSqlStatements(new String[]{sqlStatement});
  }

  protected void executeSqlStatements(String[] sqlStatements) {
    JdbcTemplate template = getTemplate();
    for (String sqlStatement : sqlStatements) {
      template.execute(sqlStatement);
    }
  }

  /**
   * Strips the prefix only when the URL starts with it exactly; any other string is returned
   * unchanged.
   */
  private static String withoutJdbcPrefix(String url) {
    if (url.startsWith("jdbc:sqlite:")) {
      return url.substring("jdbc:sqlite:".length());
    }
    return url;
  }

  public JdbcTemplate getTemplate() {
    return template;
  }
}
