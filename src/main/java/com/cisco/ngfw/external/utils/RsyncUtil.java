/*
 * Runs the rsync tool and controls the rsyncd daemon through sudo shell commands issued by
 * LinuxSystemCommand. Two methods move files between peers. One pulls a file from a peer's rsync
 * daemon into a local directory, and the other pushes a local file to a peer module. Each builds
 * one command string with the addresses and paths quoted, then returns the command's exit code.
 * Two other methods read the daemon state from pmtool and enable or disable the daemon by matching
 * fixed status strings in its output. A failed pull ends by killing any matching rsync processes
 * still running.
 */
package com.cisco.ngfw.external.utils;

import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;

import org.apache.log4j.Logger;

public class RsyncUtil {
    private static final Logger logger = Logger.getLogger(RsyncUtil.class);

    /**
     * Archive-and-verbose options. killAllConfigBundlePulls only finds command lines containing
     * "rsync -av " with a trailing space, so a transfer started with "-avz" does not match its
     * pattern.
     */
    public static final String RSYNC_OPTS_DEFAULT = "-av";

    public static final String RSYNC_OPTS_IDLE_TIMEOUT = "--timeout=";

    public static final String RSYNC_OPTS_CONNECTION_TIMEOUT = "--contimeout=";

    public static final String RSYNC_OPTS_ZIP_FILE = "-avz";
    
    private static final String RSYNC_CMD = "sudo /usr/bin/rsync";
    
    private static final String RSYNC_URL_FORMAT = " rsync://%s:%d/%s/%s";

    private static final String RSYNC_URL_FORMAT_NO_DEST = " rsync://%s:%d/%s";
    
    /**
     * Read once at class load under the key rsync_command_exec_timeout, with 10000 passed as the
     * fallback. It is used for the pmtool and pkill calls.
     */
    private static final long COMMAND_EXEC_TIMEOUT =
            Long.valueOf(NgfwMgrPropUtil.getInt("rsync_command_exec_timeout", 10000));
    
    public static final int SERVICE_PORT = 11789;
    
    /**
     * Passed to Thread.sleep, so it is in milliseconds. With the defaults of 5000 and
     * MAX_RETRY_COUNT 12, each poll loop can wait up to 60000 ms.
     */
    private static final long RSYNC_SERVICE_WAIT_TIME =
            Long.valueOf(NgfwMgrPropUtil.getInt("rsync_service_wait_time", 5000));
    
    /**
     * These are substrings searched for in the pmtool status line. Waiting, Down and User Disabled
     * are all treated as the daemon not running.
     */
    private static String SERVICE_WAITING = "rsyncd (normal) - Waiting";
    
    private static String SERVICE_RUNNING = "rsyncd (normal) - Running";
    
    private static String SERVICE_DOWN = "rsyncd (normal) - Down";
    
    private static String SERVICE_DISABLED = "rsyncd (normal) - User Disabled";
    
    /**
     * The relocated marker path is resolved once, when the class loads.
     */
    private static String TOUCH_RSYNC_ENABLE_FILE = "sudo touch " + Util.relocate("/etc/sf/run/rsyncd_for_ha.run");
    
    private static String REMOVE_RSYNC_ENABLE_FILE = "sudo rm -rf " + Util.relocate("/etc/sf/run/rsyncd_for_ha.run");
        
    private static String CHECK_RSYNC_SERVICE_STATUS = "sudo /usr/local/sf/bin/pmtool status | grep rsyncd";
    
    private static String ENABLE_RSYNC_SERVICE = "sudo /usr/local/sf/bin/pmtool EnablebyId rsyncd";
    
    private static String DISABLE_RSYNC_SERVICE = "sudo /usr/local/sf/bin/pmtool DisablebyId rsyncd";
    
    /**
     * The file name is inserted between this prefix and the suffix, giving pkill -f '.*rsync -av
     * .*NAME.*'. This matches any process whose full command line has "rsync -av " followed later
     * by that name.
     */
    private static String KILL_ALL_FILE_TRANSFERS_PREFIX = "sudo pkill -f '.*rsync -av .*";
    
