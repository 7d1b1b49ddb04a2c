/*
 * Holds six integer counters that summarize one custom intrusion rule file import for an audit
 * event. The no-argument constructor leaves every count at zero for later setting through the
 * setters. The full constructor fills all six at once. No setter or constructor checks the values,
 * so negative counts are stored as given.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

/**
 * Audit data for job: custom intrusion rules file import.
 */
public class AuditCustomRulesFileImportSummaryData extends AuditBaseEventData {

    /**
     * Tallies of rules added, updated, deleted and skipped by the import.
     */
    private int addedRulesCount;
    private int updatedRulesCount;
    private int deletedRulesCount;
    private int skippedRulesCount;
    /**
     * Tallies of rule associations made and removed, kept separate from the add, update and delete
     * counts.
     */
    private int associatedRulesCount;
    private int unassociatedRulesCount;

    /**
     * Leaves all six counts at zero.
     */
    public AuditCustomRulesFileImportSummaryData() {
    }

    /**
     * Arguments must follow the order added, updated, deleted, skipped, associated, unassociated.
     * All six are int, so swapped arguments still compile.
     */
    public AuditCustomRulesFileImportSummaryData(int addedRulesCount, int updatedRulesCount, int deletedRulesCount,
                                                 int skippedRulesCount, int associatedRulesCount,
                                                 int unassociatedRulesCount) {
        this.addedRulesCount = addedRulesCount;
        this.updatedRulesCount = updatedRulesCount;
        this.deletedRulesCount = deletedRulesCount;
        this.skippedRulesCount = skippedRulesCount;
        this.associatedRulesCount = associatedRulesCount;
        this.unassociatedRulesCount = unassociatedRulesCount;
    }

    public int getAddedRulesCount() {
        return addedRulesCount;
    }

    public void setAddedRulesCount(int addedRulesCount) {
        this.addedRulesCount = addedRulesCount;
    }

    public int getUpdatedRulesCount() {
        return updatedRulesCount;
    }

    public void setUpdatedRulesCount(int updatedRulesCount) {
        this.updatedRulesCount = updatedRulesCount;
    }

    public int getDeletedRulesCount() {
        return deletedRulesCount;
    }

    public void setDeletedRulesCount(int deletedRulesCount) {
        this.deletedRulesCount = deletedRulesCount;
    }

    public int getSkippedRulesCount() {
        return skippedRulesCount;
    }

    public void setSkippedRulesCount(int skippedRulesCount) {
        this.skippedRulesCount = skippedRulesCount;
    }

    public int getAssociatedRulesCount() {
        return associatedRulesCount;
    }

    public void setAssociatedRulesCount(int associatedRulesCount) {
        this.associatedRulesCount = associatedRulesCount;
    }

    public int getUnassociatedRulesCount() {
        return unassociatedRulesCount;
    }

    public void setUnassociatedRulesCount(int unassociatedRulesCount) {
        this.unassociatedRulesCount = unassociatedRulesCount;
    }
}
