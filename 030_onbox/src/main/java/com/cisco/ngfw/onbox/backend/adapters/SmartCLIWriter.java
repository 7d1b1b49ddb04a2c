/*
 * Fills in a SmartCLI template by adding instances of repeatable lines and assigning variable
 * values to them. Each line holds a list of variable sets, and the methods act on its last set, so
 * callers duplicate a line first and then set values on it or enable it. The constructor builds a
 * qualifier lookup and each line's descendant list once. Duplicating a line also duplicates its
 * descendants, and a value set on a branching line is pushed down to the descendant sets of that
 * same instance. A separate context map lets callers keep their own values alongside the writer.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.backend.cli.smartcli.TemplateUtil;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

public class SmartCLIWriter {
    private SmartCLI entity;
    private Map<String, Line> lineMap;
    /**
     * Maps each line's self qualifier to all of its transitive descendants, with every line listed
     * after its parent; duplicateLine relies on that order.
     */
    private Map<String, List<String>> descendantsMap;
    /**
     * Free key-value store for callers, separate from the template; only get and put touch it.
     */
    private Map<String, Object> context;

    public SmartCLIWriter(SmartCLI entity) {
        this.entity = entity;
        this.entity.setSystemDefined(false);
        lineMap = TemplateUtil.lineMap(entity);
        context = new HashMap<>();
        // Collectors.toMap throws IllegalStateException if two lines share a self qualifier, so
        // qualifiers must be unique; each list starts empty and is filled on the next line.
        descendantsMap = entity.getLines().stream().collect(Collectors.toMap(Line::getSelfQualifier, l -> new ArrayList<>()));
        descendantsMap.forEach(this::findChildren);
    }

    /**
     * Appends the direct children of selfQualifier and then recurses into each one, so a line
     * always follows its parent: for children c1 and c2 of X the list becomes c1, c2, then c1's
     * descendants, then c2's. Each level rescans all lines.
     */
    private void findChildren(String selfQualifier, List<String> children) {
        List<String> childrenQualifiers = entity.getLines().stream()
                .filter(l -> StringUtils.equals(l.getParentQualifier(), selfQualifier))
                .map(Line::getSelfQualifier).collect(Collectors.toList());
        children.addAll(childrenQualifiers);
        for (String childQualifier : childrenQualifiers) {
            findChildren(childQualifier, children);
        }
    }

    /**
     * The line must have at least one variable set; the last set is the instance that setValue and
     * enable act on.
     */
    private SmartCLIVariableSet lastVariableSet(Line line) {
        return line.getSmartCLIVariableSets().get(line.getSmartCLIVariableSets().size() - 1);
    }

    /**
     * Appends a new instance to the line, shaped like its current last one, with values cleared
     * unless they come from branching ancestors.
     */
    private void addVariableSet(Line line) {
        SmartCLIVariableSet lastVariableSet = lastVariableSet(line);
        Line parent = lineMap.get(line.getParentQualifier());
        SmartCLIVariableSet lastParentVariableSet = (parent != null) ? lastVariableSet(parent) : lastVariableSet;
        // A child's path is its parent's last path, a slash, the parent's last selfId and the
        // child's qualifier, so parent path P with selfId 2 and qualifier Q give P/2Q. A line
        // without a parent keeps its own last path.
        String qualifiedPath = (parent != null) ? String.format("%s/%d%s", lastParentVariableSet.getQualifiedPath(),
                lastParentVariableSet.getSelfId(), line.getSelfQualifier()) : lastVariableSet.getQualifiedPath();
        int selfId = 0;
        // selfId counts instances under one path. If the line's last set is already at P/2Q with
        // selfId 0, the new set gets 1. After the parent was duplicated to selfId 3 the path is
        // P/3Q, and numbering restarts at 0.
        if (StringUtils.equals(lastVariableSet.getQualifiedPath(), qualifiedPath)) {
            selfId = lastVariableSet.getSelfId() + 1;
        }

        SmartCLIVariableSet newVariableSet = new SmartCLIVariableSet();
        newVariableSet.setQualifiedPath(qualifiedPath);
        newVariableSet.setSelfId(selfId);
        // collect variables of the enclosing chain of branching parents
        Map<String, SmartCLIVariable> branchVariables = new HashMap<>();
        // Walks up only while each ancestor has branchOn set and stops at the first one that does
        // not; an outer ancestor overwrites a nearer one's variable of the same name.
        while (parent != null && parent.getBranchOn() != null) {
            SmartCLIVariableSet variableSet = lastVariableSet(parent);
            variableSet.getSmartCLIVariables().forEach(v -> {SmartCLIVariable variable = branchVariables.put(v.getName(), v);});
            parent = lineMap.get(parent.getParentQualifier());
        }

        // Copies each variable's properties, then takes value and entity value from a same-named
        // branch variable so the new instance inherits the branch selection; all other variables
        // are cleared.
        for (SmartCLIVariable variable : lastVariableSet.getSmartCLIVariables()) {
            SmartCLIVariable variableCopy = new SmartCLIVariable();
            BeanUtils.copyProperties(variable, variableCopy);
            if (branchVariables.containsKey(variable.getName())) {
                SmartCLIVariable branchVariable = branchVariables.get(variable.getName());
                variableCopy.setValue(branchVariable.getValue());
                variableCopy.setEntityValue(branchVariable.getEntityValue());
            }
            else {
                variableCopy.setValue(null);
                variableCopy.setEntityValue(null);
            }
            newVariableSet.getSmartCLIVariables().add(variableCopy);
        }

        line.getSmartCLIVariableSets().add(newVariableSet);
    }

    /**
     * The line gets its new set first, then each descendant in descendantsMap order, so every
     * child's path is built from its parent's freshly added selfId.
     */
    private void duplicateLine(String qualifier) {
        Line line = lineMap.get(qualifier);
        addVariableSet(line);
        for (String childQualifier : descendantsMap.get(line.getSelfQualifier())) {
            Line childLine = lineMap.get(childQualifier);
            addVariableSet(childLine);
        }
    }

    /**
     * Adds a new instance of a repeatable line only when its last instance is enabled; an unused
     * last instance is left in place to be filled. A non-repeatable line raises
     * IllegalArgumentException.
     */
    public void duplicateLast(String qualifier) {
        Line line = lineMap.get(qualifier);

        if (!line.getRepeatable()) {
            throw new IllegalArgumentException(String.format("%s is not repeatable", qualifier));
        }

        SmartCLIVariableSet lastVariableSet = lastVariableSet(line);

        if (lastVariableSet != null && lastVariableSet.getEnabled()) {
            duplicateLine(qualifier);
        }
    }

    /**
     * Updates only the first variable with the given name; if no name matches, nothing changes.
     */
    @SuppressWarnings("unchecked")
    private void setValue(@NotNull SmartCLIVariableSet variableSet, @NotNull String variableName, @NotNull Object value) {
        for (SmartCLIVariable variable : variableSet.getSmartCLIVariables()) {
            if (!StringUtils.equals(variable.getName(), variableName)) {
                continue;
            }

            switch (variable.getVariableType().getMetaType()) {
                case ENTITIES:
                case VALUE:
                    variable.setValue(String.valueOf(value));
                    // Collections become one space-separated string: entity names when every
                    // element is a ConfigEntity, so entities x and y give "x y", otherwise each
                    // element's String.valueOf.
                    if (value instanceof Collection) {
                        List<String> entityNames = new ArrayList<>();
                        if (((Collection) value).stream().allMatch(o -> o instanceof ConfigEntity)) {
                            for (Object object: (Collection) value) {
                                entityNames.add(((ConfigEntity) object).getName());
                            }
                        }
                        else {
                            for (Object object: (Collection) value) {
                                entityNames.add(String.valueOf(object));
                            }
                        }
                        variable.setValue(String.join(" ", entityNames));
                    }
                    break;
                case CONSTANT:
                    variable.setValue(String.valueOf(value));
                    if (value instanceof EnumType) {
                        variable.setValue(((EnumType) value).getEnumValue());
                    }
                    break;
                // Values that are not a ConfigEntity are ignored here without error.
                case ENTITY:
                    if (value instanceof ConfigEntity) {
                        variable.setEntityValue((ConfigEntity) value);
                    }
                    break;
                case UNKNOWN:
                    throw new IllegalArgumentException("Unidentified variable type (" + variable.getVariableType() + ")");
            }
            break;
        }
    }

    /**
     * Ignores an unknown qualifier, a null name or value, and an empty collection; otherwise
     * enables the line's last instance and sets the variable there.
     */
    public void setValue(@NotNull String qualifier, @Nullable String variableName, @Nullable Object value) {
        Line line = lineMap.get(qualifier);

        if (line == null || variableName == null || value == null) {
            return;
        }

        if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
            return;
        }

        SmartCLIVariableSet variableSet = lastVariableSet(line);
        variableSet.setEnabled(true);
        setValue(variableSet, variableName, value);

        // For a branching line, the same variable is also set in descendant instances under this
        // exact instance. With last path P and selfId 1, a direct child Q gives P/1Q. Sets at P/1Q
        // or below it, such as P/1Q/0R, are updated, while P/2Q, which belongs to another
        // instance, is not.
        if (line.getBranchOn() != null && !descendantsMap.get(line.getSelfQualifier()).isEmpty()) {
            String parentQualifiedPath = String.format("%s/%s", variableSet.getQualifiedPath(), variableSet.getSelfId());
            List<String> childPaths = entity.getLines().stream()
                    .filter(l -> StringUtils.equals(l.getParentQualifier(), line.getSelfQualifier()))
                    .map(l -> parentQualifiedPath + l.getSelfQualifier()).collect(Collectors.toList());
            for (String branch : descendantsMap.get(line.getSelfQualifier())) {
                List<SmartCLIVariableSet> childrenVariableSets = lineMap.get(branch).getSmartCLIVariableSets().stream()
                        .filter(v -> childPaths.stream().anyMatch(p -> StringUtils.equals(v.getQualifiedPath(), p)
                                || StringUtils.startsWith(v.getQualifiedPath(), p + "/")))
                        .collect(Collectors.toList());
                for (SmartCLIVariableSet childVariableSet : childrenVariableSets) {
                    setValue(childVariableSet, variableName, value);
                }
            }
        }
    }

    /**
     * An unknown qualifier is ignored; only the last instance is enabled.
     */
    public void enable(@NotNull String qualifier) {
        Line line = lineMap.get(qualifier);
        if (line != null) {
            SmartCLIVariableSet variableSet = lastVariableSet(line);
            variableSet.setEnabled(true);
        }
    }

    /**
     * Enables only when the condition is Boolean.TRUE; a null condition or a null array does
     * nothing.
     */
    public void enableIfTrue(@Nullable Boolean condition, @Nullable String... qualifiers) {
        if (condition == null || !condition || qualifiers == null) {
            return;
        }

        for (String qualifier : qualifiers) {
            enable(qualifier);
        }
    }

    public void enableIfFalse(@Nullable Boolean condition, @Nullable String... qualifiers) {
        // A null condition maps to false here, so only an explicit false enables the qualifiers.
        enableIfTrue(condition != null && !condition, qualifiers);
    }

    /**
     * Enables exactly one of the two lines; a null condition enables neither.
     */
    public void enableMutual(@Nullable Boolean condition, @NotNull String trueQualifier, @NotNull String falseQualifier) {
        if (condition == null) {
            return;
        }

        enable(condition ? trueQualifier : falseQualifier);
    }

    public Object get(String key) {
        return context.get(key);
    }

    public void put(String key, Object value) {
        context.put(key, value);
    }

    public SmartCLI getEntity() {
        return entity;
    }
}
