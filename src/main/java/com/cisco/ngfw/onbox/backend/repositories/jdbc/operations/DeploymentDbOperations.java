package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import org.springframework.jdbc.core.JdbcTemplate;
import org.sqlite.SQLiteDataSource;

public abstract class DeploymentDbOperations extends BaseDbOperations {

  @Override
  protected JdbcTemplate setupTemplate(JdbcTemplate template) {
    // the data source config already sets busy timeout and journal mode
    return template;
  }


  public void checkpoint() {

    getTemplate().execute("PRAGMA wal_checkpoint");
  }


  public String getDataSourceUrl() {

    return getDeploymentDataSource().getUrl();
  }


  private SQLiteDataSource getDeploymentDataSource() {
    // Throws ClassCastException if the subclass's data source is not an SQLiteDataSource.
    return (SQLiteDataSource) getDbDataSource().getDataSource();
  }

}
