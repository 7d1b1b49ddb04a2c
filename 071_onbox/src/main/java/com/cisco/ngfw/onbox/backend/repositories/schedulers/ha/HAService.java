/*
 * Declares the HA config export and import operations plus metadata checks; the export and import
 * calls return futures, which a caller hands to blockUntilComplete to wait until the work has
 * finished.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.ha;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;

import java.util.ArrayList;
import java.util.concurrent.Future;

public interface HAService {

    ArrayList<Future<?>> HAFullExport();

    ArrayList<Future<?>> HADeltaExport();

    ArrayList<Future<?>> HAImport(HADeployMetaData haExportMetaData, Boolean canDoDelta);

    void blockUntilComplete(ArrayList<Future<?>> futures) throws NGFWApplicationException;

    Boolean isDeployedConfigChecksumCurrent(HADeployMetaData haExportMetaData);

    void validateHADeployMetaData(HADeployMetaData haExportMetaData);

    HADeployMetaData getHADeployMetaData(String transactionId);


}
