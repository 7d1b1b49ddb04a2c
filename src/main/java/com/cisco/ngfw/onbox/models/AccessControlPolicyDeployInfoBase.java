/*
 * Persisted graph-node base for a rule container's deployment state: the container's UUID, whether
 * it is deployed on the device, and one AccessControlRuleDeployInfo entry per rule. Callers fill
 * the entries through the setter. Each read through the getter re-sorts the stored list by each
 * entry's order before returning it.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class AccessControlPolicyDeployInfoBase extends ManagementEntity {
    /**
     * Every character must be something other than a semicolon, and a newline also fails because
     * '.' does not match line terminators. With the HTML whitelist set to NONE, no markup is
     * accepted either.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    protected String ruleContainerUuid;

    protected boolean deployedOnDevice = false;
    /**
     * Starts empty rather than null. Whatever the setter installs must also be non-null and
     * modifiable, because the getter sorts it in place.
     */
    protected List<AccessControlRuleDeployInfo> ruleDeployInfoEntries = new ArrayList<>();

    public String getRuleContainerUuid() {
        return ruleContainerUuid;
    }

    public void setRuleContainerUuid(String ruleContainerUuid) {
        this.ruleContainerUuid = ruleContainerUuid;
    }

    public boolean isDeployedOnDevice() {
        return deployedOnDevice;
    }

    public void setDeployedOnDevice(boolean deployedOnDevice) {
        this.deployedOnDevice = deployedOnDevice;
    }

    public List<AccessControlRuleDeployInfo> getRuleDeployInfoEntries() {
        // Sorts the stored list itself, not a copy, ascending by order. Orders 5, 2, 9 come back
        // as 2, 5, 9, and entries with equal order keep their relative position because the sort
        // is stable.
        Collections.sort(ruleDeployInfoEntries, new Comparator<AccessControlRuleDeployInfo>() {

            @Override
            public int compare(AccessControlRuleDeployInfo o1, AccessControlRuleDeployInfo o2) {
                return Long.compare(o1.getOrder(), o2.getOrder());
            }
        });
        return ruleDeployInfoEntries;
    }

    public void setRuleDeployInfoEntries(List<AccessControlRuleDeployInfo> ruleDeployInfoEntries) {
        this.ruleDeployInfoEntries = ruleDeployInfoEntries;
    }
}
