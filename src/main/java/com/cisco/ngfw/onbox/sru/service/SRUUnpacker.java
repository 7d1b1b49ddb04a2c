/*
 * Contract for unpacking a rule update package and repackaging its working directory;
 * SRUDBUpdateServiceImpl calls it at the start and end of an update and delegates package lookups
 * to it.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.File;
import java.io.IOException;

public interface SRUUnpacker {
    String SRUWorkingDir = "./sru"; // working directory for unpacking SRU files
    String SRUPackageDir = "./sru/";

    /**
     * SRUDBUpdateServiceImpl treats a null result for HA update types as an unpackable package.
     */
    SRUUnpackerData unpackSRUPackage(File sruFile, SRUUpdateType sruUpdateType);

    void cleanupSRUWorkingDir();

    String getCurrentSnortVersion(String installedSnortVersion, String deployedSnortVersionFromDB) throws IOException;

    void pruneAndPackageSRUWorkingDir(SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType);

    File findNewestSRUPackage(String sruVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType sruUpdateType);

    File findSRUPackage(String filename);
}
