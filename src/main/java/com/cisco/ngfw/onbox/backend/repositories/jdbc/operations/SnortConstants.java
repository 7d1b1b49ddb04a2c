/*
 * Holds the snort database's committed table names and each table's column definitions in SQL
 * syntax. The schema manager pairs each name with its columns to create or drop tables. The
 * deployment handler derives the DEPLOYING_ and DEPLOYED_ copies from these committed names.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

public final class SnortConstants {

    // Table names
    public static final String POLICIES_TABLE_NAME = "policies";

    public static final String OBJECTS_TABLE_NAME = "objects";

    public static final String RAW_DATA_TABLE_NAME = "raw_data";

    public static final String REVISIONS_TABLE_NAME = "revisions";

    public static final String POLICY_OBJECT_INFO_TABLE_NAME = "policy_object_info";

    // Map tables
    public static final String POLICY_OBJECT_MAP_TABLE_NAME = "policy_object_map";

    // IPS tables
    public static final String IPS_RULE_TABLE_NAME = "ips_rule";

    // SSL tables
    public static final String SSL_RULE_TABLE_NAME = "ssl_rule";

    /**
     * The deployment handler leaves this committed table and its rows untouched when a deployment
     * is discarded.
     */
    public static final String INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME = "interface_uuid_zone_uuid_map";

    public static final String INTERFACE_UUID_COLUMN = "interface_uuid";

    public static final String REMOVED_MAPPING_ZONE_UUID_VALUE = "";

    /**
     * md5sum and modified default to empty text, so rows inserted without them still hold a value.
     */
    public static final String POLICIES_TABLE_COLUMNS = "uuid BINARY PRIMARY KEY, last_changed INTEGER, name TEXT, description TEXT, user BINARY, type TEXT, data TEXT, modified TEXT DEFAULT '', md5sum TEXT DEFAULT '', authority BINARY";

    /**
     * Objects reuse the policies layout, so a change here alters both tables.
     */
    public static final String OBJECTS_TABLE_COLUMNS = POLICIES_TABLE_COLUMNS;

    public static final String RAW_DATA_TABLE_COLUMNS = "ref_id BINARY, type TEXT, data BLOB DEFAULT ''";

    public static final String REVISIONS_TABLE_COLUMNS = "uuid BINARY PRIMARY KEY, revision BINARY";

    public static final String POLICY_OBJECT_INFO_TABLE_COLUMNS = "uuid BINARY PRIMARY KEY, java_type TEXT, eo_type TEXT, data TEXT";

    // Map tables
    public static final String POLICY_OBJECT_MAP_TABLE_COLUMNS = "policy_uuid BINARY, object_uuid BINARY, PRIMARY KEY (policy_uuid, object_uuid)";

    // IPS tables
    public static final String IPS_RULE_TABLE_COLUMNS = "uuid BINARY PRIMARY KEY, uuid_rev BINARY, gid INTEGER, sid INTEGER, rev INTEGER, action TEXT, category TEXT, msg TEXT, rule_text TEXT";

    // SSL tables
    public static final String SSL_RULE_TABLE_COLUMNS = "uuid BINARY PRIMARY KEY, data TEXT";

    /**
     * The primary key on interface_uuid alone lets each interface map to at most one zone.
     */
    public static final String INTERFACE_UUID_ZONE_UUID_MAP_TABLE_COLUMNS = "interface_uuid BINARY, zone_uuid BINARY, PRIMARY KEY (interface_uuid)";

}
