package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.File;
import java.io.IOException;

/**
 * Implementations unpack an SRU tarball, prune the working directory and repackage it for HA.
 */
public interface SRUUnpacker {
    public static final String SRUPackageDir = "./sru/";
    public static final String SRUWorkingDir = "./sru";

    /**
     * For HA_SRU_UPDATE, callers treat a null result as unpacking failing.
     */
    public SRUUnpackerData unpackSRUPackage(final File tarball, final SRUUpdateType updateType);

    public void cleanupSRUWorkingDir();

    public String getCurrentSnortVersion(String confDirPath, String confFile) throws IOException;

    /**
     * Removes unnecessary files/folders from the sru working directory and packages it, the packaging is to
     * facilitate any HA activities.
     **/
    public void pruneAndPackageSRUWorkingDir(final SRUUnpackerData sruUnpackerData, final SRUUpdateType updateType);

    public File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType);
}
