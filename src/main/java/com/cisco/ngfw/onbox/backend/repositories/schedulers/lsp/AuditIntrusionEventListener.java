/*
 * Turns intrusion rule database update callbacks into rules-update audit events and logs them.
 * Each callback passes the added, updated and deleted rule collections, the three counts and the
 * old and new LSP versions to AuditRulesUpdateEventComposer. The composed event is then handed to
 * AuditService.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.lsp;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.lsp.service.IntrusionEventUpdateListener;
import com.cisco.ngfw.onbox.lsp.service.LSPDBUpdateService;
import com.cisco.ngfw.onbox.models.audit.AuditRulesUpdateEvent;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditIntrusionEventListener implements IntrusionEventUpdateListener {

    private AuditRulesUpdateEventComposer auditRulesUpdateEventComposer;
    private AuditService auditService;

    @Autowired
    public AuditIntrusionEventListener(AuditRulesUpdateEventComposer auditRulesUpdateEventComposer, AuditService auditService) {
        this.auditRulesUpdateEventComposer = auditRulesUpdateEventComposer;
        this.auditService = auditService;
    }

    @Override
    public void auditRulesUpdate(Collection<IntrusionRule> addRulesList, Collection<IntrusionRule> deleteRulesList,
                                 Collection<Map<String, Map<String, String>>> updateRulesList, long addCount, long deleteCount,
                                 long updateCount, String oldLspVersion, String newLspVersion, String versionId) {
        // The update is attributed to the system. The source is SYSTEM, the user is the internal
        // repository user, and the kind is the simple class name of the LSP update service. No
        // entity id or name is given because the event covers many rules. The composer takes
        // updates before deletes, which is the reverse of this callback's order.
        final AuditRulesUpdateEvent event = this.auditRulesUpdateEventComposer.composeEvent(
                "SYSTEM",
                RepositoryParam.internal().getUserName(),
                LSPDBUpdateService.class.getSimpleName(),
                null,
                null,
                addRulesList,
                updateRulesList,
                deleteRulesList,
                addCount,
                deleteCount,
                updateCount,
                oldLspVersion,
                newLspVersion,
                versionId);
        auditService.log(event);
    }
}
