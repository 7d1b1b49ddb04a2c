/*
 * Imports host scan package files through the disk file object handler, adding no behavior.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.vpn.ravpn.HostScanPackageFile;

import org.springframework.stereotype.Component;

@Component
public class HostScanPackageFileCfgImportHandler extends DiskFileObjectCfgImportHandlerBase<HostScanPackageFile> {

}
