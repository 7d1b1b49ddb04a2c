package com.cisco.ngfw.onbox.models.devicemetric;

public enum DeviceMetricUnit {
    /*Units a metric value is measured in*/
    PERCENTAGE, BYTE, COUNT,SECONDS, CELSIUS
}
