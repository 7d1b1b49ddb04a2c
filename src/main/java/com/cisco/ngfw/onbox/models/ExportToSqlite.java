package com.cisco.ngfw.onbox.models;

/**
 * Models implementing this interface are exported to sqlite.
 */
public interface ExportToSqlite extends DeployToSnort {
    /**
     * Returns true if this model requires extra checks
     * for certain fields to be exported
     * 
     * @return true if the above condition is met
     */
    public default boolean needsExtraChecks() {
        return false;
    }

    /**
     * Re-declared so this more specific default wins; sqlite-exported models are not Lina-only
     * unless overridden.
     */
    @Override
    public default boolean eligibleForLinaOnlyDeployment() {
        return false;
    }
}
