/*
 * Serves a PLR request code that is generated fresh on each read and is only available while
 * registration is in the activation-in-progress state. Creation is rejected. getAll wraps the
 * single generated code in a one-item list.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.PLRRequestCode;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PLRRequestCodeRepository extends OperationalEntityRepository<PLRRequestCode> {
    
    private static Logger LOGGER = LoggerFactory.getLogger(PLRRequestCodeRepository.class);
    
    @Autowired
    SmartAgentManager smartAgentManager;
    
    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;
    
    @Override
    public PLRRequestCode getEntity(String uuid, RepositoryParam<?> param) {
        
        PLRRequestCode plrRequestCode = new PLRRequestCode();
        SmartAgentStatus smartAgentStatus = smartAgentStatusRepository.getStatus();
                
        // A missing status, or any status other than activation in progress, throws instead of
        // returning an empty code. The uuid and param are ignored, and the code is never stored,
        // so each call asks the manager for a new one.
        if(((smartAgentStatus != null) && 
            (smartAgentStatus.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)))) {
            plrRequestCode.setCode(smartAgentManager.generatePLRRequestCode());
            LOGGER.info("Value of PLR Request Code is: "+plrRequestCode.getCode());
            return plrRequestCode;
        } else {
            throw new ApplicationException("VAL.unableToGeneratePLRRequestCode", new String[0]);
        }
    }
  
    @Override
    public PLRRequestCode createEntity(Class<PLRRequestCode> entityClass, PLRRequestCode newObject, RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        // Creation is always refused after logging the entity class name.
        throw new ApplicationException("VAL.invalidMethod", new String[0]);
    }

    @Override
    public EntityList<PLRRequestCode> getAll(@NotNull Class<PLRRequestCode> entityClass, Collection<String> sortBy, Long skip, Long limit, @NotNull RepositoryParam param) {
        
        EntityList<PLRRequestCode> entityList = new EntityList<>();
        List<PLRRequestCode> plrRequestCodeList = new ArrayList<>();
        
        plrRequestCodeList.add(getEntity(null, param));
        
        entityList.setEntities(plrRequestCodeList);
        
        return entityList;
    }
}
