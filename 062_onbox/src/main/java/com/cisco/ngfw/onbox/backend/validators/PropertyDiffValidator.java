package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;

import java.util.HashSet;
import java.util.Set;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.PropertyChange;
import org.javers.core.metamodel.clazz.ValueObjectDefinitionBuilder;
import org.springframework.stereotype.Component;

/**
 * Compares the properties of the Supported and Policy {@link SmartCLI}
 */
@Component
public class PropertyDiffValidator {

    /**
     * {@link Javers} instance configured as ValueObject and with respective ignored
     * fields.
     */
    private static final Javers JAVERS = JaversBuilder.javers()
            .registerValueObject(
                    ValueObjectDefinitionBuilder.valueObjectDefinition(SmartCLI.class)
                            .withIgnoredProperties("name", "description", "lines", "predecessor", "rootNodeId",
                                    "objectState", "uuid", "version", "systemDefined", "tenantId", "nodeId")
                            .build())
            .registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(Line.class)
                    .withIgnoredProperties("smartCLIVariableSets", "nodeId", "defaultState").build())
            .registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(SmartCLIVariable.class)
                    .withIgnoredProperties("value", "entityValue", "nodeId", "hintText").build())
            .build();

    /**
     * Compares the properties of two objects
     * 
     * @param oldInstance old instance of the object
     * @param newInstance new instance of the object
     * @return set of changed properties, if non changed {@code null} will be returned
     */
    private Set<String> compareProperties(Object oldInstance, Object newInstance) {
        // Returning null rather than an empty set signals no change. Callers must handle null, and
        // the public compare methods may replace it with a set.
        Set<String> changedProperties = null;
        // Same reference means no difference, so the Javers diff is skipped. Two distinct but
        // equal objects still go through Javers and yield null when nothing differs.
        if (oldInstance != newInstance) {
            Diff diff = JAVERS.compare(oldInstance, newInstance);
            if (diff.hasChanges()) {
                changedProperties = new HashSet<>();
                // Only PropertyChange entries are collected by name. Other change types are
                // excluded, so a diff can have changes and still produce an empty set.
                for (PropertyChange change : diff.getChangesByType(PropertyChange.class)) {
                    changedProperties.add(change.getPropertyName());
                }
            }
        }
        return changedProperties;
    }

    /**
     * Compares the properties of Supported and Policy {@link SmartCLI} instance and
     * adds the changes to the returning set.
     * 
     * @param template Supported {@link SmartCLI} template
     * @param entity Policy {@link SmartCLI} instance
     * @return set of changed properties, if non changed {@code null} will be returned
     */
    public Set<String> compare(SmartCLI template, SmartCLI entity) {
        Set<String> changedProperties = compareProperties(template, entity);

        // Compare key and optional lines in the SmartCLI templates
        // Adds the key and optional lines as changed property when, SmartCLI Policy
        // instance entity has any of the optional lines added as its child
        if ((entity.getLines() == null) || (template.getLines().size() != entity.getLines().size())) {
            if (changedProperties == null) {
                changedProperties = new HashSet<>();
            }
            changedProperties.add("lines");
        }

        return changedProperties;
    }

    /**
     * Compares the properties of Supported and Policy {@link Line} instance and
     * adds the changes to the returning set.
     * 
     * @param templateLine Supported {@link Line}
     * @param entityLine Policy {@link Line}
     * @return set of changed properties, if non changed {@code null} will be returned
     */
    public Set<String> compare(Line templateLine, Line entityLine) {
        Set<String> changedProperties = compareProperties(templateLine, entityLine);
        // A line without variable sets counts as changed
        if ((entityLine.getSmartCLIVariableSets() == null) || (entityLine.getSmartCLIVariableSets().isEmpty())) {
            if (changedProperties == null) {
                changedProperties = new HashSet<>();
            }
            changedProperties.add("smartCLIVariableSets");
        }
        return changedProperties;
    }

    /**
     * Compares the properties of Supported and Policy {@link SmartCLIVariable}
     * instance
     * 
     * @param templateVariable Supported {@link SmartCLIVariable}
     * @param entityVariable Policy {@link SmartCLIVariable}
     * @return set of changed properties, if non changed {@code null} will be returned
     */
    public Set<String> compare(SmartCLIVariable templateVariable, SmartCLIVariable entityVariable) {
        return compareProperties(templateVariable, entityVariable);
    }
}
