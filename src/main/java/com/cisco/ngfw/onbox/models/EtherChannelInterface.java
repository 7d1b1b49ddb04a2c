/*
 * Model of an EtherChannel interface that bundles up to 16 physical member interfaces under a
 * required channel ID from 1 to 48. LACP mode, speed and duplex are required and default to
 * active, auto and auto. It is also a container of subinterfaces, tracked through three fields
 * kept out of JSON: a head UUID, a tail UUID and a count, which the increment and decrement
 * helpers step by one.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;
import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruption;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Range;

/**
 * Ether Channel Interface
 *
 */
@NotHAInterface
public class EtherChannelInterface extends InterfaceBase implements ContainerObject<SubInterface>, DeployToSSP,
        TrafficInterruption, SyncToPerl {

    /**
     * Head end of the contained subinterfaces, kept out of JSON; null until set.
     */
    @JsonIgnore
    private String containedHeadUuid = null;

    /**
     * Tail end of the contained subinterfaces, kept out of JSON; null until set.
     */
    @JsonIgnore
    private String containedTailUuid = null;

    /**
     * Starts at 0 and is kept out of JSON; it must stay non-null, because both helpers unbox it
     * and would throw a NullPointerException on null.
     */
    @JsonIgnore
    private Integer containedCount = 0;

    /**
     * Ether channel interface ID
     */
    @NotNull
    @Range(min = 1, max = 48, message = "VAL.invalidEtherChannelId")
    private Integer etherChannelID;

    /**
     * List of member physical interfaces
     */
    @NotECMPZoneInterface
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "ether channel interface")
    @NotNull
    @Size.List(value = {
            @Size(max = 16, message = "VAL.exceedsMemberInterfacesLimit")
    })
    @AllowedTypes(types = { PhysicalInterface.class })
    private SortedSet<InterfaceBase> memberInterfaces = new TreeSet<>();

    /**
     * LACP mode type
     */
    @NotNull
    private LACPModeType lacpMode = LACPModeType.ACTIVE;

    /**
     * Speed type used for the interface
     */
    @NotNull
    private InterfaceSpeedType speedType = InterfaceSpeedType.AUTO;

    /**
     * Duplex type used for the interface
     */
    @NotNull
    private InterfaceDuplexType duplexType = InterfaceDuplexType.AUTO;

    public Integer getEtherChannelID() {
        return etherChannelID;
    }

    public void setEtherChannelID(Integer etherChannelID) {
        this.etherChannelID = etherChannelID;
    }

    /**
     * Returns the stored set itself, so changes made by callers go straight into this object.
     */
    public SortedSet<InterfaceBase> getMemberInterfaces() {
        return memberInterfaces;
    }

    /**
     * Validation requires a non-null set of at most 16 entries, all of them PhysicalInterface
     * instances, that also passes the NotECMPZoneInterface, NotHAInterface and NotMemberInterface
     * checks.
     */
    public void setMemberInterfaces(SortedSet<InterfaceBase> memberInterfaces) {
        this.memberInterfaces = memberInterfaces;
    }

    public InterfaceSpeedType getSpeedType() {
        return speedType;
    }

    public void setSpeedType(InterfaceSpeedType speedType) {
        this.speedType = speedType;
    }

    public InterfaceDuplexType getDuplexType() {
        return duplexType;
    }

    public void setDuplexType(InterfaceDuplexType duplexType) {
        this.duplexType = duplexType;
    }

    public LACPModeType getLacpMode() {
        return lacpMode;
    }

    public void setLacpMode(LACPModeType lacpMode) {
        this.lacpMode = lacpMode;
    }

    public String getContainedHeadUuid() {
        return containedHeadUuid;
    }

    public void setContainedHeadUuid(String containedHeadUuid) {
        this.containedHeadUuid = containedHeadUuid;
    }

    public String getContainedTailUuid() {
        return containedTailUuid;
    }

    public void setContainedTailUuid(String containedTailUuid) {
        this.containedTailUuid = containedTailUuid;
    }

    public Integer getContainedCount() {
        return containedCount;
    }

    public void setContainedCount(Integer containedCount) {
        this.containedCount = containedCount;
    }
    
    /**
     * Returns the count after the step, so the first call on a fresh object moves 0 to 1 and
     * returns 1.
     */
    public Integer incrementContainedCount() {
        
        Integer containedCount = this.containedCount;
        this.containedCount++;
        
        return this.containedCount;
    }
    
    /**
     * Returns the count after the step; no lower bound is enforced here, so a call at 0 gives -1.
     */
    public Integer decrementContainedCount() {
        
        Integer containedCount = this.containedCount;
        this.containedCount--;
        
        return this.containedCount;
    }
}
