/*
 * Models one resolved CLI line as a tree node whose children are NodeLists keyed by string, and
 * computes the difference between two such trees. The constructor resolves the line and its negate
 * form through SmartCliLineResolver. It also resolves masked forms when any variable is a SECRET.
 * delta compares this tree with another and keeps only the differing branches. Subtrees found only
 * in this node are marked ADDED, and those found only in the other are marked REMOVED. deepClone
 * copies a subtree while stamping one state on all of it.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class Node {
    private String command;
    private String maskedCommand;
    private String negateCommand;
    private String maskedNegateCommand;
    private boolean pseudoNode;
    private int pseudoLevel;
    private int level;
    private NodeState state = NodeState.UNCHANGED;
    /**
     * Keeps children in insertion order. In a delta result, keys taken from other come first,
     * followed by keys found only in this node.
     */
    private Map<String, NodeList> children = new LinkedHashMap<>();

    public Node(Line line, SmartCLIVariableSet variableSet, int numPseudoAncestors, SmartCliLineResolver lineResolver,
                DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        // Masked forms default to the plain resolved lines and are replaced only when a secret
        // variable is present.
        maskedCommand = command = lineResolver.getResolvedLine(line, variableSet, deltaCliRuntime, isDeploying);
        maskedNegateCommand = negateCommand = lineResolver.getResolvedNegateLine(line, variableSet, deltaCliRuntime,
                                                                                 isDeploying);
        if (variableSet.getSmartCLIVariables().stream().anyMatch(v -> v.getVariableType() == VariableType.SECRET)) {
            maskedCommand = lineResolver.getMaskedLine(line, variableSet, deltaCliRuntime, isDeploying);
            maskedNegateCommand = lineResolver.getMaskedNegateLine(line, variableSet, deltaCliRuntime, isDeploying);
        }
        pseudoNode = (line.getBranchOn() != null);
        pseudoLevel = line.getLevel();
        // pseudoLevel keeps the raw line level, while level discounts pseudo ancestors. Example: a
        // line at level 3 under one branchOn ancestor gets level 2.
        level = line.getLevel() - numPseudoAncestors;
    }

    /**
     * Copies the scalar fields and state but leaves the children map empty. delta and deepClone
     * fill it themselves.
     */
    private Node(Node node) {
        this.command = node.command;
        this.maskedCommand = node.maskedCommand;
        this.negateCommand = node.negateCommand;
        this.maskedNegateCommand = node.maskedNegateCommand;
        this.pseudoNode = node.pseudoNode;
        this.pseudoLevel = node.pseudoLevel;
        this.level = node.level;
        this.state = node.state;
    }

    public Node delta(Node other) {
        assert this.command.equals(other.command) : "Incompatible nodes, delta is computed only when both the nodes "
                                                    + "are referring to the same command";
        Node delta = new Node(this);
        // Keys only in other become REMOVED clones. Shared keys recurse through NodeList.delta,
        // and only non-null results are kept. Example: this has {a, b} and other has {b, c}. The
        // delta holds c as REMOVED, b only if its subtree differs, and a as ADDED.
        for (String key : other.children.keySet()) {
            if (!this.children.containsKey(key)) {
                delta.children.put(key, other.children.get(key).deepClone(NodeState.REMOVED));
            } else {
                Optional.ofNullable(this.children.get(key).delta(other.children.get(key)))
                        .ifPresent(node -> delta.children.put(key, node));
            }
        }
        for (String key : this.children.keySet()) {
            if (!other.children.containsKey(key)) {
                delta.children.put(key, this.children.get(key).deepClone(NodeState.ADDED));
            }
        }
        // Only children are compared, so two nodes with no differing children, leaves included,
        // yield null. The parent then drops this key.
        if (delta.children.isEmpty()) {
            return null;
        }
        return delta;
    }

    public Node deepClone(NodeState state) {
        Node clone = new Node(this);
        // Every node in the cloned subtree receives the same state.
        clone.state = state;
        this.children.keySet().forEach(key -> {
            clone.children.put(key, this.children.get(key).deepClone(state));
        });
        return clone;
    }

    // Getters
    public String getCommand() {
        return command;
    }

    public String getMaskedCommand() {
        return maskedCommand;
    }

    public String getNegateCommand() {
        return negateCommand;
    }

    public String getMaskedNegateCommand() {
        return maskedNegateCommand;
    }

    public boolean isPseudoNode() {
        return pseudoNode;
    }

    public int getPseudoLevel() {
        return pseudoLevel;
    }

    public int getLevel() {
        return level;
    }

    public NodeState getState() {
        return state;
    }

    public Map<String, NodeList> getChildren() {
        return children;
    }
}
