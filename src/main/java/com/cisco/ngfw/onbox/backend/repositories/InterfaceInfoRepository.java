/*
 * Keeps a snapshot of interface and speed data that a subclass builds in getInterfaceInfo, and
 * serves it from the interfaceInfo field until resetCache clears it. Creation through this
 * repository is always rejected. At startup the snapshot is built once, and if a present interface
 * still has no id, a file in a configured directory is created to signal that new interfaces need
 * adding; setSkipNextAdd suppresses that signal for one run. getLinaOutput runs show commands
 * through the config dispatcher and returns their output split into lines for subclasses to parse.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * InterfaceInfoRepository is a repository to hold interface and speed info.
 * The info is cached until resetCache is called; LINA command output can be
 * fetched with getLinaOutput.
 */

public abstract class InterfaceInfoRepository extends OperationalEntityRepository<InterfaceInfo> {

    @Value(value = "${addNewInterfacesNotify.directory}")
    public String newInterfacesDir;
    
    @Value(value = "${addNewInterfacesNotify.file}")
    public String newInterfacesFile;
    
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    
    @Autowired
    ConfigDispatcherCommunicator cd;

    private final Long TIME_OUT = 30000L; // 30 seconds
    /**
     * Matches names ending in a slash, digits, a dot and digits, such as Ethernet1/2.100;
     * Ethernet1/2 does not match.
     */
    protected static final String SUBINTF_REGEX = ".*/[0-9]+\\.[0-9]+";
    private static Logger LOGGER = LoggerFactory.getLogger(InterfaceInfoRepository.class);
    protected InterfaceInfo interfaceInfo;
    /**
     * Consumed by initializeInterfaceInfo: when it is true, that run skips the new-interface check
     * and resets the flag to false.
     */
    protected boolean skipNextAdd = false;


    @Override
    public InterfaceInfo getEntity(String uuid, RepositoryParam<?> repositoryParam) {
        // A non-null field is returned as is; otherwise the subclass builds the info again.
        if (interfaceInfo != null) {
            return interfaceInfo;
        }
        return getInterfaceInfo();
    }

    public void resetCache() {
        interfaceInfo = null;
    }

    @Override
    public InterfaceInfo createEntity(Class<InterfaceInfo> entityClass, InterfaceInfo newObject, RepositoryParam repositoryParam) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("VAL.invalidMethod");
    }

    protected abstract InterfaceInfo getInterfaceInfo();

    @PostConstruct
    public void initializeInterfaceInfo(){
        // A LINA timeout leaves no snapshot, so getEntity builds it again on the next read.
        try {
            // The return value is not kept, and the loop below reads the interfaceInfo field, so
            // the subclass must fill that field here.
            getInterfaceInfo();
        } catch (IllegalStateException e) {
            LOGGER.error("Interface info not built: " + e.getMessage());
            interfaceInfo = null;
            return;
        }
        // An empty directory setting also resets skipNextAdd, so a pending skip never lasts beyond
        // one call.
        if (!StringUtils.isEmpty(newInterfacesDir) && !skipNextAdd) {
            // a present interface without an id is new; touch the watched file to trigger adding it
            for (InterfaceInfoEntry entry : interfaceInfo.getInterfaceInfoList()) {
                if((entry.getInterfacePresent() != null) && (entry.getInterfacePresent()) &&
                   (StringUtils.isEmpty(entry.getInterfaceId()))) {
                    LOGGER.info("newly added interfaces detected, adding to db");
                    // The directory and file names are joined with no separator, so the directory
                    // value must end with one. createNewFile returns false when the file already
                    // exists, and that case is logged as a failure too.
                    File watchedFile = new File(newInterfacesDir + newInterfacesFile);
                    boolean status = false;
                    try {
                        status = watchedFile.createNewFile();
                    } catch (IOException e) {
                        LOGGER.error("IOException occurred while creating file for adding new interfaces");
                        LOGGER.error(e.getMessage());
                    }
                    if (!status) {
                        LOGGER.error("was not able to create file for addNewInterfaceEvent trigger");
                    }
                    // A single trigger covers all new interfaces, so the loop stops at the first
                    // one.
                    break;
                }
            }
        } else {
            skipNextAdd = false;
        }
    }

    /**
     * Returns the lines from every response concatenated in order. A timeout throws
     * IllegalStateException instead of returning partial or empty output.
     */
    public String[] getLinaOutput(List<String> COMMAND) {
        String[] output;
        List<String> outputScanner = new ArrayList<>();
        LOGGER.info( "Dispatching " + COMMAND.toString() + " command to LINA...");
        try {
            List<LinaCommandResponse> linaResponses =
                    cd.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                            ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                            ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE,COMMAND,
                            TIME_OUT);

            for (LinaCommandResponse linaCommandResponse : linaResponses) {

                // hasNext looks for a token, so lines holding only whitespace at the end of a
                // response are not collected.
                try (Scanner scanner = new Scanner(linaCommandResponse.getResponse())) {
                    while (scanner.hasNext()) {
                        String value = scanner.nextLine();
                        outputScanner.add(value);
                    }
                } catch (IllegalStateException ie) {
                    LOGGER.error("Error in parsing speeds:" + linaCommandResponse.getResponse()+". Continuing");
                }
            }
        } catch (TimeoutException e) {
            LOGGER.error("Error in parsing commands, runLinaCommand timed out");
            throw new IllegalStateException("runLinaCommand timed out for " + COMMAND, e);
        }
        output = outputScanner.toArray(new String[outputScanner.size()]);
        return output;
    }

    public void setSkipNextAdd(boolean skipNextAdd) {
        this.skipNextAdd = skipNextAdd;
    }
}
