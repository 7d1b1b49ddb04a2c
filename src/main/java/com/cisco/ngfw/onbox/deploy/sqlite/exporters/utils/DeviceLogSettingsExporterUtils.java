/*
 * Picks the device log settings that a deploy run applies, preferring the entity being deployed
 * over the one already deployed. The first method finds the entry through the second, then reads
 * its entity.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters.utils;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;

import java.util.Iterator;

public class DeviceLogSettingsExporterUtils {

    public static DeviceLogSettings getApplyingDeviceLogSettingsObject(DeployRuntime deployRuntime) {
        // Expects the run to hold a log settings entry, since the entry is read without a null
        // check.
        ConfigEntityDeployEntry deployEntry = getDeviceLogSettingsDeployEntry(deployRuntime);
        DeviceLogSettings deviceLogSettings = (DeviceLogSettings) deployEntry.getDeployingEntity();
        if (deviceLogSettings == null) {
            deviceLogSettings = (DeviceLogSettings) deployEntry.getDeployedEntity();
        }
        return deviceLogSettings;
    }

    public static ConfigEntityDeployEntry getDeviceLogSettingsDeployEntry(DeployRuntime deployRuntime) {
        Iterator<ConfigEntityDeployEntry> deployEntriesIterator =
                deployRuntime.getConfigEntityDeployEntriesProcessor().getEntriesByLeafType(DeviceLogSettings.class);
        ConfigEntityDeployEntry deviceLogSettingsDeployEntry = null;

        // Keeps only the last entry the iterator yields; with no entries the result stays null.
        for (; deployEntriesIterator.hasNext();) {
            deviceLogSettingsDeployEntry = deployEntriesIterator.next();
        }

        return deviceLogSettingsDeployEntry;
    }
}
