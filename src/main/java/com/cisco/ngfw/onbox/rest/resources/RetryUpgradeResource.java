package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.constants.FtdLeanUpgradeCrudConstants;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.RetryUpgrade;
import com.cisco.ngfw.onbox.models.UpgradeStatus;
import com.cisco.ngfw.onbox.utils.UpgradeCrudActionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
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
 * This class is used to execute the retry upgrade process.
 * Step 1 - validate if there is a stack in progress.
 * Step 2 - validate if this is a major upgrade.
 * Step 3 - validate if /ngfw/usr/local/sf/bin/ftd_update_mgr.sh exists.
 * Step 4 - retrieve upgrade file name from the upgrade status data
 * Step 5 - execute the retry command of /ngfw/usr/local/sf/bin/ftd_update_mgr.sh with '-p' flag
 * Step 6 - validate if the execution of the script completed with exit code 252.
 */
@Component
@Scope(value = "prototype")
public class RetryUpgradeResource extends OperationalEntityCreateOnlyResource<RetryUpgrade> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RetryUpgradeResource.class);

    @Value("${ftd.upgrade.type:}")
    private String upgradeType;
    private UpgradeCrudActionUtils upgradeCrudActionUtils;

    private String scriptFile = FtdLeanUpgradeCrudConstants.SCRIPT_FILE;
    private String[] cli = FtdLeanUpgradeCrudConstants.CMD_RETRY;
    private Process process = null;
    private String stackName = null;
    /**
     * Set by retrieveUpgradeFilename during post. It is null until then, and getCli refuses to
     * build a command while it is null.
     */
    private String upgradePackageFilename;

    /**
     * Create a new {@link RetryUpgradeResource}.
     */
    RetryUpgradeResource(UpgradeCrudActionUtils upgradeCrudActionUtils) {
        this.upgradeCrudActionUtils = upgradeCrudActionUtils;
    }

    /**
     * Execute the retry upgrade process by executing the retry command of
     * /ngfw/usr/local/sf/bin/ftd_update_mgr.sh with '-p' flag.
     */
    @Override
    public Representation post(Representation representation) throws ResourceException {
        LOGGER.info("RetryUpgradeResource entered.");

        // validate if there is a stack in progress
        validateStackName();

        // validate if this is a major upgrade
        validateUpgradeType();

        // validate if file /ngfw/usr/local/sf/bin/ftd_update_mgr.sh exists
        validateUpgradeScript();

        // retrieve upgrade file name from the upgrade status data
        retrieveUpgradeFilename();

        // execute the retry command of /ngfw/usr/local/sf/bin/ftd_update_mgr.sh
        executeRetryUpgrade();

        setStatus(Status.SUCCESS_NO_CONTENT); // set the expected return code after successful POST action
        LOGGER.info("RetryUpgradeResource: leaving");
        return null;
    }

    private void validateStackName() {
        String stackNameValue = getStackName();
        // The constant is compared first, so a missing stack name is rejected with 422.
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

    private void retrieveUpgradeFilename() {
        // Runs the status script in this same request through a fresh UpgradeStatusResource. Any
        // error from that script surfaces here as its own ResourceException.
        UpgradeStatus upgradeStatus = getUpgradeStatus();
        // Null when the status list has no entry whose uuid matches "upgradeJob", ignoring case.
        if (null == upgradeStatus) {
            MessageData msgData = new MessageData("VAL.noRetryAvailable");
            LOGGER.error(msgData.getMessage());
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(),
                    msgData.getMessage(), msgData.getMessage());
        }

        // The entry's filename may itself be null. In that case the request fails later, in
        // getCli.
        this.setUpgradePackageFilename(upgradeStatus.getUpgradePackageFilename());
    }

    private void validateUpgradeScript() {
        File f = new File(getScriptFile());
        if (!f.isFile()) {
            MessageData msgData = new MessageData("VAL.noRetryScript");
            LOGGER.error(msgData.getMessage());
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage());
        }
    }

    private void executeRetryUpgrade() {
        try {
            // getCli is called here for the log and again in getProcess, so a null filename fails
            // here even when a process has been injected.
            LOGGER.info("RetryUpgrade - Command executed: " + Arrays.toString(getCli()));
            Process proc = getProcess();
            // Blocks until the script exits. The exit code is read before stdout.
            int exitCode = proc.waitFor(); // wait for the process to finish

            BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String result = stdout.readLine();
            LOGGER.info("RetryUpgrade - stdout from the script: " + result);
            LOGGER.info("RetryUpgrade - exit code from the script: " + exitCode);
            // 252 means the retry was launched
            if (exitCode != 252) {
                String errorMessage = upgradeCrudActionUtils.getErrorMessageByCode(exitCode);
                LOGGER.error("Exit code from the script: " + exitCode);
                LOGGER.error("Error message from the script: " + errorMessage);
                throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(),
                        errorMessage, errorMessage);
            }
            LOGGER.info("RetryUpgrade: script launched successfully.");
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Failed to initiate RetryUpgrade.");
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
        }
    }

    private boolean isMajorUpgrade() {
        return "major".equals(getUpgradeType());
    }

    /**
     * For unit test.
     */
    void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

    void setUpgradePackageFilename(String upgradePackageFilename) {
        this.upgradePackageFilename = upgradePackageFilename;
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
     * Get the script file to launch the upgrade process.
     * @return the script file used to launch the upgrade process.
     */
    private String getScriptFile() {
        return this.scriptFile;
    }

    /**
     * Get the command used to start the upgrade process
     * @return the command used to start the upgrade process.
     */
    public String[] getCli() {

        String upgradeFilename = this.getUpgradePackageFilename();
        if (upgradeFilename != null) {
            // Appends to a new array, so the field keeps its original contents. For example a base
            // of [cmd] with file "img.tar" gives [cmd, "-p", "img.tar"].
            return ArrayUtils.addAll(cli, "-p", upgradePackageFilename);
        } else {
            // Reached when no filename has been stored, which means there is no package to retry.
            MessageData msgData = new MessageData("VAL.ftdUpdateMgrError_233");
            LOGGER.error(msgData.getMessage());
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage());
        }
    }

    /**
     * Get the file name of the upgrade image
     * @return upgrade image file name.
     */
    private String getUpgradePackageFilename() {
        return this.upgradePackageFilename;
    }

    public UpgradeStatus getUpgradeStatus() {
        // Created with new rather than from the container, so it runs with its default script path
        // and command.
        UpgradeStatusResource upgradeStatusResource = new UpgradeStatusResource();
        return upgradeStatusResource.getUpgradeStatusWithUuid("upgradeJob");
    }

    /**
     * Get the Process instance to launch the upgrade process.
     * @return the process instance to launch the upgrade process.
     * @throws IOException if the process cannot be started.
     */
    private Process getProcess() throws IOException {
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
        // A test-set stack name takes precedence over the context lookup.
        if (stackName != null) {
            return stackName;
        }

        String stackNameValue = null;
        try {
            final String stackNameParam = "stackName";
            stackNameValue = this.getApplication().getContext().getParameters().getFirstValue(stackNameParam);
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
