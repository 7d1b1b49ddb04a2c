package com.cisco.smx.eventing.engine.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import model.Model.Device;
import model.Model.DeviceRef;

import org.junit.jupiter.api.Test;

/**
 * Members of an H/A pair are found as their logical device; the standby is kept apart.
 */
class DeviceInventoryTest {

    @Test
    void haMemberMapsToLogicalDevice() {
        // getInstance hands every test the same inventory, so these uids and names must not clash
        // with devices inserted elsewhere.
        DeviceInventory inv = DeviceInventory.getInstance();
        Device pair = Device.newBuilder().setUid(10).setNameAddress("127.0.0.10").setLabel("pair")
                .setHwType(Device.Hw_type.ASA).setMultiDeviceType(Device.Multi_device_type.HA).build();
        Device standby = Device.newBuilder().setUid(12).setNameAddress("127.0.0.12").setLabel("standby")
                .setHwType(Device.Hw_type.ASA).setMultiDeviceRole(Device.Multi_device_role.HA_STANDBY)
                .setMultiDeviceLogicalParent(DeviceRef.newBuilder().setRefUid(10)).build();
        // The pair goes in before the standby that names uid 10 as its logical parent.
        inv.insertDevice(pair);
        inv.insertDevice(standby);

        // Looking up by the standby's address answers the logical device. The standby itself stays
        // reachable by its own id, and licensing goes to the pair.
        assertEquals(10, inv.getDeviceByIpAddr("127.0.0.12").getUid());
        assertEquals(standby, inv.getStandbyDeviceByIdInHA(12L));
        assertEquals(Long.valueOf(10), inv.getLicensableIdForDevice(12L));
    }
}
