/*
 * Keeps the stored License records in step with Smart Licensing entitlements. Creating a license
 * requests an entitlement (from the cloud only when registered), stores it and reloads the license
 * cache. Deleting a license releases the entitlement, removes the record and reloads the cache.
 * The class also reacts to smart agent and evaluation lifecycle events. Before a cloud sync it
 * waits on two static latches for any in-flight request or release. It then requests entitlements
 * held locally but not in the cloud, releases those held in the cloud but not locally, and
 * refreshes each license's compliance flag.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.nesla.agent.Entitlement;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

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
 * Spring bean with a class-based scoped proxy that serves as the License entity delegate and as a
 * listener for smart agent, PLR and evaluation license events.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseServiceDelegate
		implements
		EntityServiceDelegate<License>,
		SmartAgentLifecycleListener,
		EvalLicenseManagerLifecycleListener,
		PLRSmartAgentLifecycleListener {

	private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

	private final ManagementEntityRepository managementEntityRepository;
	private final ManagementEntityService managementEntityService;
	private final LicenseRepository licenseRepository;
	private final SmartAgentManager smartAgentManager;
	private final EntitlementStateManager entitlementStateManager;
	private final PlatformTransactionManager txManager;
	private final NGFWCache cache;

	/**
	 * Parsed from the numberOfLicensesPerType property; used as the count for BASE licenses
	 * created on evaluation start and on reservation install, while createBaseLicense uses a count
	 * of 1 instead.
	 */
	@Value("#{ new Integer(${numberOfLicensesPerType}) }")
	private Integer numberOfLicensesPerType;

	/**
	 * Holds the latch of the entitlement request in progress, or empty when none is running;
	 * preSync waits on it. Being static, it is shared by every instance, and each new request
	 * replaces the stored latch, so a waiter sees only the latest one.
	 */
	private static final AtomicReference<Optional<CountDownLatch>> REQUEST_ENTITLEMENT_LATCH = new AtomicReference<>(
			Optional.empty());

	/**
	 * Same scheme as the request latch, but for releases.
	 */
	private static final AtomicReference<Optional<CountDownLatch>> RELEASE_ENTITLEMENT_LATCH = new AtomicReference<>(
			Optional.empty());

	/**
	 * Parameters for writes made during cloud sync: an internal request source with an empty user
	 * name.
	 */
	private final ServiceParam paramInternal = new ServiceParam().userName("")
			.requestSource(RepositoryParam.RequestSourceType.INTERNAL);

	/**
	 * Registers this bean with the smart agent manager (order value 3) and with the evaluation
	 * license manager (order value 100), then loads the license cache.
	 */
	@Autowired
	public LicenseServiceDelegate(final ManagementEntityService managementEntityService,
			final ManagementEntityRepository managementEntityRepository, final LicenseRepository licenseRepository,
			final SmartAgentManager smartAgentManager, final EvalLicenseManager evalLicenseManager,
			final PlatformTransactionManager txManager,
			final NGFWCache cache, final EntitlementStateManager entitlementStateManager) {
		this.managementEntityRepository = managementEntityRepository;
		this.managementEntityService = managementEntityService;
		this.licenseRepository = licenseRepository;
		this.smartAgentManager = smartAgentManager;
		this.txManager = txManager;
		this.cache = cache;
		this.entitlementStateManager = entitlementStateManager;
		smartAgentManager.addListener(3, this);
		evalLicenseManager.addListener(100, this);
		this.init();
	}

	/**
	 * The supplied entityService is not called, because requestEntitlement persists the license
	 * itself through managementEntityRepository.create. Fails with VAL.noConnection if no
	 * SmartAgentConnection exists.
	 */
	@Override
	public License create(final @NotNull Class<License> entityClass, final @NotNull License object,
			final @NotNull ServiceParam serviceParam, final NgfwCallable<License> entityService)
			throws NGFWApplicationException {
		return requestEntitlement(object, getConnectionType(), serviceParam);
	}

	/**
	 * Persistence is left to the supplied callable; only the cache reload is added here.
	 */
	@Override
	public License update(final @NotNull Class<License> entityClass, final @NotNull License object,
			final @NotNull ServiceParam serviceParam, final NgfwCallable<License> entityService)
			throws NGFWApplicationException {
		entityService.call();
		/*
		 * For invalidation of all transient objects which holds stale
		 * License reference
		 */
		licenseRepository.loadCache();

		return object;
	}

	/**
	 * Loads the stored license first, so the returned object is the record as it was before
	 * removal.
	 */
	@Override
	public License delete(final @NotNull Class<License> entityClass, final @NotNull String uuid,
			final @NotNull ServiceParam serviceParam, final NgfwCallable<License> entityService)
			throws NGFWApplicationException {
		License license = managementEntityRepository.getObjectByUuid(License.class, uuid, serviceParam);
		releaseEntitlement(license, serviceParam);
		return license;
	}

	/**
	 * The lambda passed to create is ignored by create, which persists through the entitlement
	 * request path instead. The checked exception is unwrapped, because this listener method
	 * declares none.
	 */
	@Override
	public void onStartEvalMode(final ServiceParam serviceParam) {
		final License baseLicense = newCompliantLicense(LicenseType.BASE, numberOfLicensesPerType);
		try {
			create(License.class, baseLicense, serviceParam,
					() -> managementEntityRepository.create(License.class, baseLicense, serviceParam));
		} catch (NGFWApplicationException nfe) {
			throw nfe.getApplicationException();
		}

	}

	@Override
	public void onStopEvalMode(final ServiceParam serviceParam) {
		deleteAllLicensesFromDB(serviceParam);
	}

	@Override
	public void onEvalExpire(final ServiceParam serviceParam) {
		deleteAllLicensesFromDB(serviceParam);
	}

	/**
	 * Waiting on both latches first means the cached license map read next already includes any
	 * request or release that was still running.
	 */
	@Override
	public void preSync(final SmartAgentDelegate delegate) {
		await(REQUEST_ENTITLEMENT_LATCH);
		await(RELEASE_ENTITLEMENT_LATCH);

		LOGGER.info("Going to sync licenses in DB and licenses in cloud.");

		final Map<LicenseType, License> localLicenses = cache.getKey("license");
		final List<LicenseType> cloudLicenses = getEntitlements(delegate);

		try {
			syncLocalLicensesWithCloud(localLicenses, cloudLicenses, delegate);
		} catch (NGFWApplicationException nfe) {
			throw nfe.getApplicationException();
		}
	}

	@Override
	public void onSyncSuccess(final SmartAgentDelegate delegate,
			final SmartAgentSyncNotification successNotification) {
		updateLicensesOnAgentStateChange(delegate);
	}

	@Override
	public void onRegistrationSuccess(final SmartAgentDelegate smartAgentDelegate) {
		// With no connection yet, a BASE license is requested as REGISTER. When moving from
		// EVALUATION, every existing license is requested again under REGISTER. Failures in that
		// branch are only logged, and compliance is refreshed in either case.
		SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
		if (Objects.isNull(connection)) {
			createBaseLicense();
		} else if (ConnectionType.EVALUATION == connection.getConnectionType()) {
			// Requesting all the entitlements
			LOGGER.info("Moving from Evaluation to Registered Mode.");
			try {
				final ServiceParam serviceParam = new ServiceParam().userName("");
				Collection<License> licenses = managementEntityService.getAll(License.class, serviceParam)
						.getEntities();
				requestEntitlements(licenses, ConnectionType.REGISTER);
			} catch (NGFWApplicationException nfe) {
				LOGGER.error("SmartAgentConnection object was not updated, because ", nfe);
			}
		}
		updateLicensesOnAgentStateChange(smartAgentDelegate);
	}

	@Override
	public void onDeregistrationSuccess(final SmartAgentDelegate delegate) {
		LOGGER.info("Going to delete licenses upon Smart License deregistration.");

		// Also used on deregistration failure, so local licenses are cleared whatever the outcome.
		deleteAllLicensesFromDB(new RepositoryParam<>());
	}

	@Override
	public void onDeregistrationFail(final SmartAgentDelegate delegate, final String failureReason) {
		onDeregistrationSuccess(delegate);
	}

	@Override
	public void onReservationInstallSuccess(final SmartAgentDelegate delegate) {
		// Adds a BASE license only if the cache has none. The record is written straight to the
		// repository, with no entitlement request.
		License license = getLicenseByType(LicenseType.BASE);
		if (license == null) {
			final License baseLicense = newCompliantLicense(LicenseType.BASE, numberOfLicensesPerType);
			managementEntityRepository.create(License.class, baseLicense, new ServiceParam());
		}
	}

	@Override
	public void onReservationReleaseSuccess(final SmartAgentDelegate delegate) {
		deleteAllLicensesFromDB(new RepositoryParam<>());
	}

	@Override
	public void onEnable(final SmartAgentConnection smartAgentConnection, final SmartAgentDelegate delegate) {
		// Clears licenses when the connection is switched to UNIVERSAL_PLR but the stored status
		// is not UNIVERSAL_PLR yet.
		SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
		if (smartAgentConnection.getConnectionType() == ConnectionType.UNIVERSAL_PLR &&
				status.getRegistrationStatus() != RegistrationStatus.UNIVERSAL_PLR) {
			deleteAllLicensesFromDB(new ServiceParam());
		}
	}

	public void requestEntitlement(final License license, final RepositoryParam<?> repositoryParam)
			throws NGFWApplicationException {
		requestEntitlement(license, getConnectionType(), repositoryParam);
	}

	/**
	 * Reads the SmartAgentConnection singleton and throws VAL.noConnection when it is absent.
	 * Every public create or request path therefore needs a connection to exist.
	 */
	private ConnectionType getConnectionType() throws NGFWApplicationException {
		final SmartAgentConnection currentConnection = Entities.getSingleton(managementEntityRepository,
				SmartAgentConnection.class);

		if (Objects.isNull(currentConnection)) {
			throw new NGFWApplicationException(new ApplicationException("VAL.noConnection"));
		}
		return currentConnection.getConnectionType();
	}

	/**
	 * The steps run in order: publish a latch, delete the record, release from the cloud (REGISTER
	 * only), update entitlement state, reload the cache, then open the latch. preSync stays
	 * blocked until all of them finish.
	 */
	private void releaseEntitlement(final License license, final RepositoryParam<?> repositoryParam)
			throws NGFWApplicationException {

		LOGGER.info("Release Entitlement for " + license.getType().name());

		final CountDownLatch countDownLatch = new CountDownLatch(1);
		RELEASE_ENTITLEMENT_LATCH.getAndSet(Optional.of(countDownLatch));

		removeExistingLicenseFromDb(license, repositoryParam);
		releaseEntitlementIfIfRegistered(license);
		entitlementStateManager.releaseSuccessState(license);
		licenseRepository.loadCache();

		countDownAndReset(countDownLatch, RELEASE_ENTITLEMENT_LATCH);
	}

	private void removeExistingLicenseFromDb(final License license, final RepositoryParam<?> repositoryParam) {
		// Licenses built during sync have only a type and no uuid, so for them the database delete
		// is skipped and only the entitlement is released.
		if (Objects.nonNull(license.getUuid())) {
			managementEntityRepository.delete(License.class, license.getUuid(), repositoryParam);
		}
	}

	/**
	 * One RepositoryParam is shared by all the requests in the collection.
	 */
	private void requestEntitlements(final Collection<License> licenses, final ConnectionType connectionType) {
		RepositoryParam<?> repositoryParam = new RepositoryParam<>();
		licenses.forEach(license -> requestEntitlement(license, connectionType, repositoryParam));
	}

	/**
	 * Marks the license compliant before it is stored. The cloud request comes before the database
	 * create, so a failed cloud call leaves nothing persisted. Returns the instance given back by
	 * the repository, not the argument.
	 */
	private License requestEntitlement(License license, final ConnectionType connectionType,
			final RepositoryParam<?> repositoryParam) {
		LOGGER.info("Request Entitlement for : " + license.getType().name());

		final CountDownLatch countDownLatch = new CountDownLatch(1);
		REQUEST_ENTITLEMENT_LATCH.getAndSet(Optional.of(countDownLatch));

		license.setCompliant(true);
		requestLicenseFromCloudIfRegistered(license, connectionType);
		entitlementStateManager.requestSuccessState(license);
		license = managementEntityRepository.create(License.class, license, repositoryParam);
		licenseRepository.loadCache();

		countDownAndReset(countDownLatch, REQUEST_ENTITLEMENT_LATCH);
		return license;
	}

	/**
	 * Fetches the current delegate and runs the consumer on it. A failure is logged and rethrown
	 * as the wrapped ApplicationException.
	 */
	private void ensureSmartAgentDelegateExists(final NgfwConsumer<SmartAgentDelegate> consumer) {
		try {
			SmartAgentDelegate smartAgentDelegate = smartAgentManager.getCurrentSmartAgentDelegate();
			consumer.accept(smartAgentDelegate);
		} catch (final NGFWApplicationException e) {
			LOGGER.warn("SmartAgentDelegate is not initialized.", e);
			throw e.getApplicationException();
		}
	}

	/**
	 * loadCache runs inside a programmatic transaction. Any failure is rolled back and logged at
	 * debug level only, so construction still succeeds.
	 */
	private void init() {
		TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
		try {
			licenseRepository.loadCache();
			txManager.commit(txStatus);
		} catch (final Exception e) {
			LOGGER.debug("Exception was generated while loading the cache - {}", e.getMessage());
			txManager.rollback(txStatus);
		}
	}

	/**
	 * A null result is treated as an empty list. Each license is deleted and its entitlement state
	 * marked released, but no cloud release is made. The cache is reloaded once at the end.
	 */
	private void deleteAllLicensesFromDB(final RepositoryParam<?> repositoryParam) {
		Optional.ofNullable(managementEntityRepository.getAllObjects(License.class, repositoryParam))
			.orElse(Collections.emptyList())
			.forEach(license -> {
				managementEntityRepository.delete(License.class, license.getUuid(), repositoryParam);
				entitlementStateManager.releaseSuccessState(license);
			});
		LOGGER.info("Deleted all licenses in the DB, Cloud Configuration is being disabled");
		licenseRepository.loadCache();
	}

	private void syncLocalLicensesWithCloud(final Map<LicenseType, License> localLicenses,
			final List<LicenseType> cloudLicenses, final SmartAgentDelegate delegate)
			throws NGFWApplicationException {

		// Example: local {BASE, THREAT} and cloud [BASE, URL] lead to THREAT being requested and
		// URL released. Compliance is then checked for BASE and URL against the map as it was read
		// before the sync.
		final Set<LicenseType> licensesEnabledInCloud = new HashSet<>(cloudLicenses);

		LOGGER.info("The license type present in the local cache: {}", localLicenses.keySet());
		LOGGER.info("The license types enabled in the cloud: {}", licensesEnabledInCloud);

		final boolean areLicensesRequested = requestMissingEntitlements(localLicenses, licensesEnabledInCloud,
				paramInternal);
		final boolean areLicensesReleased = releaseUnusedEntitlements(localLicenses, licensesEnabledInCloud,
				paramInternal);
		if (areLicensesRequested || areLicensesReleased) {
			syncLicensesComplianceWithCloud(delegate, localLicenses, licensesEnabledInCloud);
		}
	}

	/**
	 * The license flag is updated only when it differs from the cloud flag, and the cache is
	 * reloaded even if nothing changed.
	 */
	private void syncLicensesComplianceWithCloud(final SmartAgentDelegate delegate,
			final Map<LicenseType, License> localLicenses, final Iterable<LicenseType> licensesFromAgent)
			throws NGFWApplicationException {

		LicenseType type;
		License license;
		for (final LicenseType entitlement : licensesFromAgent) {
			type = entitlement;
			license = localLicenses.get(type);
			if (Objects.nonNull(license)) {
				final Boolean isCompliantInCloud = handleEnforceMode(delegate.getEnforceMode(type));
				final Boolean isCompliantLocally = license.getCompliant();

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
			final Set<LicenseType> cloudLicenses, final ServiceParam param)
			throws NGFWApplicationException {

		// Types enabled in the cloud that have no local license. Sets.difference returns a live
		// view over both sets.
		final Set<LicenseType> licensesToRelease = Sets.difference(cloudLicenses, localLicenses.keySet());

		for (final LicenseType licenseType : licensesToRelease) {
			LOGGER.info("Releasing entitlement for license type: {}", licenseType);
			// A bare License with only its type set is enough to release the entitlement.
			License licenseToRemove = new License();
			licenseToRemove.setType(licenseType);
			releaseEntitlement(licenseToRemove, param);
		}
		return !licensesToRelease.isEmpty();
	}

	private boolean requestMissingEntitlements(final Map<LicenseType, License> localLicenses,
			final Set<LicenseType> cloudLicenses, final ServiceParam param)
			throws NGFWApplicationException {

		final Set<LicenseType> licensesToRequest = Sets.difference(localLicenses.keySet(), cloudLicenses);
		// Read once before the loop, so a missing connection throws even when nothing needs to be
		// requested.
		ConnectionType connection = getConnectionType();
		for (final LicenseType licenseType : licensesToRequest) {
			LOGGER.info("Requesting entitlement for license type: {}", licenseType);
			requestEntitlement(localLicenses.get(licenseType), connection, param);
		}

		return !licensesToRequest.isEmpty();
	}

	private void createBaseLicense() {
		LOGGER.info("Connection is null. This flow is invoked when user does a registration in ezsetup.");
		final License license = newCompliantLicense(LicenseType.BASE, 1);
		requestEntitlement(license, ConnectionType.REGISTER, new ServiceParam());
	}

	/**
	 * A license is examined only when its enforce mode is one of the delegate's reported
	 * entitlement enforce modes. Licenses missing from the cache are skipped. Changes go through
	 * managementEntityService, unlike the sync path, which writes to the repository directly.
	 */
	private void updateLicensesOnAgentStateChange(final SmartAgentDelegate smartAgentDelegate) {
		try {
			for (final LicenseType licenseType : smartAgentDelegate.getEntitlements()) {
				LOGGER.info("Enforce mode of {}: {}", licenseType, smartAgentDelegate.getEnforceMode(licenseType));
				LOGGER.info("SmartAgentDelegate enforce modes: {}", smartAgentDelegate.getEntitlementEnforceModes());
				if (smartAgentDelegate.getEntitlementEnforceModes()
					.contains(smartAgentDelegate.getEnforceMode(licenseType))) {
					final License license = getLicenseByType(licenseType);

					if (license == null) {
						LOGGER.debug("License could have been deleted by a subsequent delete request: {}", licenseType);
						continue;
					}

					final boolean isCompliantInCloud = smartAgentDelegate.isInCompliance(licenseType);
					if (license.getCompliant() != isCompliantInCloud) {
						license.setCompliant(isCompliantInCloud);
						LOGGER.info("Updating compliance for license '{}' to '{}' after agent state change.",
								licenseType, isCompliantInCloud);
						managementEntityService.update(License.class, license, new ServiceParam());
					}
				}
			}
		} catch (NGFWApplicationException nfe) {
			throw nfe.getApplicationException();
		}
	}

	/**
	 * Looks the type up in the cached "license" map; returns null when that type has no license.
	 */
	private License getLicenseByType(final LicenseType licenseType) {
		Map<LicenseType, License> licenses = cache.getKey("license");
		License license = licenses.get(licenseType);
		return license;
	}

	/**
	 * Only InCompliance and NotApplicable count as compliant; every other mode, including null,
	 * gives false.
	 */
	private static Boolean handleEnforceMode(final Entitlement.EntitlementEnforceMode enforceMode) {
		LOGGER.info("Evaluating whether a license with entitlement enforce mode {} is compliant.", enforceMode);
		return enforceMode == Entitlement.EntitlementEnforceMode.InCompliance ||
				enforceMode == Entitlement.EntitlementEnforceMode.NotApplicable;
	}

	private static List<LicenseType> getEntitlements(final SmartAgentDelegate delegate) {
		try {
			return delegate.getEntitlements();
		} catch (final NGFWApplicationException e) {
			LOGGER.warn("Failed to obtain entitlements for Smart License", e);
			throw e.getApplicationException();
		}
	}

	private static License newCompliantLicense(final LicenseType licenseType,
			final Integer numberOfLicensesPerType) {
		final License license = new License();
		license.setType(licenseType);
		license.setCount(numberOfLicensesPerType);
		license.setCompliant(true);
		return license;
	}

	/**
	 * Cloud release of one unit happens only under REGISTER; in any other mode the release stays
	 * local.
	 */
	private void releaseEntitlementIfIfRegistered(final License license) throws NGFWApplicationException {
		if (getConnectionType() == ConnectionType.REGISTER) {
			ensureSmartAgentDelegateExists(smartAgentDelegate -> smartAgentDelegate
					.releaseEntitlement(license.getType(), 1));
		}
	}

	/**
	 * Cloud request of one unit happens only under REGISTER, and only when the stored status has a
	 * virtual account; otherwise the license is stored locally only.
	 */
	private void requestLicenseFromCloudIfRegistered(final License license,
			final ConnectionType connectionType) {
		if (connectionType == ConnectionType.REGISTER) {
			SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
			if (Objects.nonNull(status) && Objects.nonNull(status.getVirtualAccount())) {
				ensureSmartAgentDelegateExists(smartAgentDelegate ->
						smartAgentDelegate.requestEntitlement(license.getType(), 1));
			} else {
				LOGGER.info("Smart agent status is null. So skipping request entitlement.");
			}
		}
	}

	/**
	 * Returns at once when no latch is set. An interruption is logged, and the caller carries on
	 * without waiting further.
	 */
	private static void await(final AtomicReference<Optional<CountDownLatch>> countDownLatch) {
		final Optional<CountDownLatch> latch = countDownLatch.get();
		if (latch.isPresent()) {
			try {
				latch.get().await();
			} catch (final InterruptedException e) {
				LOGGER.error("The latch await method was interrupted, because: {}", e.getMessage());
			}
		}
	}

	/**
	 * Counts the latch down first so that waiters wake up, then clears the reference so that later
	 * syncs do not wait.
	 */
	private static void countDownAndReset(final CountDownLatch countDownLatch,
			final AtomicReference<Optional<CountDownLatch>> latch) {
		countDownLatch.countDown();
		latch.set(Optional.empty());
	}
}
