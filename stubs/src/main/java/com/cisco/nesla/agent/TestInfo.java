// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

import java.util.Date;

/** Status of the agent as it reports it; never registered, so every account value stays empty. */
public class TestInfo {

    private TechSupportInfo.SmartAgentState currentState = TechSupportInfo.SmartAgentState.UNIDENTIFIED;
    private String registrationFailedReason;
    private ISmartAgentPLR.PLRStatus plrStatus = ISmartAgentPLR.PLRStatus.NONE;
    private boolean plrEnabled;
    private String plrRequestCode;
    private String plrReturnCode;

    public TechSupportInfo.SmartAgentState getCurrentState() {
        return currentState;
    }

    public String getRegistrationFailedReason() {
        return registrationFailedReason;
    }

    void setRegistrationFailedReason(String registrationFailedReason) {
        this.registrationFailedReason = registrationFailedReason;
    }

    public boolean isAllowRestricted() {
        return false;
    }

    public String getSmartAccountName() {
        return null;
    }

    public String getVirtualAccountName() {
        return null;
    }

    public String getProductInstanceID() {
        return null;
    }

    public Date getRegistrationLastRenew() {
        return null;
    }

    public Date getAuthorizationLast() {
        return null;
    }

    public boolean isPlrEnabled() {
        return plrEnabled;
    }

    void setPlrEnabled(boolean plrEnabled) {
        this.plrEnabled = plrEnabled;
    }

    public ISmartAgentPLR.PLRStatus getPlrStatus() {
        return plrStatus;
    }

    void setPlrStatus(ISmartAgentPLR.PLRStatus plrStatus) {
        this.plrStatus = plrStatus;
    }

    public String getPlrRequestCode() {
        return plrRequestCode;
    }

    void setPlrRequestCode(String plrRequestCode) {
        this.plrRequestCode = plrRequestCode;
    }

    public String getPlrAuthorizationCode() {
        return null;
    }

    public String getPlrReturnCode() {
        return plrReturnCode;
    }

    public void setPlrReturnCode(String plrReturnCode) {
        this.plrReturnCode = plrReturnCode;
    }
}
