/*
 * Rebuilds the Lina running configuration during a full bootstrap. resetLinaConfig builds one
 * command batch: clear-all lines unless this is a fresh install, then the startup configuration
 * lines, then the write-memory command. The batch goes to the config dispatcher in a single call.
 * The startup lines come from getModifiedFDMStartupConfig, which first asks Lina for its
 * interfaces and then reads the startup file. That file's path depends on the model number and
 * model id of the stored SystemInformation record. In the file, lines holding the inside or
 * outside placeholder are replaced by the first two non-management hardware names. Any failure
 * along the way throws ApplicationException, and nothing is sent.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.BackendModelParserFactory;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigDataHolder;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.StringArrayReader;
import com.cisco.ngfw.onbox.cli.deltagen.CliGenUtils;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

public class ResetLinaConfig extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(ResetLinaConfig.class);
    /**
     * Placeholder tokens looked for in startup configuration lines; a line containing either is
     * replaced as a whole, not just the token.
     */
    protected final static String INSIDE_INTERFACE = "INSIDE_INTERFACE";
    protected final static String OUTSIDE_INTERFACE = "OUTSIDE_INTERFACE";
    /**
     * Single-command batch sent to Lina to read the running interface configuration.
     */
    protected final static List<String> SHOW_RUN_INTERFACE_CMD = Arrays.asList("show run interface");
    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Autowired
    private ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    private BackendModelParserFactory parserFactory;

    @Autowired
    private PlatformTransactionManager txManager;

    /**
     * Defaults to false when the property is absent; false makes resetLinaConfig put the clear-all
     * lines first.
     */
    @Value("${bootstrap.freshInstall:false}")
    public Boolean freshInstall;


    /**
     * Timeout passed for the reset batch only; the interface query uses its own fixed timeout.
     */
    @Value("${lina.clearConfigure.timeout}")
    private long clearConfigureTimeout;

    /**
     * Startup configuration lines that start with this prefix are dropped before sending.
     */
    @Value("${lina.config.delimitter}")
    private String linaConfigDelimitter;

    /**
     * Base directory, passed through Utils.relocateFile; the model number and model id
     * subdirectories are appended to it with no separator before them.
     */
    @Value("${lina.startup.config.dir}")
    private String linaStartupConfigDir;

    @Value("${lina.startup.config.fileName}")
    private String linaStartupConfigFileNames;

    /**
     * Sent as the last line of the batch, after the clear and startup lines.
     */
    @Value("${lina.write.mem}")
    private String linaWriteMem;

    @Autowired
    public ProcessTaskHelper processTaskHelper;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // A delta bootstrap leaves the Lina configuration untouched; only a full bootstrap resets
        // it.
        if (deltaBootstrap) {
            logger.info("Skipping {} for delta bootstrap ", ResetLinaConfig.class.getSimpleName());
            return;
        }
        resetLinaConfig(freshInstall);
    }

    /**
     * Batch order matters: clear lines first, then the filtered startup lines, then write-memory.
     * The batch is sent with the STOP error action, unlike the CONTINUE used for the interface
     * query.
     */
    public void resetLinaConfig(Boolean isFreshInstall) throws ApplicationException {
        logger.info("Reset lina config -start.");
        List<String> cli = new ArrayList<String>();
        // If the platform is not a fresh install, clear the current running config in LINA.
        if (!isFreshInstall) {
            logger.info("Going to clearAllCliLines");
            // Each clear line is sent in its moded form from getModedLine.
            List<CliLine> clearAllLines = CliGenUtils.getDefaultClearAllCliLines();
            for (CliLine l : clearAllLines) {
                cli.add(l.getModedLine());
            }
        }
        // This call queries Lina and reads the startup file, so an error in either throws before
        // anything is sent.
        cli.addAll(parseLinaStartupConfig(getModifiedFDMStartupConfig()));
        logger.info("config to be applied on lina: {}", Arrays.toString(cli.toArray()));
        // Added after the log line, so the logged config does not include the write-memory
        // command.
        cli.add(linaWriteMem);
        List<LinaCommandResponse> linaCommandResponse = null;
        try {
            linaCommandResponse = configDispatcherCommunicator.runLinaCommand(
                    ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.STOP, cli, clearConfigureTimeout);
        } catch (TimeoutException e) {
            logger.error("Timed out while waiting for response from CD", e);
            throw new ApplicationException("GENERAL.unknownError");
        }
        // A null or empty response list counts as failure.
        if (linaCommandResponse == null || linaCommandResponse.isEmpty()) {
            logger.error("got empty response from lina");
            throw new ApplicationException("GENERAL.unknownError");
        } else {
            // Only the first response's status decides success; any further responses are not
            // checked.
            LinaCommandResponse response = linaCommandResponse.get(0);
            if (response.getStatus() == LinaCommandResponse.LinaCommandStatus.SUCCESS) {
                logger.info("got success response for clear configure all");
            } else {
                logger.error("could not clear lina config {}", response.getResponse());
                throw new ApplicationException("GENERAL.unknownError");
            }
        }
        logger.info("Reset lina config -end");
    }

    protected String getStartupConfigFileLocation() throws ApplicationException {
        // Programmatic transaction around the repository read only; it is committed before the
        // path is built, and on any exception it is rolled back and rethrown as
        // ApplicationException.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        SystemInformation sysInfo = null;
        StringBuilder startupConfigPath = new StringBuilder(Utils.relocateFile(linaStartupConfigDir));
        try {
            // Reads the SystemInformation record stored under the key "default".
            sysInfo = systemInformationRepository.getEntity("default", new RepositoryParam());
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            logger.error("Error while fetching system information", e);
            throw new ApplicationException("GENERAL.unknownError");
        }
        // Path is base dir + model number + separator + model id + separator + file name. Example:
        // base "/cfg/", model "M1", id "X", file "s.cfg" gives "/cfg/M1/X/s.cfg", so the base must
        // end with a separator.
        startupConfigPath.append(sysInfo.getModelNumber()).append(File.separator)
                .append(sysInfo.getModelId()).append(File.separator)
                .append(linaStartupConfigFileNames);

        File startupFile = new File(startupConfigPath.toString());
        // A missing file throws here, before readFDMStartupConfig tries to read it.
        if (!startupFile.exists()) {
            logger.error("fdm-startup-file-config file doesn't exist");
            throw new ApplicationException("GENERAL.unknownError");
        }
        logger.info("lina fdm-startup-config file location is: {}", startupConfigPath.toString());
        return startupConfigPath.toString();
    }

    protected List<String> parseLinaStartupConfig(List<String> fdmStartupConfig) {
        List<String> parsed = new ArrayList<>();
        for (String line : fdmStartupConfig) {
            // Keeps order and drops empty lines and lines starting with the delimiter. Example:
            // with delimiter "!", ["! c", "", "hostname a"] becomes ["hostname a"].
            if (!StringUtils.isEmpty(line) && !line.startsWith(linaConfigDelimitter)) {
                parsed.add(line);
            }
        }
        return parsed;
    }

    protected List<String> readFDMStartupConfig() throws ApplicationException {
        final String FDM_STARTUP_CONFIG_PATH = getStartupConfigFileLocation();
        try {
            // Reads every line using the platform default charset; an IOException is logged with
            // the path and rethrown as ApplicationException.
            return Files.readAllLines(Paths.get(FDM_STARTUP_CONFIG_PATH), Charset.defaultCharset());
        } catch (IOException e) {
            logger.error(String.format("Unable to read fdm-startup-config at %s", FDM_STARTUP_CONFIG_PATH), e);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    /**
     * Works on a copy, so the caller's list is not changed; each placeholder line takes the next
     * name in order. Example: names [a, b] and lines "interface INSIDE_INTERFACE", "nameif
     * inside", "interface OUTSIDE_INTERFACE" give "interface a", "nameif inside", "interface b".
     * Once the names run out, further placeholder lines pass through unchanged.
     */
    protected List<String> modifyFDMStartupConfigList(List<String> fdmStartupConfig, List<String> firstTwoHardwareNamesFromLina) {
        List<String> modifiedFDMStartupConfig = new ArrayList<>();
        List<String> firstTwoHardwareNamesFromLinaCopy = new ArrayList<>(firstTwoHardwareNamesFromLina);
        for (String line : fdmStartupConfig) {
            if ((line.contains(INSIDE_INTERFACE) || line.contains(OUTSIDE_INTERFACE)) &&  firstTwoHardwareNamesFromLinaCopy.size() > 0) {
                modifiedFDMStartupConfig.add("interface "+ firstTwoHardwareNamesFromLinaCopy.remove(0));
            } else {
                modifiedFDMStartupConfig.add(line);
            }
        }
        // Names left over mean the file had fewer placeholder lines than names; this only logs a
        // warning.
        if (firstTwoHardwareNamesFromLinaCopy.size() > 0) {
            logger.warn("Could not find enough strings to replace in fdm-startup-config.");
        }
        return modifiedFDMStartupConfig;
    }

    /**
     * Takes hardware names in Lina's order, skipping management interfaces, and stops at two. With
     * fewer than two it only warns, and the shorter list leaves later placeholder lines
     * unreplaced.
     */
    protected List<String> getFirstTwoHardwareNames(List<PhysicalInterface> physicalInterfaces) {
        List<String> firstTwoInterfaceNames = new ArrayList<>();
        for (PhysicalInterface physicalInterface : physicalInterfaces) {
            if (physicalInterface.isManagementInterface()) {
                continue;
            }
            firstTwoInterfaceNames.add(physicalInterface.getHardwareName());
            if (firstTwoInterfaceNames.size() == 2) {
                break;
            }
        }
        if (firstTwoInterfaceNames.size() < 2) {
            logger.warn("FDM needs minimum of 2 interfaces (inside/outside) to operate properly.");
            logger.warn(String.format("Number of interfaces parsed: %d", firstTwoInterfaceNames.size()));
        }
        return firstTwoInterfaceNames;
    }

    protected List<PhysicalInterface> getInterfacesFromLina() throws ApplicationException {
        // The query allows 30 * 1000 = 30000 as its timeout and up to 3 attempts, independent of
        // clearConfigureTimeout.
        final Long TIME_OUT = 30 * 1000L;
        final int RETRY_COUNT = 3;
        try {

            List<LinaCommandResponse> list = configDispatcherCommunicator.runLinaCommand(
                    ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, SHOW_RUN_INTERFACE_CMD, TIME_OUT, RETRY_COUNT);
            List<String> scannedList = new ArrayList<>();
            // A null list is taken as no response after all attempts and aborts the bootstrap.
            if (list == null) {
                logger.error("Failed to get response from Lina after attempting 3 times");
                throw new ApplicationException("GENERAL.unknownError");
            }
            for (LinaCommandResponse response : list) {
                // Each response's text is split into lines and appended in response order, so the
                // parser sees one continuous CLI listing.
                try (Scanner scanner = new Scanner(response.getResponse())) {
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        logger.info(line);
                        scannedList.add(line);
                    }
                }
            }
            String[] cliLines = scannedList.toArray(new String[scannedList.size()]);
            StringArrayReader cliReader = new StringArrayReader(cliLines);
            // The CLI parser builds the model from these lines; its interface array is wrapped in
            // a fixed-size list.
            return Arrays.asList(parserFactory.parseCliLines(cliReader).getAllInterfaces());
        } catch (TimeoutException | ParseConfigException | ModelDataConstructIf.ModelConstructError e) {
            logger.error("Unable to get interfaces from Lina.", e);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    protected List<String> getModifiedFDMStartupConfig() throws ApplicationException {
        // Lina is queried before the file is read; if either fails, nothing reaches
        // modifyFDMStartupConfigList.
        List<String> firstTwoHardwareNamesFromLina = getFirstTwoHardwareNames(getInterfacesFromLina());
        List<String> defaultFDMStartupConfig = readFDMStartupConfig();
        return modifyFDMStartupConfigList(defaultFDMStartupConfig, firstTwoHardwareNamesFromLina);
    }
}
