/*
 * Handles a smart-agent sync request by triggering a sync on the manager rather than saving the
 * request, and hands the same object back to the caller. A status lookup runs first, and its only
 * effect is a warning when no status exists.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentSyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Singleton scope with a class-based proxy, so injection points receive a subclass proxy of this
 * repository.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartAgentSyncRequestRepository{

    @Autowired
    private SmartAgentManager smartAgentManager;

    @Autowired
    private SmartAgentStatusRepository smartAgentStatusRepository;

    private static final Logger logger = LoggerFactory.getLogger(SmartAgentSyncRequestRepository.class);


    /**
     * Precondition: newObjectToBeSaved must be a SmartAgentSyncRequest, or the cast throws
     * ClassCastException.
     */
    public  <T extends OperationalEntity> T create(Class<T> clazz, T newObjectToBeSaved,RepositoryParam<?> repositoryParam) {
        SmartAgentSyncRequest syncRequest = (SmartAgentSyncRequest)newObjectToBeSaved;
        // Nothing happens unless sync is set; the request itself is never stored.
        if (syncRequest.isSync()){
            // The status is fetched only to test for null.
            SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
            // A missing status is only logged; sync still runs.
            if (smartAgentStatus == null) {
                logger.warn("Sync is requested when there is no status object.");
            }
            smartAgentManager.sync();
        }
        // Returns the caller's own instance unchanged, via an unchecked cast back to T.
        return (T)syncRequest;
    }
}
