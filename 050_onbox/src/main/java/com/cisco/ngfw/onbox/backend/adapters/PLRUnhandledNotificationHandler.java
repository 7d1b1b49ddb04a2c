/*
 * Routes agent notifications about license reservations to the listeners in the given list that
 * implement PLRSmartAgentLifecycleListener, calling one callback per notification type with the
 * same delegate. Listeners of other types and notification types without a case are skipped
 * without any call.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.GlobalNotification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLRUnhandledNotificationHandler implements UnhandledNotificationHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Override
    public void handle(final GlobalNotification gn, final List<SmartAgentLifecycleListener> listeners,
            final SmartAgentDelegate sad) {
        LOGGER.info("In handle method for PLRUhandledNotificationHandler");
        listeners.forEach(l -> {
            if (l instanceof PLRSmartAgentLifecycleListener) {
                LOGGER.info("Handling listener {} for Notification: {}",
                        l.getClass(), gn.getNotificationType());
                PLRSmartAgentLifecycleListener listener = (PLRSmartAgentLifecycleListener) l;
                switch (gn.getNotificationType()) {
                    case NotifyReservationInProgress:
                        listener.onReservationRequestSuccess(sad);
                        break;
                    case NotifyReservationInstalled:
                        // An installed-reservation notification reaches the listener only while
                        // the delegate reports isPresent; the in-progress, returned and canceled
                        // cases call back without that check.
                        if(sad.isPresent()) {
                            listener.onReservationInstallSuccess(sad);
                        }
                        break;
                    case NotifyReservationReturned:
                    // Returned and canceled reservations fall through to the same release
                    // callback, so listeners cannot tell the two apart from this call.
                    case NotifyReservationCanceled:
                        listener.onReservationReleaseSuccess(sad);
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
