/*
 * Packs the files needed for a deployment into a gzip-compressed tar named policy-bundle.tgz under
 * the deploy archive directory. The contents come from every injected CreateDeploymentArchiveInfo
 * in two passes. First, each one adds entries to a shared map of decision parameters. Then each
 * one returns a map from a source file to its path inside the archive. If there are no
 * contributors, no archive is written. If writing fails, the partial archive is deleted.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.packages.CreateDeploymentArchiveInfo;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateDeploymentArchiveTask extends FTDDeploymentTask {

    private static Logger logger = LoggerFactory.getLogger(CreateDeploymentArchiveTask.class);

    @VisibleForTesting
    static final String ARCHIVE_NAME = "policy-bundle.tgz";

    @Override
    protected void execute() {
        String dbLocation = deployDBLocation;
        createDeploymentArchive(dbLocation);
    }

    /**
     * Stays an empty list when no CreateDeploymentArchiveInfo beans exist, because the injection
     * below is optional.
     */
    protected List<CreateDeploymentArchiveInfo> createDeploymentArchiveInfoList = new ArrayList<>(0);

    @Autowired(required = false)
    private void getCreateDeploymentArchiveInfoList(List<CreateDeploymentArchiveInfo> createDeploymentArchiveInfoList) {
        this.createDeploymentArchiveInfoList = createDeploymentArchiveInfoList;
    }

    protected void createDeploymentArchive(String deploymentDBLocation) {
        boolean success = false;
        // Root against which the database path is made relative. The relative form is used only
        // for logging.
        Path rootPath = Paths.get(new File(Utils.relocateFile(deployArchiveDir)).getAbsolutePath());
        File archiveFile = new File(Utils.relocateFile(deployArchiveDir + "/" + ARCHIVE_NAME)).getAbsoluteFile();
        File dbFile = new File(deploymentDBLocation);
        String relativeDbFile = rootPath.relativize(dbFile.toPath()).toString();

        // A missing database fails before the archive file is opened, so nothing is left behind.
        if (!dbFile.exists()) {
            logger.error("Couldn't find the db at: " + deploymentDBLocation);
            throw new DeploymentException("DEPLOY.archiveError");
        }

        logger.debug("rootPath: {}", rootPath);
        logger.debug("archiveFile: {}", archiveFile);
        logger.debug("dbFile: {}", dbFile);
        logger.debug("relativeDbFile: {}", relativeDbFile);

        TarArchiveOutputStream tarOut = null;

        // Returns before the output stream is opened, so with no contributors no archive file is
        // created.
        if ( null == createDeploymentArchiveInfoList || createDeploymentArchiveInfoList.isEmpty() ) {
            logger.warn("no CreateDeploymentArchiveInfo found, nothing to pack into deployment archive");
            return;
        }
        try {
            tarOut = new TarArchiveOutputStream(
                    new GzipCompressorOutputStream(new BufferedOutputStream(new FileOutputStream(archiveFile))));
            //allow file paths longer than the tar header limit.
            tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            //create a map of decision parameters to skip files
            Map<String, Boolean> decisionParams = new HashMap<>(3);
            // Every contributor adds its parameters before any contributor lists files, so each
            // file list is built with the full set of decisions.
            createDeploymentArchiveInfoList.stream().forEach(archiveInfo -> archiveInfo.addDeploymentArchiveDecisionParams(decisionParams, context));

            for (CreateDeploymentArchiveInfo info: createDeploymentArchiveInfoList) {
                // Keys are source files and values are entry names inside the tar. Contributors
                // that return null or an empty map are skipped.
                Map<File,String> fileMap = info.retrieveDeploymentArchiveFiles(decisionParams, dbFile);
                if ( null == fileMap || fileMap.isEmpty() ) {
                    logger.info("info " + info.getClass().getSimpleName() + " returned no files to archive");
                    continue;
                }

                for ( Map.Entry<File, String> fileEntry : fileMap.entrySet() ) {
                   logger.debug("adding file "+fileEntry.getKey()+" with path "+fileEntry.getValue()+" from info "+info.getClass().getSimpleName());
                   NGFWFileUtils.addAnArchiveEntry(tarOut, fileEntry.getKey(), fileEntry.getValue());
                }
            }

            // finish writes the tar end records. success is set only after it, so any earlier
            // exception, checked or unchecked, leads to deletion in the finally block.
            tarOut.finish();
            success = true;
        } catch (IOException e) {
            logger.error("Error creating deployment tar file. Cleaning any intermediate files.", e);
            // The IOException is wrapped as an archive error. The finally block still closes the
            // stream and removes the partial file.
            throw new DeploymentException("DEPLOY.archiveError", e);
        } finally {
            if (tarOut != null) {
                try {
                    tarOut.close();
                } catch (IOException e) {
                    logger.warn("Failed to close tar file: " + archiveFile.getName());
                    // A second, quiet close so a failure while closing does not hide the original
                    // outcome of the method.
                    IOUtils.closeQuietly(tarOut);
                }
            }
            // Remove the partial tar file if there was an error before or while archiving.
            if (!success && archiveFile.exists()) {
                archiveFile.delete();
            }
        }
    }

}
