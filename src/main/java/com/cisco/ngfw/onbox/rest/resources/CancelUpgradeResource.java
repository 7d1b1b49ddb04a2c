package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.constants.FtdLeanUpgradeCrudConstants;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CancelUpgrade;
import com.cisco.ngfw.onbox.utils.UpgradeCrudActionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *  This class is used to cancel the major upgrade.
 *  Step 1 - validate if there is a stack in progress.
 *  Step 2 - validate if this is a major upgrade.
 *  Step 3 - validate if /ngfw/usr/local/sf/bin/ftd_update_mgr.sh exists.
 *  Step 4 - execute the cancel command of /ngfw/usr/local/sf/bin/ftd_update_mgr.sh
 *  Step 5 - validate if the execution of the script completed with exit code 158.
 */
@Component
@Scope(value = "prototype")
public class CancelUpgradeResource extends OperationalEntityCreateOnlyResource<CancelUpgrade> {
    /**
     * Every log line in this class carries this class as its logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CancelUpgradeResource.class);

    @Value("${ftd.upgrade.type:}")
    private String upgradeType;
    private final UpgradeCrudActionUtils upgradeCrudActionUtils;

    private String scriptFile = FtdLeanUpgradeCrudConstants.SCRIPT_FILE;
    private String[] cli = FtdLeanUpgradeCrudConstants.CMD_CANCEL;
    /**
     * Null in normal runs, so getProcess starts the script. A process injected through setProcess
     * replaces the script run entirely.
     */
    private Process process = null;
    /**
     * Null means the stack name is read from the application context. A value set through
     * setStackName takes precedence over it.
     */
    private String stackName = null;

    /**
     * Create a new {@link CancelUpgradeResource}.
     */
    CancelUpgradeResource(UpgradeCrudActionUtils upgradeCrudActionUtils) {
        this.upgradeCrudActionUtils = upgradeCrudActionUtils;
    }

    /**
     * Cancel the ongoing major upgrade by executing the cancel command of
     * /ngfw/usr/local/sf/bin/ftd_update_mgr.sh.
     */
    @Override
    public Representation post(Representation representation) throws ResourceException {
        LOGGER.info("CancelUpgradeResource entered.");

        // validate if there is a stack in progress
        validateStackName();

        // validate if this is a major upgrade
        validateUpgradeType();

        // validate if file /ngfw/usr/local/sf/bin/ftd_update_mgr.sh exists
        validateUpgradeScript();

        // execute the cancel command of /ngfw/usr/local/sf/bin/ftd_update_mgr.sh
        executeCancelUpgrade();

        // set the expected return code for successful POST action.
        setStatus(Status.SUCCESS_NO_CONTENT);

        LOGGER.info("CancelUpgradeResource: leaving");

        return null;
    }

    private void validateStackName() {
        String stackNameValue = getStackName();
        // The constant is compared first, so a null stack name is also rejected with 422 rather
        // than failing.
        if (!Objects.equals("ftdUpgradeStack", stackNameValue)) {
            MessageData msgData = new MessageData("VAL.noUpgradeDetected");
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage());
        }
    }

    private void validateUpgradeType() {
        if (!isMajorUpgrade()) {
            MessageData msgData = new MessageData("VAL.onlySupportsMajorUpgrade");
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage());
        }
    }

    private void validateUpgradeScript() {
        // isFile() is false both for a missing path and for a directory, and either case is
        // rejected here.
        File f = new File(getScriptFile());
        if (!f.isFile()) {
            MessageData msgData = new MessageData("VAL.noRollbackScript");
            LOGGER.error(msgData.getMessage());
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage());
        }
    }

    private void executeCancelUpgrade() {
        try {
            // This runs only after all three validations have passed, so no script is started for
            // a rejected request.
            Process proc = getProcess();
            // Blocks the request thread until the script exits. The exit code is taken before any
            // stdout is read.
            int exitCode = proc.waitFor(); // wait for the process to finish

            BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // Only the first line of stdout is read, and it is used only for logging.
            String result = stdout.readLine();
            LOGGER.info("CancelUpgrade - stdout from the script: " + result);
            LOGGER.info("CancelUpgrade - exit code from the script: " + exitCode);
            // 158 means the cancel was launched
            if (exitCode != 158) {
                String errorMessage = upgradeCrudActionUtils.getErrorMessageByCode(exitCode);
                LOGGER.error("Exit code from the script: " + exitCode);
                LOGGER.error("Error message from the script: " + errorMessage);
                throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(),
                        errorMessage, errorMessage);
            }
            LOGGER.info("CancelUpgrade: script launched successfully.");
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Failed to initiate CancelUpgrade.");
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
        }
    }

    private boolean isMajorUpgrade() {
        // Null-safe comparison. The property defaults to an empty string, so an unset upgrade type
        // is rejected.
        return "major".equals(getUpgradeType());
    }

    /**
     * For unit test.
     */
    void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

    /**
     * Set the commands to be executed, which are used to start process.
     * @param cli commands to be executed.
     */
    protected void setCli(String[] cli) {
        // Copying the array means later changes to the caller's array do not change the command.
        this.cli = cli.clone();
    }

    /**
     * Set the process, which is used in unit test.
     * @param process process.
     */
    void setProcess(Process process) {
        this.process = process;
    }

    /**
     * Set the stack name, which is used in unit test.
     * @param stackName stack name.
     */
    void setStackName(String stackName) {
        this.stackName = stackName;
    }

    /**
     * Set the upgrade type, which is used in unit test.
     * @param upgradeType upgrade type.
     */
    protected void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    /**
     * Get the script file used to cancel the upgrade.
     * @return the script file used to cancel the upgrade.
     */
    private String getScriptFile() {
        return this.scriptFile;
    }

    /**
     * Get the command used to cancel the upgrade
     * @return the command used to cancel the upgrade.
     */
    public String[] getCli() {
        // A missing or unparsable "force" query value means false. Only "true", in any letter
        // case, enables it. For example ?force=TRUE appends "-f" "true", while ?force=yes appends
        // nothing.
        boolean force = false;
        final String forceParam = getQueryValue("force");
        if (null != forceParam) {
            force = Boolean.parseBoolean(forceParam);
        }
        if (force) {
            // addAll returns a new array, so the cli field keeps its original contents.
            return ArrayUtils.addAll(cli, "-f", "true");
        } else {
            // Returns a copy so callers cannot alter the stored command.
            return this.cli.clone();
        }
    }

    /**
     * Get the Process instance to cancel the upgrade.
     * @return the process instance to cancel the upgrade.
     * @throws IOException if the process cannot be started.
     */
    private Process getProcess() throws IOException {
        // An injected process skips getCli, so the force parameter is not read in that case.
        if (process != null) {
            return process;
        }
        String[] cli = getCli();
        ProcessBuilder pb = new ProcessBuilder(cli);
        return pb.start();
    }

    /**
     * Get the stack name.
     * @return The stack name.
     */
    private String getStackName() {
        if (stackName != null) {
            return stackName;
        }

        String stackNameValue = null;
        try {
            stackNameValue = this.getApplication().getContext().getParameters().getFirstValue("stackName");
        } catch (NullPointerException e) {
            stackNameValue = null;
        }

        return stackNameValue;
    }

    /**
     * Get if it is an upgrade or a major upgrade.
     * @return The upgradeType.
     */
    public String getUpgradeType() {
        return upgradeType;
    }
}
