/*
 * PPPoE client settings checked by bean validation: a VPDN group name and a user name limited by
 * patterns and length, a password validated as a nested EncryptedString, an authentication type
 * defaulting to PAP, a route metric in 1..255, and flags for setting a route and for a dynamic IP.
 * The accessors only store and return values; validation runs wherever the surrounding code
 * triggers it.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

public class PPPOverEthernet extends NestedEntity {

    @NotNull
    @NgfwSafeHtml(message = "VAL.shouldNotContainHTML",
                  whitelistType = NgfwSafeHtml.WhiteListType.NONE)
    @Pattern.List({
        // Each pattern must match the whole value, so the name may hold no whitespace or semicolon
        // and must start with a letter, digit or underscore, followed by letters, digits,
        // underscores, dots, plus or minus signs; "grp_1" passes, while "-grp" fails on its first
        // character.
        @Pattern(regexp = "\\S+", message = "VAL.invalidObjectName|${validatedValue}|"),
        @Pattern(regexp = "^((?!;).)*$", message="VAL.containsInvalidChar"),
        @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName")
    })
    @Length(max = 127, message="VAL.stringTooLong|${validatedValue}|{max}")
    private String vpdnGrpName;

    @NotNull
    @NgfwSafeHtml(message = "VAL.shouldNotContainHTML",
    whitelistType = NgfwSafeHtml.WhiteListType.NONE)
    @Pattern.List({
        // The whole value must avoid semicolons, question marks, spaces, tabs and line-break
        // characters, so "john doe" fails with pppoeInvalidUserName; length is capped at 128
        // below.
        @Pattern(regexp = "^((?!;).)*$", message="VAL.containsInvalidChar"),
        @Pattern(regexp = "[^?\\r\\n\\t\\f\\v ]+", message = "VAL.pppoeInvalidUserName")
    })
    @Length(max = 128, message="VAL.stringTooLong|${validatedValue}|{max}")
    private String pppoeUser;

    @NotNull
    @Valid
    private EncryptedString pppoePassword;

    @NotNull
    private PPPAuthType pppAuthType = PPPAuthType.PAP;

    @NotNull
    private boolean setRoute = false;

    /**
     * Starts at 1; a value such as 0 or 256 fails with notInRange carrying the bounds 1 and 255.
     */
    @NotNull
    @Range(min = 1, max = 255, message = "VAL.notInRange|{min}|{max}")
    private Integer pppoeMetric = 1;

    @NotNull
    private boolean ipIsDynamic = true;

    /**
     * Returns the primitive, while the setter takes a Boolean that is unboxed, so passing null
     * throws NullPointerException.
     */
    public boolean getIpIsDynamic() {
        return ipIsDynamic;
    }

    public void setIpIsDynamic(Boolean ipIsDynamic) {
        this.ipIsDynamic = ipIsDynamic;
    }


    public String getVpdnGrpName() {
        return vpdnGrpName;
    }

    public void setVpdnGrpName(String vpdnGrpName) {
        this.vpdnGrpName = vpdnGrpName;
    }

    public String getPppoeUser() {
        return pppoeUser;
    }

    public void setPppoeUser(String pppoeUser) {
        this.pppoeUser = pppoeUser;
    }

    public EncryptedString getPppoePassword() {
        return pppoePassword;
    }

    public void setPppoePassword(EncryptedString pppoePassword) {
        this.pppoePassword = pppoePassword;
    }

    public PPPAuthType getPppAuthType() {
        return pppAuthType;
    }

    public void setPppAuthType(PPPAuthType pppAuthType) {
        this.pppAuthType = pppAuthType;
    }

    public Boolean getSetRoute() {
        return setRoute;
    }

    public void setSetRoute(Boolean setRoute) {
        this.setRoute = setRoute;
    }

    public Integer getPppoeMetric() {
        return pppoeMetric;
    }

    public void setPppoeMetric(Integer pppoeMetric) {
        this.pppoeMetric = pppoeMetric;
    }

}
