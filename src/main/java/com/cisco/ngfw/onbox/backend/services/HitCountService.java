/*
 * Collects access-rule hit counters by running device commands through
 * ConfigDispatcherCommunicator, stores the raw output lines with HitCountRepository.updateAll, and
 * serves them back from the repository. getAll reads stored rows and first triggers an update when
 * none exist. delete sends "clear rule hits" commands built from the request filter, then runs
 * update so the stored counts follow the cleared counters. runLinaCommands is the one path for
 * sending commands and flattening their responses into lines.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.HitCountRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.constants.HitCountConstant;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.HitCount;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HitCountService {

    private static final Logger logger = LoggerFactory.getLogger(HitCountService.class.getSimpleName());


    @Autowired
    HitCountRepository hitCountRepository;

    @Autowired
    ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ContainerEntityService containerEntityService;

    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    /**
     * The field lives on the shared component instance, so it is true only while some getAll call
     * is between setting and resetting it. During that window, another getAll that sees an empty
     * table skips the refresh and reads the repository directly.
     */
    private Boolean hitCountAvailableOnDb = false;

    /**
     * getAll in hitcountService fetch HitCount entity list directly from
     * Database, if data not available search for data by executing CLI on FTD
     **/
    public EntityList<HitCount> getAll(
            @NotNull Class<HitCount> entityClass,
            @NotNull Collection<String> sortBy,
            @NotNull Long skip,
            @NotNull Long limit,
            @NotNull ServiceParam param) throws NGFWApplicationException {

        EntityList<HitCount> allHitCountForRules = new EntityList<>();

        int hcCount = hitCountRepository.getCountOfHitCountFromDB();

        // Either Data not available or data available with hitcount size 0
        if (hcCount <= 0 && !hitCountAvailableOnDb) {
            logger.info("HitCount: No HitCount data found in DB, fetching from FTD...");
            // Insert collected HitCounts into the Config Dispatcher DB
            update(param);
            logger.info("HitCount: HitCount data fetched from FTD...");
            //flag this as data is pulled from FTD and available on DB
            hitCountAvailableOnDb = true;
            // Re-reads with the caller's sort and paging, so freshly inserted rows come back in
            // the same shape as on the normal path.
            EntityList<HitCount> newlyInsertedHitCount = hitCountRepository
                    .getAll(entityClass, sortBy, skip, limit, (RepositoryParam) param);
            // reset the flag for HitCount as data already fetched by us
            // availble on DB
            hitCountAvailableOnDb = false;
            return newlyInsertedHitCount;
        }

        allHitCountForRules = hitCountRepository.getAll(entityClass, sortBy, skip, limit, (RepositoryParam) param);

        return allHitCountForRules;
    }

    public <T extends OperationalEntity> void delete(@NotNull ServiceParam param) throws NGFWApplicationException {

        // Clearing must run before update, otherwise the stored rows would still hold the counts
        // from before the clear.
        runLinaCommands(generateDeleteCli(param));
        // Insert collected HitCounts into the Config Dispatcher DB
        update(param);
    }

    /**
     * Builds the clear commands from the first filter criterion only. With key "ids" and EQUALS,
     * each comma-separated UUID is looked up as an AccessRule, and a rule with a ruleId yields
     * "clear rule hits id <ruleId>"; for example "u1,u2" where only u1 has ruleId 5 gives one
     * command. Any other key or operator yields an empty list. Only a null param or missing or
     * empty criteria produces the clear-all command.
     */
    public List<String> generateDeleteCli(ServiceParam param) {
        String cmd = null;
        List<String> linaCmds = new ArrayList<String>();
        if (param != null && param.getFilterCriterias() != null && !param.getFilterCriterias().isEmpty()) {
            FilterCriteria criteria = param.getFilterCriterias().iterator().next();
            if (criteria != null) {
                String key = criteria.getKey();
                FilterCriteria.Operator op = criteria.getOperator();
                // IDs provided, can be single or multiple
                if ("ids".equals(key)) {
                    String rules = criteria.getValue();
                    // Split does not trim, so "u1, u2" looks up " u2" with its leading space.
                    String[] ruleUuids = rules.split(",");
                    // Only the EQUALS operator is handled
                    if (op.equals(FilterCriteria.Operator.EQUALS)) {
                        for (String ruleUuid : ruleUuids) {
                            RepositoryParam repositoryParam = new RepositoryParam()
                                    .userName(param.getUserName()).numRefLevels(0);

                            AccessRule acRule = configurationEntityRepository
                                    .getObjectByUuid(AccessRule.class, ruleUuid,
                                            repositoryParam);
                            if (acRule != null && acRule.getRuleId() != null) {
                                cmd = "clear rule hits id " + acRule.getRuleId();
                                linaCmds.add(cmd);
                            } else if (ruleUuid.equals(HitCountConstant.DEFAULT_ACTION_RULE_ID.toString())) {
                                linaCmds.add("clear rule hits id " + HitCountConstant.DEFAULT_ACTION_RULE_ID.toString());
                            }
                        }
                    }
                }
            }
        } else {
            // If no filter is provided, clear all
            linaCmds.add("clear rule hits");
        }
        return linaCmds;
    }

    /**
     * Any non-empty output is handed whole to updateAll for parsing and storing. Empty output
     * returns a new blank HitCount and leaves the repository untouched.
     */
    public <T extends OperationalEntity> T update(@NotNull ServiceParam param) throws NGFWApplicationException {
        // Prepare Lina Command
        List<String> scannedList  = runLinaCommands(Arrays.asList("show rule hits raw"));

        if (scannedList.size() > 0) {
            // Insert collected HitCounts into the Config Dispatcher DB
            return (T) hitCountRepository.updateAll(scannedList, (RepositoryParam) param);
        } else {
            return (T) new HitCount();
        }
    }

    /**
     * Sends all commands in one SHOW/MERGE call that continues past command errors, with a 20000L
     * timeout argument. Each response is then split into lines, and the lines are concatenated in
     * response order. A timeout and a scanner failure each become an ApplicationException with its
     * own message key.
     */
    public List<String> runLinaCommands(List<String> commandList) throws NGFWApplicationException {
        List<String> scannedList = new ArrayList<String>();
        try {
            List<LinaCommandResponse> list = getConfigDispatcherCommunicator()
                    .runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                            ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                            ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, commandList, 20000L);
            for (LinaCommandResponse i : list) {
                try (Scanner scanner = new Scanner(i.getResponse())) {
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        scannedList.add(line);
                    }
                } catch (IllegalStateException ie) {
                    logger.error("HitCount: Error in parsing hitcounts:" + i.getResponse());
                    throw new ApplicationException("GENERAL.HitcountCliParseFailure");
                }
            }
        } catch (TimeoutException e) {
            logger.error("HitCount: Error in parsing hit count command, runLinaCommand timed out");
            throw new ApplicationException("GENERAL.cliCommandExecutionTimeOut");
        }
        return scannedList;
    }


    /**
     * runLinaCommands gets the communicator through this accessor, so overriding it changes which
     * communicator executes the commands.
     */
    public ConfigDispatcherCommunicator getConfigDispatcherCommunicator() {
        return this.configDispatcherCommunicator;
    }

}
