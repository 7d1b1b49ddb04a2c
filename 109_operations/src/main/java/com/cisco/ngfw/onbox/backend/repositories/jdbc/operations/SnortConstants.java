/*
 * Defines the SQLite table names and the column-definition strings that SnortDbSchemaManager pairs
 * up, one name with one column string, when it creates the nine tables and later drops them by the
 * same names. The column strings use SQL column syntax, with any primary key written inline or as
 * a trailing PRIMARY KEY clause.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

public final class SnortConstants {
    public static final String POLICIES_TABLE_NAME              = "policies";
    public static final String OBJECTS_TABLE_NAME               = "objects";
    public static final String RAW_DATA_TABLE_NAME              = "raw_data";
    public static final String REVISIONS_TABLE_NAME             = "revisions";
    public static final String POLICY_OBJECT_INFO_TABLE_NAME    = "policy_object_info";
    public static final String POLICY_OBJECT_MAP_TABLE_NAME     = "policy_object_map";
    public static final String IPS_RULE_TABLE_NAME              = "ips_rule";
    public static final String SSL_RULE_TABLE_NAME              = "ssl_rule";
    public static final String INTERFACE_UUID_ZONE_UUID_MAP_TABLE_NAME = "interface_uuid_zone_uuid_map";

    /**
     * Both the column list and the primary key of the interface-to-zone map use this constant, so
     * renaming it changes both at once.
     */
    public static final String INTERFACE_UUID_COLUMN = "interface_uuid";

    // zone value stored in place of a removed mapping's zone
    public static final String REMOVED_MAPPING_ZONE_UUID_VALUE = "";

    /**
     * Policies and objects use identical columns, and uuid is the primary key, so each uuid
     * appears in at most one row of each table.
     */
    public static final String POLICIES_TABLE_COLUMNS =
            "uuid BINARY PRIMARY KEY, " +
                    "last_changed INTEGER, " +
                    "name TEXT, " +
                    "description TEXT, " +
                    "user BINARY, " +
                    "type TEXT, " +
                    "data TEXT, " +
                    "modified TEXT DEFAULT '', " +
                    "md5sum TEXT DEFAULT '', " +
                    "authority BINARY";
    public static final String OBJECTS_TABLE_COLUMNS =
            "uuid BINARY PRIMARY KEY, " +
                    "last_changed INTEGER, " +
                    "name TEXT, " +
                    "description TEXT, " +
                    "user BINARY, " +
                    "type TEXT, " +
                    "data TEXT, " +
                    "modified TEXT DEFAULT '', " +
                    "md5sum TEXT DEFAULT '', " +
                    "authority BINARY";
    /**
     * No primary key is declared here, so several rows may share one ref_id.
     */
    public static final String RAW_DATA_TABLE_COLUMNS =
            "ref_id BINARY, " +
                    "type TEXT, " +
                    "data BLOB DEFAULT ''";
    public static final String REVISIONS_TABLE_COLUMNS =
            "uuid BINARY PRIMARY KEY, " +
                    "revision BLOB";
    public static final String POLICY_OBJECT_INFO_TABLE_COLUMNS =
            "uuid BINARY PRIMARY KEY, " +
                    "java_type TEXT, " +
                    "eo_type TEXT, " +
                    "data TEXT";
    /**
     * The composite key lets one policy link to many objects and one object to many policies, but
     * stores each policy-object pair at most once.
     */
    public static final String POLICY_OBJECT_MAP_TABLE_COLUMNS =
            "policy_uuid BINARY, " +
                    "object_uuid BINARY, " +
                    "PRIMARY KEY (policy_uuid, object_uuid)";
    public static final String IPS_RULE_TABLE_COLUMNS =
            "uuid BINARY PRIMARY KEY, " +
                    "uuid_rev BINARY, " +            // UUID-REV for each IPS rule
                    "gid INTEGER, " +                 // IPS rule columns
                    "sid INTEGER, " +
                    "rev INTEGER, " +
                    "action TEXT, " +
                    "category TEXT, " +
                    "msg TEXT, " +
                    "rule_text TEXT";
    public static final String SSL_RULE_TABLE_COLUMNS =
            "uuid BINARY PRIMARY KEY, " +
                    "data TEXT";
    /**
     * The key is the interface column alone, so each interface maps to at most one zone, while one
     * zone may hold many interfaces.
     */
    public static final String INTERFACE_UUID_ZONE_UUID_MAP_TABLE_COLUMNS =
            INTERFACE_UUID_COLUMN + " BINARY, " +
                    "zone_uuid BINARY, " +
                    "PRIMARY KEY (" + INTERFACE_UUID_COLUMN + ")";
}
