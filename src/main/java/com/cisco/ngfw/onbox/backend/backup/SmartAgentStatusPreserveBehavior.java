/*
 * Preserve behavior for SmartAgentStatus entities: it hands import and delete-all to the default
 * behavior, then asks SmartAgentStatusService to reload its cache, so the service's cache is
 * refreshed after each change.
 */
package com.cisco.ngfw.onbox.backend.backup;

import com.cisco.ngfw.onbox.backend.DefaultEntityPreserveBehavior;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.SmartAgentStatusService;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

class SmartAgentStatusPreserveBehavior extends DefaultEntityPreserveBehavior<SmartAgentStatus> {

    private final SmartAgentStatusService smartAgentStatusService;

    SmartAgentStatusPreserveBehavior(
            SmartAgentStatusService smartAgentStatusService,
            ManagementEntityRepository managementEntityRepository) {
        super(SmartAgentStatus.class, managementEntityRepository);
        this.smartAgentStatusService = smartAgentStatusService;
    }

    @Override
    public void importEntity(SmartAgentStatus entity) {
        // The base import comes first; reloading before it would refresh the cache ahead of the
        // change.
        super.importEntity(entity);
        smartAgentStatusService.loadCache();
    }

    @Override
    public void deleteAllHandledEntities() {
        // Delete-all follows the same order: removal, then reload.
        super.deleteAllHandledEntities();
        smartAgentStatusService.loadCache();
    }
}
