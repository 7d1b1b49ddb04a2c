/*
 * Maps connector error codes to the message keys that describe each failure, grouped by operation:
 * registration, enrollment, refresh, unregistration, messaging and re-registration. A code string
 * is first turned into a ConnectorErrorCode with fromString, which matches case-insensitively, and
 * the result is then looked up in the map built here. For example, "ce2001" resolves to CE2001 and
 * then to "GENERAL.cloudRegistrationFailedDueToInvalidToken". UNKNOWN has no entry, so an
 * unmatched string ends in a null lookup.
 */
package com.cisco.ngfw.onbox.external.sse.error;

import static com.cisco.ngfw.onbox.external.sse.error.ConnectorErrorCode.*;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Static helper only: the private constructor below prevents instances.
 */
public final class ConnectorErrors {

    private ConnectorErrors() {/*Empty*/}

    /**
     * Builds a new immutable map on every call, so callers that look codes up often may want to
     * keep the result rather than rebuild it each time.
     */
    public static Map<ConnectorErrorCode, String> buildConnectorErrorsByCode() {
        // Guava's builder throws IllegalArgumentException at build() if a code is put twice, so
        // each code must appear only once; iteration follows the insertion order below.
        return ImmutableMap.<ConnectorErrorCode, String>builder()
                // Cloud Registration
                .put(CE2000, "GENERAL.cloudRegistrationConnectorInternalError")
                .put(CE2001, "GENERAL.cloudRegistrationFailedDueToInvalidToken")
                .put(CE2002, "GENERAL.cloudRegistrationConnectionFailed")
                .put(CE2003, "GENERAL.cloudRegistrationInternalError")
                .put(CE2004, "GENERAL.cloudRegistrationDroppedConnection")
                .put(CE2005, "GENERAL.cloudRegistrationConnectionUnauthorized")
                .put(CE2006, "GENERAL.cloudRegistrationConnectionForbidden")
                .put(CE2007, "GENERAL.cloudRegistrationFailedResolveFqdn")
                // Cloud Enrollment
                .put(CE2100, "GENERAL.cloudEnrollmentConnectorInternalError")
                .put(CE2102, "GENERAL.cloudEnrollmentConnectionFailed")
                .put(CE2103, "GENERAL.cloudEnrollmentInternalError")
                .put(CE2104, "GENERAL.cloudEnrollmentDroppedConnection")
                .put(CE2105, "GENERAL.cloudEnrollmentConnectionUnauthorized")
                .put(CE2106, "GENERAL.cloudEnrollmentConnectionForbidden")
                .put(CE2107, "GENERAL.cloudEnrollmentConnectionFqdn")
                // Cloud Refresh
                .put(CE2200, "GENERAL.cloudRegistrationRefreshConnectorInternalError")
                .put(CE2202, "GENERAL.cloudRegistrationRefreshConnectionFailed")
                .put(CE2203, "GENERAL.cloudRegistrationRefreshInternalError")
                .put(CE2204, "GENERAL.cloudRegistrationRefreshDroppedConnection")
                .put(CE2205, "GENERAL.cloudRegistrationRefreshConnectionUnauthorized")
                .put(CE2206, "GENERAL.cloudRegistrationRefreshConnectionForbidden")
                .put(CE2207, "GENERAL.cloudRegistrationRefreshFailedResolveFqdn")
                // Cloud unregistration
                .put(CE2300, "GENERAL.cloudUnregistrationConnectorInternalError")
                .put(CE2302, "GENERAL.cloudUnregistrationConnectionFailed")
                .put(CE2303, "GENERAL.cloudUnregistrationInternalError")
                .put(CE2304, "GENERAL.cloudUnregistrationDroppedConnection")
                .put(CE2305, "GENERAL.cloudUnregistrationConnectionUnauthorized")
                .put(CE2306, "GENERAL.cloudUnregistrationConnectionForbidden")
                .put(CE2307, "GENERAL.cloudUnregistrationFailedResolveFqdn")
                // Cloud status messaging
                .put(CE2402, "GENERAL.cloudServicesMessagingConnectionFailed")
                // Cloud services Re-Registration
                .put(CE3100, "GENERAL.cloudServicesReRegistrationParseFailed")
                .put(CE3200, "GENERAL.cloudServicesReRegistrationDeactivateFailed")
                .put(CE3300, "GENERAL.cloudServicesReRegistrationActivateFailed")
                .build();
    }

}
