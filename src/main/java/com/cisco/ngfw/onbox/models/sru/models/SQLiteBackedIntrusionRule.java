/*
 * Serializable record of a state override for one intrusion rule, keyed by policy name and rule
 * name. It mirrors the group override but holds an IntrusionRuleState in place of a security
 * level.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.io.Serializable;

import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SQLiteBackedIntrusionRule implements Serializable {
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String policyName;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /**
     * Holds DISABLED, ALERT or DROP; a BLOCK name resolved through IntrusionRuleState.getByName is
     * stored as DROP.
     */
    private IntrusionRuleState overrideState;

    public SQLiteBackedIntrusionRule(String policyName,
                                     String name,
                                     IntrusionRuleState overrideState) {
        this.policyName = policyName;
        this.name = name;
        this.overrideState = overrideState;
    }

}
