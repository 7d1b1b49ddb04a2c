package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;

import org.springframework.stereotype.Component;

/**
 * Spring component that imports package file entities through the disk-file import base class,
 * with no overrides.
 */
@Component
public class AnyConnectPackageFileCfgImportHandler extends DiskFileObjectCfgImportHandlerBase<AnyConnectPackageFile> {

}
