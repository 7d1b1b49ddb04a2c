/*
 * Maps each SDK notification type one to one onto a constant of this enum, so code in the adapters
 * package can turn a notification the agent emits into one of these constants.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.SmartAgentNotification.NotificationType;

import java.util.stream.Stream;

/**
 * Maps the notification type used by SDK to an enumerated type
 */
public enum SmartAgentSyncNotification {

    ID_CERT_EXPIRED (NotificationType.NotifyIdCertExpired),

    ID_CERT_RENEW_FAIL (NotificationType.NotifyIdCertRenewFail),

    AUTH_RENEW_FAIL (NotificationType.NotifyAuthRenewFailure),

    ID_CERT_RENEW_SUCCESS (NotificationType.NotifyIdCertRenewSuccess),

    AUTH_RENEW_SUCCESS (NotificationType.NotifyAuthRenewSuccess),

    COMMUNICATION_FAILURE (NotificationType.NotifyCommFailure)
    ;

    private final NotificationType notificationType;

    SmartAgentSyncNotification(final NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * Scans the constants in declaration order and returns the first one holding the same SDK type
     * instance; a type with no constant here ends in a RuntimeException that names it.
     */
    static SmartAgentSyncNotification fromValue(final NotificationType notificationType) {
        return Stream.of(SmartAgentSyncNotification.values())
                .filter(s -> s.notificationType == notificationType)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No mapping defined for the requested Notification type of name " + notificationType.name()));
    }
}
