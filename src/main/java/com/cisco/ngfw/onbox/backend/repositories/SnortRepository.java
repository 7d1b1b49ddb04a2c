/*
 * Declares the operations on the stored Snort version record and the lookups for installed Snort
 * builds. It covers reading the current and deployed version strings and writing a new version
 * with its package path. It also resolves the package path and installed version for a software
 * version, model and Snort type. Finally it exposes a cached Snort 3 flag that can be cleared, and
 * a check on whether the DAQ component changed.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SnortVersion;

public interface SnortRepository {
    /**
     * Major Snort line, with getType giving its digit as text, "2" or "3".
     */
    public enum SnortType {
        SNORT2("2"),
        SNORT3("3");

        private String versionNumber;

        SnortType(String versionNumber) {
            this.versionNumber = versionNumber;
        }

        public String getType() {
            return this.versionNumber;
        }
    }

    String getCurrentSnortVersion(RepositoryParam repositoryParam) throws ApplicationException;

    String getDeployedSnortVersion(RepositoryParam repositoryParam) throws ApplicationException;

    void setCurrentSnortVersion(String newSnortVersion, String snortPackage, RepositoryParam repositoryParam, boolean deployedOnly) throws ApplicationException;

    SnortVersion getSnortVersion(RepositoryParam repositoryParam) throws ApplicationException;

    String getInstalledSnortVersion(String swVersion, String modelId, SnortType snortType) throws ApplicationException;

    String getInstalledSnortVersion(SnortType snortType) throws ApplicationException;

    String getSnortPackage(String swVersion, String modelId, SnortType snortType) throws ApplicationException;

    String getSnortPackage(SnortType snortType) throws ApplicationException;

    boolean isSnort3Enabled();

    void clearIsSnort3EnabledBoolean();

    String getSnortPackage() throws ApplicationException;

    boolean isDaqVersionUpdated(RepositoryParam repositoryParam);
}
