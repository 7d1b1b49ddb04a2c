/*
 * Carries out the lina file stage of a deployment as a state machine action. It opens the
 * deployment database at the archive path and checks the listed lina paths against the root
 * directories. It then backs up the files named in the startup flash table into a rollback
 * directory, copies the deployed files into place and replaces the current flash table with them.
 * Each outcome is reported by queueing a ResponseTrigger, and master runs (doIt with a
 * StartDeployment) queue different triggers from slave runs (doIt with a path). A later commit
 * makes the current flash table the startup one, prunes unused files and drops the backup, while a
 * rollback removes the current files, restores the backups and rewrites the current table from the
 * startup one; the StartDeployment and archive path kept in fields tie these later calls to the
 * last copy run.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Runs as an Action1 so the state machine can call doIt with the StartDeployment message;
 * ChecksumHandler receives the communicators and the response queue that
 * insertResponseTriggerIntoQ feeds.
 */
public class LinaFileCopyActions extends ChecksumHandler implements Action1<StartDeployment>  {

    private static final Logger logger = Logger
            .getLogger(LinaFileCopyActions.class);
    
    /**
     * Message of the current master run. Only doIt(StartDeployment) sets it, and it is read when
     * building success or failure triggers, so those calls need a prior master run.
     */
    private StartDeployment startDeployment;
    /**
     * Deployment database path of the last copy run. cleanupLinaFlash reopens this database during
     * commit, so a copy run must come before the commit.
     */
    private String archivePath;
    
    public LinaFileCopyActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, 
                                                              AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
        super (linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }
    

