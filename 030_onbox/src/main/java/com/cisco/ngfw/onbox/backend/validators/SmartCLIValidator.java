/*
 * Validates create and update requests for a SmartCLI entity in stages. It loads the template the
 * entity was built from via CLITemplateManager, reports properties that differ from it through
 * PropertyDiffValidator, and adds LineValidator's line findings. Only if those stages found
 * nothing does it run the line parser to catch level and syntax errors. Deletes and dependent
 * changes produce no violations. Every result is a list of MessageData, and an empty list means
 * the entity passed.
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

@Component
public class SmartCLIValidator extends ConfigEntityValidator<SmartCLI> {
    
    private static Logger logger = LoggerFactory.getLogger(SmartCLIValidator.class);
    /**
     * Location path for a failing line, so a parser error at index 3 becomes "lines[3]".
     */
    private static final String LINES_LOCATION_TMPL = "lines[%d]";
    private CLITemplateManager cliTemplateManager;
    private PropertyDiffValidator propertyDiffValidator;
    private LineValidator lineValidator;
    private SmartCliLineParser linaParser;

    @Autowired
    public SmartCLIValidator(final CLITemplateManager cliTemplateManager, final PropertyDiffValidator propertyDiffValidator, 
            final LineValidator lineValidator, final SmartCliLineParser linaParser) {
        this.cliTemplateManager = cliTemplateManager;
        this.propertyDiffValidator = propertyDiffValidator;
        this.lineValidator = lineValidator;
        this.linaParser = linaParser;
    }

    /**
     * Collects violations rather than throwing: an ApplicationException raised by template lookup
     * or the checks is turned into its messages, and anything gathered before it is kept.
     */
    private List<MessageData> validateConstraints(final ActionType action, final SmartCLI entity, final ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        try {
            SmartCLI template = this.cliTemplateManager.getSmartCLITemplate(this.cliTemplateManager.getTemplateIdentifier(entity));
            Set<String> changedProperties = this.propertyDiffValidator.compare(template, entity);
            // Only a null result counts as matching the template; any returned set yields one
            // invalidTemplateInstance message naming the properties joined by ", " plus the entity
            // name.
            if (changedProperties != null) {
                constraintViolations.add(new MessageData("VAL.invalidTemplateInstance", new String[]{StringUtils.join(changedProperties, ", "), entity.getName()}));
            }
            constraintViolations.addAll(this.lineValidator.validate(template, entity));
            // The parser runs only on entities that already agree with their template, so a
            // template mismatch is reported without also surfacing syntax errors from the same
            // lines.
            if(constraintViolations.isEmpty()) {
                checkLineLevelsAndBasicSyntax(action, entity, context, constraintViolations);
            }
        } catch (final ApplicationException ae) {
            constraintViolations.addAll(ae.getAllMessages());
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(final ActionType action, final SmartCLI entity, final ValidationContext context) {
        return validateConstraints(action, entity, context);

    }

    @Override
    protected List<MessageData> validateUpdate(final ActionType action, final SmartCLI entity, final ValidationContext context) {
        return validateConstraints(action, entity, context);
    }

    @Override
    protected List<MessageData> validateDelete(final ActionType action, final SmartCLI entity, final ValidationContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<MessageData> validateDependentChange(SmartCLI entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        return Collections.emptyList();
    }

    protected boolean notifyDependent() {
        return false;
    }

    /**
     * Adds at most one message: regular lines are parsed before negate lines, so an error in the
     * first pass stops the second and the negate lines go unchecked.
     */
    private void checkLineLevelsAndBasicSyntax(ActionType action, SmartCLI entity, ValidationContext context, List<MessageData> messages) {
        try{
            linaParser.collectEnabledBlocksForCli(entity);
            linaParser.collectEnabledBlocksForNegateCli(entity);
        } catch(SmartCliLineParser.InvalidSmartLineException e) {
            logger.error("Got level/syntax error at line " + e.getLineIndex() + ", isNegate=" + e.isNegateLine(), e);
            MessageData violationData = new MessageData("VAL.invalidSmartCliLineSyntax",
                    String.format(LINES_LOCATION_TMPL, e.getLineIndex()), entity, new String[]{e.getMessage()});
            // The exception's negate flag picks the message key; both keys carry the same lines[n]
            // location, entity and parser message.
            if(e.isNegateLine()){
                violationData = new MessageData("VAL.invalidSmartCliNegateLineSyntax",
                        String.format(LINES_LOCATION_TMPL, e.getLineIndex()), entity, new String[]{e.getMessage()});
            }
            messages.add(violationData);
        }
    }

}
