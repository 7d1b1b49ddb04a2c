package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.ECMPZone;

import org.springframework.stereotype.Component;

/**
 * The export handler class responsible for ECMP zones.
 *
 */
@Component
public class ECMPZoneCfgExportHandler extends RoutingExportHandler<ECMPZone> {

    /**
     * Supplies the VRF id that the base class writes into the exported parent parameters; a null
     * result is exported as the fixed global VRF id.
     */
    @Override
    protected String getParentVRFId(ECMPZone idEntity) {
        return idEntity.getVrfId();
    }
}
