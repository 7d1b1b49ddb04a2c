/*
 * Declares the HA configuration sync operations: full and delta export, import from deploy
 * metadata, metadata lookup and validation, a checksum check and discarding pending changes. The
 * export and import calls return lists of futures, and blockUntilComplete takes such a list and
 * may throw NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.ha;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;

import java.util.ArrayList;
import java.util.concurrent.Future;

public interface HAService {

    ArrayList<Future<?>>        HAFullExport();
    ArrayList<Future<?>>        HADeltaExport();
    ArrayList<Future<?>>        HAImport(final HADeployMetaData haDeployMetaData, final Boolean allowRestAuth);
    void                        blockUntilComplete(final ArrayList<Future<?>> futures) throws NGFWApplicationException;
    Boolean                     isDeployedConfigChecksumCurrent(final HADeployMetaData haDeployMetaData);
    void                        validateHADeployMetaData(final HADeployMetaData haDeployMetaData);
    HADeployMetaData            getHADeployMetaData(final String haDeployMetaDataUuid);
    boolean                     discardPendingChanges() throws NGFWApplicationException;

}
