/*
 * Defines the operations the backend runs against a Smart Agent, covering entitlements, identity
 * and account details, status and the PLR reservation steps. init must come first with a weak
 * reference to the agent; implementations such as PLRSmartAgentDelegate then answer through that
 * reference and throw SmartAgentUninitializedException while it is unset or cleared. destroy
 * releases the agent. Lifecycle callbacks hand an instance of this interface to listeners.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;

import java.lang.ref.WeakReference;
import java.util.List;

public interface SmartAgentDelegate {
    /**
     * The PLR implementation rejects an agent that is missing or not an ISmartAgentPLR.
     */
    void init(WeakReference<ISmartAgent> smartAgentReference);

    /**
     * Reports whether a live agent is still reachable; callers check it before passing the
     * delegate on.
     */
    boolean isPresent();

    void destroy();

    void requestEntitlement(LicenseType sslLicense, int sslLicExpiryTime) throws NGFWApplicationException;

    List<LicenseType> getEntitlements() throws NGFWApplicationException;

    UDI getUDI() throws SmartAgentUninitializedException;

    String getVersion() throws SmartAgentUninitializedException;

    void releaseEntitlement(LicenseType strongEncryption, int strongEncryptionExpiryTime) throws NGFWApplicationException;

    boolean isExportControlled() throws SmartAgentUninitializedException;

    String getRegistrationStatus() throws SmartAgentUninitializedException;

    String getThirdPartyKeysValueForSSE() throws SmartAgentUninitializedException;

    String getUDIProductInstanceIdentifier() throws SmartAgentUninitializedException;

    String getSmartAccountName() throws SmartAgentUninitializedException;

    String getProductInstanceIdentifier() throws SmartAgentUninitializedException;

    TechSupportInfo.SmartAgentState getAgentState() throws SmartAgentUninitializedException;

    String getVirtualAccountName() throws SmartAgentUninitializedException;

    Long getRegisteredTimestamp() throws SmartAgentUninitializedException;

    Long getAuthorizedTimestamp() throws SmartAgentUninitializedException;

    boolean isInCompliance(LicenseType licenseType) throws NGFWApplicationException;

    Entitlement.EntitlementEnforceMode getEnforceMode(LicenseType licenseType) throws NGFWApplicationException;

    AuthorizationStatus getCurrentAuthorizationStatus() throws SmartAgentUninitializedException;

    RegistrationStatus getCurrentRegistrationStatus() throws SmartAgentUninitializedException;

    /**
     * The PLR implementation reads this from the agent's test info, and its reservation operations
     * do nothing while it is false.
     */
    boolean isEnabled() throws SmartAgentUninitializedException;

    List<Entitlement.EntitlementEnforceMode> getEntitlementEnforceModes();

    /**
     * In the PLR implementation a null authCode picks a return path from the current state, and a
     * non-null one returns the reservation with that code.
     */
    String cancelReservation(String authCode) throws NGFWApplicationException;

    String returnReservation() throws NGFWApplicationException;

    String getRequestCode() throws NGFWApplicationException;

    void installReservation(String authorizationCode) throws NGFWApplicationException;

    void enableReservation() throws NGFWApplicationException;

    void disableReservation() throws NGFWApplicationException;

    /**
     * The PLR implementation returns null when no authorization code is installed.
     */
    String getInstalledAuthCode() throws NGFWApplicationException;


}
