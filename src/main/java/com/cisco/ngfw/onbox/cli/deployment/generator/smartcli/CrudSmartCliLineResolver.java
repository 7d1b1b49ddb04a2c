/*
 * Resolves the deploy text and the negate text of a smart CLI line. If a delegate is registered
 * under the line's self qualifier, it takes over the whole resolution. Otherwise the line's
 * template is rendered with Mustache against a variable map built from the variable set through
 * the base class. A delegate is looked up on every call, so registering one again under the same
 * qualifier replaces the earlier one from the next call on.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CrudSmartCliLineResolver extends LineTemplateResolverBase {
    /**
     * Keyed by the line self qualifier that both resolve methods look up.
     */
    private Map<String, SmartCliCommandCrudGenDelegate> delegateMap = new HashMap<>();

    public void registerDelegate(String qualifier, SmartCliCommandCrudGenDelegate delegate) {
        delegateMap.put(qualifier, delegate);
    }

    public boolean containsDelegate(String qualifier) {
        return delegateMap.containsKey(qualifier);
    }

    public void unregisterDelegate(String qualifier) {
        delegateMap.remove(qualifier);
    }

    /**
     * The variable map is rebuilt for each call, and context.isDeployedEntity() decides whether
     * entity variables are replaced by their deployed originals.
     */
    public String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return Optional.ofNullable(delegateMap.get(line.getSelfQualifier())).map(
                delegate -> delegate.getResolvedLine(context, line, variableSet)).orElseGet(
                        () -> renderLine(getCommandLine(line), computeVariableMap(variableSet, context)));
    }

    public String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet) {
        return Optional.ofNullable(delegateMap.get(line.getSelfQualifier())).map(
                delegate -> delegate.getResolvedNegateLine(context, line, variableSet)).orElseGet(
                        () -> renderLine(getNegateCommandLine(line), computeVariableMap(variableSet, context)));
    }

    private Map<String, Object> computeVariableMap(SmartCLIVariableSet variableSet, SmartCliDeltaGenContext context) {
        Map<String, Object> variableMap = new HashMap<>();
        variableSet.getSmartCLIVariables().forEach(v -> addVariableToMap(v, variableMap, context.getDeltaGenContext(), context.isDeployedEntity()));
        return variableMap;
    }

    /**
     * Prefers the deploy-specific text and falls back to the plain CLI line when that text is
     * null.
     */
    private String getCommandLine(Line line) {
        return Optional.ofNullable(line.getDeployCliLine()).orElse(line.getCliLine());
    }

    /**
     * Without explicit negate text, the resolved command line gets a "no " prefix, so "shutdown"
     * becomes "no shutdown".
     */
    private String getNegateCommandLine(Line line) {
        return Optional.ofNullable(line.getNegateCliLine()).orElse("no " + getCommandLine(line));
    }

}
