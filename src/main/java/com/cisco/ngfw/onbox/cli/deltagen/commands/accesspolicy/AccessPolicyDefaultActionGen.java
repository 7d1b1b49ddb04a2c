/*
 * Produces the access-list lines for an access policy's default action, which is not an
 * AccessRule: remark lines followed by one ACE under a fixed rule id and name, with text
 * formatting delegated to AccessRuleAceGen. resolveDefaultRuleAction picks the action that gets
 * rendered, and AccessPolicyCli also uses it to decide whether the default action changed between
 * deployed and deploying policies.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.AcRuleAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;

import java.util.List;

public class AccessPolicyDefaultActionGen {
    
    public static final long DEFAULT_ACTION_RULE_ID = 1;
    public static final String DEFAULT_ACTION_RULE_NAME = "DefaultActionRule";
    
    private AccessPolicy accessPolicy = null;
    
    /**
     * Any action with L7 features resolves to PERMIT. TRUST resolves to PERMIT when prefilter is
     * enabled and stays TRUST otherwise. Every other action is returned unchanged.
     */
    public static AcRuleAction resolveDefaultRuleAction(AccessPolicy anAccessPolicy) {
        AcRuleAction ruleAction = anAccessPolicy.getDefaultAction().getAction();
        if (anAccessPolicy.getDefaultAction().hasL7Features()) {
            // with L7 features the default action is rendered as permit
            ruleAction = AcRuleAction.PERMIT;
        } else if (ruleAction == AcRuleAction.TRUST) {
            if (AccessRuleLinaDataResolver.prefilterEnabled(anAccessPolicy)) {
                // prefilter is enabled, treat TRUST as permit
                ruleAction = AcRuleAction.PERMIT;
            }
        }
        
        return ruleAction;
    }

    public AccessPolicyDefaultActionGen(AccessPolicy accessPolicy) {
        this.accessPolicy = accessPolicy;
    }
    
    /**
     * AccessPolicyCli adds this to the running line number when the default action is not
     * re-added, so it has to equal the number of lines generateAddAceLines writes (remark lines
     * plus one ACE).
     */
    public int getTotalNumAceLines() {
        return 3;
    }
    
    public int generateAddAceLines(int nextLineNumber, List<CliLine> addToCliLines) {
        int lineNumber = nextLineNumber;
        String[] remarkRawLines = AccessRuleAceGen.generateRawRemarkLines(DEFAULT_ACTION_RULE_ID, "NGFW_Access_Policy", DEFAULT_ACTION_RULE_NAME, accessPolicy.getDefaultAction().hasL7Features());
        for (String remarkRaw: remarkRawLines) {
            addToCliLines.add(AccessRuleAceGen.generateFullAddAceLine(remarkRaw, lineNumber));
            lineNumber ++;
        }
        
        String[] rawLines = generateDefaultActionRawAceLines();
        String options = AccessRuleAceGen.generateTrailingOptions(DEFAULT_ACTION_RULE_ID, accessPolicy.getDefaultAction().getEventLogAction());
        for (String rawLine: rawLines) {
            // An empty options string leaves the line unchanged, so no trailing space is added.
            if (options.length() > 0) {
                rawLine = rawLine + " " + options;
            }
            addToCliLines.add(AccessRuleAceGen.generateFullAddAceLine(rawLine, lineNumber));
            lineNumber ++;
        }
        
        return lineNumber; // which is now the next available line number
    }

    /**
     * Called with the deployed policy, so the remark and ACE text is rebuilt from deployed values.
     * No line numbers or trailing options are included.
     */
    public void generateRemoveAceLines(List<CliLine> addToCliLines) {
        String[] remarkRawLines = AccessRuleAceGen.generateRawRemarkLines(DEFAULT_ACTION_RULE_ID, "NGFW_Access_Policy", DEFAULT_ACTION_RULE_NAME, accessPolicy.getDefaultAction().hasL7Features());
        for (String remarkRaw: remarkRawLines) {
            addToCliLines.add(AccessRuleAceGen.generateFullRemoveAceLine(remarkRaw));
        }
        
        String[] rawLines = generateDefaultActionRawAceLines();
        for (String rawLine: rawLines) {
            addToCliLines.add(AccessRuleAceGen.generateFullRemoveAceLine(rawLine));
        }
    }
    
    protected String[] generateDefaultActionRawAceLines() {
        AcRuleAction ruleAction = resolveDefaultRuleAction(accessPolicy);
        // Exactly one ACE line, which getTotalNumAceLines counts on.
        return new String[] { AccessRuleAceGen.generateRawAceLineWithAllResolvedFields(ruleAction, null, null, null, null, null) };
    }

}
