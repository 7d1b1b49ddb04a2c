/*
 * On hyperlite platforms only, records which physical interface pairs support hardware bypass.
 * When bypass entities already exist, a delta run re-links each one to the current
 * PhysicalInterface objects, matched by hardware name. Otherwise doBootstrap runs "show
 * hardware-bypass" on LINA through the config dispatcher, parses the response lines into
 * HardwareBypass objects, links each pair to its two interfaces and creates them all in one call.
 * Both paths look up interfaces by hardware name, so the names in parsed pairs must equal
 * PhysicalInterface hardware names. doBootstrap throws when no interfaces exist;
 * PhysicalInterfaceBootstrapDelegate is a declared requirement.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.HyperliteUtils;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.BackendModelParserFactory;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigDataHolder;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.StringArrayReader;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.HardwareBypass;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "HardwareBypassBootstrap",
                    description = "Identifying and setting up Hardware Bypass capability if supported",
                    requires = {"PhysicalInterfaceBootstrapDelegate", "DBSchemaBootstrap"} )
public class HardwareBypassBootstrap extends EntityBootstrap {

    // The single command is sent in one dispatcher call, and its output may come back as several
    // LinaCommandResponse entries.
    private final List<String> COMMANDS = Arrays.asList("show hardware-bypass");
    // 30*1000 = 30000, passed with the retry count to runLinaCommand.
    private final Long TIME_OUT = 30*1000L;
    // Also reported in the error log when the dispatcher returns null.
    private final Integer RETRY_COUNT =3;

    @Autowired
    ConfigurationEntityService service;

    @Autowired
    ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    private BackendModelParserFactory parserFactory;

    @Autowired
    HyperliteUtils hyperliteUtils;

    private static Logger logger = LoggerFactory.getLogger(HardwareBypassBootstrap.class);

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // On non-hyperlite platforms nothing is read or written.
        if(hyperliteUtils.isHyperlite()) {
            logger.info("Entered Hardwarebypass Bootstrap");
            ServiceParam serviceParam = new ServiceParam().
                    requestSource(RepositoryParam.RequestSourceType.INTERNAL).userName("");

            // Fetches all bypass entities unsorted, with -1 passed for both numeric arguments.
            EntityList<HardwareBypass> el = service.getAll(HardwareBypass.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);
            if (null != el && 0 < el.getCount()) {
                // Existing entities combined with a full bootstrap are only logged; nothing is
                // updated or recreated in that case.
                if (!deltaBootstrap) {
                    logger.error("We should never have deltaBootstrap as false with Hardware Bypass pairs already populated in the database");
                }
                logger.info("There are already {} \"Hardware Bypass\" instances present.", el.getCount());
                if (deltaBootstrap) {
                    logger.info("Delta bootstrapping HardwareBypass");
                    Collection<HardwareBypass> byList = el.getEntities();
                    Collection<PhysicalInterface> physicalInterfaceList = service.getAll(PhysicalInterface.class, serviceParam).getEntities();
                    Map<String, PhysicalInterface> interfaceMap = new HashMap<>();
                    if (CollectionUtils.isNotEmpty(physicalInterfaceList)) {
                        for (PhysicalInterface physicalInterface : physicalInterfaceList) {
                            // Keyed by hardware name; if two interfaces share a name, the later
                            // one wins.
                            interfaceMap.put(physicalInterface.getHardwareName(), physicalInterface);
                        }
                    }
                    Set<PhysicalInterface> interfaceSet = new HashSet<>();
                    for (HardwareBypass bypass : byList) {
                        // Entries 0 and 1 of the bypass pair are hardware names, resolved to
                        // interfaces through the map.
                        interfaceSet.add(interfaceMap.get(bypass.getBypassPair().getInterfacePair().get(0)));
                        interfaceSet.add(interfaceMap.get(bypass.getBypassPair().getInterfacePair().get(1)));
                        logger.info("Interface Set: " + interfaceSet);
                        bypass.setInterfaces(interfaceSet);
                        // One update call per bypass entity.
                        service.update(HardwareBypass.class, bypass, serviceParam);
                        interfaceSet.clear();
                    }
                }
            } else {
                // No bypass entities yet, or a null list, so they are discovered from the device
                // regardless of the delta flag.
                doBootstrap(serviceParam);
            }
        }
    }

    void doBootstrap (ServiceParam serviceParam) throws NGFWApplicationException {
        logger.info("Instantiating a ConfigDispatcherCommunicator...");
        logger.info("Dispatching 'show hardware-bypass' command to LINA...");
        try {
            List<LinaCommandResponse> list = configDispatcherCommunicator.
                    runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                            ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                            ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE,
                            COMMANDS, TIME_OUT, RETRY_COUNT);

            logger.info("Reading CLI from dispatcher response...");
            List<String> scannedList = new ArrayList<>();
            // A null list means no response came back; it becomes the VAL.errorWhenRunningCLI
            // error.
            if(list == null){
                logger.error("Failed to get response from Lina after attempting " + RETRY_COUNT + " times");
                throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.errorWhenRunningCLI", new String[]{})));
            }
            for (LinaCommandResponse response : list) {
                // Splits each response into lines; lines from all responses are appended in order
                // to one list for the parser.
                try (Scanner scanner = new Scanner(response.getResponse())) {
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        logger.info(line);
                        scannedList.add(line);
                    }
                }
            }

            // The parser reads a String array, so the collected lines are copied into one.
            String[] cliLines = scannedList.toArray(new String[scannedList.size()]);
            logger.info("Reading is done for hardwarebypass and parsing the CLI next..." + scannedList);
            StringArrayReader cliReader = new StringArrayReader(cliLines);
            // Parses the CLI lines into a ConfigDataHolder; the hardware bypass pairs are taken
            // from it next.
            ConfigDataHolder configDataHolder = parserFactory.parseCliLines(cliReader);
            logger.info("parsing is done");
            logger.info("Number of Interfaces parsed is {}", configDataHolder.getAllHardwareBypass().length);
            HardwareBypass[] hardwareBypassPairs= configDataHolder.getAllHardwareBypass();
            // An empty parse result is an error; like the errors below, it leaves as
            // VAL.unableToCreateBypassPair through the catch at the end.
            if (hardwareBypassPairs == null || hardwareBypassPairs.length == 0) {
                throw new ModelDataConstructIf.ModelConstructError("VAL.emptyBypassList" + scannedList);
            }
            logger.info("Adding interfaces reference to HardwareBypass");
            Collection<PhysicalInterface> interfaces = service.getAll(PhysicalInterface.class, serviceParam).getEntities();
            // Throws when the interface collection is null or empty, since no pair could be
            // linked.
            if (! CollectionUtils.isNotEmpty(interfaces)) {
                throw new ModelDataConstructIf.ModelConstructError("VAL.bypassInterfacePairEmpty");
            }
            Map<String, PhysicalInterface> interfaceMap = new HashMap<>();
            for (PhysicalInterface physicalInterface : interfaces) {
                interfaceMap.put(physicalInterface.getHardwareName(), physicalInterface);
            }
            Set<PhysicalInterface> pi;
            for(HardwareBypass hardwarebypass: hardwareBypassPairs){
                // A new set per pair, so each bypass entity gets its own interface set.
                pi= new HashSet<>();
                // Parsed pairs are stored with bypass-immediately turned off.
                hardwarebypass.setBypassImmediately(Boolean.FALSE);
                // Both pair entries must be non-null and match a known interface by hardware name.
                // One bad pair aborts the whole run before anything is created.
                if(hardwarebypass.getBypassPair().getInterfacePair().get(0) == null || interfaceMap.get(hardwarebypass.getBypassPair().getInterfacePair().get(0)) == null ||
                        hardwarebypass.getBypassPair().getInterfacePair().get(1) == null || interfaceMap.get(hardwarebypass.getBypassPair().getInterfacePair().get(1)) == null) {
                    throw new ModelDataConstructIf.ModelConstructError("VAL.bypassPairShouldContainTwoInterfaces" + pi);
                }
                pi.add(interfaceMap.get(hardwarebypass.getBypassPair().getInterfacePair().get(0)));
                pi.add(interfaceMap.get(hardwarebypass.getBypassPair().getInterfacePair().get(1)));
                logger.info("Adding interface reference here:"+pi);
                hardwarebypass.setInterfaces(pi);
            }
            // All pairs are created in one call, only after every pair has been checked and
            // linked.
            service.create(HardwareBypass.class, Arrays.asList(hardwareBypassPairs), serviceParam);
            logger.info("HardwareBypass Pair Saved to DB.");
            logger.info("HardwareBypass parsing operation is complete....");
        } catch (TimeoutException | ParseConfigException | ModelDataConstructIf.ModelConstructError e) {
            logger.error("Unable to create HardwareBypass pairs", e);
            throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.unableToCreateBypassPair", new String[]{}), e));
        }
    }
}
