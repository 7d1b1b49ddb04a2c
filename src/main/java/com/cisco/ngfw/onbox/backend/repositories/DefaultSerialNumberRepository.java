/*
 * Obtains the device serial number by running the configured show command through
 * ConfigDispatcherCommunicator and extracting the serial with a regex. The parsed value is cached
 * in a static SerialNumber shared by all instances, so once a serial is stored the device is no
 * longer contacted and later calls return the same object. Creation is rejected.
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
import org.springframework.beans.factory.annotation.Value;

/**
 * Repository for device serial number
 */

public class DefaultSerialNumberRepository extends SerialNumberRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSerialNumberRepository.class);

    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;

    /**
     * Command whose output should contain the serial, taken from the runningConfigCommand
     * property.
     */
    @Value("${runningConfigCommand}")
    public String showRunningConfig;

    /**
     * Captures the upper-case letters and digits after "Serial Number:" and any spaces or tabs;
     * for example, "Serial Number: ABC123" gives group 1 "ABC123".
     */
    protected static final Pattern SERIAL_NUMBER_PATTERN = Pattern.compile(".*Serial Number:[ \t]*([A-Z0-9]+)");

    protected static final Long DEFAULT_LINA_TIMEOUT = 10000L;
    private static final SerialNumber serialNumber = new SerialNumber();

    @Override
    public String getSerialNumber() {
        return getEntity(null, null).getSerial();
    }

    /**
     * Retrieves the device serial number
     * @return serial number in SerialNumber.serial
     */
    @Override
    public SerialNumber getEntity(String uuid, RepositoryParam<?> param) {
        // uuid and param are ignored, and the device is queried on every call until a non-null
        // serial has been stored.
        if (serialNumber.getSerial() == null) {
            String linaOutput = null;
            int retries = 5;
            // Makes up to five attempts with no delay between them. Because of the post-decrement,
            // the log shows 4 down to 0, and the loop stops at the first non-null output.
            while(null == linaOutput && retries-->0) {
                LOGGER.info("Attempting to retrieve the device Serial Number (" + retries + ")");
                linaOutput = executeLinaCommand(showRunningConfig);
            }
            if (null != linaOutput) {
                // If readText yields null, the serial stays unset and the next call queries the
                // device again.
                serialNumber.setSerial(NGFWFileUtils.readText(createStringReader(linaOutput),
                    SERIAL_NUMBER_PATTERN, 1));
                LOGGER.info("Retrieved device Serial Number:"+serialNumber.getSerial());
            }
            else {
                LOGGER.error("Unable to retrieve the device Serial Number");
            }
        }
        return serialNumber;
    }

    @Override
    public SerialNumber createEntity(@NotNull Class<SerialNumber> entityClass, @NotNull SerialNumber nwObject,
                                     @NotNull RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError");
    }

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
            // Sends the one command as a SHOW with MERGE and STOP and DEFAULT_LINA_TIMEOUT; only
            // the first response's text is used.
            List<LinaCommandResponse> response = configDispatcherCommunicator.runLinaCommand(
                ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                ConfigDispatcherCommunicator.LinaCommandErrorAction.STOP,
                Arrays.asList(command),
                DEFAULT_LINA_TIMEOUT);

            if (response != null && response.size()>0) {
                return response.get(0).getResponse();
            } else {
                LOGGER.error("Lina command returned no data");
            }
        } catch (TimeoutException  e) {
            LOGGER.error("Timed out while executing Lina command to retrieve device serial number");
        }

        return null;
    }

    /**
     * Returns null for null input; getEntity calls this only with non-null output.
     */
    protected Reader createStringReader(String string) {
        if (string == null) {
            LOGGER.error("Cannot create a StringReader with a null string");
            return null;
        }

        return new StringReader(string);
    }
}
