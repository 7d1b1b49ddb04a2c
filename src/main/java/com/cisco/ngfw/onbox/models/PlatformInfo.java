/*
 * Operational summary of the device's total memory and core count, each held as a
 * DeviceMetricValue validated as a nested object. The system-information JSON view renders it
 * through PlatformInfoPropertyViewMixin without unwrapping properties, and it is hidden from the
 * API viewer.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.SystemInformationJsonViewRepresentation;
import com.cisco.ngfw.onbox.mixins.PlatformInfoPropertyViewMixin;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricValue;

import javax.validation.Valid;

/**
 * Represents a summary of device platform information.
 */
@SystemInformationJsonViewRepresentation(
        mixinType = PlatformInfoPropertyViewMixin.class,
        unwrapProperties =  false
)
@ApiViewerIgnore
public class PlatformInfo extends OperationalEntity {

    @Valid
    private DeviceMetricValue totalMemory;

    @Valid
    private DeviceMetricValue coreNumber;

    public DeviceMetricValue getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(DeviceMetricValue totalMemory) {
        this.totalMemory = totalMemory;
    }

    public DeviceMetricValue getCoreNumber() {
        return coreNumber;
    }

    public void setCoreNumber(DeviceMetricValue coreNumber) {
        this.coreNumber = coreNumber;
    }
}
