/*
 * Audit event that carries the summary counts of a custom rule file import as its data payload.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.eventdata.AuditCustomRulesFileImportSummaryData;

/**
 * Audit Event with summary of results from custom rule file import operation.
 */
public class AuditCustomRulesFileImportSummaryEvent extends AuditBaseEntityEvent<AuditCustomRulesFileImportSummaryData> {

    /**
     * Passes every argument unchanged to the base audit event.
     */
    public AuditCustomRulesFileImportSummaryEvent(String sourceIp, String userName, long timeStamp, String entityKind,
                                                  String entityId, String entityName,
                                                  AuditCustomRulesFileImportSummaryData data) {
        super(sourceIp, userName, timeStamp, entityKind, entityId, entityName, data);
    }
}
