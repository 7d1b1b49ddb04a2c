package com.cisco.smx.reporting.monitor.server;

/**
 * Unit test mode of the HPM engine: when on, the engine polls the dummy device of the unit test
 * device loader instead of the devices of the inventory.
 */
public class HPMUTMode {

    private String unitTestMode = "false";
    private HPMUnitTestDeviceLoader utDevice;

    public String getUnitTestMode() {
        return unitTestMode;
    }

    public void setUnitTestMode(String unitTestMode) {
        this.unitTestMode = unitTestMode;
    }

    public HPMUnitTestDeviceLoader getUtDevice() {
        return utDevice;
    }

    public void setUtDevice(HPMUnitTestDeviceLoader utDevice) {
        this.utDevice = utDevice;
    }
}
