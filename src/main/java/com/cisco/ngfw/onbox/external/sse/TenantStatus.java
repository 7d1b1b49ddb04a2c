/*
 * Tenancy kinds, each paired with display text that toString returns.
 */
package com.cisco.ngfw.onbox.external.sse;

import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum TenantStatus {
    CDO("Cisco Defense Orchestrator"),
    VA("Virtual Account"),
    AMP("Cisco Security Account"),
    SXSO("Cisco SecureX Account"),
    TG("Thread Grid"),
    LTP("Parked"),
    NOT_FOUND("Not Found"),
    NOT_ENROLLED("Not Enrolled");

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final String tenancy;

    TenantStatus(String tenancy) {
        this.tenancy = tenancy;
    }

    /**
     * Matches either the constant name or the display text, ignoring case, and returns the display
     * text: both "ltp" and "parked" give "Parked". Unknown values, including null, are logged and
     * yield null.
     */
    public static String getMatchingTenancyStatus(String tenancyValue) {
        Optional<TenantStatus> matchingStatus = Stream.of(values())
                .filter(status -> status.name().equalsIgnoreCase(tenancyValue) ||
                        status.tenancy.equalsIgnoreCase(tenancyValue)).findAny();
        if (matchingStatus.isPresent()) {
            return matchingStatus.get().toString();
        } else {
            LOGGER.info("Unrecognized tenancy status was received from connector: {}", tenancyValue);
        }
        return null;
    }

    @Override
    public String toString() {
        return tenancy;
    }
}
