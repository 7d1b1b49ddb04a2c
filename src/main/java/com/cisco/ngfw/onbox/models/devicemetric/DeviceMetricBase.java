/*
 * Abstract base giving every device metric entity a name field with a plain getter and setter.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import com.cisco.ngfw.onbox.models.OperationalEntity;

/**
 * Base of the device metric entities: a metric is known by its name.
 *
 */
public abstract class DeviceMetricBase extends OperationalEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
