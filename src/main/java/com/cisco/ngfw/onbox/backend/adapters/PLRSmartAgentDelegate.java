/*
 * Wraps another SmartAgentDelegate, forwarding most calls to it unchanged, and adds the PLR
 * reservation operations against an ISmartAgentPLR agent that it holds only through a weak
 * reference. init must run before any PLR call: it checks the agent type, initialises the wrapped
 * delegate and stores the reference that getAgent reads. The status methods read the PLR status
 * and the PLR-enabled flag from the agent's tech support test info. Most reservation operations do
 * nothing unless isEnabled is true, and each converts a SmartAgentException into an
 * NGFWApplicationException carrying a message key.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLRSmartAgentDelegate implements SmartAgentDelegate {

    /**
     * Named logger shared with the other PLR adapter classes, not one keyed by this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Wrapped delegate that receives every call this class does not handle itself, including init
     * and destroy.
     */
    private SmartAgentDelegate delegate;

    /**
     * Held weakly so this object does not keep the agent alive; a null or cleared reference makes
     * isPresent false and getAgent throw.
     */
    private WeakReference<ISmartAgentPLR> smartAgentReference;

    /**
     * Value returned by cancelReservation when the state must move on but there is no release code
     * to hand back.
     */
    public static String noReleaseCodeNeededVal = "No Release Code";

    public PLRSmartAgentDelegate(SmartAgentDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void init(WeakReference<ISmartAgent> iSmartAgent) {
        // A cleared reference yields null, and null is not an instance of ISmartAgentPLR, so a
        // missing agent is rejected here as well as an agent of the wrong type.
        if (!(iSmartAgent.get() instanceof ISmartAgentPLR)) {
            throw new ApplicationException("VAL.smartAgentUninitialized");
        }

        // If the wrapped init throws, smartAgentReference is left as it was and getAgent keeps
        // refusing calls.
        delegate.init(iSmartAgent);
        this.smartAgentReference = new WeakReference<>((ISmartAgentPLR) iSmartAgent.get());
    }

    @Override
    public boolean isPresent() {
        // True only after a successful init and while the agent has not been collected or cleared
        // by destroy.
        return Objects.nonNull(smartAgentReference) && Objects.nonNull(smartAgentReference.get());
    }

    @Override
    public void destroy() {
        delegate.destroy();
        // The null check lets destroy run even when init never succeeded.
        if (Objects.nonNull(smartAgentReference)) {
            this.smartAgentReference.clear();
        }
    }

    @Override
    public void requestEntitlement(LicenseType licenseType, int numLicenses) throws NGFWApplicationException {
//        Not used for PLR
    }

    @Override
    public List<LicenseType> getEntitlements() throws NGFWApplicationException {
        return this.delegate.getEntitlements();
    }

    @Override
    public UDI getUDI() throws SmartAgentUninitializedException {
        return this.delegate.getUDI();
    }

    @Override
    public String getVersion() throws SmartAgentUninitializedException {
        return this.delegate.getVersion();
    }

    @Override
    public void releaseEntitlement(LicenseType licenseType, int numLicenses) throws NGFWApplicationException {
//        Not used for PLR
    }


    @Override
    public boolean isExportControlled() throws SmartAgentUninitializedException {
        return this.delegate.isExportControlled();
    }

    @Override
    public String getRegistrationStatus() throws SmartAgentUninitializedException {
        return this.delegate.getRegistrationStatus();
    }

    @Override
    public String getThirdPartyKeysValueForSSE() throws SmartAgentUninitializedException {
        return this.delegate.getThirdPartyKeysValueForSSE();
    }

    @Override
    public String getUDIProductInstanceIdentifier() throws SmartAgentUninitializedException {
        return this.delegate.getUDIProductInstanceIdentifier();
    }

    @Override
    public String getSmartAccountName() throws SmartAgentUninitializedException {
        return this.delegate.getSmartAccountName();
    }

    @Override
    public String getProductInstanceIdentifier() throws SmartAgentUninitializedException {
        return this.delegate.getProductInstanceIdentifier();
    }

    @Override
    public TechSupportInfo.SmartAgentState getAgentState() throws SmartAgentUninitializedException {
        return this.delegate.getAgentState();
    }

    @Override
    public String getVirtualAccountName() throws SmartAgentUninitializedException {
        return this.delegate.getVirtualAccountName();
    }

    @Override
    public Long getRegisteredTimestamp() throws SmartAgentUninitializedException {
        return this.delegate.getRegisteredTimestamp();
    }

    @Override
    public Long getAuthorizedTimestamp() throws SmartAgentUninitializedException {
        return this.delegate.getAuthorizedTimestamp();
    }

    @Override
    public boolean isInCompliance(LicenseType licenseType) throws NGFWApplicationException {
        return this.delegate.isInCompliance(licenseType);
    }

    @Override
    public Entitlement.EntitlementEnforceMode getEnforceMode(LicenseType licenseType) throws NGFWApplicationException {
        return this.delegate.getEnforceMode(licenseType);
    }

    @Override
    public AuthorizationStatus getCurrentAuthorizationStatus() throws SmartAgentUninitializedException {
        // getAgent runs before isEnabled is read, so an uninitialised delegate throws
        // SmartAgentUninitializedException instead of returning a status.
        ISmartAgentPLR.PLRStatus plrStatus = getPLRStatus().orElse(null);
        // UNIVERSAL gives AUTHORIZED, IN_PROGRESS and NONE give NOT_AUTHORIZED, and a disabled
        // agent or missing status gives UNREGISTERED.
        if (isEnabled() && plrStatus != null) {
            switch (plrStatus) {
                case UNIVERSAL:
                   return AuthorizationStatus.AUTHORIZED;
                case IN_PROGRESS:
                case NONE:
                   return AuthorizationStatus.NOT_AUTHORIZED;
            }
        }
        return AuthorizationStatus.UNREGISTERED;
    }

    @Override
    public RegistrationStatus getCurrentRegistrationStatus() throws SmartAgentUninitializedException {
        ISmartAgentPLR.PLRStatus plrStatus = getPLRStatus().orElse(null);
        if (isEnabled() && plrStatus != null) {
            switch (plrStatus) {
                case UNIVERSAL:
                    return RegistrationStatus.UNIVERSAL_PLR;
                case IN_PROGRESS:
                    return RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS;
                case NONE:
                    // NONE while PLR is still enabled is reported as deactivation in progress, the
                    // state cancelReservation moves towards when it returns the no-release-code
                    // value.
                    return RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS;
            }
        }
        return RegistrationStatus.UNREGISTERED;
    }


    @Override
    public boolean isEnabled() throws SmartAgentUninitializedException {
        // Reads the isPlrEnabled flag from the agent's test info; the reservation methods gate on
        // this value.
        return (getTestInfo().map(TestInfo::isPlrEnabled).orElse(null));
    }



    @Override
    public List<Entitlement.EntitlementEnforceMode> getEntitlementEnforceModes() {
        return this.delegate.getEntitlementEnforceModes();

    }

    @Override
    public String getRequestCode() throws NGFWApplicationException{
        String requestCode = null;
        // Fetching the agent first makes an uninitialised delegate throw before the enabled check;
        // when PLR is disabled, null is returned without contacting the agent.
        ISmartAgentPLR agent = getAgent();

        if(isEnabled()){
            try {
                requestCode = agent.requestReservation(ISmartAgentPLR.PLRType.UNIVERSAL);

            } catch (SmartAgentException e) {
                throw new NGFWApplicationException(new ApplicationException("VAL.unexpectedPLRUnsuccessfulGetRequestCode"));
            }
        }

        return requestCode;

    }

    @Override
    public void installReservation(String authorizationCode) throws NGFWApplicationException {

        ISmartAgentPLR agent = getAgent();

        if (isEnabled()) {
            try {
                agent.installReservation(authorizationCode);

            }catch (SmartAgentException e){
                // An already-installed reservation gets its own message key so callers can tell it
                // apart from other install failures.
                if(e.getStatusCode().equals(SmartAgentStatusCode.PLRAlreadyInstalled)){
                    throw new NGFWApplicationException(new ApplicationException("VAL.unableToInstallReservationWhileReservationAlreadyInstalled"));
                }
                else{
                    throw new NGFWApplicationException(new ApplicationException("VAL.unexpectedPLRUnsuccessfulInstallation"));
                }
            }
        }
    }

    @Override
    public String getInstalledAuthCode() throws NGFWApplicationException {
        String installedAuthCode = null;
        // The catch below takes any exception in this chain, including the uninitialised error
        // from getAgent, and rewraps it under one message key; a null result only means no code is
        // installed.
        try {
            ISmartAgentPLR agent = getAgent();
            installedAuthCode = agent.getTechSupportInfo().getTestInfo().getPlrAuthorizationCode();
            if (installedAuthCode != null){
                LOGGER.info("Installed Universal PLR Authorization Code found");
            }

        } catch (Exception e) {
            throw new NGFWApplicationException(new ApplicationException("VAL.unexpectedPLRUnsuccessfulGetAuthorizationCode"));
        }
        return installedAuthCode;

    }

    @Override
    public String cancelReservation(String authCode) throws NGFWApplicationException {
        // Stays null when PLR is disabled.
        String returnCode = null;
        ISmartAgentPLR agent = getAgent();

        // Worked cases with a null authCode: a stored return code is returned as it stands;
        // otherwise status IN_PROGRESS cancels and returns noReleaseCodeNeededVal; otherwise an
        // installed auth code is returned through returnReservation and its release code is passed
        // back; with none of these, noReleaseCodeNeededVal is returned.
        if(isEnabled()) {
            try {
                // No authCode means attempting to delete the request code
                if (authCode == null) {
                    // Check for release code
                    if (agent.getTechSupportInfo().getTestInfo().getPlrReturnCode() != null) {
                        // an existing return code is handed back as is
                        returnCode = agent.getTechSupportInfo().getTestInfo().getPlrReturnCode();
                    }
                    // If reservation is in progress (request code is present without auth code), can cancel the reservation
                    else if (agent.getTechSupportInfo().getTestInfo().getPlrStatus() == ISmartAgentPLR.PLRStatus.IN_PROGRESS) {
                        LOGGER.info("There is a request code, but no authorization code. Cancelling Universal PLR reservation.");
                        agent.cancelReservation();
                        // No return code, the state needs to move to DEACTIVATION_IN_PROGRESS
                        returnCode = noReleaseCodeNeededVal;
                    }
                    else {
                        // try using installed auth code to return the reservation
                        String installedAuthCode = getInstalledAuthCode();
                        // A failure inside getInstalledAuthCode is already an
                        // NGFWApplicationException, so it passes through with its own key because
                        // the catch below handles only SmartAgentException.
                        if (installedAuthCode != null){
                            returnCode = agent.returnReservation(installedAuthCode);
                        }
                        else {
                            // No return code, the state needs to move to DEACTIVATION_IN_PROGRESS
                            LOGGER.info("There is no request code, need to move the state to DEACTIVATION_IN_PROGRESS.");
                            returnCode = noReleaseCodeNeededVal;
                        }
                    }
                }
                // If there is an authCode, this returns the reservation
                else {
                    returnCode = agent.returnReservation(authCode);

                }
            } catch (SmartAgentException e) {
                throw new NGFWApplicationException(new ApplicationException("VAL.unexpectedPLRUnsuccessfulCancellation"));
            }
        }
        return returnCode;
    }

    @Override
    public String returnReservation() throws NGFWApplicationException {
        String returnCode = null;

        ISmartAgentPLR agent = getAgent();

        if(isEnabled()) {
            try {
                // On failure the return code already stored in test info is used instead, so a
                // release that already produced a code still returns it.
                returnCode = agent.returnReservation();
            } catch (SmartAgentException e) {
                // Check for release code
                if (agent.getTechSupportInfo().getTestInfo().getPlrReturnCode() != null) {
                    return agent.getTechSupportInfo().getTestInfo().getPlrReturnCode();
                } else {
                    throw new NGFWApplicationException(new ApplicationException("VAL.unexpectedPLRUnsuccessfulGetReleaseCode"));
                }
            }
        }
        return returnCode;
    }

    @Override
    public void enableReservation() throws NGFWApplicationException {
        try{
            // No isEnabled check here, since this call is what turns reservation on.
            getAgent().enableReservation();
        } catch (SmartAgentException e) {
            LOGGER.error("Unable to enable the reservation due to Smart Agent error");
            throw new NGFWApplicationException(new ApplicationException("VAL.unexpectedPLRUnsuccessfulEnable"));
        }

    }

    @Override
    public void disableReservation() throws NGFWApplicationException {
        ISmartAgentPLR agent = getAgent();

        try {
            // The order matters: the return code is cleared only after the reservation is
            // disabled, and the agent is disabled last; a failure in any step skips the ones after
            // it.
            agent.disableReservation();
            // Clears the stored return code, which cancelReservation and returnReservation would
            // otherwise hand back.
            agent.getTechSupportInfo().getTestInfo().setPlrReturnCode(null);
            agent.disable();

        } catch (SmartAgentException e) {
            LOGGER.error("Unable to disable the reservation due to Smart Agent error.");
            throw new NGFWApplicationException(new ApplicationException("VAL.unexpectedPLRUnsuccessfulDisable"));
        }
    }


    private ISmartAgentPLR getAgent() throws SmartAgentUninitializedException {
        // Throws when init never succeeded or when the weakly held agent has been collected or
        // cleared.
        if (Objects.isNull(this.smartAgentReference) || Objects.isNull(this.smartAgentReference.get())) {
            throw new SmartAgentUninitializedException();
        }
        return this.smartAgentReference.get();
    }

    private void handleSmartAgentException(SmartAgentException e) throws NGFWApplicationException {
        // Logs the agent status code and message, then always throws with the generic
        // unknown-error key.
        LOGGER.error("Unexpected error occurred in SmartAgentManager ({}) : {}", e.getStatusCode(), e.getLocalizedMessage());
        throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
    }

    private Optional<ISmartAgentPLR.PLRStatus> getPLRStatus() throws SmartAgentUninitializedException {
        // Empty when the tech support info, its test info or the PLR status is null; throws when
        // the agent is uninitialised.
        return Optional.ofNullable(getAgent()).map(ISmartAgent::getTechSupportInfo).map(TechSupportInfo::getTestInfo).map(TestInfo::getPlrStatus);
    }

    private Optional<TestInfo> getTestInfo() throws SmartAgentUninitializedException {
        // Empty when the agent has no tech support info or that info has no test info.
        return Optional.ofNullable(getAgent().getTechSupportInfo()).map(TechSupportInfo::getTestInfo);
    }
}
