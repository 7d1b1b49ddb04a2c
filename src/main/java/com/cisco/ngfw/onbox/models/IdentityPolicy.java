/*
 * Identity policy entity: the active authentication certificate and port, the default identity
 * rule, and bookkeeping for the IdentityRule items it contains. The containment state is a head
 * uuid, a tail uuid and a count, kept out of JSON. The count is changed only through increment and
 * decrement calls that return the new value. Users cannot create or delete the policy, and a
 * deploy of it asks for a firewall status update.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.DeployMetaInfo;
import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * This class holds the Identity Policy information.
 */
@EOTypeInfo(eoType = "IdentityPolicy")
@ActionInfo(blockedUserActions={ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
@DeployMetaInfo(requiresFirewallStatusUpdate = true)
public class IdentityPolicy
        extends
            ConfigEntity
        implements
            ContainerObject<IdentityRule>,
            ExportToSqlite {

    // Limit for the name; the pattern allows one letter, digit or underscore, or a longer name
    // starting with one and ending without a space, so "Identity Policy" passes and "Policy "
    // fails.
    private static final int MAX_NAME_LENGTH = 48;

    public static final Integer MAX_SIGNIN_ATTEMPTS = 3;

    @JsonProperty("activeAuthCertificate")
    private InternalCertificate activeAuthCertificate;

    // Starts at 885; the static default is set when the class loads, before any instance exists,
    // even though it is declared below.
    @NotNull
    private Integer activeAuthPort = DEFAULT_ACTIVE_AUTH_PORT;

    public static final Integer DEFAULT_ACTIVE_AUTH_PORT = 885;

    private DefaultIdentityRule defaultIdentityRule;

    // Head and tail uuids of the contained rules, both null while nothing has been recorded.
    @JsonIgnore
    private String containedHeadUuid = null;

    @JsonIgnore
    private String containedTailUuid = null;

    @JsonIgnore
    private Integer containedCount = 0;

    /**
     * @return the name
     */
    @Override
    @NotNull
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    public String getName() {
        return this.name;
    }

    public InternalCertificate getActiveAuthCertificate() {
        return activeAuthCertificate;
    }

    public void setActiveAuthCertificate(InternalCertificate activeAuthCert) {
        this.activeAuthCertificate = activeAuthCert;
    }

    /**
     * @return the activeAuthPort
     */
    public int getActiveAuthPort() {
        return activeAuthPort;
    }

    /**
     * @param activeAuthPort
     *            the activeAuthPort to set
     */
    public void setActiveAuthPort(int activeAuthPort) {
        this.activeAuthPort = activeAuthPort;
    }

    public DefaultIdentityRule getDefaultIdentityRule() {
        return defaultIdentityRule;
    }

    public void setDefaultIdentityRule(DefaultIdentityRule defaultIdentityRule) {
        this.defaultIdentityRule = defaultIdentityRule;
    }

    public String getContainedHeadUuid() {
        return containedHeadUuid;
    }

    public void setContainedHeadUuid(String containedHeadUuid) {
        this.containedHeadUuid = containedHeadUuid;
    }

    public String getContainedTailUuid() {
        return containedTailUuid;
    }

    public void setContainedTailUuid(String containedTailUuid) {
        this.containedTailUuid = containedTailUuid;
    }

    public Integer getContainedCount() {
        return containedCount;
    }

    public void setContainedCount(Integer containedCount) {
        this.containedCount = containedCount;
    }

    public Integer incrementContainedCount() {
        // Changes the stored count and returns the new value, so a count of 2 becomes 3.
        containedCount++;
        return containedCount;
    }

    public Integer decrementContainedCount() {
        // Returns the new value, so a count of 3 becomes 2.
        containedCount--;
        return containedCount;
    }

    @Override
    public boolean needsExtraChecks() {
        // This policy always answers true.
        return true;
    }
}
