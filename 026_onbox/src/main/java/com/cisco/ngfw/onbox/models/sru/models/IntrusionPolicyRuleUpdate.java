/*
 * Request entity carrying a list of rule id and state pairs, whose name is computed from that list
 * rather than stored.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.Pattern;

public class IntrusionPolicyRuleUpdate extends ConfigEntity {
    private List<IntrusionRuleConfig> ruleConfigs;

    public List<IntrusionRuleConfig> getRuleConfigs() {
        return ruleConfigs;
    }

    public void setRuleConfigs(List<IntrusionRuleConfig> ruleConfigs) {
        this.ruleConfigs = ruleConfigs;
    }

    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        // name is the hash of the listed rule ids and states
        StringBuilder sb = new StringBuilder();
        // A null list is treated as empty, which gives the text [] and so the name 2914.
        List<IntrusionRuleConfig> ruleConfigs = (this.ruleConfigs == null) ? new ArrayList<>() : this.ruleConfigs;
        sb.append('[');
        // Each entry renders as uuid-STATE using the enum constant name, e.g. [a-ALERT, b-DROP].
        // Reordering the list changes the text and therefore the name, and the int hash may be
        // negative.
        String ruleConfigOutput = ruleConfigs.stream().map(o -> o.getUuid() + "-" + o.getState()).collect(Collectors.joining(", "));
        sb.append(ruleConfigOutput).append(']');

        int hash = sb.toString().hashCode();
        return String.valueOf(hash);
    }
}
