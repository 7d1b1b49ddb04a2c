package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.backend.cli.smartcli.CLITemplateManager;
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

/**
 * A customized writer that fills the variable sets of the lines in {@link SmartCLI#getLines()}
 * of {@link #getEntity()}, in order to write object graph models to a smart cli entity.
 */
public class SmartCLIWriter {

    /**
     * Smart cli entity of manager facade (custom reader/writer for smart cli)
     */
    private SmartCLI entity;

    /**
     * A map of qualifier and smart cli line extracted from {@link #entity}
     */
    private Map<String, Line> lineMap;

    /**
     * A map of qualifier of lines and qualifiers of all their descendant lines
     */
    private Map<String, List<String>> descendantsMap;

    /**
     * A map containing runtime configs
     */
    private Map<String, Object> context;

    public SmartCLIWriter(SmartCLI entity) {
        // Every SmartCLI passed in is marked not system defined, even before anything is written.
        this.entity = entity;
        // The written entity is not system defined
        this.entity.setSystemDefined(false);
        this.lineMap = TemplateUtil.lineMap(entity);
        this.context = new HashMap<>();
        // toMap throws IllegalStateException if two lines share a self qualifier.
        this.descendantsMap = entity.getLines().stream()
                .collect(Collectors.toMap(Line::getSelfQualifier, l -> new ArrayList<>()));
        // Each line gets all of its descendants, depth first, for example [child, grandchild,
        // child2].
        this.descendantsMap.forEach(this::findChildren);
    }

    /**
     * Finds the descendants of the line for a self qualifier
     *
     * @param selfQualifier self qualifier of the parent/self line/node
     * @param children list to which the found descendants nodes to be added
     */
    private void findChildren(String selfQualifier, List<String> children) {
        List<String> childrenQualifiers = entity.getLines().stream()
                .filter(l -> StringUtils.equals(l.getParentQualifier(), selfQualifier))
                .map(Line::getSelfQualifier)
                .collect(Collectors.toList());
        children.addAll(childrenQualifiers);
        for (String childQualifier : childrenQualifiers) {
            findChildren(childQualifier, children);
        }
    }

    /**
     * Gets the last variable set from the smart line. A new variable set will be added when
     * {@code addVariableSet} is invoked.
     *
     * @param line smart line (represents the write operation)
     * @return the last variable set found in the line
     */
    private SmartCLIVariableSet lastVariableSet(Line line) {
        // The line must already have at least one variable set. An empty list throws
        // IndexOutOfBoundsException.
        return line.getSmartCLIVariableSets().get(line.getSmartCLIVariableSets().size() - 1);
    }

    /**
     * Adds a variable set to the {@link SmartCLIWriter#entity}
     *
     * @param line smart line for which new variable set should be created
     */
    private void addVariableSet(Line line) {
        SmartCLIVariableSet lastVariableSet = lastVariableSet(line);
        Line parent = lineMap.get(line.getParentQualifier());
        // A child path is built from the parent's newest set, for example parent path "a" with
        // self id 1 and qualifier "/b" gives "a/1/b". This matches the parent key that the reader
        // strips back off.
        SmartCLIVariableSet lastParentVariableSet = (parent != null) ? lastVariableSet(parent) : lastVariableSet;
        String qualifiedPath = (parent != null) ?
                String.format("%s/%d%s", lastParentVariableSet.getQualifiedPath(), lastParentVariableSet.getSelfId(),
                        line.getSelfQualifier()) : lastVariableSet.getQualifiedPath();
        // The self id restarts at 0 under a new parent set. It is incremented only when the path
        // matches the previous set's path.
        int selfId = 0;
        if (StringUtils.equals(lastVariableSet.getQualifiedPath(), qualifiedPath)) {
            selfId = lastVariableSet.getSelfId() + 1;
        }
        // When line is associated with the branching inherit parent's variables
        SmartCLIVariableSet newVariableSet = new SmartCLIVariableSet();
        newVariableSet.setQualifiedPath(qualifiedPath);
        newVariableSet.setSelfId(selfId);
        // Collects the variables of the branching ancestors, the nearer ancestor being overridden by the farther one
        Map<String, SmartCLIVariable> branchVariables = new HashMap<>();
        // Farther ancestors overwrite nearer ones for the same variable name, so the outermost
        // branching value is used. The climb stops at the first ancestor that does not branch.
        while (parent != null && parent.getBranchOn() != null) {
            SmartCLIVariableSet variableSet = lastVariableSet(parent);
            variableSet.getSmartCLIVariables().forEach(v -> {
                SmartCLIVariable replaced = branchVariables.put(v.getName(), v);
            });
            parent = lineMap.get(parent.getParentQualifier());
        }
        // Copies the variables of {@code line}, taking values inherited from branching ancestors and clearing the rest
        for (SmartCLIVariable variable : lastVariableSet.getSmartCLIVariables()) {
            SmartCLIVariable variableCopy = new SmartCLIVariable();
            // This is a shallow copy. Value and entity are then set explicitly, so the new set
            // does not share them with the previous set.
            BeanUtils.copyProperties(variable, variableCopy);
            if (branchVariables.containsKey(variable.getName())) {
                SmartCLIVariable branchVariable = branchVariables.get(variable.getName());
                variableCopy.setValue(branchVariable.getValue());
                variableCopy.setEntityValue(branchVariable.getEntityValue());
            } else {
                variableCopy.setValue(null);
                variableCopy.setEntityValue(null);
            }
            newVariableSet.getSmartCLIVariables().add(variableCopy);
        }
        // The new set keeps its default enabled flag, so it stays unwritten until setValue or
        // enable is called.
        line.getSmartCLIVariableSets().add(newVariableSet);
    }

