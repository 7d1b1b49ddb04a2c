/*
 * Runs the upgrade shell scripts through sudo and turns their output and exit codes into results
 * or ResourceException errors. getDefaultRevertInfo runs the revert-info script through
 * readJsonFromScript, which delegates to executeUpgradeScript, and then parses the JSON into an
 * UpgradeRevertInfo. executeRevertUpgrade takes the revert version from that result and builds the
 * revert command for the update script. Both script paths come from Spring property injection, so
 * they are set only on container-managed instances. Each run stores its command in the cli field
 * and reads the process field, so concurrent calls on one instance share that state.
 */
package com.cisco.ngfw.onbox.backend.repositories.util.upgrade;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.UpgradeRevertInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class UpgradeActionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeActionUtils.class);

    /**
     * readJsonFromScript returns this payload when the revert-info script exits with 1, and
     * string2RevertInfoJackson turns it, after trimming, into an empty UpgradeRevertInfo without
     * parsing.
     */
    public static final String JSON_NO_REVERT_INFO = "{}";
    public static final int EXIT_CODE_SUCCESS = 0;
    public static final int REVERT_EXIT_CODE_SUCCESS = 188;

    /**
     * Exit codes of the revert-info script mapped to message keys; only 1 is listed, and
     * readJsonFromScript treats it as "no revert info" rather than an error.
     */
    private static final ImmutableMap<Integer, String> REVERT_INFO_EXIT_CODE_2_ERROR_MESSAGE =
            ImmutableMap.of(
                    1, "VAL.noRevertInfo");
    /**
     * Message keys for update-script exit codes, used by getErrorMessageByCode; a code absent
     * here, such as 0 or 188, gets the generic unexpected-exit-code message there.
     */
    public static final ImmutableMap<Integer, String> EXIT_CODE_2_ERROR_MESSAGE =
            ImmutableMap.<Integer, String> builder()
                    .put(131, "VAL.ftdUpdateMgrError_131")
                    .put(132, "VAL.ftdUpdateMgrError_132")
                    .put(133, "VAL.ftdUpdateMgrError_133")
                    .put(181, "VAL.ftdUpdateMgrError_181")
                    .put(182, "VAL.ftdUpdateMgrError_182")
                    .put(183, "VAL.ftdUpdateMgrError_183")
                    .put(184, "VAL.ftdUpdateMgrError_184")
                    .put(185, "VAL.ftdUpdateMgrError_185")
                    .put(186, "VAL.ftdUpdateMgrError_186")
                    .put(187, "VAL.ftdUpdateMgrError_187")
                    .put(189, "VAL.ftdUpdateMgrError_189")
                    .build();

    @Value("${ftdUpdateMgr.script.file}")
    private String ftdUpdateMgrScript;

    @Value("${ftd.getRevertInfo.script.file}")
    private String getRevertInfoScript;

    /**
     * Copy of the command last given to setCli; getProcess starts it when no process has been
     * injected.
     */
    private String[] cli;
    /**
     * Process supplied through setProcess; executeUpgradeScript sets it back to null after a run
     * that completes, so an injected process serves one run.
     */
    private Process  process = null;

    /**
     * Looks up the revert target through getDefaultRevertInfo and runs the update script in detach
     * mode for that version; isForce adds "-f true" and is unboxed by the if, so it must not be
     * null.
     */
    public ProcessResponse executeRevertUpgrade(Boolean isForce) {
        final UpgradeRevertInfo upgradeRevertInfo = getDefaultRevertInfo();

        if ((null != upgradeRevertInfo) && (null != upgradeRevertInfo.getRevertVersion())) {
            String targetRevertVersion = upgradeRevertInfo.getRevertVersion();
            LOGGER.info("Target revert version: " + targetRevertVersion);

            final String scriptFile = getFtdUpdateMgrScript();
            String[] cmdRevert;
            if (isForce) {
                cmdRevert = new String[] { "sudo", scriptFile, "-t", "update_revert", "-v", targetRevertVersion, "-m", "detach", "-f", "true" };
            } else {
                cmdRevert = new String[] { "sudo", scriptFile, "-t", "update_revert", "-v", targetRevertVersion, "-m", "detach" };
            }

            // Returns the exit code and stdout without checking them; callers can map the code
            // with getErrorMessageByCode.
            return executeUpgradeScript(scriptFile, cmdRevert);
        } else {
            MessageData msgData = new MessageData("VAL.noRevertInfo", new String[] {});
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage());
        }

    }

    /**
     * Reads stdout to its end before waiting for the process to exit. Output lines are joined with
     * no separator.
     */
    ProcessResponse executeUpgradeScript(String scriptFile, String[] cmdString) {
        // The script path is checked before anything runs; a missing file gives a 422 error whose
        // message contains the path.
        final File file = new File(scriptFile);
        ProcessResponse processResponse = new ProcessResponse();

        if (file.exists()) {
            // The command is stored before getProcess is called, so a newly started process runs
            // this command.
            setCli(cmdString);
            Process process;
            try {
                process = getProcess();
                LOGGER.info("executeUpgradeScript: Executing upgrade cmd: " + Arrays.toString(getCli()));

                // Only stdout is captured, because stderr is inherited; draining it before waitFor
                // keeps the child from stalling on a full pipe.
                final BufferedReader reader = new BufferedReader( new InputStreamReader(
                        process.getInputStream() ) );
                String  line;
                StringBuilder builder = new StringBuilder();
                while( ( line = reader.readLine() ) != null ) {
                    // Example: the output lines "a" and "b" become "ab", stored as a one-element
                    // list.
                    builder.append( line );
                }
                final String result = builder.toString();
                int exitCode = process.waitFor();
                LOGGER.info("executeUpgradeScript: stdout from the script: " + result);
                LOGGER.info("executeUpgradeScript: exit code from the script: " + exitCode);
                processResponse.setExitCode(exitCode);
                processResponse.setResult(Collections.singletonList(result));
            } catch (IOException | InterruptedException e) {
                // Both I/O failure and interruption become a bare 500 with no message text.
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
            }

            // Reached only when the run completes; if an exception is thrown, an injected process
            // stays set.
            setProcess(null);
            return processResponse;

        } else {
            MessageData msgData = new MessageData("VAL.upgradeScriptNotFound", new String[] { scriptFile });
            String errorMsg = msgData.getMessage();
            LOGGER.error(errorMsg);

            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(),
                    errorMsg, errorMsg);
        }
    }

    /**
     * Runs the revert-info script with "-I" and parses its stdout; a "no revert info" exit gives
     * an empty UpgradeRevertInfo instead of an error.
     */
    public UpgradeRevertInfo getDefaultRevertInfo() {
        String scriptFile = getGetRevertInfoScript();
        String[] cmdGetRevertInfo = {"sudo", scriptFile, "-I"};

        String json = readJsonFromScript(scriptFile, cmdGetRevertInfo);
        LOGGER.info("Leaving getDefaultRevertInfo... Json: " + json);

        return string2RevertInfoJackson(json);
    }

    /**
     * Null or "{}" (ignoring surrounding whitespace) gives a new empty object; any other text must
     * parse as UpgradeRevertInfo, or a 500 is thrown.
     */
    public static UpgradeRevertInfo string2RevertInfoJackson(String json) {
        UpgradeRevertInfo result = new UpgradeRevertInfo();
        if ((null != json) && !json.trim().equals(JSON_NO_REVERT_INFO)) {
            try {
                result = new ObjectMapper().readValue(json, new TypeReference<UpgradeRevertInfo>() {});
            } catch (IOException e) {
                LOGGER.error("Failed to convert revert info JSON to java object.");
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
            }
        }
        return result;
    }

    public String readJsonFromScript(String script_file, String[] cmdString) {
        final File file = new File(script_file);
        if (!file.exists()) {
            MessageData msgData = new MessageData("VAL.upgradeScriptNotFound" , new String[] { script_file });
            LOGGER.info(msgData.getMessage());
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(),
                    msgData.getMessage(), msgData.getMessage());
        }

        LOGGER.info("readJsonFromScript -- cmd:" + Arrays.toString(cmdString));
        ProcessResponse response = executeUpgradeScript(script_file, cmdString);

        int exitCode = response.getExitCode();
        LOGGER.info("readJsonFromScript -- Exit code from the script: " + exitCode);

        // Trace: 0 returns the output; 1 returns "{}"; 2 is not in the map, so errorMessage
        // becomes the unexpected-exit-code message with "2" and a 422 is thrown.
        if (exitCode != EXIT_CODE_SUCCESS) {
            String errorMessage = REVERT_INFO_EXIT_CODE_2_ERROR_MESSAGE.get(exitCode);

            if ("VAL.noRevertInfo".equals(errorMessage)) {
                return JSON_NO_REVERT_INFO ;
            }

            if (null == errorMessage) {
                LOGGER.error("Show revert info - unexpected exit code from the script: " + exitCode);
                MessageData msgData = new MessageData("VAL.unExpectedExitCodeFromScript", new String[] { "" + exitCode });
                errorMessage = msgData.getMessage();
            }
            LOGGER.error("Command execution failed : " + exitCode);
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(), errorMessage, errorMessage);
        }
        LOGGER.info("Command Execution successful. Result is: " + Joiner.on("\n").join(response.getResult()));
        // With the one-element list from executeUpgradeScript, the join returns that element
        // unchanged.
        return Joiner.on("\n").join(response.getResult());
    }

    /**
     * Known codes resolve their own key with no arguments, and unknown ones resolve the generic
     * key with the code as argument; for example 131 uses its mapped key, while 500 gives the
     * generic message with "500".
     */
    public String getErrorMessageByCode(int exitCode) {
        final String errMsg = EXIT_CODE_2_ERROR_MESSAGE.get(exitCode);
        MessageData msgData;
        if (null == errMsg) {
            LOGGER.error("getErrorMessageByCode - unexpected exit code from the script: " + exitCode);
            msgData = new MessageData("VAL.unExpectedExitCodeFromScript", new String[] { "" + exitCode });
        }  else {
            msgData = new MessageData(errMsg, new String[] {});
        }

        return msgData.getMessage();
    }

    /**
     * The array is copied in and out, so callers cannot change the stored command; a null argument
     * throws NullPointerException.
     */
    public void setCli(String[] cli) {
        this.cli   = cli.clone();
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public String[] getCli() {
        return cli.clone();
    }

    // A process set via setProcess is used instead of starting the command.
    private Process getProcess() throws IOException{
        if (process != null) {
            return process;
        } else {
            String[] cli = getCli();
            ProcessBuilder pb = new ProcessBuilder(cli);
            // stderr goes to this JVM's stderr instead of a pipe, so it can never fill a buffer
            // and never appears in the result.
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            return pb.start();
        }
    }

    public String getFtdUpdateMgrScript() {
        return ftdUpdateMgrScript;
    }

    public String getGetRevertInfoScript() {
        return getRevertInfoScript;
    }
}
