/*
 * Names re-registration outcomes with their mixed-case textual forms, parsed by fromString and
 * written back by toString.
 */
package com.cisco.ngfw.onbox.external.sse;

import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CloudReRegistrationStatus {
    SUCCESS("Success"),
    REGISTERING("Registering"),
    UNREGISTERING("Unregistering"),
    FAILED("Failed"),
    UNKNOWN("UNKNOWN");

    /**
     * Shares the cloudServicesLogger name with CloudEnrollmentStatus and CloudReRegistrationState.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final String representation;

    private CloudReRegistrationStatus(final String representation) {
        this.representation = representation;
    }

    /**
     * Compares ignoring case, so "SUCCESS" and "success" both give SUCCESS, whose toString is
     * "Success". Text that matches no form, null included, is logged as a warning and yields
     * UNKNOWN.
     */
    public static CloudReRegistrationStatus fromString(final String representation) {
        Optional<CloudReRegistrationStatus> matchingStatus = Stream.of(CloudReRegistrationStatus.values())
                .filter(status -> status.representation.equalsIgnoreCase(representation))
                .findAny();

        if(matchingStatus.isPresent()) {
            return matchingStatus.get();
        }

        LOGGER.warn("Unknown Re-Registration status was encountered: {}", representation);
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return representation;
    }
}