    private static String KILL_ALL_FILE_TRANSFERS_SUFFIX = ".*'";
    
    private static String SPACE = " ";
    
    /**
     * -1 and 0 are the only codes this class sets itself. Other values come straight from command
     * exit codes.
     */
    private static int FAILURE = -1;
    
    private static int SUCCESS = 0;
    
    private static int MAX_RETRY_COUNT = 12;
        
    /**
     * Makes sure rsyncd is running. It returns 0 when the daemon ends up Running and -1 or the
     * status command's exit code otherwise. It is static synchronized, so callers are serialized
     * on the class lock, which no other method here takes.
     */
    public static synchronized int checkAndInitRSynch() {
        int status = FAILURE;
        try {
            LinuxSystemCommand command = new LinuxSystemCommand();
            LinuxSystemCommand.CommandResult result = command.systemCmdWithOutputAndTimeout(COMMAND_EXEC_TIMEOUT,
                     CHECK_RSYNC_SERVICE_STATUS);
            status = result.exitValue;
            int retryCountDueToTimeout = 0;
            // A null or empty status output is polled again up to MAX_RETRY_COUNT times, sleeping
            // before each new check.
            while((result.outputStr == null || result.outputStr.isEmpty()) && retryCountDueToTimeout < MAX_RETRY_COUNT ){
                Thread.sleep(RSYNC_SERVICE_WAIT_TIME);
                result = command.systemCmdWithOutputAndTimeout(COMMAND_EXEC_TIMEOUT, CHECK_RSYNC_SERVICE_STATUS);
                status = result.exitValue;
                ++retryCountDueToTimeout;
                logger.info("No result for Rsync status. Retry Count: " + retryCountDueToTimeout);
            }
            if(result.outputStr == null || result.outputStr.isEmpty()){
                logger.error("No result is returned for RSYNC_SERVICE_STATUS even after all the retries");
            } else {
                logger.info("result.output:" + result.outputStr);
            }
            // Any not-running state takes the enable path. The marker file is touched first, and
            // the exit code of the touch is not checked.
            if(result.outputStr.contains(SERVICE_WAITING) || 
                result.outputStr.contains(SERVICE_DISABLED) ||
                result.outputStr.contains(SERVICE_DOWN)) {
                command.systemCmd(TOUCH_RSYNC_ENABLE_FILE);
                result = command.systemCmdWithOutputAndTimeout(COMMAND_EXEC_TIMEOUT, ENABLE_RSYNC_SERVICE);
                status = result.exitValue;
                if(result.exitValue != SUCCESS) {
                    status = FAILURE;
                    logger.error("Rsync service cannot be enabled " + result.outputStr);
                } else {
                    // After pmtool accepts the enable, this polls until the status shows Running.
                    // Each miss sets status back to FAILURE, so the method returns -1 if all 12
                    // polls miss.
                    int retryCount = 0;
                    while (retryCount < MAX_RETRY_COUNT) {
                        Thread.sleep(RSYNC_SERVICE_WAIT_TIME);
                        result = command.systemCmdWithOutputAndTimeout(COMMAND_EXEC_TIMEOUT, CHECK_RSYNC_SERVICE_STATUS);
                        if(null == result.outputStr || result.outputStr.isEmpty() ||
                                !result.outputStr.contains(SERVICE_RUNNING)) {
                            retryCount++;                       
                            status = FAILURE;
                            logger.error("Retry Count: " + retryCount  + " Rsync service is still not enabled " + result.outputStr);
                        } else {
                            status = SUCCESS;
                            logger.info("Rsync service enabled successfully " + result.outputStr);
                            break;
                        }
                    }
                    if(status == FAILURE) {
                        logger.error(" Rsync service did not get enabled even after " 
                                + MAX_RETRY_COUNT * RSYNC_SERVICE_WAIT_TIME + " milliseconds ");
                    }
                }
            } else if(result.outputStr.contains(SERVICE_RUNNING)) {
                // status keeps the exit value of the last grep, which is 0 whenever grep matched
                // an rsyncd line.
                logger.info("Rsync service is already up and running " + result.outputStr);
            } else {
                // Output that matches none of the four known states is reported as failure without
                // trying to enable the daemon.
                status = FAILURE;
                logger.info("Rsync service current status unknown and service not enabled " + result.outputStr);
            }
        } catch (Exception exp) {
            // This also covers an InterruptedException thrown from Thread.sleep during polling.
            status = FAILURE;
            logger.error("Rsync Error while check and init of rsync service ", exp);
        }
        return status;
    }
    
