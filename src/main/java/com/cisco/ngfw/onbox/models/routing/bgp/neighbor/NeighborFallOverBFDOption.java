/*
 * Defines the two fall-over BFD hop choices, each holding a fixed text such as "single-hop", which
 * getValue and getEnumValue both return unchanged.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

/**
 * This enum lists the hop options available for fall-over bfd.
 *
 */
public enum NeighborFallOverBFDOption implements EnumType {
    SINGLEHOP("single-hop"), MULTIHOP("multi-hop");

    private String value;

    NeighborFallOverBFDOption(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Gives EnumType the same text as getValue, so MULTIHOP yields "multi-hop".
     */
    @Override
    public String getEnumValue() {
        return this.value;
    }
}
