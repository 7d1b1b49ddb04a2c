/*
 * Wraps a smart agent, held through a weak reference, so the onbox backend can request and release
 * entitlements, read registration and authorization details, turn the agent's state into onbox
 * statuses and generate an SSE third-party key. init stores the reference, and every agent-facing
 * method then goes through getAgent, which throws SmartAgentUninitializedException when the
 * reference is unset or its referent is gone. Onbox EntitlementInfo values are turned into agent
 * entitlement tags through the injected EntitlementTags, both when requesting and when reading
 * entitlements back. A SmartAgentException caught while requesting or releasing an entitlement is
 * logged and replaced by an NGFWApplicationException with a generic error key. The reservation
 * operations at the end are not supported here and always throw.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import static com.cisco.nesla.agent.Entitlement.EntitlementEnforceMode.AuthorizedPeriodExpired;
import static com.cisco.nesla.agent.Entitlement.EntitlementEnforceMode.InCompliance;
import static com.cisco.nesla.agent.Entitlement.EntitlementEnforceMode.Invalid;
import static com.cisco.nesla.agent.Entitlement.EntitlementEnforceMode.OutOfCompliance;
import static com.cisco.nesla.agent.Entitlement.EntitlementEnforceMode.Overage;
import static com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus.AUTHORIZED;
import static com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus.AUTH_EXPIRED;
import static java.lang.Boolean.FALSE;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.Entitlement.EntitlementEnforceMode;
import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.IEntitlementNotificationListener;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TechSupportInfo.SmartAgentState;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.ThirdPartyKeysParam;
import com.cisco.nesla.agent.ThirdPartyKeysValue;
import com.cisco.nesla.agent.UDI;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContextException;

/**
 * Default smart agent delegate. Contains functions to enable onbox to interact with smart agent
 */
public class DefaultSmartAgentDelegate implements SmartAgentDelegate {

    /**
     * An entitlement whose requested count is zero counts as released. This negated predicate
     * keeps only those with a non-zero count.
     */
    private static final Predicate<Entitlement> IS_NOT_RELEASED_ENTITLEMENT = new IsReleasedEntitlement().negate();

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private static final String SSE = "SSE";
    private static final String SMART_KEY = "SMART_KEY";
    private static final String GENERATE = "GENERATE";
    /**
     * Only one parameter is ever sent in the SSE key request, so a single fixed ID is enough.
     */
    private static final int PARAM_ID = 1;

    /**
     * Invalid is left out of this list. It is the value getEnforceMode returns when no matching
     * entitlement exists, not a mode reported for an actual entitlement. The list is immutable, so
     * callers cannot change it.
     */
    private final List<EntitlementEnforceMode> entitlementEnforceModes = ImmutableList.of(AuthorizedPeriodExpired,
                                                                                          InCompliance,
                                                                                          OutOfCompliance,
                                                                                          Overage);

    @Autowired
    private EntitlementTags entitlementTags;

    @Value("${entitlementVersion}")
    protected String entitlementVersion;

    @Value("${entitlementTag}")
    protected String entitlementTag;

    /**
     * Because the reference is weak, this delegate does not keep the agent alive. Once the
     * referent is cleared or collected, isPresent turns false and getAgent throws.
     */
    private WeakReference<ISmartAgent> smartAgentReference;

    @Override
    public void init(WeakReference<ISmartAgent> iSmartAgent) {
        // Replaces any earlier reference without clearing it.
        smartAgentReference = iSmartAgent;
    }

    @Override
    public boolean isPresent() {
        // Both checks are needed: the reference is null before init, and its referent is null
        // after destroy or collection.
        return Objects.nonNull(smartAgentReference) && Objects.nonNull(smartAgentReference.get());
    }

    @Override
    public void destroy() {
        if (Objects.nonNull(smartAgentReference)) {
            // After clearing, every agent-facing call throws SmartAgentUninitializedException. The
            // null check lets destroy run safely before init.
            smartAgentReference.clear();
        }
    }

    @Override
    public void requestEntitlement(EntitlementInfo entitlementInfo, int numLicenses) throws NGFWApplicationException {

        // This local hides the injected entitlementTag field. Requests use the tag mapped for the
        // given entitlement, not the configured one.
        String entitlementTag =
                entitlementTags.get(entitlementInfo);

        if (entitlementTag == null) {
            LOGGER.error("Invalid entitlement tag");
            // An unknown entitlement raises Spring's unchecked ApplicationContextException here,
            // whereas releaseEntitlement raises NGFWApplicationException for the same case.
            throw new ApplicationContextException("GENERAL.unknownError");
        }

        try {
            LOGGER.info("Requesting entitlement for {} - start", entitlementInfo.getLicenseType().name());
            // A new listener is attached to each request, and it only logs the notifications it
            // receives.
            getAgent().requestEntitlement(entitlementTag,
                                          entitlementVersion,
                                          numLicenses,
                                          new EntitlementNotificationListener());
            LOGGER.info("Requesting entitlement for {} - fin", entitlementInfo.getLicenseType().name());
        } catch (SmartAgentException e) {
            // handleSmartAgentException always throws, so the "fin" log line is skipped on
            // failure.
            handleSmartAgentException(e);
        }
    }

