/*
 * Supplies two inputs for building a deploy package: version properties for the applyer, and the
 * files to place in the archive. The properties come from the default system information record.
 * They hold the software version cut at its first hyphen and, when that record also carries snort
 * data, the snort version, package path and package MD5. The archive map holds only the given
 * database file, named by its path relative to the deploy archive directory.
 */
package com.cisco.ngfw.onbox.deploy.packages;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The class provide access to Applyer version information, and list of files to archive.
 */
@Component
public class FTDApplyerVersionAndArchiveInfo implements ApplyerVersionInfo, CreateDeploymentArchiveInfo {

    /**
     * Property keys written into the applyer version properties; every value is read from the
     * system information record.
     */
    private static final String APPLYER_VERSION_INFO_NAME = "dc_swversion";

    private static final String SNORT_VERSION = "snort_version";

    private static final String SNORT_PACK = "snort_pack";

    private static final String SNORT_PACK_MD5_SUM = "snort_pack_md5sum";

    private static final Logger LOGGER = LoggerFactory.getLogger(FTDApplyerVersionAndArchiveInfo.class);

    @Autowired
    SystemInformationRepository systemInformationRepository;


    /**
     * Root against which archived file paths are made relative; it goes through Utils.relocateFile
     * before use, and the default applies when the property is unset.
     */
    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    protected String deployArchiveDir;

    @Override
    public Properties retrieveApplyerVersionInfoEntries() {
        final Properties properties = new Properties();

        final RepositoryParam param = new RepositoryParam().userName("");

        // The record is fetched by the name "default" with a parameter that carries an empty user
        // name.
        final SystemInformation systemInfo = systemInformationRepository.getEntity("default", param);

        final String softwareVersion =
                        systemInfo.ofType(FTDSystemInformation.class).map(FTDSystemInformation::getSoftwareVersion).orElseThrow(() -> {
                            LOGGER.error("Error getting in fetching software version from System Information");
                            return new ApplicationException("GENERAL.unknownError");
                        });

        // Keeps only the text before the first '-', e.g. "7.1.0-90" becomes "7.1.0".
        properties.setProperty(APPLYER_VERSION_INFO_NAME, softwareVersion.substring(0, softwareVersion.indexOf('-')));

        systemInfo.ofType(SnortVersion.class).ifPresent(snortVersion -> {
            // A null snort version is stored as an empty string, so this key is present whenever
            // the record has snort data.
            properties.setProperty(SNORT_VERSION,
                            Optional.ofNullable(snortVersion.getSnortVersion()).map(Object::toString).orElse(""));
            Optional.ofNullable(snortVersion.getSnortPackage()).map(Object::toString).ifPresent((snortPack) -> {
                properties.setProperty(SNORT_PACK, snortPack);
                final String snortPackMd5Sum = NGFWFileUtils.getMd5Checksum(new File(snortPack));
                // The MD5 key is written only for a non-empty checksum, while the package path key
                // stays set either way.
                if (snortPackMd5Sum != null && !snortPackMd5Sum.isEmpty()) {
                    properties.setProperty(SNORT_PACK_MD5_SUM, snortPackMd5Sum);
                }
            });
        });

        return properties;
    }

    @Override
    public Map<File, String> retrieveDeploymentArchiveFiles(final Map<String, Boolean> generateDeployPackageParams,
                    File db) {
        final Map<File, String> fileMap = new HashMap<>(1);
        final Path rootPath = Paths.get(new File(Utils.relocateFile(deployArchiveDir)).getAbsolutePath());
        // E.g. root /ngfw/var/cisco/deploy and db /ngfw/var/cisco/deploy/tx1/config.db give the
        // archive name tx1/config.db.
        final String relativeDbFile = rootPath.relativize(db.toPath()).toString();
        fileMap.put(db, relativeDbFile);
        return fileMap;
    }
}
