/*
 * Hardware bypass settings entity: the bypass pair, the power-down behaviour, whether to bypass
 * immediately, and the affected physical interfaces. The ActionInfo annotation lists create and
 * delete as blocked user actions, so the entity is meant to be edited rather than added or
 * removed.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPair;
import com.cisco.ngfw.onbox.models.enums.HardwareBypassPowerDown;

import java.util.Set;

/**
 * User Model for HardwareBypass
 *
 */
@ActionInfo(blockedUserActions={ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
public class HardwareBypass extends ConfigEntity {

    private HardwareBypassPair bypassPair;
    private HardwareBypassPowerDown bypassPowerDown;
    // Primitive field, so it reads false until set; the getter uses the get prefix, which keeps
    // the bean property name bypassImmediately.
    private boolean bypassImmediately;
    // Null until setInterfaces is called; the setter stores the given set itself.
    private Set<PhysicalInterface> interfaces;

    public boolean getBypassImmediately() {
        return bypassImmediately;
    }

    public void setBypassImmediately(boolean bypassImmediately) {
        this.bypassImmediately = bypassImmediately;
    }

    public HardwareBypassPair getBypassPair() {
        return bypassPair;
    }

    public void setBypassPair(HardwareBypassPair bypassPair) {
        this.bypassPair = bypassPair;
    }

    public HardwareBypassPowerDown getBypassPowerDown() {
        return bypassPowerDown;
    }

    public void setBypassPowerDown(HardwareBypassPowerDown bypassPowerDown) {
        this.bypassPowerDown = bypassPowerDown;
    }

    public Set<PhysicalInterface> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(Set<PhysicalInterface> interfaces) {
        this.interfaces = interfaces;
    }
}
