package com.cisco.ngfw.onbox.models;

/**
 * A default interface used to mark models that have data entries exported to
 * sqlite database before deployment. The purpose is to allow extra checks
 * on the entity/constraint if there is need.
 */

public interface ExportToSqlite {

    /**
     * Both defaults are false, so an implementer must override a method to ask for extra checks or
     * to allow a Lina-only deployment.
     */
    default boolean needsExtraChecks() {
        return false;
    }

    default boolean eligibleForLinaOnlyDeployment() {
        return false;
    }
}
