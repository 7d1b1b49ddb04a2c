/*
 * Names enrollment states, each tied to its textual form; fromString parses that text and toString
 * writes it back, so the two round-trip.
 */
package com.cisco.ngfw.onbox.external.sse;

import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CloudEnrollmentStatus {
    INIT("INIT"),
    REGISTERING("REGISTERING"),
    REGISTERED("REGISTERED"),
    ENROLLED("ENROLLED"),
    UNREGISTERING("UNREGISTERING"),
    UNREGISTERED("UNREGISTERED"),
    FAILED("FAILED"),
    NOT_FOUND("NOT FOUND"),
    NOT_ENROLLED("NOT ENROLLED"),
    UNKNOWN("UNKNOWN");

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final String representation;

    private CloudEnrollmentStatus(final String representation) {
        this.representation = representation;
    }

    /**
     * Exact match ignoring case: "not enrolled" gives NOT_ENROLLED, but "NOT_ENROLLED" with an
     * underscore matches nothing. Such text is logged as a warning and UNKNOWN is returned, and a
     * null input ends there too.
     */
    public static CloudEnrollmentStatus fromString(final String representation) {
        Optional<CloudEnrollmentStatus> matchingStatus = Stream.of(CloudEnrollmentStatus.values())
                .filter(status -> status.representation.equalsIgnoreCase(representation))
                .findAny();

        if(matchingStatus.isPresent()) {
            return matchingStatus.get();
        }

        LOGGER.warn("Unknown status was encountered: {}", representation);
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return representation;
    }
}
