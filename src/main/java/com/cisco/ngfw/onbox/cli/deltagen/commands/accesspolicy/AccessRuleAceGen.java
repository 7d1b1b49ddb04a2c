package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.util.ArrayList;
import java.util.List;

/**
 * AccessRuleAceGen generates the CLI Access Control Entries (ACEs) for an
 * access rule.
 */
public class AccessRuleAceGen {

    /**
     * The name of the Access Policy being implemented on the Firewall
     */
    public static final String ACCESS_POLICY_NAME = "NGFW_Access_Policy";
    /**
     * The LINA ACL name for the access rules
     */
    public static final String LINA_ACL_NAME = "NGFW_ONBOX_ACL";
    /**
     * The text of a remark line must not exceed 100 characters
     **/
    public static final int MAX_REMARK_TXT_LENGTH = 100;

    private static final String OBJECT_GROUP_SPACE = "object-group ";
    private static final String OBJECT_SPACE = "object ";
    private static final String SPACE = " ";
    private static final String ANY = "any";
    private static final String GROUP_ANY = "\tgroup-any\t";
    private static final String GROUP_ANY_PERMIT = "\tgroup-any-permit\t";

    private AccessRuleLinaData accessRuleLinaData = null;
    private AccessRuleInlineCliGen accessRuleInlineCliGen = null;

    /**
     * Constructor of AccessRuleAceGen
     * 
     * @param accessRuleLinaData
     *            is the resolved data of the access rule
     */
    public AccessRuleAceGen(AccessRuleLinaData accessRuleLinaData) {
        this.accessRuleLinaData = accessRuleLinaData;
        this.accessRuleInlineCliGen = new AccessRuleInlineCliGen(accessRuleLinaData);
    }

    /**
     * getTotalNumAceLines
     * 
     * @return total number of ACE lines to be generated
     */
    public int getTotalNumAceLines() {
        // Every source interface pairs with every destination interface, and each pair emits
        // srcNetworks x destNetworks ACEs; for example 2 sources, 3 destinations, 2 source
        // networks and 1 destination network give 12 ACEs plus 2 remarks.
        int numAceCommands = accessRuleLinaData.getSourceInterfaces().size() * accessRuleLinaData.getDestinationInterfaces().size();
        if (numAceCommands > 0) {
            // Only one of the two populate methods adds entries, because each returns early unless
            // the resolved action matches its branch.
            final List<String> srcNetworks = new ArrayList<String>(2);
            final List<String> destNetworks = new ArrayList<String>(2);
            populateSourceDestinationNetworksPermitAction(srcNetworks, destNetworks);
            populateSourceDestinationNetworksNonPermitAction(srcNetworks, destNetworks);
            numAceCommands = numAceCommands * srcNetworks.size() * destNetworks.size();
        }
        // The 2 extra lines are the remark lines
        int totalCount = (numAceCommands == 0 ? 0 : numAceCommands + 2);
        return totalCount;
    }

    /**
     * generateAddAceLines
     * 
     * @param nextLineNumber
     *            is the next available line number to start from the generated
     *            ACE lines
     * @param addToCliLines
     *            is the List of CliLines to be added to
     * @return the next available line number after the generated ACE lines
     */
    public int generateAddAceLines(final int nextLineNumber, final List<CliLine> addToCliLines) {
        if (!accessRuleLinaData.isForDeploying()) {
            throw new IllegalStateException("Should not generate add-ACEs CLI with isForDeploying=false");
        }

        // Returning the unchanged line number lets the caller keep numbering without a gap when
        // this rule emits nothing.
        if (this.getTotalNumAceLines() == 0) {
            return nextLineNumber;
        }

        // Each ACE command needs to reference the inline object-group name(s)
        // first
        accessRuleInlineCliGen.generateAddInlineGroupLines(addToCliLines);

        int lineNumber = nextLineNumber;
        // Generate the access-list remark lines
        final String[] remarkRawLines = generateRawRemarkLines(accessRuleLinaData.getAccessRule().getRuleId(), ACCESS_POLICY_NAME,
                accessRuleLinaData.getAccessRule().getName(), accessRuleLinaData.getAccessRule().hasL7Features());
        for (final String remarkRaw : remarkRawLines) {
            addToCliLines.add(generateFullAddAceLine(remarkRaw, lineNumber));
            lineNumber++;
        }

        // The handler carries the running line number so each ACE gets the next number after the
        // two remarks; its final value is the next free number for the following rule.
        final AddAceRawLineHandler rawLineHandler = new AddAceRawLineHandler();
        rawLineHandler.thisLineNumber = lineNumber;
        rawLineHandler.thisAddToCliLines = addToCliLines;
        generateRawAceLines(rawLineHandler);
        return rawLineHandler.thisLineNumber;
    }

