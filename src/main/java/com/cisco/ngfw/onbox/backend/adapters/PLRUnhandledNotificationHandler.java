/*
 * Turns global agent notifications that nothing else handles into PLR lifecycle callbacks. Each
 * listener in the given list that implements PLRSmartAgentLifecycleListener gets the callback
 * matching the notification type, with the current delegate passed along; other listeners are
 * skipped.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.GlobalNotification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLRUnhandledNotificationHandler implements UnhandledNotificationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Override
    public void handle(GlobalNotification notification,
                       List<SmartAgentLifecycleListener> listeners,
                       SmartAgentDelegate currentDelegate) {
        LOGGER.info("In handle method for PLRUhandledNotificationHandler");

        listeners
                .forEach(lifecycleListener -> {

                   // Plain lifecycle listeners have no reservation callbacks, so they are skipped.
                   if(lifecycleListener instanceof PLRSmartAgentLifecycleListener) {

                       PLRSmartAgentLifecycleListener plrSmartAgentLifecycleListener = (PLRSmartAgentLifecycleListener) lifecycleListener;
                       LOGGER.info("Handling listener " + lifecycleListener.getClass() + "for Notification: " + notification.getNotificationType());

                       switch (notification.getNotificationType()) {


                           // A reservation in progress is reported as a successful reservation
                           // request.
                           case NotifyReservationInProgress:
                               //invoke callback onReservationRequestSuccess
                               plrSmartAgentLifecycleListener.onReservationRequestSuccess(currentDelegate);

                               break;

                           case NotifyReservationInstalled:

                               // The install callback is skipped when the delegate has no live
                               // agent, so listeners never receive an uninitialised delegate for
                               // this event.
                               if (currentDelegate.isPresent()) {
                                   //invoke callback onReservationInstallSuccess
                                   plrSmartAgentLifecycleListener.onReservationInstallSuccess(currentDelegate);
                               }

                               break;

                           // Returned and cancelled reservations both count as a release;
                           // notification types not listed here do nothing.
                           case NotifyReservationReturned:
                           case NotifyReservationCanceled:
                               //invoke callback onReservationReleaseSuccess
                               plrSmartAgentLifecycleListener.onReservationReleaseSuccess(currentDelegate);
                               break;
                       }


                   }

                });
    }

}
