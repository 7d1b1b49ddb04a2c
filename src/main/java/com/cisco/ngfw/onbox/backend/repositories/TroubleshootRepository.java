/*
 * Declares one query run and four consistency checks, each returning a boolean; implementations
 * decide which queries run.
 */
package com.cisco.ngfw.onbox.backend.repositories;

/** Allows repositories to perform troubleshooting operations.
 *
 */
public interface TroubleshootRepository {
    void runQueries();
    boolean noSharedUuidWithoutPredecessor();
    boolean noOrphanNestedEntities();
    boolean noSelfReferencingEntities();
    boolean noSharedNestedEntities();
}
