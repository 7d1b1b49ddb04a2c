/*
 * Adapts a weakly referenced ISmartAgent to the SmartAgentDelegate interface. It translates
 * LicenseType values into entitlement tags and reads registration, authorization and account
 * details from the agent's tech-support test info. The agent arrives through init, and agent calls
 * go through getAgent, which throws SmartAgentUninitializedException when no reference was set or
 * the referent was cleared or collected. License-to-tag lookups use getEntitlementMap, which
 * lazily parses a space-separated file and keeps only the row whose first column equals the
 * device's model number followed by its model id. Request and release failures from the agent are
 * logged and rethrown as a generic NGFWApplicationException, and every reservation operation
 * throws.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.IEntitlementNotificationListener;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.ThirdPartyKeysParam;
import com.cisco.nesla.agent.ThirdPartyKeysValue;
import com.cisco.nesla.agent.UDI;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.base.Charsets;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContextException;
import org.springframework.util.ResourceUtils;

public class DefaultSmartAgentDelegate implements SmartAgentDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private static final String SSE = "SSE";
    private static final String SMART_KEY = "SMART_KEY";
    private static final String GENERATE = "GENERATE";
    private static final int PARAM_ID = 1;
    /**
     * Keeps entitlements whose requested count is nonzero; an entitlement with a requested count
     * of exactly 0 is treated as released and dropped from getEntitlements.
     */
    private static final Predicate<Entitlement> IS_NOT_RELEASED_ENTITLEMENT = new IsReleasedEntitlement().negate();
    /**
     * Returned as-is by getEntitlementEnforceModes; being an ImmutableList, callers cannot change
     * it, and Invalid is not among its four modes.
     */
    private final List<Entitlement.EntitlementEnforceMode> entitlementEnforceModes = ImmutableList.of(
            Entitlement.EntitlementEnforceMode.AuthorizedPeriodExpired,
            Entitlement.EntitlementEnforceMode.InCompliance,
            Entitlement.EntitlementEnforceMode.OutOfCompliance,
            Entitlement.EntitlementEnforceMode.Overage);

    /**
     * Sent as the version argument with every entitlement request made by requestEntitlement.
     */
    @Value("${entitlementVersion}")
    protected String entitlementVersion;
    /**
     * Passed through Utils.relocateFile before ResourceUtils resolves it, so the configured value
     * may not be the path finally read.
     */
    @Value("${entitlementMap.location}")
    protected String entitlementMapFile;
    /**
     * Used only as the value of the SMART_KEY parameter in the SSE key request; requestEntitlement
     * and releaseEntitlement declare locals of the same name, which hide this field inside those
     * methods.
     */
    @Value("${entitlementTag}")
    protected String entitlementTag;

    /**
     * A weak reference does not keep the agent alive, so get() may return null at any time;
     * isPresent and getAgent therefore check both the reference and its referent.
     */
    private WeakReference<ISmartAgent> smartAgentReference;
    /**
     * Cache from license type to entitlement tag for this device model; getEntitlementMap treats
     * null or empty as not yet loaded and parses the file again on the next call.
     */
    private Map<LicenseType, String> entitlementMap;

    /**
     * Stores the reference without checking it; a null argument is accepted, and later agent calls
     * then throw SmartAgentUninitializedException.
     */
    @Override
    public void init(WeakReference<ISmartAgent> iSmartAgent) {
        this.smartAgentReference = iSmartAgent;
    }

    @Override
    public boolean isPresent() {
        return Objects.nonNull(this.smartAgentReference) && Objects.nonNull(this.smartAgentReference.get());
    }

    /**
     * Clears only the referent and keeps the WeakReference object, so afterwards isPresent returns
     * false and getAgent throws; before init it does nothing.
     */
    @Override
    public void destroy() {
        if (Objects.nonNull(this.smartAgentReference)) {
            this.smartAgentReference.clear();
        }
    }

    /**
     * The tag is resolved before the agent is touched, so a missing file or model row fails first;
     * an unmapped license type throws the unchecked Spring ApplicationContextException, not the
     * declared NGFWApplicationException. The listener passed to the agent only logs notifications
     * at debug level.
     */
    @Override
    public void requestEntitlement(final LicenseType licenseType, final int numLicenses) throws NGFWApplicationException {
        final String entitlementTag = getEntitlementMap().get(licenseType);
        if (entitlementTag == null) {
            LOGGER.error("Invalid entitlement tag");
            throw new ApplicationContextException("GENERAL.unknownError");
        }

        try {
            LOGGER.info("Requesting entitlement for {} - start", licenseType.name());
            getAgent().requestEntitlement(entitlementTag, entitlementVersion, numLicenses, new EntitlementNotificationListener());
            LOGGER.info("Requesting entitlement for {} - fin", licenseType.name());
        } catch (SmartAgentException e) {
            handleSmartAgentException(e);
        }
    }

    @Override
    public List<LicenseType> getEntitlements() throws NGFWApplicationException {
        // Checks the agent before getEntitlementMap runs, so an absent agent is reported without
        // parsing the entitlement file.
        ensureSmartAgentInitialized();
        // Inverting the BiMap gives tag-to-license lookups; tags reported by the agent but missing
        // from this model's row map to null, and those nulls stay in the returned list. Example:
        // tags A (count 1), B (count 0) and unmapped Z (count 2) yield [license for A, null].
        final Map<String, LicenseType> licenseTypeByEntitlementTag = getEntitlementMap().inverse();
        return getStillUsedRequestedEntitlements().stream()
                .map(Entitlement::getEntitlementTag)
                .map(licenseTypeByEntitlementTag::get)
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

    /**
     * Unlike requestEntitlement, an unmapped license type throws the checked
     * NGFWApplicationException. When the agent holds no entitlement with that tag, the method only
     * logs and returns normally. The lookup also matches released entitlements whose count is 0.
     */
    @Override
    public void releaseEntitlement(final LicenseType licenseType, final int numLicenses) throws NGFWApplicationException {
        String entitlementTag = getEntitlementTagFor(licenseType);
        if (entitlementTag == null) {
            LOGGER.error("Entitlement tag not found for entitlement type {} ", licenseType.toString());
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
        }
        final Optional<Entitlement> entitlementToBeReleasedOptional = getEntitlementByTag(entitlementTag);
        if (!entitlementToBeReleasedOptional.isPresent()) {
            LOGGER.error("No matching entitlement found for entitlement type {} from CSSM ", licenseType.toString());
        } else {
            try {
                LOGGER.info("Releasing entitlement for : " + entitlementToBeReleasedOptional);
                getAgent().releaseEntitlement(entitlementToBeReleasedOptional.get());
            } catch (SmartAgentException e) {
                handleSmartAgentException(e);
            }
        }
    }

    /**
     * Returns false when the agent has no tech-support info or no test info.
     */
    @Override
    public boolean isExportControlled() throws SmartAgentUninitializedException {
        return getTestInfo()
                .map(TestInfo::isAllowRestricted)
                .orElse(false);
    }

    /**
     * Returns the registration failure reason string from test info rather than a state value;
     * null when test info is unavailable.
     */
    @Override
    public String getRegistrationStatus() throws SmartAgentUninitializedException {
        return getTestInfo()
                .map(TestInfo::getRegistrationFailedReason)
                .orElse(null);
    }

    /**
     * Sends one GENERATE parameter routed to SSE, with SMART_KEY set to the entitlementTag
     * property. A key is returned only when the agent answers with exactly one value. A
     * SmartAgentException is logged and ends in a null return, but an uninitialized agent still
     * throws.
     */
    @Override
    public String getThirdPartyKeysValueForSSE() throws SmartAgentUninitializedException {
        String resultKey = null;
        // get smart key from ISMARTAGENT
        ThirdPartyKeysParam generateSseTokenParam = new ThirdPartyKeysParam();
        generateSseTokenParam.setID(PARAM_ID);
        generateSseTokenParam.setName(SMART_KEY);
        generateSseTokenParam.setValue(entitlementTag);
        generateSseTokenParam.setRouting(SSE);
        generateSseTokenParam.setAction(GENERATE);
        ThirdPartyKeysParam[] thirdPartyKeysParams = new ThirdPartyKeysParam[]{generateSseTokenParam};
        // Stays null when the agent throws, which leads to the null return below.
        ThirdPartyKeysValue[] thirdPartyKeysValue = null;
        try {
            thirdPartyKeysValue = getAgent().requestThirdPartyKeys(true, false,
                    thirdPartyKeysParams);
        } catch (SmartAgentException e) {
            LOGGER.error("Exception from SmartAgentException: " + e.getMessage());
        }
        if (null == thirdPartyKeysValue) {
            LOGGER.info("Third party keys are null ");
            return null;
        }
        // One parameter was sent, so exactly one value is expected; a length of 0 or of 2 or more
        // returns null.
        if (thirdPartyKeysValue.length != 1) {
            LOGGER.error("Invalid third party key length. Length is : " + thirdPartyKeysValue.length);
            return null;
        }
        // After the length check above, this index is always 0.
        ThirdPartyKeysValue thirdPartyKey = thirdPartyKeysValue[thirdPartyKeysValue.length - 1];
        if (null != thirdPartyKey) {
            resultKey = thirdPartyKey.getValue();
            if (null == resultKey) {
                LOGGER.info("The SSE is returning an invalid resultKey (null), ignoring");
            }
        }
        return resultKey;
    }

    /**
     * Null when the agent reports no UDI or the UDI has no PID.
     */
    @Override
    public String getUDIProductInstanceIdentifier() throws SmartAgentUninitializedException {
        return Optional.ofNullable(getAgent().getUDI())
                .map(UDI::getPID)
                .orElse(null);
    }

    @Override
    public String getSmartAccountName() throws SmartAgentUninitializedException {
        return getTestInfo()
                .map(TestInfo::getSmartAccountName)
                .orElse(null);
    }

    @Override
    public String getProductInstanceIdentifier() throws SmartAgentUninitializedException {
        return getTestInfo()
                .map(TestInfo::getProductInstanceID)
                .orElse(null);
    }

    /**
     * May return null when the agent has no tech-support or test info; the two status methods
     * below switch on this result.
     */
    @Override
    public TechSupportInfo.SmartAgentState getAgentState() throws SmartAgentUninitializedException {
        TechSupportInfo.SmartAgentState state = getTestInfo()
                .map(TestInfo::getCurrentState)
                .orElse(null);
        LOGGER.info("SmartAgentState from Nesla is {}", state);
        return state;
    }


    @Override
    public String getVirtualAccountName() throws SmartAgentUninitializedException {
        return getTestInfo()
                .map(TestInfo::getVirtualAccountName)
                .orElse(null);
    }

    /**
     * Converts the last renewal Date to epoch milliseconds; null when test info or the date is
     * missing.
     */
    @Override
    public Long getRegisteredTimestamp() throws SmartAgentUninitializedException {
        return getTestInfo()
                .map(TestInfo::getRegistrationLastRenew)
                .map(Date::getTime)
                .orElse(null);
    }

    @Override
    public Long getAuthorizedTimestamp() throws SmartAgentUninitializedException {
        return getTestInfo()
                .map(TestInfo::getAuthorizationLast)
                .map(Date::getTime)
                .orElse(null);
    }

    /**
     * An unmapped license type gives a null tag that matches no entitlement, so the result is
     * false. Only InCompliance counts as true; Overage, OutOfCompliance and
     * AuthorizedPeriodExpired all give false.
     */
    @Override
    public boolean isInCompliance(LicenseType licenseType) throws NGFWApplicationException {
        String entitlementTag = getEntitlementTagFor(licenseType);
        return getEntitlementByTag(entitlementTag)
                .map(Entitlement::getEnforceMode)
                .map(Entitlement.EntitlementEnforceMode.InCompliance::equals)
                .orElse(Boolean.FALSE);
    }

    /**
     * Invalid is returned when the agent holds no entitlement with the mapped tag, including when
     * the license type has no tag.
     */
    @Override
    public Entitlement.EntitlementEnforceMode getEnforceMode(LicenseType licenseType) throws NGFWApplicationException {
        String entitlementTag = getEntitlementTagFor(licenseType);
        return getEntitlementByTag(entitlementTag)
                .map(Entitlement::getEnforceMode)
                .orElse(Entitlement.EntitlementEnforceMode.Invalid);
    }

    /**
     * Switching on a null enum throws NullPointerException, so when getAgentState finds no test
     * info, callers get that exception rather than UNREGISTERED.
     */
    @Override
    public AuthorizationStatus getCurrentAuthorizationStatus() throws SmartAgentUninitializedException {
        TechSupportInfo.SmartAgentState currentState = getAgentState();
        switch (currentState) {
            case AUTHORIZED: return AuthorizationStatus.AUTHORIZED;
            case AUTHORIZED_EXPIRED: return AuthorizationStatus.AUTH_EXPIRED;
            case OUT_OF_COMPLIANCE: return AuthorizationStatus.OUT_OF_COMPLIANCE;
            // Registered but not yet authorized; UNIDENTIFIED and every state not listed fall
            // through to UNREGISTERED.
            case REGISTERED: return AuthorizationStatus.NOT_AUTHORIZED;
            case UNIDENTIFIED: return AuthorizationStatus.UNREGISTERED;
            default: return AuthorizationStatus.UNREGISTERED;
        }
    }


    @Override
    public RegistrationStatus getCurrentRegistrationStatus() throws SmartAgentUninitializedException {
        TechSupportInfo.SmartAgentState currentState = getAgentState();
        // The four states accepted here are the same four that the authorization mapping treats as
        // registered: AUTHORIZED, AUTHORIZED_EXPIRED, OUT_OF_COMPLIANCE and REGISTERED.
        switch (currentState) {
            //Possible states after registration
            case AUTHORIZED:
            case AUTHORIZED_EXPIRED:
            case OUT_OF_COMPLIANCE:
            case REGISTERED: return RegistrationStatus.REGISTERED;
            default: return RegistrationStatus.UNREGISTERED;
        }
    }

    @Override
    public boolean isEnabled() throws SmartAgentUninitializedException {
        return getAgent().isEnabled();
    }

    @Override
    public List<Entitlement.EntitlementEnforceMode> getEntitlementEnforceModes() {
        return this.entitlementEnforceModes;
    }


    private List<Entitlement> getStillUsedRequestedEntitlements() {
        return getAllRequestedEntitlements().stream()
                .filter(IS_NOT_RELEASED_ENTITLEMENT)
                .collect(Collectors.toList());
    }

    /**
     * The agent's list includes released entries whose requested count is 0; only
     * getStillUsedRequestedEntitlements filters them out.
     */
    private List<Entitlement> getAllRequestedEntitlements() {
        return getAgent().getEntitlementList();
    }

    /**
     * The unlocked emptiness check is repeated inside the synchronized parse, so concurrent first
     * callers parse only once. If the file is missing or has no matching row, the map stays empty,
     * this call throws, and the next call tries to parse again.
     */
    private BiMap<LicenseType, String> getEntitlementMap() throws NGFWApplicationException {
        if (MapUtils.isEmpty(entitlementMap)) {
            LOGGER.info("Parse the entitlement Map File");
            parseEntitlementMapFile();
            requireEntitlementMapInitialized();
        }

        // Returns a copy so callers cannot change the cache; ImmutableBiMap.copyOf throws
        // IllegalArgumentException when two license types share a tag, because the inverse needs
        // unique values.
        return ImmutableBiMap.copyOf(entitlementMap);
    }

    private void requireEntitlementMapInitialized() throws NGFWApplicationException {
        if (MapUtils.isEmpty(entitlementMap)) {
            LOGGER.error("Entitlement map is empty.");
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
        }
    }

    /**
     * Synchronized and rechecks emptiness so a map filled by another thread is not rebuilt;
     * file-not-found and IO errors are only logged, leaving the map empty for the caller to
     * reject.
     */
    private synchronized void parseEntitlementMapFile() {
        if (MapUtils.isEmpty(entitlementMap)) {
            final SystemInformationRepository systemInformationRepository = ApplicationContextUtils.getAppContext()
                    .getBean(SystemInformationRepository.class);

            FTDSystemInformation ftdSystemInformation = systemInformationRepository.getObjectForClass(FTDSystemInformation.class)
                    .orElseThrow(() -> {
                        LOGGER.error("Error getting System information of type FTDSystemInformation");
                        return new ApplicationException("GENERAL.unknownError");
                    });

            // Concatenated with no separator; for example, number "X" and id "Y" give "XY", which
            // must equal the first column of a line.
            final String modelId = ftdSystemInformation.getModelNumber() + ftdSystemInformation.getModelId();
            LOGGER.info("Loading data from Entitlement file.");
            entitlementMap = new HashMap<>();

            try {
                for (String line : getEntitlementMapFileLines()) {
                    // Splits on single spaces and reads columns 1, 3, 4, 5, 10, 11 and 12,
                    // ignoring 2 and 6 to 9. A matching line with fewer than 13 columns throws
                    // ArrayIndexOutOfBoundsException, which is not caught here. If several lines
                    // match, the last one wins.
                    final String[] parts = line.split(" ");
                    if (parts[0].equals(modelId)) {
                        entitlementMap.put(LicenseType.BASE, parts[1]);
                        entitlementMap.put(LicenseType.THREAT, parts[3]);
                        entitlementMap.put(LicenseType.MALWARE, parts[4]);
                        entitlementMap.put(LicenseType.URLFILTERING, parts[5]);
                        entitlementMap.put(LicenseType.APEX, parts[10]);
                        entitlementMap.put(LicenseType.PLUS, parts[11]);
                        entitlementMap.put(LicenseType.VPNOnly, parts[12]);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                LOGGER.error("Entitlement config File not found " + fileNotFound);
            } catch (IOException ioException) {
                LOGGER.error("Entitlement config file IO error " + ioException);
            }
        }
    }

    /**
     * Lines are read whole as UTF-8; ResourceUtils.getFile accepts classpath:, file URL or plain
     * path locations.
     */
    private List<String> getEntitlementMapFileLines() throws IOException {
        final String location = Utils.relocateFile(this.entitlementMapFile);
        final File file = ResourceUtils.getFile(location);
        return Files.readLines(file, Charsets.UTF_8);
    }

    private String getEntitlementTagFor(LicenseType licenseType) throws NGFWApplicationException {
        return getEntitlementMap().get(licenseType);
    }

    /**
     * Searches released as well as active entitlements; if several share a tag, findAny may return
     * any one of them.
     */
    private Optional<Entitlement> getEntitlementByTag(final String entitlementTag) {
        return getAllRequestedEntitlements().stream()
                .filter(entitlement -> entitlement.getEntitlementTag().equals(entitlementTag))
                .findAny();
    }

    private void ensureSmartAgentInitialized() throws SmartAgentUninitializedException {
        if (!this.isPresent()) {
            throw new SmartAgentUninitializedException();
        }
    }

    /**
     * The agent's status code and message appear only in the log; callers always receive the
     * generic GENERAL.unknownError key.
     */
    private void handleSmartAgentException(final SmartAgentException e) throws NGFWApplicationException {
        LOGGER.error("Unexpected error occurred in SmartAgentManager ({}) : {}", e.getStatusCode(), e.getLocalizedMessage());
        throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
    }

    /**
     * A null tech-support info becomes an empty Optional, which the test-info getters turn into
     * null or false instead of throwing.
     */
    private Optional<TestInfo> getTestInfo() throws SmartAgentUninitializedException {
        return Optional.ofNullable(getAgent().getTechSupportInfo())
                .map(TechSupportInfo::getTestInfo);
    }

    /**
     * Throws the checked SmartAgentUninitializedException when init was never called, was given
     * null, destroy ran, or the agent was collected.
     */
    private ISmartAgent getAgent() throws SmartAgentUninitializedException {
        if (Objects.isNull(this.smartAgentReference) || Objects.isNull(this.smartAgentReference.get())) {
            throw new SmartAgentUninitializedException();
        }

        return this.smartAgentReference.get();
    }

    /**
     * This delegate supports no reservation operations: each of the seven reservation methods from
     * here on logs and throws the VAL.unsupportedMethodForCurrentDelegate key without touching the
     * agent.
     */
    @Override
    public String cancelReservation(String authCode) throws NGFWApplicationException {
        LOGGER.error("cancelReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public String returnReservation() throws NGFWApplicationException {
        LOGGER.error("returnReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public String getRequestCode() throws NGFWApplicationException {
        LOGGER.error("getRequestCode method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public void installReservation(String authCode) throws NGFWApplicationException {
        LOGGER.error("installReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public void enableReservation() throws NGFWApplicationException {
        LOGGER.error("enableReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public void disableReservation() throws NGFWApplicationException {
        LOGGER.error("disableReservation method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    @Override
    public String getInstalledAuthCode() throws NGFWApplicationException {
        LOGGER.error("getInstalledAuthCode method is not supported with the DefaultSmartAgentDelegate");
        throw new NGFWApplicationException(new ApplicationException("VAL.unsupportedMethodForCurrentDelegate"));
    }

    /**
     * An entitlement counts as released only when its requested count is exactly 0; any other
     * count, including a negative one, keeps it.
     */
    private static class IsReleasedEntitlement implements Predicate<Entitlement> {

        private static final int RELEASED_LICENSE_REQUESTED_COUNT = 0;
        @Override
        public boolean test(Entitlement input) {
            return input.getRequestedCount() == RELEASED_LICENSE_REQUESTED_COUNT;
        }
    }



    /**
     * requestEntitlement creates a new instance for each request, so synchronizing onNotify
     * serializes only notifications delivered to the same listener; it logs details and changes no
     * state.
     */
    private class EntitlementNotificationListener implements IEntitlementNotificationListener {

        @Override
        public synchronized void onNotify(EntitlementNotification notification) {
            LOGGER.debug("      notification type: " + notification.getNotificationType());
            LOGGER.debug("      entitlement: " + notification.getEntitlement());
            if (notification.getEntitlement() != null) {
                LOGGER.debug("        entitlement tag: " + notification.getEntitlement().getEntitlementTag());
                LOGGER.debug("        enforce mode: " + notification.getEntitlement().getEnforceMode());
            }
        }
    }
}
