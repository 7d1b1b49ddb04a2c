/*
 * Contract for supplying a JdbcTemplate and for initialising and dropping the database.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.util;

import org.springframework.jdbc.core.JdbcTemplate;

public interface DataSourceService {

  public JdbcTemplate getTemplate();

  public void init();

  public void dropDB();
}
