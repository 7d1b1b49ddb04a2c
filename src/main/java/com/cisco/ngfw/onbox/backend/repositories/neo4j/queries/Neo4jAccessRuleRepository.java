/*
 * Declares a read-only lookup that maps access rule names to the deprecated application names they
 * reference.
 */
package com.cisco.ngfw.onbox.backend.repositories.neo4j.queries;

import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public interface Neo4jAccessRuleRepository {
    @Transactional(readOnly = true)
    Map<String, Set<String>> getDeprecatedApplications();
}
