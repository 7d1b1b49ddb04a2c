package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.GlobalNotification;

import java.util.List;

/**
 * Receives agent notifications that no other path handles, with the lifecycle listeners and agent
 * delegate so they can act on them.
 */
public interface UnhandledNotificationHandler {

    /**
     * Used to receive notifications that are output by the Smart Agent.
     *
     * @param notification Notification data
     * @param listeners Lifecycle listeners which can deal with the notification
     * @param smartAgentDelegate Delegate that can be used to access the smart agent SDK
     */
    void handle(GlobalNotification notification, List<SmartAgentLifecycleListener> listeners,
                SmartAgentDelegate smartAgentDelegate);
}
