/*
 * Models a virtual tunnel interface as an InterfaceBase subtype with a tunnel source interface and
 * a numeric tunnel ID. Both are checked by annotation-driven validation rather than in the
 * setters. The source may only be a physical, sub- or EtherChannel interface, and the ID must be
 * present and lie within 0 to 10413 inclusive.
 */
package com.cisco.ngfw.onbox.models;

import static com.cisco.ngfw.onbox.exceptions.messages.VirtualTunnelInterfaceMessageTemplateNames.VAL_VTI_TUNNEL_ID_NOT_IN_RANGE;
import static com.cisco.ngfw.onbox.exceptions.messages.VirtualTunnelInterfaceMessageTemplateNames.VAL_VTI_TUNNEL_SOURCE_ALLOWED_TYPES;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Index;

public class VirtualTunnelInterface extends InterfaceBase {

    public static final int MINIMUM_VTI_ID = 0;

    public static final int MAXIMUM_VTI_ID = 10413;

    public VirtualTunnelInterface() {
    }

    /**
     * Tunnel source interface.
     */
    @AllowedTypes(types = {PhysicalInterface.class, SubInterface.class, EtherChannelInterface.class},
                    message = VAL_VTI_TUNNEL_SOURCE_ALLOWED_TYPES, enforceValidation=true)
    private InterfaceBase tunnelSourceInterface;

    /**
     * Tunnel Id.
     */
    @NotNull
    @Range(min = MINIMUM_VTI_ID, max = MAXIMUM_VTI_ID, message = VAL_VTI_TUNNEL_ID_NOT_IN_RANGE )
    @Index
    private Integer tunnelId;

    public InterfaceBase getTunnelSourceInterface() {
        return tunnelSourceInterface;
    }

    public void setTunnelSourceInterface(InterfaceBase tunnelSourceInterface) {
        this.tunnelSourceInterface = tunnelSourceInterface;
    }

    public Integer getTunnelId() {
        return tunnelId;
    }

    /**
     * Stores the value unchecked, so a null or out-of-range ID is reported only when the object is
     * validated.
     */
    public void setTunnelId(Integer tunnelId) {
        this.tunnelId = tunnelId;
    }

    /**
     * Accepts only the security zone mode that matches this interface's own mode.
     */
    @Override
    public boolean acceptSecurityZoneMode(InterfaceModeType mode) {
        // Uses reference equality, so a null mode is accepted only when this interface's own mode
        // is also null.
        return mode == getMode();
    }
}
