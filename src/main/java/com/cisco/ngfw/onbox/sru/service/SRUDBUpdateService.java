package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.File;

/**
 * Applies SRU packages and helps pick and clean them up in a package directory.
 */
public interface SRUDBUpdateService {
    /**
     * Function to update the SRU, and the sub-service DB's, based on the caller and the location of the SRU package in the filesystem.
     * 
     * @param updateType, the caller for this update
     * @param sruLocation, the path of the SRU package in the filesystem
     */
    void update(SRUUpdateType updateType, File sruLocation) throws NGFWApplicationException;

    /**
     * Will check if we have downloaded a new snort package which we have not yet unpacked.  Used to determine how to process the sru DB
     * 
     * @return bool
     */
    boolean isSnortUpdated();

    /**
     * Find the newest sru package in a given directory.  Will sort packages by names and choose the latest one. "sru_name_yyyy-mm-dd-hh-mm-s.tar.gz",
     * However, if we already have an unapplied SRU package, it will choose that first
     * 
     * @param directoryPath
     * @param unpackerData
     * @param updateType
     */

    File findNewestSRUPackage(String directoryPath, SRUUnpackerData unpackerData, SRUUpdateType updateType);

    /**
     * Find the newest sru package in a given directory.  This just sorts rule packages by names and choose the latest one.
     * Files are of the syntax: "sru_name_yyyy-mm-dd-hh-mm-s.tar.gz"
     * @param directoryPath
     * @return  File object of available rule packages.
     */

    File findSRUPackage(String directoryPath);

    /**
     * Helper function to check if one rule package is old than some other rule package.
     *
     * @param packageName
     * @param referenceName
     * @return boolean
     */
    boolean isPackageTooOld(String packageName, String referenceName);

    /**
     * Delete old sru packages
     */
    void deleteOldPackages(String directoryPath);
}
