/*
 * Serializable record of a security-level override for one intrusion rule group, keyed by policy
 * name and group name. Its only constructor takes all three fields, so the class has no
 * no-argument constructor.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;

import java.io.Serializable;

import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SQLiteBackedIntrusionGroup implements Serializable {
    /**
     * Both name fields reject semicolons and line breaks through the pattern, and reject HTML
     * through the safe-HTML check.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String policyName;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    private SecurityLevel overrideSecurityLevel;

    public SQLiteBackedIntrusionGroup(String policyName,
                                      String name,
                                      SecurityLevel overrideSecurityLevel) {
        this.policyName = policyName;
        this.name = name;
        this.overrideSecurityLevel = overrideSecurityLevel;
    }
}