    /**
     * generateRemoveAceLines
     * 
     * @param addToCliLines
     *            is the List of CliLines to be added for result - it is de-CLI
     *            which removes the ACEs and the related inline objects
     */
    public void generateRemoveAceLines(final List<CliLine> addToCliLines) {
        if (accessRuleLinaData.isForDeploying()) {
            throw new IllegalStateException("Should not generate remove-ACEs CLI with isForDeploying=true");
        }

        if (this.getTotalNumAceLines() == 0) {
            return;
        }

        // Generate the access-list remark lines
        final String[] remarkRawLines = generateRawRemarkLines(accessRuleLinaData.getAccessRule().getRuleId(), ACCESS_POLICY_NAME,
                accessRuleLinaData.getAccessRule().getName(), accessRuleLinaData.getAccessRule().hasL7Features()); 
        for (final String remarkRaw : remarkRawLines) {
            addToCliLines.add(generateFullRemoveAceLine(remarkRaw));
        }

        final RemoveAceRawLineHandler rawLineHandler = new RemoveAceRawLineHandler();
        rawLineHandler.thisAddToCliLines = addToCliLines;
        generateRawAceLines(rawLineHandler);

        // The inline object-group lines needs to be removed at the end of all
        // lines
        accessRuleInlineCliGen.generateRemoveInlineGroupLines(addToCliLines);
    }

    /**
     * A general method to generate a series of ACE lines
     * 
     * @param rawLineHandler
     *            is rawLineHandler, it is an interface which has a
     *            handleRawLine() method which should be invoked for each
     *            generated ACE line
     */
    protected void generateRawAceLines(final RawCliLineHandler rawLineHandler) {
        for (final InterfaceBase srcIntf : accessRuleLinaData.getSourceInterfaces()) {
            for (final InterfaceBase destIntf : accessRuleLinaData.getDestinationInterfaces()) {
                generateRawAceLinesWithInterfaces(srcIntf, destIntf, rawLineHandler);
            }
        }
    }

    /**
     * A general method to generate ACE lines between 1 specific source
     * interface and 1 specific destination interface
     * 
     * @param srcIntf
     *            is the specific source interface
     * @param destIntf
     *            is the specific destination interface
     * @param rawLineHandler
     *            is rawLineHandler, it is an interface which has a
     *            handleRawLine() method which should be invoked for each
     *            generated ACE line
     */
    protected void generateRawAceLinesWithInterfaces(final InterfaceBase srcIntf, final InterfaceBase destIntf,
            final RawCliLineHandler rawLineHandler) {

        final String inlineSvcgName = accessRuleInlineCliGen.getInlineServiceGroupName();
        final List<String> srcNetworks = new ArrayList<String>(2);
        final List<String> destNetworks = new ArrayList<String>(2);
        populateSourceDestinationNetworksPermitAction(srcNetworks, destNetworks);
        populateSourceDestinationNetworksNonPermitAction(srcNetworks, destNetworks);
        for (String srcNetwork : srcNetworks) {
            // The action is read per source entry so a PERMIT forced by a source group-any-permit
            // carries into every destination of that source; a destination marker only overrides
            // it from that destination onward within the same source.
            AccessControlRuleBase.AcRuleAction ruleAction = accessRuleLinaData.getResolvedRuleAction();
            // The tab-wrapped markers cannot collide with a real group name and turn into a null
            // network, which renders as "any".
            if (GROUP_ANY.equals(srcNetwork)) {
                srcNetwork = null;
            } else if (GROUP_ANY_PERMIT.equals(srcNetwork)) {
                srcNetwork = null;
                ruleAction = AccessControlRuleBase.AcRuleAction.PERMIT;
            }

            for (String destNetwork : destNetworks) {
                if (GROUP_ANY.equals(destNetwork)) {
                    destNetwork = null;
                } else if (GROUP_ANY_PERMIT.equals(destNetwork)) {
                    destNetwork = null;
                    ruleAction = AccessControlRuleBase.AcRuleAction.PERMIT;
                }

                rawLineHandler.handleRawLine(generateRawAceLineWithAllResolvedFields(ruleAction,
                        inlineSvcgName, srcIntf, srcNetwork, destIntf, destNetwork));
            }
        }
    }

