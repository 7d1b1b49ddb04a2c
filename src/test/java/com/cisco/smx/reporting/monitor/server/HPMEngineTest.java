/*
 * Starts a FirewallDeviceStandIn server, puts the HPM engine singleton in unit-test mode with one
 * device record pointing at that server, and runs the engine. Health data shows up later, so the
 * test checks the GUI value object cache every 100 ms. It then checks the polled values and the
 * events HPMEventCreator builds from them: one health event with the same values, and one
 * interface event per interface row.
 */
package com.cisco.smx.reporting.monitor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;
import com.cisco.smx.reporting.monitor.server.event.HPMEventCreator;
import com.cisco.smx.reporting.monitor.shared.data.HPMDataIf;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWHealthData;

import model.Model;

import org.junit.jupiter.api.Test;

import standin.firewall.FirewallDeviceStandIn;

class HPMEngineTest {

    @Test
    void pollsTheDeviceAndCachesItsHealth() throws Exception {
        FirewallDeviceStandIn device = new FirewallDeviceStandIn(0, "admin", "secret");
        device.start();
        try {
            HPMUnitTestDeviceLoader loader = new HPMUnitTestDeviceLoader();
            // The loader supplies the device record. Uid 7 is the key that the cache lookup below
            // uses.
            loader.setDummyDevice(Model.Device.newBuilder().setUid(7).setNameAddress("127.0.0.1")
                    .setHostname("fw").setHwType(Model.Device.Hw_type.ASA).setUsername("admin")
                    .setPassword("secret").setPort(device.getPort()).build());
            HPMUTMode mode = new HPMUTMode();
            // The mode and its loader must be set on the engine before run is called.
            mode.setUnitTestMode("true");
            mode.setUtDevice(loader);
            HPMEngine engine = HPMEngine.getInstance();
            engine.setUTMode(mode);
            engine.run();

            // An inventory version of 1.0 shows that run loaded the inventory.
            assertEquals("1.0", HpmInventoryManager.getInstance().getInventoryVersion());
            HPMDataIf health = null;
            // Up to 300 sleeps of 100 ms, about 30 seconds, stopping at the first non-null value.
            for (int i = 0; i < 300 && health == null; i++) {
                Thread.sleep(100);
                health = HPMDataCacheManager.getInstance().getGuiValueObjectCache().getValueObject(7,
                        HPMValueObjectKeys.ASA_HEALTH);
            }
            assertNotNull(health, "no health value object after polling the device");
            // The cast assumes the value under this key is firewall health data; anything else
            // fails with ClassCastException.
            HPMFWHealthData fw = (HPMFWHealthData) health;
            assertNotNull(fw.getMemUsage());
            assertTrue(fw.getConns() >= 0);
            assertFalse(fw.getIfTableRowList().isEmpty());

            // the health event of the poll carries the polled values, and there is one interface
            // event for each interface
            Event event = HPMEventCreator.getInstance().createASAHPMEvent(fw);
            // Ev_SrcId is compared with a long, hence 7L rather than 7.
            assertEquals(7L, event.getField(EvFieldCatalogConsts.Ev_SrcId).getValue());
            assertEquals(fw.getMemUsage(), event.getField(EvFieldCatalogConsts.Memory_Usage).getValue());
            assertEquals(fw.getConns(), event.getField(EvFieldCatalogConsts.Total_Connections).getValue());
            // createASAInterfaceHPMEvent is called again for the loop below, so both calls must
            // yield matching events.
            assertEquals(fw.getIfTableRowList().size(), HPMEventCreator.getInstance().createASAInterfaceHPMEvent(fw).size());
            // Device_Interface_Status (23038) is 1 when the interface events' Interface_Up_Down
            // (23022) add up to their number; the stand-in reports every line up
            for (Event ifEvent : HPMEventCreator.getInstance().createASAInterfaceHPMEvent(fw)) {
                assertNotNull(ifEvent.getField(EvFieldCatalogConsts.Interface_Up_Down), "no Interface_Up_Down field");
                // The value is compared with an Integer 1, so a Long or any other numeric type
                // would fail the equals.
                assertEquals(1, ifEvent.getField(EvFieldCatalogConsts.Interface_Up_Down).getValue());
            }
        } finally {
            device.stop();
        }
    }
}
