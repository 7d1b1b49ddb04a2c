/*
 * Builds a new single-connection SQLite data source on every getDataSource call, after loading the
 * driver and creating the database directory, with auto-commit turned on.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class SingleConnectionDbDataSource implements DbDataSource {

  protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

  @Override
  public SingleConnectionDataSource getDataSource() {
    // Nothing is cached, so each call yields a separate connection; callers that need attachments
    // or state to persist must keep the returned object.
    SingleConnectionDataSource dataSource = new SingleConnectionDataSource();

    try {
      Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException e) {
      throw new ApplicationException("GENERAL.unknownError", e);
    }
    createDirectoryForDbIfNotExists();
    dataSource.setUrl(String.format("%s%s", "jdbc:sqlite:", getDbFileLocation()));
    // With auto-commit on, each statement commits as soon as it runs.
    dataSource.setAutoCommit(true);
    return dataSource;
  }
}
