/*
 * Installs a PLR authorization code through SmartAgentManager as the create operation of this
 * repository. createEntity reads the current smart-agent status and installs the code only when
 * the registration status is PLR activation in progress; in every other case it throws
 * ApplicationException. getEntity always throws.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.PLRAuthorizationCode;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PLRAuthorizationCodeRepository extends OperationalEntityRepository<PLRAuthorizationCode> {
    
    @Autowired
    SmartAgentManager smartAgentManager;
    
    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;
    
    public PLRAuthorizationCodeRepository() {
    }
    
    @Override
    public PLRAuthorizationCode getEntity(String uuid, RepositoryParam<?> param) {
        throw new ApplicationException("VAL.invalidAction", "getEntity() in "+PLRAuthorizationCode.class.getName());
    }
    
    @Override
    public PLRAuthorizationCode createEntity(Class<PLRAuthorizationCode> entityClass, PLRAuthorizationCode newObject,
            RepositoryParam param) {
        
        SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
        // A null status takes the error branch, just like any registration status other than PLR
        // activation in progress.
        if(smartAgentStatus != null && smartAgentStatus.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)){
            smartAgentManager.installPLRAuthorizationCode(newObject.getCode());
        }
        else {
            throw new ApplicationException(new MessageData("VAL.unableToInstallPLRAuthCode"));
        }
        // Returns the submitted object as given; nothing is stored through the entity repository
        // here.
        return newObject;
    }
    
}
