package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;

import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Index;

/** Bridge group interface. */
public class BridgeGroupInterface extends AddressableNetworkInterface {
    public static final int MIN_BRIDGE_GROUP_ID = 1;
    public static final int MAX_BRIDGE_GROUP_ID = 250;

    /** Set to hold interface(s) associated with the interface */
    @NotECMPZoneInterface
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "bridge group interface")
    private SortedSet<InterfaceBase> selectedInterfaces = new TreeSet<>();

    /**
     * Bridge group identifier, in the range {@value #MIN_BRIDGE_GROUP_ID} - {@value #MAX_BRIDGE_GROUP_ID}.
     */
    @Index
    @Range(min = MIN_BRIDGE_GROUP_ID, max = MAX_BRIDGE_GROUP_ID, message = "VAL.invalidRange")
    protected Integer bridgeGroupId;

    /** @return the bridge group associated with the interface. */
    public Integer getBridgeGroupId() {
        return bridgeGroupId;
    }

    /** Set the bridge group associated with the interface. */
    public void setBridgeGroupId(Integer bridgeGroupId) {
        this.bridgeGroupId = bridgeGroupId;
    }

    /**
     * @return Set of member interfaces of BridgeGroupInterfaces.
     */
    public SortedSet<InterfaceBase> getSelectedInterfaces() {
        return selectedInterfaces;
    }

    /**
     * @param selectedInterfaces
     *        the member interfaces to set
     */
    public void setSelectedInterfaces(SortedSet<InterfaceBase> selectedInterfaces) {
        // The passed set replaces the default; passing null leaves the field null.
        this.selectedInterfaces = selectedInterfaces;
    }

}
