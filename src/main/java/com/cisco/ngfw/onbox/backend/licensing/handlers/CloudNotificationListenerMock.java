/*
 * Replaces the notification entry point with one that only logs the incoming notification, so
 * nothing is queued, stored or synced; all other inherited behaviour is unchanged.
 */
package com.cisco.ngfw.onbox.backend.licensing.handlers;

import com.cisco.nesla.agent.GlobalNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CloudNotificationListenerMock extends CloudNotificationListener {
    private static final Logger logger = LoggerFactory.getLogger(CloudNotificationListenerMock.class);
    @Override
    public synchronized void onNotify(GlobalNotification notification) {
        logger.info("Mock Notification Invoked. " +notification);
    }
}
