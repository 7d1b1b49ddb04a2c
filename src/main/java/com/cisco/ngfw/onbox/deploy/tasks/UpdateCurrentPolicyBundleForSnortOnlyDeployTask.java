/*
 * Rebuilds the current policy bundle archive after a snort-only deployment. It extracts the
 * archive into a fresh exploded directory and overwrites the single db subdirectory's
 * policy_deployment.db with the current deploy db. It then copies in the current modules or lsp
 * tarball, depending on isSnort3Enabled, plus the vdb tarball, and re-tars the directory over the
 * same archive path. IOExceptions become a DeploymentException. The finally block removes the
 * exploded directory on success and on failure.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.deploy.RequiredPackagesDeployExporter;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UpdateCurrentPolicyBundleForSnortOnlyDeployTask extends FTDDeploymentTask {
    private static Logger logger = LoggerFactory.getLogger(UpdateCurrentPolicyBundleForSnortOnlyDeployTask.class);

    private static final String DB = "db";
    private static final String TGZ = "tgz";
    private static final String MODULES = "modules";
    private static final String VDB = "vdb";
    /**
     * Public, so other code can refer to the bundle's file name.
     */
    public static final String ARCHIVE_NAME = "current-policy-bundle.tgz";
    private static final String ARCHIVE_EXPLODED_DIRECTORY = "current-policy-bundle_exploded";
    /**
     * A relative path used both under the deploy archive directory, for the current packages, and
     * inside the exploded bundle, for the old ones.
     */
    private static final String PKG = "pkg/var/cisco/packages";


    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    public String deployArchiveDir;

    @Autowired
    RequiredPackagesDeployExporter requiredPackagesDeployExporter;

    @Autowired
    SnortRepository snortRepository;

    @Override
    protected void execute() {
        logger.info("Executing UpdateCurrentPolicyBundleForSnortOnlyDeployTask ");
        File currPolicyBundleExplodedDir = null;
        try {
            /*
             * Extract current-policy-bundle
             */
            String currentPolicyBundlePath = Utils.relocateFile(deployArchiveDir+ File.separator+ARCHIVE_NAME);
            String explodedDirPath = Utils.relocateFile(deployArchiveDir+File.separator+ARCHIVE_EXPLODED_DIRECTORY);

            //Check if exploded directory already exists, if yes then delete it
            currPolicyBundleExplodedDir = new File(explodedDirPath);
            // Clears any exploded directory left from an earlier run, so the untar starts from an
            // empty tree.
            NGFWFileUtils.deleteExplodedDirectory(currPolicyBundleExplodedDir);

            File archiveFile = new File(currentPolicyBundlePath);
            logger.info("Untar source:"+currentPolicyBundlePath+" to destination directory:"+explodedDirPath);
            NGFWFileUtils.unTarPolicyBundle(currentPolicyBundlePath, explodedDirPath);
            logger.info("Un tarred the "+ARCHIVE_NAME + " file to destination directory:"+explodedDirPath);

            logger.info("List of untarred files "+currPolicyBundleExplodedDir.listFiles());
            for (final File file : currPolicyBundleExplodedDir.listFiles()) {
                logger.info("File: "+file.getAbsolutePath());
            }

            /* Copy policy_deployment.db into the exploded directory */
            String dbFolderPathInExplodedCBP = Utils.relocateFile(explodedDirPath + File.separator + DB
                    + File.separator);
            logger.info("policy_deployment.db should be in the following location in the exploded cpb directory: "
                    + dbFolderPathInExplodedCBP);

            String lastDeployDBDirectory = null;
            File lastDeployDBParentDirectory = new File(dbFolderPathInExplodedCBP);
            // listFiles returns null when the path is not a directory or cannot be read, and the
            // check below treats that as a broken bundle.
            File[] files = lastDeployDBParentDirectory.listFiles();
            if (files!=null && files.length != 0) {
                logger.info("Files in the directory: "+lastDeployDBParentDirectory.getAbsolutePath());
                for (final File file : files) {
                    logger.info("File: "+file.getAbsolutePath());
                }
            }

            // The db folder must hold exactly one entry. For example, 0 or 2 entries, or a null
            // listing, throw a DeploymentException. That exception is not an IOException, so it
            // skips the catch below, but the finally still runs.
            if (files == null || (files != null && files.length != 1)) {
                logger.error("Incorrect folder structure in directory:"+lastDeployDBParentDirectory.getAbsolutePath());
                logger.error("Cannot update CBP.tgz with policy_deployment.db and modules*.tgz");
                throw new DeploymentException("DEPLOY.currenrPolicyBundleUpdateFailed", new String[0]);
            } else {
                lastDeployDBDirectory = files[0].getName();
            }
            logger.info("lastDeployDBDirectory : "+lastDeployDBDirectory);

            // The single entry's name is used as the subdirectory that holds policy_deployment.db.
            String oldPDLocation = Utils.relocateFile(dbFolderPathInExplodedCBP
                    + lastDeployDBDirectory
                    + File.separator + "policy_deployment.db");
            String currentPDLocation = context.getDeployDbLocation();
            // The bundle's db is replaced with the db of the current deployment taken from the
            // context.
            NGFWFileUtils.copyFile(currentPDLocation, oldPDLocation);
            logger.info("Copied " + currentPDLocation + " into the current policy bundle exploded directory: "
                    + oldPDLocation);

            /* Update the modules.tgz or the lsp.tgz based on the version of snort */
            String oldPackagesAbsolutePath = Utils.relocateFile(explodedDirPath + File.separator + PKG + File.separator);
            if(!snortRepository.isSnort3Enabled()) {
                // The search runs before the copy, so it finds the file already in the bundle. For
                // example, with modules-1.tgz in the bundle and modules-2.tgz current, 2 is copied
                // in and 1 is deleted. With the same name, the copy simply overwrites it.
                File oldModuleFile = NGFWFileUtils.searchFileWithExtensionInDir(oldPackagesAbsolutePath, MODULES, TGZ);
                File currentModulesFile = new File(Utils.relocateFile(deployArchiveDir + File.separator + PKG + File.separator)
                        + requiredPackagesDeployExporter.getSRUModulesTarballName());
                // If the current modules tarball does not exist, nothing is copied and the old one
                // stays.
                if (currentModulesFile != null && currentModulesFile.exists()) {
                    FileUtils.copyFile(currentModulesFile, new File(oldPackagesAbsolutePath + currentModulesFile.getName()));
                    logger.info("Copied " + currentModulesFile.getPath() + " into the current policy bundle exploded directory "
                            + oldPackagesAbsolutePath);
                    if (null != oldModuleFile && !oldModuleFile.getName().equals(currentModulesFile.getName())) {
                        FileUtils.deleteQuietly(oldModuleFile);
                        logger.info("Deleted the old modules file:" + oldModuleFile.getAbsolutePath() + " from the current policy exploded directory");
                    }
                }
            } else {
                File currentLspFile = new File(Utils.relocateFile(deployArchiveDir + File.separator + PKG + File.separator)
                        + requiredPackagesDeployExporter.getLspTarballName());
                // Unlike the modules branch, no older lsp file is searched for or deleted.
                if (currentLspFile != null && currentLspFile.exists()) {
                    FileUtils.copyFile(currentLspFile, new File(oldPackagesAbsolutePath + currentLspFile.getName()));
                    logger.info("Copied " + currentLspFile.getPath() + " into the current policy bundle exploded directory "
                            + oldPackagesAbsolutePath);
                }
            }

            /* Always copy over the vdb file */
            File oldVdbFile = NGFWFileUtils.searchFileWithExtensionInDir(oldPackagesAbsolutePath, VDB, TGZ);
            // There is no exists check here. If the vdb source is missing, FileUtils.copyFile
            // throws an IOException, which is rethrown below as a DeploymentException.
            File currentVdbFile = new File(Utils.relocateFile(deployArchiveDir+ File.separator + PKG + File.separator)
                    + requiredPackagesDeployExporter.getVDBPackageTarballFileName());
            FileUtils.copyFile(currentVdbFile, new File(oldPackagesAbsolutePath+currentVdbFile.getName()));
            logger.info("Copied " + currentVdbFile.getPath() + " into the current policy bundle exploded directory " +
                    oldPackagesAbsolutePath);
            if (null != oldVdbFile && !oldVdbFile.getName().equals(currentVdbFile.getName())) {
                FileUtils.deleteQuietly(oldVdbFile);
                logger.info("Deleted the old vdb file:"+oldVdbFile.getAbsolutePath()+" from the current policy exploded directory");
            }

            /*
             * Tar up updated exploded directory
             */
            NGFWFileUtils.createTarFile(currPolicyBundleExplodedDir,archiveFile);
            logger.info("Updated the " + ARCHIVE_NAME + " file");
        } catch (IOException e) {
            logger.error("UpdateCurrentPolicyBundleForSnortOnlyDeployTask failed " +e);
            throw new DeploymentException("DEPLOY.currenrPolicyBundleUpdateFailed", e, new String[0]);
        } finally {
            //Delete the exploded directory irrespective of deployment is successful or fails
            NGFWFileUtils.deleteExplodedDirectory(currPolicyBundleExplodedDir);
        }
    }
}
