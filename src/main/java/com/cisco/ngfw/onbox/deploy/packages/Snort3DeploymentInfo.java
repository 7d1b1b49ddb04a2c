package com.cisco.ngfw.onbox.deploy.packages;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Snort3DeploymentInfo implements RequiredPackageInfo, ApplyerVersionInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(Snort3DeploymentInfo.class);

    protected static final String REQUESTED_SNORT = "requested_snort";
    protected static final String SNORT3_PACK = "snort3_pack";
    protected static final String SNORT3_VERSION = "snort3_version";
    protected static final String SNORT3_ENABLED = "snort3_enabled";

    /**
     * Directory where the deploy packages are located.
     */
    @Value("${deploy.packages.location}")
    private String deployPackagesDirectory;

    @Autowired
    SnortRepository snortRepository;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;


    /**
     * Get the lsp package file, if applicable, or a failure status
     * if the package is missing.
     *
     * @return  lsp File object if it exists in lsp packages, or null if lsp is not required, or throws if missing.
     */
    @Override
    public File retrievePackageFile() {
        // Get the lsp package filename from the current lsp version
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class, "00000003-0000-0000-0000-000000000001", RepositoryParam.internal());
        // The fixed-UUID SRUVersion must always exist; even when Snort 3 is off, its absence fails
        // deployment because this check comes first.
        if (sruVersion == null) {
            // Should always be a default SRUVersion entity, abort deployment
            LOGGER.error("could not find SRU version");
            throw new DeploymentException("VAL.snort3LspTarDdVersionUnknown");
        }

        // If lsp is not necessary return null (lsp is not applyable)
        if (!snortRepository.isSnort3Enabled()) {
            // Null means no LSP package is needed, which differs from the exception thrown for a
            // missing package.
            return null;
        }

        // If lsp is required check for package availability
        File targetFile = null;
        // Plain concatenation, so the configured directory must end with a path separator, e.g.
        // "/pkgs/" + "lsp.tar" gives "/pkgs/lsp.tar".
        String targetFileName = deployPackagesDirectory + sruVersion.getLspPackageName();
        targetFile = new File(Utils.relocateFile(targetFileName));
        if (!targetFile.exists()) {
            // Package missing, break out of this and fail deployment
            LOGGER.error("could not find lsp package file.");
            // The update type string "LSP" is passed as a message argument for the missing-package
            // error.
            throw new DeploymentException("DEPLOY.missingRequiredPackage", getUpdateTypeString());
        }

        return targetFile;
    }

    /**
     * Gets a string representation of the update type.
     *
     * @return the update type string
     */
    @Override
    public String getUpdateTypeString() {
        return "LSP";
    }

    /**
     * Gets the name of corresponding table row property that houses the package version of this update type.
     *
     * @return the table row name
     */
    @Override
    public String getTableRowName() {
        return "lsp";
    }

    /**
     * Gets the path of corresponding table row property that houses the package version of this update type.
     *
     * @return the table row path
     */
    @Override
    public String getTableRowPath() {
        // Hard-coded and separate from the injected deployPackagesDirectory used by
        // retrievePackageFile.
        return "/var/cisco/packages/";
    }

    /**
     * Get properties to be added to the deployment
     *
     * @return set of properties that are related to LSP Package Information
     */
    @Override
    public Properties retrieveApplyerVersionInfoEntries() {
        Properties properties = new Properties();
        // With Snort 2, only requested_snort is written; the snort3_* keys are left out entirely.
        if (!snortRepository.isSnort3Enabled()) {
            properties.setProperty(Snort3DeploymentInfo.REQUESTED_SNORT, SnortRepository.SnortType.SNORT2.getType());
            return properties;
        }
        properties.setProperty(Snort3DeploymentInfo.REQUESTED_SNORT, SnortRepository.SnortType.SNORT3.getType());
        properties.setProperty(Snort3DeploymentInfo.SNORT3_PACK, snortRepository.getSnortPackage(SnortRepository.SnortType.SNORT3));
        properties.setProperty(Snort3DeploymentInfo.SNORT3_VERSION, snortRepository.getCurrentSnortVersion(new RepositoryParam()));
        // Stored as the string "1", since Properties holds only string values.
        properties.setProperty(Snort3DeploymentInfo.SNORT3_ENABLED, Integer.toString(1));
        return properties;
    }
}
