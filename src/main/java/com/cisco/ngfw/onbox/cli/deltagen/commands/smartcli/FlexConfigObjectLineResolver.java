package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

import com.cisco.ngfw.onbox.backend.cli.flexconfig.FlexConfigLineParser;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexVariable;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * To resolve CLI lines for a FlexConfig Object.
 * Sub-class can modify some behaviors.
 */
public class FlexConfigObjectLineResolver extends LineTemplateResolverBase{

    /**
     * EOL joins lines into one string for a single render pass, and REGX_EOL splits the result
     * back; the two must stay in step.
     */
    private static final String EOL = "\n";

    private static final String REGX_EOL = "\\n";

    FlexConfigLineParser flexConfigLineParser = new FlexConfigLineParser();

    /**
     * Processing sequence:
     * <li> Extract FlexConfig Object's lines from the UI defined lines
     * <li> Fill in variable values to create real CLI lines
     * <li> If there is secret (type Password) variables, then fill in mask values
     *   to create masked CLI lines, and populate the realToMaskedLineMap
     * <li> Create CliLine object for all real CLI lines
     *
     * @param realCliLines Output param, caller passed in an empty list, containing
     *  the resolved real CLI lines. The returned list may be empty.
     *  <li> Return line level (number of leading spaces) for each line
     *
     * @param realToMaskedLineMap Output param, caller passed in an empty map,
     *  secrets (type Password variable) as plain text will be replaced by
     *  masked values.
     *  The map will hold the original to masked mapping of lines.
     *  For lines without secrets, there is no entry in this map.
     *
     * @param flexConfigObject FlexConfig Object to process
     * @param deltaCliRuntime
     * @param isForDeploying true for action CREATE.
     * @throws FlexConfigLineParser.InvalidFlexLineException Error parsing the lines
     */
    public void resolveCliLines(FlexConfigObject flexConfigObject,
            List<CliLine> realCliLines, Map<String, String> realToMaskedLineMap,
            DeltaCliRuntime deltaCliRuntime, boolean isForDeploying)
            throws FlexConfigLineParser.InvalidFlexLineException{

        List<CliLine> thisLines = new ArrayList<>();
        List<String> rawCliLines = flexConfigLineParser.collectLinesForCli(flexConfigObject);
        // Lines are resolved into a scratch list first so the start and end delimiters are added
        // only when something was produced.
        doResolveCliLines(flexConfigObject, thisLines, realToMaskedLineMap, deltaCliRuntime, isForDeploying,
                 rawCliLines, CliLine.CommandType.FLEX_CMD);

        // Wrap the resolved lines with CLI start/end lines identifying this flex config block
        if (thisLines.size() > 0){
            String startLine = LinaCliDelimiterUtils.getFlexCliStartLine(
                    flexConfigObject.getUuid(), flexConfigObject.getName());
            // Delimiter lines are level 0 and carry the object's uuid and name so the block can be
            // located again.
            CliLine cliLineStart = new CliLine(0, startLine, CliLine.CommandType.FLEX_CMD);
            realCliLines.add(cliLineStart);

            realCliLines.addAll(thisLines);

            String endLine = LinaCliDelimiterUtils.getFlexCliEndLine(
                    flexConfigObject.getUuid(), flexConfigObject.getName());
            CliLine cliLineEnd = new CliLine(0, endLine, CliLine.CommandType.FLEX_CMD);
            realCliLines.add(cliLineEnd);
        }
    }

    /**
     * Processing sequence:
     * <li> Extract FlexConfig Object's negate lines from the UI defined lines
     * <li> Fill in variable values to create real CLI lines
     * <li> If there are secret (type Password) variables, then fill in mask values
     *   to create masked CLI lines, and populate the realToMaskedLineMap
     * <li> Create CliLine object for all real CLI lines
     *
     * @param realCliLines Output param, caller passed in an empty list, containing
     *  the resolved real CLI lines. The returned list may be empty.
     *  <li> Return line level (number of leading spaces) for each line
     * @param realToMaskedLineMap Output param, caller passed in an empty map,
     *  secrets (type Password variable) as plain text will be replaced by
     *  masked values.
     *  The map will hold the original to masked mapping of lines.
     *  For lines without secrets, there is no entry in this map.
     *
     * @param flexConfigObject FlexConfig Object to process
     * @param deltaCliRuntime
     * @param isForDeploying true for create action, false for delete action
     * @throws FlexConfigLineParser.InvalidFlexLineException Error parsing the lines
     */
    public void resolveNegateCliLines(FlexConfigObject flexConfigObject, List<CliLine> realCliLines, Map<String, String> realToMaskedLineMap, DeltaCliRuntime deltaCliRuntime, boolean isForDeploying)
            throws FlexConfigLineParser.InvalidFlexLineException{

        List<CliLine> thisLines = new ArrayList<CliLine>();
        List<String> rawNegateLines = flexConfigLineParser.collectLinesForNegateCli(flexConfigObject);
        doResolveCliLines(flexConfigObject, thisLines, realToMaskedLineMap, deltaCliRuntime, isForDeploying,
                rawNegateLines, CliLine.CommandType.FLEX_CMD_NEGATE);

        // Same wrapping as resolveCliLines, but with negate delimiters and FLEX_CMD_NEGATE on
        // every line.
        if (thisLines.size() > 0){
            String startLine = LinaCliDelimiterUtils.getFlexCliNegateStartLine(
                    flexConfigObject.getUuid(), flexConfigObject.getName());
            CliLine cliLineStart = new CliLine(0, startLine, CliLine.CommandType.FLEX_CMD_NEGATE);
            realCliLines.add(cliLineStart);

            realCliLines.addAll(thisLines);

            String endLine = LinaCliDelimiterUtils.getFlexCliNegateEndLine(
                    flexConfigObject.getUuid(), flexConfigObject.getName());
            CliLine cliLineEnd = new CliLine(0, endLine, CliLine.CommandType.FLEX_CMD_NEGATE);
            realCliLines.add(cliLineEnd);
        }
    }