    @Override
    public List<EntitlementInfo> getEntitlements(String performanceTier) throws NGFWApplicationException {
        // Checking first means an absent agent fails before the tag map is built.
        ensureSmartAgentInitialized();

        // A null tier falls back to "FTDv".
        String tier = performanceTier == null ? "FTDv" : performanceTier;

        // Inverting the info-to-tag mapping lets each tag reported by the agent be looked up
        // directly.
        final Map<String, EntitlementInfo> licenseTypeByEntitlementTag =
                entitlementTags.getAll(tier).inverse();

        // Released entitlements are dropped first, and tags not mapped for the tier then become
        // null and are filtered out. For example, with tag A at count 1, tag B at count 0 and tag
        // C at count 2 but unmapped, only A's EntitlementInfo is returned.
        return getStillUsedRequestedEntitlements().stream()
                                                  .map(Entitlement::getEntitlementTag)
                                                  .map(licenseTypeByEntitlementTag::get)
                                                  .filter(Objects::nonNull)
                                                  .collect(Collectors.toList());
    }

    @Override
    public UDI getUDI() throws SmartAgentUninitializedException {
        return getAgent().getUDI();
    }

    @Override
    public String getVersion() throws SmartAgentUninitializedException {
        return getAgent().getVersion();
    }

    @Override
    public void releaseEntitlement(EntitlementInfo entitlementInfo, int numLicenses)
            throws NGFWApplicationException {

        // This local also hides the configured entitlementTag field.
        String entitlementTag = entitlementTags.get(entitlementInfo);
        if (entitlementTag == null) {
            LOGGER.error("Entitlement tag not found for entitlement type {} ",
                         entitlementInfo.getLicenseType().toString());
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
        }

        // The search covers every entitlement the agent lists, including released ones with a
        // requested count of zero.
        Optional<Entitlement> entitlementToBeReleasedOptional = getEntitlementByTag(entitlementTag);
        // A missing entitlement is only logged and no exception is thrown, so releasing something
        // the agent does not list does nothing.
        if (!entitlementToBeReleasedOptional.isPresent()) {
            LOGGER.error("No matching entitlement found for entitlement type {} from CSSM ",
                         entitlementInfo.getLicenseType().toString());
        } else {
            try {
                // Concatenating the Optional logs its wrapper form, for example Optional[...].
                LOGGER.info("Releasing entitlement for : " + entitlementToBeReleasedOptional);
                getAgent().releaseEntitlement(entitlementToBeReleasedOptional.get());
            } catch (SmartAgentException e) {
                handleSmartAgentException(e);
            }
        }
    }

    @Override
    public boolean isExportControlled() throws SmartAgentUninitializedException {
        // Gives false when there is no tech-support info or test info.
        return getTestInfo().map(TestInfo::isAllowRestricted)
                            .orElse(false);
    }

    @Override
    public String getRegistrationStatus() throws SmartAgentUninitializedException {
        // Returns the agent's registration failure reason, or null when there is no test info.
        return getTestInfo().map(TestInfo::getRegistrationFailedReason)
                            .orElse(null);
    }

    @Override
    public String getThirdPartyKeysValueForSSE() throws SmartAgentUninitializedException {
        String resultKey = null;
        // Builds the single request parameter: name SMART_KEY, value taken from the configured
        // entitlementTag field, routing SSE and action GENERATE.
        ThirdPartyKeysParam generateSseTokenParam = new ThirdPartyKeysParam();
        generateSseTokenParam.setID(PARAM_ID);
        generateSseTokenParam.setName(SMART_KEY);
        generateSseTokenParam.setValue(entitlementTag);
        generateSseTokenParam.setRouting(SSE);
        generateSseTokenParam.setAction(GENERATE);
        ThirdPartyKeysParam[] thirdPartyKeysParams = {generateSseTokenParam};
        ThirdPartyKeysValue[] thirdPartyKeysValue = null;
        try {
            // A SmartAgentException is only logged here, which leaves the array null, so the
            // method returns null below.
            thirdPartyKeysValue = getAgent().requestThirdPartyKeys(true, false, thirdPartyKeysParams);
        } catch (SmartAgentException e) {
            LOGGER.error("Exception from SmartAgentException: " + e.getMessage());
        }
        if (null == thirdPartyKeysValue) {
            LOGGER.info("Third party keys are null ");
            return null;
        }
        // Exactly one value is expected for each parameter sent. Any other length is rejected with
        // null.
        if (thirdPartyKeysValue.length != thirdPartyKeysParams.length) {
            LOGGER.error("Invalid third party key length. Length is : " + thirdPartyKeysValue.length);
            return null;
        }
        // With the one-element array required above, this picks index 0.
        ThirdPartyKeysValue thirdPartyKey = thirdPartyKeysValue[thirdPartyKeysValue.length - 1];
        // A null element, or an element with a null value, leads to a null result.
        if (null != thirdPartyKey) {
            resultKey = thirdPartyKey.getValue();
            if (null == resultKey) {
                LOGGER.info("The SSE is returning an invalid resultKey (null), ignoring");
            }
        }
        return resultKey;
    }

