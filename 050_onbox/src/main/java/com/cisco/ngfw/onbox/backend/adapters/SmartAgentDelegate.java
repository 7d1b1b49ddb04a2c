/*
 * Declares what callers can do with a smart licensing agent that is handed over through init. This
 * covers identity and status queries, entitlement request and release, compliance and enforcement
 * checks, and the reservation steps: request code, install, cancel, return, enable and disable.
 * The status and identity getters declare SmartAgentUninitializedException. The entitlement and
 * reservation operations declare the broader NGFWApplicationException. init, isPresent, destroy
 * and getEntitlementEnforceModes declare no checked exception.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;

import java.lang.ref.WeakReference;
import java.util.List;

public interface SmartAgentDelegate {
    /**
     * The agent arrives as a WeakReference, so holding a delegate does not by itself keep the
     * agent from being garbage collected.
     */
    void init(WeakReference<ISmartAgent> agent);

    /**
     * The reservation notification handler calls this before passing the delegate to the
     * install-success callback, so an implementation should report false once no agent is held.
     */
    boolean isPresent();

    void destroy();

    void requestEntitlement(final EntitlementInfo entitlement, final int count) throws NGFWApplicationException;

    List<EntitlementInfo> getEntitlements(final String displayDate) throws NGFWApplicationException;

    UDI getUDI() throws SmartAgentUninitializedException;

    String getVersion() throws SmartAgentUninitializedException;

    void releaseEntitlement(final EntitlementInfo entitlement, final int count) throws NGFWApplicationException;

    boolean isExportControlled() throws SmartAgentUninitializedException;

    String getRegistrationStatus() throws SmartAgentUninitializedException;

    String getThirdPartyKeysValueForSSE() throws SmartAgentUninitializedException;

    String getUDIProductInstanceIdentifier() throws SmartAgentUninitializedException;

    String getSmartAccountName() throws SmartAgentUninitializedException;

    String getProductInstanceIdentifier() throws SmartAgentUninitializedException;

    TechSupportInfo.SmartAgentState getAgentState() throws SmartAgentUninitializedException;

    String getVirtualAccountName() throws SmartAgentUninitializedException;

    Long getRegisteredTimestamp()  throws SmartAgentUninitializedException;

    Long getAuthorizedTimestamp()  throws SmartAgentUninitializedException;

    /**
     * Compliance and enforce mode are asked per entitlement, while getEntitlementEnforceModes
     * returns a list without taking an entitlement or declaring a checked exception.
     */
    boolean isInCompliance(final EntitlementInfo entitlement)  throws NGFWApplicationException;

    Entitlement.EntitlementEnforceMode getEnforceMode(final EntitlementInfo entitlement) throws NGFWApplicationException;

    AuthorizationStatus getCurrentAuthorizationStatus()  throws SmartAgentUninitializedException;

    RegistrationStatus getCurrentRegistrationStatus() throws SmartAgentUninitializedException;

    boolean isEnabled() throws SmartAgentUninitializedException;

    List<Entitlement.EntitlementEnforceMode> getEntitlementEnforceModes();

    /**
     * Cancel needs the request code, while return needs no argument; both give back a String.
     */
    String cancelReservation(String requestCode) throws NGFWApplicationException;

    String returnReservation() throws NGFWApplicationException;

    String getRequestCode() throws NGFWApplicationException;

    void installReservation(String authCode) throws NGFWApplicationException;

    void enableReservation() throws NGFWApplicationException;

    void disableReservation() throws NGFWApplicationException;

    String getInstalledAuthCode() throws NGFWApplicationException;
}
