/*
 * Process-wide holder for one list of audit entity changes, reached only through getInstance. The
 * enum-backed singleton is created by JVM class initialization on first use. The setter keeps the
 * list reference it is given, and access to it is not synchronized.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment;

import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;

import java.util.List;

public class AuditEntityChangeDeploymentCache {

    private List<AuditEntityChange> entityChanges;

    private AuditEntityChangeDeploymentCache() {
    }

    public List<AuditEntityChange> getEntityChanges() {
        return entityChanges;
    }

    public void setEntityChanges(List<AuditEntityChange> entityChanges) {
        this.entityChanges = entityChanges;
    }

    public static AuditEntityChangeDeploymentCache getInstance() {
        return Singleton.INSTANCE.value;
    }

    /**
     * Enum constants are built exactly once under the JVM's class-initialization lock, so
     * concurrent first calls to getInstance all see the same instance.
     */
    private enum Singleton {

        INSTANCE;
        private final AuditEntityChangeDeploymentCache value;

        private Singleton() {
            value = new AuditEntityChangeDeploymentCache();
        }
    }

}
