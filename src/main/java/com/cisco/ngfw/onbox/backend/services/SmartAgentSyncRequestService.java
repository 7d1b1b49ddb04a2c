/*
 * Creates SmartAgentSyncRequest records by passing the entity class, new object and ServiceParam
 * straight to SmartAgentSyncRequestRepository, with validation applied through AutoValidating and
 * no transaction of its own.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.SmartAgentSyncRequestRepository;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentSyncRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SmartAgentSyncRequestService {

    @Autowired
    SmartAgentSyncRequestRepository smartAgentSyncRequestRepository;

    @AutoValidating
    @Transactional(propagation = Propagation.NEVER)
    public SmartAgentSyncRequest create(Class<SmartAgentSyncRequest> entityClass, SmartAgentSyncRequest newObject, ServiceParam param) {
        return smartAgentSyncRequestRepository.create(entityClass, newObject, param);
    }
}
