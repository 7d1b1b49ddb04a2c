package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import javax.validation.constraints.Pattern;

/**
 * <p>Represents the Smart Agent status data</p>
 * 
 */
public class SmartAgentStatus extends ManagementEntity
{
    private RegistrationStatus registrationStatus;
    private Long registrationTimeStamp;
    private AuthorizationStatus authorizationStatus;
    private Long authorizationTimeStamp;
    /**
     * Rejects any value with a semicolon or HTML; null passes, since the pattern check skips null.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String virtualAccount;
    /**
     * A Boolean so that an unknown value can be null, separate from false.
     */
    private Boolean exportControl;
    private Long evaluationStartTime;
    /**
     * An Integer rather than int so an absent value stays null instead of becoming zero.
     */
    private Integer evaluationRemainingDays;
    private Long syncTimeStamp;
    
    /**
     * @return registration status
     */
    public RegistrationStatus getRegistrationStatus()
    {
        return registrationStatus;
    }
    /**
     * @param registrationStatus set registration status 
     */
    public void setRegistrationStatus(RegistrationStatus registrationStatus)
    {
        this.registrationStatus = registrationStatus;
    }
    /**
     * @return registration time stamp
     */
    public Long getRegistrationTimeStamp()
    {
        return registrationTimeStamp;
    }
    /**
     * @param registrationTimeStamp set registration time stamp 
     */
    public void setRegistrationTimeStamp(Long registrationTimeStamp)
    {
        this.registrationTimeStamp = registrationTimeStamp;
    }
    /**
     * @return authorization status
     */
    public AuthorizationStatus getAuthorizationStatus()
    {
        return authorizationStatus;
    }
    /**
     * @param authorizationStatus set the authorization status
     */
    public void setAuthorizationStatus(AuthorizationStatus authorizationStatus)
    {
        this.authorizationStatus = authorizationStatus;
    }
    /**
     * @return authorization time stamp
     */
    public Long getAuthorizationTimeStamp()
    {
        return authorizationTimeStamp;
    }
    /**
     * @param authorizationTimeStamp set authorization timestamp 
     */
    public void setAuthorizationTimeStamp(Long authorizationTimeStamp)
    {
        this.authorizationTimeStamp = authorizationTimeStamp;
    }
    /**
     * @return get virtual account
     */
    public String getVirtualAccount()
    {
        return virtualAccount;
    }
    /**
     * @param virtualAccount set the virtual account
     */
    public void setVirtualAccount(String virtualAccount)
    {
        this.virtualAccount = virtualAccount;
    }
    /**
     * @return export control or not
     */
    public Boolean isExportControl()
    {
        return exportControl;
    }
    /**
     * @return export control or not
     */
    public Boolean getExportControl()
    {
        return exportControl;
    }
    /**
     * @param exportControl set the export control
     */
    public void setExportControl(Boolean exportControl)
    {
        this.exportControl = exportControl;
    }
    /**
     * @return get the start time of evaluation
     */
    public Long getEvaluationStartTime()
    {
        return evaluationStartTime;
    }
    /**
     * @param evaluationStartTime set the start time of evaluation
     */
    public void setEvaluationStartTime(Long evaluationStartTime)
    {
        this.evaluationStartTime = evaluationStartTime;
    }
    /**
     * @return remaining days for evaluation
     */
    public Integer getEvaluationRemainingDays()
    {
        return evaluationRemainingDays;
    }
    /**
     * @param evaluationRemainingDays set the remaining days for evaluation
     */
    public void setEvaluationRemainingDays(Integer evaluationRemainingDays)
    {
        this.evaluationRemainingDays = evaluationRemainingDays;
    }
    /**
     * @return timestamp of last sync
     */
    public Long getSyncTimeStamp()
    {
        return syncTimeStamp;
    }
    /**
     * @param syncTimeStamp set timestamp for sync
     */
    public void setSyncTimeStamp(Long syncTimeStamp)
    {
        this.syncTimeStamp = syncTimeStamp;
    }
}
