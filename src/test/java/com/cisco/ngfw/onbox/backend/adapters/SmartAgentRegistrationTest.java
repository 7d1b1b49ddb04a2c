/*
 * Drives a real manager built from default plugins and turns each lifecycle callback into a
 * CompletableFuture that the test thread waits on for at most 10 seconds. The listener is added
 * before remake so the enable callback cannot be missed. register is called only after the
 * delegate has come back from onEnable.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.plugin.DefaultCommunication;
import com.cisco.nesla.plugin.DefaultCrypto;
import com.cisco.nesla.plugin.DefaultPlatformDependent;
import com.cisco.nesla.plugin.DefaultPlatformIndependent;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Registration job: the manager enables an agent, registers it with a token, and the licensing
 * server refuses, so the device stays unregistered.
 */
class SmartAgentRegistrationTest {

    @Test
    void refusedRegistrationLeavesTheDeviceUnregistered() throws Exception {
        CompletableFuture<SmartAgentDelegate> enabled = new CompletableFuture<>();
        CompletableFuture<String> failed = new CompletableFuture<>();
        DefaultSmartAgentManager manager = new DefaultSmartAgentManager(null);
        manager.init(new SmartAgentFactory(new DefaultCommunication(), new DefaultPlatformIndependent(),
                new DefaultPlatformDependent(), new DefaultCrypto(), null));
        manager.addListener(SmartAgentListenerPriority.SMART_AGENT_STATUS, new SmartAgentLifecycleListener() {
            @Override
            public void onEnable(SmartAgentConnection connection, SmartAgentDelegate delegate) {
                enabled.complete(delegate);
            }

            @Override
            public void onRegistrationFail(SmartAgentDelegate delegate, String reason) {
                failed.complete(reason);
            }
        });
        // A fresh connection with only its type set; no other field is filled in before remake.
        SmartAgentConnection connection = new SmartAgentConnection();
        connection.setConnectionType(ConnectionType.REGISTER);

        // remake builds the agent through SmartAgentFactory::getSmartAgent for this REGISTER
        // connection, and the delegate the test checks later is the one handed to onEnable.
        manager.remake(connection, SmartAgentFactory::getSmartAgent, new DefaultSmartAgentDelegate());
        SmartAgentDelegate delegate = enabled.get(10, TimeUnit.SECONDS);
        // The second argument also completes failed, with not ready. complete keeps only the first
        // value, so if it ran first, the assertion below fails showing that text instead of timing
        // out.
        manager.register(agent -> agent.register("token", true), () -> failed.complete("not ready"));

        assertEquals("GENERAL.registrationFail", failed.get(10, TimeUnit.SECONDS));
        assertEquals(RegistrationStatus.UNREGISTERED, delegate.getCurrentRegistrationStatus());
        assertEquals(AuthorizationStatus.UNREGISTERED, delegate.getCurrentAuthorizationStatus());
        assertTrue(delegate.getRegistrationStatus().contains("refused"));
    }
}
