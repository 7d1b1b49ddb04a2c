/*
 * Keeps one process-wide holder for a list of audit entity changes, reached through getInstance.
 * The enum holder builds the single instance once, on first use. getEntityChanges returns whatever
 * list was last set, and null before any set.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.ha;

import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;

import java.util.List;

public class AuditEntityChangeHAImportCache {

    private List<AuditEntityChange> entityChanges;

    private AuditEntityChangeHAImportCache() {
        // singleton
    }

    public List<AuditEntityChange> getEntityChanges() {
        return entityChanges;
    }

    public void setEntityChanges(List<AuditEntityChange> entityChanges) {
        this.entityChanges = entityChanges;
    }

    public static AuditEntityChangeHAImportCache getInstance() {
        return Singleton.INSTANCE.value;
    }

    private enum Singleton {
        INSTANCE;
        private final AuditEntityChangeHAImportCache value = new AuditEntityChangeHAImportCache();
    }

}
