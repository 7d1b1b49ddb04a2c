package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.utils.TarUtil;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is for updating the policy_deployment.db present in policy.bundle for deployment
 *
 */
public class PolicyBundleModifier {
    private static Logger logger = Logger.getLogger(PolicyBundleModifier.class);
    
    private DeploymentContext deploymentContext ;

    public PolicyBundleModifier(DeploymentContext context){
        this.deploymentContext = context;
    }

    /**
     * Updates the policy db for rollback deployment and repacks the policy bundle in the deploy folder
     * @return false if the temp directory could not be created or the db could not be updated.
     */
    public boolean modifyRequiredPackages()  throws IOException{
        // The temp directory is always removed on exit, whether the method returns, fails to
        // create it or throws, so no stale extraction survives into the next run.
        File tempDirectory = new File(Constants.DEPLOY_PREFIX_TEMP);
        try {
            // A leftover directory from an earlier run is cleared first, because mkdir below
            // returns false when the directory already exists.
            if(tempDirectory.exists()) {
                logger.info("Deleting the older directory " + tempDirectory.getAbsolutePath());
                FileOperations.removeDirectory(Constants.DEPLOY_PREFIX_TEMP);
            }
    
            if(!tempDirectory.mkdir()){
                logger.error("Unable to create tempDirectory " + tempDirectory.getAbsolutePath());
                return false;
            }
            
            // The bundle is unpacked before the db is touched so the repacked archive keeps every
            // other file of the original bundle.
            extractTarFile(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME,Constants.DEPLOY_PREFIX_TEMP);
    
            String relocatedPolicyDbPath = Util.relocate(deploymentContext.getPolicyDbPath());
            // A failed db update stops here, so the bundle in the deploy folder is left untouched.
            if(!updateRequiredPackagesInDb(relocatedPolicyDbPath)){
                logger.error("Unable to update " + relocatedPolicyDbPath + " for rollback deployment");
                return false;
            }
    
            // The copy goes to db/<transactionId>/ inside the extracted tree, replacing the db the
            // bundle came with.
            String tmpDbDir = 
                        Constants.DEPLOY_PREFIX_TEMP + File.separator + "db" + File.separator 
                                + deploymentContext.getTransactionId() + File.separator + Constants.DB_NAME;
    
            copyPolicyDeployDbToTmpDbDir(relocatedPolicyDbPath, tmpDbDir);
    
            // The archive is built from the whole temp tree and then replaces the bundle in the
            // deploy folder.
            createTarFileAndMoveToDeploy(Constants.DEPLOY_PREFIX_TEMP, Constants.ARCHIVE_NAME, Constants.DEPLOY_PREFIX);
            return true;
        } finally {
            if(tempDirectory.exists()) {
                logger.info("Deleting the older directory " + tempDirectory.getAbsolutePath());
                FileOperations.removeDirectory(Constants.DEPLOY_PREFIX_TEMP);
            }
        }
    }
    
    
    /**
     * Extracts the input archive file to the destination directory
     * @param archiveFilePath source file path
     * @param tempExtractDirectory destination directory
     * @throws IOException 
     */
    public void extractTarFile(String archiveFilePath,String tempExtractDirectory) throws IOException {
        File tarFile = new File(archiveFilePath);

        logger.debug("Tarfile before extracting is : " + tarFile.getAbsolutePath() 
                + " and its size is : " + tarFile.length());
        File destination = new File(tempExtractDirectory);
        TarUtil.extractTarFile(tarFile, destination);

        logger.debug("Able to extract file " + tarFile.getAbsolutePath() + " to " 
                + tempExtractDirectory +" successfully");
    }
    
    /**
     * Updates DeploymentInfo table in policy_deployment db for rollback deployment
     * @param relocatedSourceDbPath
     * @return false if the db could not be connected or updated
     */
    public boolean updateRequiredPackagesInDb(String relocatedSourceDbPath){
        boolean status = false;
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        logger.debug("Updating DeploymentInfo table in " + relocatedSourceDbPath);
        try {
            if(!ddb.connect(relocatedSourceDbPath) ){
                logger.error("Not able to connect deployment db to update "
                        + "Deployment info table,AC Policy may not be updated properly.");
                status = false;
            }else{

                status = ddb.updateDbForRollbackDeployment();
            }

        } finally {
            logger.info("updated db for Rollback deployment? " + status);
            ddb.disconnect();
        }
        return status;
    }
    
    /**
     * Copies Policy Deployment DB to temp directory to create 
     * policy bundle to ensure original policy deployment object is not overwritten
     * @param relocatedSourceDbPath
     * @param relocatedDestDbFile
     * @throws IOException 
     */
    public void copyPolicyDeployDbToTmpDbDir(String relocatedSourceDbPath,String relocatedDestDbFile) 
            throws IOException{
        List<File> filesToDelete = new ArrayList<File>();
        logger.debug("Deleting " + relocatedDestDbFile);
        filesToDelete.add(new File(relocatedDestDbFile));

        FileOperations.deleteFiles(filesToDelete);

        FileOperations.copy(relocatedSourceDbPath, relocatedDestDbFile);
        logger.debug("Copied policy_deployment db from " + relocatedSourceDbPath + " to " + relocatedDestDbFile );
    }
    
    /**
     * Creates the tar archive file from the source folder and moves it to the destination folder
     * @param relocatedTempExtractDirectory
     * @param archiveName
     * @param relocatedDestinationFolder
     * @throws IOException 
     */
    public void createTarFileAndMoveToDeploy(String relocatedTempExtractDirectory,String archiveName,String 
            relocatedDestinationFolder ) throws IOException{
        File destination = new File(relocatedTempExtractDirectory);
        // The archive is written inside the directory being archived; the file list is taken
        // before creation, so the new archive is not part of its own contents.
        File tarFile = new File(relocatedTempExtractDirectory + archiveName);

        List<File> listOfFiles = new ArrayList<File>();
        FileOperations.getListOfFilesInDirectory(destination,listOfFiles);
        logger.debug("Number of files in the location : "+destination+" are : "+listOfFiles.size());
        
        FileOperations.createTarFile(tarFile, relocatedTempExtractDirectory,
                listOfFiles.toArray(new File[0]));

        logger.debug("Tarfile after creating is : "+tarFile.getAbsolutePath() 
                + " and its size is : "+ tarFile.length());

        File policyBundleInDeployFolder = new File(relocatedDestinationFolder + archiveName);
        
        List<File> bundlesToDelete = new ArrayList<File>();
        bundlesToDelete.add(policyBundleInDeployFolder);
        logger.debug("Deleting " + policyBundleInDeployFolder);
        // The old bundle is removed before the move so the move target is free.
        FileOperations.deleteFiles(bundlesToDelete);
        
        FileOperations.move(relocatedTempExtractDirectory + archiveName, 
                relocatedDestinationFolder + archiveName);
        
        logger.debug(relocatedTempExtractDirectory + archiveName 
                + " is moved to " + relocatedDestinationFolder + archiveName);
    }
}
