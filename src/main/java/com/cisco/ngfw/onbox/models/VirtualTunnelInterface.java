/*
 * Virtual tunnel interface model that adds a tunnel number and a source interface to
 * InterfaceBase. Validation annotations bound the tunnel number and restrict which interface kinds
 * may act as the tunnel source.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;
import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Index;

/**
 * VTI interface
 */
public class VirtualTunnelInterface extends InterfaceBase implements SyncToPerl {

    public static final int MINIMUM_VTI_ID = 0;
    public static final int MAXIMUM_VTI_ID = 10413;

    /**
     * Required, and must lie in 0 to 10413 inclusive. 10414 fails with the range given in the
     * message. The field is indexed for lookups.
     */
    @NotNull
    @Range(min = MINIMUM_VTI_ID, max = MAXIMUM_VTI_ID, message = "VAL.vtiTunnelIdNotInRange|{min}|{max}")
    @Index
    private Integer tunnelId;

    /**
     * The source must be a physical, sub- or EtherChannel interface and must not belong to an ECMP
     * zone. A null source is not rejected here.
     */
    @NotECMPZoneInterface
    @AllowedTypes(types = {PhysicalInterface.class, SubInterface.class, EtherChannelInterface.class},
            message = "VAL.vtiTunnelSourceAllowedTypes", enforceValidation = true)
    private InterfaceBase tunnelSourceInterface;

    public VirtualTunnelInterface() {
    }

    public InterfaceBase getTunnelSourceInterface() {
        return tunnelSourceInterface;
    }

    public void setTunnelSourceInterface(InterfaceBase tunnelSourceInterface) {
        this.tunnelSourceInterface = tunnelSourceInterface;
    }

    public Integer getTunnelId() {
        return tunnelId;
    }

    public void setTunnelId(Integer tunnelId) {
        this.tunnelId = tunnelId;
    }

    @Override
    public boolean acceptSecurityZoneMode(InterfaceModeType mode) {
        return (mode == this.getMode());
    }
}
