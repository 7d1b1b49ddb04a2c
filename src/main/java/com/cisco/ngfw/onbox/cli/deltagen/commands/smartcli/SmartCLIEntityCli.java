/*
 * Turns a change to a SmartCLI entity into delta CLI lines appended to the runtime's line list.
 * `generateDeltaCliLines` resolves the deploying and deployed entities and converts each to
 * SmartCLI text through the adapter. It then builds `Tree` objects, diffs them, and keeps the
 * `ADDED` or `REMOVED` lines. `wrapDelimiters` brackets each batch with start and end marker
 * lines, using the negate markers for removals. For `EDIT`, the removal batch is appended before
 * the addition batch.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIAdapter;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;
import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartCLIEntityCli extends GenericDeployingObjectCli<SmartCLIEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartCLIEntityCli.class);

    /**
     * Renders an entity as SmartCLI text for `Locale.US`; the text feeds each `Tree` built from an
     * entity.
     */
    private SmartCLIAdapter cliAdapter;
    /**
     * Passed into every `Tree` built from entity text.
     */
    private SmartCliLineResolver lineResolver;

    @Autowired
    public SmartCLIEntityCli(SmartCLIAdapter cliAdapter, SmartCliLineResolver lineResolver) {
        this.cliAdapter = cliAdapter;
        this.lineResolver = lineResolver;
    }

    @Override
    protected void setDeployingObject(ConfigEntity deployingObject) {
        super.setDeployingObject(deployingObject);
    }

    @Override
    protected void setDeployedObject(ConfigEntity deployedObject) {
        super.setDeployedObject(deployedObject);
    }

    @Override
    protected void setDeployingAction(ActionType deployingAction) {
        super.setDeployingAction(deployingAction);
    }

    /**
     * Changes the given list in place, inserting the start marker at index 0 and appending the end
     * marker, so the list must be mutable. Both markers sit at mode level 0 and carry the entity's
     * UUID and name.
     */
    private List<CliLine> wrapDelimiters(SmartCLIEntity entity, List<CliLine> cliLines, boolean negateType) {
        // One command type is computed from the entity class and the negate flag and is shared by
        // both marker lines.
        CliLine.CommandType commandType = CliLine.CommandType.fromType(entity.getClass(), negateType,
                negateType ? CliLine.CommandType.SMART_CMD_NEGATE : CliLine.CommandType.SMART_CMD) ;

        String startLine = negateType ?
                LinaCliDelimiterUtils.getSmartCliNegateStartLine(entity.getUuid(), entity.getName()) :
                LinaCliDelimiterUtils.getSmartCliStartLine(entity.getUuid(), entity.getName());
        cliLines.add(0, new CliLine(0, startLine, commandType));

        String endLine = negateType ?
                LinaCliDelimiterUtils.getSmartCliNegateEndLine(entity.getUuid(), entity.getName()) :
                LinaCliDelimiterUtils.getSmartCliEndLine(entity.getUuid(), entity.getName());
        cliLines.add(new CliLine(0, endLine, commandType));

        // Logs each line indented by its mode level, using the masked text where `CliLine`
        // supplies one.
        LOGGER.info(String.format("Deployment Cli: \n%s", String.join("\n",
                cliLines.stream().map(c -> StringUtils.repeat(' ', c.getModeLevel()) + c.getMaskedOrOrigCommandLine()).collect(Collectors.toList()))));
        return cliLines;
    }

    /**
     * Entities are resolved and nested orders restored before any conversion, because every branch
     * below reads `deployingObject`, `deployedObject` and `deployingAction`.
     */
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        restoreNestedEntityOrders();
        if (deployingAction == ActionType.CREATE) {
            // The final flag is true when the `Tree` is built from the deploying object and false
            // for the deployed one.
            Tree deployingTree = new Tree(cliAdapter.toSmartCLI(deployingObject, Locale.US), deployingObject.getClass(), lineResolver, deltaCliRuntime, true);
            // The deploying tree is the new side of the diff, so its lines come out tagged
            // `ADDED`.
            Tree deltaTree = deployingTree.delta(new Tree(deltaCliRuntime, deployingObject.getClass()));
            LOGGER.info("Deploying SmartCLI Object: \n" + deployingTree);
            deltaCliRuntime.getCliLines().addAll(wrapDelimiters(deployingObject, deltaTree.getCliLines(NodeState.ADDED), false));
        } else if (deployingAction == ActionType.DEL) {
            Tree deployedTree = new Tree(cliAdapter.toSmartCLI(deployedObject, Locale.US), deployedObject.getClass(), lineResolver, deltaCliRuntime, false);
            // Operands are reversed here so the deployed tree is the old side and its lines come
            // out tagged `REMOVED`.
            Tree deltaTree = new Tree(deltaCliRuntime, deployedObject.getClass()).delta(deployedTree);
            LOGGER.info("Un-Deploying SmartCLI: \n" + deployedTree);
            deltaCliRuntime.getCliLines().addAll(wrapDelimiters(deployedObject, deltaTree.getCliLines(NodeState.REMOVED), true));
        } else if (deployingAction == ActionType.EDIT) {
            Tree deployedTree = new Tree(cliAdapter.toSmartCLI(deployedObject, Locale.US), deployedObject.getClass(), lineResolver, deltaCliRuntime, false);
            LOGGER.info("Previously Deployed SmartCLI Object: \n" + deployedTree);
            Tree deployingTree = new Tree(cliAdapter.toSmartCLI(deployingObject, Locale.US), deployingObject.getClass(), lineResolver, deltaCliRuntime, true);
            LOGGER.info("Now Deploying SmartCLI Object: \n" + deployingTree);
            // A single diff yields both tags: lines only in the deployed tree are `REMOVED` and
            // lines only in the deploying tree are `ADDED`.
            Tree deltaTree = deployingTree.delta(deployedTree);
            // Removals are wrapped with the deployed entity's markers and added first, then
            // additions with the deploying entity's markers.
            deltaCliRuntime.getCliLines().addAll(wrapDelimiters(deployedObject, deltaTree.getCliLines(NodeState.REMOVED), true));
            deltaCliRuntime.getCliLines().addAll(wrapDelimiters(deployingObject, deltaTree.getCliLines(NodeState.ADDED), false));
        } else {
            LOGGER.error("Un-supported action {}, deployingObject={}, deployedObject={}", deployingAction, deployingObject, deployedObject);
            throw new IllegalStateException("Un-supported action '" + deployingAction + "' on SmartCLI");
        }
        stopwatch.stop();
        LOGGER.info("SmartCLI Delta Generation took " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " milli seconds");
    }

}
