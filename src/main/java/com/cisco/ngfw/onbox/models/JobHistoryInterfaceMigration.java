/*
 * Job history that adds a list of violation messages.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;

/**
 * History of an interface migration job; a failed migration keeps the reasons it was refused.
 */
public class JobHistoryInterfaceMigration extends JobHistoryEntity {

    /**
     * Starts empty, so a migration with no violations has an empty list, not null.
     */
    private List<String> violations = new ArrayList<>();

    public List<String> getViolations() {
        return violations;
    }

    public void setViolations(List<String> violations) {
        this.violations = violations;
    }
}
