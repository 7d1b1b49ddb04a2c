package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.VariableBase;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.VariableType.Metatype;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.cisco.ngfw.onbox.models.cli.VariableType.BOOLEAN;
import static com.cisco.ngfw.onbox.models.cli.VariableType.ENUM;
import static com.cisco.ngfw.onbox.models.cli.VariableType.INTERFACE;
import static com.cisco.ngfw.onbox.models.cli.VariableType.IP;
import static com.cisco.ngfw.onbox.models.cli.VariableType.NETWORK;
import static com.cisco.ngfw.onbox.models.cli.VariableType.NUMERIC;
import static com.cisco.ngfw.onbox.models.cli.VariableType.PORT;
import static com.cisco.ngfw.onbox.models.cli.VariableType.SECRET;
import static com.cisco.ngfw.onbox.models.cli.VariableType.STRING;
import static java.util.EnumSet.of;

/**
 * Shared helpers that render Mustache line templates and fill their scope map from SmartCLI
 * variables.
 */
public abstract class LineTemplateResolverBase {
    private static Logger logger = LoggerFactory.getLogger(LineTemplateResolverBase.class);

    // CHECKSTYLE:OFF : VisibilityModifier
    public static EnumSet primitives = of(BOOLEAN, STRING, NUMERIC, IP, ENUM);
    public static EnumSet entities = of(NETWORK, PORT, SECRET, INTERFACE);
    // CHECKSTYLE:ON : VisibilityModifier

    private static final EnumSet<Metatype> PRIMITIVES = of(Metatype.ENTITIES, Metatype.VALUE, Metatype.CONSTANT);
    protected MustacheFactory mustacheFactory = new DefaultMustacheFactory();

    /**
     * Given a line-template String and a scope-map, resolve it onto a line with variable-values populated
     *
     * @param line the line to be resolved
     * @param scope the scope-map
     * @return line with variable-values populated from the scope-map
     */
    protected String renderLine(String line, Map<String, Object> scope) {
        // The template is compiled on every call. The name "cli-string" only labels the compiled
        // template.
        Mustache mustache = mustacheFactory.compile(new StringReader(line), "cli-string");
        StringWriter writer = new StringWriter();
        mustache.execute(writer, scope);
        return writer.toString();
    }

    protected void addVariableToMap(SmartCLIVariable variable, Map<String, Object> outputMap,
                final DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        // Starts with a fresh secret-name list, so this overload never reports secret variable
        // names to the caller.
        addVariableToMap(variable, variable.getDefaultValue(), outputMap,
                             deltaCliRuntime, isDeploying, new ArrayList<String>());
    }

    /**
     * This method can be enhanced to extract more types of objects into output-map if needed.
     *
     * @param variable the variable described by the variable's name, type and value.
     * @param defaultValue the default variable value.
     * @param outputMap the output-map which will become the 'scope' param of renderLine() for CLI resolution.
     * @param deltaCliRuntime the delta-CLI cache etc.
     * @param isForDeploying whether referenced entities are resolved from the deploying or the deployed copy
     * @param secretVarNames receives the names of variables that reference a secret.
     */
    protected void addVariableToMap(VariableBase variable, String defaultValue, Map<String, Object> outputMap,
                                    final DeltaCliRuntime deltaCliRuntime, boolean isForDeploying,
                                    List<String> secretVarNames) {
        if (PRIMITIVES.contains(variable.getVariableType().getMetaType())) {
            // A non-null own value wins over the default. When both are null the key is left out
            // of the scope, so Mustache renders it empty.
            if (variable.getValue() == null && defaultValue != null) {
                outputMap.put(variable.getName(), variable.getVariableType().equals(BOOLEAN)
                        ? (Object) Boolean.parseBoolean(defaultValue) : defaultValue);
            } else if (variable.getValue() != null) {
                if (variable.getVariableType().equals(BOOLEAN)) {
                    // BOOLEAN becomes a real Boolean so Mustache sections such as {{#flag}} can
                    // test it. Any text other than "true" (ignoring case) parses to false.
                    outputMap.put(variable.getName(), Boolean.parseBoolean(variable.getValue()));
                } else {
                    outputMap.put(variable.getName(), variable.getValue());
                }
            } else {
                logger.info("value and default value are null " + variable.getName());
            }
        } else if (variable.getVariableType().getMetaType() == VariableType.Metatype.ENTITY) {
            ConfigEntity entityRef =
                    deltaCliRuntime.resolveReferencedEntity(variable.getEntityValue(), isForDeploying);
            if (entityRef != null) {
                // The password is decrypted into a new Secret held only in the scope, so the
                // referenced entity is not changed. secretVarNames records the name so callers can
                // mask it.
                if (entityRef instanceof Secret) {
                    secretVarNames.add(variable.getName());
                    Secret secretFromDb = (Secret)entityRef;
                    String decryptedVal = EncryptionUtil.decrypt(secretFromDb.getPassword()
                                                                             .getEncryptedString());
                    Secret newSecret = new Secret();
                    EncryptedString encryptedStr = new EncryptedString();
                    encryptedStr.setEncryptedString(decryptedVal);
                    newSecret.setName(secretFromDb.getName());
                    newSecret.setPassword(encryptedStr);
                    outputMap.put(variable.getName(), newSecret);
                } else {
                    // for each of the referenced IdEntities, we need to resolve its first-level entity references
                    entityRef = deltaCliRuntime.resolveFirstLevelReferences(entityRef, isForDeploying);
                    outputMap.put(variable.getName(), entityRef);
                }
            } else {
                logger.info("Entity value is null for variable " + variable.getName());
            }
        }
    }

    /**
     * Secret whose password is a fixed mask. It is used for masked output in place of the real
     * value.
     */
    protected Secret newSecretWithMaskValue() {
        Secret secret = new Secret();
        EncryptedString es = new EncryptedString();
        es.setEncryptedString("*********");
        secret.setPassword(es);
        return secret;
    }
}
