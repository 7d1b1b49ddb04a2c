/*
 * Validates SmartCLI entities on create and edit by loading the template that matches the entity
 * and reporting properties or lines that differ from it. Only if no such difference is found does
 * it run the line parser's block-level and syntax check. Any ApplicationException raised during
 * these checks becomes a violation instead of propagating. Delete and dependent changes always
 * yield no violations, and notifyDependent reports false.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.cli.smartcli.CLITemplateManager;
import com.cisco.ngfw.onbox.backend.cli.smartcli.SmartCliLineParser;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SmartCLIValidator checks for,
 * <ul>
 * <li>
 *     The modifications in {@link SmartCLI} with respect to its template and prohibits non-allowed changes.
 * </li>
 * <li>Enforce block-levels and sanity of the CLI.
 * </li>
 * </ul>
 */
@Component
public class SmartCLIValidator extends ConfigEntityValidator<SmartCLI> {
    private static Logger logger = LoggerFactory.getLogger(SmartCLIValidator.class);

    /**
     * Location format attached to parser violations, so a failure at line index 3 is reported at
     * "lines[3]".
     */
    private static final String LINES_LOCATION_TMPL = "lines[%d]";

    private CLITemplateManager cliTemplateManager;
    private PropertyDiffValidator propertyDiffValidator;
    private LineValidator lineValidator;
    private SmartCliLineParser linaParser;

    @Autowired
    public SmartCLIValidator(CLITemplateManager cliTemplateManager, PropertyDiffValidator propertyDiffValidator,
                             LineValidator lineValidator, SmartCliLineParser linaParser){
        this.cliTemplateManager = cliTemplateManager;
        this.propertyDiffValidator = propertyDiffValidator;
        this.lineValidator = lineValidator;
        this.linaParser = linaParser;
    }

    /**
     * Shared by create and edit: the template is found through the identifier derived from the
     * entity. The checks then run in a fixed order of property diff, line comparison and parser
     * check.
     */
    private List<MessageData> validateConstraints(ActionType action, SmartCLI entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        try {
            // If the lookup, the diff or the line comparison throws an ApplicationException, the
            // rest is skipped. The exception's messages are appended to whatever was collected
            // before it.
            SmartCLI template = cliTemplateManager.getSmartCLITemplate(cliTemplateManager.getTemplateIdentifier(entity));

            Set<String> changedProperties = propertyDiffValidator.compare(template, entity);
            // A null set means no property differs; any non-null set produces one violation whose
            // first variable is the property names joined by ", ".
            if (changedProperties != null) {
                constraintViolations.add(new MessageData("VAL.invalidTemplateInstance",
                        new String[]{StringUtils.join(changedProperties, ", "), entity.getName()}));
            }
            // Line violations are added even when a property violation already exists, so both
            // kinds can be reported together.
            constraintViolations.addAll(lineValidator.validate(template, entity));

            // Run the brackets and basic syntax checks only if above validations are successful
            if (constraintViolations.isEmpty()) {
                checkLineLevelsAndBasicSyntax(action, entity, context, constraintViolations);
            }

        } catch (ApplicationException ae) {
            constraintViolations.addAll(ae.getAllMessages());
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SmartCLI entity, ValidationContext context) {
        return validateConstraints(action, entity, context);
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SmartCLI entity, ValidationContext context) {
        return validateConstraints(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, SmartCLI entity, ValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDependentChange(SmartCLI entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        return Collections.emptyList();
    }

    public boolean notifyDependent() {
        return false;
    }

    /**
     * Uses the SmartCliLineParser to check the block levels (brackets) and basic syntax of both the CLI lines and
     * the negate lines. A failure is added to the passed in messages with the offending line as location.
     */
    private void checkLineLevelsAndBasicSyntax(ActionType action, SmartCLI entity, ValidationContext context,
                                               List<MessageData> messages) {
        try {
            // The parse results are discarded; these calls serve only to raise
            // InvalidSmartLineException. The CLI lines are parsed before the negate lines, so an
            // error in the CLI lines means the negate lines are never checked.
            linaParser.collectEnabledBlocksForCli(entity);
            linaParser.collectEnabledBlocksForNegateCli(entity);

        } catch (SmartCliLineParser.InvalidSmartLineException e) {
            logger.error("Got level/syntax error at line " + e.getLineIndex() + ", isNegate=" + e.isNegateLine(), e);

            // The exception message becomes the only expression variable, and the entity is passed
            // along with the line location.
            MessageData violationData = new MessageData(
                    "VAL.invalidSmartCliLineSyntax", String.format(LINES_LOCATION_TMPL, e.getLineIndex()), entity,
                    new String[]{e.getMessage()});

            // A failure in a negate line replaces the default code with the negate-specific one
            // while keeping the same location format.
            if (e.isNegateLine()) {
                violationData = new MessageData(
                        "VAL.invalidSmartCliNegateLineSyntax", String.format(LINES_LOCATION_TMPL, e.getLineIndex()),
                        entity, new String[]{e.getMessage()});
            }

            // At most one parser violation is added per call, because the first exception ends
            // both parses.
            messages.add(violationData);
        }
    }
}
