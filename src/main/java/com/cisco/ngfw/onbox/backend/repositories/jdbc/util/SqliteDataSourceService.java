/*
 * Lazily builds one JdbcTemplate for an SQLite database whose URL a subclass supplies through
 * getDbUrl. The template wraps a single auto-commit connection, loads the SQLite driver first and
 * sets a busy timeout before it is cached for later calls.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.util;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class SqliteDataSourceService implements DataSourceService {

  protected static final String JDBC_SQLITE = "jdbc:sqlite";
  protected JdbcTemplate template;

  protected JdbcTemplate createTemplate() {
    var template = new JdbcTemplate();
    var dataSource = getDataSource(getDbUrl());
    template.setDataSource(dataSource);
    // SQLite waits up to 10000 ms on a locked database before failing; set once on the shared
    // connection, it covers every later statement.
    template.execute("PRAGMA busy_timeout = 10000");
    return template;
  }

  // All operations share one connection
  private DataSource getDataSource(String dbUrl) {
    var dataSource = new SingleConnectionDataSource();
    try {
      Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException e) {
      throw new ApplicationException("GENERAL.unknownError", e);
    }
    dataSource.setUrl(dbUrl);
    dataSource.setAutoCommit(true);
    return dataSource;
  }

  protected abstract String getDbUrl();

  @Override
  public JdbcTemplate getTemplate() {
    if (template == null) {
      template = createTemplate();
    }
    return template;
  }
}
