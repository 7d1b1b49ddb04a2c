/*
 * Bean pairing a rule group id with a security level; the uuid is read from and written to JSON as
 * "id".
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IntrusionRuleGroupConfig {
    /**
     * The pattern rejects any semicolon and, because "." excludes line terminators, any line
     * break; the safe-HTML check allows no markup.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @JsonProperty("id")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String uuid;
    private SecurityLevel securityLevel;

    public IntrusionRuleGroupConfig() {
    }

    public IntrusionRuleGroupConfig(@NotNull String uuid,
            @NotNull SecurityLevel securityLevel) {
        this.uuid = uuid;
        this.securityLevel = securityLevel;
    }
}
