/*
 * Turns a SmartCLI entity into CLI commands for create, update and delete. Each side is rendered
 * into a Tree, the committed tree is diffed against the deployed one, and commands of the wanted
 * state are read from the delta. Create diffs against an empty tree, so everything comes out
 * added. Delete diffs an empty tree against the deployed one, so everything comes out removed.
 * Update emits removals and then additions. Each block is framed by delimiter lines whose command
 * type follows the entity's class, and the masked commands and elapsed time are logged.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import static com.cisco.ngfw.onbox.cli.deployment.generator.smartcli.SmartCliDeltaGenContext.newContextForCommittedEntity;
import static com.cisco.ngfw.onbox.cli.deployment.generator.smartcli.SmartCliDeltaGenContext.newContextForDeployedEntity;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIAdapter;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartCLIEntityCliGenerator extends ConfigEntityCliGenerator<SmartCLIEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartCLIEntityCliGenerator.class);

    private SmartCLIAdapter cliAdapter;
    private CrudSmartCliLineResolver lineResolver;

    /**
     * Both collaborators are injected by Spring; lineResolver is handed to every Tree and, through
     * it, to each Node it builds.
     */
    @Autowired
    public SmartCLIEntityCliGenerator(SmartCLIAdapter cliAdapter, CrudSmartCliLineResolver lineResolver) {
        this.cliAdapter = cliAdapter;
        this.lineResolver = lineResolver;
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(SmartCLIEntity committedObject, DeltaGenContext context) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The passed object is replaced by the copy the context holds for the same class and UUID,
        // so the commands reflect that copy rather than the caller's instance.
        committedObject = (SmartCLIEntity) context.fetchLatestEntity(committedObject.getClass(), committedObject.getUuid());

        Tree committedTree = new Tree(cliAdapter.toSmartCLI(committedObject, Locale.US),
            committedObject.getClass(), lineResolver, newContextForCommittedEntity(committedObject, context), committedObject.getUuid());

        // The other side is an empty Tree whose context holds no entity, so every committed root
        // lacks a counterpart and is cloned as ADDED.
        Tree deltaTree = committedTree.delta(
            new Tree(newContextForDeployedEntity(null, context), committedObject.getClass(), committedObject.getUuid()));

        // Only ADDED commands are read, framed by the committed entity's non-negated start and end
        // lines.
        List<CliCommand> cliCommands = wrapDelimiters(committedObject, deltaTree.getCliCommands(NodeState.ADDED), false);
        LOGGER.info("Created SmartCLI Object: \n" +
            cliCommands.stream().map(CliCommand::getMaskedCommand).collect(Collectors.joining("\n")));
        stopwatch.stop();
        LOGGER.info("SmartCLI Delta Generation took " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(
        SmartCLIEntity committedObject, SmartCLIEntity deployedObject, DeltaGenContext context
    ) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Both sides are rendered the same way with the same resolver, because Tree.delta matches
        // roots by their command text.
        Tree deployedTree = new Tree(
            cliAdapter.toSmartCLI(deployedObject, Locale.US),
            deployedObject.getClass(), lineResolver,
            newContextForDeployedEntity(deployedObject, context),
            deployedObject.getUuid());

        Tree committedTree = new Tree(
            cliAdapter.toSmartCLI(committedObject, Locale.US),
            committedObject.getClass(), lineResolver,
            newContextForCommittedEntity(committedObject, context), committedObject.getUuid());

        // committedTree is the receiver, so committed-only nodes become ADDED and deployed-only
        // nodes become REMOVED.
        Tree deltaTree = committedTree.delta(deployedTree);

        List<CliCommand> cliCommands = Lists.newArrayList();
        // Removals come first, framed by the deployed entity's negate delimiters; additions
        // follow, framed by the committed entity's delimiters.
        cliCommands.addAll(wrapDelimiters(deployedObject, deltaTree.getCliCommands(NodeState.REMOVED), true));
        cliCommands.addAll(wrapDelimiters(committedObject, deltaTree.getCliCommands(NodeState.ADDED), false));

        LOGGER.info("Updated SmartCLI Object: \n" +
            cliCommands.stream().map(CliCommand::getMaskedCommand).collect(Collectors.joining("\n")));

        stopwatch.stop();
        LOGGER.info("SmartCLI Delta Generation took " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SmartCLIEntity deployedObject, DeltaGenContext context) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        Tree deployedTree = new Tree(
            cliAdapter.toSmartCLI(deployedObject, Locale.US),
            deployedObject.getClass(),  lineResolver,
            newContextForDeployedEntity(deployedObject, context), deployedObject.getUuid());

        // The empty committed Tree is the receiver, so each deployed root lacks a counterpart and
        // is cloned as REMOVED, and only the negate pass produces output.
        Tree deltaTree =
            new Tree(newContextForCommittedEntity(null, context), deployedObject.getClass(), deployedObject.getUuid())
                .delta(deployedTree);

        List<CliCommand> cliCommands = wrapDelimiters(deployedObject,
            deltaTree.getCliCommands(NodeState.REMOVED), true);

        LOGGER.info("Deleted SmartCLI Object: \n" +
            cliCommands.stream().map(CliCommand::getMaskedCommand).collect(Collectors.joining("\n")));

        stopwatch.stop();
        LOGGER.info("SmartCLI Delta Generation took " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");

        return cliCommands;
    }

    /**
     * Mutates and returns the given list. The start line is inserted at index 0 and the end line
     * is appended, both carrying the entity's UUID and the same command type. negateType selects
     * the negate variants of both the lines and the command type.
     */
    private List<CliCommand> wrapDelimiters(SmartCLIEntity entity, List<CliCommand> cliCommands, boolean negateType) {
        CommandType commandType = getCommandType(
            entity.getClass(),
            negateType,
            negateType ? CommandType.SMART_CMD_NEGATE : CommandType.SMART_CMD);

        String startLine = negateType
            ? LinaCliDelimiterUtils.getSmartCliNegateStartLine(entity.getUuid(), entity.getName())
            : LinaCliDelimiterUtils.getSmartCliStartLine(entity.getUuid(), entity.getName());

        cliCommands.add(0,
            CliCommand.newCommand(entity.getUuid(), commandType, startLine));

        String endLine = negateType
            ? LinaCliDelimiterUtils.getSmartCliNegateEndLine(entity.getUuid(), entity.getName())
            : LinaCliDelimiterUtils.getSmartCliEndLine(entity.getUuid(), entity.getName());

        cliCommands.add(
            CliCommand.newCommand(entity.getUuid(), commandType, endLine));

        return cliCommands;
    }


    /**
     * Both maps are rebuilt on every call and keyed by simple class name, so any class with one of
     * these simple names maps the same way. For example, OSPF with negateType true gives
     * OSPF_CMD_NEGATE, while an unlisted class or a null type gives defaultType.
     */
    public static CommandType getCommandType(Class<?> type, boolean negateType, CommandType defaultType) {
        Map<String, CommandType> commandMap = new HashMap<String, CommandType>() {{
            put(OSPF.class.getSimpleName(), CommandType.OSPF_CMD);
            put(OSPFInterfaceSettings.class.getSimpleName(), CommandType.OSPF_INTERFACE_CMD);
            put(BGP.class.getSimpleName(), CommandType.BGP_CMD);
            put(BGPGeneralSettings.class.getSimpleName(), CommandType.BGP_GS_CMD);
        }};

        Map<String, CommandType> negateCommandMap = new HashMap<String, CommandType>() {{
            put(OSPF.class.getSimpleName(), CommandType.OSPF_CMD_NEGATE);
            put(OSPFInterfaceSettings.class.getSimpleName(), CommandType.OSPF_INTERFACE_CMD_NEGATE);
            put(BGPGeneralSettings.class.getSimpleName(), CommandType.BGP_GS_CMD_NEGATE);
            put(BGP.class.getSimpleName(), CommandType.BGP_CMD_NEGATE);
        }};

        if (type == null) {
            return defaultType;
        }
        return negateType ? negateCommandMap.getOrDefault(type.getSimpleName(), defaultType) :
                commandMap.getOrDefault(type.getSimpleName(), defaultType);
    }
}
