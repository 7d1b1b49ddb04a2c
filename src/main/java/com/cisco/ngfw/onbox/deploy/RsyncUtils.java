/*
 * Fetches files from the HA peer by running the rsync client against the peer's rsync daemon. It
 * picks the peer address from this node's HA role, which it reads from the configuration
 * repository. Each transfer first calls isRsyncdAllowed, which reads a flag from a properties file
 * once and caches it; when the flag is off, transfers return without doing anything.
 * getAllHASyncFiles pulls three data files and their md5 files for a transaction in one rsync run
 * and verifies each pair. getDbForRecycling pulls a previously exported policy database into a
 * local folder for that transaction. Failed transfers and checksum mismatches throw
 * ApplicationException.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataUtils;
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

    private static final String RSYNC_CMD = "/ngfw/usr/bin/rsync";
    /**
     * Compress during transfer (-z), archive mode that keeps file attributes (-a) and verbose
     * output (-v).
     */
    private static final String RSYNC_OPTS = "-zav";

    private static final String RSYNC_URL_FORMAT = "rsync://%s:11789/%s/%s";
    private static final String FDMHA_DIR_MOUNT = "fdmha";

    /**
     * These suffixes are swapped with String.replace to derive a checksum file name from its data
     * file name.
     */
    public static final String TGZ_POSTFIX = ".tgz";
    public static final String DAT_POSTFIX = ".dat";
    public static final String MD5_POSTFIX = ".md5";

    /**
     * Key looked for in the properties file; its value turns transfers on or off.
     */
    private static final String NGFW_MANAGER_RSYNC_PROPERTY = "replicate_policy_bundle_using_rsync";

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour, used as the limit for each rsync run.
     */
    private static final long DEFAULT_TIMEOUT = 1000*60*60;
    /**
     * Maps this node's role to the peer's address; a role outside the two entries gets null, which
     * String.format writes into the URL as the text "null".
     */
    private static final EnumMap<HANodeRole, String> MY_ROLE_TO_PEER_IP_MAP = new EnumMap<>(HANodeRole.class);
    static {
        MY_ROLE_TO_PEER_IP_MAP.put(HANodeRole.HA_PRIMARY, "169.252.0.2");
        MY_ROLE_TO_PEER_IP_MAP.put(HANodeRole.HA_SECONDARY, "169.252.0.1");
    }
    private static Logger logger = LoggerFactory.getLogger(RsyncUtils.class);

    /**
     * Cache for isRsyncdAllowed: null until the first check, then fixed for the life of the bean,
     * whether the result was true or false.
     */
    private Boolean rsyncIsAllowed = null;

    @Autowired
    ProcessTaskHelper processTaskHelper;
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    HADeployMetaDataUtils haDeployMetaDataUtils;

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
     * Turns each file name into a path under the transaction folder on the peer; for example "tx1"
     * with ["a.dat"] gives ["tx1/a.dat"] where the separator is "/". Null or empty input yields a
     * new empty list.
     */
    private List<String> prependAllStringsWithTransactionId(String transactionId, List<String> targetFiles) {
        if (null == targetFiles || targetFiles.isEmpty()) { return new ArrayList<>(0); }
        List<String> prependedStrings = new ArrayList<>(targetFiles.size());
        for (String targetFile : targetFiles) {
            prependedStrings.add(transactionId + File.separator + targetFile);
        }
        return prependedStrings;
    }


    // TODO -- will the dir by stripped by our rsyncd server??
    public File getDbForRecycling(String transactionId) {
        // The local target is deployDbsDir/transactionId, created along with any missing parents;
        // the result of mkdirs is not checked.
        File deployDirForRecycle = new File(deployDbsDir, transactionId);
        if (!deployDirForRecycle.exists()) {
            deployDirForRecycle.mkdirs();
        }
        // The remote path is joined with "/" directly; rsync places the single file under its own
        // name in the local folder, and the check below relies on that.
        getFileFromPeer(FDMHA_DIR_MOUNT,
                        (transactionId + "/" + neo4jExportPolicyDbFile),
                        deployDirForRecycle.getAbsolutePath());
        File recycleDbJustCopied = new File(deployDirForRecycle, neo4jExportPolicyDbFile);
        // A missing file gives null, for example when rsync transfers are turned off and
        // getFileFromPeer returned without copying; a failed transfer instead throws
        // ApplicationException out of this method.
        if (recycleDbJustCopied.exists()) {
            return recycleDbJustCopied;
        } else {
            return null;
        }
    }



    public void getAllHASyncFiles(HADeployMetaData haDeployMetaData) throws ApplicationException {
        // Returns without fetching or checking anything when rsync transfers are off.
        if (!isRsyncdAllowed()) { return; }

        logger.debug("getting all ha sync files");
        String targetDir = haDeployMetaDataUtils.getHAArtifactsFolder(haDeployMetaData);

        // Only the file name is kept; on the peer each file is looked up as transactionId/name and
        // lands in targetDir under that name.
        String targetSruFile = new File(haDeployMetaDataUtils.getSRUWorkingTgz(haDeployMetaData)).getName();

        String targetSyncFile = new File(Utils.relocateFile(haDeltaSyncFileLocation)).getName();
        // For example "x.dat" becomes "x.md5"; replace changes every ".dat" occurrence, and a name
        // without one stays unchanged.
        String targetSyncMd5 = targetSyncFile.replace(DAT_POSTFIX, MD5_POSTFIX);

        String targetDeltaFile = new File(Utils.relocateFile(haSyncFileLocation)).getName();
        String targetDeltaMd5 = targetDeltaFile.replace(DAT_POSTFIX, MD5_POSTFIX);

        String targetSruMd5 = targetSruFile.replace(TGZ_POSTFIX, MD5_POSTFIX);

        // Three data files, each followed by its md5 file; Arrays.asList gives a fixed-size list,
        // which the next line replaces with a new list of prefixed paths.
        List<String> targetFiles = Arrays.asList(targetSyncFile, targetSyncMd5,
                                                 targetDeltaFile, targetDeltaMd5,
                                                 targetSruFile, targetSruMd5
        );
        targetFiles = prependAllStringsWithTransactionId(haDeployMetaData.getTransactionId(), targetFiles);

        // All six files come over in one rsync run into targetDir, where the checks below look for
        // them by plain name.
        getFilesFromPeer(FDMHA_DIR_MOUNT, targetFiles, targetDir);

        // check all fullsync md5
        boolean valid;
        valid = NGFWFileUtils.validateMd5Checksum(new File(targetDir, targetSyncFile), new File(targetDir, targetSyncMd5));
        // Each mismatch throws with the failing data file's name as the message argument, so the
        // pairs after it are not checked.
        if (!valid) {
            logger.error("md5 check failed for ha full sync files");
            throw new ApplicationException("EXPORT.rsyncFail", new String[]{targetSyncFile});
        }

        // check all deltasync md5
        valid = NGFWFileUtils.validateMd5Checksum(new File(targetDir, targetDeltaFile), new File(targetDir, targetDeltaMd5));
        if (!valid) {
            logger.error("md5 check failed for ha delta sync files");
            throw new ApplicationException("EXPORT.rsyncFail", new String[]{targetDeltaFile});
        }

        // check all repo/RU md5
        // TODO -- refactor to add SRU/general repo md5

        valid = NGFWFileUtils.validateMd5Checksum(new File(targetDir, targetSruFile), new File(targetDir, targetSruMd5));
        if (!valid) {
            logger.error("md5 check failed for Rule Update sync files");
            throw new ApplicationException("EXPORT.rsyncFail", new String[]{targetSruFile});
        }

        logger.debug("finished getting and validating all ha sync files");
    }

    public void getFileFromPeer(final String targetMount, final String targetFile, final String targetDir) throws ApplicationException {
        if (!isRsyncdAllowed()) {
            logger.warn("rsyncd transferring is not in use currently, not doing rsync transfer intentionally.");
            return;
        }

        // The HA configuration is read by a fixed UUID, and its node role picks the peer address.
        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(HAConfiguration.class,
                "76ha83ga-c872-11f2-8be8-8e45bb1943c0", new RepositoryParam<>());
        HANodeRole currentNodeRole = haConfig.getNodeRole();
        List<String> cmdList = new ArrayList<>(3);
        cmdList.add(RSYNC_CMD);
        cmdList.add(RSYNC_OPTS);

        // assumes the peer rsyncd listens on port 11789
        cmdList.add(String.format(RSYNC_URL_FORMAT,
                MY_ROLE_TO_PEER_IP_MAP.get(currentNodeRole), targetMount, targetFile));

        // The last argument is the local destination directory for rsync.
        cmdList.add(targetDir);

        String[] cmd = cmdList.toArray(new String[cmdList.size()]);
        // Runs with DEFAULT_TIMEOUT; only exit code 0 counts as success, and any other code logs
        // the command and its output lines, then throws.
        ProcessResponse resp = processTaskHelper.executeWithTimeout(cmd, DEFAULT_TIMEOUT, true);
        if (resp.getExitCode() != 0) {
            logger.error("transfer via rsync unsuccessful with cmd " + String.join(" ", cmd));
            logger.error("transfer output");
            if (null != resp.getResult() && !resp.getResult().isEmpty()) {
                for (String outputLine : resp.getResult()) {
                    logger.error(outputLine);
                }
            }
            throw new ApplicationException("EXPORT.rsyncFail", new String[]{targetFile});
        } else {
            logger.info("retrieved file " + targetFile + " via rsync successfully");
        }
    }


    /**
     * Works like getFileFromPeer but passes every file as a separate source URL to a single rsync
     * run, e.g. rsync -zav URL1 URL2 targetDir, so one failed file fails the whole call.
     */
    public void getFilesFromPeer(final String targetMount, final List<String> targetFiles, final String targetDir) throws ApplicationException {
        if (!isRsyncdAllowed()) {
            logger.warn("rsyncd transferring is not in use currently, not doing rsync transfer intentionally.");
            return;
        }

        HAConfiguration haConfig = configurationEntityRepository.getObjectByUuid(HAConfiguration.class,
                "76ha83ga-c872-11f2-8be8-8e45bb1943c0", new RepositoryParam<>());
        HANodeRole currentNodeRole = haConfig.getNodeRole();
        List<String> cmdList = new ArrayList<>(3);
        cmdList.add(RSYNC_CMD);
        cmdList.add(RSYNC_OPTS);

        // assumes the peer rsyncd listens on port 11789
        for (String targetFile : targetFiles) {
            cmdList.add(String.format(RSYNC_URL_FORMAT, MY_ROLE_TO_PEER_IP_MAP.get(currentNodeRole), targetMount, targetFile));
        }

        cmdList.add(targetDir);

        // TODO-- might be too many parameters for ps command????
        // TODO -- perhaps bundle into a tarball???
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
            // The message argument is the list's toString, e.g. "[tx1/a.dat, tx1/a.md5]".
            throw new ApplicationException("EXPORT.rsyncFail", new String[]{targetFiles.toString()});
        } else {
            logger.info("retrieved file " + targetFiles + " via rsync successfully");
        }
    }

    /**
     * Returns the cached answer when it is set; otherwise it asks checkPropertiesIfRsyncdAllowed
     * and stores the result here, so later calls skip the file.
     */
    public boolean isRsyncdAllowed() {
        if (rsyncIsAllowed != null) { return rsyncIsAllowed; }
        rsyncIsAllowed = checkPropertiesIfRsyncdAllowed();
        return rsyncIsAllowed;
    }


    /**
     * Rechecks the cache under the lock, then scans the file line by line; the first line that
     * contains the property key and splits on "=" into exactly two parts decides.
     * "replicate_policy_bundle_using_rsync=true" gives true, while "...= true" gives " true",
     * which Boolean.valueOf reads as false; a line with two "=" is skipped and scanning continues.
     */
    protected synchronized Boolean checkPropertiesIfRsyncdAllowed() {
        if (rsyncIsAllowed != null) { return rsyncIsAllowed; }
        logger.debug("rsync allowed value is not cached, checking...");
        File ngfwManagerPropFile = new File(ngfwManagerPropFilePath);
        // A missing file, a file without a usable property line or any read error all end in
        // false.
        if (ngfwManagerPropFile.exists()) {
            logger.debug("good, ngfw manager properties file exists at " + ngfwManagerPropFile.getAbsolutePath());

            BufferedReader reader = null;
            FileReader fReader = null;
            try {
                fReader = new FileReader(ngfwManagerPropFile);
                reader = new BufferedReader(fReader);

                String line = reader.readLine();
                while (null != line) {
                    logger.debug("next line -- " + line);
                    if (line.contains(NGFW_MANAGER_RSYNC_PROPERTY)) {
                        String[] tokens = line.split("=");
                        if (tokens.length == 2) {
                            // The finally block below still runs before this return takes effect,
                            // so the reader is closed.
                            return Boolean.valueOf(tokens[1]);
                        }
                    }
                    line = reader.readLine();
                }

                logger.warn("scanned entire file but did not find rsync property");
                return false;
            } catch (FileNotFoundException fnfe) {
                logger.error("ngfw manager properties found but still got FileNotFoundException -- " + fnfe.getMessage());
                logger.error(ExceptionUtils.getStackTrace(fnfe));
            } catch (IOException ioe) {
                logger.error("io exception when reading ngfw manager properties file -- " + ioe.getMessage());
                logger.error(ExceptionUtils.getStackTrace(ioe));
            } finally {
                try {
                    // Closing the BufferedReader also closes the FileReader it wraps; the
                    // FileReader is closed directly only when the BufferedReader was never
                    // created.
                    if (null != reader) {
                        reader.close();
                    } else if (null != fReader) {
                        fReader.close();
                    }
                } catch (IOException ioe) {
                    logger.error("failed to close reader for some reason? -- " + ioe.getMessage());
                    logger.error(ExceptionUtils.getStackTrace(ioe));
                }
            }
        } else {
            logger.warn("ngfw manager properties file at " + ngfwManagerPropFile.getAbsolutePath() + " does not exist, rsync HA value cannot be read");
        }
        return false;
    }

}