    /**
     * For a PERMIT rule a side with geo elements is widened to any, giving at most one network per
     * side and so one ACE per interface pair.
     */
    protected void populateSourceDestinationNetworksPermitAction(final List<String> srcNetworks, final List<String> destNetworks) {
        final AccessControlRuleBase.AcRuleAction resolvedRuleAction = accessRuleLinaData.getResolvedRuleAction();
        if (resolvedRuleAction != AccessControlRuleBase.AcRuleAction.PERMIT) {
            return;
        }

        // Handle the network objects
        String srcNwgName = accessRuleInlineCliGen.getInlineSourceNetworkGroupName();
        String destNwgName = accessRuleInlineCliGen.getInlineDestinationNetworkGroupName();

        if (srcNwgName != null && destNwgName != null) {
            // Don't need to do permit-lines for GEO elements
            if (accessRuleLinaData.getSourceGeoCount() > 0) {
                srcNetworks.add(GROUP_ANY);
            } else {
                srcNetworks.add(srcNwgName);
            }

            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY);
            } else {
                destNetworks.add(destNwgName);
            }
        } else if (srcNwgName == null && destNwgName == null) {
            srcNetworks.add(GROUP_ANY);
            destNetworks.add(GROUP_ANY);
        } else if (srcNwgName == null) {
            srcNetworks.add(GROUP_ANY);
            // destNwgName is not null
            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY);
            } else {
                destNetworks.add(destNwgName);
            }
        } else {
            // destNwgName is null but srcNwgName is not null
            if (accessRuleLinaData.getSourceGeoCount() > 0) {
                srcNetworks.add(GROUP_ANY);
            } else {
                srcNetworks.add(srcNwgName);
            }
            destNetworks.add(GROUP_ANY);
        }
    }

    /**
     * For a non-PERMIT rule a side with geo elements also gets a group-any-permit entry, which
     * yields an extra PERMIT ACE on any for that side after the rule's own ACE.
     */
    protected void populateSourceDestinationNetworksNonPermitAction(final List<String> srcNetworks, final List<String> destNetworks) {
        final AccessControlRuleBase.AcRuleAction ruleAction = accessRuleLinaData.getResolvedRuleAction();
        if (ruleAction == AccessControlRuleBase.AcRuleAction.PERMIT) {
            return;
        }

        String srcNwgName = accessRuleInlineCliGen.getInlineSourceNetworkGroupName();
        String destNwgName = accessRuleInlineCliGen.getInlineDestinationNetworkGroupName();

        // Both names present: each side keeps its group and may add the permit marker, so up to 2
        // x 2 = 4 ACEs per interface pair.
        if (srcNwgName != null && destNwgName != null) {
            srcNetworks.add(srcNwgName);
            if (accessRuleLinaData.getSourceGeoCount() > 0) {
                srcNetworks.add(GROUP_ANY_PERMIT);
            }

            destNetworks.add(destNwgName);
            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY_PERMIT);
            }
        } else if (srcNwgName == null && destNwgName == null) {
            if (accessRuleLinaData.getSourceGeoCount() > 0) {
                srcNetworks.add(GROUP_ANY_PERMIT);
            } else {
                srcNetworks.add(GROUP_ANY);
            }
            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY_PERMIT);
            } else {
                destNetworks.add(GROUP_ANY);
            }
        } else if (srcNwgName == null) { // destNwgName is not null
            if (accessRuleLinaData.getSourceGeoCount() > 0) {
                srcNetworks.add(GROUP_ANY_PERMIT);
            } else {
                srcNetworks.add(GROUP_ANY);
            }
            destNetworks.add(destNwgName);
            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY_PERMIT);
            }
        } else {
            srcNetworks.add(srcNwgName);
            if (accessRuleLinaData.getSourceGeoCount() > 0) {
                srcNetworks.add(GROUP_ANY_PERMIT);
            }
            // destNwgName is null
            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY_PERMIT);
            } else {
                destNetworks.add(GROUP_ANY);
            }
        }
    }

    /**
     * generateAccessGroupLine
     * 
     * @return CliLine for the global access-group line
     */
    public static CliLine generateAccessGroupLine() {
        // The single global access-group binds the whole ACL, so it takes no interface name.
        final StringBuilder sb = new StringBuilder("access-group ");
        sb.append(LINA_ACL_NAME).append(" global");
        // Line number 0 is passed here as in every CliLine built by this class.
        final CliLine cli = new CliLine(0, sb.toString(), CliLine.CommandType.ADD_ACCESS_RULE);
        return cli;
    }

    /**
     * generateRawRemarkLines includes both remarks
     * 
     * @param ruleId
     *            is the id of the access rule
     * @param accessPolicyName
     *            is the name of the access policy
     * @param accessRuleName
     *            is the name of the access rule
     * @param hasL7Features
     *            tells whether the rule is labelled L7 or L5
     * @return the policy remark line and the rule remark line
     */
    public static String[] generateRawRemarkLines(final Long ruleId, final String accessPolicyName, final String accessRuleName, final boolean hasL7Features) {
        final String[] lines = new String[2];
        final StringBuilder line1 = new StringBuilder("remark rule-id ");
        line1.append(ruleId).append(": ACCESS POLICY: ");
        line1.append(accessPolicyName);
        // The leading "remark " keyword is not counted in the text length
        int maxLength = MAX_REMARK_TXT_LENGTH + 7;
        if (line1.length() > maxLength) {
            lines[0] = line1.substring(0, maxLength);
        } else {
            lines[0] = line1.toString();
        }

        // hasL7Features selects L7, otherwise the rule is labelled L5.
        final String l5l7Label = hasL7Features ? "L7" : "L5";
        final StringBuilder line2 = new StringBuilder("remark rule-id ");
        line2.append(ruleId).append(": ").append(l5l7Label).append(" RULE: ");
        line2.append(accessRuleName);
        if (line2.length() > maxLength) {
            lines[1] = line2.substring(0, maxLength);
        } else {
            lines[1] = line2.toString();
        }
        return lines;
    }

    /**
     * Create an advanced ACE string which inludes every field
     * 
     * @param ruleAction
     *            is the action of the ACE
     * @param inlineSvcgName
     *            is the name of the service-group if defined
     * @param sourceIntf
     *            is the source interface
     * @param inlineSrcNwgName
     *            is the name of the network-group for sources if defined
     * @param destIntf
     *            is the destination interface
     * @param inlineDestNwgName
     *            is the name of the network-group for destinations if defined
     * @return the ACE string
     */
    public static String generateRawAceLineWithAllResolvedFields(final AccessControlRuleBase.AcRuleAction ruleAction,
            final String inlineSvcgName, final InterfaceBase sourceIntf, final String inlineSrcNwgName,
            final InterfaceBase destIntf, final String inlineDestNwgName) {
        final StringBuilder sb = new StringBuilder();

        sb.append("advanced ").append(ruleAction.getCommandToken());

        // Without an inline service group the ACE matches all IP traffic.
        sb.append(" ").append(inlineSvcgName == null ? "ip" : OBJECT_GROUP_SPACE + inlineSvcgName);

        // A null interface, a null name or an empty name leaves out the ifc clause for that side.
        if (sourceIntf != null && sourceIntf.getName() != null && sourceIntf.getName().length() > 0) {
            sb.append(" ifc ").append(sourceIntf.getName());
        }
        sb.append(SPACE);
        if (inlineSrcNwgName == null) {
            sb.append(ANY);
        } else {
            // Names that already carry an object or object-group keyword are used as they stand;
            // bare names are taken as object-group names.
            if (inlineSrcNwgName.startsWith(OBJECT_SPACE) || inlineSrcNwgName.startsWith(OBJECT_GROUP_SPACE)) {
                sb.append(inlineSrcNwgName);
            } else {
                sb.append(OBJECT_GROUP_SPACE + inlineSrcNwgName);
            }
        }

        if (destIntf != null && destIntf.getName() != null && destIntf.getName().length() > 0) {
            sb.append(" ifc ").append(destIntf.getName());
        }
        sb.append(SPACE);
        if (inlineDestNwgName == null) {
            sb.append(ANY);
        } else {
            if (inlineDestNwgName.startsWith(OBJECT_SPACE) || inlineDestNwgName.startsWith(OBJECT_GROUP_SPACE)) {
                sb.append(inlineDestNwgName);
            } else {
                sb.append(OBJECT_GROUP_SPACE + inlineDestNwgName);
            }
        }

        return sb.toString();
    }

    public static String generateTrailingOptions(final long ruleId, final AccessControlRuleBase.EventLogAction eventLogAction) {
        final StringBuilder sb = new StringBuilder();
        // A negative rule id leaves out the rule-id option.
        if (ruleId >= 0L) {
            sb.append("rule-id ").append(ruleId);
        }
        // Null and LOG_NONE both leave out the event-log option; trim removes the leading space
        // when rule-id was skipped.
        if (eventLogAction != null && eventLogAction != AccessControlRuleBase.EventLogAction.LOG_NONE) {
            sb.append(" event-log ").append(eventLogAction.getCommandToken());
        }
        return sb.toString().trim();
    }

    public static CliLine generateFullAddAceLine(final String rawAclLine, final int lineNumber) {
        final String cmd = generateFullAddAceCommand(rawAclLine, lineNumber);
        final CliLine cli = new CliLine(0, cmd, CliLine.CommandType.ADD_ACCESS_RULE);
        return cli;
    }

    public static String generateFullAddAceCommand(final String rawAclLine, final int lineNumber) {
        final StringBuilder sb = new StringBuilder("access-list ");
        sb.append(LINA_ACL_NAME).append(" line ").append(lineNumber).append(SPACE);
        sb.append(rawAclLine);
        return sb.toString();
    }

    public static CliLine generateFullRemoveAceLine(final String rawAclLine) {
        final String cmd = generateFullRemoveAceCommand(rawAclLine);
        final CliLine cli = new CliLine(0, cmd, CliLine.CommandType.REMOVE_ACCESS_RULE);
        return cli;
    }

    public static String generateFullRemoveAceCommand(final String rawAclLine) {
        final StringBuilder sb = new StringBuilder("no access-list ");
        sb.append(LINA_ACL_NAME).append(SPACE);
        sb.append(rawAclLine);
        return sb.toString();
    }

    protected interface RawCliLineHandler {
        void handleRawLine(String rawLine);
    }

    protected class AddAceRawLineHandler implements RawCliLineHandler {
        private int thisLineNumber = -1;
        private List<CliLine> thisAddToCliLines = null;

        @Override
        public void handleRawLine(String rawLine) {
            final String options = generateTrailingOptions(accessRuleLinaData.getAccessRule().getRuleId(),
                    accessRuleLinaData.getAccessRule().getEventLogAction());
            // Options are appended only on add lines; when both are empty the raw line is used
            // unchanged.
            if (options.length() > 0) {
                rawLine = rawLine + SPACE + options;
            }

            thisAddToCliLines.add(generateFullAddAceLine(rawLine, thisLineNumber));
            thisLineNumber++;
        }
    }

    protected class RemoveAceRawLineHandler implements RawCliLineHandler {
        private List<CliLine> thisAddToCliLines = null;

        @Override
        public void handleRawLine(final String rawLine) {
            thisAddToCliLines.add(AccessRuleAceGen.generateFullRemoveAceLine(rawLine));
        }
    }
}
