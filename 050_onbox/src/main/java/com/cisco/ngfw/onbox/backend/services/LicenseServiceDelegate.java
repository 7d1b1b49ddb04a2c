package com.cisco.ngfw.onbox.backend.services;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.ngfw.onbox.backend.adapters.EntitlementInfo;
import com.cisco.ngfw.onbox.backend.adapters.PLRSmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentSyncNotification;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Service that manages the lifecycle of an {@link License entitlement license}.<br>
 * Also has the responsibility of listening to {@link SmartAgentLifecycleListener Smart Agent lifecycle events}.
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseServiceDelegate implements EntityServiceDelegate<License>,
                                               SmartAgentLifecycleListener,
                                               EvalLicenseManagerLifecycleListener,
                                               PLRSmartAgentLifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Shared by every instance of this class. preSync waits on whatever latch is stored here, so a
     * request in flight delays a sync until it ends; a value of empty means nothing to wait for.
     */
    private static final AtomicReference<Optional<CountDownLatch>> REQUEST_ENTITLEMENT_LATCH = new AtomicReference<>(Optional.empty());
    /**
     * Same rule as the request latch, but for releases. preSync checks it only after the request
     * latch has been released.
     */
    private static final AtomicReference<Optional<CountDownLatch>> RELEASE_ENTITLEMENT_LATCH = new AtomicReference<>(Optional.empty());
    private final ManagementEntityRepository managementEntityRepository;
    private final ManagementEntityService managementEntityService;
    private final LicenseRepository licenseRepository;
    private final EntitlementStateManager entitlementStateManager;
    private final PlatformTransactionManager txManager;
    private final NGFWCache cache;
    /**
     * Evaluated once at injection, so the property must parse as an integer. Only the base license
     * created after a reservation install uses it; the other base licenses get a count of 1.
     */
    @Value("#{ new Integer(${numberOfLicensesPerType}) }")
    private Integer numberOfLicensesPerType;

    /**
     * Used for the internal sync steps, which run with no user session. It has an empty user name
     * and an INTERNAL request source.
     */
    private final ServiceParam paramInternal = new ServiceParam()
        .userName("")
        .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    @Autowired
    public LicenseServiceDelegate(final ManagementEntityService managementEntityService,
                                  ManagementEntityRepository managementEntityRepository,
                                  LicenseRepository licenseRepository,
                                  SmartAgentManager smartAgentManager,
                                  EvalLicenseManager evalLicenseManager,
                                  PlatformTransactionManager txManager,
                                  NGFWCache cache, EntitlementStateManager entitlementStateManager) {
        this.managementEntityRepository = managementEntityRepository;
        this.managementEntityService = managementEntityService;
        this.licenseRepository = licenseRepository;
        this.txManager = txManager;
        this.cache = cache;
        this.entitlementStateManager = entitlementStateManager;

        // Registers this bean for Smart Agent events with priority 3. The eval manager gets
        // priority 100; the meaning of these numbers is set by the managers.
        smartAgentManager.addListener(3, this);
        evalLicenseManager.addListener(100, this);

        // Runs in the constructor, so the license cache is filled before any callback can read it.
        // getLicenseByType and preSync read that cache without checking for null.
        init();
    }

    /**
     * Request an entitlement corresponding to the type in the {@link License entitlement license} provided.
     *
     * @param license the license to create
     * @param repositoryParam the session's repository param
     * @return request entitlement license
     */
    @Override
    public License create(@NotNull Class<License> entityClass, @NotNull License license,
                          @NotNull ServiceParam repositoryParam, NgfwCallable<License> entityPersister)
            throws NGFWApplicationException {
        // Throws when no Smart Agent connection exists, so a license cannot be created before
        // registration or eval mode has stored a connection.
        return requestEntitlement(license, getConnection(), repositoryParam);
    }

    /**
     * Update an existing {@link License entitlement license} through the callback and reload the license cache.
     *
     * @param clazz the entity class for the license
     * @param license the license to update
     * @param repositoryParam the session's repository param
     * @param invokeCallable callback method
     * @return update license
     */
    @Override
    public License update(@NotNull Class<License> clazz, @NotNull License license,
                          @NotNull ServiceParam repositoryParam, NgfwCallable<License> invokeCallable)
        throws NGFWApplicationException {

        // The cache is reloaded after the callback persists the change, so later cache readers see
        // the new values. If the callback throws, the reload is skipped.
        invokeCallable.call();
        licenseRepository.loadCache();
        return license;
    }

    /**
     * Delete an existing {@link License entitlement license} and release the corresponding entitlement.
     *
     * @param clazz the entity class for the resource
     * @param uuid                the UUID of the entitlement license
     * @param repositoryParam     the session's repository param
     * @param invokeCallable      callback method
     * @return delete result
     */
    @Override
    public License delete(@NotNull Class<License> clazz, @NotNull String uuid,
                          @NotNull ServiceParam repositoryParam, NgfwCallable<License> invokeCallable)
        throws NGFWApplicationException {

        // Deletion is done by releaseEntitlement, not by the callback passed in. That method
        // removes the database row and then releases the entitlement in the cloud.
        final License license = managementEntityRepository.getObjectByUuid(License.class, uuid, repositoryParam);
        releaseEntitlement(license, repositoryParam);

        return license;
    }

    /**
     * Callback that handles evaluation mode start.
     *
     * @param repositoryParam the session's repository param
     */
    @Override
    public void onStartEvalMode(ServiceParam repositoryParam) {
        try {
            createBaseLicense(getConnection());
        } catch (NGFWApplicationException ae) {
            // The checked exception is unwrapped into the unchecked ApplicationException, because
            // this listener signature cannot declare checked exceptions.
            throw ae.getApplicationException();
        }
    }

    /**
     * Callback that handles invalid connection caused by transition from evaluation to active mode.
     *
     * @param repositoryParam the session's repository param
     */
    @Override
    public void onStopEvalMode(ServiceParam repositoryParam) {
        // Passes no connection, so each released entitlement is built with a null performance
        // tier.
        deleteAllLicenses(repositoryParam, null);
    }

    /**
     * Callback that handles invalid connection caused by the expiration of the evaluation mode
     *
     * @param repositoryParam the session's repository param
     */
    @Override
    public void onEvalExpire(ServiceParam repositoryParam) {
        deleteAllLicenses(repositoryParam, null);
    }

    /**
     * Sync licenses in DB and licenses in cloud before agent starts the sync process
     *
     * @param smartAgentDelegate the Smart Agent delegate
     */
    @Override
    public void preSync(final SmartAgentDelegate smartAgentDelegate) {
        // Wait until the current set of requests and releases are finished.
        await(REQUEST_ENTITLEMENT_LATCH);
        await(RELEASE_ENTITLEMENT_LATCH);

        LOGGER.info("Going to sync licenses in DB and licenses in cloud.");
        try {
            final SmartAgentConnection connection = getConnection();
            // The cached value is a map keyed by license type, so each type holds at most one
            // local license.
            final Map<LicenseType, License> localLicenses = (Map<LicenseType, License>) cache.getKey("license");
            final List<EntitlementInfo> cloudLicenses = getEntitlements(smartAgentDelegate,
                connection.getPerformanceTier());
            syncLocalLicensesWithCloud(localLicenses, cloudLicenses, smartAgentDelegate,
                connection.getPerformanceTier());
        } catch (NGFWApplicationException ae) {
            throw ae.getApplicationException();
        }
    }

    /**
     * Callback that handles successful sync. It updates the compliance of the existing licenses
     * based on the entitlements in cloud.
     *
     * @param connection a Smart License connection
     * @param smartAgentDelegate the Smart Agent delegate
     * @param successNotification the sync success event object
     */
    @Override
    public void onSyncSuccess(SmartAgentConnection connection, SmartAgentDelegate smartAgentDelegate,
                              SmartAgentSyncNotification successNotification) {
        updateLicensesOnAgentStateChange(smartAgentDelegate, connection.getPerformanceTier());
    }

    /**
     * Callback that handles successful registration.
     *
     * @param connection a Smart License connection
     * @param smartAgentDelegate the Smart Agent delegate
     */
    @Override
    public void onRegistrationSuccess(SmartAgentConnection connection, SmartAgentDelegate smartAgentDelegate) {
        final SmartAgentConnection previousConnection = Entities.getSingleton(managementEntityRepository,
            SmartAgentConnection.class);
        if (Objects.isNull(previousConnection)) {
            LOGGER.info("Connection is null. This flow is invoked when user does a registration in ezsetup.");
            // No stored connection means first-time registration. A BASE license with count 1 is
            // requested against the new connection.
            createBaseLicense(connection);
        } else if (ConnectionType.EVALUATION == previousConnection.getConnectionType()) {
            LOGGER.info("Moving from Evaluation to Registered Mode.");
            try {
                // An empty user name is used because this runs from an agent callback, where there
                // is no user session.
                ServiceParam serviceParam = new ServiceParam()
                    .userName("");
                final Collection<License> licenses = managementEntityService.getAll(License.class, serviceParam)
                                                                            .getEntities();
                // Each license kept during evaluation is requested again against the registered
                // connection. If one request fails, the error is logged and the compliance update
                // below still runs.
                requestEntitlements(licenses, connection);
            } catch (NGFWApplicationException e) {
                LOGGER.error("SmartAgentConnection object was not updated, because ", e);
            }
        }

        // This runs on every path, including when the previous connection was neither null nor
        // EVALUATION.
        updateLicensesOnAgentStateChange(smartAgentDelegate, connection.getPerformanceTier());
    }

    /**
     * Callback that handles successful deregistration. Upon invocation, all licenses will be deleted.
     *
     * @param smartAgentDelegate the Smart Agent delegate
     */
    @Override
    public void onDeregistrationSuccess(SmartAgentDelegate smartAgentDelegate) {
        // Delete licenses from the database
        LOGGER.info("Going to delete licenses upon Smart License deregistration.");
        // Uses a plain RepositoryParam and no connection, so the released entitlements carry no
        // performance tier.
        deleteAllLicenses(new RepositoryParam(), null);
    }

    /**
     * Callback that handles unsuccessful deregistration. Upon invocation, all licenses will be deleted.
     *
     * @param smartAgentDelegate the Smart Agent delegate
     * @param failureReason      the reason deregistration failed
     */
    @Override
    public void onDeregistrationFail(SmartAgentDelegate smartAgentDelegate, String failureReason) {
        // A failed deregistration still wipes the local licenses, exactly as a successful one
        // does.
        this.onDeregistrationSuccess(smartAgentDelegate);
    }

    /**
     * Creates the BASE license only when the cache has none. It writes straight to the repository,
     * so no entitlement request is made and the license cache is not reloaded here.
     */
    @Override
    public void onReservationInstallSuccess(SmartAgentDelegate smartAgentDelegate) {
        final License license = getLicenseByType(LicenseType.BASE);
        if (license == null) {
            final License baseLicense = newBaseLicense(numberOfLicensesPerType);
            managementEntityRepository.create(License.class, baseLicense, new ServiceParam());
        }
    }

    /**
     * Callback that handles successful removal of reservation licenses.
     *
     * @param smartAgentDelegate the Smart Agent delegate.
     */
    @Override
    public void onReservationReleaseSuccess(SmartAgentDelegate smartAgentDelegate) {
        deleteAllLicenses(new RepositoryParam(), null);
    }

    /**
     * Callback that delete all reservation licenses when the agent is enabled and the device is not in reservation mode.
     *
     * @param smartAgentConnection a Smart Agent connection
     * @param smartAgentDelegate the Smart Agent delegate.
     */
    @Override
    public void onEnable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate smartAgentDelegate) {
        final SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // Only a connection of type UNIVERSAL_PLR whose status is missing or does not match
        // triggers the cleanup. The connection is passed on so the releases keep its performance
        // tier.
        if (smartAgentConnection.getConnectionType() == ConnectionType.UNIVERSAL_PLR &&
            (status == null || status.getRegistrationStatus() != RegistrationStatus.UNIVERSAL_PLR)) {
            deleteAllLicenses(new ServiceParam(), smartAgentConnection);
        }
    }

    /**
     * Request an entitlement corresponding to the type in the {@link License Entitlement License} provided,
     * only if a {@link SmartAgentConnection Smart Agent connection} exists.
     *
     * @param license     the license to add
     * @param repositoryParam the session's repository param
     */
    public void requestEntitlement(License license, RepositoryParam<?> repositoryParam) throws NGFWApplicationException {
        requestEntitlement(license, getConnection(), repositoryParam);
    }

    private SmartAgentConnection getConnection() throws NGFWApplicationException {
        final SmartAgentConnection currentConnection = Entities.getSingleton(managementEntityRepository,
            SmartAgentConnection.class);

        if (Objects.isNull(currentConnection)) {
            throw new NGFWApplicationException(new ApplicationException("VAL.noConnection"));
        }
        return currentConnection;
    }

    private void releaseEntitlement(License license, RepositoryParam<?> repositoryParam) throws NGFWApplicationException {
        LOGGER.info("Release Entitlement for " + license.getType().name());

        // The latch is published before any work starts, so a concurrent preSync blocks until this
        // release is done.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        RELEASE_ENTITLEMENT_LATCH.getAndSet(Optional.of(countDownLatch));
        // The database row is deleted before the cloud release. If the release throws, the row
        // stays deleted, the cache is not reloaded, and the latch is never counted down, so
        // preSync stays blocked.
        removeExistingLicenseFromDb(license, repositoryParam);
        final SmartAgentConnection connection = getConnection();
        entitlementStateManager.releaseEntitlement(EntitlementStateManager.EntitlementType.LICENSE,
                                                   getEntitlementInfo(license, connection), connection);
        licenseRepository.loadCache();
        countDownAndReset(countDownLatch, RELEASE_ENTITLEMENT_LATCH);
    }

    /**
     * If the {@link License entitlement license} already exists in the internal database, it is deleted.
     *
     * @param license the license to check for existence
     * @param repositoryParam the session's repository param
     */
    private void removeExistingLicenseFromDb(License license, RepositoryParam<?> repositoryParam) {
        // Licenses built during sync carry only a type and no UUID, so no database delete is done
        // for them; only the entitlement is released.
        if (Objects.nonNull(license.getUuid())) {
            managementEntityRepository.delete(License.class, license.getUuid(), repositoryParam);
        }
    }

    private void requestEntitlements(Collection<License> licenses, SmartAgentConnection connection) {
        RepositoryParam<?> repositoryParam = new RepositoryParam();
        licenses.forEach(license -> requestEntitlement(license, connection, repositoryParam));
    }

    private License requestEntitlement(License license, SmartAgentConnection connection,
                                       RepositoryParam<?> repositoryParam) {
        LOGGER.info("Request Entitlement for : " + license.getType().name());

        // Each call replaces the shared latch. With overlapping requests, preSync waits only on
        // the most recent one, and the first to finish clears the reference for all of them.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        REQUEST_ENTITLEMENT_LATCH.getAndSet(Optional.of(countDownLatch));
        entitlementStateManager.requestEntitlement(EntitlementStateManager.EntitlementType.LICENSE,
                                                   getEntitlementInfo(license, connection), connection);

        // Marked compliant before it is saved. The real compliance is corrected later from the
        // agent's enforce mode.
        license.setCompliant(true);
        final License createdLicense = managementEntityRepository.create(License.class, license, repositoryParam);
        licenseRepository.loadCache();
        // This is reached only on success. An exception earlier leaves a latch that is never
        // counted down in the shared reference.
        countDownAndReset(countDownLatch, REQUEST_ENTITLEMENT_LATCH);
        return createdLicense;
    }

    /**
     * Fetch cache for the first time.
     */
    private void init() {
        // The initial cache load runs in its own transaction because the constructor runs outside
        // any transactional proxy. A failure is rolled back and logged only at debug level, so the
        // cache can start out empty.
        final TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            licenseRepository.loadCache();
            txManager.commit(txStatus);
        } catch (Exception e) {
            LOGGER.debug("Exception was generated while loading the cache - {}", e.getMessage());
            txManager.rollback(txStatus);
        }
    }

    /**
     * Delete all licenses from the database and reload the cache.
     * Also, release all entitlements from Smart Cloud.
     *
     * @param repositoryParam        the session's repository param
     * @param smartAgentConnection   the Smart Agent connection, may be null
     */
    private void deleteAllLicenses(RepositoryParam<?> repositoryParam, SmartAgentConnection smartAgentConnection) {
        // A null result from the repository is treated as an empty list, and then only the cache
        // is reloaded.
        Optional.ofNullable(managementEntityRepository.getAllObjects(License.class, repositoryParam))
                .orElse(Collections.emptyList())
                .forEach(license -> {
                    managementEntityRepository.delete(License.class, license.getUuid(), repositoryParam);
                    // The connection may be null, which gives a null performance tier.
                    entitlementStateManager.releaseEntitlement(EntitlementStateManager.EntitlementType.LICENSE,
                                                               getEntitlementInfo(license, smartAgentConnection), smartAgentConnection);
                });
        LOGGER.info("Deleted all licenses in the DB, Cloud Configuration is being disabled");
        licenseRepository.loadCache();
    }

    private void syncLocalLicensesWithCloud(final Map<LicenseType, License> localLicenses,
                                            final List<EntitlementInfo> cloudLicenses,
                                            final SmartAgentDelegate smartAgentDelegate,
                                            final String performanceTier)
        throws NGFWApplicationException {
        // Cloud entitlements are reduced to a set of license types, so duplicates in the cloud
        // list count only once.
        final Set<LicenseType> licensesEnabledInCloud = cloudLicenses.stream()
            .map(EntitlementInfo::getLicenseType)
            .collect(Collectors.toSet());

        LOGGER.info("The license type present in the local cache: {}", localLicenses.keySet());
        LOGGER.info("The license types enabled in the cloud: {}", licensesEnabledInCloud);

        // Requests run before releases. Both differences are taken against the same cache map read
        // at the start of preSync.
        final boolean areLicensesRequested = requestMissingEntitlements(localLicenses, licensesEnabledInCloud,
            paramInternal);
        final boolean areLicensesReleased = releaseUnusedEntitlements(localLicenses, licensesEnabledInCloud,
            paramInternal);

        // Compliance is checked again only when something actually changed. Otherwise the stored
        // flags are left as they are.
        if (areLicensesRequested || areLicensesReleased) {
            syncLicensesComplianceWithCloud(smartAgentDelegate, localLicenses, licensesEnabledInCloud,
                performanceTier);
        }
    }

    private void syncLicensesComplianceWithCloud(final SmartAgentDelegate smartAgentDelegate,
                                                 final Map<LicenseType, License> localLicenses,
                                                 final Iterable<LicenseType> licensesFromAgent,
                                                 final String performanceTier)
        throws NGFWApplicationException {
        // Only types enabled in the cloud before this sync are checked. A type that was just
        // requested is not in that set and keeps the compliant flag set at request time.
        for (LicenseType type : licensesFromAgent) {
            final License license = localLicenses.get(type);
            if (Objects.nonNull(license)) {
                final Boolean isCompliantInCloud = handleEnforceMode(
                    smartAgentDelegate.getEnforceMode(EntitlementInfo.get(type, performanceTier)));
                final Boolean isCompliantLocally = license.getCompliant();
                // The local flag is unboxed here, so a license with a null compliant value throws
                // a NullPointerException.
                if (!isCompliantLocally.equals(isCompliantInCloud)) {
                    license.setCompliant(isCompliantInCloud);
                    LOGGER.info("Updating compliance for license '{}' to '{}'.", type, isCompliantInCloud);
                    managementEntityRepository.update(License.class, license, paramInternal);
                }
            }
        }
        licenseRepository.loadCache();
    }

    private boolean releaseUnusedEntitlements(final Map<LicenseType, License> localLicenses,
                                              final Set<LicenseType> cloudLicenses,
                                              final ServiceParam param)
        throws NGFWApplicationException {
        // For example, cloud {BASE, X} with local {BASE} releases X only.
        final Set<LicenseType> licensesToRelease = Sets.difference(cloudLicenses, localLicenses.keySet());
        for (LicenseType licenseType : licensesToRelease) {
            LOGGER.info("Releasing entitlement for license type: {}", licenseType);
            License licenseToRemove = new License();
            licenseToRemove.setType(licenseType);
            releaseEntitlement(licenseToRemove, param);
        }
        return !licensesToRelease.isEmpty();
    }

    private boolean requestMissingEntitlements(final Map<LicenseType, License> localLicenses,
                                               final Set<LicenseType> cloudLicenses,
                                               final ServiceParam param)
        throws NGFWApplicationException {
        // For example, local {BASE, X} with cloud {BASE} requests X only. The connection is
        // checked once, before the loop.
        final Set<LicenseType> licensesToRequest = Sets.difference(localLicenses.keySet(), cloudLicenses);
        final SmartAgentConnection connection = getConnection();
        for (LicenseType licenseType : licensesToRequest) {
            LOGGER.info("Requesting entitlement for license type: {}", licenseType);
            requestEntitlement(localLicenses.get(licenseType), connection, param);
        }
        return !licensesToRequest.isEmpty();
    }

    private void createBaseLicense(final SmartAgentConnection connection) {
        final License license = newBaseLicense(1);
        requestEntitlement(license, connection, new ServiceParam());
    }

    private void updateLicensesOnAgentStateChange(final SmartAgentDelegate smartAgentDelegate,
                                                  final String performanceTier) {
        try {
            for (EntitlementInfo entitlement : smartAgentDelegate.getEntitlements(performanceTier)) {
                LOGGER.info("Enforce mode of {}: {}", entitlement, smartAgentDelegate.getEnforceMode(entitlement));
                LOGGER.info("SmartAgentDelegate enforce modes: {}", smartAgentDelegate.getEntitlementEnforceModes());
                // Compliance is changed only for entitlements whose enforce mode is one of the
                // agent's listed entitlement enforce modes; all others are skipped.
                if (smartAgentDelegate.getEntitlementEnforceModes()
                    .contains(smartAgentDelegate.getEnforceMode(entitlement))) {
                    final License license = getLicenseByType(entitlement.getLicenseType());
                    // A license type reported by the agent with no local license is skipped, not
                    // created.
                    if (license == null) {
                        LOGGER.debug("License could have been deleted by a subsequent delete request: {}", entitlement);
                        continue;
                    }
                    final boolean isCompliantInCloud = smartAgentDelegate.isInCompliance(entitlement);
                    if (license.getCompliant() != isCompliantInCloud) {
                        license.setCompliant(isCompliantInCloud);
                        LOGGER.info("Updating compliance for license '{}' to '{}' after agent state change.",
                            entitlement, isCompliantInCloud);
                        managementEntityService.update(License.class, license, new ServiceParam());
                    }
                }
            }
        } catch (NGFWApplicationException ae) {
            throw ae.getApplicationException();
        }
    }

    private License getLicenseByType(final LicenseType licenseType) {
        final Map<LicenseType, License> licenses = (Map<LicenseType, License>) cache.getKey("license");
        // Returns null for a type with no license. It throws if the "license" key is not in the
        // cache.
        return licenses.get(licenseType);
    }

    /**
     * Determines whether a license is compliant or not depending on {@link Entitlement.EntitlementEnforceMode}.
     *
     * @param enforceMode entitlement enforce mode that determines blocking behavior
     * @return whether license is compliant or not
     */
    static private Boolean handleEnforceMode(final Entitlement.EntitlementEnforceMode enforceMode) {
        LOGGER.info("Evaluating whether a license with entitlement enforce mode {} is compliant.", enforceMode);
        // Only InCompliance and NotApplicable count as compliant. Any other mode, or null, counts
        // as non-compliant.
        return enforceMode == Entitlement.EntitlementEnforceMode.InCompliance ||
               enforceMode == Entitlement.EntitlementEnforceMode.NotApplicable;
    }

    static private List<EntitlementInfo> getEntitlements(final SmartAgentDelegate smartAgentDelegate,
                                                         final String performanceTier) {
        try {
            return smartAgentDelegate.getEntitlements(performanceTier);
        } catch (final NGFWApplicationException e) {
            LOGGER.warn("Failed to obtain entitlements for Smart License", e);
            throw e.getApplicationException();
        }
    }

    private static License newBaseLicense(Integer numberOfLicensesPerType) {
        final License license = new License();
        license.setType(LicenseType.BASE);
        license.setCount(numberOfLicensesPerType);
        license.setCompliant(true);
        return license;
    }

    private static void await(final AtomicReference<Optional<CountDownLatch>> countDownLatch) {
        // A single read with no loop. A latch set after this read is not awaited.
        final Optional<CountDownLatch> latch = countDownLatch.get();
        if (latch.isPresent()) {
            try {
                latch.get().await();
            } catch (InterruptedException e) {
                // The interrupt is logged and swallowed without restoring the thread's interrupt
                // flag, so preSync goes ahead without waiting.
                LOGGER.error("The latch await method was interrupted, because: {}", e.getMessage());
            }
        }
    }

    private static void countDownAndReset(final CountDownLatch countDownLatch,
                                          final AtomicReference<Optional<CountDownLatch>> latch) {
        // The waiters are released before the reference is cleared, so an await that read this
        // latch returns at once.
        countDownLatch.countDown();
        latch.set(Optional.empty());
    }

    private EntitlementInfo getEntitlementInfo(final License license, final SmartAgentConnection smartAgentConnection) {
        // A null connection gives a null tier, which is passed straight to EntitlementInfo.get.
        final String performanceTier = (smartAgentConnection == null) ? null
                                                                      : smartAgentConnection.getPerformanceTier();
        return EntitlementInfo.get(license.getType(), performanceTier);
    }
}
