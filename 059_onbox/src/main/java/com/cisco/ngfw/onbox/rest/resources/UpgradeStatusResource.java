/*
 * Serves read-only REST requests for upgrade status by running a Python status script under sudo
 * and parsing its stdout as a JSON array of UpgradeStatus. getEntities and getEntity both go
 * through readUpgradeStatusList, which calls readJsonFromScript and then
 * string2UpgradeStatusListJackson. Each request therefore starts the script again, unless a
 * Process was injected. A non-zero exit code becomes a Restlet ResourceException with status 422,
 * while I/O and JSON failures become status 500. Protected setters let tests replace the script
 * path, the command and the Process.
 */
package com.cisco.ngfw.onbox.rest.resources;

import static com.cisco.ngfw.onbox.exceptions.messages.FtdLeanUpgradeMessageTemplateNames.VAL_NO_UPGRADE_INITIATED;
import static com.cisco.ngfw.onbox.exceptions.messages.FtdLeanUpgradeMessageTemplateNames.VAL_NO_UPGRADE_SCRIPT;
import static com.cisco.ngfw.onbox.exceptions.messages.FtdLeanUpgradeMessageTemplateNames.VAL_STATUS_LOG_FILE_CORRUPTED;
import static com.cisco.ngfw.onbox.exceptions.messages.FtdLeanUpgradeMessageTemplateNames.VAL_UNEXPECTED_EXIT_CODE;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.UpgradeStatus;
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
 * The class <code>UpgradeStatusResource</code> is the Upgrade Status Resource.
 * It represents a service for REST API requests on upgrade status entities.
 */
@Component
@Scope("prototype")
public class UpgradeStatusResource extends OperationalEntityReadOnlyResource<UpgradeStatus> {

