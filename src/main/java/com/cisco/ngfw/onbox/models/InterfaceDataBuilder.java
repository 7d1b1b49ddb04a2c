/*
 * Fluent builder for InterfaceData. anInterfaceData creates the builder, which creates one
 * InterfaceData at once. Each method writes one field into that instance through its setter and
 * returns the builder for chaining. build hands back the same instance without copying or
 * validating it, so setters called after build, or a second build, work on the object already
 * returned.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;

@ApiViewerIgnore
public final class InterfaceDataBuilder {
    /**
     * The single target instance, created together with the builder and shared by every call.
     */
    private InterfaceData interfaceData = new InterfaceData();

    /**
     * Private so builders come only from anInterfaceData.
     */
    private InterfaceDataBuilder() {
    }
    public static InterfaceDataBuilder anInterfaceData() {
        return new InterfaceDataBuilder();
    }

    public InterfaceDataBuilder name( String name ) {
        interfaceData.setName(name);
        return this;
    }

    public InterfaceDataBuilder hardwareName( String hardwareName ) {
        interfaceData.setHardwareName(hardwareName);
        return this;
    }

    public InterfaceDataBuilder ipv4Address( IPv4Address ipv4Address ) {
        interfaceData.setIpv4Address(ipv4Address);
        return this;
    }

    public InterfaceDataBuilder ipv6Address( IPv6Address ipv6Address ) {
        interfaceData.setIpv6Address(ipv6Address);
        return this;
    }

    public InterfaceDataBuilder macAddress( String macAddress) {
        interfaceData.setMacAddress(macAddress);
        return this;
    }

    /**
     * Maps to setSpeedType even though the builder method is named speed.
     */
    public InterfaceDataBuilder speed( InterfaceSpeedType speed) {
        interfaceData.setSpeedType(speed);
        return this;
    }

    public InterfaceDataBuilder enabled( boolean enabled) {
        interfaceData.setEnabled(enabled);
        return this;
    }

    public InterfaceDataBuilder linkState( LinkState linkState) {
        interfaceData.setLinkState(linkState);
        return this;
    }

    public InterfaceDataBuilder voltage( String voltage) {
        interfaceData.setVoltage(voltage);
        return this;
    }

    public InterfaceDataBuilder current( String current) {
        interfaceData.setCurrent(current);
        return this;
    }

    public InterfaceDataBuilder nodeId( Long nodeId) {
        interfaceData.setNodeId(nodeId);
        return this;
    }

    public InterfaceDataBuilder uuid( String uuid) {
        interfaceData.setUuid(uuid);
        return this;
    }

    public InterfaceDataBuilder version( String version) {
        interfaceData.setVersion(version);
        return this;
    }

    public InterfaceDataBuilder tenantId( String tenantId) {
        interfaceData.setTenantId(tenantId);
        return this;
    }


    /**
     * Fields never set keep whatever defaults InterfaceData gives them.
     */
    public InterfaceData build() {
        return interfaceData;
    }
}
