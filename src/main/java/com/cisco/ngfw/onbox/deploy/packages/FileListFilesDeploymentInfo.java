package com.cisco.ngfw.onbox.deploy.packages;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileListFilesDeploymentInfo implements CreateDeploymentArchiveInfo {

    private static final Logger logger = LoggerFactory.getLogger(FileListFilesDeploymentInfo.class);

    @Value("${fileList.location}")
    public String fileListPath;

    @Value("${fileList.archive.location}")
    public String fileListArchivePath;

    @Value("${filelist.deploy.relativeLocation}")
    public String fileListDeployRelPath;

    @Value("${cisco.deploy.pkg.location}")
    public String pkgDeployPath;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Add the param whether we need to archive the fdm files or not.
     */
    @Override
    public void addDeploymentArchiveDecisionParams(Map<String, Boolean> generateDeployPackageParams,
                    FTDDeploymentContext deploymentContext) {
        generateDeployPackageParams.put(ADD_FDM_FILES, deploymentContext.isAddFdmFiles());
    }

    /**
     * Adds the archive files to the list if we need to deploy file list files.  Adds the file list tar file created to deploy. 
     * @param generateDeployPackageParams
     * @param db        SQLLITE db file.
     * @return  returns the list of files that needs to be added to the tar file created to deploy.
     * @throws DeploymentException
     */
    @Override
    public Map<File, String> retrieveDeploymentArchiveFiles(final Map<String, Boolean> generateDeployPackageParams,
                    final File db) {
        final Map<File, String> fileMap = new HashMap<>(1);

        // File lists are archived only when the FDM files flag is set. A missing key counts as
        // false.
        if (generateDeployPackageParams.getOrDefault(ADD_FDM_FILES, false)) {
            final File fileListTar = findFileListsArchive();
            if (fileListTar != null) {
                // The entry name is the configured relative prefix joined directly to the tar
                // name, so that prefix must end with a separator.
                fileMap.put(fileListTar, fileListDeployRelPath + fileListTar.getName());
            }
        }

        return fileMap;
    }

    /**
     * Create a tar file of fileList direcotry and return this file
     * @return tar file containing file list files
     * @throws DeploymentException
     */
    public File findFileListsArchive() {

        // Archive the file list directory and return the tar file
        File fileListDir = new File(Utils.relocateFile(fileListPath));
        File fileListTar = new File(Utils.relocateFile(fileListArchivePath));
        if (!fileListDir.exists()) {
            return null;
        }

        // An old tar is deleted first so createTarFile writes a fresh file. Otherwise, only the
        // direct parent is created, because mkdir does not create ancestors.
        if (fileListTar.exists()) {
            logger.info("Deleting the existing file-lists file.");
            fileListTar.delete();
        } else if (!fileListTar.getParentFile().exists()) {
            fileListTar.getParentFile().mkdir();
        }

        try {
            NGFWFileUtils.createTarFile(fileListDir, fileListTar);
            return fileListTar;
        } catch (IOException e) {
            logger.error("Unable to archive the file lists files.", e);
            throw new DeploymentException("DEPLOY.archiveError");
        }
    }

}
