/*
 * Keeps a ManualNatRuleContainer's map from rule UUID to rule signature in step with the rules it
 * holds. Before the container is written, removing a rule drops its UUID, and creating or editing
 * a rule stores its current signature under its UUID. Other event types leave the map as it is.
 * Writing the rule itself and reading rules need no extra work here.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Enforces Containment semantics for ManualNatRule
 * Updates the UUID-RuleSignature map in ManualNatRuleContainer after create/edit/delete of ManualNatRule
 */
@Component
public class ManualNatRuleDbEventHandler extends ContainedObjectDbEventHandlerBase<ManualNatRuleContainer, ManualNatRule> {

    public static final String NULL_UUID = "NULL";

    @Override
    public void beforeDbWriteEvent(ManualNatRule entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Do Nothing
    }

    @Override
    public void beforeContainerDbWriteEvent(ManualNatRuleContainer containerEntity, ManualNatRule containedEntity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();
        Map<String, String> signatureMap = null;
        // Example: deleting rule u1 from {u1:s1, u2:s2} leaves {u2:s2}. Editing u2 so its
        // signature becomes s3 then gives {u2:s3}.
        if (dbEventType == DbEventParams.DbEventType.DEL_CONTAINED) {
            // A rule has been removed from the container.
            signatureMap = containerEntity.getRuleSignatureMap();
            signatureMap.remove(containedEntity.getUuid());
        } else if (dbEventType == DbEventParams.DbEventType.CREATE_CONTAINED || dbEventType == DbEventParams.DbEventType.EDIT_CONTAINED) {
            // A rule in the container has been added/updated
            signatureMap = containerEntity.getRuleSignatureMap();
            // put replaces any existing entry, so an edit overwrites the old signature and a UUID
            // never holds two.
            signatureMap.put(containedEntity.getUuid(), containedEntity.getRuleSignature());
        }
        // signatureMap stays null for any other event type, so the setter is called only after the
        // map was taken and changed.
        if (signatureMap != null) {
            containerEntity.setRuleSignatureMap(signatureMap);
        }
    }

    @Override
    public void afterDbReadEvent(Collection<ManualNatRule> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Nothing to do
    }
}
