/*
 * Static helpers for reading SmartCLI template data. They build a lookup ContextParam for a
 * template by name and category, index a template's lines by self qualifier, pick the enabled
 * variable sets of a line, and read variable values as strings or as config entities. A value is
 * resolved by scanning a set's variables for an exact name, with the default used when the value
 * is null. Entity values are loaded again through a ValidationContext when one is given. The
 * methods keep no state and can be called in any order.
 */
package com.cisco.ngfw.onbox.backend.cli.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.validators.ContextParam;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateUtil {
    public static ContextParam getContextParam(String templateCategory, String templateName) {
        ContextParam contextParam = new ContextParam();
        // Both filters use EQUALS, so a match needs the exact template name and the exact
        // category.
        contextParam.setFilterCriterias(Arrays.asList(
                new FilterCriteria("templateName", templateName, FilterCriteria.Operator.EQUALS.getOperator()),
                new FilterCriteria("templateCategory", templateCategory, FilterCriteria.Operator.EQUALS.getOperator())
        ));
        contextParam.setIgnoreDelete(false);
        return contextParam;
    }

    public static MessageData message(SmartCLIVariableSet offendingBean, String messageTemplate, String... expressionVariables) {
        // Ties the message to the offending set through identifier, so the message carries the
        // set's path and id.
        return new MessageData(messageTemplate, identifier(offendingBean), offendingBean, expressionVariables);
    }

    public static Map<String, Line> lineMap(SmartCLI smartCLI) {
        // Keyed by each line's self qualifier; when two lines share one, the later line in the
        // collection replaces the earlier.
        Map<String, Line> lineMap = new HashMap<>();
        for (Line line : smartCLI.getLines()) {
            lineMap.put(line.getSelfQualifier(), line);
        }
        return lineMap;
    }

    public static List<SmartCLIVariableSet> variableSets(Line line) {
        // Keeps the enabled sets in line order; a null line gives an empty list rather than null.
        List<SmartCLIVariableSet> variableSets = new ArrayList<>();
        if (line != null) {
            for (SmartCLIVariableSet variableSet : line.getSmartCLIVariableSets()) {
                if (variableSet.getEnabled()) {
                    variableSets.add(variableSet);
                }
            }
        }
        return variableSets;
    }

    public static SmartCLIVariableSet variableSet(Line line) {
        // Applies the same filter as variableSets but stops at the first enabled set; returns null
        // when the line is null or no set is enabled.
        if (line != null) {
            for (SmartCLIVariableSet variableSet : line.getSmartCLIVariableSets()) {
                if (variableSet.getEnabled()) {
                    return variableSet;
                }
            }
        }
        return null;
    }

    public static Set<String> values(String variableName, Line line) {
        // Reads the named value from every enabled set. The HashSet drops duplicates and skips
        // null results without keeping set order, so two sets that both yield "10" give one entry.
        Set<String> allVariableValues = new HashSet<>();
        for (SmartCLIVariableSet variableSet : variableSets(line)) {
            String variableValue = value(variableName, variableSet);
            if (variableValue != null) {
                allVariableValues.add(variableValue);
            }
        }
        return allVariableValues;
    }

    public static String identifier(SmartCLIVariableSet variableSet) {
        // Joins path and id with a slash; for example, path "a/b" and id "7" give "a/b/7".
        return String.format("%s/%s", variableSet.getQualifiedPath(), variableSet.getSelfId());
    }

    public static String value(String variableName, SmartCLIVariableSet variableSet) {
        // The first variable whose name matches exactly, case included, wins. Its value is
        // returned, or its default when the value is null; for example, value null and default "1"
        // give "1". Returns null when the set is null or no name matches.
        if (variableSet != null) {
            for (SmartCLIVariable variable : variableSet.getSmartCLIVariables()) {
                if (variable.getName().equals(variableName)) {
                    return variable.getValue() == null ? variable.getDefaultValue() : variable.getValue();
                }
            }
        }
        return null;
    }

    /** Get variable value as an entity by passing the entity class
     *  If variableSet/var not found, returns null
     *  @param entityClass - entity class
     *  @param variableName - variable name
     *  @param variableSet - variable set
     *  @param context - context
     *  @return entity value object (loaded through the context if one is given, otherwise the value as is)
     */
    public static <T extends ConfigEntity> T entityValue(Class<T> entityClass, String variableName, SmartCLIVariableSet variableSet, ValidationContext context) {
        // Only a variable with the matching name and a non-null entity value counts. Without a
        // context, the stored entity is cast as is, which throws ClassCastException for a
        // different type. With a context, the entity is loaded by its UUID under the caller's user
        // name, with numRefLevels -1 and includeCurrent true.
        if (variableSet != null) {
            for (SmartCLIVariable variable : variableSet.getSmartCLIVariables()) {
                if (variable.getName().equals(variableName) && null != variable.getEntityValue()) {
                    if (context == null) {
                        return entityClass.cast(variable.getEntityValue());
                    }else {
                        ContextParam contextParam = new ContextParam()
                                .userName(context.getParam().getUserName())
                                .numRefLevels(-1)
                                .includeCurrent(true);
                        // Network interface entities get an extra ShowDHCPIP custom parameter on
                        // the lookup.
                        if (variable.getEntityValue() instanceof AddressableNetworkInterface) {
                            contextParam.putCustomParam("ShowDHCPIP", Boolean.TRUE);
                        }
                        return context.getObjectByUuid(entityClass, variable.getEntityValue().getUuid(), contextParam);
                    }
                }
            }
        }
        return null;
    }

    public static SmartCLIVariableSet firstNonNull(SmartCLIVariableSet... variableSets) {
        // Returns the first non-null argument in order, or null when all are null, none are given,
        // or the array itself is null.
        if (variableSets == null) {
            return null;
        } else {
            for (SmartCLIVariableSet variableSet : variableSets) {
                if (variableSet != null) {
                    return variableSet;
                }
            }
            return null;
        }
    }

    public static boolean isNull(SmartCLIVariableSet... variableSets) {
        // True when the array is null or any element is null, so isNull(a, null) is true; a call
        // with no arguments returns false.
        if (variableSets == null) {
            return true;
        } else {
            for (SmartCLIVariableSet variableSet : variableSets) {
                if (variableSet == null) {
                    return true;
                }
            }
            return false;
        }
    }
}
