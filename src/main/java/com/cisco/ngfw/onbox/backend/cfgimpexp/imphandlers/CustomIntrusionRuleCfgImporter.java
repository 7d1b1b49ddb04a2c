/*
 * Imports Snort3 custom intrusion rules from a config import in two phases that share state
 * through cache keys on the CfgImportContext. While the input is read,
 * validateCustomRuleBeforeConvert checks each entry and records its name, and
 * addToSqliteBackedCustomRules stores the entry as a JSON string in a disk-backed list. Later,
 * importCustomIntrusionRules drains that list through processCachedEntry. Deletes are applied at
 * once, while create and edit entries have their rule text written to a temp rules file and their
 * uuid, action and groups kept in a map keyed by rule name. processIntrusionRuleFile then parses
 * that file, matches each parsed rule back to the map by name, and creates or updates it.
 * importCustomIntrusionRules must run only after every entry has been added, because it destroys
 * the list and clears its cache key.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.validators.IntrusionRuleValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.utils.IntrusionRuleUtils;
import com.cisco.ngfw.onbox.utils.JsonUtils;
import com.cisco.ngfw.utils.SqliteBackedList;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Imports Snort3 custom intrusion-rules.
 *
 * The rule-file can be big, so input lines are not all kept in memory.
 *
 * Input-File-loading:
 *     Call validateCustomRuleBeforeConvert(...) for each config-entry
 *     Perform target-system-specific validation, e.g. rule-name duplication across the whole file,
 *          null-check etc to make sure object-fields have values
 *     Save each line (represented by @ImportEntityWrapper) into a temp SqliteBackedList, so that
 *           memory use stays bounded and nothing is saved into the DB if an error is found later on
 *     If there is any invalid rule found, throw error and abort the whole import operation
 *
 * Update DB:
 *      load the temp SqliteBackedList, save each rule into DB using intrusionRuleRepositorySnort3
 */
@Component
public class CustomIntrusionRuleCfgImporter
{

    /**
     * Carries the input-side details that the parsed rule text lacks: the uuid, the row action and
     * the group names. processIntrusionRuleFile looks these up by rule name.
     */
    public static class CustomRuleSimpleInfo
    {
        public String name = null;
        public String uuid = null;
        public String action = null;
        public List<String> groupNames = null;
    }

    /**
     * Matches names such as "Snort3:1:1000001", where group 1 is the gid "1" and group 2 is the
     * sid "1000001". The sid group needs at least two digits with a non-zero first digit. Only the
     * end is anchored and find() is used, so a name that merely ends in this form also matches.
     */
    protected static final Pattern RULE_NAME_PATTERN = Pattern.compile("Snort3:([0-9]+):([1-9][0-9]+)$");
    /**
     * Captures the text between "sid:" and the next semicolon. For example, "sid: 1000001 ;"
     * captures " 1000001 ", which callers trim to "1000001". Only the first occurrence is used.
     */
    protected static final Pattern SID_REGEX_PATTERN = Pattern.compile("sid\\s*:([^;]+);");
    protected static final Pattern GID_REGEX_PATTERN = Pattern.compile("gid\\s*:([^;]+);");

    public final static String SQLITE_BACKED_CUSTOM_INTRUSION_RULES = "SQLITE_BACKED_CUSTOM_INTRUSION_RULES";
    public final static int MAX_CUSTOM_RULES_IN_MEM = 50;

    public final static String TMP_CUSTOM_RULES_FILE = "TMP_CUSTOM_RULES.rules";
    public final static String TMP_CUSTOM_RULES_META_FILE = "TMP_CUSTOM_META_RULES.txt";

    public final static String TMP_CUSTOM_RULES_ERROR = "TMP_CUSTOM_RULES.error";

    /**
     * Cache key for the set of every rule name seen so far in this import, used to reject
     * duplicate names across the whole input.
     */
    public final static String ALL_INPUT_CUSTOM_INTRUSION_RULE_NAMES = "ALL_INPUT_CUSTOM_INTRUSION_RULE_NAMES";

