/*
 * Nested default action of an SSL policy, built from the SSLRule action and event-log enums plus
 * an optional syslog server.
 */
package com.cisco.ngfw.onbox.models.ssl;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

import javax.validation.constraints.NotNull;

public class SSLPolicyDefaultAction extends NestedEntity {

    /**
     * Defaults are DO_NOT_DECRYPT and LOG_NONE, so a freshly built action passes its NotNull
     * checks; setting either to null fails validation.
     */
    @NotNull
    private SSLRule.SSLRuleAction policyAction = SSLRule.SSLRuleAction.DO_NOT_DECRYPT;
    @NotNull
    private SSLRule.EventLogActionSSL eventLogAction = SSLRule.EventLogActionSSL.LOG_NONE;
    /**
     * Optional and unconstrained; stays null unless a syslog server is assigned.
     */
    private SyslogServer syslogServer = null;

    /**
     * Leaves every field at its declared default.
     */
    public SSLPolicyDefaultAction() {
    }

    public SSLRule.SSLRuleAction getPolicyAction() {
        return policyAction;
    }

    public void setPolicyAction(SSLRule.SSLRuleAction ruleAction) {
        this.policyAction = ruleAction;
    }

    public SSLRule.EventLogActionSSL getEventLogAction() {
        return eventLogAction;
    }

    public void setEventLogAction(SSLRule.EventLogActionSSL eventLogAction) {
        this.eventLogAction = eventLogAction;
    }

    public SyslogServer getSyslogServer() {
        return this.syslogServer;
    }

    public void setSyslogServer(SyslogServer syslogServer) {
        this.syslogServer = syslogServer;
    }
}
