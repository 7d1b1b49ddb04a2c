package com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy;

import com.cisco.ngfw.onbox.backend.changedetector.CommandTextChanged;
import com.cisco.ngfw.onbox.backend.changedetector.InterfacePresenceChanged;
import com.cisco.ngfw.onbox.backend.changedetector.InterfacesAddedOrRemoved;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.AcRuleAction;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.EventLogAction;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AccessRuleCliGenerator extends ConfigEntityCliGenerator<AccessRule> {

    private static final String COMMAND_POSITION = "commandPosition";
    public static final String COMMAND_POSITION_TAG = "{{ commandPosition }}";

    public static final String ACCESS_POLICY_NAME = "NGFW_Access_Policy";

    public static final String LINA_ACL_NAME = "NGFW_ONBOX_ACL";

    public static final int MAX_REMARK_TXT_LENGTH = 100;

    private static final String OBJECT_GROUP_SPACE = "object-group ";
    private static final String OBJECT_SPACE = "object ";
    private static final String SPACE = " ";

    private static final String ANY = "any";

    /**
     * Tab-wrapped markers stand in for "any" in the network lists; the tabs keep them from
     * matching a real group name, and they are turned into null before a line is built.
     */
    private static final String GROUP_ANY = "\tgroup-any\t";
    private static final String GROUP_ANY_PERMIT = "\tgroup-any-permit\t";

    @Override
    public List<CliCommand> generateCreateCliCommands(AccessRule committedObject,
                                                      DeltaGenContext context) {
        AccessRuleLinaDataResolver dataResolver = new AccessRuleLinaDataResolver(
                true, new ConfigEntityReferenceResolver() {
            @Override
            public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
                return (T) resolveEntity(ConfigEntity.class, entityReference, context, true);
            }
        });
        final AccessRuleLinaData accessRuleLinaData = dataResolver.resolveForLinaCli(committedObject);
        final AccessRuleInlineCliGenHelper accessRuleInlineCliGen = new AccessRuleInlineCliGenHelper(accessRuleLinaData);

        // Create must resolve references against the committed state; a resolver built for the
        // deployed state here would produce lines that do not match what is being deployed.
        if (!accessRuleLinaData.isForDeploying()) {
            throw new IllegalStateException("Should not generate add-ACEs CLI with isForDeploying=false");
        }

        // if the rule is missing fields that would cause an empty list of cli lines, do not add anything here.
        if (getTotalNumAceLines(accessRuleLinaData, accessRuleInlineCliGen) == 0 ) {
            return Collections.emptyList();
        }

        // generate the ADD-ACEs and add new inline objects if necessary
        List<CliCommand> cliCommands = new ArrayList<>(accessRuleInlineCliGen.generateAddInlineGroupLines(committedObject));

        // generate the ACE line remarks (2 of them, up to 100 characters each), add them to the generation list
        String[] remarkRawLines = generateRawRemarkLines(accessRuleLinaData.getAccessRule().getRuleId(), ACCESS_POLICY_NAME,
                accessRuleLinaData.getAccessRule().getName(), accessRuleLinaData.getAccessRule().hasL7Features());
        for (String remarkRaw: remarkRawLines) {
            cliCommands.add(generateFullAddAceCommandTemplate(committedObject.getUuid(), remarkRaw));
        }

        // add the full command template for each ACE
        RawCliLineHandler rawLineHandler = new AddAceRawLineHandler(cliCommands, accessRuleLinaData);
        generateRawAceLines(rawLineHandler, accessRuleLinaData, accessRuleInlineCliGen);

        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(AccessRule committedObject,
                                                      AccessRule deployedObject,
                                                      DeltaGenContext context) {
        // Update is delete-then-create so the old ACEs, resolved from the deployed object, are
        // removed before the new ones are added; reversing the order could remove freshly added
        // lines that render identically.
        return concatCommands(generateDeleteCliCommands(deployedObject, context),
                generateCreateCliCommands(committedObject, context));
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(AccessRule deployedObject,
                                                      DeltaGenContext context) {
        AccessRuleLinaDataResolver dataResolver = new AccessRuleLinaDataResolver(
                false, new ConfigEntityReferenceResolver() {
            @Override
            public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
                return (T) resolveEntity(ConfigEntity.class, entityReference, context, false);
            }
        });
        final AccessRuleLinaData accessRuleLinaData = dataResolver.resolveForLinaCli(deployedObject);
        final AccessRuleInlineCliGenHelper accessRuleInlineCliGen = new AccessRuleInlineCliGenHelper(accessRuleLinaData);

        // Delete must resolve against the deployed state so the removal lines match the lines that
        // are on the device.
        if (accessRuleLinaData.isForDeploying()) {
            throw new IllegalStateException("Should not generate remove-ACEs CLI with isForDeploying=true");
        }

        // if the rule is missing fields that would cause an empty list of cli lines, do not add anything here.
        if (getTotalNumAceLines(accessRuleLinaData, accessRuleInlineCliGen) == 0 ) {
            return Collections.emptyList();
        }

        // generate the REMOVE-ACEs. Note remove, we do not add any inline objects
        List<CliCommand> cliCommands = new ArrayList<>();

        // generate the ACE line remarks (2 of them, up to 100 characters each), add them to the generation list
        String[] remarkRawLines = generateRawRemarkLines(accessRuleLinaData.getAccessRule().getRuleId(), ACCESS_POLICY_NAME,
                accessRuleLinaData.getAccessRule().getName(), accessRuleLinaData.getAccessRule().hasL7Features());
        for (String remarkRaw: remarkRawLines) {
            cliCommands.add(generateFullRemoveAceLine(deployedObject.getUuid(), remarkRaw));
        }

        // add the remove command for each ACE
        RawCliLineHandler rawLineHandler = new RemoveAceRawLineHandler(cliCommands, accessRuleLinaData);
        generateRawAceLines(rawLineHandler, accessRuleLinaData, accessRuleInlineCliGen);

        // Inline groups are removed only after all ACEs that reference them, since a group still
        // in use by an ACE cannot be dropped.
        cliCommands.addAll(accessRuleInlineCliGen.generateRemoveInlineGroupLines(deployedObject));

        return cliCommands;
    }

    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(
            IncomingEntityMetadata affectedMetadata,
            V updatedChild, V originalChild, DeltaGenContext context) {
        // Syslog server changes never trigger regeneration of the ACE lines.
        if (updatedChild instanceof SyslogServer) {
            return false;
        }
        if (updatedChild instanceof TimeRangeObject) {
            // only time-range name change has a CLI-relevant impact. We do not care about any other kind of change.
            return CommandTextChanged.forOptional(AccessRuleCliGenerator::timeRangeParam)
                    .matches((TimeRangeObject)updatedChild, (TimeRangeObject)originalChild);
        } else if (updatedChild instanceof NetworkObjectBase) {
            // name or value change
            return new CommandTextChanged<>(AccessRuleInlineCliGenHelper::networkObjectCommand)
                    .matches((NetworkObjectBase)updatedChild, (NetworkObjectBase)originalChild);
        } else if (updatedChild instanceof SecurityZone) {
            // list of interfaces in the zone
            return new InterfacesAddedOrRemoved().matches((SecurityZone)updatedChild, (SecurityZone)originalChild);
        } else if (updatedChild instanceof InterfaceBase) {
            // name change or presence change
            return CommandTextChanged.forOptional(AccessRuleCliGenerator::interfaceParam)
                    .or(new InterfacePresenceChanged())
                    .matches((InterfaceBase)updatedChild, (InterfaceBase)originalChild);
        }
        // Other dependency types fall back to the base class decision.
        return super.shouldGenerateOnDependencyChange(affectedMetadata, updatedChild, originalChild, context);
    }

    /**
     * @return number of output lines that will be generated for a given ACE list in this rule.
     */
    public int getTotalNumAceLines(AccessRuleLinaData accessRuleLinaData,
                                   AccessRuleInlineCliGenHelper accessRuleInlineCliGen) {
        int numAceCommands = accessRuleLinaData.getSourceInterfaces().size()
                * accessRuleLinaData.getDestinationInterfaces().size();

        // if there are 0 interfaces, we will not generate any ACEs, we will not even
        // generate the remarks, so don't bother scanning the ACEs.
        if (numAceCommands > 0) {
            List<String> srcNetworks = new ArrayList<>(2);
            List<String> destNetworks = new ArrayList<>(2);
            populateSourceDestinationNetworksPermitAction(srcNetworks, destNetworks, accessRuleLinaData, accessRuleInlineCliGen);
            populateSourceDestinationNetworksNonPermitAction(srcNetworks, destNetworks, accessRuleLinaData, accessRuleInlineCliGen);
            // Must multiply by the same lists generateRawAceLinesWithInterfaces builds, or the
            // count disagrees with the lines actually emitted. Example: 2 source and 3 destination
            // interfaces, a non-PERMIT rule whose source has a group plus geos (2 entries) and a
            // destination without a group (1 entry) give 2*3*2*1 = 12 ACEs, plus 2 remarks = 14.
            numAceCommands = numAceCommands * srcNetworks.size() * destNetworks.size();
        }

        // Number of rule-remark lines to add
        // NOTE: these are non-zero only if numAceCommands > 0, check how we arrived here
        final int NUM_REMARK_LINES = 2;

        // Total count
        int totalCount = (numAceCommands == 0) ? 0 : numAceCommands + NUM_REMARK_LINES;
        return totalCount;
    }

    private interface RawCliLineHandler {
        void handleRawLine(String rawLine);
    }

    private void generateRawAceLines(RawCliLineHandler rawLineHandler, AccessRuleLinaData accessRuleLinaData,
                                     AccessRuleInlineCliGenHelper accessRuleInlineCliGen) {
        for (InterfaceBase srcIntf: accessRuleLinaData.getSourceInterfaces()) {
            for (InterfaceBase destIntf: accessRuleLinaData.getDestinationInterfaces()) {
                generateRawAceLinesWithInterfaces(srcIntf, destIntf, rawLineHandler, accessRuleLinaData, accessRuleInlineCliGen);
            }
        }
    }

    private void generateRawAceLinesWithInterfaces(InterfaceBase srcIntf,
                                                   InterfaceBase destIntf,
                                                   RawCliLineHandler rawLineHandler, AccessRuleLinaData accessRuleLinaData,
                                                   AccessRuleInlineCliGenHelper accessRuleInlineCliGen) {
        String inlineSvcgName = accessRuleInlineCliGen.getInlineServiceGroupName();

        List<String> srcNetworks = new ArrayList<>(2);
        List<String> destNetworks = new ArrayList<>(2);

        populateSourceDestinationNetworksPermitAction(srcNetworks, destNetworks, accessRuleLinaData,
                accessRuleInlineCliGen);

        populateSourceDestinationNetworksNonPermitAction(srcNetworks, destNetworks, accessRuleLinaData,
                accessRuleInlineCliGen);

        for (String srcNetwork: srcNetworks) {
            AcRuleAction ruleAction = accessRuleLinaData.getResolvedRuleAction();
            // The rule action is reset per source network because a GROUP_ANY_PERMIT source forces
            // PERMIT for every destination paired with it, but must not leak to the next source
            // entry.
            if (GROUP_ANY.equals(srcNetwork)) {
                srcNetwork = null;
            } else if (GROUP_ANY_PERMIT.equals(srcNetwork)) {
                srcNetwork = null;
                ruleAction = AcRuleAction.PERMIT;
            }
            for (String destNetwork: destNetworks) {
                if (GROUP_ANY.equals(destNetwork)) {
                    destNetwork = null;
                } else if (GROUP_ANY_PERMIT.equals(destNetwork)) {
                    destNetwork = null;
                    // Once a destination is GROUP_ANY_PERMIT the action stays PERMIT for the
                    // remaining destinations of this source, since ruleAction is not reset inside
                    // the inner loop; list order therefore affects the emitted actions.
                    ruleAction = AcRuleAction.PERMIT;
                }
                rawLineHandler.handleRawLine(generateRawAceLineWithAllResolvedFields(ruleAction,
                        inlineSvcgName, srcIntf, srcNetwork, destIntf, destNetwork));
            }
        }
    }

    /**
     * For rules with action == PERMIT, use GROUP_ANY where a side has no inline network group
     * or contains geos; otherwise use that side's inline network group.
     */
    protected void populateSourceDestinationNetworksPermitAction(List<String> srcNetworks,
                                                                 List<String> destNetworks,
                                                                 AccessRuleLinaData accessRuleLinaData,
                                                                 AccessRuleInlineCliGenHelper accessRuleInlineCliGen) {
        final AcRuleAction resolvedRuleAction = accessRuleLinaData.getResolvedRuleAction();

        if (resolvedRuleAction != AcRuleAction.PERMIT) {
            return;
        }

        final String srcNwgName = accessRuleInlineCliGen.getInlineSourceNetworkGroupName();
        // For PERMIT each side gets exactly one entry, so the rule yields one ACE per interface
        // pair; a side with geos is widened to any instead of its group.
        final String destNwgName = accessRuleInlineCliGen.getInlineDestinationNetworkGroupName();
        if (srcNwgName != null && destNwgName != null) {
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
            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY);
            } else {
                destNetworks.add(destNwgName);
            }
        } else {
            if (accessRuleLinaData.getSourceGeoCount() > 0) {
                srcNetworks.add(GROUP_ANY);
            } else {
                srcNetworks.add(srcNwgName);
            }
            destNetworks.add(GROUP_ANY);
        }
    }

    /**
     * For rules with action != PERMIT, add GROUP_ANY_PERMIT for a side that contains geos,
     * and GROUP_ANY for a side that has neither an inline network group nor geos.
     */
    protected void populateSourceDestinationNetworksNonPermitAction(List<String> srcNetworks,
                                                                    List<String> destNetworks,
                                                                    AccessRuleLinaData accessRuleLinaData,
                                                                    AccessRuleInlineCliGenHelper accessRuleInlineCliGen) {
        final AcRuleAction resolvedRuleAction = accessRuleLinaData.getResolvedRuleAction();

        if (resolvedRuleAction == AcRuleAction.PERMIT) {
            return;
        }

        // For non-PERMIT a side with geos gets an extra PERMIT-to-any entry alongside its group,
        // so one side can contribute two entries and double the ACE count.
        final String srcNwgName = accessRuleInlineCliGen.getInlineSourceNetworkGroupName();
        final String destNwgName = accessRuleInlineCliGen.getInlineDestinationNetworkGroupName();
        // both source and destination have an inline network group
        if (srcNwgName != null && destNwgName != null) {
            srcNetworks.add(srcNwgName);
            if (accessRuleLinaData.getSourceGeoCount() > 0) {
                srcNetworks.add(GROUP_ANY_PERMIT);
            }
            destNetworks.add(destNwgName);
            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY_PERMIT);
            }
        }
        // neither source nor destination has an inline network group
        else if (srcNwgName == null && destNwgName == null) {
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
        } else if (srcNwgName == null) {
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
            if (accessRuleLinaData.getDestinationGeoCount() > 0) {
                destNetworks.add(GROUP_ANY_PERMIT);
            } else {
                destNetworks.add(GROUP_ANY);
            }
        }
    }
    /**
     * Generate the CLI to apply the access list globally.
     *
     * @param ownerUuid causes the whole command to be associated with this uuid (for removal during deploy)
     */
    public static CliCommand generateAccessGroupLine(String ownerUuid) {
        return CliCommand.newCommand(ownerUuid, CommandType.ACCESS_RULE_GLOBAL,
                "access-group NGFW_ONBOX_ACL global");
    }

    /**
     * Generate only the "remark rule-id ... " and "remark ..." strings, for use in templates, etc.
     */
    static String[] generateRawRemarkLines(Long ruleId,
                                           String accessPolicyName,
                                           String accessRuleName,
                                           boolean hasL7Features) {
        StringBuilder policyRemark = new StringBuilder("remark rule-id ");
        // A null ruleId is appended as the text "null".
        policyRemark.append(ruleId).append(": ACCESS POLICY: ").append(accessPolicyName);
        String l5l7Label = hasL7Features ? "L7" : "L5";
        StringBuilder ruleRemark = new StringBuilder("remark rule-id ");
        ruleRemark.append(ruleId).append(": ").append(l5l7Label).append(" RULE: ").append(accessRuleName);

        // Now trim each string so that it is not too long
        String[] remarks = Stream.of(
                policyRemark,
                ruleRemark
        ).map(AccessRuleCliGenerator::trimTooLongRemark).toArray(String[]::new);

        return remarks;
    }

    private static String trimTooLongRemark(StringBuilder remark) {
        // The limit counts only the text after "remark ", so the full string may be up to 107
        // characters; e.g. a 120-character remark is cut to its first 107.
        int maxLength = "remark ".length() + MAX_REMARK_TXT_LENGTH;
        return remark.length() > maxLength ? remark.substring(0, maxLength) : remark.toString();
    }

    /**
     * Generate only the address, ifc, port parts of the raw ACE line (no remark, no options),
     * where the network group names do not have to be already prepended with "object-group ".
     */
    public static String generateRawAceLineWithAllResolvedFields(AcRuleAction ruleAction,
                                                                 String inlineSvcgName,
                                                                 InterfaceBase sourceIntf, String inlineSrcNwgName,
                                                                 InterfaceBase destIntf, String inlineDestNwgName) {
        StringBuilder sb = new StringBuilder();

        sb.append("advanced ").append(ruleAction.getCommandToken());

        // With no inline service group the ACE matches all IP traffic.
        sb.append(SPACE).append(inlineSvcgName == null
                        ? "ip" : OBJECT_GROUP_SPACE + inlineSvcgName);

        interfaceParam(sourceIntf).ifPresent(param -> sb.append(SPACE).append(param));

        sb.append(SPACE);
        if (inlineSrcNwgName == null) {
            sb.append(ANY);
        } else {
            // Names that already carry an "object " or "object-group " prefix are used as-is so
            // the keyword is not doubled.
            if (inlineSrcNwgName.startsWith(OBJECT_SPACE) || inlineSrcNwgName.startsWith(OBJECT_GROUP_SPACE)) {
                sb.append(inlineSrcNwgName);
            } else {
                sb.append(OBJECT_GROUP_SPACE + inlineSrcNwgName);
            }
        }

        interfaceParam(destIntf).ifPresent(param -> sb.append(SPACE).append(param));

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

    /**
     * Generate only the options of the raw ACE line (ruleId, timerange, event action, etc.)
     */
    public static String generateTrailingOptions(long ruleId,
                                                 AcRuleAction resolvedRuleAction,
                                                 List<TimeRangeObject> tros,
                                                 EventLogAction eventLogAction) {
        StringBuilder sb = new StringBuilder();

        // A negative rule id means no rule-id option is written.
        if (ruleId >= 0) {
            sb.append("rule-id ").append(ruleId);
        }

        if (eventLogAction != null && eventLogAction != EventLogAction.LOG_NONE) {
            sb.append(" event-log ").append(eventLogAction.getCommandToken());
        }

        // Time-range options are only added for actions other than PERMIT
        if (resolvedRuleAction != AcRuleAction.PERMIT && CollectionUtils.isNotEmpty(tros)) {
            tros.forEach(tr -> timeRangeParam(tr).ifPresent(param -> sb.append(SPACE).append(param)));
        }

        // Trim drops the leading space left when rule-id was skipped but later options were added.
        return sb.toString().trim();
    }

    /**
     * Generate add ACE line, without template-ing, given the raw ACE line (no remark, no options, etc.)
     */
    public static String generateFullAddAceCommand(String rawAclLine, int lineNumber) {
        return "access-list NGFW_ONBOX_ACL line " + lineNumber + SPACE + rawAclLine;
    }

    /**
     * Generate add ACE line, in template form, associated with the --owner--, a CliCommand obj ID.
     * Caller will provide all the content to fill in the "remark", and all the rest of the ACE to fill in.
     */
    static CliCommand generateFullAddAceCommandTemplate(String ownerUuid, String rawAclLine) {
        // The line position is left as a tag to be filled in later, since the ACE's place in the
        // list is known only when all rules are ordered.
        String cmd = "access-list NGFW_ONBOX_ACL line " + COMMAND_POSITION_TAG + SPACE + rawAclLine;
        return CliCommand.newTemplateCommand(ownerUuid, CommandType.ADD_ACCESS_RULE, cmd);
    }

    /**
     * Generate remove ACE line, associated with the --owner--, a CliCommand obj ID.
     * Caller will provide all the content. Convenience wrapper for generateFullRemoveAceCommand()
     */
    static CliCommand generateFullRemoveAceLine(String ownerUuid, String rawAclLine) {
        return CliCommand.newCommand(ownerUuid, CommandType.REMOVE_ACCESS_RULE,
                generateFullRemoveAceCommand(rawAclLine));
    }

    /**
     * Generate remove ACE line, given the raw ACE line (no remark, no options, etc.)
     */
    public static String generateFullRemoveAceCommand(String rawAclLine) {
        // Removal names the ACE by its content, not its line number, so the raw line must match
        // the added one exactly, without the trailing options.
        return "no access-list NGFW_ONBOX_ACL " + rawAclLine;
    }

    /**
     * Utility to return string for interface if present, else return Optional.empty().
     * Without the wrapper, ifc_name of null or empty string will wrongly become "ifc null"
     * and "ifc  ", or something like that, in CLI output, instead of just skipping that "ifc port" arg
     *
     * @param baseInterface can be null here
     * @return string like "ifc fw-mgmt" if intfc has appropriate name
     */
    private static Optional<String> interfaceParam(final @Nullable InterfaceBase baseInterface) {
        // Empty names are skipped, but a whitespace-only name still produces an "ifc" parameter.
        boolean hasName = baseInterface != null && baseInterface.getName() != null
                && baseInterface.getName().length() > 0;
        return hasName ? Optional.of("ifc " + baseInterface.getName()) : Optional.empty();
    }

    /**
     * Utility to return string timerange name param if present, else return Optional.empty().
     * Without the wrapper, time-range name of "" or null will wrongly become "time-range " and "time-range null",
     * instead of just skipping that "time-range name" option
     */
    private static Optional<String> timeRangeParam(final TimeRangeObject timeRange) {
        // Blank names are skipped as well as empty ones, so a whitespace-only name adds no option.
        return StringUtils.isNotBlank(timeRange.getName()) ? Optional.of("time-range " + timeRange.getName())
                : Optional.empty();
    }

    /**
     * Helper class to populate the given command list with cli-ready ADD_ACE lines one at a time.
     */
    private static class AddAceRawLineHandler implements RawCliLineHandler {
        private final List <CliCommand> addCliCommands;
        private final AccessRuleLinaData accessRuleLinaData;

        private AddAceRawLineHandler(List<CliCommand> cliCommands, AccessRuleLinaData accessRuleLinaData) {
            this.addCliCommands = cliCommands;
            this.accessRuleLinaData = accessRuleLinaData;
        }

        @Override
        public void handleRawLine(String rawLine) {
            String options = generateTrailingOptions(accessRuleLinaData.getAccessRule().getRuleId(),
                    accessRuleLinaData.getResolvedRuleAction(), accessRuleLinaData.getTimeRangeObjects(),
                    accessRuleLinaData.getAccessRule().getEventLogAction());
            if (options.length() > 0) {
                // Options are appended only to added lines; the remove handler sends the raw line
                // without them.
                rawLine = rawLine + " " + options;
            }
            addCliCommands.add(generateFullAddAceCommandTemplate(accessRuleLinaData.getAccessRule().getUuid(), rawLine));
        }
    }

    /**
     * Helper class to populate the given command list with cli-ready REMOVE_ACE lines one at a time.
     */
    private static class RemoveAceRawLineHandler implements RawCliLineHandler {
        private final List <CliCommand> removeCliCommands;
        private final AccessRuleLinaData accessRuleLinaData;

        private RemoveAceRawLineHandler(List<CliCommand> cliCommands, AccessRuleLinaData accessRuleLinaData) {
            this.removeCliCommands = cliCommands;
            this.accessRuleLinaData = accessRuleLinaData;
        }

        @Override
        public void handleRawLine(String rawLine) {
            removeCliCommands.add(generateFullRemoveAceLine(accessRuleLinaData.getAccessRule().getUuid(), rawLine));
        }
    }

}
