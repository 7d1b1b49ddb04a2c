/*
 * Builds the CLI commands that add or remove an access policy's default-action rule, which is a
 * set of remark lines followed by one ACE line, all tied to the policy's UUID. Create and delete
 * derive the same lines from a policy, so deleting the deployed object removes exactly what
 * creating it added. Update chains delete and create only when the effective action or the event
 * logging differs. Line text comes from static helpers on AccessRuleCliGenerator.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.AcRuleAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AccessPolicyCliGenerator extends ConfigEntityCliGenerator<AccessPolicy> {

    /**
     * Fixed rule id passed to both the remark lines and the trailing options of the default-action
     * rule.
     */
    public static final long DEFAULT_ACTION_RULE_ID = 1;
    public static final String DEFAULT_ACTION_RULE_NAME = "DefaultActionRule";

    @Override
    public List<CliCommand> generateCreateCliCommands(AccessPolicy committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>(3);
        String[] remarkRawLines = AccessRuleCliGenerator.generateRawRemarkLines(DEFAULT_ACTION_RULE_ID, "NGFW_Access_Policy", DEFAULT_ACTION_RULE_NAME, committedObject.getDefaultAction().hasL7Features());
        for (String remarkRaw: remarkRawLines) {
            cliCommands.add(AccessRuleCliGenerator.generateFullAddAceCommandTemplate(committedObject.getUuid(), remarkRaw));
        }
        String[] rawLines = generateDefaultActionRawAceLines(committedObject);
        // Trailing options are appended only to ACE lines, never to remarks, and an empty options
        // string leaves each line without a trailing space.
        String options = AccessRuleCliGenerator.generateTrailingOptions(DEFAULT_ACTION_RULE_ID, committedObject.getDefaultAction().getAction(), null, committedObject.getDefaultAction().getEventLogAction());
        for (String rawLine: rawLines) {
            if (options.length() > 0) {
                rawLine += " " + options;
            }
            cliCommands.add(AccessRuleCliGenerator.generateFullAddAceCommandTemplate(committedObject.getUuid(), rawLine));
        }
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(AccessPolicy committedObject, AccessPolicy deployedObject, DeltaGenContext context) {
        AcRuleAction committedDefaultRuleAction = resolveDefaultRuleAction(committedObject);
        AcRuleAction deployedDefaultRuleAction = resolveDefaultRuleAction(deployedObject);

        // Compares resolved actions rather than raw ones, so DENY with L7 features and PERMIT
        // without L7 features both resolve to PERMIT and do not by themselves trigger a redeploy.
        boolean defaultActionAffected = (committedDefaultRuleAction != deployedDefaultRuleAction) ||
                (committedObject.getDefaultAction().getEventLogAction() != deployedObject.getDefaultAction().getEventLogAction());
        // Removal of the deployed lines is ordered before the new lines are added, and an
        // unchanged default action yields no commands at all.
        return  (defaultActionAffected)?
                concatCommands(generateDeleteCliCommands(deployedObject, context), generateCreateCliCommands(committedObject, context)) :
                Collections.emptyList();

    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(AccessPolicy deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>(3);
        String[] remarkRawLines = AccessRuleCliGenerator.generateRawRemarkLines(DEFAULT_ACTION_RULE_ID, "NGFW_Access_Policy", DEFAULT_ACTION_RULE_NAME, deployedObject.getDefaultAction().hasL7Features());
        for (String remarkRaw: remarkRawLines) {
            cliCommands.add(AccessRuleCliGenerator.generateFullRemoveAceLine(deployedObject.getUuid(), remarkRaw));
        }
        String[] rawLines = generateDefaultActionRawAceLines(deployedObject);
        // Removal lines carry no trailing options, unlike the lines built in create.
        for (String rawLine: rawLines) {
            cliCommands.add(AccessRuleCliGenerator.generateFullRemoveAceLine(deployedObject.getUuid(), rawLine));
        }
        return cliCommands;
    }

    /**
     * Returns the configured default action unless L7 features are present, in which case the
     * result is PERMIT regardless of the configured action.
     */
    public static AcRuleAction resolveDefaultRuleAction(AccessPolicy anAccessPolicy) {
        AcRuleAction  ruleAction = anAccessPolicy.getDefaultAction().getAction();
        if (anAccessPolicy.getDefaultAction().hasL7Features()) {                  //With L7 features the default action is emitted as PERMIT
            ruleAction = AcRuleAction.PERMIT;
        }
        return ruleAction;
    }

    private String[] generateDefaultActionRawAceLines(AccessPolicy accessPolicy) {
        AcRuleAction ruleAction = resolveDefaultRuleAction(accessPolicy);

        // Always yields a single ACE line built from the resolved action, with null for every
        // other field.
        return new String[]{AccessRuleCliGenerator.generateRawAceLineWithAllResolvedFields(ruleAction, null, null, null, null, null)};
    }
}