    @Override
    public String getUDIProductInstanceIdentifier() throws SmartAgentUninitializedException {
        // A null UDI from the agent gives null rather than an exception.
        return Optional.ofNullable(getAgent().getUDI())
                       .map(UDI::getPID)
                       .orElse(null);
    }

    @Override
    public String getSmartAccountName() throws SmartAgentUninitializedException {
        return getTestInfo().map(TestInfo::getSmartAccountName)
                            .orElse(null);
    }

    @Override
    public String getProductInstanceIdentifier() throws SmartAgentUninitializedException {
        return getTestInfo().map(TestInfo::getProductInstanceID)
                            .orElse(null);
    }

    @Override
    public SmartAgentState getAgentState() throws SmartAgentUninitializedException {
        // The state is null when the agent has no tech-support info or test info.
        SmartAgentState state = getTestInfo().map(TestInfo::getCurrentState)
                                             .orElse(null);
        LOGGER.info("SmartAgentState from Nesla is {}", state);
        return state;
    }

    @Override
    public String getVirtualAccountName() throws SmartAgentUninitializedException {
        return getTestInfo().map(TestInfo::getVirtualAccountName)
                            .orElse(null);
    }

    @Override
    public Long getRegisteredTimestamp() throws SmartAgentUninitializedException {
        // Converts the Date to epoch milliseconds. The result is null when test info or the date
        // is missing.
        return getTestInfo().map(TestInfo::getRegistrationLastRenew)
                            .map(Date::getTime)
                            .orElse(null);
    }

    @Override
    public Long getAuthorizedTimestamp() throws SmartAgentUninitializedException {
        // Uses the same conversion as above, applied to the last authorization time.
        return getTestInfo().map(TestInfo::getAuthorizationLast)
                            .map(Date::getTime)
                            .orElse(null);
    }


    @Override
    public boolean isInCompliance(EntitlementInfo entitlementInfo) throws NGFWApplicationException {
        // There is no null check on the tag here. A null tag simply matches no entitlement, and
        // the method then returns false.
        String entitlementTag = entitlementTags.get(entitlementInfo);
        // True only when a matching entitlement's mode equals InCompliance. No match gives FALSE.
        return getEntitlementByTag(entitlementTag).map(Entitlement::getEnforceMode)
                                                  .map(InCompliance::equals)
                                                  .orElse(FALSE);
    }

    @Override
    public EntitlementEnforceMode getEnforceMode(EntitlementInfo entitlementInfo) throws NGFWApplicationException {
        String entitlementTag = entitlementTags.get(entitlementInfo);
        // Invalid stands for "no entitlement with this tag".
        return getEntitlementByTag(entitlementTag).map(Entitlement::getEnforceMode)
                                                  .orElse(Invalid);
    }

    @Override
    public AuthorizationStatus getCurrentAuthorizationStatus() throws SmartAgentUninitializedException {
        SmartAgentState currentState = getAgentState();
        // A state of REGISTERED without authorization maps to NOT_AUTHORIZED. UNIDENTIFIED and any
        // state not listed map to UNREGISTERED.
        switch (currentState) {
            case AUTHORIZED:
                return AUTHORIZED;
            case AUTHORIZED_EXPIRED:
                return AUTH_EXPIRED;
            case OUT_OF_COMPLIANCE:
                return AuthorizationStatus.OUT_OF_COMPLIANCE;
            case REGISTERED:
                return AuthorizationStatus.NOT_AUTHORIZED;
            case UNIDENTIFIED:
            default:
                return AuthorizationStatus.UNREGISTERED;
        }
    }

    @Override
    public RegistrationStatus getCurrentRegistrationStatus() throws SmartAgentUninitializedException {
        SmartAgentState currentState = getAgentState();
        // All four authorized or registered states count as registered. Every other state counts
        // as unregistered.
        switch (currentState) {
            case AUTHORIZED:
            case AUTHORIZED_EXPIRED:
            case OUT_OF_COMPLIANCE:
            case REGISTERED:
                return RegistrationStatus.REGISTERED;
            case UNIDENTIFIED:
            default:
                return RegistrationStatus.UNREGISTERED;
        }
    }

