/*
 * Immutable snapshot of one connector context: its id, enrollment status, description and an
 * optional re-registration state. fromStatusInfo builds it from the connector's list of status
 * entries, pairing the registration and re-registration entries when there are several. notFound
 * produces the entry used for a missing context. The is* checks and toEnrollmentState let callers
 * act on it without comparing enum values themselves.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.external.sse.ConnectorModels.ContextModels.StatusInfo;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

final class SseContextStatus {
    private static final String NOT_FOUND_DESCRIPTION = "Context not found";
    private static final String REGISTRATION_STATUS_INFO_TYPE = "registration";
    private static final String RE_REGISTRATION_STATUS_INFO_TYPE = "re-registration";
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final String id;
    private final CloudEnrollmentStatus status;
    private final Optional<CloudReRegistrationState> reRegistration;
    private final String description;

    public SseContextStatus(String id, CloudEnrollmentStatus status, String description) {
        this(id, status, description, Optional.empty());
    }

    public SseContextStatus(String id, CloudEnrollmentStatus status, String description,
                            Optional<CloudReRegistrationState> reRegistrationStatus) {
        // id, status and description must be non-null, otherwise NullPointerException is thrown;
        // the re-registration Optional is stored unchecked.
        this.id = checkNotNull(id);
        this.status = checkNotNull(status);
        this.description = checkNotNull(description);
        this.reRegistration = reRegistrationStatus;
    }

    public static SseContextStatus fromStatusInfo(String id, List<StatusInfo> statusInfo) {
        // With two or more entries, both typed entries are looked up. Any exception along the way,
        // such as a missing type, a null field or an unrecognized status, is logged, and the code
        // drops to the single-entry path below.
        if (statusInfo.size() > 1) {
            try {
                // For entries ordered [re-registration, registration], the lookups give indexes 1
                // and 0. If no registration entry exists, the fallback below uses the first entry,
                // here the re-registration one, as the enrollment status.
                StatusInfo registrationStatusInfo = statusInfo.get(getStatusTypeIndex(statusInfo, REGISTRATION_STATUS_INFO_TYPE));
                StatusInfo reRegistrationStatusInfo = statusInfo.get(getStatusTypeIndex(statusInfo, RE_REGISTRATION_STATUS_INFO_TYPE));
                CloudEnrollmentStatus registrationStatus = CloudEnrollmentStatus
                        .fromString(registrationStatusInfo.getStatus().toUpperCase());
                CloudReRegistrationState reRegistrationState = new CloudReRegistrationState(
                        CloudReRegistrationStatus.fromString(reRegistrationStatusInfo.getStatus()),
                        reRegistrationStatusInfo.getDescription());

                return new SseContextStatus(id, registrationStatus, registrationStatusInfo.getDescription(),
                        Optional.of(reRegistrationState));
            } catch (Exception exception) {
                LOGGER.error("Unable to map multiple StatusInfo objects: ", exception);
            }
        }
        // On the single-entry and fallback path, only the first entry is used, whatever its type;
        // an empty list makes get(0) throw IndexOutOfBoundsException.
        CloudEnrollmentStatus status = CloudEnrollmentStatus.fromString(statusInfo.get(0).getStatus().toUpperCase());
        return new SseContextStatus(id, status, statusInfo.get(0).getDescription());
    }

    private static int getStatusTypeIndex(List<StatusInfo> statusInfo, String type) throws Exception {
        int numOfStatuses = statusInfo.size();
        // Returns the first index whose type matches exactly, case-sensitive. A null type throws
        // NullPointerException, which fromStatusInfo also catches.
        for (int statusIndex = 0; statusIndex < numOfStatuses; statusIndex ++) {
            if (statusInfo.get(statusIndex).getType().equals(type)) {
                return statusIndex;
            }
        }
        throw new Exception(String.format("Status Info Type %s not found", type));
    }

    public static SseContextStatus notFound(String id) {
        return new SseContextStatus(id, CloudEnrollmentStatus.NOT_FOUND, NOT_FOUND_DESCRIPTION);
    }

    public boolean isNotFound() {
        return status.equals(CloudEnrollmentStatus.NOT_FOUND);
    }

    public boolean isEnrolled() {
        return status.equals(CloudEnrollmentStatus.ENROLLED);
    }

    public boolean isFailed() {
        return status.equals(CloudEnrollmentStatus.FAILED);
    }

    public String getId() {
        return id;
    }

    public CloudEnrollmentStatus getStatus() {
        return status;
    }

    public Optional<CloudReRegistrationState> getReRegistrationState() {
        return reRegistration;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The id and the re-registration state are dropped here.
     */
    public CloudEnrollmentState toEnrollmentState() {
        return new CloudEnrollmentState(status, description);
    }
}
