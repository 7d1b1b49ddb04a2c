/*
 * Builds a forest of Node objects from a SmartCLI entity's enabled variable sets, grouping nodes
 * that share a command text into NodeLists, then diffs two forests and renders the result as CLI
 * lines. The constructor links each node to its parent by qualified path. delta marks roots found
 * only in the argument as REMOVED and roots found only in this tree as ADDED, and hands shared
 * roots to NodeList.delta. getCliLines then emits forward commands or reversed negate commands,
 * recording real-to-masked pairs in the runtime's map.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLI;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Tree {
    private DeltaCliRuntime deltaCliRuntime;
    private Class<?> treeType;
    /**
     * Keyed by top-level command text; the LinkedHashMap keeps insertion order, so output follows
     * the order in which roots were first added.
     */
    private Map<String, NodeList> roots = new LinkedHashMap<>();

    public Tree(DeltaCliRuntime deltaCliRuntime, Class<?> treeType) {
        this.deltaCliRuntime = deltaCliRuntime;
        this.treeType = treeType;
    }

    public Tree(SmartCLI entity,
            Class<?> treeType,
            SmartCliLineResolver lineResolver,
            DeltaCliRuntime deltaCliRuntime,
            boolean isDeploying) {

        this.deltaCliRuntime = deltaCliRuntime;
        this.treeType = treeType;
        Map<String, Node> allNodes = new HashMap<>();
        Map<String, Line> lineMap = new HashMap<>();
        entity.getLines().forEach(l -> lineMap.put(l.getSelfQualifier(), l));

        for (Line line : entity.getLines()) {
            line.getSmartCLIVariableSets().stream().filter(SmartCLIVariableSet::getEnabled).forEach(v -> {
                String key = v.getQualifiedPath().substring(0, v.getQualifiedPath().lastIndexOf('/'));
                Node n = new Node(line, v, computeNumPseudoAncestors(lineMap, line), lineResolver, deltaCliRuntime, isDeploying);

                if (line.getLevel() == 0) {
                    // computeIfPresent appends to an existing list and computeIfAbsent starts a
                    // new one, so repeated level-0 commands share one root entry.
                    roots.computeIfPresent(n.getCommand(), (c, nl) -> nl.add(n) );
                    roots.computeIfAbsent(n.getCommand(), c -> new NodeList(n));
                }

                allNodes.put(v.getQualifiedPath() + "/" + v.getSelfId(), n);

                // attach to the parent node, if it has already been created
                allNodes.computeIfPresent(key, (k, nl) -> {
                    // Only a parent already in allNodes receives the child, so a child whose
                    // parent line comes later in the entity is never attached.
                    nl.getChildren().computeIfPresent(n.getCommand(), (c, cl) -> cl.add(n));
                    nl.getChildren().computeIfAbsent(n.getCommand(), c -> new NodeList(n));
                    return nl;
                });
            });
        }
    }

    public List<CliLine> getCliLines(NodeState state) {
        // Only REMOVED selects negate rendering; every other state renders forward commands.
        return state == NodeState.REMOVED ? getNegateCommands(roots, new Stack<>()) : getCommands(roots, new Stack<>());
    }

    public Tree delta(Tree other) {
        Tree deltaTree = new Tree(deltaCliRuntime, treeType);

        for (String key: other.roots.keySet()) {
            if (!this.roots.containsKey(key)) {
                deltaTree.roots.put(key, other.roots.get(key).deepClone(NodeState.REMOVED));
            } else {
                // A null result from NodeList.delta leaves the key out of the delta tree.
                Optional.ofNullable(this.roots.get(key).delta(other.roots.get(key)))
                        .ifPresent(node -> deltaTree.roots.put(key, node));
            }
        }

        for (String key: this.roots.keySet()) {
            if (!other.roots.containsKey(key)) {
                deltaTree.roots.put(key, this.roots.get(key).deepClone(NodeState.ADDED));
            }
        }

        return deltaTree;
    }

    @Override
    public String toString() {
        List<String> commands = getMaskedCommands(roots, new ArrayList<>());
        return String.join("\n", commands);
    }

    /**
     * Walks parent qualifiers through lineMap, counting each line, this one included, whose
     * branchOn is set, and stops when a lookup returns null; a branching line whose parent has no
     * branchOn and no parent of its own gives 1.
     */
    private int computeNumPseudoAncestors(Map<String, Line> lineMap, Line line) {
        if (line != null) {
            return line.getBranchOn() != null ?
                    1 + computeNumPseudoAncestors(lineMap, lineMap.get(line.getParentQualifier())) :
                    computeNumPseudoAncestors(lineMap, lineMap.get(line.getParentQualifier()));
        } else {
            return 0;
        }
    }

    /**
     * Runs after a node's subtree is emitted and pops UNCHANGED entries on top whose mode level is
     * at least this node's level, so unchanged context lines are dropped unless a changed entry
     * was pushed after them.
     */
    private void prune(Node node, Stack<Map.Entry<NodeState, CliLine>> stack) {
        if (!node.isPseudoNode()) {
            while (!stack.isEmpty() &&
                    stack.peek().getKey() == NodeState.UNCHANGED &&
                    stack.peek().getValue().getModeLevel() >= node.getLevel()) {
                stack.pop();
            }
        }
    }

    private List<CliLine> getCommands(Map<String, NodeList> nodeMap, Stack<Map.Entry<NodeState, CliLine>> result) {
        nodeMap.values().stream()
                // remove subtrees if parent is removed
                .flatMap(nl -> nl.filter(n -> n.getState() != NodeState.REMOVED))
                .forEach(node -> {
                    if (!node.isPseudoNode()) {
                        // A mapping is recorded only when masking altered the text.
                        if(!node.getCommand().equals(node.getMaskedCommand())) {
                            deltaCliRuntime.getRealLineToMaskedLineMap().put(node.getCommand(), node.getMaskedCommand());
                        }
                        result.add(new AbstractMap.SimpleEntry<>(node.getState(),
                            new CliLine(node.getLevel(), node.getCommand(), node.getMaskedCommand(), CliLine.CommandType.fromType(treeType, false, CliLine.CommandType.SMART_CMD))));
                    }

                    // Children push onto the same stack before pruning, so a changed child left on
                    // top stops prune from removing its unchanged parent.
                    getCommands(node.getChildren(), result);
                    prune(node, result);

                });

        // Stack iteration goes bottom to top, so lines come out in push order.
        return result.stream().map(Map.Entry::getValue).collect(Collectors.toList());
    }

    // collects into a stack so that it can be easily pruned
    private List<CliLine> getNegateCommands(Map<String, NodeList> nodeMap, Stack<Map.Entry<NodeState, CliLine>> result) {
        List<Node> negateNodes = nodeMap.values().stream()
                .flatMap(nl -> nl.filter(n -> n.getState() != NodeState.ADDED)).collect(Collectors.toList());
        // Reversed so later siblings are negated before earlier ones.
        Collections.reverse(negateNodes);

        negateNodes.forEach(node -> {
            if (!node.isPseudoNode()) {

                // REMOVED nodes use the negate form, while UNCHANGED nodes emit their plain
                // command as mode context.
                String command = node.getState() == NodeState.REMOVED ? node.getNegateCommand() : node.getCommand();
                String maskedCommand = node.getState() == NodeState.REMOVED ? node.getMaskedNegateCommand() : node.getMaskedCommand();

                if(!command.equals(maskedCommand)) {
                    deltaCliRuntime.getRealLineToMaskedLineMap().put(command, maskedCommand);
                }
                result.push(new AbstractMap.SimpleEntry<>(node.getState(),
                            new CliLine(node.getLevel(), command, maskedCommand,
                                    CliLine.CommandType.fromType(treeType, true, CliLine.CommandType.SMART_CMD_NEGATE))));
            }

            // descend only for pseudo nodes, unchanged nodes, or when the negate command equals the command
            if (StringUtils.equals(node.getCommand(), node.getNegateCommand()) || node.isPseudoNode() || node.getState() == NodeState.UNCHANGED) {
                getNegateCommands(node.getChildren(), result);
                // Prune after the children so an unchanged parent stays only when a negate line
                // was pushed beneath it.
                prune(node, result);
            }
        });

        return result.stream().map(Map.Entry::getValue).collect(Collectors.toList());
    }

    private List<String> getMaskedCommands(Map<String, NodeList> nodeMap, List<String> result) {
        nodeMap.values().forEach(nodeList -> nodeList.getNodes().forEach(node -> {
            // Indents by pseudo level, so a node with pseudo level 2 gets two leading spaces;
            // REMOVED nodes show their masked negate form.
            result.add(String.format("%s%s", StringUtils.repeat(' ', node.getPseudoLevel()),
                    node.getState() == NodeState.REMOVED ? node.getMaskedNegateCommand() : node.getMaskedCommand()));
            getMaskedCommands(node.getChildren(), result);
        }));

        return result;
    }
}
