/*
 * Maps each node expression a telemetry query can return or count to the exact text placed in the
 * query, e.g. DISTINCT_DEST writes "DISTINCT dest".
 */
package com.cisco.ngfw.onbox.backend.services.telemetry;

/**
 * The node expression that a telemetry query returns or counts; its display name is placed in the
 * query text as it stands.
 */
public enum CypherClause {
    SOURCE("src"),
    DESTINATION("dest"),
    DISTINCT_DEST("DISTINCT dest");

    private final String displayName;

    CypherClause(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