    /**
     * Pulls targetFile from the peer module into destinationDir and returns the rsync exit code,
     * or -1 if an exception was thrown. The options string is inserted without quoting, while the
     * bandwidth, address and paths are quoted.
     */
    public static int getFileFromPeer(String rsyncModulePath, String peerAddress,
            String targetFile, String destinationDir, int port, String options, long timeout, String bandwidth) {
        int result = FAILURE;
        long startTime = 0;
        try {
            StringBuilder command = new StringBuilder();
            command.append(RSYNC_CMD);
            command.append(SPACE);
            command.append(options);
            command.append(" --bwlimit=" + quote(bandwidth));
            command.append(" --partial" );
            // The two pieces join into "--append-verify ". Its trailing space plus the URL's
            // leading space leaves a double space, which only separates arguments.
            command.append(" --append" + "-verify ");
            command.append(String.format(RSYNC_URL_FORMAT, quote(peerAddress), port, quote(rsyncModulePath),
                    quote(targetFile)));
            command.append(SPACE);
            command.append(quote(destinationDir));
            logger.info("rsync: executing command " + command.toString());
            LinuxSystemCommand linuxCommand = new LinuxSystemCommand();
            startTime = System.currentTimeMillis();
            LinuxSystemCommand.CommandResult commandResult = linuxCommand.systemCmdWithOutputAndTimeout(timeout, command.toString());
            result = commandResult.exitValue;
            if (result != SUCCESS) {
                logger.error("Rsync Failed for " + targetFile);
                logger.error("With Error:" + commandResult.outputStr);
                // On failure, a three-packet ping with a 5000 timeout is sent to the peer only so
                // that reachability shows up in the log. Its result does not change the return
                // value.
                commandResult = linuxCommand.systemCmdWithOutputAndTimeout(5000L, "ping -c 3 " + quote(peerAddress));
                logger.error("Ping result :" + commandResult.outputStr);
                // Any rsync process for this file that is still running after the failure is
                // killed, so the next pull does not overlap with it.
                killAllConfigBundlePulls(targetFile);
            } else {
                logger.debug("File Pull Successful " + commandResult.outputStr);
            }
        } catch (Exception exp) {
            logger.error("Rsync File pull failed with errors for " + targetFile, exp);
            killAllConfigBundlePulls(targetFile);
        } finally {
            // startTime is set just before the command runs, so the logged time covers only the
            // rsync call.
            logger.debug("File Pull time taken (Milli Seconds): " + (System.currentTimeMillis() - startTime));
        }
        return result;
    }

    
    /**
     * Pushes a local file to the peer. The local source comes first and the remote URL second.
     * Unlike the pull, it sets no bandwidth limit, no partial/append options and no cleanup on
     * failure.
     */
    public static int sendFileToPeer(String rsyncModulePath, 
            String peerAddress, String destinationPath, String fileToTransfer, int port, String options, long timeout) {     
        int result = FAILURE;
        long startTime = 0;
        try {
            StringBuilder command = new StringBuilder();
            command.append(RSYNC_CMD);
            command.append(SPACE);
            command.append(options);
            command.append(SPACE);
            command.append(quote(fileToTransfer));
            
            // A null destination sends the file to the root of the module.
            if (destinationPath == null) {
                command.append(String.format(RSYNC_URL_FORMAT_NO_DEST, quote(peerAddress), port,
                        quote(rsyncModulePath)));
            } else {
                command.append(String.format(RSYNC_URL_FORMAT, quote(peerAddress), port, quote(rsyncModulePath),
                        quote(destinationPath)));
            }
            logger.info("rsync: executing command " + command.toString());
            LinuxSystemCommand linuxCommand = new LinuxSystemCommand();
            startTime = System.currentTimeMillis();
            LinuxSystemCommand.CommandResult commandResult = linuxCommand.systemCmdWithOutputAndTimeout(timeout, command.toString());
            result = commandResult.exitValue;
            if (result != SUCCESS) {
                logger.error("Rsync Failed for " + fileToTransfer);
            } else {
                logger.debug("File Pull Successful " + commandResult.outputStr);
            }
        } catch (Exception exp) {
            logger.error("Rsync failed with errors for " + fileToTransfer, exp);
        } finally {
            logger.debug("File push time taken (millis):" + (System.currentTimeMillis() - startTime));
        }
        return result;
    }
    
