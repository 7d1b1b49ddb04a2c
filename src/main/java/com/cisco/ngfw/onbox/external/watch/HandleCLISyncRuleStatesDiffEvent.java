/*
 * Builds, for each intrusion policy, a diff between rule states dumped by an external Python
 * script and rule states read from the intrusion policy service, whenever the watched trigger file
 * is created. respondtoEvent runs the steps in a fixed order: clear the watched directory, get the
 * policy list as JSON from the script's "list" command, run "dump" to write .snort.states files,
 * write a .fdm.states JSON map per policy, then run "diff" per policy into a .diff file. Each step
 * fills fields of DEPolicyData that later steps read. A failure of "list" or "dump" ends the run
 * with false, while failures for a single policy in the later steps are only logged.
 */
package com.cisco.ngfw.onbox.external.watch;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.watcher.HandleChangeEvent;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Qualifier("rule-states-diff")
public class HandleCLISyncRuleStatesDiffEvent implements HandleChangeEvent {
    private static final Logger  LOGGER              = LoggerFactory.getLogger(HandleCLISyncRuleStatesDiffEvent.class);
    /**
     * Timeout for the "list" and "diff" commands, passed as is to executeWithTimeout;
     * SIXTY_SECS_TIMEOUT is used only for "dump".
     */
    private static final Long    TEN_SECS_TIMEOUT    = Long.valueOf(10000);
    private static final Long    SIXTY_SECS_TIMEOUT  = Long.valueOf(60000);
    /**
     * Page size for every getAllRules query in dumpFDMRuleStates.
     */
    private static final Long    RULE_QUERY_SIZE     = 2000L;
    @Value("${python3.location}")
    public String                python3;

    /**
     * Path of the trigger file. Its parent directory receives every generated file and is emptied
     * by cleanDir.
     */
    @Value("${ruleStateDiffCLISyncNotify.location}")
    public String                fileToBeWatched;

    @Value("${ruleStateBinary.location}")
    public String                ruleStatesBinary;

    /**
     * Set in init from the parent of fileToBeWatched; the script commands and all file paths built
     * here use it as the output directory.
     */
    private String               ruleStateWatcherDir;

    @Autowired
    ProcessTaskHelper            processTaskHelper;

    @Autowired
    @Qualifier("intrusionPolicyServiceSnort3")
    IntrusionPolicyService       intrusionPolicyServiceSnort3;

    /**
     * Runs after injection, so fileToBeWatched already holds its configured value when the parent
     * directory is taken.
     */
    @PostConstruct
    public void init() {
        ruleStateWatcherDir = new File(fileToBeWatched).getParent();
    }

    @Override
    public String getPathOfFileToBeWatched() {
        return fileToBeWatched;
    }

    @Override
    public boolean isMonitoringForCreation() {
        return true;
    }

    @Override
    public boolean respondtoEvent(File triggerFile) {
        // The same mapper parses the "list" output and, with indentation on, writes the
        // pretty-printed .fdm.states files.
        ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        try {
            // Rebuilds the trigger's path inside the watched directory from its file name alone,
            // so cleanDir can spare it and it can be deleted at the end.
            String locatedPath = new File(fileToBeWatched).getParent() + "/" + triggerFile.getName();

            // Removes output from earlier runs, so a stale .snort.states file from a policy that
            // is gone can't pass the exists check in dumpSnortRuleStates.
            cleanDir(locatedPath);

            List<DEPolicyData> dePolicyDataList = getPoliciesFromDE(objectMapper);

            dumpSnortRuleStates(dePolicyDataList);

            dumpFDMRuleStates(dePolicyDataList, objectMapper);

            diffRuleStates(dePolicyDataList);

            // The trigger is deleted only after every step succeeds; when an exception is caught
            // it stays in the directory.
            new File(locatedPath).delete();

            return true;
        } catch (NGFWApplicationException e) {
            LOGGER.error(e.toString());
            return false;
        }
    }

