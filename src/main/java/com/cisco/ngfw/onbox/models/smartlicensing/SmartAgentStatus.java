/*
 * Holds the agent's registration and authorization states, each paired with a nullable timestamp.
 * It also keeps the virtual account, an export-control flag, evaluation data and a sync timestamp.
 * All fields are wrapper types set through plain setters. toUnregistered resets several of them
 * together to the unregistered state. Only virtualAccount carries validation constraints.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import javax.validation.constraints.Pattern;

public class SmartAgentStatus extends ManagementEntity {

    private RegistrationStatus registrationStatus;
    /**
     * Uses the Long wrapper so the timestamp can be null when no registration time applies, as
     * toUnregistered sets it.
     */
    private Long registrationTimeStamp;

    private AuthorizationStatus authorizationStatus;
    private Long authorizationTimeStamp;

    /**
     * Any semicolon, or a line break because dot does not match it, fails this pattern. A null
     * value passes.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String virtualAccount;

    private Boolean exportControl;

    private Long evaluationStartTime;

    private Integer evaluationRemainingDays;

    private Long syncTimeStamp;

    public SmartAgentStatus() {
        super();
    }

    public RegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(RegistrationStatus registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public Long getRegistrationTimeStamp() {
        return registrationTimeStamp;
    }

    public void setRegistrationTimeStamp(Long registrationTimeStamp) {
        this.registrationTimeStamp = registrationTimeStamp;
    }

    public AuthorizationStatus getAuthorizationStatus() {
        return authorizationStatus;
    }

    public void setAuthorizationStatus(AuthorizationStatus authorizationStatus) {
        this.authorizationStatus = authorizationStatus;
    }

    public Long getAuthorizationTimeStamp() {
        return authorizationTimeStamp;
    }

    public void setAuthorizationTimeStamp(Long authorizationTimeStamp) {
        this.authorizationTimeStamp = authorizationTimeStamp;
    }

    public String getVirtualAccount() {
        return virtualAccount;
    }

    public void setVirtualAccount(String virtualAccount) {
        this.virtualAccount = virtualAccount;
    }

    /**
     * Returns the same field as getExportControl. Either may yield null, so callers unboxing to
     * boolean must check first.
     */
    public Boolean isExportControl() {
        return exportControl;
    }

    public Boolean getExportControl() {
        return exportControl;
    }

    public void setExportControl(Boolean exportControl) {
        this.exportControl = exportControl;
    }

    public Long getEvaluationStartTime() {
        return evaluationStartTime;
    }

    public void setEvaluationStartTime(Long evaluationStartTime) {
        this.evaluationStartTime = evaluationStartTime;
    }

    public Integer getEvaluationRemainingDays() {
        return evaluationRemainingDays;
    }

    public void setEvaluationRemainingDays(Integer evaluationRemainingDays) {
        this.evaluationRemainingDays = evaluationRemainingDays;
    }

    public Long getSyncTimeStamp() {
        return syncTimeStamp;
    }

    public void setSyncTimeStamp(Long syncTimeStamp) {
        this.syncTimeStamp = syncTimeStamp;
    }

    /**
     * Sets both statuses to UNREGISTERED and nulls their timestamps, the virtual account and
     * export control. Remaining evaluation days become 0 rather than null. evaluationStartTime and
     * syncTimeStamp keep their current values.
     */
    public void toUnregistered() {
        this.setAuthorizationStatus(AuthorizationStatus.UNREGISTERED);
        this.setAuthorizationTimeStamp(null);
        this.setRegistrationStatus(RegistrationStatus.UNREGISTERED);
        this.setRegistrationTimeStamp(null);
        this.setVirtualAccount(null);
        this.setExportControl(null);
        this.setEvaluationRemainingDays(0);
    }
}
