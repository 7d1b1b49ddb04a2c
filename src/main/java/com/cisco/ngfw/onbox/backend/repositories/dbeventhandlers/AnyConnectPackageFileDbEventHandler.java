package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;

import org.springframework.stereotype.Component;

/**
 * DbEventHandler for AnyConnectPackageFile objects
 */
@Component
public class AnyConnectPackageFileDbEventHandler extends
        DiskFileObjectDbEventHandlerBase<AnyConnectPackageFile>{
}
