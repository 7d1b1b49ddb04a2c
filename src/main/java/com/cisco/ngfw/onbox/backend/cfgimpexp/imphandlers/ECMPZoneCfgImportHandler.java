package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.ECMPZone;

import org.springframework.stereotype.Component;

/**
 * The import handler class responsible for ECMP zones.
 *
 */
@Component
public class ECMPZoneCfgImportHandler extends RoutingImportHandler<ECMPZone> {

    /**
     * Called only after the import side has resolved the exported parent VRF name to a non-empty
     * id on this system.
     */
    @Override
    public void setParentVRFId(ECMPZone idEntity, String vrfId) {
        idEntity.setVrfId(vrfId);
    }
}
