/*
 * Audit event payload for a rules update: a version string plus counts of added, deleted and
 * updated rules.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

public class AuditRulesUpdateData extends AuditBaseEventData {

    private String lspVersion;
    private long addRulesCount;
    private long deleteRulesCount;
    private long updateRulesCount;

    public String getLspVersion() {
        return lspVersion;
    }

    public long getAddRulesCount() {
        return addRulesCount;
    }

    public long getDeleteRulesCount() {
        return deleteRulesCount;
    }

    public long getUpdateRulesCount() {
        return updateRulesCount;
    }

    public void setLspVersion(String lspVersion) {
        this.lspVersion = lspVersion;
    }

    /**
     * Sets all three counts at once; until it is called, each count holds the long default of 0,
     * so an unset payload reads as no changes.
     */
    public void setRuleCount(long addRulesCount, long deleteRulesCount, long updateRulesCount) {
        this.addRulesCount = addRulesCount;
        this.deleteRulesCount = deleteRulesCount;
        this.updateRulesCount = updateRulesCount;
    }

}
