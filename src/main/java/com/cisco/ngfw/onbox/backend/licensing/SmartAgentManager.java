/*
 * Declares the operations the on-box backend uses to drive a smart licensing agent: registering
 * and deregistering, requesting and releasing entitlements per LicenseType, renewing authorization
 * and certificates, reading registration and authorization state, producing and installing PLR
 * codes, and queuing GlobalNotification items. It also exposes the underlying ISmartAgent through
 * getAgent and setAgent, along with lookups between LicenseType values and entitlement tags.
 */
package com.cisco.ngfw.onbox.backend.licensing;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

/**
 * On box representation of the Smart Agent Manager
 */
public interface SmartAgentManager {

    void register(final String registrationId);
    void deregister();
    void requestEntitlement(final LicenseType licenseType);
    void releaseEntitlement(final LicenseType licenseType);
    void sync();
    void renewAuth();
    void renewCert();
    boolean isInCompliance(final Entitlement entitlement);
    AuthorizationStatus getCurrentAuthorizationStatus();
    RegistrationStatus getCurrentRegistrationStatus();
    /**
     * Turns an agent failure into an ApplicationException and returns it rather than throwing it,
     * so the caller decides whether to throw.
     */
    ApplicationException handleSmartAgentException(SmartAgentException sae);
    TechSupportInfo.SmartAgentState getAgentState();
    String getVirtualAccountName();
    boolean isAgentPLREnabled();
    long getRegisteredTimestamp();
    long getAuthorizedTimestamp();
    ISmartAgent getAgent();
    void setAgent(final ISmartAgent agent);
    void initializeSmartAgent();
    /**
     * getEntitlementMap and getReverseEntitlementMap expose the two directions of the LicenseType
     * to entitlement tag mapping, and getLicenseTypeFor and getEntitlementTagFor give single
     * lookups in each direction.
     */
    Map<LicenseType, String> getEntitlementMap();
    List<Entitlement> getEntitlements();
    Map<String, LicenseType> getReverseEntitlementMap();
    long getAuthorizedTimestampMilliseconds();
    LicenseType getLicenseTypeFor(String entitlementTag);

    String getEntitlementTagFor(LicenseType licenseType);
    boolean isExportControlled();
    String getRegistrationStatus();
    String getThirdPartyKeysValueForSSE();
    String getUDIProductInstanceIdentifier();
    String getSmartAccountName();
    String getProductInstanceIdentifier();
    void cleanSmartAgentConnection(RepositoryParam<?> repositoryParam);
    void updateSmartAgentPropertyFile();
    /**
     * queueNotification is the declared way to add an entry to this queue.
     */
    ArrayDeque<GlobalNotification> getNotifications();
    void queueNotification(GlobalNotification notification);
    void enablePermanentLicensing();
    void disablePermanentLicensing();
    /**
     * generatePLRRequestCode, installPLRAuthorizationCode and the release and cancel methods pass
     * codes as plain strings, so no format is enforced by the types.
     */
    String generatePLRRequestCode();
    void installPLRAuthorizationCode(String plrAuthCode);
    String generatePLRReleaseCodeWithAuthCode(String authCode);
    String generatePLRReleaseCode();
    String cancelReservation(String authCode);
    String getProductIdentifierFromLina();
    /**
     * Maps a product identifier, such as the one returned by getProductIdentifierFromLina, to its
     * software ID tag.
     */
    String getSoftwareIdTagForPlatform(final String productIdentifier);
}
