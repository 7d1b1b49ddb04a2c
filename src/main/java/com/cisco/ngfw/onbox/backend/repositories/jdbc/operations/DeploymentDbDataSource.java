/*
 * Lazily builds one SQLiteDataSource per instance, pointing at the subclass's getDbFileLocation
 * and configured for a 600-second busy timeout and WAL journaling. Before that first build it
 * loads the SQLite driver and creates the database directory, unless the location is in-memory or
 * URI-style. Subclasses can change the settings or the data source type by overriding
 * getSQLiteConfig or getSQLiteDataSourceInstance.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public abstract class DeploymentDbDataSource implements DbDataSource {

  /**
   * Set on the first getDataSource call; the location is read only then, so later changes to
   * getDbFileLocation do not affect it.
   */
  private SQLiteDataSource dataSource;

  @Override
  public SQLiteDataSource getDataSource() {
    if (this.dataSource == null) {
      try {
        Class.forName("org.sqlite.JDBC");
      } catch (ClassNotFoundException e) {
        throw new ApplicationException("GENERAL.unknownError", e);
      }
      createDirectoryForDbIfNotExistsAndNotInMemory();

      SQLiteDataSource dataSource = getSQLiteDataSourceInstance(getSQLiteConfig());
      dataSource.setUrl(String.format("%s%s", "jdbc:sqlite:", getDbFileLocation()));
      this.dataSource = dataSource;
    }
    return this.dataSource;
  }

  private void createDirectoryForDbIfNotExistsAndNotInMemory() {
    // Skips blank locations, ":memory:", "file:" URIs and anything containing mode=memory. For
    // example, "file:test?mode=memory" is skipped, while "/var/db/x.db" gets its directory
    // created.
    if (
        StringUtils.isNotBlank(getDbFileLocation()) &&
            !getDbFileLocation().isEmpty() &&
            !":memory:".equals(getDbFileLocation()) &&
            !getDbFileLocation().startsWith("file:") &&
            !getDbFileLocation().contains("mode=memory")
    ) {
      createDirectoryForDbIfNotExists();
    }
  }

  protected SQLiteConfig getSQLiteConfig() {
    SQLiteConfig sqLiteConfig = new SQLiteConfig();
    // 600000 ms means a locked database is waited on for up to 10 minutes.
    sqLiteConfig.setBusyTimeout(600000);
    sqLiteConfig.setJournalMode(SQLiteConfig.JournalMode.WAL);
    return sqLiteConfig;
  }

  protected SQLiteDataSource getSQLiteDataSourceInstance(SQLiteConfig sqLiteConfig) {
    return new SQLiteDataSource(sqLiteConfig);
  }
}
