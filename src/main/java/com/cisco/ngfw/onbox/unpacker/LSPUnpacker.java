/*
 * Contract for unpacking a rule update package, copying a package into the deploy packages
 * directory and clearing the unpacking work area.
 */
package com.cisco.ngfw.onbox.unpacker;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.lsp.service.LSPUpdateType;

import java.io.File;

public interface LSPUnpacker {
    File unpackLSPPackage(File lspTarWorkingPkg, LSPUpdateType lspUpdateType) throws NGFWApplicationException;
    void copyPkgToDeployPackagesDirectory(File lspPkg) throws NGFWApplicationException;
    void cleanupLSPWorkingDir();
}
