/*
 * Pulls HA sync artifacts from the peer node by running the rsync command-line client against the
 * peer's rsync daemon, and gates every transfer on a flag read from a properties file.
 * getAllHASyncFiles builds the file names for one transaction, fetches them in a single rsync run
 * through getFilesFromPeer, and then checks them against their MD5 files. getDbForRecycling
 * fetches a single database file through getFileFromPeer. Both fetch methods take the peer address
 * from the local node role stored in HAConfiguration, so that entity must exist. The allow flag is
 * cached in rsyncIsAllowed after the first read, so a later change to the properties file is not
 * seen by the same instance.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataFolderUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.models.ha.HANodeRole;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RsyncUtils {

    private static final String RSYNC_CMD = "/usr/bin/rsync";      
    private static final String RSYNC_OPTS = "-zav";
    private static final String RSYNC_URL_FORMAT = "rsync://%s:11789/%s/%s";
    private static final String FDMHA_DIR_MOUNT = "fdmha";
    public static final String TGZ_POSTFIX = ".tgz";
    public static final String DAT_POSTFIX = ".dat";
    public static final String MD5_POSTFIX = ".md5";
    public static final String SIX_SIX_ZERO = "6.6.0";
    private static final String NGFW_MANAGER_RSYNC_PROPERTY = "replicate_policy_bundle_using_rsync";
    private static final long DEFAULT_TIMEOUT = 60L * 60L * 1000L ; // 60 minutes in milliseconds.

    /**
     * Keyed by this node's role; both fetch methods look up the current role here to get the host
     * part of the rsync source URL.
     */
    private static final EnumMap<HANodeRole,String> MY_ROLE_TO_PEER_IP_MAP = new EnumMap<>(HANodeRole.class);
    static {
        MY_ROLE_TO_PEER_IP_MAP.put(HANodeRole.HA_PRIMARY,"169.252.0.2");
        MY_ROLE_TO_PEER_IP_MAP.put(HANodeRole.HA_SECONDARY,"169.252.0.1");
    }

    private static Logger logger = LoggerFactory.getLogger(RsyncUtils.class);

    // cached result of reading the rsync property, null until first checked
    protected Boolean rsyncIsAllowed = null;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    HADeployMetaDataFolderUtils haDeployMetaDataUtils;

    @Value("${haSync.rsyncdPropertiesFile.location}")
    String ngfwManagerPropFilePath;
    
    @Value("${haSync.location}")
    String haSyncFileLocation;
    
    @Value("${haDeltaSync.location}")
    String haDeltaSyncFileLocation;

    @Value("${cisco.deploy.neo4jexportpolicy.filename:neo4jexport-policy.db}")
    protected String neo4jExportPolicyDbFile;

    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db}")
    protected String deployDbsDir;

    /**
     * Turns bare file names into paths under the transaction's folder on the peer mount; for
     * example, transaction "t1" with "a.dat" gives "t1" + File.separator + "a.dat". A null or
     * empty list yields a new empty list rather than null.
     */
    private List<String> prependAllStringsWithTransactionId(String transactionId, List<String> targetFiles) {
        if (null == targetFiles || targetFiles.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<String> prependedStrings = new ArrayList<>(targetFiles.size());
        for (String targetFile : targetFiles) {
            prependedStrings.add(transactionId + File.separator + targetFile);
        }

        return prependedStrings;
    }

    /**
     * Fetches the transaction's exported policy database from the peer into
     * deployDbsDir/<transactionId>, creating that folder first. It returns null when the file is
     * absent afterwards, which also happens when rsync is disabled, because getFileFromPeer then
     * returns without copying; a failed rsync run throws ApplicationException instead.
     */
    public File getDbForRecycling(String transactionId) {
        File deployDirForRecycle = new File(deployDbsDir, transactionId);
        if (!deployDirForRecycle.exists()) {
            deployDirForRecycle.mkdirs();
        }
        
        getFileFromPeer(FDMHA_DIR_MOUNT, transactionId+"/"+neo4jExportPolicyDbFile, deployDirForRecycle.getAbsolutePath());

        File recycleDbJustCopied = new File(deployDirForRecycle, neo4jExportPolicyDbFile);
        if (recycleDbJustCopied.exists()) {
            return recycleDbJustCopied;
        } else {
            return null;
        }
    }
    
    /**
     * Does nothing when rsync is disabled. Otherwise it fetches all artifacts in one rsync call
     * into the folder chosen by HADeployMetaDataFolderUtils, then validates each data file that
     * has an MD5 partner; the first mismatch throws ApplicationException naming that file.
     */
    public void getAllHASyncFiles(HADeployMetaData haDeployMetaData) throws ApplicationException{
        if (!isRsyncdAllowed()) {
            return;
        }
        
        logger.debug("getting all ha sync files");
        String targetDir = haDeployMetaDataUtils.getHAArtifactsFolder(haDeployMetaData);
        
        // Only base names are kept, because the peer serves the files under the transaction folder
        // and rsync places each source file directly in targetDir. The MD5 name swaps ".dat" for
        // ".md5", so "x.dat" becomes "x.md5".
        String targetSyncFile = new File(Utils.relocateFile(haDeltaSyncFileLocation)).getName();
        String targetSyncMd5 = targetSyncFile.replace(DAT_POSTFIX, MD5_POSTFIX); 
        String targetDeltaFile = new File(Utils.relocateFile(haSyncFileLocation)).getName();
        String targetDeltaMd5 = targetDeltaFile.replace(DAT_POSTFIX, MD5_POSTFIX);
        
        // Copied into an ArrayList because SRU names are appended below, and a list from
        // Arrays.asList alone is fixed-size.
        List<String> targetFiles = new ArrayList<>(Arrays.asList(targetSyncFile, targetSyncMd5, targetDeltaFile, targetDeltaMd5));

        String targetSruFile = haDeployMetaDataUtils.getSRUWorkingTgz(haDeployMetaData);
        String targetSruFileName = null;
        String targetSruMd5 = null;
        // With a null SRU path no package names are added, and targetSruMd5 stays null, so the SRU
        // checksum check further down is skipped.
        if(targetSruFile != null){
            targetSruFileName = new File(targetSruFile).getName();
            logger.info("HA sync sru/lsp filename: " + targetSruFileName);
            
            //LSP file (name starts with lsp) comes without an MD5 file, so none is added for it
            if (!targetSruFileName.startsWith("lsp")) {
                targetSruMd5 = targetSruFileName.replace(TGZ_POSTFIX, MD5_POSTFIX);
                targetFiles.add(targetSruMd5);
            }
            targetFiles.add(targetSruFileName);
        }

        // The database names are added before the transaction prefix is applied, so they too
        // resolve under the transaction folder.
        targetFiles = appendDeploymentDbFiles(haDeployMetaData, targetFiles);
        targetFiles = prependAllStringsWithTransactionId(haDeployMetaData.getTransactionId(), targetFiles);
                
        getFilesFromPeer(FDMHA_DIR_MOUNT, targetFiles, targetDir);
        
        //do md5 validation
        boolean valid = NGFWFileUtils.validateMd5Checksum(new File(targetDir, targetSyncFile), new File(targetDir, targetSyncMd5));
        if(!valid){
            logger.error("md5 check failed for ha full sync files");
            throw new ApplicationException("EXPORT.rsyncFail", targetSyncFile);
        }
        valid = NGFWFileUtils.validateMd5Checksum(new File(targetDir, targetDeltaFile), new File(targetDir, targetDeltaMd5));
        if(!valid){
            logger.error("md5 check failed for ha delta sync files");
            throw new ApplicationException("EXPORT.rsyncFail", targetDeltaFile);
        }
        
        // Set only for non-LSP packages, so an LSP package is fetched but not checksum-validated.
        if(targetSruMd5 != null){
            valid = NGFWFileUtils.validateMd5Checksum(new File(targetDir, targetSruFileName), new File(targetDir, targetSruMd5));
            if(!valid){
                logger.error("md5 check failed for Rule Update sync files");
                throw new ApplicationException("EXPORT.rsyncFail", targetSruFileName);
            }
        }
        //end md5 checking       
        logger.info("finished getting and validating all ha sync files");
    }

    /**
     * Adds the two SQLite dump databases when compareVersions puts the metadata's software version
     * at or above 6.6.0. For example, "6.6.0" adds them, while "6.5.0" only logs. The list is
     * copied before adding, so the caller's list is left unchanged.
     */
    protected List<String> appendDeploymentDbFiles(HADeployMetaData haDeployMetaData, List<String> targetFiles) {
        if (UpgradeFileUtils.compareVersions(haDeployMetaData.getSoftwareVersion(), SIX_SIX_ZERO) >= 0) {
            targetFiles = new ArrayList<>(targetFiles);
            targetFiles.add("cli_commands_dump.db");
            targetFiles.add("snort_crud_dump.db");
        } else {
            logger.info("Not rsyncing SQLite DBs as HA archive has {} software version. Minimum required version for rsyncing SQLite DBs is {}",
                    haDeployMetaData.getSoftwareVersion(), SIX_SIX_ZERO);
        }

        return targetFiles;
    }

    /**
     * Runs one rsync pull of targetFile from the peer's targetMount into targetDir, waiting up to
     * DEFAULT_TIMEOUT. A non-zero exit logs the full command and every output line, then throws
     * ApplicationException. When rsync is disabled it only warns and returns, so callers must
     * check for the file themselves.
     */
    public void getFileFromPeer(String targetMount, String targetFile, String targetDir) throws ApplicationException{
        if(!isRsyncdAllowed()){
            logger.warn("rsyncd transferring is not in use currently, not doing rsync transfer intentionally.");
            return;
        }
        
        //for rsync transfers using java process api
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(
            HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", new RepositoryParam());
        HANodeRole currentNodeRole = haConfig.getNodeRole();
        
        List<String> cmdList = new ArrayList<>(3);
        cmdList.add(RSYNC_CMD);
        cmdList.add(RSYNC_OPTS);
        cmdList.add(String.format(RSYNC_URL_FORMAT, MY_ROLE_TO_PEER_IP_MAP.get(currentNodeRole), targetMount, targetFile));
        cmdList.add(targetDir);
                
        String[] cmd = cmdList.toArray(new String[cmdList.size()]);
        ProcessResponse resp = processTaskHelper.executeWithTimeout(cmd, DEFAULT_TIMEOUT, true);
        if(resp.getExitCode() != 0){
            logger.error("transfer via rsync unsuccessful with cmd " + String.join(" ", cmd));
            
            logger.error("transfer output");
            if(null != resp.getResult() && !resp.getResult().isEmpty()) {
                for (String outputLine : resp.getResult()) {
                    logger.error(outputLine);
                }
            }
            
            throw new ApplicationException("EXPORT.rsyncFail", targetFile);
        }
        logger.info("retrieved file " + targetFile + " via rsync successfully");
    }

    /**
     * Like getFileFromPeer, but passes every file as its own source URL in a single rsync command.
     * All files arrive in one run, one failing file fails the whole batch, and the exception lists
     * every requested file.
     */
    public void getFilesFromPeer(String targetMount, List<String> targetFiles, String targetDir)
            throws ApplicationException {
        if (!isRsyncdAllowed()) {
            logger.warn("rsyncd transferring is not in use currently, not doing rsync transfer intentionally.");
            return;
        }

        //for rsync transfers using java process api
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(
                HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", new RepositoryParam());
        HANodeRole currentNodeRole = haConfig.getNodeRole();

        List<String> cmdList = new ArrayList<>(3);
        cmdList.add(RSYNC_CMD);
        cmdList.add(RSYNC_OPTS);

        for (String targetFile : targetFiles) {
            cmdList.add(String.format(RSYNC_URL_FORMAT, MY_ROLE_TO_PEER_IP_MAP.get(currentNodeRole), targetMount, targetFile));
        }
        // rsync treats the final argument as the destination, so targetDir must come after all
        // source URLs.
        cmdList.add(targetDir);

        String[] cmd = cmdList.toArray(new String[cmdList.size()]);
        ProcessResponse resp = processTaskHelper.executeWithTimeout(cmd, DEFAULT_TIMEOUT, true);
        if (resp.getExitCode() != 0) {
            logger.error("transfer via rsync unsuccessful with cmd " + String.join(" ", cmd));

            logger.error("transfer output");
            if (null != resp.getResult() && !resp.getResult().isEmpty()) {
                for (String outputLine : resp.getResult()) {
                    logger.error(outputLine);
                }
            }

            throw new ApplicationException("EXPORT.rsyncFail", targetFiles.toString());
        }
        logger.info("retrieved file " + targetFiles + " via rsync successfully");
    }
    
    /**
     * Returns the cached flag without locking once it is set; only early callers reach the
     * synchronized read. A false result from a missing or unreadable file is cached just like
     * true.
     */
    public boolean isRsyncdAllowed(){
        if (rsyncIsAllowed != null) {
            return rsyncIsAllowed;
        }
        rsyncIsAllowed = checkPropertiesIfRsyncdAllowed();
        return rsyncIsAllowed;
    }
    
    /**
     * Scans the file line by line for the first line that contains the property name and splits on
     * "=" into exactly two parts, then returns Boolean.valueOf of the right part. For example,
     * "replicate_policy_bundle_using_rsync=true" or "=TRUE" gives true, "= true" gives false
     * because of the space, and "a=b=c" is skipped so the scan continues. No match or any read
     * error gives false.
     */
    protected synchronized Boolean checkPropertiesIfRsyncdAllowed() {
        // another thread may already have read and cached the value
        if (rsyncIsAllowed != null) {
            return rsyncIsAllowed;
        }
        
        logger.debug("rsync allowed value is not cached, checking...");
        File ngfwManagerPropFile = new File(ngfwManagerPropFilePath);
        if(!ngfwManagerPropFile.exists()){
            logger.warn("ngfw manager properties file at " + ngfwManagerPropFile.getAbsolutePath() + " does not exist, rsync HA value cannot be read");
            return false;
        }
        logger.debug("good, ngfw manager properties file exists at " + ngfwManagerPropFile.getAbsolutePath());
        
        //check for rsync property and parse its value as a boolean
        BufferedReader reader = null;
        FileReader fReader = null;
        try{
            fReader = new FileReader(ngfwManagerPropFile);
            reader = new BufferedReader(fReader);
            String line = reader.readLine();
            while(null != line){
                logger.debug("next line -- " + line);
                if (line.contains(NGFW_MANAGER_RSYNC_PROPERTY)) {
                    String[] tokens = line.split("=");
                    if (tokens.length == 2) {
                        return Boolean.valueOf(tokens[1]);
                    }
                }           
                line = reader.readLine();
            }
            
            logger.warn("scanned entire file but did not find rsync property");
            return false;
        } catch(FileNotFoundException e){
            logger.error("ngfw manager properties found but still got FileNotFoundException -- " + e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
        } catch(IOException e){
            logger.error("io exception when reading ngfw manager properties file -- " + e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
        } finally{
            // Closing the BufferedReader also closes the FileReader it wraps, so fReader is closed
            // directly only when the BufferedReader was never created.
            try{
                if(null != reader){
                    reader.close();
                } else if(null != fReader){
                    fReader.close();
                }
            } catch (IOException e){
                logger.error("failed to close reader for some reason? -- " + e.getMessage());
                logger.error(ExceptionUtils.getStackTrace(e));
            }
        }
        
        return false;
    }
}
