/*
 * Groups the network, URL and DNS intelligence policies under one named entity with logging
 * settings. All three sub-policies must be present, but without Valid their own constraints are
 * not checked when this entity is validated. Logging starts enabled, and no syslog server is set
 * until the setter supplies one.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Model class for Security Intelligence Policy; it includes
 * the network, URL and DNS intelligence policies.
 */
@ActionInfo(blockedUserActions={ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
public class SecurityIntelligencePolicy extends ConfigEntity {

    // Package-private, so classes in this package can read it without the getter.
    @NotNull
    SecurityIntelligenceNetworkPolicy securityIntelligenceNetworkPolicy;

    @NotNull
    SecurityIntelligenceURLPolicy securityIntelligenceURLPolicy;

    @NotNull
    SecurityIntelligenceDNSPolicy securityIntelligenceDNSPolicy;

    // Boxed, so it can be set to null; getLogEnabled and isLogEnabled then both return null, and
    // unboxing that result throws NullPointerException.
    private Boolean logEnabled = Boolean.TRUE;
    // Null means no syslog server is chosen, and nothing here requires one.
    private SyslogServer syslogServer = null;

    // Reuses the inherited name and attaches the shared name rule: "SI_Policy" passes, while
    // "-policy" fails because the first character must be a letter, digit or underscore.
    @NotNull(message = "VAL.nullValue")
    @Pattern(
        regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)",
        message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @Override
    public String getName() {
        return super.getName();
    }

    public SecurityIntelligenceNetworkPolicy getSecurityIntelligenceNetworkPolicy() {
        return securityIntelligenceNetworkPolicy;
    }

    public void setSecurityIntelligenceNetworkPolicy(
            SecurityIntelligenceNetworkPolicy securityIntelligenceNetworkPolicy) {
        this.securityIntelligenceNetworkPolicy = securityIntelligenceNetworkPolicy;
    }

    public SecurityIntelligenceURLPolicy getSecurityIntelligenceURLPolicy() {
        return securityIntelligenceURLPolicy;
    }

    public void setSecurityIntelligenceURLPolicy(SecurityIntelligenceURLPolicy securityIntelligenceURLPolicy) {
        this.securityIntelligenceURLPolicy = securityIntelligenceURLPolicy;
    }

    public SecurityIntelligenceDNSPolicy getSecurityIntelligenceDNSPolicy() {
        return securityIntelligenceDNSPolicy;
    }

    public void setSecurityIntelligenceDNSPolicy(SecurityIntelligenceDNSPolicy securityIntelligenceDNSPolicy) {
        this.securityIntelligenceDNSPolicy = securityIntelligenceDNSPolicy;
    }

    public Boolean getLogEnabled() {
        return logEnabled;
    }

    public Boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(Boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public SyslogServer getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(SyslogServer syslogServer) {
        this.syslogServer = syslogServer;
    }
}
