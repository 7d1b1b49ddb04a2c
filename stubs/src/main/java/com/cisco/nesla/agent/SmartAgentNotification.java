// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

public class SmartAgentNotification {

    public enum NotificationType {
        NotifyReady,
        NotifyEnabled,
        NotifyDisabled,
        NotifyRegisterSuccess,
        NotifyRegisterFailed,
        NotifyDeRegisterSuccess,
        NotifyDeRegisterFailed,
        NotifyAuthRenewSuccess,
        NotifyAuthRenewFailure,
        NotifyIdCertRenewSuccess,
        NotifyIdCertRenewFail,
        NotifyIdCertExpired,
        NotifyCommFailure,
        NotifyExportControlled,
        NotifyReservationInProgress,
        NotifyReservationInstalled,
        NotifyReservationAuthFailed,
        NotifyReservationCanceled,
        NotifyReservationReturned
    }

    private NotificationType notificationType;

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + notificationType + "]";
    }
}