    /**
     * Deletes every entry in the watched directory whose absolute path differs from locatedPath.
     */
    private void cleanDir(String locatedPath) {
        File diffFolder = new File(ruleStateWatcherDir);
        for (File file: diffFolder.listFiles()) {
            if (!file.getAbsolutePath().equals(locatedPath)) {
                LOGGER.info("Deleting file {}", file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /**
     * Output lines are joined with no separator and parsed as a JSON array of DEPolicyData. The
     * joined text goes into the exception message on a nonzero exit code or a parse failure.
     */
    private List<DEPolicyData> getPoliciesFromDE(ObjectMapper objectMapper) throws NGFWApplicationException {
        String[] cmds = { python3, ruleStatesBinary, "list" };
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmds, TEN_SECS_TIMEOUT, true);

        StringBuilder output = new StringBuilder();
        response.getResult().stream().forEach(line -> {
            output.append(line);
        });

        if (0 != response.getExitCode()) {
            throw new NGFWApplicationException(new ApplicationException("Failed to get list of policies in DE. \n{0}",
                new String[] { output.toString() }));
        }

        ObjectReader objectReader = objectMapper.reader().forType(new TypeReference<List<DEPolicyData>>() {});
        List<DEPolicyData> dePolicyDataList = null;
        try {
            dePolicyDataList = objectReader.readValue(output.toString());
        } catch (IOException e) {
            throw new NGFWApplicationException(new ApplicationException("Failed to parse json data.\n{0}\n{1}",
                new String[] { output.toString(), e.getMessage() }));
        }

        return dePolicyDataList;
    }

    /**
     * One "dump" call writes state files for all policies into the watched directory. Afterwards a
     * policy gets a path only if "<name>.snort.states" exists, so otherwise snortRuleStatesFile
     * stays null.
     */
    private void dumpSnortRuleStates(List<DEPolicyData> dePolicyDataList) throws NGFWApplicationException {
        LOGGER.info("Dumping snort rule states");
        String[] cmds = { python3, ruleStatesBinary, "dump", "-d", ruleStateWatcherDir };
        ProcessResponse response = processTaskHelper.executeWithTimeout(cmds, SIXTY_SECS_TIMEOUT, true);

        if (0 != response.getExitCode()) {
            StringBuilder output = new StringBuilder();
            response.getResult().stream().forEach(line -> {
                output.append(line);
            });
            throw new NGFWApplicationException(new ApplicationException("Failed to dump snort rule state.\n{0}",
                new String[] { output.toString() }));
        }

        dePolicyDataList.forEach(dePolicyData -> {
            File file = new File(ruleStateWatcherDir + "/" + dePolicyData.getName() + ".snort.states");
            if (file.exists()) {
                dePolicyData.setSnortRuleStatesFile(file.getAbsolutePath());
            }
        });
    }

    /**
     * For each policy, fetches its rules whose currentstate is not "disabled", sorted by gid then
     * sid, in pages of RULE_QUERY_SIZE, and stores "gid:sid" to state as JSON. Any failure before
     * setDiffFile leaves diffFile null, so diffRuleStates skips that policy.
     */
    private void dumpFDMRuleStates(List<DEPolicyData> dePolicyDataList, ObjectMapper objectMapper) {
        for (DEPolicyData dePolicyData: dePolicyDataList) {
            try {
                // TreeMap sorts keys as strings, so the JSON lists "1:10" before "1:2".
                Map<String, String> ruleStateMap = new TreeMap<String, String>();

                ServiceParam param = new ServiceParam();
                IntrusionPolicy policy = intrusionPolicyServiceSnort3.getObjectByUuid(dePolicyData.getUuid(), param);
                // A policy the service doesn't know keeps null file paths and is later skipped by
                // diffRuleStates.
                if (null == policy) {
                    LOGGER.error("Policy {} not found", dePolicyData.getName());
                    continue;
                }
                LOGGER.info("Dumping FDM rule states for {}", policy.getName());

                Collection<String> sortCriterias = new ArrayList<String>();
                sortCriterias.add("gid");
                sortCriterias.add("sid");
                param.setFilterCriterias(new ArrayList<FilterCriteria>());
                param.getFilterCriterias().add(
                    new FilterCriteria("currentstate", "disabled", "!"));
                param.putCustomParam("compressed", true);
                EntityList<IntrusionRule> intrusionRuleEntityList = intrusionPolicyServiceSnort3.getAllRules(dePolicyData.getUuid(),
                    sortCriterias, 0L, RULE_QUERY_SIZE, param);
                // The first page's count is the total. For example, with count 4500: the first
                // page gives 2000, leaving 2500; offset 2000 gives 2000, leaving 500; offset 4000
                // gives 500, leaving 0.
                processRuleStates(ruleStateMap, intrusionRuleEntityList.getEntities());
                long processed = intrusionRuleEntityList.getEntities().size();
                long remaining = intrusionRuleEntityList.getCount() - processed;

                // This filter is added after the first query, so only later pages carry it. The
                // remaining count comes only from the first page's total.
                param.getFilterCriterias().add(new FilterCriteria("excludecount", "true", ":"));
                // Ends when the fetched sizes add up to the first count, or when a later page comes
                // back empty before that.
                while (remaining > 0) {
                    intrusionRuleEntityList = intrusionPolicyServiceSnort3.getAllRules(dePolicyData.getUuid(), sortCriterias, processed,
                        RULE_QUERY_SIZE, param);
                    if (intrusionRuleEntityList.getEntities().isEmpty()) {
                        break;
                    }
                    processRuleStates(ruleStateMap, intrusionRuleEntityList.getEntities());
                    processed += intrusionRuleEntityList.getEntities().size();
                    remaining -= intrusionRuleEntityList.getEntities().size();
                }

                // The state file is named after the service's policy name. The diff file also adds
                // the name from "list" when the two differ, e.g. "A - B.diff" for service name A
                // and listed name B.
                String filePath = ruleStateWatcherDir + "/" + policy.getName() + ".fdm.states";
                String json = objectMapper.writeValueAsString(ruleStateMap);
                Files.write(Paths.get(filePath), json.getBytes());
                dePolicyData.setFdmRuleStatesFile(filePath);
                String diffFilePath = null;
                if (dePolicyData.getName().equals(policy.getName())) {
                    diffFilePath = ruleStateWatcherDir + "/" + policy.getName() + ".diff";
                } else {
                    diffFilePath = ruleStateWatcherDir + "/" + policy.getName() + " - " + dePolicyData.getName() + ".diff";
                }
                dePolicyData.setDiffFile(diffFilePath);
            } catch (IOException | NGFWApplicationException ex) {
                LOGGER.error("Error processing policy {}\n{}", dePolicyData.getName(), ex.getMessage());
            }
        }
    }

    /**
     * Builds each key from gid and sid, e.g. gid 1 and sid 2003 give "1:2003". The override state
     * wins over the default state, DROP is written as "block" and other states as their lowercased
     * names. A repeated key keeps the value of the last rule.
     */
    private void processRuleStates(Map<String, String> ruleStateMap, Collection<IntrusionRule> intrusionRules) {
        intrusionRules.stream().forEach(intrusionRule -> {
            String key = String.format("%d:%d", intrusionRule.getGid(), intrusionRule.getSid());
            IntrusionRuleState state = Optional.ofNullable(intrusionRule.getOverrideState()).orElse(intrusionRule.getDefaultState());
            String value = (IntrusionRuleState.DROP.equals(state)) ? "block": state.toString().toLowerCase();
            ruleStateMap.put(key, value);
        });
    }

    /**
     * Runs "diff" with the FDM file, the Snort file and the output path for every policy that has
     * a diff file. A nonzero exit is only logged, so respondtoEvent still returns true.
     */
    private void diffRuleStates(List<DEPolicyData> dePolicyDataList) {
        LOGGER.info("Dumping diff of rule states");
        for (DEPolicyData dePolicyData: dePolicyDataList) {
            if (null == dePolicyData.getDiffFile()) {
                LOGGER.info("Skipping rule diff for {}", dePolicyData.getName());
                continue;
            }
            String[] cmds = { python3, ruleStatesBinary, "diff", dePolicyData.getFdmRuleStatesFile(),
                    dePolicyData.getSnortRuleStatesFile(), "-f",  dePolicyData.getDiffFile() };
            ProcessResponse response = processTaskHelper.executeWithTimeout(cmds, TEN_SECS_TIMEOUT, true);
            if (0 != response.getExitCode()) {
                StringBuilder output = new StringBuilder();
                response.getResult().stream().forEach(line -> {
                    output.append(line);
                });
                LOGGER.error("Failed to diff rule state for policy {}.\n{}", dePolicyData.getName(), output.toString());
            }
        }
    }

    /**
     * uuid, name and policyId come from the "list" JSON, and unknown properties there are ignored.
     * The three file paths are filled in by the later steps.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DEPolicyData {
        String uuid;
        String name;
        Integer policyId;
        String fdmRuleStatesFile;
        String snortRuleStatesFile;
        String diffFile;

        public String getUuid() {
            return uuid;
        }
        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public Integer getPolicyId() {
            return policyId;
        }
        public void setPolicyId(Integer policyId) {
            this.policyId = policyId;
        }
        public String getFdmRuleStatesFile() {
            return fdmRuleStatesFile;
        }
        public void setFdmRuleStatesFile(String fdmRuleStatesFile) {
            this.fdmRuleStatesFile = fdmRuleStatesFile;
        }
        public String getSnortRuleStatesFile() {
            return snortRuleStatesFile;
        }
        public void setSnortRuleStatesFile(String snortRuleStatesFile) {
            this.snortRuleStatesFile = snortRuleStatesFile;
        }
        public String getDiffFile() {
            return diffFile;
        }
        public void setDiffFile(String diffFile) {
            this.diffFile = diffFile;
        }
    }
}
