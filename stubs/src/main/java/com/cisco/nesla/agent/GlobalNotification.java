// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

public class GlobalNotification extends SmartAgentNotification {

    private SmartAgentStatusCode failReasonCode;
    private String failMessage;

    public GlobalNotification() {
    }

    GlobalNotification(NotificationType type, SmartAgentStatusCode failReasonCode, String failMessage) {
        setNotificationType(type);
        this.failReasonCode = failReasonCode;
        this.failMessage = failMessage;
    }

    public SmartAgentStatusCode getFailReasonCode() {
        return failReasonCode;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