    /**
     * Duplicates the last variable set added for line represented by the qualifier and duplicates
     * the same in all the children branched lines
     *
     * @param qualifier qualified of the variable (branched node)
     */
    private void duplicateLine(String qualifier) {
        Line line = lineMap.get(qualifier);
        addVariableSet(line);
        // Parents come before descendants in the map's order, so each child builds its path from
        // the parent set that was just added.
        for (String childQualifier : descendantsMap.get(line.getSelfQualifier())) {
            addVariableSet(lineMap.get(childQualifier));
        }
    }

    /**
     * Duplicates the variable set added. The qualifier is expected to be a line on which branching occurs
     *
     * @param qualifier qualifier of the line to be duplicated
     */
    public void duplicateLast(String qualifier) {
        // An unknown qualifier makes line null, and a NullPointerException is thrown here.
        Line line = lineMap.get(qualifier);
        if (!line.getRepeatable()) {
            throw new IllegalArgumentException(String.format("%s is not repeatable", qualifier));
        }
        // Prevents adding duplicate if last variable set is not enabled
        SmartCLIVariableSet lastVariableSet = lastVariableSet(line);
        // If the last set was never enabled, it is reused instead of stacking an empty one.
        if (lastVariableSet != null && lastVariableSet.getEnabled()) {
            duplicateLine(qualifier);
        }
    }

    /**
     * Sets the value of a variable in the given variable set
     *
     * @param variableSet variable set to be filled
     * @param variableName name of the variable
     * @param value value of the variable
     */
    private void setValue(@NotNull SmartCLIVariableSet variableSet, @NotNull String variableName,
                          @NotNull Object value) {
        for (SmartCLIVariable variable : variableSet.getSmartCLIVariables()) {
            if (!StringUtils.equals(variable.getName(), variableName)) {
                continue;
            }
            switch (variable.getVariableType().getMetaType()) {
                case VALUE:
                case ENTITIES:
                    // This is written first as a fallback. A collection then overwrites it with
                    // space-joined names.
                    variable.setValue(String.valueOf(value));
                    if (value instanceof Collection) {
                        List<String> entityNames = new ArrayList<>();
                        // If all the values are instances of descendants of ConfigEntity, then proxied entity names
                        // will be added to variable
                        if (((Collection) value).stream().allMatch(o -> (o instanceof ConfigEntity))) {
                            for (Object object : (Collection) value) {
                                entityNames.add(CLITemplateManager.getProxiedEntityName((ConfigEntity) object));
                            }
                        } else {
                            for (Object object : (Collection) value) {
                                entityNames.add(String.valueOf(object));
                            }
                        }
                        variable.setValue(String.join(" ", entityNames));
                    }
                    break;
                case CONSTANT:
                    variable.setValue(String.valueOf(value));
                    // For EnumType constants, the enum value replaces the plain string form.
                    if (value instanceof EnumType) {
                        variable.setValue(((EnumType) value).getEnumValue());
                    }
                    break;
                case ENTITY:
                    // A value that is not a ConfigEntity is ignored silently for ENTITY variables.
                    if (value instanceof ConfigEntity) {
                        variable.setEntityValue((ConfigEntity) value);
                    }
                    break;
                case UNKNOWN:
                    throw new IllegalArgumentException("Unidentified variable type (" + variable.getVariableType() + ")");
                default:
                    break;
            }
            // Only the first variable with a matching name is set.
            break;
        }
    }