    /**
     * Data key that holds the rule's UUID, used to target the delete and the update.
     */
    private static final String FIELD_ID = "id";

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomIntrusionRuleCfgImporter.class);

    @Autowired
    protected SnortRepository snortRepository;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected IntrusionRuleUtils intrusionRuleUtils;

    @Autowired
    protected IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;

    @Autowired
    protected IntrusionRuleValidator intrusionRuleValidator;

    /**
     * Directory that holds the SQLite list file, the temp rules file, and the meta and error
     * files, all under fixed names.
     */
    @Value("${ConfigImportExport.import.tmp.files}")
    protected String tmpPath;

    /**
     * Check @ConfigFileLoader file-format to see the column-names.
     */
    public boolean validateCustomRuleBeforeConvert(String ruleName, JsonNode jsonNode,
                                                   ImportEntityWrapper entityWrapper,
                                                   CfgImportContext importContext) throws ConfigImportFailedException
    {
        // This check runs first, so nothing is cached or recorded for any entry while Snort3 is
        // off.
        if (!snortRepository.isSnort3Enabled())
        {
            String msg = String.format("Cannot import custom IntrusionRule '%s' as Snort3 is not currently enabled",
                    ruleName);
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        Matcher nameMatcher = RULE_NAME_PATTERN.matcher(ruleName);
        String gidInName = null;
        String sidInName = null;
        if (nameMatcher.find())
        {
            gidInName = nameMatcher.group(1);
            sidInName = nameMatcher.group(2);

            // The gid is compared as a string, so a name such as "Snort3:01:1000001" matches the
            // pattern but is still rejected here because "01" is not "1".
            if (!"1".equals(gidInName))
            {
                String msg = String.format("Gid in custom IntrusionRule name %s is not 1: %s", ruleName,gidInName);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // The pattern guarantees digits only, but a sid past int range, above 2147483647,
            // makes parseInt throw NumberFormatException rather than ConfigImportFailedException.
            int sidInNameInt = Integer.parseInt(sidInName);
            // For example, "Snort3:1:999999" is rejected and "Snort3:1:1000000" is accepted.
            if (sidInNameInt < 1000000)
            {
                String msg = String.format("Custom IntrusionRule(name=%s): sid(%s) is not >= 1000000",
                        ruleName, sidInName.toString());
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // check duplication of name
            Set<String> allInputRuleNames = (Set<String>)importContext.getCachedData(ALL_INPUT_CUSTOM_INTRUSION_RULE_NAMES);
            // The set is created on the first entry and lives in the import context for the rest
            // of the import.
            if (allInputRuleNames == null)
            {
                allInputRuleNames = new HashSet<>();
                importContext.putCachedData(ALL_INPUT_CUSTOM_INTRUSION_RULE_NAMES, allInputRuleNames);
            }

            if (allInputRuleNames.contains(ruleName))
            {
                String msg = String.format("Duplicate custom IntrusionRule name in input file: %s", ruleName);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }
            // The name is recorded before the isSystemDefined skip below, so a skipped
            // system-defined rule still reserves its name, and a later row with the same name
            // fails as a duplicate.
            allInputRuleNames.add(ruleName);

            Object isSystemDefinedObj = entityWrapper.getData().get("isSystemDefined");
            // Accepts a Boolean true or any string equal to "true" ignoring case, via toString. A
            // missing value or anything else counts as false, and the entry is then imported
            // normally.
            boolean isSystemDefined = (isSystemDefinedObj == null) ? false : "true".equalsIgnoreCase(isSystemDefinedObj.toString());
            if (isSystemDefined)
            {
                LOGGER.info("Skip importing IntrusionRule as isSystemDefined is true: name={}", ruleName);
                return false; // to skip importing this rule
            }

            Object gidObj = entityWrapper.getData().get("gid");
            // The gid and sid fields are optional. When present, they are compared through
            // toString, so a numeric 1 matches the "1" in the name.
            if ((gidObj != null) && !(gidInName.equals(gidObj.toString())))
            {
                String msg = String.format("Invalid custom IntrusionRule(name=%s): field gid(%s) does not match gid in name",
                        ruleName, gidObj);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            Object sidObj = entityWrapper.getData().get("sid");
            if ((sidObj != null) && !(sidInName.equals(sidObj.toString())))
            {
                String msg = String.format("Invalid custom IntrusionRule(name=%s): field sid(%s) does not match sid in name",
                        ruleName, sidObj);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // A delete needs only the name, gid and sid checks, so it returns before the ruleData
            // and groupNames checks and may leave both out.
            if (ConfigFileDataUtils.TextRowActionType.DELETE.name().equalsIgnoreCase(entityWrapper.getAction()))
            {
                return true;
            }

            Object ruleDataObj = entityWrapper.getData().get("ruleData");
            // check ruleData validness
            if (ruleDataObj == null)
            {
                String msg = String.format("Invalid custom IntrusionRule(name=%s): ruleData is null",
                        ruleName);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // to allow some error message for bad data type
            if (!(ruleDataObj instanceof String))
            {
                String msg = String.format("Invalid custom IntrusionRule(name=%s): ruleData is not a string value",
                        ruleName);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }

            // A gid inside ruleData is optional. When present it must be "1" after trimming, so
            // "gid: 1;" passes.
            Matcher gidMatcher = GID_REGEX_PATTERN.matcher(ruleDataObj.toString());
            if (gidMatcher.find())
            {
                String gidInRuleData = gidMatcher.group(1).trim();
                if (!"1".equals(gidInRuleData))
                {
                    String msg = String.format("Invalid custom IntrusionRule(name=%s): gid(%s) specified in ruleData is not 1",
                            ruleName, gidInRuleData);
                    LOGGER.error(msg);
                    throw new ConfigImportFailedException(msg);
                }
            }

            // A sid inside ruleData is required and must equal the sid in the name as a string.
            // The name's sid cannot start with 0, so ruleData "sid:01000001;" fails against the
            // name sid "1000001".
            Matcher sidMatcher = SID_REGEX_PATTERN.matcher(ruleDataObj.toString());
            if (sidMatcher.find())
            {
                String sidInRuleData = sidMatcher.group(1).trim();
                if (!(sidInName.equals(sidInRuleData)))
                {
                    String msg = String.format("Invalid custom IntrusionRule(name=%s): sid(%s) specified in ruleData does not match sid value on rule",
                            ruleName, sidInRuleData);
                    LOGGER.error(msg);
                    throw new ConfigImportFailedException(msg);
                }

                // Called here only for its checks, since the returned list is discarded.
                // processCachedEntry builds the list again when the entry is imported.
                extraceGroupNames(ruleName, entityWrapper);
                return true;
            }
            else
            {
                String msg = String.format("Invalid custom IntrusionRule(name=%s): sid is not specified in ruleData",
                        ruleName);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }
        }
        else
        {
            String msg = String.format("Invalid name pattern, it must be Snort3:<gid>:<sid> - %s", ruleName);
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }
    }

    /**
     * It can return only non-empty list
     */
    protected List<String> extraceGroupNames(String ruleName, ImportEntityWrapper entityWrapper) throws ConfigImportFailedException
    {
        // Accepts an array or a Collection of non-empty strings, in input order, with duplicates
        // kept. A missing field, a null value or an empty list all fall through to the empty check
        // below and throw, so the result always has at least one item. For example, ["g1", ""]
        // throws on the second item.
        List<String> groupNames = new ArrayList<>();

        Object groupNamesObj = entityWrapper.getData().get("groupNames");
        if (groupNamesObj != null)
        {
            if (groupNamesObj.getClass().isArray())
            {
                for (Object item : (Object[]) groupNamesObj)
                {
                    if ((item == null) || !(item instanceof String) || StringUtils.isEmpty(item.toString()))
                    {
                        String msg = String.format("Invalid custom IntrusionRule(name=%s): groupName (%s) is not a non-empty string",
                                ruleName, item);
                        LOGGER.error(msg);
                        throw new ConfigImportFailedException(msg);
                    }

                    groupNames.add((String) item);
                }
            }
            else if (groupNamesObj instanceof Collection)
            {
                for (Object item : (Collection) groupNamesObj)
                {
                    if ((item == null) || !(item instanceof String) || StringUtils.isEmpty(item.toString()))
                    {
                        String msg = String.format("Invalid custom IntrusionRule(name=%s): groupName (%s) is not a non-empty string",
                                ruleName, item);
                        LOGGER.error(msg);
                        throw new ConfigImportFailedException(msg);
                    }

                    groupNames.add((String) item);
                }
            }
            else
            {
                String msg = String.format("Invalid custom IntrusionRule(name=%s): groupNames field is not a list",
                        ruleName);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }
        }

        if (groupNames.isEmpty())
        {
            String msg = String.format("Invalid custom IntrusionRule(name=%s): groupNames field is empty",
                    ruleName);
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        return groupNames;
    }

    public void addToSqliteBackedCustomRules(String ruleName, JsonNode jsonNode,
                                             ImportEntityWrapper entityWrapper,
                                             CfgImportContext importContext) throws ConfigImportFailedException
    {
        // The list is created lazily on the first added entry and cached under its key so that
        // later calls and importCustomIntrusionRules reuse it.
        SqliteBackedList<String> rules = (SqliteBackedList<String>)importContext.getCachedData(SQLITE_BACKED_CUSTOM_INTRUSION_RULES);
        if (rules == null)
        {
            File dbFile = new File(tmpPath, SQLITE_BACKED_CUSTOM_INTRUSION_RULES + ".db");
            // A leftover database file from an earlier run is removed before the list is created.
            // A failed delete is only logged, and creation continues.
            if (dbFile.exists())
            {
                boolean success = dbFile.delete();
                if (!success)
                {
                    LOGGER.error(String.format("error when trying to delete file %s", dbFile.getAbsolutePath()));
                }
            }
            rules = new SqliteBackedList<String>(dbFile, true, MAX_CUSTOM_RULES_IN_MEM);
            importContext.putCachedData(SQLITE_BACKED_CUSTOM_INTRUSION_RULES, rules);
        }

        try
        {
            // The whole wrapper, action and data together, is stored as a JSON string.
            // processCachedEntry reads it back with JsonUtils into an ImportEntityWrapper.
            String jsonStr = importContext.getObjectMapper().writeValueAsString(entityWrapper);
            rules.add(jsonStr);

            return;
        }
        catch (JsonProcessingException e)
        {
            LOGGER.error("Invalid JSON object: ", e);
            throw new ConfigImportFailedException("Invalid wrapper-entry for custom IntrusionRule: " + ruleName,
                    e);
        }
    }

    /**
     * To read the intrusion-rules saved in the temp file @SQLITE_BACKED_CUSTOM_INTRUSION_RULES,
     *    we will write them into a tmp-rule-file, then using existing @IntrusionRuleUtils to parse/validate
     *    it and save it into DB.
     */
    public void importCustomIntrusionRules(CfgImportContext cfgImportContext) throws ConfigImportFailedException
    {
        SqliteBackedList<String> sqliteBackedCustomIntrusionRules = (SqliteBackedList<String>)cfgImportContext.getCachedData(SQLITE_BACKED_CUSTOM_INTRUSION_RULES);
        // The list is null when no entry was ever added, for example when the input has no custom
        // rules. It is also null after an earlier call, because that call clears the cache key.
        if ((sqliteBackedCustomIntrusionRules == null) || (sqliteBackedCustomIntrusionRules.size() == 0))
        {
            LOGGER.info("No custom intrusion-rule is found from input config file");
            return;
        }

        LOGGER.info("importCustomIntrusionRules - starts");

        // Group names are loaded once and passed to processCachedEntry, which requires every group
        // named by a create or edit entry to already be in this set.
        EntityList<IntrusionRuleGroup> elist = configurationEntityRepository.getAll(IntrusionRuleGroup.class, RepositoryParam.internal().numRefLevels(0));

        // during importing, we need to make sure that IntrusionRuleGroup exists
        Set<String> dbIntrusionRuleGroupNames = new HashSet<>();
        if (elist != null)
        {
            for (IntrusionRuleGroup item : elist.getEntities())
            {
                dbIntrusionRuleGroupNames.add(item.getName());
            }
        }

        LOGGER.info("Number of existing IntrusionRuleGroup in Neo4j DB: {}", dbIntrusionRuleGroupNames.size());

        Map<String, CustomRuleSimpleInfo> ruleNameToSimpleInfoMap = new HashMap<>();

        File tmpRulesFile = new File(tmpPath, TMP_CUSTOM_RULES_FILE);
        PrintWriter rulesWriter = null;

        try
        {
            // If the writer cannot be opened, the method throws before the cleanup block below, so
            // the list stays cached and is not destroyed.
            rulesWriter = new PrintWriter(new FileOutputStream(tmpRulesFile));
        }
        catch (IOException e1)
        {
            String msg = "Error opening file " + tmpRulesFile.getAbsolutePath();
            LOGGER.error(msg, e1);
            throw new ConfigImportFailedException(msg);
        }

        // switch the list to read-only mode
        sqliteBackedCustomIntrusionRules.enterReadOnlyMode();

        Iterator<String> it = sqliteBackedCustomIntrusionRules.iterator();

        try
        {
            // Delete entries are applied during this loop, so every delete reaches the repository
            // before any create or edit in the file is parsed.
            while (it.hasNext())
            {
                String entryStr = it.next();
                processCachedEntry(entryStr, cfgImportContext, ruleNameToSimpleInfoMap, rulesWriter, dbIntrusionRuleGroupNames);
            }
        }
        finally
        {
            // This cleanup runs even when an entry throws. The writer is closed, the list is
            // destroyed, and its cache key is set to null.
            try
            {
                rulesWriter.flush();
                rulesWriter.close();
            }
            finally
            {
                try
                {
                    // we won't use it anymore
                    sqliteBackedCustomIntrusionRules.destroy();
                }
                catch (SQLException e)
                {
                    LOGGER.error("Error closing SqliteBackedList", e);
                }

                cfgImportContext.putCachedData(SQLITE_BACKED_CUSTOM_INTRUSION_RULES, null);
            }
        }

        // read the temp custom-rules from tmpRulesFile, then call @IntrusionRuleUtils to parse them
        processIntrusionRuleFile(tmpRulesFile, cfgImportContext, ruleNameToSimpleInfoMap);

        // The temp rules file is deleted only when processing succeeds. After a failure it remains
        // until the next import opens it again, which truncates it.
        boolean delState = tmpRulesFile.delete();
        if (!delState)
        {
            LOGGER.error("Error deleting tmp-rules file: {}", tmpRulesFile.getAbsolutePath());
        }

        LOGGER.info("importCustomIntrusionRules - ends");
    }

    /**
     * Read {name | ruleData | groupNames | action} from @ImportEntityWrapper
     *      store them in the map
     *      write ruleData into rulesWriter
     *
     * if action is Delete, then directly delete this custom rule
     */
    protected void processCachedEntry(String entryStr,
                                    CfgImportContext cfgImportContext,
                                    Map<String, CustomRuleSimpleInfo> ruleNameToSimpleInfoMap,
                                    PrintWriter rulesWriter,
                                    Set<String> dbIntrusionRuleGroupNames) throws ConfigImportFailedException
    {
        ImportEntityWrapper entityWrapper;
        try
        {
            entityWrapper = JsonUtils.deserializeToJsonObject(entryStr, ImportEntityWrapper.class);
        }
        catch (NGFWApplicationException e)
        {
            throw new ConfigImportFailedException(e);
        }

        String ruleName = (String)entityWrapper.getData().get("name");
        // A delete row needs only the id from its data. It is removed from the repository right
        // away, and nothing is written to the rules file or the map for it.
        if (ConfigFileDataUtils.TextRowActionType.DELETE.name().equalsIgnoreCase(entityWrapper.getAction()))
        {
            String uuid = (String)entityWrapper.getData().get(FIELD_ID);
            LOGGER.info("Deleting custom IntrusionRule, name={}, uuid={}", ruleName, uuid);

            try
            {
                // Deletes use the import context's own parameter cast to RepositoryParam, while
                // creates and updates below use RepositoryParam.internal(). Any failure is logged
                // with its cause and rethrown carrying only the name and uuid.
                intrusionRuleRepositorySnort3.delete(uuid, (RepositoryParam)cfgImportContext.getImportParam());
            }
            catch (Exception e)
            {
                String msg = String.format("Error deleting custom IntrusionRule: name=%s, UUID=%s", ruleName, uuid);
                LOGGER.error(msg, e);
                throw new ConfigImportFailedException(msg);
            }

            return;
        }

        // ---------- this is for CREATE or EDIT ------
        String ruleData = (String)entityWrapper.getData().get("ruleData");
        // Groups are extracted again because the list returned during validation was not kept.
        // Each one must already exist in the DB, so a rule naming a group "g2" that is absent
        // there aborts the import.
        List<String> groupNames = extraceGroupNames(ruleName, entityWrapper);

        // check groupName existence
        for (String groupName : groupNames)
        {
            if (!dbIntrusionRuleGroupNames.contains(groupName))
            {
               String msg = String.format("Invalid custom IntrusionRule(name=%s): groupName (%s) is not found", ruleName, groupName);
               LOGGER.error(msg);
               throw new ConfigImportFailedException(msg);
            }
        }

        CustomRuleSimpleInfo simpleInfo = new CustomRuleSimpleInfo();
        simpleInfo.name = ruleName;
        simpleInfo.uuid = (String)entityWrapper.getData().get(FIELD_ID);
        simpleInfo.action = entityWrapper.getAction();
        simpleInfo.groupNames = groupNames;

        // When every entry has passed validateCustomRuleBeforeConvert, names are unique, so this
        // put never replaces an earlier rule's info.
        ruleNameToSimpleInfoMap.put(ruleName, simpleInfo); // looked up later by the name of each parsed rule

        // One rule is written per line, with an explicit "\n" rather than println's platform line
        // separator.
        rulesWriter.print(ruleData + "\n");
    }

    /**
     * Parses and validates the tmp rule file, then creates or updates each parsed rule in the DB.
     *
     * groupNames can be added/removed
     */
    protected void processIntrusionRuleFile(File tmpRulesFile,
                                  CfgImportContext cfgImportContext,
                                  Map<String, CustomRuleSimpleInfo> ruleNameToSimpleInfoMap) throws ConfigImportFailedException
    {
        LOGGER.info("processIntrusionRuleFile() - Starts, number of create/edit rules: {}", ruleNameToSimpleInfoMap.size());

        File metaOutFile = new File(tmpPath, TMP_CUSTOM_RULES_META_FILE);
        File errorFile = new File(tmpPath, TMP_CUSTOM_RULES_ERROR);

        try
        {
            // The parsed rules come back in metaOutFile, which is read below one JSON rule per
            // line. Any exception other than ValidationException escapes directly, before the try
            // block that deletes the meta and error files.
            intrusionRuleUtils.parseAndValidateRulesFile(tmpRulesFile.getAbsolutePath(), metaOutFile, errorFile, false);
        }
        catch (ValidationException ve)
        {
            // Only the first validation message is passed on in the thrown exception. When there
            // are no messages, a generic message is used instead.
            if ((ve.getAllMessages() == null) || (ve.getAllMessages().size() <= 0))
            {
                LOGGER.error("Error parsing custom-rule file", ve);
                throw new ConfigImportFailedException("Custon intrusion rule data is not valid!");
            }

            Iterator iterator = ve.getAllMessages().iterator();
            if (iterator.hasNext())
            {
                MessageData md = (MessageData)iterator.next();
                String msg = md.getMessage(Locale.US);
                LOGGER.error("Error parsing custom-rule file: {}", msg);
                throw new ConfigImportFailedException("Custon intrusion rule data is not valid: " + msg);
            }
        }

        LOGGER.info("After parsing and validating tmp rule file");

        int createCount = 0;
        int editCount = 0;

        BufferedReader reader = null;

        try
        {
            // now we will save each rule from stream to DB, one by one
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(metaOutFile)));

            String line = reader.readLine();
            while (line != null)
            {
                // Blank lines in the meta file are skipped.
                if (StringUtils.isEmpty(line))
                {
                    line = reader.readLine();
                    continue;
                }

                IntrusionRule parsedRule = IntrusionRuleUtils.readJsonStringIntrusionRule(line, null);
                // Each parsed rule is tied back to its input row by name. A name the parser
                // produced that is not in the map aborts the import.
                CustomRuleSimpleInfo simpleInfo = ruleNameToSimpleInfoMap.get(parsedRule.getName());
                if (simpleInfo == null)
                {
                    String msg = String.format("The Snort-parsed custom IntrusionRule name is not found in the original input config: %s",
                            parsedRule.getName());
                    LOGGER.error(msg);
                    throw new ConfigImportFailedException(msg);
                }

                // The groups from the input replace the parsed rule's groups as a set, so
                // duplicate group names collapse to one.
                if (simpleInfo.groupNames != null)
                {
                    parsedRule.setGroupNames(new HashSet<>(simpleInfo.groupNames));
                }

                // For a create, the uuid is whatever id the input row carried, which may be null.
                parsedRule.setUuid(simpleInfo.uuid); // in case of Edit, we set uuid

                // The action is matched ignoring case, so "create" and "CREATE" both create. Any
                // action other than create or edit aborts the import.
                if (ConfigFileDataUtils.TextRowActionType.CREATE.name().equalsIgnoreCase(simpleInfo.action))
                {
                   createCount++;

                   createCustomRule(parsedRule, cfgImportContext);
                }
                else if (ConfigFileDataUtils.TextRowActionType.EDIT.name().equalsIgnoreCase(simpleInfo.action))
                {
                    editCount++;

                    updateCustomRule(parsedRule, cfgImportContext);
                }
                else
                {
                    String msg = String.format("Unknown action for custom IntrusionRule: name=%s, action=%s",
                            simpleInfo.name, simpleInfo.action);
                    LOGGER.error(msg);
                    throw new ConfigImportFailedException(msg);
                }
                // now read the next rule
                line = reader.readLine();
            }
        }
        catch (IOException e)
        {
            String msg = "Error opening rule-meta file: " + metaOutFile.getAbsolutePath();
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }
        catch (Exception nfe)
        {
            LOGGER.error("Error saving imported Custom IntrusionRule", nfe);
            throw nfe;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("Error closing rule-meta file: " + metaOutFile.getAbsolutePath());
                }
            }

            // Both temp files are deleted on success and on failure alike. A failed delete is only
            // logged.
            boolean delState = metaOutFile.delete();
            if (!delState)
            {
                LOGGER.error("Failed to delete tmp-meta file: {}", metaOutFile.getAbsolutePath());
            }

            delState = errorFile.delete();
            if (!delState)
            {
                LOGGER.error("Failed to delete tmp-meta file: {}", errorFile.getAbsolutePath());
            }
        }

        LOGGER.info("processIntrusionRuleFile() - Ends. Number of created rules={}, number of edited rules={}", createCount, editCount);
    }

    protected void createCustomRule(IntrusionRule inputRule, CfgImportContext cfgImportContext) throws ConfigImportFailedException
    {
        // Validation failures are raised as a ValidationException carrying every message, which
        // processIntrusionRuleFile logs and rethrows.
        List<MessageData> validation = intrusionRuleValidator.validateCustomRulesCreate(inputRule);
        if (CollectionUtils.isNotEmpty(validation))
        {
            LOGGER.info("Custom IntrusionRule has failed validation for create: {}", inputRule.getName());
            throw new ValidationException(validation);
        }

        intrusionRuleRepositorySnort3.create(inputRule, RepositoryParam.internal());
    }

    protected void updateCustomRule(IntrusionRule inputRule, CfgImportContext cfgImportContext) throws ConfigImportFailedException
    {
        // An edit must name an existing rule by its uuid. A missing id or an unknown uuid aborts
        // the import here.
        IntrusionRule oldRule = intrusionRuleRepositorySnort3.getObjectByUuid(inputRule.getUuid(), RepositoryParam.internal());
        if (oldRule == null)
        {
            String msg = String.format("Failed to update Snort3 custom IntrusionRule %s: cannot find DB object by its UUID %s",
                    inputRule.getName(), inputRule.getUuid());
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        Set<String> affectedRuleGroups = new HashSet<>();
        // An old rule without groups is only logged. The loop below then counts every new group as
        // affected.
        if ((oldRule.getGroupNames() != null) && (oldRule.getGroupNames().size() > 0))
        {
            affectedRuleGroups.addAll(oldRule.getGroupNames());
        }
        else
        {
            LOGGER.error("updateCustomRule(...) - the existing Snort3 custom IntrusionRule(name={}) in DB does not have groupNames", oldRule.getName());
        }

        // The stored revision is passed to the update validation along with the new rule.
        int oldRevision = oldRule.getRevision();

        List<MessageData> validation = intrusionRuleValidator.validateCustomRulesUpdate(inputRule, oldRevision, true);
        if (CollectionUtils.isNotEmpty(validation))
        {
            LOGGER.info("Custom IntrusionRule has failed validation for update: {}", inputRule.getName());
            throw new ValidationException(validation);
        }

        // keep only groups that were added or removed
        for (String s : inputRule.getGroupNames())
        {
            if (affectedRuleGroups.contains(s))
            {
                affectedRuleGroups.remove(s);
            }
            else
            {
                affectedRuleGroups.add(s);
            }
        }

        intrusionRuleRepositorySnort3.update(inputRule, affectedRuleGroups, RepositoryParam.internal());
    }
}
