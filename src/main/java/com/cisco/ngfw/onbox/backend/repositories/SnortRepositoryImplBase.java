/*
 * Implements the shared Snort version logic on top of the configuration stores and leaves the
 * package-path lookup by software version, model and type to subclasses. The version record lives
 * under one fixed UUID in configurationEntityRepository, which serves both its current and
 * deployed copies. Writes go through either that repository or
 * systemDefinedConfigEntityRepository. Installed versions are parsed from the package file name,
 * and the DAQ check compares the daq token of the installed and deployed package names. Every
 * version write resets the cached Snort 3 flag.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.SnortVersion;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SnortRepositoryImplBase implements SnortRepository {
    private static Logger logger = LoggerFactory.getLogger(SnortRepositoryImplBase.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Autowired
    protected SystemInformationRepository systemInformationRepository;

    /**
     * Cached Snort 3 flag, where null means unset. clearIsSnort3EnabledBoolean puts it back to
     * null, and this happens at the end of every setCurrentSnortVersion call.
     */
    protected AtomicBoolean isSnort3Enabled = null;

    /**
     * Matches the first "daq" followed by one or more digits, such as "daq3", anywhere in a
     * package name.
     */
    private final String DAQ_PATTERN = "daq[0-9]+";

    @Override
    public String getInstalledSnortVersion(String swVersion, String modelId, SnortType snortType) throws ApplicationException {
        // The version is built from the third and fourth dash-separated parts of the file name,
        // with the directory path dropped. For a name "p-q-r-s-t" the result is "r-s", and a name
        // with fewer than four parts throws.
        String snortPath = getSnortPackage(swVersion, modelId, snortType);
        String spieces[] = new File(snortPath).getName().split("-");

        if (spieces.length < 4) {
            logger.error("snort binary doesn't contain version info: {}", snortPath);
            throw new ApplicationException("VAL.genericException", new String[]{"SNORT Missing Version Info"});
        }

        return String.format("%s-%s", spieces[2], spieces[3]);
    }

    @Override
    public String getSnortPackage(SnortType snortType) throws ApplicationException {
        // The software version and model come from the FTDSystemInformation record, so this throws
        // when no such record exists.
        FTDSystemInformation ftdSystemInformation = getSystemInformationByType();
        String swVersion = ftdSystemInformation.getSoftwareVersion();
        String modelNumber = ftdSystemInformation.getModelNumber();
        return getSnortPackage(swVersion, modelNumber, snortType);
    }

    @Override
    public String getCurrentSnortVersion(RepositoryParam repositoryParam) throws ApplicationException {
        SnortVersion snortVersion = getSnortVersion(repositoryParam);
        if (null != snortVersion) {
            return snortVersion.getSnortVersion();
        }
        return null;
    }

    @Override
    public String getDeployedSnortVersion(RepositoryParam repositoryParam) throws ApplicationException {
        // Reads the deployed copy rather than the current one, and returns null when nothing has
        // been deployed under the fixed UUID.
        SnortVersion snortVersion = configurationEntityRepository.getDeployedObjectByUuid(SnortVersion.class,
                "00000003-0000-0000-0000-000000000003", repositoryParam);
        if (null != snortVersion) {
            return snortVersion.getSnortVersion();
        }
        return null;
    }

    @Override
    public void setCurrentSnortVersion(String newSnortVersion, String snortPackage, RepositoryParam repositoryParam, boolean deployedOnly)
                                       throws ApplicationException {
        // Exactly one branch runs: create when no record exists, otherwise a version change,
        // otherwise a package-only change, otherwise nothing. deployedOnly routes the write
        // through systemDefinedConfigEntityRepository instead of configurationEntityRepository.
        // For example, with a stored version "1-10" and package A, a call with "1-10" and package
        // B skips the version branch and updates only the package.
        SnortVersion snortVersion = getSnortVersion(repositoryParam);
        if (null == snortVersion) {
            // Create a SnortVersion object if one does not already exist.
            snortVersion = new SnortVersion();
            snortVersion.setUuid("00000003-0000-0000-0000-000000000003");
            snortVersion.setSnortVersion(newSnortVersion);
            snortVersion.setSnortPackage(snortPackage);
            if (deployedOnly) {
                logger.info("device in HA mode, marking the changes deployed");
                systemDefinedConfigEntityRepository.create(SnortVersion.class, snortVersion, repositoryParam);
            } else {
                configurationEntityRepository.create(SnortVersion.class, snortVersion, repositoryParam);
            }

            logger.info("Created SnortVersion object: " + newSnortVersion);
        } else if (null != newSnortVersion && !newSnortVersion.equals(snortVersion.getSnortVersion())) {
            // Update it if one has been created but the new version is different.
            snortVersion.setSnortVersion(newSnortVersion);
            // The package is replaced along with the version, even when snortPackage is null.
            snortVersion.setSnortPackage(snortPackage);
            if (deployedOnly) {
                logger.info("device in HA mode, marking the changes deployed");
                systemDefinedConfigEntityRepository.update(SnortVersion.class, snortVersion, repositoryParam);
            } else {
                configurationEntityRepository.update(SnortVersion.class, snortVersion, repositoryParam);
            }
            logger.info("Updated SnortVersion object: " + newSnortVersion);
        } else if (null != snortPackage && !snortPackage.equals(snortVersion.getSnortPackage())) {
            snortVersion.setSnortPackage(snortPackage);
            if (deployedOnly) {
                logger.info("device in HA mode, marking the changes deployed");
                systemDefinedConfigEntityRepository.update(SnortVersion.class, snortVersion, repositoryParam);
            } else {
                configurationEntityRepository.update(SnortVersion.class, snortVersion, repositoryParam);
            }
            logger.info("Updated SnortVersion object's snort package: " + snortPackage);
        } else {
            logger.info("Attempting to re-set the snort version ignored. Version:" + newSnortVersion);
        }
        // This runs on every path, including the ignored one, so the cached Snort 3 flag is
        // dropped after any call.
        clearIsSnort3EnabledBoolean();
    }

    @Override
    public SnortVersion getSnortVersion(RepositoryParam repositoryParam) throws ApplicationException {
        // There is one installed snort version and only one, stored under a single fixed UUID.
        return configurationEntityRepository.getObjectByUuid(SnortVersion.class, "00000003-0000-0000-0000-000000000003", repositoryParam);
    }

    @Override
    public boolean isDaqVersionUpdated(RepositoryParam repositoryParam) {
        // Starts true because the one case no branch below assigns, two non-null but different DAQ
        // tokens, must report an update.
        boolean isDaqUpdated = true;
        String deployedDaqVersion = null;
        String installedDaqVersion = null;

        SnortVersion deployedSnortVersion = configurationEntityRepository.getDeployedObjectByUuid(
                SnortVersion.class, "00000003-0000-0000-0000-000000000003", repositoryParam);
        SnortVersion installedSnortVersion = configurationEntityRepository.getObjectByUuid(
                SnortVersion.class, "00000003-0000-0000-0000-000000000003", repositoryParam);

        logger.info("Deployed SnortVersion :- " + deployedSnortVersion);
        logger.info("Installed SnortVersion :- " + installedSnortVersion);

        // If there is no installed record or package, the result is false. If there is an
        // installed package but no deployed record or package, the result is true. When both
        // exist, a missing installed token gives false, a missing deployed token gives true and
        // equal tokens give false. For example, deployed "...daq2..." and installed "...daq3..."
        // give true.
        if (installedSnortVersion != null && installedSnortVersion.getSnortPackage() != null) {
            if (deployedSnortVersion != null && deployedSnortVersion.getSnortPackage() != null) {
                Pattern dpattern = Pattern.compile(DAQ_PATTERN);
                Matcher dmatcher = dpattern.matcher(deployedSnortVersion.getSnortPackage());
                if (dmatcher.find()) {
                    deployedDaqVersion = dmatcher.group();
                }
                Pattern ipattern = Pattern.compile(DAQ_PATTERN);
                Matcher imatcher = ipattern.matcher(installedSnortVersion.getSnortPackage());
                if (imatcher.find()) {
                    installedDaqVersion = imatcher.group();
                }
                // If installedSnortVersion does not have daq version we do not support anything
                if (installedDaqVersion == null) {
                    isDaqUpdated = false;
                } else if (deployedDaqVersion == null) {
                    isDaqUpdated = true;
                } else if (deployedDaqVersion.equals(installedDaqVersion)) {
                    isDaqUpdated = false;
                }
            } else {
                isDaqUpdated = true;
            }
        } else {
            isDaqUpdated = false;
        }

        return isDaqUpdated;
    }

    @Override
    public void clearIsSnort3EnabledBoolean() {
        isSnort3Enabled = null;
    }

    @Override
    public String getSnortPackage() throws ApplicationException {
        // The no-argument form always resolves the Snort 2 package.
        return getSnortPackage(SnortType.SNORT2);
    }

    protected FTDSystemInformation getSystemInformationByType() {
        // When the system information repository holds no FTDSystemInformation, this logs and
        // throws ApplicationException with GENERAL.unknownError.
        return systemInformationRepository.getObjectForClass(FTDSystemInformation.class).orElseThrow(
                () -> {
                    logger.error("Error in getting System Information object of type FTDSystemInformation");
                    return new ApplicationException("GENERAL.unknownError", new String[]{});
                }
        );
    }
}
