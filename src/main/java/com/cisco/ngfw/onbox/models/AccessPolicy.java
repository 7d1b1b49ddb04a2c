/*
 * Access policy model stored in the graph and exposed as the eoType FirewallPolicy. It ties
 * together the default action, identity, security intelligence, SSL, file and advanced settings
 * that apply to its contained AccessRule objects. It also keeps JSON-hidden bookkeeping on those
 * contained rules: a head UUID, a tail UUID and a count. Callers keep these in step through the
 * setters and the increment and decrement methods.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.DeployMetaInfo;
import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruption;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Users may not create or delete this policy through the API. Deploying it calls for a firewall
 * status update.
 */
@EOTypeInfo(eoType = "FirewallPolicy")
@ActionInfo(blockedUserActions = { ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE })
@DeployMetaInfo(requiresFirewallStatusUpdate = true)
public class AccessPolicy extends PolicyBase implements ContainerObject<AccessRule>, ExportToSqlite, TrafficInterruption {

    // Shared default, so a newly built policy starts with certificate visibility off.
    public static final Boolean CERTIFICATE_VISIBILITY_DEFAULT = Boolean.FALSE;
    private AccessDefaultAction defaultAction = null;
    // Appears in JSON as identityPolicySetting, not identityPolicy.
    @JsonProperty("identityPolicySetting")
    private IdentityPolicy identityPolicy;
    // Flagged as needing the threat license, and named securityIntelligence in JSON.
    @RequiresLicense(needsThreat = true)
    @JsonProperty("securityIntelligence")
    private SecurityIntelligencePolicy securityIntelligence = null;
    private SSLPolicy sslPolicy = null;
    private FilePolicyConfiguration filePolicyConfiguration = null;

    // This field and the two after it are left out of JSON and are kept up to date only by
    // callers. They start as null, null and 0.
    @JsonIgnore
    private String containedHeadUuid = null;

    @JsonIgnore
    private String containedTailUuid = null;

    @JsonIgnore
    private Integer containedCount = 0;
    
    // Must be non-null under validation. Starts false through CERTIFICATE_VISIBILITY_DEFAULT.
    @NotNull
    private Boolean certVisibilityEnabled = CERTIFICATE_VISIBILITY_DEFAULT ;
    
    // @Valid makes validating the policy also validate the nested advanced settings.
    @Valid
    private AdvancedSettings advancedSettings;

    public AccessDefaultAction getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(AccessDefaultAction defaultAction) {
        this.defaultAction = defaultAction;
    }

    public IdentityPolicy getIdentityPolicy() {
        return identityPolicy;
    }

    public void setIdentityPolicy(IdentityPolicy identityPolicy) {
        this.identityPolicy = identityPolicy;
    }

    public SSLPolicy getSslPolicy() {
        return sslPolicy;
    }

    public void setSslPolicy(SSLPolicy sslPolicy) {
        this.sslPolicy = sslPolicy;
    }

    // Ignored for JSON, so the file policy configuration does not appear in output even though a
    // setter exists.
    @JsonIgnore
    public FilePolicyConfiguration getFilePolicyConfiguration() {
        return filePolicyConfiguration;
    }

    public void setFilePolicyConfiguration(FilePolicyConfiguration filePolicyConfiguration) {
        this.filePolicyConfiguration = filePolicyConfiguration;
    }

    public SecurityIntelligencePolicy getSecurityIntelligence() {
        return securityIntelligence;
    }

    public void setSecurityIntelligence(SecurityIntelligencePolicy securityIntelligence) {
        this.securityIntelligence = securityIntelligence;
    }

    // Overrides only to add rules: the name must be non-null and is either a single letter, digit
    // or underscore, or starts with one of those and ends with one of those or '.', '+' or '-',
    // with spaces allowed only in between. "Inside Policy" passes, while "Policy " and " x" fail.
    @NotNull(message = "VAL.nullValue")
    @Override
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    public String getName() {
        return super.getName();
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

    // Auto-unboxes the count, so it must not be null. Returns the new value, for example 0 becomes
    // 1.
    public Integer incrementContainedCount() {
        containedCount++;
        return containedCount;
    }

    // Has no lower bound: a count of 0 becomes -1.
    public Integer decrementContainedCount() {
        containedCount--;
        return containedCount;
    }

    // Always true for this type.
    public boolean needsExtraChecks() {
        return true;
    }

    public Boolean getCertVisibilityEnabled() {
        return certVisibilityEnabled;
    }

    public void setCertVisibilityEnabled(Boolean certVisibilityEnabled) {
        this.certVisibilityEnabled = certVisibilityEnabled;
    }

    public AdvancedSettings getAdvancedSettings() {
        return advancedSettings;
    }

    public void setAdvancedSettings(AdvancedSettings advancedSettings) {
        this.advancedSettings = advancedSettings;
    }
}
