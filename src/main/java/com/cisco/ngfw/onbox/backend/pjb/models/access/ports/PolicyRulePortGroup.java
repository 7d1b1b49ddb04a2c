/*
 * Builds a port group entry from its JSON form and classifies its members once, during
 * construction. The constructor records the id and member count. Then setPortGroupFields walks the
 * members in set order, using getProtocol to turn each one into an IP protocol number. From these
 * it derives whether all members share one protocol, whether all are TCP or all UDP, whether the
 * group may act as a source group, and whether any member is GRE. The results are plain fields,
 * and the setters overwrite them without recomputing.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.ports;

import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.ProtocolType;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;

public class PolicyRulePortGroup extends BasePortData {

    private int count;
    private boolean isHomogeneousTCPGroup;
    private boolean isHomogeneousUDPGroup;
    private int homogeneousProtocol;
    private boolean isValidSourceGroup;
    private boolean isValidUserAppURLGroup;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The explicit name keeps the "is" prefix in JSON; without it Jackson would derive
     * homogeneousTCPGroup from the getter name. The other is-prefixed getters below are annotated
     * for the same reason.
     */
    @JsonProperty("isHomogeneousTCPGroup")
    public boolean isHomogeneousTCPGroup() {
        return this.isHomogeneousTCPGroup;
    }

    public void setHomogeneousTCPGroup(boolean homogeneousTCPGroup) {
        this.isHomogeneousTCPGroup = homogeneousTCPGroup;
    }

    @JsonProperty("isHomogeneousUDPGroup")
    public boolean isHomogeneousUDPGroup() {
        return this.isHomogeneousUDPGroup;
    }

    public void setHomogeneousUDPGroup(boolean homogeneousUDPGroup) {
        this.isHomogeneousUDPGroup = homogeneousUDPGroup;
    }

    public int getHomogeneousProtocol() {
        return this.homogeneousProtocol;
    }

    public void setHomogeneousProtocol(int protocol) {
        this.homogeneousProtocol = protocol;
    }

    @JsonProperty("isValidSourceGroup")
    public boolean isValidSourceGroup() {
        return isValidSourceGroup;
    }

    public void setValidSourceGroup(boolean validSourceGroup) {
        this.isValidSourceGroup = validSourceGroup;
    }

    @JsonProperty("isValidUserAppURLGroup")
    public boolean isValidUserAppURLGroup() {
        return isValidUserAppURLGroup;
    }

    public void setValidUserAppURLGroup(boolean validUserAppURLGroup) {
        this.isValidUserAppURLGroup = validUserAppURLGroup;
    }

    @JsonCreator
    public PolicyRulePortGroup(@JsonProperty("id") String uuid,
                               @JsonProperty("type") String ignoreType,
                               @JsonProperty("icmpv6Type") ICMPv6Types _port,
                               @JsonProperty("icmpv6Code") ICMPv6Codes _code,
                               @JsonProperty("objects") LinkedHashSet<GenericPortObject> portObjects) {
        this.setType(PortType.GROUP);
        this.setContainsExactlyOnePort(false);
        this.setValue(uuid);
        // A null objects set throws NullPointerException here. An empty set gives count 0 and
        // leaves the flags at the starting values chosen in setPortGroupFields.
        this.count = portObjects.size();
        setPortGroupFields(portObjects);
        this.port = null;
    }

    /**
     * Turns a member into an IP protocol number. TCP and UDP port objects use their ProtocolType
     * numbers, and ICMPv4 and ICMPv6 objects use the standard numbers 1 and 58. Any other object
     * is cast to ProtocolObject and uses its protocol's number, or 0 when it has none. A null
     * member gives 0, and a member of another subtype fails the cast with ClassCastException.
     */
    private int getProtocol(GenericPortObject portObject) {
        if (portObject == null) return 0;
        boolean isCurrentPortTCP = TCPPortObject.class.isInstance(portObject);
        boolean isCurrentPortUDP = UDPPortObject.class.isInstance(portObject);
        boolean isCurrentICMPv4 = ICMPv4PortObject.class.isInstance(portObject);
        boolean isCurrentICMPv6 = ICMPv6PortObject.class.isInstance(portObject);
        if (isCurrentPortTCP) {
            return ProtocolType.TCP.protocolNum;
        } else if (isCurrentPortUDP) {
            return ProtocolType.UDP.protocolNum;
        } else if (isCurrentICMPv4) {
            return 1;
        } else if (isCurrentICMPv6) {
            return 58;
        } else {
            return ((ProtocolObject)portObject).getProtocol() == null ? 0 : ((ProtocolObject)portObject).getProtocol().protocolNum;
        }
    }

    /**
     * The four boolean flags start true, and a member can only clear them, never set them back. An
     * empty set therefore leaves all four true and homogeneousProtocol at -1.
     */
    private void setPortGroupFields(LinkedHashSet<GenericPortObject> portObjects) {
        this.isHomogeneousTCPGroup = true;
        this.isHomogeneousUDPGroup = true;
        this.homogeneousProtocol = -1;
        this.isValidSourceGroup = true;
        this.isValidUserAppURLGroup = true;

        Integer previousProtocol = null;

        for (GenericPortObject portObject : portObjects) {
            int currentProtocol = getProtocol(portObject);
            // The first member seeds homogeneousProtocol, and later members can only reset it to
            // -1; the != -1 test then keeps it there. For TCP, TCP, UDP it becomes the TCP number,
            // then -1 at the third member.
            if (previousProtocol == null) {
                this.homogeneousProtocol = currentProtocol;
            }

            boolean isCurrentPortTCP = currentProtocol == ProtocolType.TCP.protocolNum;
            boolean isCurrentPortUDP = currentProtocol == ProtocolType.UDP.protocolNum;

            //Resets the homogeneous protocol to -1 if any item's protocol does not match the first item's protocol
            if (this.homogeneousProtocol != -1 && previousProtocol != null && (previousProtocol != currentProtocol)) {
                this.homogeneousProtocol = -1;
            }

            if (this.isHomogeneousTCPGroup && !isCurrentPortTCP) {
                this.isHomogeneousTCPGroup = false;
            }
            if (this.isHomogeneousUDPGroup && !isCurrentPortUDP) {
                this.isHomogeneousUDPGroup = false;
            }

            // A source group stays valid only while every member resolves to TCP or UDP; one ICMP
            // or other-protocol member clears it for good.
            if (this.isValidSourceGroup) {
                if (!isCurrentPortTCP && !isCurrentPortUDP) {
                    this.isValidSourceGroup = false;
                }
            }

            if (this.isValidUserAppURLGroup) {
                //GRE is not supported on user, app, and url groups
                if (currentProtocol == ProtocolType.GRE.protocolNum) {
                    this.isValidUserAppURLGroup = false;
                }
            }
            previousProtocol = currentProtocol;
        }
    }
}
