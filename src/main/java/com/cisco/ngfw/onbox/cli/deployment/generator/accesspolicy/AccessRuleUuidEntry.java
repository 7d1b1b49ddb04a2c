/*
 * Tracks one access rule by UUID, together with an affected flag fixed at construction and two
 * mutable flags saying whether that rule's CLI is to be removed and/or added.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy;

public class AccessRuleUuidEntry {

    private String  ruleUuid         = null;
    private boolean affected         = false;
    private boolean toRemoveCli      = false;
    private boolean toAddCli         = false;

    public AccessRuleUuidEntry(String ruleUuid, boolean affected) {
        this.ruleUuid = ruleUuid;
        this.affected = affected;
    }

    public String getRuleUuid() {
        return ruleUuid;
    }

    public boolean isAffected() {
        return affected;
    }

    public boolean isToRemoveCli() {
        return toRemoveCli;
    }

    public void setToRemoveCli(boolean toRemoveCli) {
        this.toRemoveCli = toRemoveCli;
    }

    public boolean isToAddCli() {
        return toAddCli;
    }

    public void setToAddCli(boolean toAddCli) {
        this.toAddCli = toAddCli;
    }

    @Override
    public boolean equals(Object arg0) {
        if (!(arg0 instanceof AccessRuleUuidEntry)) {
            return false;
        }
        AccessRuleUuidEntry other = (AccessRuleUuidEntry) arg0;
        // An entry flagged affected compares unequal to every entry, itself included. Only
        // unaffected entries match, and they match by UUID alone.
        if (affected || other.isAffected()) {
            return false;
        }
        return ruleUuid.equals(other.getRuleUuid());
    }

    @Override
    public int hashCode() {
        // Hashes by UUID only, so a null UUID throws here and in equals.
        return ruleUuid.hashCode();
    }
}
