/*
 * Rewrites access rule ACL commands when the configured access policy has security intelligence or
 * an identity policy, turning TRUST action lines into PERMIT lines. Each rule's commands in a
 * batch are split into removals and additions. Each group is rewritten by regex on the
 * NGFW_ONBOX_ACL line format, and removals are returned before additions. A group that has only
 * one of the two actions gets its trust lines swapped in place, while a group that has both is
 * collapsed to a single action line. The CliCommand objects are changed through setCommand rather
 * than copied.
 */
package com.cisco.ngfw.onbox.cli.deployment.collector;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.AcRuleAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

public class AccessRulePrefilterResolver {
    /**
     * Position used when a group has no numbered line.
     */
    private static final int DEFAULT_LINE_NUMBER = 1;
    /**
     * Matches a numbered ACL line and captures its position as group 1; getPattern appends an
     * action token to it.
     */
    private static final String PATTERN = "access-list NGFW_ONBOX_ACL line (\\d+) advanced";
    /**
     * Removal lines carry no position, so this prefix has no capture group.
     */
    private static final String NEGATE_PATTERN = "no access-list NGFW_ONBOX_ACL advanced";
    /**
     * $1 puts the captured position back, so a trust line keeps its number when its action is
     * swapped.
     */
    private static final String REPLACEMENT_PATTERN =
        "access-list NGFW_ONBOX_ACL line $1 advanced " + AccessControlRuleBase.AcRuleAction.PERMIT.getCommandToken();
    /**
     * Takes the position through %s for the collapse case, where the number comes from a different
     * line than the text.
     */
    private static final String REPLACEMENT_WITHOUT_RULE_NUMBER =
        "access-list NGFW_ONBOX_ACL line %s advanced " + AccessControlRuleBase.AcRuleAction.PERMIT.getCommandToken();

    private final RepositoryParam<?> repositoryParam = RepositoryParam.internal();
    private final ConfigurationEntityRepository configurationEntityRepository;

