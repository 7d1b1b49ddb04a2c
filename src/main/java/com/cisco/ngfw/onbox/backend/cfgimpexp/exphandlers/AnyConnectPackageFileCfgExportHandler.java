/*
 * Spring component that exports package file entities through the disk-file export base class,
 * with no overrides.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;

import org.springframework.stereotype.Component;

@Component
public class AnyConnectPackageFileCfgExportHandler extends DiskFileObjectCfgExportHandlerBase<AnyConnectPackageFile> {

}
