/*
 * Spring component that exports client profile entities through the disk-file export base class,
 * with no overrides.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;

import org.springframework.stereotype.Component;

@Component
public class AnyConnectClientProfileCfgExportHandler extends DiskFileObjectCfgExportHandlerBase<AnyConnectClientProfile> {

}
