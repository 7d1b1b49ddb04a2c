/*
 * Holds three cloud feature flags, each false by default, and a cloud region string. Each flag has
 * a Boolean getter and setter plus a primitive is-accessor.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

@Deprecated
public class CloudCommunicationSettings extends ManagementEntity {

    private Boolean telemetryEnabled = Boolean.FALSE;

    private Boolean defenseOrchestratorEnabled = Boolean.FALSE;

    private Boolean eventToCloudEnabled = Boolean.FALSE;

    @JsonIgnore
    private String cloudRegion;

    public Boolean getTelemetryEnabled() {
        return telemetryEnabled;
    }

    public void setTelemetryEnabled(Boolean telemetryEnabled) {
        this.telemetryEnabled = telemetryEnabled;
    }

    public Boolean getDefenseOrchestratorEnabled() {
        return defenseOrchestratorEnabled;
    }

    public void setDefenseOrchestratorEnabled(Boolean defenseOrchestratorEnabled) {
        this.defenseOrchestratorEnabled = defenseOrchestratorEnabled;
    }

    /**
     * Auto-unboxing throws NullPointerException if the setter was given null. isTelemetryEnabled
     * and isEventToCloudEnabled behave the same way.
     */
    public boolean isDefenseOrchestratorEnabled() {
        return defenseOrchestratorEnabled;
    }

    public boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }

    public Boolean getEventToCloudEnabled() {
        return eventToCloudEnabled;
    }

    public void setEventToCloudEnabled(Boolean eventToCloudEnabled) {
        this.eventToCloudEnabled = eventToCloudEnabled;
    }

    public boolean isEventToCloudEnabled() {
        return eventToCloudEnabled;
    }

    public String getCloudRegion() {
        return cloudRegion;
    }

    public void setCloudRegion(String cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

}
