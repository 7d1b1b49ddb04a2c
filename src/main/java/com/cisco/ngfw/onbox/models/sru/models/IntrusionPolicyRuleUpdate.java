/*
 * Carries one batch of rule state changes and rule group changes for an intrusion policy. When no
 * name is given, it builds one from the rule changes.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * to store a batch of intrusion rule updates for an intrusion policy
 *
 */
@ApiViewerModel(formatType = ApiViewerModel.FormatType.COMPLETE)
public class IntrusionPolicyRuleUpdate extends ConfigEntity {
    private List<IntrusionRuleConfig> ruleConfigs;
    private List<IntrusionRuleGroupConfig> ruleGroupConfigs;

    public List<IntrusionRuleGroupConfig> getRuleGroupConfigs() {
        return ruleGroupConfigs;
    }

    public void setRuleGroupConfigs(List<IntrusionRuleGroupConfig> ruleGroupConfigs) {
        this.ruleGroupConfigs = ruleGroupConfigs;
    }

    public List<IntrusionRuleConfig> getRuleConfigs() {
        return ruleConfigs;
    }

    public void setRuleConfigs(List<IntrusionRuleConfig> ruleConfigs) {
        this.ruleConfigs = ruleConfigs;
    }

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Override
    public String getName() {
        // Blank means null, empty or whitespace only; any other name is returned unchanged.
        if (!StringUtils.isBlank(name)) {
            return name;
        }
        // Derive a name from the rule configs if name field is blank
        final StringBuilder sb = new StringBuilder();
        // Rule Config
        List<IntrusionRuleConfig> ruleConfigs =
            this.ruleConfigs == null ? new ArrayList<IntrusionRuleConfig>() : this.ruleConfigs;
        sb.append('[');
        // Each rule becomes uuid-state, joined by ", ". Rule group configs play no part, so two
        // batches that differ only in groups get the same name.
        String ruleConfigOutput = ruleConfigs.stream()
            .map(o -> o.getUuid() + "-" + o.getState())
            .collect(Collectors.joining(", "));
        sb.append(ruleConfigOutput).append(']');
        // Use the hash of the summary as the name
        int hash = sb.toString().hashCode();
        return String.valueOf(hash);
    }
}
