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

@Component
public class PropertyDiffValidator {
    /**
     * Static, so one Javers instance is shared by every instance of this class; volatile so the
     * double-checked lazy setup publishes a fully built object.
     */
    private static volatile Javers javers = null;

    /**
     * Instantiate a Javers object and mark the properties which need not be compared.
     *
     * @return a Javers object with ignored properties.
     */
    private Javers initialize() {
        // Ignored properties are left out of every diff, so a change to only these fields yields
        // no changed property names.
        return JaversBuilder.javers()
                // Ignore smartcli entity meta fields
                .registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(SmartCLI.class)
                        .withIgnoredProperties("name", "description",
                                "lines", "predecessor", "rootNodeId",
                                "objectState", "uuid", "version",
                                "systemDefined", "tenantId", "nodeId")
                        .build())
                .registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(Line.class)
                        .withIgnoredProperties("smartCLIVariableSets", "nodeId", "defaultState")
                        .build())
                .registerValueObject(ValueObjectDefinitionBuilder.valueObjectDefinition(SmartCLIVariable.class)
                        .withIgnoredProperties("value", "entityValue", "nodeId", "hintText")
                        .build())
                .build();
    }

    /**
     * Generic compare property method to compare a source and destination object.
     *
     * @param oldInstance defines the object that needs to be compared.
     * @param newInstance defines the object with which oldInstance is compared.
     * @return a set of differential properties or return null if the instances are equal.
     */
    private Set<String> compareProperties(Object oldInstance, Object newInstance) {
        Set<String> changedProperties = null;
        // Identity check only: the same reference means no diff, while distinct but equal objects
        // still go through Javers and return null when nothing differs.
        if (oldInstance != newInstance) {
            Diff diff = getJAVERS().compare(oldInstance, newInstance);
            if (diff.hasChanges()) {
                changedProperties = new HashSet<>();
                // Only property-level changes are collected; other change types are counted by
                // hasChanges but add no name, so the set can be non-null and empty.
                for (PropertyChange change : diff.getChangesByType(PropertyChange.class)) {
                    changedProperties.add(change.getPropertyName());
                }
            }
        }
        return changedProperties;
    }

    /**
     * Method to compare the SmartCLI entity.
     * When the lines count are not equal, we mark them as changed.
     *
     * @param template Source SmartCLI object.
     * @param entity   Destination SmartCLI object.
     * @return set of properties that differ between two objects. null if the objects are equal.
     */
    public Set<String> compare(SmartCLI template, SmartCLI entity) {
        Set<String> changedProperties = compareProperties(template, entity);
        // Lines are ignored by the Javers diff, so only a size mismatch or null entity lines mark
        // them changed; template lines must not be null or this throws.
        if (entity.getLines() == null || (template.getLines().size() != entity.getLines().size())) {
            if (changedProperties == null) {
                changedProperties = new HashSet<>();
            }
            changedProperties.add("lines");
        }

        return changedProperties;
    }

    /**
     * Method to compare the Line objects.
     * When the smartCLIVariableSets is empty, we mark them as changed.
     *
     * @param templateLine Source Line object.
     * @param entityLine   Destination Line object.
     * @return set of fields that differs in the two Line objects. null if the objects are equal.
     */
    public Set<String> compare(Line templateLine, Line entityLine) {
        Set<String> changedProperties = compareProperties(templateLine, entityLine);
        // An entity line with null or empty variable sets is always reported as changed, even if
        // the template line has none either.
        if (entityLine.getSmartCLIVariableSets() == null || entityLine.getSmartCLIVariableSets().isEmpty()) {
            if (changedProperties == null) {
                changedProperties = new HashSet<>();
            }
            changedProperties.add("smartCLIVariableSets");
        }

        return changedProperties;
    }

    /**
     * Method to compare the SmartCLIVariable objects.
     *
     * @param templateVariable Source SmartCLIVariable object.
     * @param entityVariable   Destination SmartCLIVariable object.
     * @return set of fields that differs in the two SmartCLIVariable objects. null if the objects are equal.
     */
    public Set<String> compare(SmartCLIVariable templateVariable, SmartCLIVariable entityVariable) {
        return compareProperties(templateVariable, entityVariable);
    }

    /**
     * Thread-safe singleton to get the initialized Javers object.
     *
     * @return a singleton instance of initialized javers object.
     */
    public Javers getJAVERS() {
        if (javers == null) {
            // Locks on this instance while the field is static; with one Spring bean this still
            // allows only one initialization.
            synchronized (this) {
                if (javers == null) {
                    javers = initialize();
                }
            }
        }
        return javers;
    }
}
