/*
 * Looks up the device serial number by running a serial-filtered show-version command through the
 * config dispatcher and pulling the value out with a regular expression. The result is kept in one
 * static SerialNumber that every instance shares. getSerialNumber delegates to getEntity, which
 * runs the command only while that shared serial is still null, so a failed lookup is tried again
 * on the next call. executeLinaCommand turns every failure into a null result, which drives the
 * retry loop. Creating this entity is rejected.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SerialNumber;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DefaultSerialNumberRepository extends SerialNumberRepository {
    private static Logger LOGGER = LoggerFactory.getLogger(DefaultSerialNumberRepository.class);

    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;
    protected static final String GET_VERSION_COMMAND = "show version | grep Serial";
    /**
     * Group 1 captures the run of uppercase letters and digits after the label and any spaces or
     * tabs; for the line "Serial Number: X1Y2" it yields X1Y2.
     */
    protected static final Pattern SERIAL_NUMBER_PATTERN = Pattern.compile(".*Serial Number:[ \t]*([A-Z0-9]+)");
    /**
     * Passed as the command timeout in milliseconds, so each attempt may wait up to 10 seconds.
     */
    protected static final Long DEFAULT_LINA_TIMEOUT = 10000L;

    /**
     * Static, so once a serial is stored every instance returns it without running the command
     * again.
     */
    private static final SerialNumber serialNumber = new SerialNumber();

    @Override
    public String getSerialNumber() {
        return getEntity(null, null).getSerial();
    }

    @Override
    public SerialNumber getEntity(String uuid, RepositoryParam<?> param) {
        if (serialNumber.getSerial() == null) {
            // Retry the lina command up to five times until it returns output
            String linaOutput = null;
            int retries = 5;
            // The post-decrement lets the loop run at most five times, and the logged counter
            // reads 4, 3, 2, 1 and then 0.
            while (null == linaOutput && retries-- > 0) {
                LOGGER.info("Attempting to retrieve the device Serial Number (" + retries + ")");
                linaOutput = executeLinaCommand(GET_VERSION_COMMAND);
            }
            if (null != linaOutput) {
                // Only capture group 1 is kept, without the label text.
                serialNumber.setSerial(NGFWFileUtils.readText(createStringReader(linaOutput), SERIAL_NUMBER_PATTERN, 1));
                LOGGER.info("Retrieved device Serial Number:" + serialNumber.getSerial());
            } else {
                LOGGER.error("Unable to retrieve the device Serial Number");
            }
        }
        return serialNumber;
    }

    @Override
    public SerialNumber createEntity(@NotNull
            Class<SerialNumber> entityClass, @NotNull
            SerialNumber nwObject, @NotNull RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[] {});
    }

    /**
     * Returns the text of the first response only, since one command is sent. A null command, a
     * missing communicator bean, an empty response and a timeout all return null.
     */
    protected String executeLinaCommand(String command) {
        if (command == null) {
            LOGGER.error("Cannot execute lina command, command is null");
            return null;
        }
        if (configDispatcherCommunicator == null) {
            LOGGER.error("ConfigDispatcherCommunicator bean not found");
            return null;
        }
        try {
            List<LinaCommandResponse> response =
                    configDispatcherCommunicator.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                            ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                            ConfigDispatcherCommunicator.LinaCommandErrorAction.STOP,
                            Arrays.asList(command),
                            DEFAULT_LINA_TIMEOUT);
            if (response != null && response.size() > 0) {
                return response.get(0).getResponse();
            } else {
                LOGGER.error("Lina command returned no data");
            }
        } catch (TimeoutException e) {
            LOGGER.error("Timed out while executing Lina command to retrieve device serial number");
        }
        return null;
    }

    /**
     * Returns null for null input; getEntity only calls this after checking that the output is not
     * null.
     */
    protected Reader createStringReader(String string) {
        if (string == null) {
            LOGGER.error("Cannot create a StringReader with a null string");
            return null;
        }
        return new StringReader(string);
    }
}
