/*
 * Loads the inventory and data caches and inserts a device into the device inventory. It then runs
 * a worker task on an end-of-poll collection object that has no commands and an invalid response.
 * Afterwards the response queue handler must no longer report the device as under processing.
 */
package com.cisco.smx.reporting.monitor.data.processor;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;

import java.util.ArrayList;

import model.Model;

import org.junit.jupiter.api.Test;

class HPMDeviceResponseQueueHandlerTest {

    @Test
    void endOfPollReleasesTheProcessingUnit() {
        // as HPMEngine.run starts the health monitor
        HpmInventoryManager.getInstance().load();
        HPMDataCacheManager.getInstance().createDataCaches();
        Model.Device device = Model.Device.newBuilder().setUid(41).setNameAddress("127.0.0.41").setHostname("fw41")
                .setHwType(Model.Device.Hw_type.ASA).build();
        // Uid 41 keeps this device apart from the uid 7 and uid 8 devices used in the other
        // monitor tests.
        DeviceInventory.getInstance().insertDevice(device);
        // the end of poll object as HPMCommandProcessor.sendEndOfProcessEvent makes it
        HPMDataCollectionObj eop = new HPMDataCollectionObj();
        eop.setDevice(device);
        eop.setPolledTime(System.currentTimeMillis());
        eop.setCommandList(new ArrayList<Integer>());
        eop.setValidResponse(false);
        eop.setEndOfPollCycle(true);

        // run is called on the test thread, so the check below sees the state right after the task
        // finishes.
        new HPMWorkerTask(eop).run();

        assertFalse(HPMDeviceResponseQueueHandler.getInstance().isDeviceUnderProcessing(device));
    }
}
