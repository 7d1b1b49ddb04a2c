package com.cisco.ngfw.onbox.backend.repositories.jdbc;

/**
 * Shared JDBC table names.
 */
public interface JDBCConstants {

    /**
     * Table name of the IPS rules.
     */
    String IPS_RULE_TABLE_NAME = "ips_rule";
}
