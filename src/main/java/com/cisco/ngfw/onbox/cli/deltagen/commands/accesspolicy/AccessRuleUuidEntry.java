/*
 * Holds an access-rule UUID with a fixed affected flag and two settable flags marking whether that
 * rule's CLI is to be removed and whether it is to be added. Only unaffected entries can be equal,
 * and then only when their UUIDs match, so an affected entry never equals any entry, not even
 * itself.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

public class AccessRuleUuidEntry {

	private String ruleUuid = null;

	private boolean affected = false;

	private boolean toRemoveCli = false;

	private boolean toAddCli = false;

	public AccessRuleUuidEntry(String ruleUuid, boolean affected) {
		super();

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

		// affected entries never compare equal
		boolean sameUuid = false;
		// For example, two unaffected entries for the same UUID are equal, but if either entry is
		// affected the result is false.
		if (!affected && !other.isAffected()) {
			sameUuid = ruleUuid.equals(other.getRuleUuid());
		}

		return sameUuid;
	}

	@Override
	public int hashCode() {
		// The hash uses only the UUID, so entries that compare equal always share a hash code; a
		// null UUID throws here.
		return ruleUuid.hashCode();
	}
}