    private static final String SCRIPT_FILE = "/ngfw/usr/local/sf/bin/fdm_upgrade_status.py";
    private static final String[] UPGRADE_STATUS_CMD = { "sudo", "python", SCRIPT_FILE };
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeStatusResource.class);
    /**
     * Only codes 3 and 4 are mapped here; any other non-zero code takes the generic
     * unexpected-exit-code path.
     */
    private static final ImmutableMap<Integer, String> EXIT_CODE_2_ERROR_MESSAGE = ImmutableMap.of(
            3, VAL_STATUS_LOG_FILE_CORRUPTED,
            4, VAL_NO_UPGRADE_INITIATED
    );

    public static final int EXIT_CODE_SUCCESS = 0;
    /**
     * scriptFile is only checked for existence, while cli is what gets executed, so overriding one
     * does not change the other.
     */
    private String scriptFile = SCRIPT_FILE;
    private String[] cli = UPGRADE_STATUS_CMD;
    /**
     * When this is non-null it is used instead of starting cli, and it is never reset, so later
     * calls on the same instance read the same Process again.
     */
    private Process process = null;

    /**
     * Overrides {@link OperationalEntityReadOnlyResource#getEntity(Class, String, ServiceParam)}
     */
    @Override
    protected UpgradeStatus getEntity(Class<UpgradeStatus> entityClass, String uuid,
            ServiceParam serviceParam) throws NGFWApplicationException {
        LOGGER.info("UpgradeStatusResource.getEntity: entered");
        // Returns null rather than throwing when no entry matches the uuid.
        UpgradeStatus result = getUpgradeStatusWithUuid(uuid);
        LOGGER.info("UpgradeStatusResource.getEntity: leaving");
        return result;
    }

    protected EntityList<UpgradeStatus> getEntities(Class<UpgradeStatus> entityClass, Collection<String> sortBy, 
                    Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        LOGGER.info("UpgradeStatusResource.getEntities: entered");
        EntityList<UpgradeStatus> result = new EntityList<UpgradeStatus>();
        // The count is the number of parsed entries.
        ArrayList<UpgradeStatus> usList = readUpgradeStatusList();
        result.setEntities(usList);
        result.setCount(usList.size());
        LOGGER.info("UpgradeStatusResource.getEntities: leaving");
        return result;
    }

    public UpgradeStatus getUpgradeStatusWithUuid(String uuid) {
        ArrayList<UpgradeStatus> usList = readUpgradeStatusList();
        UpgradeStatus result = null;
        for (int i = 0; i < usList.size(); i++) {
            UpgradeStatus entry = usList.get(i);
            // The match ignores case and the first match wins; a null uuid argument matches
            // nothing, because equalsIgnoreCase(null) returns false.
            if (entry.getUuid().equalsIgnoreCase(uuid)) {
                result = entry;
                break;
            }
        }
        return result;
    }

    private ArrayList<UpgradeStatus> readUpgradeStatusList() {
        String json = readJsonFromScript();
        if (json == null) {

            // It appears that Jackson does not handle empty string very well, so need to
            // print out empty json list before converting to java object otherwise an exception is thrown.

            json = "[]";
        }

        // Trimming first lets whitespace-only output fall into the empty check below, so it also
        // becomes an empty list.
        json = json.trim();

        if (json.length() == 0) {

            // String may contains only whitespace, need to change to empty list also.

            json = "[]";
        }
        return string2UpgradeStatusListJackson(json);
    }

    private String readJsonFromScript() {
        File file = new File(getScriptFile()); // make it flexible for unit testing
        String result = null;

        // A missing or non-regular file fails with 422 before any process is started.
        if (!file.isFile()) {
            MessageData msgData = new MessageData(VAL_NO_UPGRADE_SCRIPT, SCRIPT_FILE);
            String msg = msgData.getMessage();
            LOGGER.error(msg);
            throw new ResourceException(org.restlet.data.Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, msg);
        }

        try {
            Process proc = getProcess();
            // Blocks until the script exits, so the exit code is checked before stdout is read,
            // and stdout is never read on failure.
            int exitCode = proc.waitFor();
            LOGGER.info("UpgradeStatus - exit code from the script: " + exitCode);

            if (exitCode != EXIT_CODE_SUCCESS) {
                String errorMessage = EXIT_CODE_2_ERROR_MESSAGE.get(exitCode);
                if (null == errorMessage) {

                    // Unknown exit code: log an error and use a more generic message.

                    LOGGER.error("UpgradeStatus - unexpected exit code from the script: " + exitCode);
                    // Example: exit code 7 has no mapping, so the generic message is returned with
                    // 7 appended directly to its text.
                    MessageData msgData = new MessageData(VAL_UNEXPECTED_EXIT_CODE);
                    throw new ResourceException(
                            org.restlet.data.Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                            msgData.getMessage() + exitCode);
                }

                // Example: exit code 4 maps to VAL_NO_UPGRADE_INITIATED, whose message is both
                // logged and returned with status 422.
                MessageData msgData = new MessageData(errorMessage);
                LOGGER.error(msgData.getMessage());
                throw new ResourceException(
                        org.restlet.data.Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                        msgData.getMessage());
            }


            BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine strips line endings, so each line gets a newline back; two output lines a
            // and b become "a\nb\n".
            while ((line = stdout.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
            result = builder.toString();
            LOGGER.info("UpgradeStatus - stdout from the script: " + result);
            return result;

        } catch (IOException | InterruptedException e) {
            LOGGER.error("Failed to run upgrade status script.");
            // The caught exception is not attached, so the response carries only the 500 code.
            throw new ResourceException(org.restlet.data.Status.SERVER_ERROR_INTERNAL.getCode());
        }
    }

    private ArrayList<UpgradeStatus> string2UpgradeStatusListJackson(String json) {
        ArrayList<UpgradeStatus> result = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // The anonymous TypeReference subclass keeps the generic element type, so Jackson
            // builds UpgradeStatus objects rather than maps; a new ObjectMapper is created on each
            // call.
            result = objectMapper.readValue(json, new TypeReference<ArrayList<UpgradeStatus>>() {
            });
        } catch (IOException e) {
            LOGGER.error("Failed to convert upgrade status JSON to java object.");
            throw new ResourceException(org.restlet.data.Status.SERVER_ERROR_INTERNAL.getCode());
        }

        return result;
    }

    // -------------------------------------
    // The following methods are for unit testing.
    // -------------------------------------
    protected void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

    protected void setCli(String[] cli) {
        // Stores a copy, so later changes to the caller's array do not alter the command.
        this.cli = cli.clone();
    }

    protected void setProcess(Process process) {
        this.process = process;
    }

    private String getScriptFile() {
        return scriptFile;
    }

    private String[] getCli() {
        return cli;
    }

    private Process getProcess() throws IOException {
        if (process != null) {
            return process;
        }

        // Rather than hard code the actual command, pass SCRIPT_FILE thru settings to allow flexibility.
        String[] cli = getCli();
        // ProcessBuilder runs the array directly as program and arguments, with no shell, and the
        // first element names the program.
        ProcessBuilder pb = new ProcessBuilder(cli);
        return pb.start();
    }

}
