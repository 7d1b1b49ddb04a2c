/*
 * Validates flex config objects, which hold template lines, negate lines and named variables, on
 * create, update, import and dependent changes. validateConstraints checks variables and each line
 * for nulls, HTML, non-printable text, unsupported template tags, index references, empty names,
 * undeclared variables and unbalanced sections. validateSyntax then runs the line parser. The
 * blacklist check renders the templates with variable values and reports blacklisted commands,
 * mapping each back to a template line index where it can. Each step appends to one shared message
 * list, so a single call reports every problem found; import skips the blacklist check, and a
 * dependent change runs only that check.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.cli.flexconfig.FlexConfigLineParser;
import com.cisco.ngfw.onbox.backend.cli.flexconfig.ParserUtil;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.cli.deployment.generator.smartcli.CrudFlexConfigObjectLineResolver;
import com.cisco.ngfw.onbox.cli.deployment.generator.smartcli.LineTemplateResolverBase;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexVariable;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.cli.blacklist.FDMBlacklistCli;
import com.cisco.ngfw.onbox.utils.cli.blacklist.FDMBlacklistCliException;
import com.cisco.ngfw.onbox.utils.cli.blacklist.FDMBlacklistCliParserUtil;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.github.mustachejava.MustacheException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FlexConfigObjectValidator extends ConfigEntityValidator<FlexConfigObject> {

    /**
     * Injected; supplies the duplicate-name check used by validateCommonRules.
     */
    @Autowired
    protected CommonRules commonRules;
    /**
     * Injected; checks each variable on its own and returns one message or null.
     */
    @Autowired
    protected FlexVariableValidator flexVariableValidator;
    private static Logger logger = LoggerFactory.getLogger(FlexConfigObjectValidator.class);

    /**
     * Location templates give each message a path such as "variables[2]" or "negateLines[0]"; the
     * UNKNOWN forms name the whole list when no index can be given.
     */
    private static final String VARIABLES_LOCATION_TMPL = "variables[%d]";
    private static final String LINES_LOCATION_TMPL = "lines[%d]";
    private static final String LINES_LOCATION_UNKNOWN = "lines";
    private static final String NEGATE_LINES_LOCATION_TMPL = "negateLines[%d]";
    /**
     * Regular expression for a literal dot, used to split dotted variable references.
     */
    private static final String REGEX_DOT = "\\.";
    private static final String NEGATE_LINES_LOCATION_UNKNOWN = "negateLines";

    /**
     * One parser instance is held by this component and reused for every validation call.
     */
    private FlexConfigLineParser lineParser = new FlexConfigLineParser();

    /**
     * Validates the variables and lines for errors. If a line is null or contains HTML, further processing of the
     * same line stops, and the processing continues to next line until all the lines are processed.
     *
     * @param entity the entity to validate
     *
     * @return the MessageData objects containing the constraint violation
     */
    private List<MessageData> validateConstraints(FlexConfigObject entity) {
        List<MessageData> constraintViolations = new ArrayList<>();

        // Verify variables
        Map<String, FlexVariable> variableMap = new HashMap<>();
        // Copied into a list so each variable can be reported by its index, e.g. "variables[2]".
        // A null variables list is treated as empty.
        List<FlexVariable> variableList =
            entity.getVariables() == null ? new ArrayList<>() : new ArrayList<>(entity.getVariables());
        for (int i = 0; i < variableList.size(); i++) {
            FlexVariable flexVariable = variableList.get(i);
            // A per-variable error is tagged with that variable's index, and the duplicate check
            // below still runs for the same variable.
            MessageData messageData = flexVariableValidator.validate(flexVariable);
            if (messageData != null) {
                messageData.setLocation(String.format(VARIABLES_LOCATION_TMPL, i));
                constraintViolations.add(messageData);
            }

            // The first variable with a given name is kept in the map, and every later one with
            // that name adds a duplicate violation; for names a, b, a the violation is at
            // variables[2].
            if (variableMap.containsKey(flexVariable.getName())) {
                constraintViolations.add(
                        new MessageData(
                                "VAL.invalidFlexCliDuplicateVariable", String.format(VARIABLES_LOCATION_TMPL, i)
                                ,flexVariable ,  new String[]{flexVariable.getName()}));
            } else {
                variableMap.put(flexVariable.getName(), flexVariable);
            }
        }

        if (entity.getLines() != null) {
            // Null lines are reported by the loop below instead; here an empty list, or lines that
            // are all blank such as "" and "  ", count as an empty template, with null elements
            // joined as empty text.
            if (entity.getLines().isEmpty() || StringUtils.join(entity.getLines(), "").trim().length() == 0) {
                constraintViolations.add(new MessageData("VAL.invalidFlexCliTemplateEmpty"));
            }
        }

        // Index 0 holds the lines and index 1 the negate lines, which picks the location prefix;
        // each list gets its own section stack, so sections cannot span the two.
        List<String>[] listLinesArr = new List[] {entity.getLines(), entity.getNegateLines()};
        for (int arrayIndex = 0; arrayIndex < listLinesArr.length; arrayIndex++) {
            List<String> lines = listLinesArr[arrayIndex];
            // A null negate-lines list is a violation just as a null lines list is.
            if (lines == null) {
                constraintViolations.add(new MessageData("VAL.invalidFlexCliTemplateNull"));
                // No further processing required
                continue;
            }

            boolean isNegateLine = (arrayIndex != 0);

            Stack<String> sectionStack = new Stack<>();
            for (int i = 0; i < lines.size(); i++) {
                // Each location uses the index within its own list, e.g. the third negate line is
                // "negateLines[2]".
                String location = String.format(isNegateLine ? NEGATE_LINES_LOCATION_TMPL : LINES_LOCATION_TMPL, i);

                String line = lines.get(i);

                if (line == null) {
                    MessageData messageData = new MessageData("VAL.invalidFlexCliLineNull");
                    messageData.setLocation(location);
                    constraintViolations.add(messageData);
                    // No further processing required
                    continue;
                }

                // With an empty whitelist any HTML tag makes the line invalid; such a line is
                // reported and skipped, so none of the later checks run on it.
                if (!Jsoup.isValid(line, Whitelist.none())) {
                    MessageData messageData = new MessageData("VAL.shouldNotContainHTML");
                    messageData.setLocation(location);
                    constraintViolations.add(messageData);

                    // No further processing required
                    continue;
                }

                // Blank lines carry no content and are skipped without a message.
                if (StringUtils.isBlank(line)) {
                    // Nothing to process here
                    continue;
                }

                // Text outside printable ASCII, such as a tab or an accented letter, is reported,
                // but the line's references are still checked.
                if (!StringUtils.isAsciiPrintable(line)) {
                    MessageData messageData = new MessageData("VAL.invalidFlexCliUnsupportedAsciiText");
                    messageData.setLocation(location);
                    constraintViolations.add(messageData);
                    // There might be some references set, so continue
                }

                // Mustache comment, delimiter-change, partial and unescaped tags are rejected, and
                // each sequence present in the line adds its own violation.
                List<String> unsupportedCharSeq = Arrays.asList(new String[] { "{{!",
                    "{{=",
                    "{{>",
                    "{{&"
                });

                for (String unsupportedSequence : unsupportedCharSeq) {
                    if (line.contains(unsupportedSequence)) {
                        logger.error("unsupported char sequence " + unsupportedSequence + " found in the line " + line);
                        MessageData msgData =
                            new MessageData("VAL.invalidFlexCliTemplateUnsupportedChar", new String[] { unsupportedSequence });
                        msgData.setLocation(location);
                        constraintViolations.add(msgData);
                    }
                }

                List<String> groups = ParserUtil.getGroups(line);   // Get variable references in this line.
                for (String matchGroup : groups) {
                    // Section ends are popped before the name checks and section begins are pushed
                    // after them. At top level this means a section's opening tag is checked
                    // against the declared variables, and a closing tag that empties the stack is
                    // checked too; an end with no open section is reported.
                    if (ParserUtil.isSectionEnd(matchGroup)) {
                        if (sectionStack.isEmpty()) {
                            MessageData messageData = new MessageData("VAL.invalidFlexCliIncorrectSectionUsage");
                            messageData.setLocation(location);
                            constraintViolations.add(messageData);
                        } else {
                            sectionStack.pop();
                        }
                    }

                    // Strip all special characters and trim the beginning and trailing white space
                    String matchedText = matchGroup.replaceAll("[^\\w.+-]*", "").trim();
                    // matchedText keeps only word characters, dots, plus and minus, so text such
                    // as "# list.item " becomes "list.item".
                    if (matchedText.length() > 0) {
                        // A dot followed by digits marks an index reference: "list.0.name" splits
                        // into "list" and ".name", two parts, and is reported, while "list.name"
                        // stays one part.
                        if (matchedText.split(REGEX_DOT + "\\d+", -1).length > 1) {
                            MessageData messageData = new MessageData("VAL.invalidFlexCliTemplateIndexRef");
                            messageData.setLocation(location);
                            constraintViolations.add(messageData);
                        }

                        // Split on "."
                        String[] variableNames = matchedText.split(REGEX_DOT, -1);

                        // Fail, if any of the variableNames is empty or blank
                        for (String variableName : variableNames) {
                            // Splitting with limit -1 keeps trailing empties, so "a." or "a..b"
                            // yield an empty name; the break reports at most one such violation
                            // per reference.
                            if (StringUtils.isBlank(variableName)) {
                                logger.error("Variable name is empty/blank.");
                                MessageData messageData =
                                    new MessageData("VAL.emptyFlexVariableName", new String[] { matchGroup });
                                messageData.setLocation(location);
                                constraintViolations.add(messageData);
                                break;
                            }
                        }

                        // Verify the existence of first variable
                        if (StringUtils.isNotBlank(variableNames[0]) && !variableMap.containsKey(variableNames[0])
                            && sectionStack.isEmpty()) {
                            MessageData messageData =
                                new MessageData("VAL.invalidFlexCliMissingVariable", new String[] { variableNames[0] });
                            messageData.setLocation(location);
                            constraintViolations.add(messageData);
                        }
                    }
                    // Pushed after the checks above, so the opening tag is not treated as inside
                    // its own section.
                    if (ParserUtil.isSectionBegin(matchGroup)) {
                        sectionStack.push(matchGroup);
                    }
                }
            }

            // Sections still open at the end of a list add one violation located at the whole list
            // rather than at a line index.
            if (!sectionStack.isEmpty()) {
                MessageData violation = new MessageData("VAL.invalidFlexCliIncorrectSectionUsage");
                violation.setLocation(isNegateLine ? NEGATE_LINES_LOCATION_UNKNOWN : LINES_LOCATION_UNKNOWN);
                constraintViolations.add(violation);
            }
        }

        return constraintViolations;
    }

    /**
     * Adds a violation to the messages if the entity's name is not unique
     */
    private void validateCommonRules(FlexConfigObject entity, ValidationContext context,
                                       List<MessageData> messages, String entityUuid) {
        // Create passes a null uuid, while update and import pass the entity's own uuid to the
        // duplicate-name check.
        messages.addAll(commonRules.checkForDuplicateName(FlexConfigObject.class, entity.getName(), entityUuid, context));
    }

    /**
     * Runs constraints, duplicate name, syntax and blacklisted-command checks in that order, all
     * appending to the list that validateConstraints returned.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, FlexConfigObject entity, ValidationContext context) {

        // Validate constraints
        List<MessageData> messages = validateConstraints(entity);

        validateCommonRules(entity, context, messages, null);

        validateSyntax(action, entity, context, messages);

        validateBlacklistedClis(entity, context, messages);

        return messages;
    }

    /**
     * Same checks as create, except that the entity's uuid is passed to the duplicate-name check.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, FlexConfigObject entity, ValidationContext context) {

        // Validate constraints
        List<MessageData> messages = validateConstraints(entity);

        validateCommonRules(entity, context, messages, entity.getUuid());

        validateSyntax(action, entity, context, messages);

        validateBlacklistedClis(entity, context, messages);

        return messages;
    }

    /**
     * Import runs the constraint, duplicate-name and syntax checks but not the blacklisted-command
     * check.
     */
    @Override
    protected List<MessageData> validateImport(ActionType action, FlexConfigObject entity, ValidationContext context) {

        List<MessageData> messages = validateConstraints(entity);

        validateCommonRules(entity, context, messages, entity.getUuid());

        validateSyntax(action, entity, context, messages);

        return messages;
    }

    @Override
    protected List<MessageData> validateDependentChange(FlexConfigObject entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {

        // Without a target there is nothing to validate
        if (null == target) {
            // Collections.emptyList is immutable, so callers cannot add to this result.
            return Collections.emptyList();
        }

        List<MessageData> messages = new ArrayList<>();

        // The blacklist check runs when there are no repository parameters or when the request
        // came from the REST client or configuration import/export; any other source gets an empty
        // list.
        RepositoryParam param = (RepositoryParam)context.getParam();
        if (null == param || param.isFromEitherOf(new RepositoryParam.RequestSourceType[] {
            RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT })) {
            validateBlacklistedClis(entity, context, messages);
        }
        return messages;
    }

    /**
     * Check for correctness of lines, negatelines using the {@link FlexConfigLineParser}
     */
    private void validateSyntax(ActionType action, FlexConfigObject entity, ValidationContext context,
                                List<MessageData> messages) {
        try {
            lineParser.parseLines(entity);
        } catch (FlexConfigLineParser.InvalidFlexLineException e) {
            logger.error("Got level/syntax error at line " + e.getLineIndex(), e);
            // Each parse call can report at most one error because it throws; the index from the
            // exception becomes the location.
            MessageData violationData =
                new MessageData("VAL.invalidFlexCliLineSyntax", String.format(LINES_LOCATION_TMPL, e.getLineIndex()),
                    entity, new String[] { e.getMessage() });
            messages.add(violationData);
            // Not stopping here, as there might be validation errors in negatelines as well
        }

        try {
            // The negate lines get their own message key and location prefix.
            lineParser.parseNegateLines(entity);
        } catch (FlexConfigLineParser.InvalidFlexLineException e) {
            logger.error("Got level/syntax error at negate-line " + e.getLineIndex(), e);

            MessageData violationData =
                new MessageData("VAL.invalidFlexCliNegateLineSyntax", String.format(NEGATE_LINES_LOCATION_TMPL, e.getLineIndex()), entity,
                    new String[] { e.getMessage() });
            messages.add(violationData);
        }
    }

    /**
     * Validates the resolved lines to check if any blacklisted CLIs are used
     *
     * @param entityLines   lines from {@link FlexConfigObject} entity
     * @param negateLines   indicates whether the {@link FlexConfigObject}'s lines or negatelines need to be validated
     * @param resolvedLines lines with values of variables resolved in it
     * @param messages      the validation messages
     */
    private void validateBlacklistedClis(List<String> entityLines, boolean negateLines, List<String> resolvedLines,
                                         List<MessageData> messages) {
        // A null list, which is what resolveLines leaves after a rendering failure, skips the
        // check.
        if (null == resolvedLines || resolvedLines.isEmpty()) {
            // NO point if lines are empty
            return;
        }

        // The parser sees the rendered text with variable values filled in, and signals
        // blacklisted commands by throwing an exception that lists them.
        try {
            // Validate blacklist clis in resolved lines
            FDMBlacklistCliParserUtil.parse(resolvedLines);
        } catch (FDMBlacklistCliException fbce) {
            // prevLocation is shared by all blacklisted commands in the exception, so each match
            // is searched only after the previous one. For template lines "a", "x", "b", "x" and
            // two hits "x", the first maps to lines[1] and the second to lines[3].
            int prevLocation = 0;

            // Unable to identify the location for blacklisted cli entity
            List<String> unidentifiedLines = new ArrayList<>();
            for (FDMBlacklistCli fdmBlacklistCli : fbce.getBlackListCli()) {
                // Identify the location of first occurance of the line from the top
                String[] blacklistedLines = fdmBlacklistCli.getCliLine().split("\n");
                for (String blacklistedLine : blacklistedLines) {
                    // Identify the next occurance of the blacklisted line from the previously identified location
                    boolean locationIdentified = false;
                    for (int i = prevLocation; i < entityLines.size(); i++) {
                        if (entityLines.get(i).equalsIgnoreCase(blacklistedLine)) {
                            locationIdentified = true;
                            prevLocation = i + 1;
                            logger.error("Identified blacklisted cli usage (known location): " + blacklistedLine);
                            messages.add(new MessageData("VAL.invalidFlexCliLineBlacklist", String.format(
                                negateLines ? NEGATE_LINES_LOCATION_TMPL : LINES_LOCATION_TMPL, i), entityLines,
                                new String[] { entityLines.get(i) }));
                            break;
                        }
                    }

                    // A piece with no literal match, for example one produced by a variable's
                    // value, cannot be tied to a template line.
                    if (!locationIdentified) {
                        // This line needs to have this blacklisted cli in a derived variable
                        unidentifiedLines.add(blacklistedLine);
                    }
                }
            }

            // All unlocated pieces are reported together in one message against the whole list,
            // joined with commas.
            if (!unidentifiedLines.isEmpty()) {
                // Unable to identify the location of blacklisted lines precisely
                logger.error("Identified blacklisted cli usage (unknown location):" + unidentifiedLines);
                messages.add(new MessageData("VAL.invalidFlexCliLineBlacklist",
                    negateLines ? NEGATE_LINES_LOCATION_UNKNOWN : LINES_LOCATION_UNKNOWN, entityLines,
                    new String[] { StringUtils.join(unidentifiedLines, ", ") }));
            }
        }
    }

    /**
     * Validates the entity for blacklisted clis
     */
    public void validateBlacklistedClis(FlexConfigObject entity, ValidationContext context, List<MessageData> messages) {
        // resolve the cli
        ResolvedBlock resolvedBlock = resolveLines(entity, context, messages);

        // Lines and negate lines are checked separately from one rendering, so a template error in
        // one list still lets the other be checked.
        validateBlacklistedClis(entity.getLines(), false, resolvedBlock.resolvedCliLines, messages);

        validateBlacklistedClis(entity.getNegateLines(), true, resolvedBlock.resolvedNegateLines, messages);
    }

    /**
     * Builds the variable values once, then renders lines and negate lines with a new resolver; a
     * Mustache failure on either adds a template violation and leaves that field of the result
     * null.
     */
    private ResolvedBlock resolveLines(FlexConfigObject flexConfigObject, ValidationContext context, List<MessageData> messages) {
        Map<String, Object> variableMap = new HashMap<>();
        extractVariables(flexConfigObject, variableMap, context);

        ResolvedBlock resolvedBlock = new ResolvedBlock();

        CrudFlexConfigObjectLineResolver flexConfigObjectLineResolver = new CrudFlexConfigObjectLineResolver();

        try {
            resolvedBlock.resolvedCliLines =
                flexConfigObjectLineResolver.renderLines(flexConfigObject.getLines(), variableMap);
        } catch (MustacheException me) {
            logger.error("Failed to resolve the lines", me);
            messages.add(new MessageData("VAL.invalidFlexCliTemplate", LINES_LOCATION_UNKNOWN, flexConfigObject.getLines(), new String[]{me.getMessage()}));
        }

        try {
            resolvedBlock.resolvedNegateLines =
                flexConfigObjectLineResolver.renderLines(flexConfigObject.getNegateLines(), variableMap);
        } catch (MustacheException me) {
            logger.error("Failed to resolve the negate lines", me);
            messages.add(new MessageData("VAL.invalidFlexCliTemplate", NEGATE_LINES_LOCATION_UNKNOWN, flexConfigObject.getNegateLines(), new String[]{me.getMessage()}));
        }

        return resolvedBlock;
    }

    /**
     * Fills outputMap with values keyed by variable name; with no variables the map stays empty.
     */
    private void extractVariables(FlexConfigObject flexConfigObject, Map<String, Object> outputMap,
                                  ValidationContext context) {
        if (flexConfigObject.getVariables() == null || flexConfigObject.getVariables().isEmpty()) {
            return;
        }

        for (FlexVariable variable : flexConfigObject.getVariables()) {
            // Primitive types store the raw value string, except BOOLEAN, which
            // Boolean.parseBoolean makes true only for "true" in any letter case; a type in
            // neither the primitive nor the entity set is left out of the map.
            if (LineTemplateResolverBase.primitives.contains(variable.getVariableType())) {
                if (variable.getVariableType().equals(VariableType.BOOLEAN)) {
                    outputMap.put(variable.getName(), Boolean.parseBoolean(variable.getValue()));
                } else {
                    outputMap.put(variable.getName(), variable.getValue());
                }
            } else if (LineTemplateResolverBase.entities.contains(variable.getVariableType())) {
                // Entity types are looked up by reference through the inherited
                // resolveReferencedEntity; a reference that resolves to null is only logged, and
                // the variable stays out of the map.
                ConfigEntity entityRef =
                    resolveReferencedEntity(ConfigEntity.class, variable.getEntityValue(), context);
                if (entityRef != null) {
                    // A Secret is replaced by a new Secret whose password holds the decrypted
                    // text, so rendering sees the plain value while the looked-up Secret object is
                    // left unchanged.
                    if (entityRef instanceof Secret) {
                        Secret secretFromDb = (Secret)entityRef;
                        String decryptedVal =
                            EncryptionUtil.decrypt(secretFromDb.getPassword().getEncryptedString());
                        Secret newSecret = new Secret();
                        EncryptedString encryptedStr = new EncryptedString();
                        encryptedStr.setEncryptedString(decryptedVal);
                        newSecret.setName(secretFromDb.getName());
                        newSecret.setPassword(encryptedStr);
                        outputMap.put(variable.getName(), newSecret);
                    } else {
                        outputMap.put(variable.getName(), entityRef);
                    }
                } else {
                    logger.info("Entity value is null for variable " + variable.getName());
                }
            }
        }
    }

    /**
     * Holds the rendered lines and negate lines; a field stays null when its rendering failed.
     */
    private static final class ResolvedBlock {

        private List<String> resolvedCliLines;

        private List<String> resolvedNegateLines;
    }
}
