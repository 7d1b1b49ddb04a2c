/*
 * Immutable pair of flags set once in the constructor: one says whether the firewall policy status
 * should be updated, the other whether policy references should be.
 */
package com.cisco.ngfw.onbox.deploy.utils;

public class UpdatePolicyStatus {

    private final boolean updateFirewallPolicyStatus;

    private final boolean updatePolicyReferences;

    public UpdatePolicyStatus(boolean updateFirewallPolicyStatus, boolean updatePolicyReferences) {
        this.updateFirewallPolicyStatus = updateFirewallPolicyStatus;
        this.updatePolicyReferences = updatePolicyReferences;
    }

    public boolean isUpdateFirewallPolicyStatus() {
        return updateFirewallPolicyStatus;
    }

    public boolean isUpdatePolicyReferences() {
        return updatePolicyReferences;
    }
}
