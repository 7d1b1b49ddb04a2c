/*
 * Operations on the cloud connector: enrolling in a CloudRegion with a registration token or a
 * smart license key, unenrolling, switching a given CloudService type on or off, sending an
 * SseMessage, and refreshing device configuration. It also reads enrollment, re-registration,
 * portal URL, region domain and tenancy details. Failures surface as SseConnectorException, except
 * for forceDeleteContext, which declares NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.sse.TenantState;

import java.util.Optional;

public interface SseConnector {
    CloudEnrollmentStatus enroll(CloudRegion cloudRegion, String registrationToken) throws SseConnectorException;

    CloudEnrollmentStatus enrollWithSmartLicenseKey(CloudRegion cloudRegion, String smartLicenseKey) throws SseConnectorException;

    void unenroll() throws SseConnectorException;

    void toggleService(Class<? extends CloudService> cloudService, boolean enable) throws SseConnectorException;

    void sendMessage(SseMessage message) throws SseConnectorException;

    void refreshDeviceConfiguration() throws SseConnectorException;

    CloudEnrollmentState getEnrollmentState() throws SseConnectorException;

    Optional<CloudReRegistrationState> getReRegistrationState() throws SseConnectorException;

    void forceDeleteContext() throws NGFWApplicationException;

    Optional<String> getPortalUrl() throws SseConnectorException;

    Optional<String> getCloudRegionDomain() throws SseConnectorException;

    Optional<TenantState> getTenancy() throws SseConnectorException;
}
