package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;

import org.springframework.stereotype.Component;

/**
 * Spring component that imports client profile entities through the disk-file import base class,
 * with no overrides.
 */
@Component
public class AnyConnectClientProfileCfgImportHandler extends DiskFileObjectCfgImportHandlerBase<AnyConnectClientProfile> {

}
