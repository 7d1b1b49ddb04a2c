/*
 * Carries the device serial number in one string field. The class annotation asks for the
 * properties to be unwrapped in the system information view and names a mixin, which decides how
 * the field is presented there.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.SystemInformationJsonViewRepresentation;
import com.cisco.ngfw.onbox.mixins.SerialNumberSystemInformationObjectPropertyViewMixin;

/**
 * The serial number of the device; in the system information it appears as "serialNumber".
 */
@SystemInformationJsonViewRepresentation(unwrapProperties = true,
        mixinType = SerialNumberSystemInformationObjectPropertyViewMixin.class)
public class SerialNumber extends OperationalEntity {

    private String serial;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
