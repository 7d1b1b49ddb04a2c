/*
 * Imports the device's DHCP server configuration into the configuration store. It runs "show run
 * dhcpd" through the config dispatcher, joins the lines of all responses, and parses them with the
 * backend model parser. The resulting DHCPServerContainer is saved with an update. Delta
 * bootstraps skip the import. Timeouts, parse errors and model construction errors are logged and
 * rethrown as GENERAL.unknownError, which aborts the bootstrap.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ModelDataConstructIf;
import com.cisco.ngfw.onbox.cli.cfgparser.common.ParseConfigException;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.BackendModelParserFactory;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigDataHolder;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.StringArrayReader;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class DHCPServerBootstrap extends EntityBootstrap {

    private static Logger logger = LoggerFactory.getLogger(DHCPServerBootstrap.class);

    private final List<String> COMMANDS = Arrays.asList("show run dhcpd");

    /**
     * 10 * 1000 ms, i.e. a 10-second limit for the dispatcher call; exceeding it surfaces as the
     * TimeoutException caught below.
     */
    private final Long TIME_OUT_MSECS = 10 * 1000L;

    @Autowired
    private BackendModelParserFactory parserFactory;

    @Autowired
    ConfigDispatcherCommunicator cdc;

    @Autowired
    private ConfigurationEntityService configurationEntityService;

    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // On a delta bootstrap the stored DHCP configuration is left exactly as it is.
        if (deltaBootstrap) {
            logger.info("Skipping {}", this.getClass().getSimpleName());
            return;
        }

        logger.info("Querying dhcp cli from CD");
        try {
            List<LinaCommandResponse> list = cdc.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, COMMANDS, TIME_OUT_MSECS);
            List<String> scannedList = new ArrayList<>();
            for (LinaCommandResponse response : list) {
                // Each Scanner is closed by try-with-resources. Lines from all responses are
                // appended in response order. Because hasNext looks for a token, trailing
                // whitespace-only lines end the loop and are not added.
                try (Scanner scanner = new Scanner(response.getResponse())) {
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        logger.info(line);
                        scannedList.add(line);
                    }
                }
            }

            // StringArrayReader takes an array, so the collected lines are copied into one of
            // matching size.
            String[] cliLines = scannedList.toArray(new String[scannedList.size()]);
            logger.info("parsing cli...");
            StringArrayReader cliReader = new StringArrayReader(cliLines);
            ConfigDataHolder configDataHolder = parserFactory.parseCliLines(cliReader);

            // Saved with update, not create, using a ServiceParam with default settings.
            configurationEntityService.update(DHCPServerContainer.class, configDataHolder.getDhcpServerContainer(), new ServiceParam());

        } catch (TimeoutException | ParseConfigException
                | ModelDataConstructIf.ModelConstructError toe) {
            logger.error("Exception encountered", toe);
            throw new ApplicationException("GENERAL.unknownError", new String[0]);

        }

        logger.info("DHCPServerBootstrap completed");
    }
}
