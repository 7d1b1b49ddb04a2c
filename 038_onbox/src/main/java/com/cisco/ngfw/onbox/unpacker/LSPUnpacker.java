package com.cisco.ngfw.onbox.unpacker;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.io.File;

/**
 * Installs rule update packages and copies them to the deploy packages location.
 */
public interface LSPUnpacker {
    /**
     * Unpacks the LSP package and installs its rule database
     * @param lspPkg
     * @return the given LSP package, or null if none was given
     */
    public File unpackLSPPackage(File lspPkg) throws NGFWApplicationException;
    public void copyPkgToDeployPackagesDirectory(File lspPkg) throws NGFWApplicationException;
}