    AccessRulePrefilterResolver(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Static so callers can test a policy they already hold; either setting alone turns the
     * rewrite on.
     */
    public static boolean isPrefilterEnabled(AccessPolicy accessPolicy) {
        return accessPolicy.getSecurityIntelligence() != null
            || accessPolicy.getIdentityPolicy() != null;
    }

    /**
     * Resolve prefilter access rules.<br/>
     * When prefilter is enabled, trust actions are rewritten to permit; if a rule has both permit and trust
     * lines, its numbered lines are collapsed into the last permit line, renumbered to the first line number.
     *
     * @param ruleUuids        access rules batch
     * @param cliCommandsBatch cli commands which associated with access rules batch
     * @return resolved access rules
     */
    public List<CliCommand> resolvePrefilterAccessRulesBatch(List<String> ruleUuids, List<CliCommand> cliCommandsBatch) {
        // Reads the policy from the configuration repository again on every batch call.
        if (isPrefilterEnabled()) {
            ArrayList<CliCommand> filteredCliCommands = new ArrayList<>();
            // Grouping by owner and then walking ruleUuids emits commands rule by rule in UUID
            // order, dropping any command whose owner is not in ruleUuids.
            Map<String, List<CliCommand>> groupedCommands = cliCommandsBatch.stream()
                .collect(Collectors.groupingBy(CliCommand::getOwnerUuid));

            ruleUuids.forEach(uuid -> {
                List<CliCommand> cliCommands = groupedCommands.get(uuid);
                // Skip uuids which don't have any cli commands left
                if (cliCommands != null) filteredCliCommands.addAll(resolvePrefilterCommands(cliCommands));
            });

            return filteredCliCommands;
        }

        // With prefilter off, the batch comes back as the same list in the same order.
        return cliCommandsBatch;
    }

    /**
     * Resolve prefilter rules. Add/Remove rules are handled separately.
     *
     * @param cliCommands to resolve
     * @return resolved command lines
     */
    private List<CliCommand> resolvePrefilterCommands(List<CliCommand> cliCommands) {
        List<CliCommand> positiveCommands = new ArrayList<>();
        List<CliCommand> negativeCommands = new ArrayList<>();

        // Commands of any other type are discarded here.
        for (CliCommand cliCommand : cliCommands) {
            if (CommandType.ADD_ACCESS_RULE.equals(cliCommand.getType())) {
                positiveCommands.add(cliCommand);
            } else if (CommandType.REMOVE_ACCESS_RULE.equals(cliCommand.getType())) {
                negativeCommands.add(cliCommand);
            }
        }

        return ListUtils.union(resolveNegativeCommands(negativeCommands), resolvePositiveCommands(positiveCommands));
    }

    private List<CliCommand> resolvePositiveCommands(List<CliCommand> cliCommands) {
        Pattern trustLinePattern = Pattern.compile(getPattern(AcRuleAction.TRUST, false));
        Pattern permitLinePattern = Pattern.compile(getPattern(AcRuleAction.PERMIT, false));

        // Both actions present means the group collapses to one line; otherwise each trust line is
        // swapped for permit.
        boolean hasTrustAndPermitActions = hasTrustAndPermitActions(cliCommands, permitLinePattern, trustLinePattern);
        if (hasTrustAndPermitActions) {
            return removeRedundantLines(cliCommands);
        } else {
            return replaceRuleActionsWithPermit(cliCommands, false);
        }
    }

    private List<CliCommand> resolveNegativeCommands(List<CliCommand> cliCommands) {
        Pattern trustLinePattern = Pattern.compile(getPattern(AcRuleAction.TRUST, true));
        Pattern permitLinePattern = Pattern.compile(getPattern(AcRuleAction.PERMIT, true));

        boolean hasTrustAndPermitActions = hasTrustAndPermitActions(cliCommands, permitLinePattern, trustLinePattern);
        if (hasTrustAndPermitActions) {
            return removeRedundantNegateLine(cliCommands);
        } else {
            return replaceRuleActionsWithPermit(cliCommands, true);
        }
    }

    /**
     * The first line matching the removal prefix is overwritten with the last PERMIT removal line,
     * and every later removal line is dropped; lines without that prefix pass through unchanged.
     */
    private List<CliCommand> removeRedundantNegateLine(List<CliCommand> cliCommands) {
        Pattern permitLinePattern = Pattern.compile(getPattern(AcRuleAction.PERMIT, true));
        Pattern defaultLinePattern = Pattern.compile(NEGATE_PATTERN);
        List<CliCommand> result = new ArrayList<>();
        boolean lastActionLineFound = false;

        for (CliCommand cliCommand : cliCommands) {
            if (!defaultLinePattern.matcher(cliCommand.getCommand()).find()) {
                result.add(cliCommand);
            } else if (!lastActionLineFound) {
                // Cannot throw here, because hasTrustAndPermitActions already found a PERMIT
                // removal line.
                String lastActionLine = getLastActionLine(cliCommands, permitLinePattern);
                cliCommand.setCommand(lastActionLine);
                result.add(cliCommand);
                lastActionLineFound = true;
            }
        }
        return result;
    }

    /**
     * Lines without a numbered ACL prefix pass through unchanged.
     */
    private List<CliCommand> removeRedundantLines(List<CliCommand> cliCommands) {
        Pattern permitLinePattern = Pattern.compile(getPattern(AcRuleAction.PERMIT, false));
        Pattern defaultLinePattern = Pattern.compile(PATTERN);
        List<CliCommand> result = new ArrayList<>();
        boolean lastActionLineFound = false;

        for (CliCommand cliCommand : cliCommands) {
            if (!defaultLinePattern.matcher(cliCommand.getCommand()).find()) {
                result.add(cliCommand);
            } else if (!lastActionLineFound) {
                // The first numbered line is replaced by the last permit line, renumbered to the first line number;
                // the remaining numbered lines are dropped.
                String lastActionLine = getLastActionLine(cliCommands, permitLinePattern);
                int ruleIndex = getRuleIndex(cliCommands, defaultLinePattern);
                String line = permitLinePattern.matcher(lastActionLine).replaceAll(getReplacementPattern(ruleIndex));

                cliCommand.setCommand(line);
                result.add(cliCommand);
                lastActionLineFound = true;
            }
        }
        return result;
    }

    /**
     * Searches from the end, so the last matching command wins; asPredicate uses find, so the
     * pattern may sit anywhere in the line.
     */
    private String getLastActionLine(List<CliCommand> cliCommands, Pattern pattern) {
        Predicate<String> permitLinePredicate = pattern.asPredicate();

        return Lists.reverse(cliCommands).stream()
            .map(CliCommand::getCommand)
            .filter(permitLinePredicate)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Must contain at least 1 action line"));
    }

    /**
     * Permit is tested before trust, so a line matching both counts only as permit. Returns as
     * soon as both have been seen, and false for an empty list.
     */
    private boolean hasTrustAndPermitActions(List<CliCommand> cliCommands, Pattern permitLinePattern, Pattern trustLinePattern) {
        boolean hasPermit = false;
        boolean hasTrust = false;

        for (CliCommand cliCommand : cliCommands) {
            if (permitLinePattern.matcher(cliCommand.getCommand()).find()) {
                hasPermit = true;
            } else if (trustLinePattern.matcher(cliCommand.getCommand()).find()) {
                hasTrust = true;
            }

            if (hasPermit && hasTrust) return true;
        }

        return false;
    }

    private int getRuleIndex(List<CliCommand> cliCommands, Pattern pattern) {
        return cliCommands.stream()
            .map(CliCommand::getCommand)
            .map(pattern::matcher)
            .filter(Matcher::find)
            .findFirst()
            .map(matcher -> matcher.group(1))
            .map(Integer::parseInt)
            .orElse(DEFAULT_LINE_NUMBER);
    }

    /**
     * Changes and returns the same list. Additions keep their number through $1, so a TRUST line
     * at 7 becomes a PERMIT line at 7 with the rest unchanged; removals get the fixed PERMIT
     * removal prefix.
     */
    private List<CliCommand> replaceRuleActionsWithPermit(List<CliCommand> cliCommands, boolean negateCommands) {
        Pattern pattern = Pattern.compile(getPattern(AcRuleAction.TRUST, negateCommands));
        String replacement = negateCommands
            ? getPattern(AcRuleAction.PERMIT, true)
            : REPLACEMENT_PATTERN;

        for (CliCommand cliCommand : cliCommands) {
            String command = pattern.matcher(cliCommand.getCommand()).replaceAll(replacement);
            cliCommand.setCommand(command);
        }
        return cliCommands;
    }

    /**
     * Builds the regex prefix for one action; removal lines use the unnumbered prefix.
     */
    private String getPattern(AcRuleAction ruleAction, boolean negateCommands) {
        return negateCommands
            ? NEGATE_PATTERN + " " + ruleAction.getCommandToken()
            : PATTERN + " " + ruleAction.getCommandToken();
    }

    /**
     * For example, 5 gives the numbered PERMIT prefix for position 5.
     */
    private String getReplacementPattern(int ruleNumber) {
        return String.format(REPLACEMENT_WITHOUT_RULE_NUMBER, ruleNumber);
    }

    /**
     * Reads the configured policy, not the deploying one, by the same fixed UUID the collector
     * uses.
     */
    private boolean isPrefilterEnabled() {
        AccessPolicy accessPolicy = configurationEntityRepository.getObjectByUuid(AccessPolicy.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", repositoryParam);

        return isPrefilterEnabled(accessPolicy);
    }
}