    /**
     * Sets the value of a variable in the last variable set for line represented by its {@code qualifier}
     * in the smart {@link #entity}
     *
     * @param qualifier qualifier of the line
     * @param variableName name of the variable
     * @param value value of the variable
     */
    public void setValue(@NotNull String qualifier, @Nullable String variableName, @Nullable Object value) {
        Line line = lineMap.get(qualifier);
        // A null name or value, or an unknown line, does nothing. The set is not enabled either.
        if (line != null && variableName != null && value != null) {
            if (value instanceof Collection) {
                // Do not write line when collection is empty
                if (((Collection) value).isEmpty()) {
                    return;
                }
            }
            SmartCLIVariableSet variableSet = lastVariableSet(line);
            variableSet.setEnabled(true);
            setValue(variableSet, variableName, value);
            // The value is pushed into descendant sets under this parent set, so branched children
            // inherit it. The prefix ends with "/", so "p/1/" does not match "p/10/".
            if (line.getBranchOn() != null && !descendantsMap.get(line.getSelfQualifier()).isEmpty()) {
                String parentQualifiedPath = String.format("%s/%s", variableSet.getQualifiedPath(),
                        variableSet.getSelfId());
                for (String branch : descendantsMap.get(line.getSelfQualifier())) {
                    List<SmartCLIVariableSet> childrenVariableSets = lineMap.get(branch).getSmartCLIVariableSets()
                            .stream()
                            .filter(v -> v.getQualifiedPath().startsWith(parentQualifiedPath + "/"))
                            .collect(Collectors.toList());
                    for (SmartCLIVariableSet childVariableSet : childrenVariableSets) {
                        setValue(childVariableSet, variableName, value);
                    }
                }
            }
        }
    }

    /**
     * Sets a variable set enabled in the entity
     *
     * @param qualifier qualifier of the line whose variable set should be enabled
     */
    public void enable(@NotNull String qualifier) {
        Line line = lineMap.get(qualifier);
        if (line != null) {
            SmartCLIVariableSet variableSet = lastVariableSet(line);
            variableSet.setEnabled(true);
        }
    }

    /**
     * Sets all the variable sets enabled if the {@code condition} is true
     *
     * @param condition condition boolean argument
     * @param qualifiers qualifiers of lines to be enabled if the condition is true
     */
    public void enableIfTrue(@Nullable Boolean condition, @Nullable String... qualifiers) {
        // A null condition counts as false.
        if (condition != null && condition && qualifiers != null) {
            for (String qualifier : qualifiers) {
                enable(qualifier);
            }
        }
    }

    /**
     * Sets all the variable sets enabled if the {@code condition} is false
     *
     * @param condition condition boolean argument
     * @param qualifiers qualifiers of lines to be enabled if the condition is false
     */
    public void enableIfFalse(@Nullable Boolean condition, @Nullable String... qualifiers) {
        // A null condition enables nothing here as well.
        enableIfTrue((condition != null && !condition), qualifiers);
    }

    /**
     * Sets {@code trueQualifier} if condition is true; {@code falseQualifier otherwise}.
     *
     * @param condition condition boolean argument
     * @param trueQualifier qualifier of the line to be enabled if the condition is true
     * @param falseQualifier qualifier of the line to be enabled if the condition is false
     */
    public void enableMutual(@Nullable Boolean condition, @NotNull String trueQualifier,
                             @NotNull String falseQualifier) {
        // A null condition enables neither line.
        if (condition != null) {
            enable(condition ? trueQualifier : falseQualifier);
        }
    }

    /**
     * Retrieves an runtime config from {@code context}
     *
     * @param key key name of the config
     * @return the config found; null if in case not found
     */
    public Object get(String key) {
        return context.get(key);
    }

    /**
     * Stores an runtime config {@code value} by mapping the value to the given {@code key} in {@code context}
     *
     * @param key key name of the config
     * @param value config value to be stored
     */
    public void put(String key, Object value) {
        context.put(key, value);
    }

    public SmartCLI getEntity() {
        return entity;
    }
}
