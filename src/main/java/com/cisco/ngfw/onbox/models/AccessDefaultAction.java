/*
 * Settings for traffic handled by a policy's default action: the action and logging mode, plus an
 * optional intrusion policy and syslog server. A hit count can be attached for API output but is
 * never persisted.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.models.AccessControlRuleBase.AcRuleAction;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.EventLogAction;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import org.neo4j.ogm.annotation.Transient;

public class AccessDefaultAction extends NestedEntity {
    /**
     * Starts as PERMIT with logging off. The logging default differs from rules built on
     * AccessControlRuleBase, which start at LOG_BOTH.
     */
    private AcRuleAction action = AcRuleAction.PERMIT;
    private EventLogAction eventLogAction = EventLogAction.LOG_NONE;
    private IntrusionPolicy intrusionPolicy = null;
    private SyslogServer syslogServer = null;
    
    @Transient
    @JsonInclude(Include.NON_NULL)
    private HitCount hitCount;
    
    public AcRuleAction getAction() {
        return action;
    }
    
    public void setAction(AcRuleAction action) {
        this.action = action;
    }

    public EventLogAction getEventLogAction() {
        return eventLogAction;
    }
    
    public void setEventLogAction(EventLogAction eventLogAction) {
        this.eventLogAction = eventLogAction;
    }

    public IntrusionPolicy getIntrusionPolicy() {
        return intrusionPolicy;
    }

    public void setIntrusionPolicy(IntrusionPolicy intrusionPolicy) {
        this.intrusionPolicy = intrusionPolicy;
    }

    public SyslogServer getSyslogServer() {
        return syslogServer;
    }
    
    public void setSyslogServer(SyslogServer syslogServer) {
        this.syslogServer = syslogServer;
    }
    
    /**
     * Only an intrusion policy counts here. The action, logging mode and syslog server never make
     * this true.
     */
    public boolean hasL7Features() {
        return intrusionPolicy != null;
    }

    public HitCount getHitCount() {
        return hitCount;
    }

    public void setHitCount(HitCount hitCount) {
        this.hitCount = hitCount;
    }
    
}
