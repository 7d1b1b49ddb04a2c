package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

/**
 * Turns a smart CLI line and its variable set into concrete command text for one side of a delta.
 */
public interface SmartCliCommandCrudGenDelegate {
    /**
     * Resolve a command for a line based on the delta generation context.
     *
     * @param context - delta generation context
     * @param line - smart cli line instance
     * @param variableSet - variable set instance of smart-cli line
     * @return Line's resolved commands
     */
    String getResolvedLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet);

    /**
     * Resolve a negate command for a line based on the delta generation context.
     *
     * @param context - delta generation context
     * @param line - smart cli line instance
     * @param variableSet - variable set instance of smart-cli line
     * @return Line's resolved commands
     */
    String getResolvedNegateLine(SmartCliDeltaGenContext context, Line line, SmartCLIVariableSet variableSet);
}
