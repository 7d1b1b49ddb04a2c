/*
 * Creates the single PTP configuration entity during bootstrap, only on hyperlite devices.
 * bootstrapEntities first returns early if any PTP entity already exists. Otherwise
 * readingCLIfromdispatcher sends three Lina commands through the config dispatcher, trims each
 * response line and wraps the lines in a StringArrayReader. The parser factory turns that reader
 * into a ConfigDataHolder, whose PTP model is named and saved. Errors from the dispatcher, the
 * parser or model construction reach the caller as NGFWApplicationException.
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
import com.cisco.ngfw.onbox.models.PTP;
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

/**
 * This class represents an entity bootstrap delegate responsible for populating
 * Precision Time Protocol (PTP) data into the Lina and NGFW databases.
 * PTP is configured in the E2E transparent mode
 */
@BootstrapComponent(name="PTPBootstrap",
        description = "Identifying and configuring Precision Time Protocol (PTP) if supported",
        requires="PhysicalInterfaceBootstrapDelegate")
public class PTPBootstrap extends EntityBootstrap {

    private static Logger         logger = LoggerFactory.getLogger(PTPBootstrap.class);
    /**
     * Passed unchanged to every runLinaCommand call, together with RETRY_COUNT.
     */
    private final Long TIME_OUT = 30000L;
    /**
     * Also quoted in the error log when the dispatcher returns no responses.
     */
    private final Integer RETRY_COUNT = 3;
    /**
     * Sent together as one batch, and their response lines are joined in this list order before
     * parsing.
     */
    private final List<String> COMMANDS = Arrays.asList(
            "ptp mode e2etransparent","show ptp port","show ptp clock");


    @Autowired
    private ConfigurationEntityService service;

    @Autowired
    private ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    private BackendModelParserFactory parserFactory;

    @Autowired
    private HyperliteUtils hyperliteUtils;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

        // On other platforms the method does nothing: nothing is read from Lina and nothing is
        // written to the database.
        if (hyperliteUtils.isHyperlite()) {

            // Marks the request as internal with an empty user name. The same parameter object is
            // reused for the create call below.
            ServiceParam serviceParam = new ServiceParam().userName("").requestSource((RepositoryParam.RequestSourceType.INTERNAL));
            EntityList<PTP> entityListPTP = service.getAll(PTP.class, ConfigurationEntityRepository.NO_SORT, -1L, -1L, serviceParam);

            // A null list or a count of zero means no PTP exists yet. Any existing entity makes
            // the bootstrap a no-op, so this path never creates a second PTP entity.
            if (null != entityListPTP && 0L < entityListPTP.getCount()) {
                if(!deltaBootstrap) {
                    // A full bootstrap that finds PTP already present is only logged. It still
                    // returns without replacing the stored entity.
                    logger.error("We should never have deltaBootstrap as false with PTP already populated in the database");
                }
                logger.info("There are already {} \"PTP\" instances present.", entityListPTP.getCount());
                return;
            }

            try {
                ConfigDataHolder configDataHolder = parserFactory.parseCliLines(readingCLIfromdispatcher());
                // The parsed model gets the fixed name "PTP" before it is persisted.
                configDataHolder.getPtp().setName("PTP");
                service.create(PTP.class, configDataHolder.getPtp(), serviceParam);
                logger.info("PTP saved to DB. PTP parsing operation is complete....");
            } catch (TimeoutException | ParseConfigException | ModelDataConstructIf.ModelConstructError e) {
                logger.error("Unable to create PTP", e);
                // Wraps the cause under a message key. NGFWApplicationException thrown by
                // readingCLIfromdispatcher is not caught here and propagates as it is.
                throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.unableToCreatePTP", new String[]{}), e));
            }
        }
    }

    private StringArrayReader readingCLIfromdispatcher() throws TimeoutException, NGFWApplicationException {

        List<LinaCommandResponse> list = configDispatcherCommunicator.runLinaCommand
                (ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                        ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, COMMANDS,
                        TIME_OUT, RETRY_COUNT);
        List<String> scannedList = new ArrayList<String>();

        // The dispatcher returning null is the only case treated as a failure here. A non-null
        // list, even an empty one, still yields a reader.
        if (list != null) {
            for (LinaCommandResponse response : list) {
                // try-with-resources closes each response's scanner before the next response is
                // read.
                try (Scanner scanner = new Scanner(response.getResponse())) {
                    while (scanner.hasNext()) {
                        String line= scanner.nextLine();
                        // Drops the first character of each non-empty line, so " ptp port" becomes
                        // "ptp port". Empty lines are kept as empty strings.
                        line = line.length()>0?line.substring(1):line;
                        logger.debug("PTP scanned Line {}", line);
                        scannedList.add(line);
                    }
                }
            }
            return  new StringArrayReader(scannedList.toArray(new String[scannedList.size()]));
        }
        else {
            logger.error("Failed to get response from Lina after attempting "+ RETRY_COUNT + " times");
            throw new NGFWApplicationException(new ApplicationException(new MessageData("VAL.errorWhenRunningCLI", new String[]{})));
        }
    }
}
