/*
 * Holder of the test switch and its device loader. The switch is read once, as a string, when the
 * object is built, and the loader is created on first request.
 */
package com.cisco.smx.reporting.monitor.server;

/**
 * Unit test mode of the HPM engine: when on (system property hpm.unittest.mode=true), the engine
 * polls the device of hpmunittest.properties instead of the devices of the device inventory.
 */
public class HPMUTMode {

    private String unitTestMode = System.getProperty("hpm.unittest.mode", "false");
    private HPMUnitTestDeviceLoader utDevice;

    public String getUnitTestMode() {
        return unitTestMode;
    }

    public void setUnitTestMode(String unitTestMode) {
        this.unitTestMode = unitTestMode;
    }

    public HPMUnitTestDeviceLoader getUtDevice() {
        // Only a loader created here gets initialize(); one passed to setUtDevice is used as
        // given.
        if (utDevice == null) {
            utDevice = new HPMUnitTestDeviceLoader();
            utDevice.initialize();
        }
        return utDevice;
    }

    public void setUtDevice(HPMUnitTestDeviceLoader utDevice) {
        this.utDevice = utDevice;
    }
}