    /**
     * Builds a failure trigger carrying a FAILURE DeploymentStatus, with errorContent as the log
     * and the message's transaction id. On device model 77, an active or clustered node instead
     * sends the status to the HA standby with an SSP rollback request and returns null. A single
     * device or HA standby on that model gets an SSP rollback trigger that chains
     * LINA_FILE_COPY_FAILURE as its next trigger. Other models get LINA_FILE_COPY_FAILURE
     * directly.
     */
    private ResponseTrigger populateFailedDeploymentStatus(StartDeployment startDeploymentMessage, 
                                    String errorContent) {

        ResponseTrigger trigger = null;
        final DeploymentStatus deploymentStatusMessage = new DeploymentStatus();

        deploymentStatusMessage.setLog(errorContent);
        deploymentStatusMessage.setTimestamp(System.currentTimeMillis());
        deploymentStatusMessage.setTransactionId(startDeploymentMessage.getTransactionId());
        deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        deploymentStatusMessage.setLinaOutput("");

        try{
            // Util.getDeviceModel can throw IOException; in that case nothing is sent and the
            // method returns null.
            if (Util.getDeviceModel().intValue() == 77) {
                EnumeratedDeploymentModes deplMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();

                if(deplMode != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE && 
                        deplMode != EnumeratedDeploymentModes.HA_STANDBY){

                    getLinaCommunicator().sendSspRollbackRequestToHAStandby(deploymentStatusMessage);
                }else {
                    /* The file copy failure trigger follows the SSP rollback */
                    ResponseTrigger nextTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger
                            (EnumeratedTrigger.LINA_FILE_COPY_FAILURE), EnumeratedStates.class,
                            EnumeratedStates.LINA_CONFIG_FILE_COPY_STATE,DeploymentStatus.class,deploymentStatusMessage);
                    trigger = 
                            new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger
                                    (EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE), 
                                    DeploymentStatus.class,deploymentStatusMessage,
                                    ResponseTrigger.class,nextTrigger);
                }
            }else{

                trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger
                        (EnumeratedTrigger.LINA_FILE_COPY_FAILURE), EnumeratedStates.class,
                        EnumeratedStates.LINA_CONFIG_FILE_COPY_STATE,DeploymentStatus.class,deploymentStatusMessage);

            }
        }catch(IOException e){
            logger.error(e);
        }

        return trigger;
    }

    /**
     * Reports the slave's lina copy result on the master. Success queues
     * LINA_CONFIG_FILE_COPY_SUCCESS with the stored StartDeployment, and failure queues the
     * trigger built by populateFailedDeploymentStatus.
     */
    public void handleLinaFileConfResultFromSlave(boolean status){
        ResponseTrigger trigger = null;
        
        if(status){
            trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger
                    (EnumeratedTrigger.LINA_CONFIG_FILE_COPY_SUCCESS), 
                            StartDeployment.class,startDeployment);
        }else {
            trigger = populateFailedDeploymentStatus(startDeployment, "Lina file copy on slave failed");
        }

       insertResponseTriggerIntoQ(trigger);
    }

    /**
     * Performs one copy run and has already queued its outcome trigger when it returns. It returns
     * true once the run finishes, and false after an invalid path, a database error or any other
     * exception. isMaster chooses between master triggers with failure statuses and the slave
     * CLUSTER_SLAVE_* triggers, and only a master times the stage.
     */
    private boolean linaFileCopyOperations(String archivePath, boolean isMaster){
        if(isMaster) {
            TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.LINA_FILE_COPY_TIME);
        }

        DeploymentDbHandler ddb = null;
        String dbName = archivePath;
        // Kept for cleanupLinaFlash, which reopens the same database at commit time.
        this.archivePath = archivePath;

        try {
            ddb = new DeploymentDbHandler();
            ddb.connect(dbName);
            List<LinaFileInfo> files = ddb.getLinaFileInfo();
            Map<String, Boolean> linaDeployRootDirMap = ddb.getLinaRootDir();

            // A missing root directory map is treated as empty, so the path check gets an empty
            // set of root directories alongside the fixed prefix.
            if(linaDeployRootDirMap == null){
                linaDeployRootDirMap = new HashMap<String, Boolean>();
            }
            List<String> invalidPaths = LinaFileInfo.returnInvalidLinaPath(files,
                    linaDeployRootDirMap.keySet(),
                    "/mnt/disk0/");

            // Any invalid path aborts before anything is backed up or copied. The master queues a
            // failure status naming the paths, and a slave queues
            // CLUSTER_SLAVE_APP_CONFIG_APPLY_FAILURE.
            if (invalidPaths != null && !invalidPaths.isEmpty()) {
                logger.error("lina file copy failed. invalid paths detected "
                        + invalidPaths);
                if(isMaster) {
                    final String errorContent = "Lina File Copy failure - Check if the lina files mentioned in the root directories"+invalidPaths;
                    final ResponseTrigger trigger = populateFailedDeploymentStatus(startDeployment, errorContent);
                    insertResponseTriggerIntoQ(trigger);
                    return false;
                }else{
                    final ResponseTrigger trigger = 
                            new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_APPLY_FAILURE));
                    insertResponseTriggerIntoQ(trigger);
                    return false;
                }

            }
            logger.info("Evaluating files to be backed up");
            // create the temp directory used for the backup
            File tmpDir = new File(Constants.TEMP_ROLLBACK_DIR);
            if (!tmpDir.exists()) {
                logger.info(String.format(" making backup directory  %s ",
                        Constants.TEMP_ROLLBACK_DIR));
                // forceMkdir also creates any missing parent directories.
                FileUtils.forceMkdir(tmpDir);
            }

            List<LinaFileInfo> filesAlreadyBackedUp = new ArrayList<LinaFileInfo>();
            boolean skipBackingUp = false;
            /* Retrieve contents from flash tables */
            List<LinaFileInfo> currentFilesInFlash = getFilesFromCurrentFlash();
            // The lookup returns null on any database error, so the null list is replaced by an
            // empty one and the loops below still run.
            if(currentFilesInFlash == null) {
                currentFilesInFlash = new ArrayList<LinaFileInfo>();
            }

            List<LinaFileInfo> startUpFilesInFlash = getFilesFromStartupFlash();
            if(startUpFilesInFlash == null){
                startUpFilesInFlash = new ArrayList<LinaFileInfo>(); 
            }

            logger.info(String.format(" files in startup flash are %s",
                    startUpFilesInFlash));
            // A startup file counts as already backed up only when it is missing from its lina
            // path and present under the rollback directory.
            for(LinaFileInfo file: startUpFilesInFlash) {
                File f = new File(file.getLinaPath());
                  if(!f.exists()){
                      /* Checking in backup dir if modified already */
                      f = new File(Constants.TEMP_ROLLBACK_DIR
                              + File.separator + file.getLinaPath());
                      if(f.exists()) {
                          logger.info(String.format("file %s already backed up"
                                  ,file.getLinaPath()));
                          filesAlreadyBackedUp.add(file);
                      }
                  }
                
            }
            // The backup step is skipped when every startup file is already backed up. For
            // example, 3 startup files with 3 found skips the step, while 3 with 1 found backs up
            // the other 2. An empty startup list gives 0 == 0 and also skips.
            if(filesAlreadyBackedUp.size() == startUpFilesInFlash.size()) {
                skipBackingUp = true;
            }

            // copy the files to a temp directory which can be used for rollback
            if (!skipBackingUp) {
                logger.info("Starting backup of lina flash files ");
                List<LinaFileInfo> filesToBeBackedUp = new ArrayList<LinaFileInfo>();
                filesToBeBackedUp.addAll(startUpFilesInFlash);
                // The entries removed are the same objects held in the startup list, so removeAll
                // matches them even under identity equality.
                filesToBeBackedUp.removeAll(filesAlreadyBackedUp);
                for (LinaFileInfo file : filesToBeBackedUp) {
                    logger.info(String.format(" copying file %s to %s ",
                            file.getLinaPath(), Constants.TEMP_ROLLBACK_DIR
                                    + File.separator + file.getLinaPath()));
                    // The backup keeps the full lina path under the rollback directory, which is
                    // the layout rollbackLinaFileData reads back from.
                    FileOperations.copy(file.getLinaPath(),
                            Constants.TEMP_ROLLBACK_DIR + File.separator
                                    + file.getLinaPath());
                }
                logger.info("Backup of lina flash files complete.");
            }
            // copy the files to lina flash
            for (Map.Entry<String, Boolean> rootDirEntry : linaDeployRootDirMap.entrySet()) {
                DeploymentInfo.getDeploymentInfo().addRootDir(rootDirEntry.getKey());
            }

            if (files != null && !files.isEmpty()) {
                logger.info("Start copy of files to lina flash ");
                for (LinaFileInfo file : files) {
                    // Each file is marked in DeploymentInfo before its copy starts, so a copy that
                    // then throws is still recorded.
                    DeploymentInfo.getDeploymentInfo().markFileAddToLinaFlash(
                            file.getLinaPath());
                    logger.info(String.format(" copying file %s to %s ",
                            file.getDeployPath(), file.getLinaPath()));
                    FileOperations.copy(file.getDeployPath(),
                            file.getLinaPath());
                }
                logger.info("Copy of files to lina flash complete");
                // after the files are copied, replace the current flash entries with the deployed files
                deleteFilesFromCurrentFlash();
                updateFileListToCurrentFlash(files);
            } 

            ResponseTrigger trigger = null;
            if(isMaster) {
                // All the lina file copy is completed at this point. Stop the timer and print the execution time.
                TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.LINA_FILE_COPY_TIME);
                logger.trace("Deployment Time for Lina File Copy: " + TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.LINA_FILE_COPY_TIME) + " milliseconds");

                EnumeratedDeploymentModes mode = 
                        DeploymentInfo.getDeploymentInfo().getDeploymentMode();
                // The master queues success only in single device, HA active or cluster master
                // mode. In any other mode the method returns true with nothing queued.
                if(mode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE || 
                        mode == EnumeratedDeploymentModes.HA_ACTIVE || 
                        mode == EnumeratedDeploymentModes.CLUSTER_MASTER) {

                    trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger
                            (EnumeratedTrigger.LINA_CONFIG_FILE_COPY_SUCCESS), 
                                    StartDeployment.class, startDeployment);
                }
            }else {
                trigger = new ResponseTrigger(FsmTriggerSingletonFactory.
                        getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_FILE_COPY_SUCCESS));
            }

            if(trigger != null){
                insertResponseTriggerIntoQ(trigger);
            }

            return true;

        }catch(SQLException e){
            // Both a database error and any other exception return false. The master gets a
            // failure status, and a slave gets CLUSTER_SLAVE_FILE_COPY_FAILURE rather than the
            // apply failure used for invalid paths.
            logger.error("Could not connect to dB: "+dbName+" ", e);
            if(isMaster) {
                final String errorContent = "DB Connection Failure " +
                                            "DbPath / Connection Error - Check your dB path and make sure the dB exists";
                final ResponseTrigger trigger = populateFailedDeploymentStatus(startDeployment, errorContent);
                insertResponseTriggerIntoQ(trigger);
            }else {
                final ResponseTrigger trigger = 
                        new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_FILE_COPY_FAILURE));
                insertResponseTriggerIntoQ(trigger);
            }
           return false;
            
        }catch(Exception e){
            logger.error("Unexpected exception", e);
            
            if(isMaster) {
                final String errorContent = "Unknown error " + e.getMessage();
                final ResponseTrigger trigger = populateFailedDeploymentStatus(startDeployment, errorContent);
                insertResponseTriggerIntoQ(trigger);
            }else {
                final ResponseTrigger trigger = 
                        new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_FILE_COPY_FAILURE));
                insertResponseTriggerIntoQ(trigger);
            }
            return false;

        }finally {
            // The database is disconnected on every exit, and any error from disconnect is
            // swallowed so it cannot replace the return value.
            if (ddb != null) {
                try {
                    ddb.disconnect();
                }catch(Throwable e) {
                    
                }
            }
        }
    }
    
    /**
     * Master entry: stores the message for later triggers, then derives the deployment database
     * path from it and passes it through Util.relocate before the copy run.
     */
    @Override
    public void doIt(StartDeployment startDeploymentMessage) {
        startDeployment = startDeploymentMessage;
        String archivePath = Util.relocate(
                                StringUtils.getDeploymentDbPath(
                                        startDeploymentMessage));
        
        linaFileCopyOperations(archivePath, true);
    }
    
    /**
     * Slave entry: takes the archive path directly and leaves startDeployment unchanged, which
     * works because the slave branches never build a failure status from it.
     */
    public void doIt(String archivePath) {
        linaFileCopyOperations(Util.relocate(archivePath), false);
    }
    
    /**
     * Finds the files matching the deployment database name and prefix, picks the latest, and
     * drops its first characters up to the length of "/ngfw"; for example "/ngfw/a/b.db" becomes
     * "/a/b.db". Returns an empty string when the lookup throws an IO error.
     */
    public String getArchiveDeploymentDb() {
        
        try {
            List<String> fileList = FileOperations.findFile
                    (Constants.DB_NAME, Constants.DEPLOY_PREFIX + "db");
            logger.debug("Database files found "+fileList);
            String relocated = FileOperations.findLatestFile(fileList);
            return relocated.substring("/ngfw".length());
        } catch (FileNotFoundException e) {
            logger.error(e);
        } catch (IOException e) {
            logger.error(e);
        }
        return "";
    }
    
    /**
     * Loads every CurrentFlashContents row as a LinaFileInfo inside a transaction that is not
     * committed. Returns null if anything throws, and the session is closed in either case.
     */
    private List<LinaFileInfo> getFilesFromCurrentFlash () {
        Session session = AppLauncher.getSessionFactory().openSession();
        List<LinaFileInfo> filesFromCurentFlash = null;

        try {
            session.beginTransaction();
            Query query = session.createQuery("from " + "CurrentFlashContents");
            filesFromCurentFlash = query.list();

            session.disconnect();
        } catch (Throwable ex) {
            logger.error(ex);
        } 
        finally {
            session.close();
        }
        return filesFromCurentFlash;
    }
    
    /**
     * Same lookup for the StartupFlashContents rows, again returning null on any error.
     */
    private List<LinaFileInfo> getFilesFromStartupFlash () {
        Session session = AppLauncher.getSessionFactory().openSession();
        List<LinaFileInfo> filesFromCurentFlash = null;

        try {
            session.beginTransaction();
            Query query = session.createQuery("from " + "StartupFlashContents");
            filesFromCurentFlash = query.list();

            session.disconnect();
        } catch (Throwable ex) {
            logger.error(ex);
        } 
        finally {
            session.close();
        }
        return filesFromCurentFlash;
    }
    /**
     * Saves each deployed file as a CurrentFlashContents row and commits. Errors are only logged,
     * so the caller cannot tell whether the table was refilled.
     */
    private void updateFileListToCurrentFlash(List<LinaFileInfo> files) {
        Session session = AppLauncher.getSessionFactory().openSession();

        try {
            session.beginTransaction();
            for(LinaFileInfo file : files){
                session.save("CurrentFlashContents", file);
            }
            session.getTransaction().commit();
            session.disconnect();
            logger.info(String.format("current flash updated with deployment db file entries %s",
                    files));
        } catch (Throwable ex) {
            logger.error(ex);
        } 
        finally {
            session.close();
        }
    }

    /**
     * Deletes every CurrentFlashContents row and returns the deleted count, or -1 if the delete or
     * the commit throws.
     */
    private int deleteFilesFromCurrentFlash() {
        Session session = AppLauncher.getSessionFactory().openSession();
        int result = -1;
        try {
            session.beginTransaction();
            Query query = session.createQuery("delete CurrentFlashContents");
            result = query.executeUpdate();
            session.getTransaction().commit();
            session.disconnect();
            logger.info("current flash contents in database cleared");
            return result;
        } catch (Throwable ex) {
            logger.error(ex);
            return result;
        } 
        finally {
            session.close();
        }        
    }
    
    /**
     * Commit step: first prunes lina flash against the deployment database of the last copy run.
     * Then, in one transaction, it replaces all StartupFlashContents rows with copies of the
     * current rows, so a later rollback restores to this deployment. Returns writeMemLog with a
     * success or failure line appended.
     */
    public String commitLinaFileData(String writeMemLog) {
        boolean isNodeRejoin = false;
        DeploymentInfo.getDeploymentInfo().getDeploymentMode();
        cleanupLinaFlash();
        Session session = AppLauncher.getSessionFactory().openSession();
        int result = -1;
        try {
            session.beginTransaction();
            Query query = session.createQuery("delete StartupFlashContents");
            result = query.executeUpdate();
            query = session.createQuery("from CurrentFlashContents");
            List<LinaFileInfo> entries = query.list();

            if (entries != null && !entries.isEmpty()) {
                for (LinaFileInfo entry : entries) {
                    // A new LinaFileInfo is built from each loaded row, so a separate object is
                    // saved under the startup entity name.
                    LinaFileInfo startupEntry = new LinaFileInfo(entry);
                    session.save("StartupFlashContents", startupEntry);
                }

            }
            

            session.getTransaction().commit();
            session.disconnect();
            logger.info("startup flash contents in database cleraed");
            // The backup directory is removed only after the tables are committed; if anything
            // throws first, the backups remain for a rollback.
            FileOperations.removeDirectory(Constants.TEMP_ROLLBACK_DIR);
            
            writeMemLog = writeMemLog + "\nCommitted lina file data.\n";
            return writeMemLog;
        } catch (Throwable ex) {
            logger.error(ex);
            writeMemLog = writeMemLog + "\nfailed to commit lina file data.\n";
            return writeMemLog;
        } 
        finally {
            session.close();
         }
                
    }
    /**
     * Rollback: deletes from disk every file listed in the current flash table and clears that
     * table. It then copies back each startup file that has a backup, re-saves every startup entry
     * as a current entry and removes the backup directory. The outcome is appended to the status
     * log when deploymentStatus is not null.
     */
    public void rollbackLinaFileData(DeploymentStatus deploymentStatus) {
        logger.info("lina file rollback start");
        boolean isNodeRejoin = false;
        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentInfo.getDeploymentInfo().getDeploymentMode();
        try {
            isNodeRejoin = DeploymentInfo.getDeploymentInfo().isHaSetupInProgress();
            List<LinaFileInfo> filesFromStartUp = getFilesFromStartupFlash();
            List<LinaFileInfo> filesFromCurrent = getFilesFromCurrentFlash();
            // Current files are removed before restoring, so a startup file at the same path is
            // replaced by its backup rather than deleted afterwards.
            for(LinaFileInfo file : filesFromCurrent) {
               logger.info(String.format("removing file %s ",file.getLinaPath()));
               FileOperations.removeFile(file.getLinaPath());
                
            }
            session.beginTransaction();
            Query query = session.createQuery("delete CurrentFlashContents");
            query.executeUpdate();
            
            for(LinaFileInfo file : filesFromStartUp) {
               if(file!=null) {
                   File f = new File(Constants.TEMP_ROLLBACK_DIR
                           + File.separator + file.getLinaPath());
                   /* A backup may not exist for every file,
                    * so continue with the rollback without it
                    */
                   if(f.exists()) {
                       logger.info(String.format("restoring file %s "
                               ,file.getLinaPath()));
                       FileOperations.copy(Constants.TEMP_ROLLBACK_DIR
                               + File.separator + file.getLinaPath(), file.getLinaPath());
                   } else {
                       logger.info(String.format("unable to restore file %s , file not found"
                           ,file.getLinaPath()));
                   }
                   // The entry is saved even when no backup was found, so after a committed
                   // rollback the current table lists every non-null startup entry.
                   LinaFileInfo currentEntry = new LinaFileInfo(file);
                   session.save("CurrentFlashContents",currentEntry);
               }
            }
                
           
            session.getTransaction().commit();
            session.disconnect();
            logger.info("Lina file rollback complete");
            // Runs only after the commit, so a failure earlier in the rollback keeps the backup
            // directory.
            FileOperations.removeDirectory(Constants.TEMP_ROLLBACK_DIR);
            if (deploymentStatus != null) {
                deploymentStatus.setLog(deploymentStatus.getLog() + "\n Lina Files Rollback successful\n");
            }
        } catch (Throwable ex) {
            logger.error(ex);
            if (deploymentStatus != null) {
                deploymentStatus.setLog(deploymentStatus.getLog() + "\n Lina Files Rollback failed\n");
            } 
        }
        finally {
            session.close();
         }
        
    }
    /**
     * Prunes each root directory named in the deployment database through deleteFilesNotMatching.
     * A root flagged true is passed a null retain list, and a root flagged false is passed the
     * lina paths listed for this deployment, so only those are kept. Errors are logged, and the
     * database is disconnected afterwards.
     */
    private void cleanupLinaFlash() {
        logger.trace("Cleaning up non referred files in lina Flash");
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        String dbName = archivePath;

        try {
            ddb.connect(dbName);
            List<LinaFileInfo> files = ddb.getLinaFileInfo();
            List<String> filesToRetain =
                    LinaFileInfo.getLinaPathList(files);
            
            Map<String, Boolean> rootDirMap = ddb.getLinaRootDir();
            for(Map.Entry<String, Boolean> rootDir : rootDirMap.entrySet()) {
                boolean deleteDir = rootDir.getValue() ;
                if(deleteDir){
                    FileOperations.deleteFilesNotMatching(new File(rootDir.getKey()), null);
                }else {
                    FileOperations.deleteFilesNotMatching(new File(rootDir.getKey()), filesToRetain);
                    
                }
            }

        }catch(Exception e){
            logger.error("Unexpected exception", e);
        }finally{
            ddb.disconnect();
        }
    }

    public void handleAppSyncDoneFailureResponseFromLina(String appSyncDoneResponseStatus) {
        logger.error("Received app-sync-done failure with status:" + appSyncDoneResponseStatus + " from LINA during AppSync/NewNode join process."
                + " New Node lost connectivity with Master now. Please check SlaveNode logs for more details");
        // Queues CLUSTER_DEPLOYMENT_END_NOTIFICATION only while HA setup is in progress; otherwise
        // the failure is only logged.
        if(DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
            ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION));
            insertResponseTriggerIntoQ(trigger);
        }
    }

    public void sendSlaveFileCopyRollbackDoneTrigger(String archivePath) {
        // Moves the slave on to the snort app rollback step, carrying the archive path in the
        // trigger.
        ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_SNORTAPP_ROLLBACK_ON_SLAVE),
                String.class, archivePath);
        insertResponseTriggerIntoQ(trigger);
    }

    public void sendSlaveFileCopyCommitDoneTrigger(String archivePath) {
        // Moves the slave on to the snort app commit step, carrying the archive path in the
        // trigger.
        ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_SNORTAPP_COMMIT_ON_SLAVE),
                String.class, archivePath);
        insertResponseTriggerIntoQ(trigger);
    }

    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(String errorResponseMessage) {

        EnumeratedDeploymentModes deploymentMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
        // Only an HA active or cluster master node ends the deployment on these lina failures,
        // using the trigger built by HelperUtils.
        if (deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE || deploymentMode == EnumeratedDeploymentModes.CLUSTER_MASTER) {
            insertResponseTriggerIntoQ(
                    HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
        }
    }

    public StartDeployment getStartDeployment() {
        return startDeployment;
    }


    /**
     * After the parent has handled the checksum response, this clears the startup checksum during
     * slave prepare flag on the shared clustering state.
     */
    @Override
    public void handleStartupCheckSumResponse(HashMapStringWrapper wrapper) {
        super.handleStartupCheckSumResponse(wrapper);
        
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        clusteringDeploymentGlobalVars.setStartUpChecksumDuringSlavePrepare(false);
        
    }

}
