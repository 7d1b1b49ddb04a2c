/*
 * Spring component that joins the manager's listener list at status priority and forwards the
 * enable and reservation-installed events to DefaultSmartAgentFactoryProvider. Every other
 * callback keeps its empty default.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.backend.factory.DefaultSmartAgentFactoryProvider;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PLRSmartAgentManagerListener implements PLRSmartAgentLifecycleListener {

    private final DefaultSmartAgentFactoryProvider defaultSmartAgentFactoryProvider;

    @Autowired
    public PLRSmartAgentManagerListener(SmartAgentManager smartAgentManager, DefaultSmartAgentFactoryProvider smartAgentFactoryProvider) {
        this.defaultSmartAgentFactoryProvider = smartAgentFactoryProvider;
        // Registration happens in the constructor, so the listener is attached as soon as Spring
        // creates the bean, at priority 1.
        smartAgentManager.addListener(SmartAgentListenerPriority.SMART_AGENT_STATUS, this);
    }

    @Override
    public void onEnable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate delegate) {
        defaultSmartAgentFactoryProvider.onEnable(smartAgentConnection, delegate);
    }

    @Override
    public void onReservationInstallSuccess(SmartAgentDelegate delegate) {
        // Runs only when the notification handler has found the current delegate present.
        defaultSmartAgentFactoryProvider.onReservationInstallSuccess(delegate);
    }

}
