/*
 * Adds no members to DbSchemaManager and only gives that contract a separate type.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbSchemaManager;

public interface DeploymentDbSchemaManager extends DbSchemaManager {
}
