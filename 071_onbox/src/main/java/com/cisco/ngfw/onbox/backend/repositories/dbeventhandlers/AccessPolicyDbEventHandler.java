/*
 * After a client read of access policies, attaches the hit count of the default action rule to
 * each policy's default action. Local reads, and reads without a servlet request, return at once
 * and leave the policies as they were.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.HitCountRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.constants.HitCountConstant;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.HitCount;

import java.util.Collection;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component 
public class AccessPolicyDbEventHandler extends ConfigEntityDbEventHandlerBase<AccessPolicy> {
    
    @Autowired
    HitCountRepository hitCountRepository;
    
    @Override
    public void afterDbReadEvent(Collection entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        
        // update the default action with its HitCount only for client requests and not for local
        // requests
        if (!repositoryParam.isFromClientRequest() || repositoryParam.getHttpServletRequest() == null){
            return;
        }
        // get hit count for default action rule.
        HitCount hc = hitCountRepository.getHitCountForRuleId(HitCountConstant.DEFAULT_ACTION_RULE_ID, false);
        Iterator itr = entities.iterator();

        while(itr.hasNext() == true)
        {          
        	AccessPolicy acpolicy = (AccessPolicy)itr.next(); 
        	acpolicy.getDefaultAction().setHitCount(hc);
        }
    }
    
  
}
