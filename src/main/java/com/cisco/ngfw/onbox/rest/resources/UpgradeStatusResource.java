package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.UpgradeStatus;
import com.cisco.ngfw.onbox.utils.UpgradeCrudActionUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is used to get the status of the ongoing major upgrade
 * Step 1 - Execute /ngfw/usr/local/sf/bin/fdm_upgrade_status.py
 * Step 2 - Read script json output to java object array list
 * Step 3 - Populate api response body with the content of the stack entry
 */
@Component
@Scope(value = "prototype")
public class UpgradeStatusResource extends OperationalEntityReadOnlyResource<UpgradeStatus> {
    private static final String SCRIPT_FILE = Utils.relocateFile("/ngfw/usr/local/sf/bin/fdm_upgrade_status.py");
    /**
     * Initial command only. getCli rebuilds it on every real run.
     */
    private static final String[] UPGRADE_STATUS_CMD = new String[]{"sudo", "python", SCRIPT_FILE};
    private static final int EXIT_CODE_SUCCESS = 0;
    private static final String SIX_EIGHT_ZERO = "6.8.0";
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeStatusResource.class);
    /**
     * Exit codes 3 and 4 have specific messages. Any other non-zero code gets a generic message
     * with the code appended, so exit code 7 yields that message followed by "7".
     */
    private static final ImmutableMap<Integer, String> EXIT_CODE_2_ERROR_MESSAGE = ImmutableMap.of(
        3, "VAL.noLogFileCorrupted",
        4, "VAL.noUpgradeInitiated"
    );

    private String scriptFile = SCRIPT_FILE;
    private String[] cli = UPGRADE_STATUS_CMD;
    private Process process = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected UpgradeStatus getEntity(Class<UpgradeStatus> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        LOGGER.info("UpgradeStatusResource.getEntity: entered");
        UpgradeStatus result = getUpgradeStatusWithUuid(uuid);
        LOGGER.info("UpgradeStatusResource.getEntity: leaving");
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EntityList<UpgradeStatus> getEntities(Class<UpgradeStatus> entityClass,
                                                    Collection<String> sortBy,
                                                    Long skip,
                                                    Long limit,
                                                    ServiceParam serviceParam)
            throws NGFWApplicationException {
        LOGGER.info("UpgradeStatusResource.getEntities: entered");
        EntityList<UpgradeStatus> result = new EntityList<>();
        ArrayList<UpgradeStatus> usList = readUpgradeStatusList();
        result.setEntities(usList);
        result.setCount(usList.size());
        LOGGER.info("UpgradeStatusResource.getEntities: leaving");
        return result;
    }

    /**
     * Get the upgrade status info by UUID
     * @param uuid The UUID of the stack
     * @return The upgrade status data
     */
    public UpgradeStatus getUpgradeStatusWithUuid(String uuid) {
        ArrayList<UpgradeStatus> usList = readUpgradeStatusList();
        UpgradeStatus result = null;
        for (int i = 0; i < usList.size(); i++) {
            UpgradeStatus entry = usList.get(i);
            // Case-insensitive match where the first match wins. With no match, null is returned.
            if (entry.getUuid().equalsIgnoreCase(uuid)) {
                result = entry;
                break;
            }
        }

        return result;
    }

    /**
     * Get the list of upgrade status from the script.
     * @return The list of upgrade status.
     */
    private ArrayList<UpgradeStatus> readUpgradeStatusList() {
        String json = readJsonFromScript();
        // A null or blank script output becomes an empty list instead of a parse error. For
        // example "  \n" trims to "" and becomes "[]".
        if (json == null) {
            json = "[]";
        }

        json = json.trim(); // clear the leading/trailing spaces

        if (json.length() == 0) {
            json = "[]";
        }

        return string2UpgradeStatusListJackson(json);
    }

    /**
     * Execute the upgrade status script and return the JSON string
     * returned from the script.
     * @return the JSON string returned from the script.
     */
    private String readJsonFromScript() {
        File file = new File(getScriptFile());
        String result = null;

        // Checks the settable scriptFile path, but the error message always names SCRIPT_FILE.
        if (!file.isFile()) {
            MessageData msgData = new MessageData("VAL.noUpgradeStatusScript", SCRIPT_FILE);
            String msg = msgData.getMessage();
            LOGGER.error(msg);
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msg);
        }

        try {
            Process proc = getProcess();
            // Blocks until the script exits. Stdout is read only after a zero exit code.
            int exitCode = proc.waitFor(); // wait for the process to finish
            LOGGER.info("UpgradeStatus - exit code from the script: " + exitCode);
            if (exitCode != EXIT_CODE_SUCCESS) {
                String errorMessage = EXIT_CODE_2_ERROR_MESSAGE.get(exitCode); // get the specific error message
                if (null == errorMessage) { // unexpected exit code
                    LOGGER.error("UpgradeStatus - unexpected exit code from the script: " + exitCode);
                    MessageData msgData = new MessageData("VAL.unExpectedExitCode");
                    // throw an exception with an unexpected exit code message
                    throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage() + exitCode);
                }
                MessageData msgData = new MessageData(errorMessage); // throw an exception with an expected message
                LOGGER.error(msgData.getMessage());
                throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msgData.getMessage());
            }

            // Get the stdout returned by the fdm_upgrade_status.py script
            BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ( (line = stdout.readLine()) != null) {
                // The newline is re-added after each line, leaving a trailing newline that
                // readUpgradeStatusList trims.
                builder.append(line);
                builder.append('\n');
            }
            result = builder.toString();

            LOGGER.info("UpgradeStatus - stdout from the script: " + result);
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Failed to run upgrade status script.");
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
        }
        return result;
    }

    /**
     * Parse the JSON string from upgrade status script output to UpgradeStatus java object.
     * @param json JSON string from upgrade status script output.
     * @return the ArrayList of UpgradeStatus java objects.
     */
    private ArrayList<UpgradeStatus> string2UpgradeStatusListJackson(String json) {
        ArrayList<UpgradeStatus> result = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The anonymous TypeReference keeps the element type, so entries are built as
            // UpgradeStatus objects rather than maps.
            result = mapper.readValue(json, new TypeReference<ArrayList<UpgradeStatus>>(){});
        } catch (IOException e) {
            LOGGER.error("Failed to convert upgrade status JSON to java object.");
            // Malformed JSON becomes a 500 with no message.
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
        }

        return result;
    }

    /**
     * For unit test.
     */
    protected void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

    /**
     * Set the commands to be executed, which are used to start process.
     * @param cli commands to be executed.
     */
    protected void setCli(String[] cli) {
        this.cli = cli.clone();
    }

    /**
     * Set the process, which is used in unit test.
     * @param process process.
     */
    protected void setProcess(Process process) {
        this.process = process;
    }

    /**
     * Get the script file used to get the upgrade status.
     * @return the script file used to get upgrade status.
     */
    private String getScriptFile() {
        return this.scriptFile;
    }

    /**
     * Get the command used to get the upgrade status
     * @return the command used to get the upgrade status.
     */
    private String[] getCli() {
        LOGGER.info("Starting Python 3 search...");
        // set python exec, default to python
        // if version >= 6.8.0, search for Python3
        String pythonExec = "python";
        final String python3Path = "/ngfw/usr/bin/python3";
        final String python3PathAlt = "/usr/bin/python3";
        File python3 = new File(python3Path);
        File python3Alt = new File(python3PathAlt);

        // Get the version of the device
        UpgradeCrudActionUtils util = new UpgradeCrudActionUtils();
        String deviceVersion = util.getDeviceCurrentVersion();
        LOGGER.info("Device current version: " + deviceVersion);

        // versions 6.8.0 and higher use Python 3
        if (UpgradeCrudActionUtils.compareVersions(deviceVersion, SIX_EIGHT_ZERO) >= 0) {
            // if python3 exists, set to use python3 binary
            if (python3.exists()) {
                pythonExec = python3Path;
                LOGGER.info("Found Python 3 binary at " + pythonExec);
            } else if (python3Alt.exists()) {
                pythonExec = python3PathAlt;
                LOGGER.info("Found Python 3 binary at " + pythonExec);
            } else { // Python 3 binary not found, fall back to python
                pythonExec = "python";
                LOGGER.info("Found Python 2 binary at " + pythonExec);
            }
        }
        // Overwrites the cli field on every call, including a value set through setCli.
        this.cli =  new String[]{"sudo", pythonExec, SCRIPT_FILE};

        return this.cli;
    }

    /**
     * Get the Process instance to run the upgrade status script.
     * @return the process instance to run the upgrade status script.
     * @throws IOException if the process cannot be started.
     */
    private Process getProcess() throws IOException {
        // An injected process skips getCli and the version lookup, but the script-file check in
        // readJsonFromScript still applies.
        if (process != null) {
            return process;
        }
        String[] cli = getCli();
        ProcessBuilder pb = new ProcessBuilder(cli);
        return pb.start();
    }
}
