/*
 * Reconciles each stored physical interface's speed setting with the speeds the device reports.
 * For every interface from the repository it sends a short LINA CLI sequence that enters the
 * interface, asks for speed help, and ends. It then parses the returned lines into known speed
 * types. getLinaOutput sends the commands and splits every response into lines. The interface's
 * current speed type is kept when it is among the reported ones; otherwise it is replaced, and
 * every interface is written back.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of the {@link AbstractPhysicalInterfaceBootstrap}.
 */
public class DefaultPhysicalInterfaceBootstrap extends AbstractPhysicalInterfaceBootstrap {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ConfigDispatcherCommunicator cd;

    /**
     * Timeout value passed to each runLinaCommand call in getLinaOutput.
     */
    private final Long TIME_OUT = 30000L;

    @Autowired
    private PlatformUtils platformUtils;

    private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceBootstrap.class);

    /**
     * Perform the actual bootstrap of a physical interface entity.
     * @throws NGFWApplicationException for non system application errors
     */
    @Override
    public void bootstrapPhysicalInterface() throws NGFWApplicationException {

        // Empty user name; the same parameter object is reused for the read and for every update
        // below.
        RepositoryParam repoParam = new RepositoryParam().userName("");

        EntityList<PhysicalInterface> interfacesListLina = configurationEntityRepository.getAll(PhysicalInterface.class,
                repoParam);

        logger.info("updating speeds for interfaces");
        for (PhysicalInterface intf : interfacesListLina.getEntities()) {
            List<InterfaceSpeedType> speedCapabilities = new ArrayList<>();
            String hardwareName = intf.getHardwareName();
            logger.info("working on " + hardwareName);

            //invoke lina command to get the speeds available
            List<String> commands = new ArrayList<>(2);
            commands.add("interface " + hardwareName);
            commands.add("speed ?");
            commands.add("end");
            //get the output lines from lina commmand
            String[] output = getLinaOutput(commands);
            // Lines before the one containing "interface mode" are skipped; if that marker never
            // appears, no speeds are collected for this interface.
            boolean startReading = false; //flag to make sure we start reading for accepted speeds

            //iterate through the commands output and check for the acceptable speed
            //values
            for (String outputLine : output) {
                logger.debug(outputLine);
                if (outputLine.contains("interface mode")) {
                    startReading = true;
                    continue;
                }
                // Error lines are dropped wherever they appear, including after the marker.
                if (outputLine.contains("ERROR")) {
                    continue;
                }
                if (startReading) {
                    // Keeps only the first whitespace-separated token of the line; for example, a
                    // line "  auto   Auto negotiate" yields "auto".
                    String acceptableSpeed = outputLine.trim().split("\\s+")[0];
                    logger.debug("this device has speed " + acceptableSpeed);
                    // match the CLI text to a known speed type
                    InterfaceSpeedType foundType = InterfaceSpeedType.getMatchByCliText(acceptableSpeed);
                    // Tokens that match no known speed type are ignored, so descriptive or blank
                    // lines add nothing.
                    if (foundType != null) {
                        logger.info("adding speed capability for " + foundType.toString());
                        speedCapabilities.add(foundType);
                    }
                }
            }

            // IGNORE is used when nothing matched, such as after a timeout or an empty response;
            // it also guarantees that get(0) below has an element.
            if (speedCapabilities.isEmpty()) {
                speedCapabilities.add(InterfaceSpeedType.IGNORE);
            }

            // A supported current setting is kept; otherwise the first capability in CLI output
            // order is chosen.
            if (!speedCapabilities.contains(intf.getSpeedType())) {
                intf.setSpeedType(speedCapabilities.get(0));
            }
            // Runs for every interface, even when its speed type was left unchanged.
            configurationEntityRepository.update(PhysicalInterface.class, intf, repoParam);
        }
    }

    /**
     * Fetch the result of the CLI command run on LINA.
     *
     * @return an array of string representing the LINA response.
     */
    public String[] getLinaOutput(List<String> COMMAND) {
        // Collects the lines of all responses in the order they arrive.
        List<String> scannedList = new ArrayList<>();

        logger.info("Dispatching " + COMMAND.toString() + " command to LINA...");
        try {
            for (LinaCommandResponse response : cd.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                    ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE,
                    COMMAND, TIME_OUT)) {
                // hasNext checks for a token, so trailing content made only of whitespace is not
                // read as lines.
                try (Scanner scanner = new Scanner(response.getResponse())) {
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        scannedList.add(line);
                    }
                } catch (IllegalStateException ie) {
                    logger.error("Error in parsing speeds:" + response.getResponse() + ". Continuing");
                }
            }
        } catch (TimeoutException e) {
            logger.error("Error in parsing show ipsec sa command, runLinaCommand timed out");
        }
        String[] cliLines = scannedList.toArray(new String[scannedList.size()]);

        return cliLines;
    }
}
