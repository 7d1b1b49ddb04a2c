/*
 * Turns the text of a single Snort rule into IntrusionRule fields by running the Snort3 binary
 * over it and reading the JSON rule metadata it prints. ruleDataToIntrusionRule writes the rule
 * text into the shared working directory. parseAndValidateRulesFile then runs snort3 with stdout
 * and stderr captured in files, and jsonToIntrusionRules reads the first stdout line through
 * readJsonStringIntrusionRule. On a nonzero exit, sed rewrites the stderr file to replace the
 * temporary path, and a ValidationException is thrown. For a single rule that exception carries
 * the filtered error lines; for an import, stderr is first copied to a shared file. Every
 * single-rule parse uses the same fixed file names in one shared directory.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.io.FileUtils;
import org.restlet.engine.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleUtils.class);

    /**
     * Paths to the DAQ module directory, the snort3 binary and the sed binary come from
     * application properties.
     */
    @Value("${ips.ruleimport.daq}")
    private String daqPath;
    @Value("${ips.ruleimport.snort3}")
    private String snort3Path;
    @Value("${ips.ruleimport.sed}")
    private String sedPath;
    private final ProcessTaskHelper processTaskHelper;
    /**
     * The platform line separator, used to end the rule file and to join error lines.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    /**
     * Each external command is allowed 60 seconds.
     */
    private static final int CMD_TIMEOUT_MSECS = 60000;

    @Autowired
    public IntrusionRuleUtils(ProcessTaskHelper processTaskHelper) {
        this.processTaskHelper = processTaskHelper;
    }

    /**
     * Returns null without running snort when there is no rule data. Otherwise it fills the given
     * object in place and returns it, or returns null if snort printed nothing on stdout.
     */
    public IntrusionRule ruleDataToIntrusionRule(IntrusionRule object) throws IOException, ValidationException, NGFWApplicationException {
        String ruleData = object.getRuleData();
        if (StringUtils.isNullOrEmpty(ruleData)) {
            return null;
        }
        // create a temporary directory for snort3 to parse rule file
        RuleImportFileUtils.initializeRuleImportDirectory();
        // getOrCreateDirectory uses mkdir, which creates only one level, so the rule-import root
        // made by the call above must exist first.
        File sharedWorkingDirectory = RuleImportFileUtils.getOrCreateSharedWorkingDirectory();
        File ruleFile = new File(sharedWorkingDirectory, "rule.rules");

        // write the rule data to the rule file.
        FileWriter writer = new FileWriter(ruleFile);
        // The trailing separator ends the rule line; FileWriter overwrites any rule file left from
        // an earlier call.
        writer.write(ruleData + NEWLINE);
        writer.close();

        // use a temporary files for storing stdout and stderr output
        File stdoutFile = new File(sharedWorkingDirectory, "stdout.txt");
        File stderrFile = new File(sharedWorkingDirectory, "stderr.txt");

        IntrusionRule newRule;
        try {
            // Passing false makes a parse failure throw with readable error text; the finally
            // block empties the working directory on success and on failure alike.
            parseAndValidateRulesFile(ruleFile.getAbsolutePath(), stdoutFile, stderrFile, false);
            newRule = jsonToIntrusionRules(stdoutFile.getAbsolutePath(), object);
        } catch(Exception e) {
            throw e;
        } finally {
            RuleImportFileUtils.cleanSharedWorkingDirectory();
        }

        return newRule;
    }

    public void parseAndValidateRulesFile(String ruleImportPath, File stdoutFile, File stderrFile, boolean isRuleImport) {

        // -R loads the rule file, and --dump-rule-meta produces the per-line JSON metadata that
        // jsonToIntrusionRules reads from stdout.
        String[] cmd = {snort3Path, "--daq-dir", daqPath, "-Q", "-R", ruleImportPath, "--dump-rule-meta"};

        ProcessResponse response = processTaskHelper.executeWithTimeoutIntoFiles(cmd, CMD_TIMEOUT_MSECS, stdoutFile, stderrFile);

        // Exit code 0 is the only success case, and stderr is not examined then.
        if (response.getExitCode() == 0) {
            return;
        }
        LOGGER.error(String.format("Exit code: %d, Failed to execute: \"%s\"", response.getExitCode(), String.join(" ", cmd)));

        // replace the temporary rules file path reported by Snort3 in the stderr file
        // with a generic file name.
        String matcher = "s/" + ruleImportPath.replace("/", "\\/") + "/import-file.rules/g";
        // Slashes are escaped because sed uses them as its delimiter: the path /x/rule.rules gives
        // s/\/x\/rule.rules/import-file.rules/g.
        String[] cleanCmd = {sedPath, "-i", matcher, stderrFile.getAbsolutePath()};
        // sed -i edits the stderr file in place.
        ProcessResponse cleanResponse = processTaskHelper.executeWithTimeout(cleanCmd, CMD_TIMEOUT_MSECS, true);

        // failure to provide file name cleanup should not be fatal to the process
        if (cleanResponse.getExitCode() != 0) {
            LOGGER.error("failed to clean Snort3 stderr file");
            LOGGER.error("error when executing command: " + String.join(" ", cleanCmd));
            // The lines logged here are the result lines held by the snort response.
            if (response.getResult() != null) {
                for (String line : response.getResult()) {
                    LOGGER.error("Failure output: " + line);
                }
            }
        }

        // A single-rule parse puts the filtered error text into the exception. An import instead
        // keeps the whole stderr file in the shared location and throws a generic message.
        if (!isRuleImport) {
            String errorString = NEWLINE + readErrorMsg(stderrFile);
            throw new ValidationException(new MessageData("VAL.ErrorParsingRulesData", new String[] { errorString }));
        }

        // copy the stderr file to a permanent location
        try {
            // A copy failure is only logged; the ValidationException below is still thrown.
            FileUtils.copyFile(stderrFile, RuleImportFileUtils.getSharedStderr());
        } catch (IOException ioe) {
            LOGGER.error("exception when copying file to permanent location: ", ioe);
        }

        throw new ValidationException(new MessageData("VAL.RuleFileInvalid", new String[0]));
    }

    /**
     * Keeps only lines that start with ERROR or WARNING in any letter case, joins them with the
     * line separator and strips path text; it returns null when a read fails.
     */
    private String readErrorMsg(File errFile) {
        try {
            Path stderrPath = Paths.get(errFile.getAbsolutePath());
            List<String> errLines = Files.readAllLines(stderrPath, StandardCharsets.UTF_8);
            StringJoiner stringJoiner = new StringJoiner(NEWLINE);
            for (String s : errLines) {
                if (s.toUpperCase().startsWith("ERROR") || s.toUpperCase().startsWith("WARNING")) {
                    stringJoiner.add(s);
                }
            }
            String errString = stringJoiner.toString();

            // remove the rule import directory path and the file name with
            // line number from the error messages.
            Path path = Paths.get(RuleImportFileUtils.getOrCreateSharedWorkingDirectory().getAbsolutePath());
            // The rule-import root path is removed first, then each "import-file.rules:" plus line
            // number and the whitespace before it: "ERROR: import-file.rules:3 bad option" becomes
            // "ERROR: bad option".
            if (path.getParent() != null) {
                errString = errString.replaceAll(path.getParent().toString(), "");
                errString = errString.replaceAll("(?i)\\s*(?:import-file.rules:)[0-9]+", "");
            }

            return errString;
        } catch (IOException | NGFWApplicationException e){
            LOGGER.error("unable to read error log.", e);
        }

        return null;
    }

    /**
     * Only the first stdout line is parsed, since the rule file holds one rule. An empty file
     * yields null, and read errors are printed as stack traces rather than thrown.
     */
    private IntrusionRule jsonToIntrusionRules(String snortStdoutPath, IntrusionRule object) {
        try (FileReader fileReader = new FileReader(snortStdoutPath);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                LOGGER.info(line);
                // only the first line of rule metadata is parsed
                IntrusionRule rule = readJsonStringIntrusionRule(line, object);
                return rule;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the given rule in place, or a new one when object is null. The name is built as
     * Snort3:gid:sid, so gid 1 and sid 1000001 give Snort3:1:1000001. The rule and action keys
     * must be present, or getAsString is called on null and throws a NullPointerException. The
     * action is lowercased and the rule is marked as not system defined.
     */
    public static IntrusionRule readJsonStringIntrusionRule(String jsonData, IntrusionRule object) {
        JsonObject jsonObject =  new JsonParser().parse(jsonData).getAsJsonObject();
        IntrusionRule rule;
        if (object != null) { 
            rule =  object; 
        }
        else  {
            rule = new IntrusionRule();
        }
        rule.setGid(parseInt(jsonObject.get("gid")));
        // if the value is null, set 1 as default
        if (rule.getGid() == null) {
            // gid falls back to 1 when the key is missing, JSON null or not numeric.
            rule.setGid(1);
        }
        rule.setSid(parseInt(jsonObject.get("sid")));
        rule.setRevision(parseInt(jsonObject.get("rev")));

        // Reset name to null before setting the new one
        rule.setName(null);
        rule.setName(String.format("Snort3:%d:%d", rule.getGid(), rule.getSid()));

        JsonElement elem = jsonObject.get("msg");
        if (elem == null || elem.isJsonNull()) {
            // msg is cleared when absent, whereas protocol and class type below keep any earlier
            // value of a reused object.
            rule.setMsg(null);
        } else {
            rule.setMsg(elem.getAsString());
        }

        elem = jsonObject.get("proto");
        if (elem != null && !elem.isJsonNull()) {
            rule.setProtocol(elem.getAsString());
        }

        elem = jsonObject.get("classtype");
        if (elem != null && !elem.isJsonNull()) {
            rule.setClassType(elem.getAsString());
        }

        rule.setRuleData(jsonObject.get("rule").getAsString());
        rule.setAction(jsonObject.get("action").getAsString().toLowerCase());
        rule.setIsSystemDefined(false);


        // Flowbit checks, flowbit sets and services become null, not empty lists, when the key is
        // missing or the array is empty.
        rule.setFlowbitCheckers(getJsonArrayElements(jsonObject.get("checks")));
        rule.setFlowbitSetters(getJsonArrayElements(jsonObject.get("sets")));
        rule.setServices(getJsonArrayElements(jsonObject.get("services")));

        return rule;
    }

    /**
     * Accepts a number or a numeric string through getAsString; null, JSON null or non-numeric
     * text gives null.
     */
    private static Integer parseInt(JsonElement j) {
        if (j == null || j.isJsonNull()) {
            return null;
        }

        try {
            return Integer.parseInt(j.getAsString());
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    private static List<String> getJsonArrayElements(JsonElement data) {
        // getAsJsonArray throws IllegalStateException for an element that is not an array, JSON
        // null included.
        if ((null == data) || (null == data.getAsJsonArray()) || (0 == data.getAsJsonArray().size())) {
            return null;
        }

        List<String> retData = new ArrayList<>();
        for (JsonElement elem : data.getAsJsonArray()) {
            retData.add(elem.getAsString());
        }

        return retData;
    }

    /**
     * Formats gid:sid without the Snort3 prefix: 1 and 2000 give "1:2000".
     */
    public static String basicRuleName(int gid, int sid) {
        return String.format("%s:%s", gid, sid);
    }

}
