/*
 * A security zone that groups interfaces under one interface mode, for use by code that reads the
 * zone's members. It starts as an empty, ordered set of interfaces in ROUTED mode.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;

@EOTypeInfo(eoType = "SecurityZone")
public class SecurityZone extends ZoneBase implements SyncToPerl {

    /**
     * The TreeSet keeps members in InterfaceBase's natural ordering. Two interfaces that compare
     * equal are kept as one entry.
     */
    @NotHAInterface
    @NotMemberInterface(dependingObjectName="security zone")
    private SortedSet<InterfaceBase> interfaces = new TreeSet<>();

    /**
     * The mode defaults to ROUTED, so it is never null unless setMode(null) is called, which
     * validation rejects.
     */
    @NotNull
    private InterfaceModeType mode = InterfaceModeType.ROUTED;
    
    public SortedSet<InterfaceBase> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(SortedSet<InterfaceBase> interfaces) {
        this.interfaces = interfaces;
    }
      
    public InterfaceModeType getMode() {
        return mode;
    }

    public void setMode(InterfaceModeType mode) {
        this.mode = mode;
    }
}
