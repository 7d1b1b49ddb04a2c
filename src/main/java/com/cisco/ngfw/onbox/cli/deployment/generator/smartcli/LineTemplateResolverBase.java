/*
 * Base for the line resolvers: it renders Mustache templates against a variable map and fills that
 * map from CLI variables. Variables whose metatype is in PRIMITIVES contribute their value or
 * their default string, with booleans parsed. ENTITY variables contribute the referenced
 * ConfigEntity, which is optionally swapped for the deployed original through the context. Any
 * other metatype adds nothing to the map.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.VariableBase;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LineTemplateResolverBase {

    private static Logger logger = LoggerFactory.getLogger(LineTemplateResolverBase.class);

    public static EnumSet primitives = EnumSet.of(VariableType.BOOLEAN, VariableType.STRING, VariableType.NUMERIC,
            VariableType.IP, VariableType.ENUM);

    public static EnumSet entities = EnumSet.of(VariableType.NETWORK, VariableType.PORT, VariableType.SECRET,
            VariableType.INTERFACE);

    private static final EnumSet PRIMITIVES = EnumSet.of(
            VariableType.Metatype.ENTITIES,
            VariableType.Metatype.VALUE,
            VariableType.Metatype.CONSTANT
    );

    protected MustacheFactory mustacheFactory = new DefaultMustacheFactory();

    /**
     * Compiles the line as a template named "cli-string" and runs it against scope. A tag whose
     * key is absent from scope renders as nothing, so an unset variable leaves a gap instead of
     * failing.
     */
    protected String renderLine(String line, Map<String, Object> scope) {
        Mustache mustache = mustacheFactory.compile(new StringReader(line), "cli-string");
        StringWriter writer = new StringWriter();
        mustache.execute(writer, scope);
        return writer.toString();
    }

    /**
     * SmartCLI overload that supplies the variable's own default value.
     */
    protected void addVariableToMap(SmartCLIVariable variable, Map<String, Object> outputMap, DeltaGenContext context, boolean needsDeployedEntity) {
        addVariableToMap(variable, variable.getDefaultValue(), outputMap, context, needsDeployedEntity);
    }

    protected void addVariableToMap(VariableBase variable, String defaultValue, Map<String, Object> outputMap, DeltaGenContext context, boolean needsDeployedEntity) {
        // The set named PRIMITIVES holds the ENTITIES, VALUE and CONSTANT metatypes; the ENTITY
        // metatype is handled by the branch below.
        if (PRIMITIVES.contains(variable.getVariableType().getMetaType())){
            // An explicit value wins over the default. BOOLEAN text goes through
            // Boolean.parseBoolean, so "TRUE" gives true and anything other than a
            // case-insensitive "true" gives false.
            if(variable.getValue() == null && defaultValue != null) {
                outputMap.put(variable.getName(), variable.getVariableType().equals(VariableType.BOOLEAN)
                        ? (Object) Boolean.parseBoolean(defaultValue) : defaultValue);
            }
            else if (variable.getValue() != null) {
                if (variable.getVariableType().equals(VariableType.BOOLEAN)) {
                    outputMap.put(variable.getName(), Boolean.parseBoolean(variable.getValue()));
                } else {
                    outputMap.put(variable.getName(), variable.getValue());
                }
            }
            else {
                // No entry is added, so the template renders that tag as empty.
                logger.info("value and default value are null " + variable.getName());
            }

        }
        else if(variable.getVariableType().getMetaType() == VariableType.Metatype.ENTITY)
        {
            ConfigEntity entityRef = variable.getEntityValue();
            if(entityRef != null) {
                if (needsDeployedEntity) {
                    // Replaces the committed reference with the entity the context returns for the
                    // same class and uuid.
                    entityRef = context.fetchOriginalEntity(entityRef.getClass(), entityRef.getUuid());
                }
                outputMap.put(variable.getName(), entityRef);
            }
            else{
                logger.info("Entity value is null for variable " + variable.getName());
            }
        }
    }
}
