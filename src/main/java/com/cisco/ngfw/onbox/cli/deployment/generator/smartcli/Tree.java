/*
 * Builds a forest of command nodes from a SmartCLI's lines, diffs two such forests, and flattens a
 * delta into CLI commands. Roots, and each node's children, are grouped by command into NodeLists.
 * delta matches roots by command and delegates the rest to NodeList.delta. getCliCommands walks
 * the delta depth-first: the forward pass emits added and unchanged nodes, and the negate pass
 * emits removed and unchanged nodes in reverse. Unchanged entries are then pruned unless a changed
 * descendant needs them as mode context.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Tree {
    private final String ownerUuid;
    private SmartCliDeltaGenContext context;
    private Class<?> treeType;
    /**
     * Level-0 nodes keyed by command text; the LinkedHashMap keeps first-seen order, which sets
     * the order of the emitted commands.
     */
    private Map<String, NodeList> roots = new LinkedHashMap<>();

    /**
     * Empty tree, used as the absent side of a diff or as the result container in delta.
     */
    public Tree(SmartCliDeltaGenContext context, Class<?> treeType, String ownerUuid) {
        this.context = context;
        this.treeType = treeType;
        this.ownerUuid = ownerUuid;
    }

    public Tree(SmartCLI entity, Class<?> treeType, CrudSmartCliLineResolver lineResolver,
                SmartCliDeltaGenContext context, String ownerUuid) {
        this.context = context;
        this.treeType = treeType;
        this.ownerUuid = ownerUuid;
        // allNodes indexes each node by its qualified path plus self id, which is the prefix its
        // children's paths carry. lineMap indexes lines by self qualifier for the pseudo-ancestor
        // count, and a later line with the same qualifier replaces an earlier one.
        Map<String, Node> allNodes = new HashMap<>();
        Map<String, Line> lineMap = new HashMap<>();
        entity.getLines().forEach(l -> {
                Line previous = lineMap.put(l.getSelfQualifier(), l);
        });

        // A child is attached only if its parent's node is already in allNodes, so lines must be
        // listed parent before child. Disabled variable sets get no node at all.
        for (Line line : entity.getLines()) {
            line.getSmartCLIVariableSets()
                .stream()
                .filter(SmartCLIVariableSet::getEnabled)
                .forEach(v -> {
                    // The parent key is the qualified path minus its last segment. For example,
                    // "r/L1/3/L2" gives "r/L1/3", which matches a parent with path "r/L1" and self
                    // id "3". A path with no '/' makes substring throw.
                    String key = v.getQualifiedPath().substring(0, v.getQualifiedPath().lastIndexOf('/'));
                    Node node = new Node(line, v, computeNumPseudoAncestors(lineMap, line), lineResolver, context);
                    if (line.getLevel() == 0) {
                        // Together the two calls either append to the existing list for this
                        // command or start a new one, and only one of them acts for any node.
                        roots.computeIfPresent(node.getCommand(), (c, nl) -> nl.add(node));
                        roots.computeIfAbsent(node.getCommand(), c -> new NodeList(node));
                    }
                    allNodes.put(v.getQualifiedPath() + "/" + v.getSelfId(), node);
                    allNodes.computeIfPresent(key, (k, n) -> {
                        n.getChildren().computeIfPresent(node.getCommand(), (c, nl) -> nl.add(node));
                        n.getChildren().computeIfAbsent(node.getCommand(), c -> new NodeList(node));

                        return n;
                    });
                });
        }
    }

    /**
     * REMOVED selects the negate pass; any other state selects the forward pass, which emits both
     * added and unchanged nodes.
     */
    public List<CliCommand> getCliCommands(NodeState state) {
        return state == NodeState.REMOVED
            ? getNegateCommands(roots, new Stack<>())
            : getCommands(roots, new Stack<>());
    }

    /**
     * this is the new side and other the old one. Roots only in other are cloned as REMOVED, and
     * shared roots are diffed and dropped when NodeList.delta returns null. Roots only in this are
     * cloned as ADDED and come after the others. The result keeps this tree's context, type and
     * owner, and may have no roots.
     */
    public Tree delta(Tree other) {
        Tree deltaTree = new Tree(context, treeType, ownerUuid);
        for (String key : other.roots.keySet()) {
            if (!this.roots.containsKey(key)) { // add negated nodes recursively
                deltaTree.roots.put(key, other.roots.get(key).deepClone(NodeState.REMOVED));
            } else {
                Optional.ofNullable(this.roots.get(key).delta(other.roots.get(key))).ifPresent(
                    node -> deltaTree.roots.put(key, node));
            }
        }

        for (String key : this.roots.keySet()) {
            if (!other.roots.containsKey(key)) {
                deltaTree.roots.put(key, roots.get(key).deepClone(NodeState.ADDED));
            }
        }

        return deltaTree;
    }

    /**
     * Counts the line itself and every ancestor reached through parent qualifiers that has a
     * branchOn value, stopping when a qualifier finds no line. For example, a branching line under
     * a plain line under a branching root gives 2.
     */
    private int computeNumPseudoAncestors(Map<String, Line> lineMap, Line line) {
        if (line != null) {
            return line.getBranchOn() != null
                    ? 1 + computeNumPseudoAncestors(lineMap, lineMap.get(line.getParentQualifier()))
                    : computeNumPseudoAncestors(lineMap, lineMap.get(line.getParentQualifier()));
        }
        return 0;
    }

    /**
     * Runs after a node's subtree is emitted. An unchanged level-0 node with an unchanged level-1
     * child leaves [U0, U1]: pruning the child pops only U1, pruning the parent pops U0, and
     * nothing is emitted. With an ADDED child the top entry is not unchanged, so U0 stays as the
     * mode line leading into it.
     */
    private void prune(Node node, Stack<Map.Entry<NodeState, CliCommand>> stack) {
        if (node.isPseudoNode()) {
            return;
        }

        //if the last entries are unchanged nodes at the same or a deeper level than the current
        //node, drop them from the output

        while (!stack.isEmpty() && stack.peek().getKey() == NodeState.UNCHANGED &&
            stack.peek().getValue().getModeLevel() >= node.getLevel()) {
            stack.pop();
        }
    }

    /**
     * Pre-order walk that skips REMOVED nodes and therefore their whole subtrees. Every call adds
     * to the shared stack, and only the outermost call's returned list holds the complete result.
     */
    private List<CliCommand> getCommands(
        Map<String, NodeList> nodeMap, Stack<Map.Entry<NodeState, CliCommand>> result
    ) {
        nodeMap.values().stream()
            .flatMap(nl -> nl.filter(n -> n.getState() != NodeState.REMOVED))
            .forEach(node -> {
                if (!node.isPseudoNode()) { // pseudo nodes produce no command of their own
                    // The type depends only on treeType, so every command of one tree gets the
                    // same type.
                    CommandType commandType = SmartCLIEntityCliGenerator.getCommandType(treeType, false, CommandType.SMART_CMD);
                    Set<String> encryptedSubstrings = node.getEncryptedSubstrings();
                    CliCommand.Builder cliCommandBuilder = new CliCommand.Builder()
                            .ownerUuid(ownerUuid)
                            .type(commandType)
                            .modeLevel(node.getLevel())
                            .command(node.getCommand());
                    if (encryptedSubstrings != null) {
                        encryptedSubstrings.forEach(cliCommandBuilder::markSecret);
                    }
                    result.add(new AbstractMap.SimpleEntry<>(node.getState(), cliCommandBuilder.build()));
                }
                getCommands(node.getChildren(), result);
                prune(node, result);
            });

        return result.stream().map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * Same walk for the negate pass, skipping ADDED nodes. Within each sibling map the nodes are
     * visited last to first, so later configuration is undone before earlier configuration.
     */
    private List<CliCommand> getNegateCommands(
        Map<String, NodeList> nodeMap, Stack<Map.Entry<NodeState, CliCommand>> result
    ) {
        List<Node> negateNodes = nodeMap.values().stream()
            .flatMap(nl -> nl.filter(n -> n.getState() != NodeState.ADDED))
            .collect(Collectors.toList());

        // negate in reverse order
        Collections.reverse(negateNodes);

        negateNodes.forEach(node -> {
            if (!node.isPseudoNode()) {
                // A REMOVED node emits its negate command. An UNCHANGED node emits its plain
                // command, which serves only as mode context and is pruned if nothing below it is
                // removed.
                String command = node.getState() == NodeState.REMOVED ? node.getNegateCommand() : node.getCommand();
                CommandType commandType = SmartCLIEntityCliGenerator.getCommandType(treeType, true, CommandType.SMART_CMD_NEGATE);
                Set<String> encryptedSubstrings = node.getEncryptedSubstrings();
                CliCommand.Builder cliCommandBuilder = new CliCommand.Builder()
                        .ownerUuid(ownerUuid)
                        .type(commandType)
                        .modeLevel(node.getLevel())
                        .command(command);
                if (encryptedSubstrings != null) {
                    encryptedSubstrings.forEach(cliCommandBuilder::markSecret);
                }
                result.push(new AbstractMap.SimpleEntry<>(node.getState(), cliCommandBuilder.build()));
            }

            // Children are visited only under a pseudo node, an unchanged node, or a node whose
            // negate command equals its command. The descendants of a removed node with a distinct
            // negate command get no commands of their own.
            if (StringUtils.equals(node.getCommand(), node.getNegateCommand())
                || node.isPseudoNode()
                || node.getState() == NodeState.UNCHANGED) {
                getNegateCommands(node.getChildren(), result);
                prune(node, result);
            }
        });

        return result.stream().map(Map.Entry::getValue).collect(Collectors.toList());
    }
}
