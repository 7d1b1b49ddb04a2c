/*
 * Contract for reading the current, deployed and installed Snort versions, storing the current
 * Snort and DAQ versions together, finding a Snort package by version and type, and checking
 * whether the DAQ version was updated.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SnortVersion;

public interface SnortRepository {

    String getCurrentSnortVersion(RepositoryParam RepositoryParam) throws ApplicationException;

    String getDeployedSnortVersion(RepositoryParam repositoryParam) throws ApplicationException;

    /**
     * The Snort and DAQ versions are passed in one call, so both are set together.
     */
    void setCurrentSnortVersion(String snortVersion, String daqVersion, RepositoryParam repositoryParam) throws ApplicationException;

    SnortVersion getSnortVersion(RepositoryParam repositoryParam) throws ApplicationException;

    /**
     * Overloaded: this form selects by type and component version, while the other takes only the
     * repository parameter.
     */
    String getInstalledSnortVersion(String type, String componentVersion, RepositoryParam repositoryParam) throws ApplicationException;

    String getInstalledSnortVersion(RepositoryParam repositoryParam) throws ApplicationException;

    String getSnortPackage(String version, String type) throws ApplicationException;

    String getSnortPackage() throws ApplicationException;

    boolean isDaqVersionUpdated(RepositoryParam repositoryParam);
}
