/*
 * Starts a FirewallDeviceStandIn server and builds a device record pointing at its port with the
 * same credentials. It then sends one command immediately through the communication engine
 * service. The reply must begin with the failover state text, and the assertion message carries
 * the whole reply. The server is stopped in finally.
 */
package com.cisco.smx.reporting.monitor.communication;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.reporting.monitor.server.datacollection.HPMTrustManager;

import model.Model;

import org.junit.jupiter.api.Test;

import standin.firewall.FirewallDeviceStandIn;

class CommunicationEngineServiceImplTest {

    @Test
    void immediateCommandReachesTheDevice() throws Exception {
        FirewallDeviceStandIn standIn = new FirewallDeviceStandIn(0, "admin", "secret");
        standIn.start();
        try {
            Model.Device device = Model.Device.newBuilder().setUid(8).setNameAddress("127.0.0.1").setHostname("fw")
                    .setHwType(Model.Device.Hw_type.ASA).setUsername("admin").setPassword("secret")
                    .setPort(standIn.getPort()).build();
            String response = CommunicationEngineServiceImpl.getCommunicationEngineService()
                    .executeASACommandImmediate(device, "show failover", new HPMTrustManager(device.getUid()), null);
            assertTrue(response.startsWith("Failover Off"), response);
        } finally {
            standIn.stop();
        }
    }
}
