/*
 * Keeps a manual NAT rule container's map from rule UUID to rule signature in step with its rules.
 * Deleting a contained rule removes its entry. Creating or editing a rule stores its current
 * signature under its UUID, replacing any earlier value. Other event types leave the map
 * untouched.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ManualNatRuleDbEventHandler implements ContainedObjectDbEventHandler<ManualNatRuleContainer, ManualNatRule> {

    @Override
    public void beforeContainerDbWriteEvent(ManualNatRuleContainer containerEntity, ManualNatRule containedEntity,
            DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();
        Map<String, String> signatureMap = null;
        
        if (dbEventType == DbEventParams.DbEventType.DEL_CONTAINED) {
            //remove the signature corresponding to deleted rule 
            signatureMap = containerEntity.getRuleSignatureMap();
            // Removing a UUID that is not in the map does nothing. The map itself must be
            // non-null.
            signatureMap.remove(containedEntity.getUuid());
        }
        else if (dbEventType == DbEventParams.DbEventType.CREATE_CONTAINED || dbEventType == DbEventParams.DbEventType.EDIT_CONTAINED) {
            signatureMap = containerEntity.getRuleSignatureMap();
            signatureMap.put(containedEntity.getUuid(), containedEntity.getRuleSignature());   
        }
        
        if (signatureMap != null) {
            // The map changed in place is set back on the container.
            containerEntity.setRuleSignatureMap(signatureMap);
        }
    }
}