    /**
     * Sub class may override, call super then modify returned output
     *
     * @param flexConfigObject
     * @param realCliLines
     * @param realToMaskedLineMap
     * @param deltaCliRuntime
     * @param isForDeploying
     * @param origLines
     * @param commandType
     */
    protected void doResolveCliLines(FlexConfigObject flexConfigObject,
            List<CliLine> realCliLines, Map<String, String> realToMaskedLineMap,
            DeltaCliRuntime deltaCliRuntime, boolean isForDeploying,
            List<String> origLines, CliLine.CommandType commandType) {
        // Null or empty input adds nothing to either output and skips variable extraction.
        if (origLines == null || origLines.isEmpty())
        {
            return;
        }
        Map<String, Object> variableMap = new HashMap<>();

        List<String> secretVarNames = new ArrayList<>();

        extractVariables(flexConfigObject, variableMap, deltaCliRuntime, isForDeploying, secretVarNames);

        // rendered real CLI lines, translate ${var} into value
        List<String> renderedRealLines = renderLines(origLines, variableMap);

        // A second render is only needed when some variable is a secret; otherwise the map gets no
        // entries.
        if (secretVarNames.size() > 0){
            // Construct mask lines for variables pointing to Secrets
            Secret maskedSecret = newSecretWithMaskValue();
            for (String name : secretVarNames){
                // Every secret variable is replaced by the same masked Secret; non-secret values
                // stay the same, so only lines holding a secret differ between the two renders.
                variableMap.put(name, maskedSecret);
            }

            List<String> renderedMaskedLines = renderLines(origLines, variableMap);

            // Pairs real and masked lines by index, which assumes both renders produce the same
            // number of lines; a value containing a newline would break this.
            populateMaskedLineMap(renderedRealLines, renderedMaskedLines, realToMaskedLineMap);
        }

        // Build the output list
        for (String l : renderedRealLines){
            // The level is taken from the rendered line, so a leading space supplied by a variable
            // value changes the level.
            int level = getLevel(l);
            CliLine cliLine = new CliLine(level, l, commandType);
            realCliLines.add(cliLine);
        }
    }

    /**
     *
     * @param origLines Null lines will be rendered as empty lines
     * @param variableMap
     * @return Rendered lines
     */
    public List<String> renderLines (List<String> origLines, Map<String, Object> variableMap){
        if (origLines == null || origLines.isEmpty())
        {
            return new ArrayList<String>(0);
        }
        // Replace null lines with empty lines before joining
         List<String> cleanLines = new ArrayList<String> (origLines.size());
         for (String line : origLines) {
            // Null lines become empty so the joiner gets no null and the line count is kept.
            cleanLines.add((line != null)? line : "");
         }

        String allLines = Joiner.on(EOL).join(cleanLines);
        // String.split drops trailing empty strings, so blank lines at the end vanish; for example
        // ["a", "", ""] comes back as ["a"]. A value holding a newline adds lines.
        String[] renderedRealLines = renderLine(allLines, variableMap).split(REGX_EOL);
        // The returned list is fixed-size; callers cannot add or remove elements.
        return Arrays.asList(renderedRealLines);
    }

    /**
     * @param line A line that may contain leading spaces
     * @return Number of leading spaces
     */
    private int getLevel(String line) {
        // Get leading spaces
        int level = 0;
        // Only the space character counts; a tab gives level 0. For example "  shutdown" is level
        // 2.
        for (int i=0; i<line.length() && line.charAt(i)==' '; i++){
            level++;
        }
        return level;
    }

    /**
     * For non-secret lines, there is no entry in the realToMaskedLineMap.
     *
     * @param renderedRealLines
     * @param renderedMaskedLines
     * @param realToMaskedLineMap Output param, will contains entries for
     *  mismatched real to masked line
     */
    private void populateMaskedLineMap(List<String> renderedRealLines, List<String> renderedMaskedLines,
            Map<String, String> realToMaskedLineMap) {
        for (int i=0; i<renderedRealLines.size(); i++){
            // Keys and values are trimmed, so lookups must use trimmed real lines.
            String renderedRealLine = renderedRealLines.get(i).trim();
            String renderedMaskedLine = renderedMaskedLines.get(i).trim();
            // Only lines that changed under masking are recorded; identical real lines map to a
            // single entry, last write wins.
            if (!renderedRealLine.equals(renderedMaskedLine)){
                realToMaskedLineMap.put(renderedRealLine, renderedMaskedLine);
            }
        }
    }

    /**
     * Sub class may override, call super, then append/remove.
     *
     * @param flexConfigObject
     * @param outputMap
     * @param deltaCliRuntime
     * @param isForDeploying true for create action, false for delete action
     * @param secretVarNames
     */
    protected void extractVariables(FlexConfigObject flexConfigObject,
            Map<String, Object> outputMap, DeltaCliRuntime deltaCliRuntime,
            boolean isForDeploying, List<String> secretVarNames) {
        // FlexConfig variables
        for (FlexVariable variable : flexConfigObject.getVariables()){
            // The null second argument and the isForDeploying flag are passed straight through;
            // the map gets each variable's value and names of secret variables go into
            // secretVarNames.
            addVariableToMap(variable, null, outputMap,
                    deltaCliRuntime, isForDeploying, secretVarNames);
        }
    }
}
