/*
 * Supplies the SRU modules package and its version entries for deployment.
 * retrieveApplyerVersionInfoEntries reads the SRU conf file and a separate md5sum file and renames
 * each key through a fixed mapping. It throws a DeploymentException if any file, key or value is
 * missing or unexpected. The tarball name comes from the modules version on the SRUVersion object
 * fetched by a fixed UUID. Both the archive packer and retrievePackageFile resolve that name under
 * the deploy packages directory. When the snort repository reports Snort 3 enabled, no version
 * entries and no tarball are produced.
 */
package com.cisco.ngfw.onbox.deploy.packages;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SRUDeploymentInfo
        implements RequiredPackageInfo, ApplyerVersionInfo, CreateDeploymentArchiveInfo {

    private static final Logger logger =
            LoggerFactory.getLogger(SRUDeploymentInfo.class);

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Value("${deploy.packages.location}")
    public String deployPackagesDirectory;

    /**
     * Path of the SRU conf file, passed through Utils.relocateFile before it is read.
     */
    @Value("${sruFile.location}")
    public String sruConfFileName;

    /**
     * Path of the properties file holding SRU_MD5SUM, read as given.
     */
    @Value("${sruMd5sumFile.location}")
    public String sruMd5sumFile;

    @Autowired
    SnortRepository snortRepository;

    /**
     * Maps each key allowed in the SRU conf file to the name stored in the returned properties; a
     * key not listed here fails the whole load.
     */
    protected static Properties SRUCONF_PROPERTY_MAPPING;
    static {
        SRUCONF_PROPERTY_MAPPING = new Properties();
        SRUCONF_PROPERTY_MAPPING.setProperty("POLICY", "policy_version");
        SRUCONF_PROPERTY_MAPPING.setProperty("MODULE", "modpack_version");
        SRUCONF_PROPERTY_MAPPING.setProperty("CURRENT_BUILD", "sru_build");
        SRUCONF_PROPERTY_MAPPING.setProperty("CURRENT_VERSION", "sru_version_only");
        SRUCONF_PROPERTY_MAPPING.setProperty("RULES", "rulepack_version");
        SRUCONF_PROPERTY_MAPPING.setProperty("DECODER", "decoder_version");
        SRUCONF_PROPERTY_MAPPING.setProperty("SRU_MD5SUM", "sru_md5sum");
    }

    // load values from sru.conf and the md5sum file into the mapped property names.
    // Any missing file, unknown property or empty value fails the deployment.
    @Override
    public Properties retrieveApplyerVersionInfoEntries() {

        // Cleared by any missing file, unknown key, empty value or IOException; when it ends
        // false, the method throws a DeploymentException instead of returning a partial result.
        boolean success = true;
        File sruConfFile = new File(Utils.relocateFile(sruConfFileName));
        Properties keyValues = new Properties();

        if (snortRepository.isSnort3Enabled()) {
            // no SRU version entries with snort3
            return keyValues;
        }
        try {
            if (sruConfFile.exists()) {
                logger.info("Loading all properties from " + sruConfFile.getName() + " into database.");
                Properties sruConfValues = new Properties();

                sruConfValues.load(new FileReader(sruConfFile));

                // read all the values from sru.conf and put them into a
                // key/value structure
                for (Object key: sruConfValues.keySet()) {
                    // load each property value we need into staging area so
                    // that a failure with the current file keeps none of its values
                    Object newKeyName = SRUCONF_PROPERTY_MAPPING.get(key);
                    if (newKeyName != null) {
                        // the object may have a null value defined
                        Object sruConfObject = sruConfValues.get(key);
                        // A whitespace-only value counts as missing, while a non-empty value is
                        // stored untrimmed.
                        if (sruConfObject != null && !sruConfObject.toString().trim().isEmpty()) {
                            keyValues.setProperty(newKeyName.toString(), sruConfValues.get(key).toString());
                        } else {
                            // the property is missing a value
                            logger.error(key.toString() + " does not have a value in the file: " + sruConfFile.getName());
                            success = false;
                            // Stops at the first bad key, so the remaining keys are not checked.
                            break;
                        }
                    } else {
                        logger.error(sruConfFile.getName() + "file contains an unknown property: " + key.toString());
                        success = false;
                        break;
                    }
                }
            } else {
                logger.error(sruConfFile.getName() + " file does not exist.");
                success = false;
            }

            if (success) {
                // Combined version: for example, CURRENT_VERSION 1.2 and CURRENT_BUILD 5 give
                // sru_version 1.2-5.
                keyValues.setProperty("sru_version",
                        keyValues.getProperty("sru_version_only") + "-" + keyValues.getProperty("sru_build"));

                // get the md5sum value from a separate file
                File md5File = new File(sruMd5sumFile);
                // Only a regular file is accepted, so a missing path or a directory fails the
                // load.
                if (md5File.isFile()) {
                    logger.info("Loading all properties from " + md5File.getName() + " into database.");
                    Properties sruMd5SumValues = new Properties();
                    sruMd5SumValues.load(new FileReader(md5File));

                    Object sruMd5Object = sruMd5SumValues.get("SRU_MD5SUM");
                    if (sruMd5Object != null && !sruMd5Object.toString().trim().isEmpty()) {
                        // Written after the conf loop, so this value replaces any sru_md5sum
                        // already taken from SRU_MD5SUM in the conf file.
                        keyValues.setProperty("sru_md5sum", sruMd5SumValues.get("SRU_MD5SUM").toString());
                    } else {
                        logger.error("SRU_MD5SUM property is missing from " + md5File.getName());
                        success = false;
                    }
                } else {
                    logger.error(md5File.getName() + " file does not exist.");
                    success = false;
                }
            }
        } catch (IOException e) {
            logger.error("We hit an exception while loading sru properties into database.", e);
            success = false;
        }

        if (!success) {
            // if there is a problem with these conf file let's fail the deployment.
            logger.error(
                    "Adding sru.conf and sru_md5sum.conf properties to database failed.  These conf files should always exist.");
            // Thrown with no message arguments, so the caller sees only the DEPLOY.sruInfoLoadFail
            // key.
            throw new DeploymentException("DEPLOY.sruInfoLoadFail", new String[] { });
        }

        return keyValues;
    }

    @Override
    public Map<File, String> retrieveDeploymentArchiveFiles(final Map<String, Boolean> decisionParams,
                                                            final File dbFile) {
        Map<File, String> fileMap = new HashMap<File, String> (1);
        // With rsync allowed the tarball is left out and the map stays empty; a null tarball under
        // Snort 3 also leaves it empty.
        if(!decisionParams.getOrDefault("rsync_allowed",false)) {
	        File tarballFile = findSRUModulesTarball();
	        if (tarballFile != null) {
	            // For example, modules-1234-x86_64.tgz is placed at
	            // pkg/var/cisco/packages/modules-1234-x86_64.tgz in the archive.
	            fileMap.put(tarballFile, "pkg/var/cisco/packages/" + tarballFile.getName());
	        }
        }
        return fileMap;
    }

    @Override
    public File retrievePackageFile() {
        return findSRUModulesTarball();
    }

    /**
     * Returns null under Snort 3. Otherwise it joins the relocated packages directory and the
     * current tarball name, which comes from a repository lookup on each call.
     */
    public File findSRUModulesTarball() {
        if (snortRepository.isSnort3Enabled()) {
            return null;
        }

        File sruTarBall = new File(
                Utils.relocateFile(deployPackagesDirectory) + "/" + getSRUModulesTarballName());
        return sruTarBall;
    }

    public String getSRUModulesTarballName() {
        SRUVersion sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", new RepositoryParam());

        // A modules version of 1234 gives modules-1234-x86_64.tgz; the architecture part is fixed.
        return "modules-" + sruVersion.getModulesVersion() + "-" + "x86_64"
                + ".tgz";
    }

    @Override
    public String getTableRowName() {
        // Together with getTableRowPath, this names the package row modulepack under
        // /var/cisco/packages/.
        return "modulepack";
    }

    @Override
    public String getTableRowPath() {
        return "/var/cisco/packages/";
    }

    @Override
    public String getUpdateTypeString() {
        return "SRU";
    }
}