    @Override
    public boolean isEnabled() throws SmartAgentUninitializedException {
        return getAgent().isEnabled();
    }

    @Override
    public List<EntitlementEnforceMode> getEntitlementEnforceModes() {
        return entitlementEnforceModes;
    }

    /**
     * Drops entitlements whose requested count is zero.
     */
    private List<Entitlement> getStillUsedRequestedEntitlements() {
        return getAllRequestedEntitlements().stream()
                                            .filter(IS_NOT_RELEASED_ENTITLEMENT)
                                            .collect(Collectors.toList());
    }

    private List<Entitlement> getAllRequestedEntitlements() {
        // This helper does not declare SmartAgentUninitializedException, so that exception must be
        // unchecked and reaches callers unannounced.
        return getAgent().getEntitlementList();
    }

    private Optional<Entitlement> getEntitlementByTag(String entitlementTag) {
        return getAllRequestedEntitlements().stream()
                                            .filter(entitlement -> entitlement.getEntitlementTag().equals(entitlementTag))
                                            .findAny();
    }

    private void ensureSmartAgentInitialized() throws SmartAgentUninitializedException {
        if (!isPresent()) {
            throw new SmartAgentUninitializedException();
        }
    }

    private void handleSmartAgentException(SmartAgentException e) throws NGFWApplicationException {
        // Logs the agent's status code and message. The original exception is not attached to the
        // one thrown next.
        LOGGER.error("Unexpected error occurred in SmartAgentManager ({}) : {}", e.getStatusCode(), e.getLocalizedMessage());
        // This method always throws, so nothing in a caller after its catch block runs.
        throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
    }

    private Optional<TestInfo> getTestInfo() throws SmartAgentUninitializedException {
        // A null tech-support info becomes an empty Optional, which the callers above turn into
        // false or null.
        return Optional.ofNullable(getAgent().getTechSupportInfo())
                       .map(TechSupportInfo::getTestInfo);
    }

    /**
     * Single entry point to the agent for the other methods. It throws when init was never called
     * or the referent is gone.
     */
    private ISmartAgent getAgent() throws SmartAgentUninitializedException {
        if (Objects.isNull(smartAgentReference) || Objects.isNull(smartAgentReference.get())) {
            throw new SmartAgentUninitializedException();
        }
        return smartAgentReference.get();
    }

    /**
     * Stateless apart from logging. Because onNotify is synchronized, concurrent notifications to
     * one listener instance log one at a time.
     */
    private static class EntitlementNotificationListener implements IEntitlementNotificationListener {
        @Override
        public synchronized void onNotify(EntitlementNotification notification) {

            LOGGER.debug("      notification type: " + notification.getNotificationType());
            LOGGER.debug("      entitlement: " + notification.getEntitlement());
            // The entitlement in a notification may be null, so its details are logged only when
            // present.
            if (notification.getEntitlement() != null) {
                LOGGER.debug("        entitlement tag: " + notification.getEntitlement().getEntitlementTag());
                LOGGER.debug("        enforce mode: " + notification.getEntitlement().getEnforceMode());
            }
        }
    }

    private static class IsReleasedEntitlement implements Predicate<Entitlement> {
        private static final int RELEASED_LICENSE_REQUESTED_COUNT = 0;

        @Override
        public boolean test(Entitlement input) {
            // A requested count of zero means released, and any other count means still in use.
            return input.getRequestedCount() == RELEASED_LICENSE_REQUESTED_COUNT;
        }
    }

    /**
     * This delegate has no reservation support. Each reservation operation logs an error and
     * throws with the same VAL key.
     */
    @Override
    public String cancelReservation(String authCode) throws NGFWApplicationException {
        LOGGER.error("cancelReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public String returnReservation() throws NGFWApplicationException {
        // Always throws, like cancelReservation.
        LOGGER.error("returnReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public String getRequestCode() throws NGFWApplicationException {
        // Always throws, so no request code is ever produced here.
        LOGGER.error("getRequestCode method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public void installReservation(String authCode) throws NGFWApplicationException {
        // Always throws, and the auth code is ignored.
        LOGGER.error("installReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public void enableReservation() throws NGFWApplicationException {
        // Always throws, like the other reservation operations.
        LOGGER.error("enableReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public void disableReservation() throws NGFWApplicationException {
        // Always throws, like the other reservation operations.
        LOGGER.error("disableReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public String getInstalledAuthCode() throws NGFWApplicationException {
        // Always throws, so no installed auth code is ever read.
        LOGGER.error("getInstalledAuthCode method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }
}