    /**
     * Stops rsyncd if the status shows Running. It returns pmtool's exit code on that path, grep's
     * exit code when the daemon is already stopped, and -1 for unknown output or an exception.
     */
    public static int checkAndDisableRsynch() {
        int status = FAILURE;
        try {
            LinuxSystemCommand command = new LinuxSystemCommand();
            LinuxSystemCommand.CommandResult result = command.systemCmdWithOutputAndTimeout(COMMAND_EXEC_TIMEOUT,
                     CHECK_RSYNC_SERVICE_STATUS);
            status = result.exitValue;
            if(result.outputStr.contains(SERVICE_RUNNING)) {
                // The marker file is removed before the daemon is disabled, which mirrors the
                // touch done before enabling it.
                command.systemCmd(REMOVE_RSYNC_ENABLE_FILE);
                // The disable command gets twice the normal command timeout.
                result = command.systemCmdWithOutputAndTimeout(2 * COMMAND_EXEC_TIMEOUT, DISABLE_RSYNC_SERVICE);
                status = result.exitValue;
                if(result.exitValue != SUCCESS) {
                    logger.error("Rsync service cannot be disabled " + result.outputStr);
                } else {
                    logger.info("Rsync service disabled successfully " + result.outputStr);
                }
            } else if(result.outputStr.contains(SERVICE_WAITING) || 
                        result.outputStr.contains(SERVICE_DISABLED) ||
                        result.outputStr.contains(SERVICE_DOWN)) {
                logger.info("Rsync service is already disabled " + result.outputStr);
            } else {
                status = FAILURE;
                logger.info("Rsync service current status unknown and service not disabled " + result.outputStr);
            }
        } catch (Exception exp) {
            status = FAILURE;
            logger.error("Rsync Error while check and disable of rsync service ", exp);
        }
        return status;
    }
    
    public static int killAllConfigBundlePulls(String fileBeingPulled) {
        int status = FAILURE;
        try {
            LinuxSystemCommand command = new LinuxSystemCommand();
            // Every single quote in the name becomes '\'' so the name stays inside the quoted
            // pkill pattern. A null name becomes the text "null".
            LinuxSystemCommand.CommandResult result = command.systemCmdWithOutputAndTimeout(COMMAND_EXEC_TIMEOUT,
                     KILL_ALL_FILE_TRANSFERS_PREFIX + String.valueOf(fileBeingPulled).replace("'", "'\\''")
                     + KILL_ALL_FILE_TRANSFERS_SUFFIX);
            logger.trace("pkill poutput:" + result.outputStr);
            status = result.exitValue;
        } catch (Exception exp) {
            status = FAILURE;
            logger.error("Rsync Error while check and disable of rsync service ", exp);
        }
        return status;
    }    

    /**
     * Wraps a value in single quotes so the shell takes it as one literal word. For example, a'b
     * becomes 'a'\''b', and null becomes 'null'.
     */
    private static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
