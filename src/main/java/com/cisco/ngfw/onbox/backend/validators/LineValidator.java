/*
 * Validates a SmartCLI entity against its template in three stages, and each stage runs only when
 * the earlier ones found nothing. The first stage diffs lines and variables property by property.
 * The second checks that each variable set's qualified path and id follow the line nesting. The
 * third runs semantic checks: enabled state of parent versus child instances, per-variable
 * validation, required lines, repeat counts, duplicates and branch selection. Every check appends
 * MessageData entries to the list that validate returns, and an empty list means no violation.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.cli.smartcli.TemplateUtil;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cli.VariableBase;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Spring component proxied by class, with both collaborating validators supplied through the
 * constructor.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LineValidator {

    private static final Logger LOGGER = Logger.getLogger(LineValidator.class);
    /**
     * Shape of an instance identifier: qualified path, slash, self id; for example "/ospf/0/area"
     * with id 1 gives "/ospf/0/area/1".
     */
    private static final String IDENTIFIER_FORMAT = "%s/%s";
    private SmartCLIVariableValidator smartCLIVariableValidator;
    private PropertyDiffValidator propertyDiffValidator;

    @Autowired
    public LineValidator(SmartCLIVariableValidator smartCLIVariableValidator, PropertyDiffValidator propertyDiffValidator) {
        this.smartCLIVariableValidator = smartCLIVariableValidator;
        this.propertyDiffValidator = propertyDiffValidator;
    }

    /**
     * Walks template and entity lines in step and stops at the end of the shorter list, so extra
     * lines on either side are not reported here. A non-null set from
     * propertyDiffValidator.compare counts as a change, and its property names are joined into the
     * message. Returns an empty list when both arguments are the same object.
     */
    private List<MessageData> validateDiff(final SmartCLI template, final SmartCLI entity) {
        final List<MessageData> violations = new ArrayList<>();
        if (template != entity) {
            final Iterator<Line> templateLineIterator = template.getLines().iterator();
            final Iterator<Line> entityLineIterator = entity.getLines().iterator();
            final Map<String, SmartCLIVariable> variableMap = new HashMap<>();

            while (templateLineIterator.hasNext() && entityLineIterator.hasNext()) {
                final Line templateLine = templateLineIterator.next();
                final Line entityLine = entityLineIterator.next();
                final Set<String> changedProperties = this.propertyDiffValidator.compare(templateLine, entityLine);
                if (changedProperties != null) {
                    violations.add(buildMessage(0, entityLine, StringUtils.join(changedProperties,", ")));
                }
                // Cleared for each line, so a template line without variable sets leaves the map
                // empty and any entity set with variables then fails the size check.
                variableMap.clear();
                if (templateLine.getSmartCLIVariableSets() != null ) {
                    // Only the template's first variable set is the reference, keyed by variable
                    // name; a name repeated within it collapses to one entry and shrinks the map.
                    final List<SmartCLIVariable> templateVariables = templateLine.getSmartCLIVariableSets().iterator().next().getSmartCLIVariables();
                    templateVariables.forEach(var -> variableMap.put(var.getName(), var));
                }
                if (entityLine.getSmartCLIVariableSets() != null) {
                    for (final SmartCLIVariableSet variableSet : entityLine.getSmartCLIVariableSets()) {
                        // A count mismatch is reported once for the set and skips the per-variable
                        // comparison.
                        if (variableSet.getSmartCLIVariables() == null || variableMap.size() != variableSet.getSmartCLIVariables().size() ) {
                            violations.add(buildMessage(0, variableSet, "smartCLIVariables"));
                        } else {
                            for (final SmartCLIVariable entityVariable : variableSet.getSmartCLIVariables()) {
                                final SmartCLIVariable templateVariable = variableMap.get(entityVariable.getName());
                                // An entity variable whose name the template lacks ends this set's
                                // check after one report.
                                if (templateVariable == null) {
                                    violations.add(buildMessage(0, variableSet,  "smartCLIVariables"));
                                    break;
                                } else {
                                    final Set<String> variableDiff = this.propertyDiffValidator.compare(templateVariable, entityVariable);
                                    if (variableDiff != null) {
                                        violations.add(buildMessage(0, variableSet,
                                                StringUtils.join(variableDiff, ", ")));
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        return violations;
    }

    /**
     * Walks the lines with a stack that holds, for each open nesting level, the full instance
     * paths of the parent line's variable sets. Each line's level is compared with the stack
     * depth. One deeper pushes the previous line's instances, and shallower pops; both re-run the
     * same index. Equal depth checks paths and ids. More than one deeper, or a previous line that
     * is not the parent, ends the pass with a level violation.
     */
    public List<MessageData> validateQualifiers(final SmartCLI template, final SmartCLI entity) {
        final List<MessageData> violations = validateDiff(template, entity);
        if (violations.isEmpty()) {
            // Indexed copy so the loop can step back with i-- and revisit a line.
            final List<Line> lines = new ArrayList<>(entity.getLines());
            final Stack<List<String>> qualifierStack = new Stack<>();
            for (int i = 0; i < lines.size(); i++) {
                final Line line = lines.get(i);
                final int sizeDiff = line.getLevel() - qualifierStack.size();
                if (sizeDiff < 0) {
                    // need to clear the stack
                    while (qualifierStack.size() != line.getLevel()) {
                        qualifierStack.pop();
                    }
                    // need to revisit same line now that stack is at correct level
                    i--;

                } else if (sizeDiff == 0) { // same level need to just check that ids match
                    // Top-level instances need a qualified path equal to parentQualifier plus
                    // selfQualifier and ids running 0, 1, 2 in list order.
                    if (line.getLevel() == 0) {
                        int idCounter = 0;
                        for (final SmartCLIVariableSet variableSet : line.getSmartCLIVariableSets()) {
                            final String qualifiedPath = variableSet.getQualifiedPath();

                            if (!qualifiedPath.equals(line.getParentQualifier() + line.getSelfQualifier()) ||
                                    variableSet.getSelfId() != idCounter) {
                                violations.add(buildMessage(1, variableSet,
                                    String.format(IDENTIFIER_FORMAT,
                                            line.getParentQualifier()+line.getSelfQualifier(), idCounter)));
                            }
                            idCounter++;
                        }
                    } else {
                        // Sets must come grouped by parent instance, in the parent's instance
                        // order, because the iterator only moves forward. Each miss advances to
                        // the next parent instance and restarts ids at 0. For example, with parent
                        // instances /ospf/0 and /ospf/1 and self qualifier /area, the sets
                        // /ospf/0/area id 0, /ospf/0/area id 1 and /ospf/1/area id 0 pass.
                        final Iterator<String> parentPathIterator = qualifierStack.peek().iterator();
                        String parentPath = parentPathIterator.next();
                        int idCounter = 0;
                        for (final SmartCLIVariableSet variableSet : line.getSmartCLIVariableSets()) {
                            String expectedQualifiedPath = parentPath + line.getSelfQualifier();
                            while (!expectedQualifiedPath.equals(variableSet.getQualifiedPath())) {
                                if (parentPathIterator.hasNext()) {
                                    parentPath = parentPathIterator.next();
                                    expectedQualifiedPath = parentPath + line.getSelfQualifier();
                                    idCounter = 0;
                                } else {
                                    // No parent instance is left to match, so the set is reported
                                    // against the last expected path and the search stops; the id
                                    // check below still runs.
                                    violations.add(buildMessage(1, variableSet,
                                            String.format(IDENTIFIER_FORMAT,
                                                    expectedQualifiedPath, idCounter)));
                                    break;
                                }
                            }
                            if (variableSet.getSelfId() != idCounter) {
                                violations.add(buildMessage(1, variableSet,
                                        String.format(IDENTIFIER_FORMAT,
                                                expectedQualifiedPath, idCounter)));
                            }
                            idCounter++;
                        }
                    }
                } else if (sizeDiff == 1) {
                    // At index 0 there is no previous line, so the line is compared with itself.
                    final Line prevLine = lines.get((i - 1) < 0 ? 0 : (i - 1));
                    // The line just before a deeper line must be its parent, matched through the
                    // parent's self qualifier.
                    if (!prevLine.getSelfQualifier().equals(line.getParentQualifier())) {
                        //not a parent
                        violations.add(buildMessage(0, line, "level"));
                        return violations;
                    } else {
                        // Records each parent instance as qualifiedPath/selfId, the form with
                        // which the child sets' qualified paths begin.
                        qualifierStack.push(new ArrayList<>());
                        for (final SmartCLIVariableSet variableSet : prevLine.getSmartCLIVariableSets()) {
                            final List<String> instances = qualifierStack.peek();
                            instances.add(variableSet.getQualifiedPath() + "/" + variableSet.getSelfId());
                        }
                    }
                    // need to revisit same line now that stack is increased
                    i--;
                } else {
                    // A jump of more than one level deeper cannot be matched to any parent.
                    violations.add(buildMessage(0, line, "level"));
                    return violations;
                }
            }
        }
        return violations;
    }

    /**
     * Public entry point. Semantic checks run only after the diff and qualifier passes report
     * nothing, so paths, ids and line order can be relied on below.
     */
    public List<MessageData> validate(final SmartCLI template, final SmartCLI entity) {
        final List<MessageData> violations = validateQualifiers(template, entity);

        if (violations.isEmpty()) {
            final Map<String, Line> lineMap = new HashMap<>();
            final Map<String, List<Line>> branchMap = new HashMap<>();

            for (final Line line : entity.getLines()) {

                // Keyed by self qualifier; a later line with the same qualifier replaces an
                // earlier one.
                lineMap.put(line.getSelfQualifier(), line);
                if (line.getBranchOf() != null) {
                    // Inverts branchOf: each branch key maps to every line listing it, and one
                    // line may sit under several keys.
                    for (final String branch : line.getBranchOf()) {
                        final List<Line> branches = branchMap.computeIfAbsent(branch, k -> new ArrayList<>());
                        branches.add(line);
                    }
                }
            }

            // Enabled state for each full instance path, filled in line order, so parent instances
            // are recorded before their children look them up; a parent with no entry counts as
            // enabled.
            final Map<String, Boolean> instanceStateMap = new HashMap<>();

            for (final Line line : entity.getLines()) {
                final Map<String, List<SmartCLIVariableSet>> siblings = new HashMap<>();
                for (final SmartCLIVariableSet variableSet : line.getSmartCLIVariableSets()) {
                    // The list is created for every path even when the set is not added below, so
                    // a group whose parent is disabled stays empty and the required check skips
                    // it.
                    siblings.computeIfAbsent(variableSet.getQualifiedPath(), q -> new ArrayList<>());

                    // If the parent instance is disabled, its children must be disabled too
                    final int pathEndIndex = variableSet.getQualifiedPath().lastIndexOf("/");
                    if (pathEndIndex != -1) {
                        // Cutting the qualified path at its last slash gives the parent instance's
                        // full path; for example "/ospf/0/area" gives "/ospf/0".
                        final String parentPath = variableSet.getQualifiedPath().substring(0, pathEndIndex);
                        if (!instanceStateMap.getOrDefault(parentPath, true) && variableSet.getEnabled()) {
                            violations.add(message(variableSet, "VAL.invalidSmartCliDependentEnabled"));
                        }
                        // Only sets whose parent is enabled or unrecorded take part in the
                        // required-line check.
                        if(instanceStateMap.getOrDefault(parentPath, true)) {
                            siblings.get(variableSet.getQualifiedPath()).add(variableSet);
                        }
                        // Every path starts with '/', top-level ones included (for example
                        // "/ospf"), so every instance is recorded and children see its state.
                        instanceStateMap.put(fullQualifiedPath(variableSet), variableSet.getEnabled());
                    }

                    // Variables of disabled sets are not validated, and each problem found is
                    // placed at the set's full instance path.
                    if (variableSet.getEnabled()) {
                        for (final SmartCLIVariable variable : variableSet.getSmartCLIVariables()) {
                            final MessageData msgData = this.smartCLIVariableValidator.validate(variable, entity);
                            if (msgData != null) {
                                msgData.setLocation(fullQualifiedPath(variableSet));
                                violations.add(msgData);
                            }
                        }
                    }
                }
                siblings.forEach((k,v) -> {
                    // A required line needs at least one enabled set in each non-empty group, that
                    // is, under each enabled parent instance.
                    if (line.getRequired() && !v.isEmpty() && v.stream().noneMatch(SmartCLIVariableSet::getEnabled)) {
                        // Builds a readable command from the CLI template. A word such as
                        // "{{ip.value}}" loses its braces and keeps the text before the first dot,
                        // so "neighbor {{ip.value}}" reads "neighbor <ip>".
                        final String command = Arrays.stream(line.getCliLine().split(" "))
                                .map(w -> w.startsWith("{{") ? String.format("<%s>", w.replaceAll("[}{]", "").split("\\.")[0]) : w)
                                .collect(Collectors.joining(" "));
                        LOGGER.error(String.format("Required line (%s=%s) found disabled", k, command));
                        violations.add(new MessageData("VAL.invalidSmartCliRequiredDisabled",
                                k.substring(0, k.lastIndexOf('/')), // location is the line qualifier
                                v.get(0), // offending bean is the first disabled line
                                new String[]{command}));
                    }
                });

                // lineMap was filled from every line before this loop, so ancestors can be looked
                // up whatever their position.
                validateRepeatability(lineMap, line, violations);

                validateDuplicateVariableSets(line, violations);
            }

            // Branch checks need the complete branchMap, so they run once after all lines are
            // processed.
            validateBranches(branchMap, entity, violations);
        }

        return violations;
    }

    /**
     * Lines that allow duplicates skip this check. Otherwise each set equal to an earlier one, by
     * the set type's equals and hashCode, is reported, and the first occurrence is not.
     */
    private void validateDuplicateVariableSets(Line line, List<MessageData> violations) {
        if (line.getAllowDuplicates()) {
            return;
        }

        final Set<SmartCLIVariableSet> set = new HashSet<>();
        for (SmartCLIVariableSet variableSet : TemplateUtil.variableSets(line)) {
            if (!set.add(variableSet)) {
                violations.add(message(variableSet, "VAL.invalidSmartCliDuplicateConfiguration"));
            }
        }
    }

    /**
     * For each instance of a line with branchOn, the value of the variable that branchOn names
     * picks the key selfQualifier/value; for example "/auth" with value "md5" gives "/auth/md5".
     * Only branch-line sets under this instance's full path plus "/" count. An enabled instance
     * needs an enabled child in the chosen branch, a disabled one must have none, and children in
     * other allowed branches must be disabled.
     */
    private void validateBranches(final Map<String, List<Line>> branchMap,
                                  final SmartCLI entity, final List<MessageData> violations) {
        entity.getLines().stream().filter(l -> l.getBranchOn() != null).forEach(line ->
                line.getSmartCLIVariableSets().forEach(variableSet -> {

                    final String variableSetPath = fullQualifiedPath(variableSet);
                    // branch on variable instance
                    final Optional<SmartCLIVariable> branchVariable = variableSet.getSmartCLIVariables().stream()
                            .filter(v -> line.getBranchOn().equals(v.getName())).findFirst();
                    // With no variable matching branchOn, the value is empty and the allowed-value
                    // list is empty, so no other branch is checked.
                    final String branchValue = branchVariable.map(VariableBase::getValue).orElse("");
                    // branch on allowed values
                    final List<String> allBranchValues = branchVariable.map(SmartCLIVariable::getAllowedEnumValues)
                            .orElse(Collections.emptyList()).stream().map(v -> String.format("%s/%s", line.getSelfQualifier(), v)).collect(Collectors.toList());
                    final String branch = String.format("%s/%s", line.getSelfQualifier(), branchValue);

                    final List<Line> selectedBranches = Optional.ofNullable(branchMap.get(branch)).orElse(Collections.emptyList());
                    // if parent of line is enabled, chosen branch commands must be enabled
                    final List<SmartCLIVariableSet> enabledDependents = selectedBranches.stream()
                            .flatMap(b -> b.getSmartCLIVariableSets().stream())
                            .filter(bv -> bv.getQualifiedPath().startsWith(variableSetPath + "/") && bv.getEnabled())
                            .collect(Collectors.toList());
                    if (variableSet.getEnabled() && enabledDependents.isEmpty()) {
                        LOGGER.error("Pseudo line enabled but none of its children are configured");
                        violations.add(message(variableSet, "VAL.invalidSmartCliBranchRequired", branchValue));
                    }

                    // Each enabled dependent is reported separately.
                    if (!variableSet.getEnabled() && !enabledDependents.isEmpty()) {
                        LOGGER.error("Pseudo line is not enabled but at least one of its children are configured");
                        enabledDependents.forEach(dependent ->
                                violations.add(message(dependent, "VAL.invalidSmartCliDependentEnabled")));
                    }
                    // commands from other branches of same parent should be disabled
                    allBranchValues.stream().filter(bv -> !branch.equals(bv)).forEach(bv -> {
                        // Lines that also belong to the chosen branch are filtered out below, so a
                        // line shared by several branches is not flagged as unchosen.
                        final List<Line> unselectedBranches = Optional.ofNullable(branchMap.get(bv)).orElse(Collections.emptyList());
                        final List<SmartCLIVariableSet> unselectedEnabled = unselectedBranches.stream()
                                .filter(l -> !selectedBranches.contains(l))
                                .flatMap(ub -> ub.getSmartCLIVariableSets().stream())
                                .filter(ubv -> ubv.getQualifiedPath().startsWith(variableSetPath + "/") && ubv.getEnabled())
                                .collect(Collectors.toList());
                        unselectedEnabled.forEach(vs -> {
                            LOGGER.error("A non chosen branch is enabled");
                            violations.add(message(vs, "VAL.invalidSmartCliBranchUsage"));
                        });
                    });
                }));
    }

    /**
     * Applies only to a non-repeatable line with more than one set. Ancestors are followed through
     * lineMap by parent qualifier until a repeatable one turns up. If none does, the second set is
     * reported as an illegal repeat. Otherwise each ancestor instance, from the direct parent up
     * to and including the repeatable ancestor, may hold at most one set of this line.
     */
    private void validateRepeatability(Map<String, Line> lineMap, Line line, List<MessageData> violations) {

        if (line.getSmartCLIVariableSets().size() > 1 && !line.getRepeatable()) {
            // find repeatable parent of this line
            Line parent = lineMap.get(line.getParentQualifier());
            while (parent != null && !parent.getRepeatable()) {
                parent = lineMap.get(parent.getParentQualifier());
            }

            if (parent == null) {
                // no repeating ancestor found for multiple instances of the line. error
                LOGGER.error("Expected repeat does not match with number of variable sets");
                final Iterator<SmartCLIVariableSet> iterator = line.getSmartCLIVariableSets().iterator();
                // The size check above ensures a second set exists.
                iterator.next(); // skip the first valid instance
                violations.add(message(iterator.next(), "VAL.invalidSmartCliLineNotRepeatable")); // report second

            } else {
                //Line is not repeatable, parent is found, verify number instances
                // every instance of each ancestor up to the repeatable one may
                // contain at most one instance of <line>
                final Line repeatableParent = lineMap.get(parent.getParentQualifier());
                // repeatableParent is the repeatable ancestor's own parent and acts as the stop
                // mark, compared by reference, so the walk includes the repeatable ancestor
                // itself.
                parent = lineMap.get(line.getParentQualifier());
                while (repeatableParent != parent) {
                    for (final SmartCLIVariableSet parentVarSet : parent.getSmartCLIVariableSets()) {
                        // The trailing slash limits the prefix match to this instance's own
                        // children; "/a/1/" does not match paths under "/a/10".
                        final String parentQualifiedPath = parentVarSet.getQualifiedPath() + "/" + parentVarSet.getSelfId() + "/" ;
                        boolean matched = false;
                        for (final SmartCLIVariableSet variableSet : line.getSmartCLIVariableSets()) {
                            if (variableSet.getQualifiedPath().startsWith(parentQualifiedPath)) {
                                // The first set under a parent instance is allowed, and each later
                                // one is reported.
                                if (matched) {
                                    LOGGER.error("Actual repeat is not w.r.t a repeatable ancestor");
                                    violations.add(message(variableSet, "VAL.invalidSmartCliLineNotRepeatable"));
                                }
                                matched = true;
                            }
                        }
                    }
                    parent = lineMap.get(parent.getParentQualifier());
                }
            }
        }
    }

    /**
     * For a Line, the type is ignored and the location lists every instance path of the line, or
     * its self qualifier when it has no sets. For a variable set, type 0 selects
     * invalidVariableSetInstance with the qualified path, 1 invalidLineConfiguration with the
     * expected identifier, and 2 invalidLine. Any other type or bean gives null.
     */
    private static MessageData buildMessage(final int violationType, final Object bean,
                                           final String message) {
        if (bean instanceof Line) {
            final Line line = (Line) bean;
            final String location;
            if (line.getSmartCLIVariableSets() != null) {
                location = line.getSmartCLIVariableSets().stream().map(LineValidator::fullQualifiedPath).collect(Collectors.joining(", "));
            } else {
                location = line.getSelfQualifier();
            }
            return new MessageData("VAL.invalidLineInstance",
                    location, line,
                    new String[]{message, line.getSelfQualifier(), line.getSelfQualifier() + "(violated level order)"});
        } else if (bean instanceof SmartCLIVariableSet) {
            final SmartCLIVariableSet variableSet = (SmartCLIVariableSet) bean;
            final String location = fullQualifiedPath(variableSet);

            switch (violationType) {
                case 0: return new MessageData("VAL.invalidVariableSetInstance",
                        location, variableSet,
                        new String[] {message, variableSet.getQualifiedPath()});
                case 1:  return new MessageData("VAL.invalidLineConfiguration", location, variableSet,
                        new String[]{location + "(expected:" + message + ")"});
                case 2: return new MessageData("VAL.invalidLine", location, variableSet, new String[]{message});
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Public helper that places a message at the set's full instance path; the extra arguments
     * fill the template's expressions.
     */
    public static MessageData message(final SmartCLIVariableSet offendingBean, final String messageTemplate,
                                      final String... expressionVariables) {
        return new MessageData(messageTemplate,
                fullQualifiedPath(offendingBean), offendingBean, expressionVariables);
    }

    /**
     * This form is the prefix of child qualified paths and the key of instanceStateMap, so both
     * lookups agree.
     */
    private static String fullQualifiedPath(final SmartCLIVariableSet variableSet) {
        return String.format(IDENTIFIER_FORMAT, variableSet.getQualifiedPath(), variableSet.getSelfId());
    }
}
