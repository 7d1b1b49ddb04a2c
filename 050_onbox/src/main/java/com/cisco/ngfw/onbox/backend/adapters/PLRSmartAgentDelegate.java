/*
 * Wraps another SmartAgentDelegate and adds PLR reservation handling on top of an ISmartAgentPLR
 * agent. Most queries go straight to the wrapped delegate, and entitlement request and release do
 * nothing. The two status getters and isEnabled are computed from the PLR fields of the agent's
 * TechSupportInfo test info. The agent is reached through a WeakReference that init sets only for
 * an ISmartAgentPLR and destroy clears, so init must run before any PLR call. Request, install,
 * cancel and return act only while isEnabled is true, whereas enable and disable run
 * unconditionally.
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
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLRSmartAgentDelegate implements SmartAgentDelegate {
    /**
     * Public mutable value that cancelReservation returns, in place of a code from the agent, when
     * a pending request is cancelled or no installed authorization code exists.
     */
    public static String noReleaseCodeNeededVal = "No Release Code";
    /**
     * Receives init and destroy, as well as every call this class does not handle itself.
     */
    private final SmartAgentDelegate delegate;
    /**
     * Set only by init; it is null before that, cleared by destroy, and empty once the agent is
     * garbage collected.
     */
    private WeakReference<ISmartAgentPLR> smartAgentReference;
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    public PLRSmartAgentDelegate(final SmartAgentDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Checks the referent type before forwarding. For a non-PLR or already collected agent, the
     * wrapped delegate is left uninitialized and ApplicationException is thrown. A second
     * reference of the narrower type is kept so that PLR calls need no cast.
     */
    @Override
    public void init(WeakReference<ISmartAgent> iSmartAgent) {
        if (iSmartAgent.get() instanceof ISmartAgentPLR) {
            delegate.init(iSmartAgent);
            smartAgentReference = new WeakReference<>((ISmartAgentPLR)iSmartAgent.get());
        } else {
            throw new ApplicationException("VAL.smartAgentUninitialized", new String[0]);
        }
    }

    /**
     * Looks only at this class's own reference, not at the wrapped delegate. It is false before
     * init, after destroy, or once the agent is collected.
     */
    @Override
    public boolean isPresent() {
        return Objects.nonNull(smartAgentReference) && Objects.nonNull(smartAgentReference.get());
    }

    /**
     * The wrapped delegate is destroyed first; the null check covers destroy being called without
     * a successful init.
     */
    @Override
    public void destroy() {
        delegate.destroy();

        if (Objects.nonNull(smartAgentReference)) {
            smartAgentReference.clear();
        }
    }

    /**
     * Under PLR the request is passed neither to the wrapped delegate nor to the agent.
     */
    @Override
    public void requestEntitlement(final EntitlementInfo requestedInfo, final int count) {
        // No Op.
    }

    @Override
    public List<EntitlementInfo> getEntitlements(final String performanceTier) throws NGFWApplicationException {
        return delegate.getEntitlements(performanceTier);
    }

    @Override
    public UDI getUDI() throws SmartAgentUninitializedException {
        return delegate.getUDI();
    }

    @Override
    public String getVersion() throws SmartAgentUninitializedException {
        return delegate.getVersion();
    }

    /**
     * Like requestEntitlement, nothing is released.
     */
    @Override
    public void releaseEntitlement(final EntitlementInfo entitlementInfo, final int count) {
        // No Op.
    }

    @Override
    public boolean isExportControlled() throws SmartAgentUninitializedException {
        return delegate.isExportControlled();
    }

    @Override
    public String getRegistrationStatus() throws SmartAgentUninitializedException {
        return delegate.getRegistrationStatus();
    }

    @Override
    public String getThirdPartyKeysValueForSSE() throws SmartAgentUninitializedException {
        return delegate.getThirdPartyKeysValueForSSE();
    }

    @Override
    public String getUDIProductInstanceIdentifier() throws SmartAgentUninitializedException {
        return delegate.getUDIProductInstanceIdentifier();
    }

    @Override
    public String getSmartAccountName() throws SmartAgentUninitializedException {
        return delegate.getSmartAccountName();
    }

    @Override
    public String getProductInstanceIdentifier() throws SmartAgentUninitializedException {
        return delegate.getProductInstanceIdentifier();
    }

    @Override
    public TechSupportInfo.SmartAgentState getAgentState() throws SmartAgentUninitializedException {
        return delegate.getAgentState();
    }

    @Override
    public String getVirtualAccountName() throws SmartAgentUninitializedException {
        return delegate.getVirtualAccountName();
    }

    @Override
    public Long getRegisteredTimestamp() throws SmartAgentUninitializedException {
        return delegate.getRegisteredTimestamp();
    }

    @Override
    public Long getAuthorizedTimestamp() throws SmartAgentUninitializedException {
        return delegate.getAuthorizedTimestamp();
    }

    @Override
    public boolean isInCompliance(final EntitlementInfo entitlementInfo) throws NGFWApplicationException {
        return delegate.isInCompliance(entitlementInfo);
    }

    @Override
    public Entitlement.EntitlementEnforceMode getEnforceMode(final EntitlementInfo entitlementInfo) throws NGFWApplicationException {
        return delegate.getEnforceMode(entitlementInfo);
    }

    /**
     * Maps the PLR status. UNIVERSAL gives AUTHORIZED, and IN_PROGRESS or NONE give
     * NOT_AUTHORIZED. A disabled PLR, a missing status or any other value gives UNREGISTERED. For
     * example, PLR enabled with status IN_PROGRESS yields NOT_AUTHORIZED.
     */
    @Override
    public AuthorizationStatus getCurrentAuthorizationStatus() throws SmartAgentUninitializedException {
        // Read before isEnabled, so a missing agent throws SmartAgentUninitializedException here
        // rather than yielding UNREGISTERED.
        final ISmartAgentPLR.PLRStatus plrStatus = getPLRStatus().orElse(null);

        if (isEnabled() && plrStatus != null) {
            switch (plrStatus) {

                // The product has been authorized with Universal PLR
                case UNIVERSAL:
                    return AuthorizationStatus.AUTHORIZED;

                case IN_PROGRESS:
                case NONE:
                    return AuthorizationStatus.NOT_AUTHORIZED;

                // Any other status leaves the switch and falls through to UNREGISTERED below.
                default:
                    break;
            }
        }

        return AuthorizationStatus.UNREGISTERED;
    }

    /**
     * Uses the same inputs as the authorization status but maps them differently. UNIVERSAL gives
     * UNIVERSAL_PLR, IN_PROGRESS gives PLR_ACTIVATION_IN_PROGRESS, and NONE gives
     * PLR_DEACTIVATION_IN_PROGRESS; everything else is UNREGISTERED.
     */
    @Override
    public RegistrationStatus getCurrentRegistrationStatus() throws SmartAgentUninitializedException {
        final ISmartAgentPLR.PLRStatus plrStatus = getPLRStatus().orElse(null);

        if (isEnabled() && plrStatus != null) {
            switch (plrStatus) {

                // The product has been registered with Universal PLR
                case UNIVERSAL:
                    return RegistrationStatus.UNIVERSAL_PLR;

                case IN_PROGRESS:
                    return RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS;

                case NONE:
                    return RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS;

                default:
                    return RegistrationStatus.UNREGISTERED;
            }
        }

        return RegistrationStatus.UNREGISTERED;
    }

    /**
     * Ignores the wrapped delegate. It is false when the agent has no TechSupportInfo or TestInfo,
     * and it throws if there is no agent.
     */
    @Override
    public boolean isEnabled() throws SmartAgentUninitializedException {
        return getTestInfo().map(TestInfo::isPlrEnabled).orElse(false);
    }

    @Override
    public List<Entitlement.EntitlementEnforceMode> getEntitlementEnforceModes() {
        return delegate.getEntitlementEnforceModes();
    }

    //
    // PLR Operations
    //
    @Override
    public String getRequestCode() throws NGFWApplicationException {
        // Stays null when PLR is disabled; getAgent runs first, so a missing agent throws even
        // then.
        String requestCode = null;
        final ISmartAgentPLR agent = getAgent();

        if (isEnabled()) {
            try {
                // Only UNIVERSAL reservations are requested.
                requestCode = agent.requestReservation(ISmartAgentPLR.PLRType.UNIVERSAL);
            } catch (SmartAgentException e) {
                // Any agent failure becomes one fixed message key; the SmartAgentException itself
                // is not passed on.
                throw new NGFWApplicationException(new ApplicationException(
                        "VAL.unexpectedPLRUnsuccessfulGetRequestCode", new String[0]));
            }
        }

        return requestCode;
    }

    /**
     * Does nothing when PLR is disabled. A failure with status PLRAlreadyInstalled gets its own
     * message key, which separates it from every other installation failure.
     */
    @Override
    public void installReservation(final String authorizationCode) throws NGFWApplicationException {
        final ISmartAgentPLR agent = getAgent();

        if (isEnabled()) {
            try {
                agent.installReservation(authorizationCode);
            } catch (SmartAgentException e) {
                if (e.getStatusCode().equals(SmartAgentStatusCode.PLRAlreadyInstalled)) {
                    throw new NGFWApplicationException(new ApplicationException(
                            "VAL.unableToInstallReservationWhileReservationAlreadyInstalled", new String[0]));
                } else {
                    throw new NGFWApplicationException(new ApplicationException(
                            "VAL.unexpectedPLRUnsuccessfulInstallation", new String[0]));
                }
            }
        }
    }

    /**
     * Unlike the other reservation operations, this does not check isEnabled. It returns null when
     * no code is installed. Any exception, including SmartAgentUninitializedException from
     * getAgent or a missing TechSupportInfo, becomes NGFWApplicationException.
     */
    @Override
    public String getInstalledAuthCode() throws NGFWApplicationException {
        try {
            final ISmartAgentPLR agent = getAgent();
            final String installedAuthCode = agent.getTechSupportInfo().getTestInfo().getPlrAuthorizationCode();

            if (installedAuthCode != null) {
                LOGGER.info("Installed Universal PLR Authorization Code found");
            }

            return installedAuthCode;
        } catch (Exception e) {
            throw new NGFWApplicationException(new ApplicationException(
                    "VAL.unexpectedPLRUnsuccessfulGetAuthorizationCode", new String[0]));
        }
    }

    /**
     * Chooses how to give up the reservation, and returns null when PLR is disabled. A non-null
     * authCode is returned through the agent directly. With a null authCode the code checks, in
     * order: a return code already stored in the test info is reused; a pending IN_PROGRESS
     * request is cancelled and the sentinel returned; an installed code is returned through the
     * agent; otherwise the sentinel is returned without any agent call.
     */
    @Override
    public String cancelReservation(final String authCode) throws NGFWApplicationException {
        String returnCode = null;
        final ISmartAgentPLR agent = getAgent();
        if (isEnabled()) {
            try {
                if (authCode == null) {
                    if (agent.getTechSupportInfo().getTestInfo().getPlrReturnCode() != null) {
                        returnCode = agent.getTechSupportInfo().getTestInfo().getPlrReturnCode();
                    } else if (agent.getTechSupportInfo().getTestInfo().getPlrStatus()
                            == ISmartAgentPLR.PLRStatus.IN_PROGRESS) {
                        LOGGER.info("There is a request code, but no authorization code. " +
                                "Cancelling Universal PLR reservation.");
                        agent.cancelReservation();
                        returnCode = noReleaseCodeNeededVal;
                    } else {
                        // getInstalledAuthCode throws NGFWApplicationException, not
                        // SmartAgentException, so its failure passes through the catch below
                        // unchanged.
                        final String installedAuthCode = getInstalledAuthCode();
                        if (installedAuthCode != null) {
                            returnCode = agent.returnReservation(installedAuthCode);
                        } else {
                            LOGGER.info("There is no request code, need to move the state to " +
                                    "DEACTIVATION_IN_PROGRESS.");
                            // we still need to transfer to the state of DEACTIVATION_IN_PROGRESS
                            returnCode = noReleaseCodeNeededVal;
                        }
                    }
                } else {
                    returnCode = agent.returnReservation(authCode);
                }
            } catch (SmartAgentException e) {
                throw new NGFWApplicationException(new ApplicationException(
                        "VAL.unexpectedPLRUnsuccessfulCancellation", new String[0]));
            }
        }

        return returnCode;
    }

    /**
     * Returns null when PLR is disabled. If the agent call fails but a return code is already
     * stored in the test info, that code is returned instead of an error; only when none is stored
     * does the call fail.
     */
    @Override
    public String returnReservation() throws NGFWApplicationException {
        String returnCode = null;
        final ISmartAgentPLR agent = getAgent();
        if (isEnabled()) {
            try {
                returnCode = agent.returnReservation();
            } catch (SmartAgentException e) {
                if (agent.getTechSupportInfo().getTestInfo().getPlrReturnCode() != null) {
                    return agent.getTechSupportInfo().getTestInfo().getPlrReturnCode();
                } else {
                    throw new NGFWApplicationException(new ApplicationException(
                            "VAL.unexpectedPLRUnsuccessfulGetReleaseCode", new String[0]));
                }
            }
        }
        return returnCode;
    }

    /**
     * Runs without an isEnabled check, unlike the request, install, cancel and return operations.
     */
    @Override
    public void enableReservation() throws NGFWApplicationException {
        try {
            final ISmartAgentPLR agent = getAgent();
            agent.enableReservation();
        } catch (SmartAgentException e) {
            LOGGER.error("Unable to enable the reservation due to Smart Agent error");
            throw new NGFWApplicationException(new ApplicationException(
                    "VAL.unexpectedPLRUnsuccessfulEnable", new String[0]));
        }
    }

    /**
     * The order matters. The reservation is disabled first, then the stored return code is cleared
     * so that later cancelReservation or returnReservation calls do not hand it back, and only
     * then is the agent disabled. A failure at any step skips the remaining steps.
     */
    @Override
    public void disableReservation() throws NGFWApplicationException {
        final ISmartAgentPLR agent = getAgent();
        try {
            agent.disableReservation();
            agent.getTechSupportInfo().getTestInfo().setPlrReturnCode(null);
            agent.disable();
        } catch (SmartAgentException e) {
            LOGGER.error("Unable to disable the reservation due to Smart Agent error.");
            throw new NGFWApplicationException(new ApplicationException(
                    "VAL.unexpectedPLRUnsuccessfulDisable", new String[0]));
        }
    }

    /**
     * Never returns null: an unset, cleared or collected reference throws
     * SmartAgentUninitializedException.
     */
    private ISmartAgentPLR getAgent() throws SmartAgentUninitializedException {
        if (Objects.isNull(smartAgentReference) || Objects.isNull(smartAgentReference.get())) {
            throw new SmartAgentUninitializedException();
        }

        return smartAgentReference.get();
    }

    /**
     * Empty when the TechSupportInfo, the TestInfo or the status is null. The ofNullable on
     * getAgent always holds a value, because getAgent never returns null.
     */
    private Optional<ISmartAgentPLR.PLRStatus> getPLRStatus() throws SmartAgentUninitializedException {
        return Optional.ofNullable(getAgent()).map(ISmartAgent::getTechSupportInfo).map(TechSupportInfo::getTestInfo)
                .map(TestInfo::getPlrStatus);
    }

    /**
     * Empty when the agent has no TechSupportInfo or that object has no TestInfo; a missing agent
     * throws instead.
     */
    private Optional<TestInfo> getTestInfo() throws SmartAgentUninitializedException {
        return Optional.ofNullable(getAgent().getTechSupportInfo()).map(TechSupportInfo::getTestInfo);
    }
}
