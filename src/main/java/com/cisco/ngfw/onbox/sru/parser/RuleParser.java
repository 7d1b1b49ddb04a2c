/*
 * Turns the lines of one rule file into IntrusionRule objects on demand, reading lazily through an
 * iterator so each call to next() handles one line. A line becomes a rule only if it starts with
 * an optional '#' and an action; otherwise next() returns null, so callers must skip null
 * elements. For incremental update types the caller's ruleInfoSet map of "gid:sid" keys is
 * consulted first and entries found unchanged are removed from it. Parsed rules get their options,
 * missing gid, protocol and preprocessor dependencies filled in, and their flowbits are registered
 * with FlowBitProcessor.
 */
package com.cisco.ngfw.onbox.sru.parser;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleInfo;
import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.sru.service.FlowBitProcessor;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

    /**
     * Allows one leading '#' (a disabled rule) and at most one whitespace character before the
     * action, so "# alert tcp ..." matches but "#  alert" with two spaces does not; group(2) is
     * everything after the action.
     */
    private static Pattern RULE_PATTERN = Pattern.compile("^#?\\s?(alert|drop|pass)(.*)$");
    /**
     * Group(2) is the first word after the action, for example "tcp" in "alert tcp $HOME_NET any
     * ...".
     */
    private static Pattern PROTO_PATTERN = Pattern.compile("^#?\\s?(alert|drop|pass)\\s+(\\w+)\\s");

    /**
     * Group(2) is the greedy text between the first " (" and the last ")", which is the option
     * list.
     */
    private static Pattern RULE_OPTS_PATTERN = Pattern.compile("(.*?)\\s\\((.*)\\)");

    /**
     * Finds one of these letters followed by no further '/' up to the end, i.e. a modifier after
     * the closing slash, as in the value "/foo/U" with its quotes.
     */
    private static Pattern PCRE_PATTERN =
        Pattern.compile("(?:C|U|M|I|D|K|S|Y)[^\\/]*$");
    private static Pattern PCRE_PATTERN2 =
        Pattern.compile("(?:H|P)[^\\/]*$");

    /**
     * The gid is recognised only when it sits between sid and rev; if it appears anywhere else,
     * group(2) is null and gid 1 is assumed.
     */
    private static Pattern GID_SID_REV_PATTERN = Pattern.compile(".*sid:\\s?(\\d+);\\s*(gid:\\s?(\\d+);)?\\s*rev:\\s?(\\d+);.*");

    private static final String GID_STRING = "gid:";
    /**
     * Inserted before the final ")" of the rule text when the rule has no gid option, for example
     * " gid:1;".
     */
    private static final String GID = " gid:%s;";

    @Autowired
    IntrusionRuleRepository intrusionRuleRepository;

    @Autowired
    RuleOptionsParser ruleOptionsParser;

    @Autowired
    FlowBitProcessor flowBitProcessor;

    /**
     * Errors are thrown lazily from next() as ApplicationException, not from this method; only
     * opening the file can throw IOException here.
     */
    public Iterator<IntrusionRule> parseFile(final URI filePath, final Map<String, IntrusionRuleInfo> ruleInfoSet, final SRUUpdateType updateType)
        throws IOException {

        // The rule category is the file's own name, without its directory.
        final String category = new File(filePath).getName();

        return new Iterator<IntrusionRule>() {

            Iterator<String> iterator = Files.lines(Paths.get(filePath)).iterator();

            @Override
            public boolean hasNext() {
                if (iterator == null) {
                    return false;
                } else {
                    return iterator.hasNext();
                }
            }

            @Override
            public IntrusionRule next() {

                // Each call consumes exactly one line, even when the result is null.
                String line = iterator.next();

                Matcher rulePattenMatch = RULE_PATTERN.matcher(line);
                if (rulePattenMatch.matches()) {
                    // In an incremental update, a rule whose gid, sid and rev match the cache is
                    // dropped here before any parsing, and its cache entry is removed.
                    if (!needToParseAndUpdateCache(line, ruleInfoSet, updateType)) {
                        return null;
                    }
                } else {
                    logger.trace("Skipping line: " + line);
                    return null;
                }

                IntrusionRule rule = new IntrusionRule();
                
                rule.setCategory(category);
                rule.setAction(rulePattenMatch.group(1));
                // Default gid for rules that carry no gid option; later replaced if a gid option
                // is parsed.
                rule.setGid(1);

                // A leading '#' marks the rule inactive, and it is stripped before the option and
                // protocol patterns run. The line is never empty here because RULE_PATTERN already
                // matched.
                if ('#' == line.charAt(0)) {
                    rule.setActive(false);
                    line = line.substring(1);
                    line = line.trim();
                } else {
                    rule.setActive(true);
                }

                Matcher m = RULE_OPTS_PATTERN.matcher(line);
                if (m.find()) {
                    String ruleOpts = m.group(2);
                    // Built from the line as it was before the '#' was stripped, so this text
                    // starts after the action word and holds the protocol, addresses and options.
                    StringBuffer ruleDataStringBuffer = new StringBuffer(rulePattenMatch.group(2).trim());
                    Map<String, String> ruleOptsMap = new HashMap<String, String>();
                    ArrayList<String> flowbitList = new ArrayList<String>();
                    List<Map<String, String>> ruleOptsList = new ArrayList<Map<String, String>>();
                    // Splits on semicolons not preceded by a backslash, so content:"a\;b" stays
                    // one option.
                    String[] ruleOptsArr = ruleOpts.split("(?<!\\\\);");
                    boolean foundGid = false;
                    for (int i = 0; i < ruleOptsArr.length; i++) {
                        // The limit of 2 keeps colons inside the value, so pcre:"/a:b/" gives key
                        // "pcre" and value "\"/a:b/\"".
                        String[] keyValue = ruleOptsArr[i].split(":", 2);
                        String key = keyValue[0].trim();
                        if(keyValue.length > 2) {
                            logger.error("Unexpected number of values during Rule Update parsing " + ruleOptsArr[i]);
                            throw new ApplicationException("VAL.sruImportError");	// Unexpected number of values
                        }
                        // Options without a colon, such as nocase, get an empty value.
                        String value = keyValue.length == 2 ? keyValue[1].trim() : "";
                        switch (key) {
                            case "sid":
                                rule.setSid(parseInteger(value));
                                break;
                                // Set revision number 
                            case "rev":
                                rule.setRevision(parseInteger(value));
                                break;
                                // Set gid value, if present. 
                            case "gid":
                                rule.setGid(parseInteger(value));
                                foundGid = true;
                                break;
                                // Now store the normalized message as rule message.
                            case "msg":
                                /* Checking length of message string to ensure it contains atleast something other 
                                 * than starting and ending quote
                                 */
                                if(value.length() > 1) {
                                    rule.setMsg(value.substring(1, value.length() - 1));
                                }
                                else {
                                    logger.error("Unable to find msg in rule, msg:" + value);
                                    throw new ApplicationException("VAL.sruImportError");	// Missing rule msg
                                }
                                break;
                                /* Parsed rule classtype is ignored. */
                            case "classtype": {break;} 
                            // No break here, so flowbits values also go into ruleOptsMap and
                            // ruleOptsList; the ruleOptsMap.get("flowbits") check further down
                            // depends on that.
                            case "flowbits": {
                                flowbitList.add(value);
                            }
                            // Every other option is kept twice: the map keeps only the last value
                            // for a key, while the list keeps each occurrence in order.
                            default: {
                                ruleOptsMap.put(key, value);
                                ruleOptsList.add(Collections.singletonMap(key, value));
                            }
                        }
                    }
                    // If gid is not found in original rule string, manually add it
                    // TODO: not sure what this does to "not" flow bits
                    if(!foundGid) {
                        // Example: "tcp any any -> any any (msg:\"x\"; sid:5; rev:2;)" becomes
                        // "... sid:5; rev:2; gid:1;)".
                        int index = ruleDataStringBuffer.lastIndexOf(")");
                        ruleDataStringBuffer.insert(index, String.format(GID, rule.getGid()));
                    }
                    rule.setRuleData(ruleDataStringBuffer.toString());
                    
                    // Store protocol for all non-preprocessor rules
                    updateRuleProtocol(rule, line);   
                    // Create a Dependency set for each rule, from every option in turn, so that
                    // repeated options such as several pcre or byte_test all count
                    for (Map<String, String> ruleOpt : ruleOptsList) {
                        updatePreProcessorDependencies(rule, ruleOpt);
                    }
                    // Forced upgrades skip the cache comparison and always return the parsed rule.
                    if(updateType != SRUUpdateType.FORCED_UPGRADE) {
                        // Compare and update the in-memory cache
                        if (!checkPreprocessorAndUpdateCache(rule, updateType, ruleInfoSet)) {
                            return null;
                        }    
                    }
                    // Only rules with sid below 1000000, or with gid 1 or 138, are accepted
                    if((null != rule.getSid() && rule.getSid() < 1000000) || 1 == rule.getGid() || 138 == rule.getGid()) {
                        // Each flowbits option in the rule is processed, not only the last one
                        // kept in the map.
                        if(null != ruleOptsMap.get("flowbits")) {
                            for (String flowbit : flowbitList) {
                                processFlowBit(rule, flowbit);
                            }
                        } else if(updateType != SRUUpdateType.FRESH_INSTALL) {
                            // For non-fresh installs, a rule without flowbits is still recorded,
                            // with null name and state.
                            flowBitProcessor.addToCache(rule.getGid(), rule.getSid(), null, null);
                        }
                        if(updateType != SRUUpdateType.FRESH_INSTALL) {
                            logger.debug("Rule with gid " + rule.getGid() + ", sid " + rule.getSid() + " and rev " + rule.getRevision()
                                        + " is updated with the latest Rule Update package");
                        }
                     } else {
                        logger.error("Rule Parse Error. Invalid GID for local rule: " + rule.getGid());
                        throw new ApplicationException("VAL.sruImportError");	// Invalid GID for local rule
                    }
                } else {
                    // Reached when the line has an action but no " (...)" option list.
                    logger.error("Rule Parse Error. Missing Rule Options");
                    throw new ApplicationException("VAL.sruImportError");	// Missing rule options
                }
                return rule;
            }
        };
    }

    /**
     * Called once per option with a one-entry map, and adds to the rule's own set in place. Checks
     * for "dce_rpc", "http_inspect" and "sip" see what earlier options of the same rule have
     * already added.
     */
    private void updatePreProcessorDependencies(IntrusionRule rule, Map<String, String> ruleOptsMap) {
        Set<String> preProcessorDependencies = rule.getPreProcessorDependencies();
        PreProcessorList dependency = null;
        PreProcessorList protoDependency = null;
        for (Map.Entry<String, String> entry : ruleOptsMap.entrySet()) {
            logger.trace("Processing dependency for: " + entry.getKey());
            String key = entry.getKey();
            String value = entry.getValue();
            dependency = ruleOptionsParser.getDependency();
            List<String> dependencyList = dependency.get(key);
            if (null != dependencyList) {
                preProcessorDependencies.addAll(dependencyList);
            }

            protoDependency = ruleOptionsParser.getProtoDependency();
            // Protocol-specific entries are added only if their text contains the rule protocol,
            // so with protocol "tcp" an entry containing "tcp" is kept and one without it is
            // dropped.
            List<String> protoDependencyList = protoDependency.get(key);
            /* Add protocol specific dependencies matching the rule protocol */
            if (null != protoDependencyList 
                    && !StringUtils.isEmpty(rule.getProtocol())) {
                for(String item : protoDependencyList) {
                    if(item.contains(rule.getProtocol())) {
                        preProcessorDependencies.add(item);
                    }
                }
            }

            // Byte options whose value mentions "dce" imply the dce_rpc dependency.
            if (!preProcessorDependencies.contains("dce_rpc")) {
                switch (key) {
                    case "byte_test":
                    case "byte_jump":
                    case "byte_extract":
                    case "byte_math": {
                        if (value.contains("dce")) {
                            preProcessorDependencies.add("dce_rpc");
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // A pcre with a C, U, M, I, D, K, S or Y modifier after its last slash always implies
            // http_inspect. H or P implies it only while sip is not yet in the set.
            if (!preProcessorDependencies.contains("http_inspect") && key.equals("pcre")
                    && (PCRE_PATTERN.matcher(value).find()
                            || !preProcessorDependencies.contains("sip") && PCRE_PATTERN2.matcher(value).find())) {
                preProcessorDependencies.add("http_inspect");
            }
        }
    }

    /**
     * Expects "state,names", such as "isset,a&b", which registers names "a" and "b" with the state
     * for "isset". A "noalert" state is ignored.
     */
    private void processFlowBit(IntrusionRule rule, String value) {
        String[] flowBitArr = value.split(",");
        String fbKey = flowBitArr[0].trim();
        if(fbKey.equals("noalert")) {
            return;
        }
        FlowBitState state = FlowBitState.getByName(fbKey);
        if(null == state) {
            logger.error("Don't know how to handle flowbit:" + fbKey);
            throw new ApplicationException("VAL.sruImportError");	// Don't know how to handle Flowbits
        }
        // Names joined by '&', ',' or '|' are each registered separately.
        String[] flowBitNames = flowBitArr[1].split("[&,|]");
        for (String flowBitName : flowBitNames) {
            flowBitProcessor.addToCache(rule.getGid(), rule.getSid(), flowBitName.trim(), state);
        }
    }

    /**
     * Turns any non-numeric text, including an empty value, into the import error.
     */
    private Integer parseInteger(String str) {
        try {
            return Integer.valueOf(str);
        } catch (NumberFormatException nfe) {
            logger.error("Expected integer during rules parsing, received: " + str);
            throw new ApplicationException("VAL.sruImportError");	// Expected integer received something else
        }
    }

    /* Preprocessor rules have gid 2 or gid 100 and above, except gid 138. */
    private boolean isPreprocessorRule(int gid) {
        return ((2 == gid) || ((gid >= 100) && (138 != gid)));
    }
    
    /**
     * Preprocessor rules (for example gid 2 or 120) get no protocol; gid 1 and 138 do.
     */
    private void updateRuleProtocol(IntrusionRule rule, String line) {
        if (!isPreprocessorRule(rule.getGid())) {
            Matcher m2 = PROTO_PATTERN.matcher(line);
            if (m2.find()) {
                rule.setProtocol(m2.group(2));
            }
        }
    }
    
    /**
     * These four update types always parse the full line. Any other type parses it only if
     * IsRuleUpdated finds it new or changed.
     */
    private Boolean needToParseAndUpdateCache (String line, final Map<String, IntrusionRuleInfo> ruleInfoSet, final SRUUpdateType updateType) {
        if(updateType == SRUUpdateType.SNORT_UPGRADED || updateType == SRUUpdateType.FRESH_INSTALL || updateType == SRUUpdateType.FORCED_UPGRADE
                || updateType == SRUUpdateType.HA_FORCED_SRU_UPDATE) {
            return true;
        } else {
            return IsRuleUpdated(line, ruleInfoSet);
        }
    }
    
    /**
     * Returns false, and removes the cache entry, only when the "gid:sid" key exists with an equal
     * revision. A line whose ids cannot be found is treated as updated. Example: "sid:100; gid:3;
     * rev:4;" with a cached "3:100" at revision 4 is dropped.
     */
    private boolean IsRuleUpdated (String line, final Map<String, IntrusionRuleInfo> ruleInfoSet) {
        String sid, gid;
        Integer rev;
        Matcher match = GID_SID_REV_PATTERN.matcher(line);
        if(match.find()) {
            sid = match.group(1);
            rev = Integer.valueOf(match.group(4));
            if(null == match.group(2)) {
                gid = "1";
            } else {
                gid = match.group(3);
            }
        } else {
            logger.info("Rule Parse error to find gid, sid and rev for rule - " + line);
            return true;
        }
        String gidSidKey = gid + ":" + sid;        
        if (ruleInfoSet.containsKey(gidSidKey)) {
            if (rev.equals(ruleInfoSet.get(gidSidKey).getRevision())) {
                ruleInfoSet.remove(gidSidKey);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Applies only to SNORT_UPGRADED; other types always keep the rule. The rule is dropped only
     * when the cached revision matches and the stored dependency array, compared as a set, equals
     * the rule's computed set.
     */
    private boolean checkPreprocessorAndUpdateCache (IntrusionRule rule, final SRUUpdateType updateType,  final Map<String, IntrusionRuleInfo> ruleInfoSet) {
        String gidSidKey = rule.getGid() + ":" + rule.getSid();
        if (updateType == SRUUpdateType.SNORT_UPGRADED) {
            // Reached after needToParseAndUpdateCache returned true for every line, so for this
            // type the revision check is done here instead.
            if ((null != ruleInfoSet.get(gidSidKey)) && (ruleInfoSet.get(gidSidKey).getRevision().equals(rule.getRevision()))) {
                /* Compare the Dependency field of same SID-GID from both the list. If they match remove that entry from 
                 * the set and return false.
                */
                Set<String> preProcSet = new HashSet<>();
                String[] preprocessorFromDB = ruleInfoSet.get(gidSidKey).getPreProcessorDependencies();
                if(null != preprocessorFromDB) {
                    for(String value: preprocessorFromDB) {
                        preProcSet.add(value);
                    }
                }
                // Set equality ignores order and duplicates, so a stored ["a","a","b"] equals the
                // computed {"a","b"}; a null stored array equals only an empty set.
                if(rule.getPreProcessorDependencies().equals(preProcSet)) {
                    ruleInfoSet.remove(gidSidKey);
                    return false;
                }  
            }
        }
        return true;
    }
}
