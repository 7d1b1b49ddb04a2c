/*
 * Supplies the VDB package tarball and the app ID and NAVL revisions for deployment. All of these
 * are read from the VDBVersion object fetched from the repository by a fixed UUID. The same lookup
 * gives the tarball name, which the archive packer and retrievePackageFile resolve under the
 * deploy packages directory.
 */
package com.cisco.ngfw.onbox.deploy.packages;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.VDBVersion;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 *
 * PackageInfo: This is how we get the package tarball to be added to the
 * deployment archive
 *
 */
@Component
public class VDBDeploymentInfo implements RequiredPackageInfo, ApplyerVersionInfo, CreateDeploymentArchiveInfo {

    private static final Logger logger = LoggerFactory.getLogger(VDBDeploymentInfo.class);

    /**
     * Property names under which retrieveApplyerVersionInfoEntries stores the NAVL and app ID
     * revisions.
     */
    public static final String APPLYER_NAVL_KEY = "navl_version";
    public static final String APPLYER_APP_KEY = "app_version";

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;

    @Override
    public Properties retrieveApplyerVersionInfoEntries() {
        Properties properties = new Properties();

        VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                "00000003-0000-0000-0000-000000000002", new RepositoryParam().userName(""));
        // A missing VDBVersion object stops the caller with an IllegalStateException instead of
        // returning empty properties.
        if (null == vdbVersion) {
            logger.error("no VDB is installed on the box???");
            throw new IllegalStateException("no vdb version object available, no VDB installed?");
        } else {
            logger.debug("storing app id revision " + vdbVersion.getAppIDRevision());
            properties.setProperty(APPLYER_APP_KEY, vdbVersion.getAppIDRevision());

            logger.debug("storing navl revision " + vdbVersion.getNavlRevision());
            properties.setProperty(APPLYER_NAVL_KEY, vdbVersion.getNavlRevision());
        }
        return properties;
    }

    @Override
    public Map<File, String> retrieveDeploymentArchiveFiles(final Map<String, Boolean> decisionParams,
                                                            final File dbFile) {
        Map<File, String> fileMap = new HashMap<File, String> (1);
        // With rsync allowed the map stays empty; otherwise it holds exactly one entry, the
        // tarball placed under pkg/var/cisco/packages/.
        if(!decisionParams.getOrDefault("rsync_allowed",false)) {
	        File tarballFile = findVDBPackageTarballFile();
	        fileMap.put(tarballFile, "pkg/var/cisco/packages/" + tarballFile.getName());
        }
        return fileMap;
    }

    @Override
    public File retrievePackageFile() {
        return findVDBPackageTarballFile();
    }

    /**
     * Looks up the VDB version again on each call, so the path follows whichever version is
     * currently stored.
     */
    public File findVDBPackageTarballFile() {
        File vdbTarBall = new File(
                Utils.relocateFile(deployPackagesDirectory) + "/" + getVDBPackageTarballFileName());
        return vdbTarBall;
    }

    public String getVDBPackageTarballFileName() {
        VDBVersion vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class,
                "00000003-0000-0000-0000-000000000002", new RepositoryParam());

        // A current VDB version of 350 gives vdb-350.tgz.
        return "vdb-" + vdbVersion.getVdbCurrentVersion() + ".tgz";
    }

    @Override
    public String getTableRowName() {
        // Row name vdb, paired with the /var/cisco/packages/ path returned by getTableRowPath.
        return "vdb";
    }

    @Override
    public String getTableRowPath() {
        return "/var/cisco/packages/";
    }

    @Override
    public String getUpdateTypeString() {
        return "VDB";
    }
}
