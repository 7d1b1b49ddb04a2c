// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

public interface ISmartAgentPLR extends ISmartAgent {

    enum PLRType { UNIVERSAL }

    enum PLRStatus { NONE, IN_PROGRESS, UNIVERSAL }

    void enableReservation() throws SmartAgentException;

    void disableReservation() throws SmartAgentException;

    String requestReservation(PLRType type) throws SmartAgentException;

    void installReservation(String authorizationCode) throws SmartAgentException;

    void cancelReservation() throws SmartAgentException;

    String returnReservation() throws SmartAgentException;

    String returnReservation(String authorizationCode) throws SmartAgentException;
}
