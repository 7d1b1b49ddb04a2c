/*
 * Reads a rules file line by line and turns each line that begins with alert, drop or pass,
 * optionally disabled by a leading '#', into an IntrusionRule whose category is the file's name.
 * Each rule's options are parsed into sid, gid, rev, msg and the inputs for its dependencies. For
 * update types other than FRESH_INSTALL, SNORT_UPGRADED and FORCED_UPGRADE, a rule whose revision
 * matches its "gid:sid" entry in the caller's ruleInfoSet is skipped before parsing. Under
 * SNORT_UPGRADED a rule is skipped after parsing when both its revision and its recomputed
 * preprocessor dependencies match. Either way the skipped rule's entry is removed from the map.
 * Dependencies come from RuleOptionsParser's tables plus checks on byte_* and pcre values, and
 * flowbits go to FlowBitProcessor's cache.
 */
package com.cisco.ngfw.onbox.sru.parser;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleInfo;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.sru.service.FlowBitProcessor;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class RuleParser {

    private static Logger logger = LoggerFactory.getLogger(RuleParser.class);

    // pattern to parse the rule
    private static Pattern RULE_PATTERN = Pattern.compile("^#?\\s?(alert|drop|pass)(.*)$");

    // pattern to parse the protocol
    private static Pattern PROTO_PATTERN = Pattern.compile("^#?\\s?(alert|drop|pass)\\s+(\\w+)\\s");
    // pattern to parse the rule options
    private static Pattern RULE_OPTS_PATTERN = Pattern.compile("(.*?)\\s\\((.*)\\)");

    /**
     * Matches when one of these letters appears after the last '/' of a pcre value, that is, among
     * its trailing flags. "\"/abc/Ui\"" matches because "Ui\"" contains U, and a hit adds
     * http_inspect.
     */
    private static Pattern PCRE_PATTERN = Pattern.compile("(?:C|U|M|I|D|K|S|Y)[^\\/]*$");
    /**
     * Same check for H or P flags; it is consulted only when the rule has no sip dependency yet.
     */
    private static Pattern PCRE_PATTERN2 = Pattern.compile("(?:H|P)[^\\/]*$");

    /**
     * Expects sid, an optional gid clause and rev in that order, each ended by ';'. Group 1 is
     * sid, group 3 is gid and group 4 is rev; group 2 is null when gid is absent. For example,
     * "sid:2000; gid:3; rev:7;" gives 2000, 3 and 7.
     */
    private static Pattern GID_SID_REV_PATTERN = Pattern.compile(".*sid:\\s?(\\d+);\\s*(gid:\\s?(\\d+);)?\\s*rev:\\s?(\\d+);.*");

    private static final String GID_STRING = "gid:";
    private static final String GID = " gid:%s;";

    @Autowired
    IntrusionRuleRepository intrusionRuleRepository;
    @Autowired
    RuleOptionsParser ruleOptionsParser;
    @Autowired
    FlowBitProcessor flowBitProcessor;

    /**
     * Returns the rules to store, in file order, and mutates ruleInfoSet so the caller is left
     * holding the entries this file did not reproduce unchanged. Lines that do not match
     * RULE_PATTERN are only counted. A malformed option, msg or flowbit, or a disallowed gid,
     * aborts the whole file with ApplicationException.
     */
    public List<IntrusionRule> parseFile(URI filePath, HashMap<String, IntrusionRuleInfo> ruleInfoSet, SRUUpdateType updateType)
            throws IOException {

        List<IntrusionRule> ruleList = new ArrayList<>();
        int skipped = 0;
        int matched = 0;

        File file = new File(filePath);
        String category = file.getName();

        // Using try with resources rule for auto close
        try (BufferedReader br = new BufferedReader(new FileReader(file));) {
            String line;
            
            while (null != (line = br.readLine())) {
                Matcher rulePattenMatch = RULE_PATTERN.matcher(line);
                
                if (false == (rulePattenMatch.matches())) {
                    logger.trace("Skipping line: " + line);
                    skipped++;
                    continue;
                }

                matched++;

                /**
                 * Check if there is need for parsing or not by checking this rule from DB
                 */
                if (needToParseAndUpdateCache(line, ruleInfoSet, updateType) == false) {
                    // The rule is unchanged: its entry was already removed from ruleInfoSet, and
                    // the rule is left out of the result.
                    continue;
                }

                /**
                 * Below code needs to be executed :
                 * 1. If there is no rule in DB.
                 * 2. In any update scenario there is a need to call flowbits API
                 */
                IntrusionRule rule = new IntrusionRule();

                rule.setCategory(category);
                rule.setAction(rulePattenMatch.group(1));
                // Default gid, replaced if a gid option is present. When no gid option exists,
                // this value is later written into the rule data.
                rule.setGid(1);

                // A '#' in the first column marks the rule inactive. The '#' is stripped and the
                // line trimmed so that RULE_OPTS_PATTERN and PROTO_PATTERN see plain rule text.
                if ('#' == line.charAt(0)) {
                    rule.setActive(false);
                    line = line.substring(1);
                    line = line.trim();
                } else {
                    rule.setActive(true);
                }

                Matcher m = RULE_OPTS_PATTERN.matcher(line);
                if (false == m.find()) {
                    logger.error("Rule Parse Error. Missing Rule Options");
                    throw new ApplicationException("VAL.sruImportError");
                }

                String ruleOpts = m.group(2);
                // Rule data comes from the match on the original line, so it excludes the action
                // word and any '#', e.g. "tcp any any -> any any (sid:5; rev:1;)".
                StringBuffer ruleDataStringBuffer = new StringBuffer(rulePattenMatch.group(2).trim());

                Map<String, String> ruleOptsMap = new HashMap<>();
                ArrayList<String> flowbitList = new ArrayList<>();
                List<Map<String, String>> ruleOptsList = new ArrayList<>();

                // Splits on ';' not preceded by a backslash, so an escaped "\;" inside a content
                // string stays within its option.
                String[] ruleOptsArr = ruleOpts.split("(?<!\\\\);");

                boolean foundGid = false;

                // parse rule options
                for (int i = 0; i < ruleOptsArr.length; ++i) {
                    // Splitting only at the first colon keeps values that themselves contain
                    // colons intact. Flag options without a colon, such as "nocase", get an empty
                    // value.
                    String[] keyValue = ruleOptsArr[i].split(":", 2);
                    String key = keyValue[0].trim();

                    if (keyValue.length > 2) {
                        logger.error("Unexpected number of values during Rule Update parsing " + ruleOptsArr[i]);
                        throw new ApplicationException("VAL.sruImportError");
                    }

                    String value = keyValue.length == 2 ? keyValue[1].trim() : "";

                    switch (key) {
                    case "sid":
                        rule.setSid(parseInteger(value));
                        break;
                    case "gid":
                        rule.setGid(parseInteger(value));
                        foundGid = true;
                        break;
                    case "rev":
                        rule.setRevision(parseInteger(value));
                        break;
                    case "msg":
                        // The message must be longer than one character because its surrounding
                        // quotes are cut off: "\"BAD TRAFFIC\"" becomes BAD TRAFFIC, while an
                        // empty or one-character value throws.
                        if (1 >= value.length()) {
                            logger.error("Unable to find msg in rule, msg:" + value);
                            throw new ApplicationException("VAL.sruImportError");
                        }
                        rule.setMsg(value.substring(1, value.length() - 1));
                        break;
                    // classtype is neither stored nor used for dependencies.
                    case "classtype":
                        break;
                    case "flowbits":
                        flowbitList.add(value);
                        // falls through so the flowbits option is also kept in ruleOptsMap
                    default:
                        // ruleOptsMap keeps only the last value of a repeated key, while
                        // ruleOptsList keeps every occurrence in order.
                        ruleOptsMap.put(key, value);
                        ruleOptsList.add(Collections.singletonMap(key, value));
                    }
                }
                if (false == foundGid) {
                    // Inserts the gid text before the last ')' of the rule data, so "(sid:5;
                    // rev:2;)" becomes "(sid:5; rev:2; gid:1;)".
                    int index = ruleDataStringBuffer.lastIndexOf(")");
                    ruleDataStringBuffer.insert(index, String.format(GID,  rule.getGid()));
                    
                }
                rule.setRuleData(ruleDataStringBuffer.toString());

                // Runs after option parsing because the protocol is looked up only for a
                // non-preprocessor gid. It runs before the dependency step, which filters protocol
                // dependencies by the protocol.
                updateRuleProtocol(rule, line);

                // Dependencies come from every option in turn, so repeated options such as
                // several pcre or byte_test all count
                for (Map<String, String> ruleOpt : ruleOptsList) {
                    updatePreProcessorDependencies(rule, ruleOpt);
                }

                /**
                 * Unless it is a forced upgrade, rules whose revision and preprocessor
                 * dependencies match the stored ones are skipped.
                 */
                if (updateType != SRUUpdateType.FORCED_UPGRADE) {
                    // Under SNORT_UPGRADED, an unchanged rule has its ruleInfoSet entry removed
                    // here; for every other non-forced type this check passes.
                    if (false == checkPreprocessorAndUpdateCache(rule, updateType, ruleInfoSet)) {
                        continue;
                    }
                }

                // A rule with no sid, or with sid 1000000 or above, must have gid 1 or 138. For
                // example, sid 1000001 with gid 3 throws, while sid 500 with gid 3 passes.
                if ((null == rule.getSid() || 1000000 <= rule.getSid())
                        && (1 != rule.getGid()) && (138 != rule.getGid())) {
                    logger.error("Rule Parse Error. Invalid GID for local rule: " + rule.getGid());
                    throw new ApplicationException("VAL.sruImportError");
                }

                // If rule contains a flowbit option, parse and update flowbit db
                if (null != ruleOptsMap.get("flowbits")) {
                    // Each flowbits option is processed in order, so one rule can register several
                    // bits and states.
                    for (String flowbit : flowbitList) {
                        processFlowBit(rule, flowbit);
                    }
                } else {
                    /*
                     * Rules without flowbits are still added to the flowbit cache, except on a
                     * fresh install.
                     */
                    if (updateType != SRUUpdateType.FRESH_INSTALL) {
                        // The rule is registered with no flowbit name or state.
                        flowBitProcessor.addToCache(rule, null, null);
                    }
                }
                ruleList.add(rule);
            }
            logger.info("Rules found: " + matched);
            if (updateType != SRUUpdateType.FRESH_INSTALL) {
                for (IntrusionRule intrusionRule : ruleList) {
                    logger.debug("Rule with gid " + intrusionRule.getGid() + ", sid " + intrusionRule.getSid() + " and rev " + intrusionRule.getRevision() + " is updated with the latest Rule Update package");
                }
            }
        }
        return ruleList;
    }

    /**
     * Adds to the rule's own dependency set the preprocessors implied by one option. It is called
     * once per option with a single-entry map, so the set accumulates across calls and the order
     * of options matters for the dce_rpc, sip and http_inspect checks.
     */
    private void updatePreProcessorDependencies(IntrusionRule rule, Map<String, String> ruleOptsMap) {
        Set<String> preProcessorDependencies = rule.getPreProcessorDependencies();

        for (Map.Entry<String, String> entry : ruleOptsMap.entrySet()) {
            
            logger.trace("Processing dependency for: " + entry.getKey());
            String key = entry.getKey();
            String value = entry.getValue();

            PreProcessorList dependency = ruleOptionsParser.getDependency();

            List<String> dependencyList = dependency.get(key);
            if (null != dependencyList) {
                for (String item : dependencyList) {
                    preProcessorDependencies.add(item);
                }
            }

            PreProcessorList protoDependency = ruleOptionsParser.getProtoDependency();
            List<String> protoDependencyList = protoDependency.get(key);

            // A protocol dependency is kept only when its name contains the rule's protocol: for
            // "tcp", "stream_tcp" is added and "stream_udp" is not. Rules without a protocol get
            // none.
            if (null != protoDependencyList && false == StringUtils.isEmpty(rule.getProtocol())) {
                for (String item : protoDependencyList) {
                    if (item.contains(rule.getProtocol())) {
                        preProcessorDependencies.add(item);
                    }
                }
            }

            // A byte_test, byte_jump, byte_extract or byte_math option whose value mentions "dce",
            // e.g. "4,>,1,0,relative,dce", adds dce_rpc.
            if (false == preProcessorDependencies.contains("dce_rpc")) {
                switch (key) {
                case "byte_test":
                case "byte_jump":
                case "byte_extract":
                case "byte_math":
                    if (value.contains("dce")) {
                        preProcessorDependencies.add("dce_rpc");
                    }
                    break;
                }
            }

            if (false == preProcessorDependencies.contains("http_inspect")) {
                // A flag matched by PCRE_PATTERN always adds http_inspect. An H or P flag does so
                // only if sip was not already added by an earlier option.
                if (key.equals("pcre")) {
                    if (PCRE_PATTERN.matcher(value).find()) {
                        preProcessorDependencies.add("http_inspect");
                    } else if (false == preProcessorDependencies.contains("sip")) {
                        if (PCRE_PATTERN2.matcher(value).find()) {
                            preProcessorDependencies.add("http_inspect");
                        }
                    }
                }
            }
        }
    }

    /**
     * Parse flowbits from the rule and add it to cache
     * 
     * @param rule      Rule whose flowbit needs to be processed
     * @param value The flowbit value
     */
    private void processFlowBit(IntrusionRule rule, String value) {
        // A value such as "set,a&b" splits into the keyword "set" and the names a and b. Each name
        // is cached with the state the keyword maps to; names are separated by '&' or '|'.
        String[] flowBitArr = value.split(",");
        String fbKey = flowBitArr[0].trim();

        // noalert carries no bit name and is ignored.
        if (fbKey.equals("noalert")) {
            return;
        }

        FlowBitState state = FlowBitState.getByName(fbKey);

        if (null == state) {
            logger.error("Don't know how to handle flowbit:" + fbKey);
            throw new ApplicationException("VAL.sruImportError");
        }

        for (String flowBitName : flowBitArr[1].split("[&,|]")) {
            flowBitProcessor.addToCache(rule, flowBitName.trim(), state);
        }
    }

    /**
     * Turns NumberFormatException into ApplicationException, so a non-numeric sid, gid or rev such
     * as "5a" fails the import.
     */
    private Integer parseInteger(String str) {
        try {
            return Integer.valueOf(str);
        } catch (NumberFormatException nfe) {
            logger.error("Expected integer during rules parsing, received: " + str);
            throw new ApplicationException("VAL.sruImportError");
        }
    }

    /**
     * gid 2 and every gid from 100 up, except 138, count as preprocessor gids: 1, 3 and 138 give
     * false; 2 and 119 give true.
     */
    private boolean isPreprocessorRule(int gid) {
        return (2 == gid || (100 <= gid && 138 != gid));
    }

    private void updateRuleProtocol(IntrusionRule rule, String line) {
        if ((false == isPreprocessorRule(rule.getGid()))) {
            Matcher m2 = PROTO_PATTERN.matcher(line);
            if (m2.find()) {
                rule.setProtocol(m2.group(2));
            }
        }
    }

    /**
     * FRESH_INSTALL, SNORT_UPGRADED and FORCED_UPGRADE always parse; any other type parses only if
     * the revision check says the rule changed.
     */
    private Boolean needToParseAndUpdateCache(String line, HashMap<String, IntrusionRuleInfo> ruleInfoSet,
            SRUUpdateType updateType) {

        /**
         * For any fresh install, Snort Upgrade or force upgrade rule need to be
         * parsed and populate the cache
         */
        if (updateType == SRUUpdateType.SNORT_UPGRADED || updateType == SRUUpdateType.FRESH_INSTALL
                || updateType == SRUUpdateType.FORCED_UPGRADE) {
            return true;
        }

        return IsRuleUpdated(line, ruleInfoSet);
    }

    /**
     * Returns false only when the line's "gid:sid" key is in ruleInfoSet with the same revision,
     * and removes that entry. For example, "sid:2000; rev:3;" builds key "1:2000" and is skipped
     * if the stored revision is 3. A line the pattern cannot read is parsed anyway.
     */
    private boolean IsRuleUpdated(String line, HashMap<String, IntrusionRuleInfo> ruleInfoSet) {

        Matcher match = GID_SID_REV_PATTERN.matcher(line);

        if (false == match.find()) {
            logger.info("Rule Parse error to find gid, sid and rev for rule - " + line);
        } else {
            String sid = match.group(1);
            Integer rev = Integer.valueOf(match.group(4));
            String gid = null == match.group(2) ? "1" : match.group(3);
            String gidSidKey = gid + ":" + sid;

            if (ruleInfoSet.keySet().contains(gidSidKey)) {
                if (rev.equals(ruleInfoSet.get(gidSidKey).getRevision())) {
                    /**
                     * This element is already in DB, hence remove it so that if there are
                     * remaining elements in IntrusionRuleInfo, majority of them can be peeked out
                     * for deletion from the IntrusionRules table.
                     */
                    ruleInfoSet.remove(gidSidKey);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false only under SNORT_UPGRADED, for a stored rule with the same revision. The
     * stored dependency array is turned into a set and compared with the computed one, ignoring
     * order and duplicates; on equality the entry is removed.
     */
    private Boolean checkPreprocessorAndUpdateCache(IntrusionRule rule, SRUUpdateType updateType,
            HashMap<String, IntrusionRuleInfo> ruleInfoSet) {

        String gidSidKey = rule.getGid() + ":" + rule.getSid();

        /*
         * if preprocessor update configuration has to be done for only Snort upgrade
         * and update should be for extisting rule
         */
        if ((updateType == SRUUpdateType.SNORT_UPGRADED) && (null != ruleInfoSet.get(gidSidKey))
                && ruleInfoSet.get(gidSidKey).getRevision().equals(rule.getRevision())) {

            Set<String> preProcSet = new HashSet<>();
            String[] preprocessorFromDB = ruleInfoSet.get(gidSidKey).getPreProcessorDependencies();

            // A null stored array counts as empty, so it matches a rule with no dependencies.
            if (null != preprocessorFromDB) {
                for (String value : preprocessorFromDB) {
                    preProcSet.add(value);
                }
            }

            if (rule.getPreProcessorDependencies().equals(preProcSet)) {
                /**
                 * This element is already in DB, hence remove it so that if there are
                 * remaining elements in IntrusionRuleInfo, majority of them can be peeked out
                 * for deletion from the IntrusionRules table.
                 */
                ruleInfoSet.remove(gidSidKey);
                return false;
            }
        }

        return true;
    }
}
