/*
 * Receives entitlement notifications from the smart agent and only writes them to the debug log.
 * It logs the notification type and entitlement, and adds the tag and enforce mode when an
 * entitlement is present. No repository, cache or other state is read or changed, so license
 * compliance is updated only by the global notification path.
 */
package com.cisco.ngfw.onbox.backend.licensing.handlers;

import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.IEntitlementNotificationListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EntitlementNotificationListener implements IEntitlementNotificationListener {

    private static Logger logger = LoggerFactory.getLogger(EntitlementNotificationListener.class);

    @Autowired
    private PlatformTransactionManager txManager;

    @Override
    @Transactional
    public synchronized void onNotify(EntitlementNotification notification) {
        logger.debug("      notification type: " + notification.getNotificationType());
        logger.debug("      entitlement: " + notification.getEntitlement());

        // Without an entitlement, only the type and the null entitlement are logged.
        if (notification.getEntitlement() != null) {
            logger.debug("        entitlement tag: " + notification.getEntitlement().getEntitlementTag());
            logger.debug("        enforce mode: " + notification.getEntitlement().getEnforceMode());
        }
    }
}
