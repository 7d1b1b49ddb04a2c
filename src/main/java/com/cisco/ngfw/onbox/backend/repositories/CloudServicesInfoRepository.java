/*
 * Builds a fresh read-only CloudServicesInfo on each getEntity call. It combines the stored
 * CloudEnrollment singleton, a cloud region lookup, SSE connector data and tenant state, part of
 * which is cached in NGFWCache. The connector is queried only while the SSE connector process
 * runs. Otherwise status comes from the stored enrollment alone, tenancy is NOT_FOUND and no
 * portal URL is set. On some hardware profiles, reading the region also rewrites the stored
 * enrollment's region from the connector's domain. Connector errors are logged and rethrown as
 * ApplicationException, and createEntity always throws.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.external.sse.CloudEnrollmentState;
import com.cisco.ngfw.onbox.external.sse.CloudEnrollmentStatus;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.external.sse.SseConnectorProcess;
import com.cisco.ngfw.onbox.external.sse.TenantStatus;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.CloudServicesInfo;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.sse.TenantState;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository indicating the cloud services info.
 *
 * @see CloudServicesInfo
 *
 */
@Component
public class CloudServicesInfoRepository extends OperationalEntityRepository<CloudServicesInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Description used only by enrolledState, the status reported from the stored enrollment when
     * the connector is not running.
     */
    private static final String SSE_ENROLLED_DESCRIPTION = "Device has been enrolled";

    private final CloudRegionRepository cloudRegionRepository;
    private final SseConnector sseConnector;
    private final SseConnectorProcess sseProcess;
    private final ManagementEntityRepository managementEntityRepository;
    /**
     * Holds the "isLtpFirstbootFlow" flag and the "tenantStateObj" tenant state across calls.
     */
    private final NGFWCache ngfwCache;

    @Autowired
    public CloudServicesInfoRepository(
            CloudRegionRepository cloudRegionRepository,
            SseConnector sseConnector,
            SseConnectorProcess sseProcess,
            ManagementEntityRepository managementEntityRepository,
            NGFWCache cache) {

        this.cloudRegionRepository = cloudRegionRepository;
        this.sseConnector = sseConnector;
        this.sseProcess = sseProcess;
        this.managementEntityRepository = managementEntityRepository;
        this.ngfwCache = cache;
    }

    @Override
    public CloudServicesInfo getEntity(String uuid, RepositoryParam<?> param) {
        // uuid and param are ignored; the info is recomposed on every call.
        try {
            return composeCloudServicesInfo();
        } catch (ApplicationException e) {
            logFailedToFetchDataFromConnector(e);
            throw e;
        } catch (SseConnectorException e) {
            logFailedToFetchDataFromConnector(e);
            throw e.getApplicationException();
        }
    }

    @Override
    public CloudServicesInfo createEntity(Class<CloudServicesInfo> entityClass, CloudServicesInfo newObject,
                                          RepositoryParam param) {

        throw new ApplicationException(new MessageData("VAL.cloudServiceInfoUnsupportedMethod"));
    }

    public boolean isEnrolled() {
        try {
            Optional<CloudEnrollment> enrollment = cloudEnrollment();

            CloudEnrollmentState enrollmentState = sseEnrollment(enrollment.orElse(null));

            // Also counts a not-found connector state as enrolled. When the stored enrollment is
            // absent and the connector reports not-found, connectorEnrollmentState has already
            // replaced that with NOT_ENROLLED.
            return enrollmentState.isEnrolled() || enrollmentState.isNotFound();
        } catch (SseConnectorException e) {
            throw e.getApplicationException();
        }
    }

    private void updateEnrollmentRegion(CloudEnrollment enrollment) {
        try {
            // Runs only with a stored enrollment and while the first-boot flag is unset or TRUE;
            // once set to false the region is no longer rewritten.
            if (enrollment != null && (ngfwCache.getKey("isLtpFirstbootFlow") == null
                    || ngfwCache.getKey("isLtpFirstbootFlow") == Boolean.TRUE)) {
                String sseDomainFqdn = sseConnector.getCloudRegionDomain().orElse(null);
                // No connector domain means the stored region is left unchanged.
                if (sseDomainFqdn != null) {
                    Optional<CloudRegion> cloudRegionFromSseDomain =
                            cloudRegionRepository.getCloudRegionWithDomain(sseDomainFqdn);
                    if (cloudRegionFromSseDomain.isPresent()) {
                        // The stored region becomes the name of the region whose domain equals the
                        // connector domain, then is persisted.
                        enrollment.setRegion(cloudRegionFromSseDomain.get().getRegion());
                        LOGGER.info("SSE Cloud Region {} and Domain {}", enrollment.getRegion(),
                                sseDomainFqdn);
                        managementEntityRepository.update(CloudEnrollment.class, enrollment,
                                new RepositoryParam());
                        boolean isDeviceClaimed =
                                sseConnector.getTenancy().map(TenantState::isDeviceClaimedByTenant)
                                        .orElse(false);
                        // Once a tenant has claimed the device, the flag is cleared so later reads
                        // stop overwriting the region.
                        if (isDeviceClaimed) {
                            ngfwCache.setKey("isLtpFirstbootFlow", false);
                        }
                    }
                }
            }
        } catch (SseConnectorException e) {
            // The error is not propagated; the caller goes on with whatever region the enrollment
            // holds.
            LOGGER.error("Unable to fetch connector information");
        }
    }

    private CloudServicesInfo composeCloudServicesInfo() throws SseConnectorException {
        Optional<CloudEnrollment> enrollment = cloudEnrollment();

        Optional<CloudEnrollment.AccountType> accountType = enrollment.map(CloudEnrollment::getAccountType);

        // Runs before sseEnrollment, so a region rewrite by updateEnrollmentRegion is reflected in
        // the returned region.
        Optional<CloudRegion> cloudRegion = enrollment.flatMap(this::cloudRegionFrom);

        CloudEnrollmentState sseEnrollment = sseEnrollment(enrollment.orElse(null));

        Optional<String> ssePortalUrl = ssePortalUrl();

        CloudServicesInfo info = new CloudServicesInfo();

        accountType.ifPresent(info::setAccountType);
        cloudRegion.ifPresent(info::setCloudRegion);
        ssePortalUrl.ifPresent(info::setServicesPortalURL);

        // Status must be set before setTenancyValues and applyTenancyFields, which both read
        // info.getStatus().
        info.setStatus(sseEnrollment.status().toString());
        info.setStatusDescription(sseEnrollment.description());

        setTenancyValues(info);

        return info;
    }

    private void applyTenancyFields(TenantState tenantState, CloudServicesInfo info) {
        // A null tenancy status becomes NOT_FOUND. NOT_FOUND while the info status is NOT_ENROLLED
        // becomes NOT_ENROLLED, with null tenant name and device tenant list.
        if (tenantState.getTenancyStatus() == null) {
            tenantState = new TenantState(TenantStatus.NOT_FOUND.toString(), null, null);
        } else if (tenantState.getTenancyStatus().equals(TenantStatus.NOT_FOUND.toString()) &&
                info.getStatus().equals(CloudEnrollmentStatus.NOT_ENROLLED.toString())) {
            tenantState = new TenantState(TenantStatus.NOT_ENROLLED.toString(), null, null);
        }
        info.setRegisteredTenantName(tenantState.getTenantName());
        info.setRegisteredTenantStatus(tenantState.getTenancyStatus());
        info.setOtherDeviceTenants(tenantState.getDeviceTenantList());
    }

    private void setTenancyValues(CloudServicesInfo info) throws SseConnectorException {
        TenantState tenantStateObjFromCache = (TenantState) ngfwCache.getKey("tenantStateObj");
        TenantState tenantState;
        // The cached tenant state is used only when the info status is ENROLLED and the cached
        // status is non-null; any other case asks the connector and refreshes the cache.
        if (info.getStatus().equals(CloudEnrollmentStatus.ENROLLED.toString()) && null != tenantStateObjFromCache &&
                (tenantStateObjFromCache.getTenancyStatus() != null)) {
            LOGGER.info("Cached Tenancy value found, " +
                            "using values from the cache: tenantName: {}, tenantStatus: {}",
                    tenantStateObjFromCache.getTenantName(), tenantStateObjFromCache.getTenancyStatus());
            tenantState = tenantStateObjFromCache;
        } else {
            LOGGER.info("Tenancy value not found in the cache, " +
                    "retrieve Tenancy State from Cloud");
            // An empty tenancy answer is treated as NOT_FOUND.
            tenantState = getSseTenantState().orElse(new TenantState(TenantStatus.NOT_FOUND.toString(), null, null));
            cacheTenancyValues(tenantState);
        }
        applyTenancyFields(tenantState, info);
    }


    private void cacheTenancyValues(TenantState tenantState) {
        // Removing first drops a stale entry even when the new state is not cacheable.
        ngfwCache.removeKey("tenantStateObj");
        if (isValidClaimedTenant(tenantState.getTenancyStatus())) {
            ngfwCache.setKey("tenantStateObj", tenantState);
        }
    }

    private boolean isValidClaimedTenant(String tenantStatus) {
        // Null, LTP, NOT_ENROLLED and NOT_FOUND are never cached, so such states are fetched again
        // on the next read.
        return null != tenantStatus &&
                !tenantStatus.equals(TenantStatus.LTP.toString()) &&
                !tenantStatus.equals(TenantStatus.NOT_ENROLLED.toString()) &&
                !tenantStatus.equals(TenantStatus.NOT_FOUND.toString());
    }

    private Optional<TenantState> getSseTenantState() throws SseConnectorException {
        if (!shouldFetchFromConnector()) {
            // Without a running connector, tenancy is reported as NOT_FOUND instead of querying
            // it.
            return Optional.of(new TenantState(TenantStatus.NOT_FOUND.toString(), null, null));
        }

        return sseConnector.getTenancy();
    }

    private CloudEnrollmentState sseEnrollment(@Nullable CloudEnrollment enrollment) throws SseConnectorException {
        final CloudEnrollmentState enrollmentState;

        // A running connector is the source of truth; otherwise only the presence of a stored
        // enrollment counts.
        if (shouldFetchFromConnector()) {
            enrollmentState = connectorEnrollmentState(enrollment);
        } else {
            enrollmentState = storedEnrollmentState(enrollment);
        }

        LOGGER.info("Composed enrollment status: '{}'", enrollmentState.status());

        return enrollmentState;
    }

    private CloudEnrollmentState connectorEnrollmentState(@Nullable CloudEnrollment enrollment)
            throws SseConnectorException {
        boolean isCloudEnrollmentAbsent = Objects.isNull(enrollment);

        CloudEnrollmentState sseEnrollmentState = sseConnector.getEnrollmentState();

        if (isCloudEnrollmentAbsent) {
            LOGGER.warn("'{}' entity absent in the database, while SSE Connector is running with status '{}'",
                        CloudEnrollment.class.getSimpleName(), sseEnrollmentState.status());
        }

        // Only the combination "no stored enrollment" and "connector reports not-found" is
        // rewritten to NOT_ENROLLED. Any other connector state is returned as is, even without a
        // stored enrollment.
        CloudEnrollmentState enrollmentState = (isCloudEnrollmentAbsent && sseEnrollmentState.isNotFound())
                                               ? notEnrolledState()
                                               : sseEnrollmentState;

        return enrollmentState;
    }

    private static CloudEnrollmentState storedEnrollmentState(@Nullable CloudEnrollment cloudEnrollment) {

        // Presence of the stored entity alone decides: present gives ENROLLED, absent gives
        // NOT_ENROLLED.
        CloudEnrollmentState enrollmentState = Objects.nonNull(cloudEnrollment)
                                               ? enrolledState()
                                               : notEnrolledState();

        return enrollmentState;
    }

    private Optional<String> ssePortalUrl() throws SseConnectorException {
        if (!shouldFetchFromConnector()) {
            // No portal URL is set on the info when the connector is not running.
            return Optional.empty();
        }

        return sseConnector.getPortalUrl();
    }

    private boolean shouldFetchFromConnector() {
        return sseProcess.isRunning();
    }

    private Optional<CloudRegion> cloudRegionFrom(CloudEnrollment enrollment) {
        // May update and persist the stored region before it is read on the next line.
        if (isAutoEnrollmentSupported()) {
            updateEnrollmentRegion(enrollment);
        }

        String regionName = enrollment.getRegion();
        return cloudRegionRepository.getCloudRegionWithName(regionName);
    }

    private boolean isAutoEnrollmentSupported() {
        // Reads the system property on each call and expects it to be set, since contains is
        // called on the value directly.
        String hwProfile = (String) System.getProperties().get("application.hwprofile");
        return hwProfile.contains("ssp-platform")
                || hwProfile.contains("westminster-desktop-platform");
    }

    private Optional<CloudEnrollment> cloudEnrollment() {
        // A missing singleton becomes an empty Optional, which callers turn into null or skip.
        return Optional.ofNullable(Entities.getSingleton(managementEntityRepository, CloudEnrollment.class));
    }


    private static void logFailedToFetchDataFromConnector(Exception e) {
        LOGGER.error("Failed to fetch data from SseConnector.", e);
    }

    private static CloudEnrollmentState enrolledState() {
        return new CloudEnrollmentState(CloudEnrollmentStatus.ENROLLED, SSE_ENROLLED_DESCRIPTION);
    }

    private static CloudEnrollmentState notEnrolledState() {
        // Empty description, used both for the stored fallback and for the not-found rewrite.
        return new CloudEnrollmentState(CloudEnrollmentStatus.NOT_ENROLLED, "");
    }
}
