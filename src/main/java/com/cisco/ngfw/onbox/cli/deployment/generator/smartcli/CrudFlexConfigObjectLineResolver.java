/*
 * Turns a flex config object's free-form CLI text into CliCommand lists for deploying or negating
 * it. Both public resolvers collect raw lines with FlexConfigLineParser and pass them to
 * doResolveCliLines. That method fills the object's variables into a map and renders the joined
 * lines as one Mustache template through the base class. It then splits the result back into lines
 * and builds one sub-command per line, using the line's indent as its mode level and marking any
 * embedded encrypted secret. A non-empty result is framed by start and end delimiter commands
 * keyed by the object's uuid and name.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.backend.cli.flexconfig.FlexConfigLineParser;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexVariable;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CrudFlexConfigObjectLineResolver extends LineTemplateResolverBase {

    /**
     * EOL joins the lines before rendering; REGX_EOL is the same newline written as a regex for
     * String.split.
     */
    private static final String EOL = "\n";
    private static final String REGX_EOL = "\\n";

    /**
     * Supplies the raw deploy lines and negate lines that both resolvers render.
     */
    FlexConfigLineParser flexConfigLineParser = new FlexConfigLineParser();

    /**
     * Resolves a list of CLI lines for the given flex config object.
     * Performs the following actions in order.
     *
     *   1. Extracts the lines from the flexconfig object's free-form CLI text.
     *   2. Extracts all the variables of the flex object.
     *   3. Converts each rendered line of text into a CLI command and returns them,
     *      wrapped between start and end delimiter commands.
     *
     * @param flexConfigObject
     *  the flex config object for which the CLIs are to be generated
     * @param context
     *  delta generation context
     * @param needsDeployedEntity
     *  whether or not deployed entity is needed for the calling context
     *
     * @return
     *  a list of command objects, each of which represents a 'command' embedded in
     *  the 'freeform text' associated with the flexConfig object. Returns empty
     *  list if there is nothing to deploy.
     *
     * @throws InvalidFlexLineException
     *  Exception thrown when the lines of the object cannot be parsed
     */
    public List<CliCommand> resolveCliLines(FlexConfigObject flexConfigObject, DeltaGenContext context, boolean needsDeployedEntity)
                    throws FlexConfigLineParser.InvalidFlexLineException, FlexConfigVariableExtractionException {
        List<CliCommand> realCliCommands = new ArrayList<>();
        String ownerUuid = flexConfigObject.getUuid();
        String objectName = flexConfigObject.getName();
        List<String> rawCliLines = flexConfigLineParser.collectLinesForCli(flexConfigObject);
        List<CliCommand> resolvedCommands = doResolveCliLines(flexConfigObject, rawCliLines, CommandType.FLEX_CMD, context, needsDeployedEntity);

        // Delimiters are added only around real output, so an object whose lines resolve to
        // nothing yields an empty list rather than a bare start/end pair.
        if (resolvedCommands.size() > 0) {
            String startLine = LinaCliDelimiterUtils.getFlexCliStartLine(ownerUuid, objectName);
            CliCommand cliCommandStart = CliCommand.newCommand(ownerUuid, CommandType.FLEX_CMD, startLine);
            realCliCommands.add(cliCommandStart);
            realCliCommands.addAll(resolvedCommands);

            String endLine = LinaCliDelimiterUtils.getFlexCliEndLine(ownerUuid, objectName);
            CliCommand cliCommandEnd = CliCommand.newCommand(ownerUuid, CommandType.FLEX_CMD, endLine);
            realCliCommands.add(cliCommandEnd);
        }

        return realCliCommands;
    }

    /**
     * Counterpart of resolveCliLines for removal: it takes the object's negate lines, tags every
     * command FLEX_CMD_NEGATE and frames them with the negate delimiters. It returns an empty list
     * when doResolveCliLines returns none.
     */
    public List<CliCommand> resolveNegateCliLines(FlexConfigObject flexConfigObject, DeltaGenContext context, boolean needsDeployedEntity)
            throws FlexConfigLineParser.InvalidFlexLineException, FlexConfigVariableExtractionException {
        String ownerUuid = flexConfigObject.getUuid();
        String objectName = flexConfigObject.getName();
        List<String> rawNegateLines = flexConfigLineParser.collectLinesForNegateCli(flexConfigObject);
        List<CliCommand> resolvedNegateCommands = doResolveCliLines(flexConfigObject, rawNegateLines, CommandType.FLEX_CMD_NEGATE, context, needsDeployedEntity);

        List<CliCommand> realCliCommands = new ArrayList<>();
        if (resolvedNegateCommands.size() > 0) {
            String startLine = LinaCliDelimiterUtils.getFlexCliNegateStartLine(ownerUuid, objectName);
            CliCommand cliCommandStart = CliCommand.newCommand(ownerUuid, CommandType.FLEX_CMD_NEGATE, startLine);
            realCliCommands.add(cliCommandStart);
            realCliCommands.addAll(resolvedNegateCommands);

            String endLine = LinaCliDelimiterUtils.getFlexCliNegateEndLine(ownerUuid, objectName);
            CliCommand cliCommandEnd = CliCommand.newCommand(ownerUuid, CommandType.FLEX_CMD_NEGATE, endLine);
            realCliCommands.add(cliCommandEnd);
        }
        return realCliCommands;
    }

    /**
     * Shared by both resolvers. commandType decides whether the lines become deploy or negate
     * commands, and needsDeployedEntity is passed on to variable extraction so that entity
     * variables can be replaced by their deployed originals.
     */
    protected List<CliCommand> doResolveCliLines(FlexConfigObject flexConfigObject, List<String> origLines, CommandType commandType, DeltaGenContext context, boolean needsDeployedEntity)
            throws FlexConfigVariableExtractionException {
        // Skips variable extraction entirely when there is nothing to render.
        if (origLines == null || origLines.isEmpty()) return Collections.emptyList();

        Map<String, Object> variableMap = new HashMap<>();
        Set<String> encryptedValues = new HashSet<>();
        extractVariables(flexConfigObject, variableMap, context, needsDeployedEntity);
        // Collects the encrypted string of every Secret value after extraction, so the matching
        // below uses the same values that feed the template.
        variableMap.values().forEach(value -> {
            if (value instanceof Secret) {
                encryptedValues.add(((Secret) value).getPassword().getEncryptedString());
            }
        });
        List<String> renderedRealLines = renderLines(origLines, variableMap);
        List<CliCommand> realCliCommands = new ArrayList<>();
        // Placeholder parent with empty text; each rendered line is built as its sub-command so
        // that it carries the object's uuid and command type.
        CliCommand tmpHeader = CliCommand.newCommand(flexConfigObject.getUuid(), commandType, "");

        for (String l : renderedRealLines) {
            // Only leading spaces count toward the level; for example, a line starting with two
            // spaces gets level 2.
            int level = getLevel(l);
            CliCommand.Builder cliCommand = CliCommand.Builder.newSubCommand(tmpHeader).modeLevel(level).command(l);
            // A line may contain several secrets, and each encrypted value found in it as a
            // substring is marked separately.
            encryptedValues.forEach(encryptedVal -> {
               if (l.contains(encryptedVal)) {
                   cliCommand.markSecret(encryptedVal);
               }
            });
            realCliCommands.add(cliCommand.build());
        }
        return realCliCommands;
    }

    /**
     * Null entries become empty lines so the join keeps every line's position; a null or empty
     * input gives a new empty list.
     */
    public List<String> renderLines(List<String> origLines, Map<String, Object> variableMap) {
        if (origLines == null || origLines.isEmpty()) return new ArrayList<>(0);
        List<String> cleanLines = new ArrayList<>(origLines.size());

        for (String line: origLines) {
            cleanLines.add(line == null? "" : line);
        }
        // Join the lines into a single template so Mustache tags may span multiple lines,
        // then split the rendered result back into lines.
        String allLines = Joiner.on(EOL).join(cleanLines);
        // String.split drops trailing empty strings, so blank lines at the end vanish: ["a", "",
        // ""] joins to "a\n\n" and comes back as ["a"]. Blank lines in the middle are kept, and an
        // entirely empty render gives a single empty line.
        String[] renderedRealLines = renderLine(allLines, variableMap).split(REGX_EOL);
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove lines.
        return Arrays.asList(renderedRealLines);
    }

    // Returns the number of leading spaces.
    private int getLevel(String line) {
        // A leading tab is not stripped, so a tab-indented line gets level 0.
        return line.length() - StringUtils.stripStart(line, " ").length();
    }

    /**
     * Fills outputMap from the object's variables, passing no default value. It then replaces each
     * ConfigEntity value with a copy rebuilt through Jackson, so templates see only what the
     * entity exposes as JSON properties.
     */
    protected void extractVariables(FlexConfigObject flexConfigObject, Map<String, Object> outputMap, DeltaGenContext context, boolean needsDeployedEntity) throws
            FlexConfigVariableExtractionException {
        for (FlexVariable variable : flexConfigObject.getVariables()) {
            addVariableToMap(variable, null, outputMap, context, needsDeployedEntity);
        }

        for (Map.Entry<String, Object> entry : outputMap.entrySet()) {
            if (entry.getValue() instanceof ConfigEntity) {
                ObjectMapper mapper;
                ConfigEntity exposedConfigEntity;
                try {
                    mapper = new ObjectMapper();
                    // The value is written out and read back into its own runtime class; a failure
                    // in either step surfaces as an IOException.
                    String configEntityString = mapper.writeValueAsString(entry.getValue());
                    exposedConfigEntity = (ConfigEntity) mapper.readValue(configEntityString, entry.getValue().getClass());
                } catch (IOException e) {
                    // Wrapped so that callers learn which variable and which object failed.
                    throw new FlexConfigVariableExtractionException(
                            String.format("Variable '%s' in FlexConfigObject '%s' is unable to be extracted", entry.getKey(), flexConfigObject.getName()), entry.getKey(), flexConfigObject.getName());
                }
                // setValue on an existing entry is not a structural change, so updating the map
                // during this iteration is allowed.
                entry.setValue((Object) exposedConfigEntity);
            }
        }
    }

    /**
     * Checked exception that carries the variable name and the object name;
     * FlexConfigObjectCliGeneratorHelper logs it and rethrows it as IllegalStateException.
     */
    public static class FlexConfigVariableExtractionException extends Exception {

        private String variableName;
        private String flexConfigObjectName;

        public FlexConfigVariableExtractionException(String msg, String variableName, String flexConfigObjectName) {
            super(msg);
            this.variableName = variableName;
            this.flexConfigObjectName = flexConfigObjectName;
        }

        public String getVariableName() {
            return this.variableName;
        }

        public String getFlexConfigObjectName() {
            return this.flexConfigObjectName;
        }
    }

}
