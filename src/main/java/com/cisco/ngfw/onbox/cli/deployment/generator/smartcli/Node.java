package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.models.cli.VariableType;
import com.cisco.ngfw.onbox.models.cli.smartcli.Line;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariable;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIVariableSet;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

/**
 * A non-root node of the command tree, holding a resolved command, its negation and its children.
 */
public class Node {
    private String command;
    private String negateCommand;
    private boolean pseudoNode;
    private int pseudoLevel;
    private int level;
    private NodeState state = NodeState.UNCHANGED;
    private Map<String, NodeList> children = new LinkedHashMap<>();
    // Encrypted values of the secret variables used in command and negateCommand.
    private Set<String> encryptedSubstrings;

    /**
     * Level is the line level minus the number of pseudo ancestors; for example a line at level 3
     * under one pseudo ancestor gets level 2, while pseudoLevel stays 3.
     */
    public Node(Line line, SmartCLIVariableSet variableSet, int numPseudoAncestors, CrudSmartCliLineResolver lineResolver,
                SmartCliDeltaGenContext context) {
        this.command = lineResolver.getResolvedLine(context, line, variableSet);
        this.negateCommand = lineResolver.getResolvedNegateLine(context, line, variableSet);
        // SECRET variables with no entity value are skipped; any other must carry an entity value
        // of type Secret, or this cast and dereference fail.
        this.encryptedSubstrings = variableSet.getSmartCLIVariables().stream()
                .filter(v -> v.getVariableType() == VariableType.SECRET)
                .filter(v -> v.getEntityValue() != null)
                .map(v -> ((Secret) v.getEntityValue()).getPassword().getEncryptedString())
                .collect(Collectors.toSet());
        this.pseudoNode = line.getBranchOn() != null;
        this.pseudoLevel = line.getLevel();
        this.level = line.getLevel() - numPseudoAncestors;
    }

    /**
     * Copies the fields but not the children; the child map starts empty, and deepClone or delta
     * fill it.
     */
    private Node(Node node) {
        this.command = node.command;
        this.negateCommand = node.negateCommand;
        this.pseudoNode = node.pseudoNode;
        this.pseudoLevel = node.pseudoLevel;
        this.level = node.level;
        this.state = node.state;
        this.encryptedSubstrings = node.encryptedSubstrings != null ? Sets.newHashSet(node.encryptedSubstrings) : null;
    }

    /**
     * Compute the delta of this node compared to "other" node.
     *
     * @param other
     *            the other node to compare
     * @return the delta of this node from "other" node, or null if their children do not differ.
     */
    public Node delta(Node other) {
        // Children present only in other are marked REMOVED, those present only in this are marked
        // ADDED, and shared children recurse; an unchanged subtree contributes nothing.
        Assert.state(this.command.equals(other.command), "Incompatible nodes, delta is computed only when both the nodes are referring "
                + "to the same command");
        Node delta = new Node(this);
        for (String key : other.children.keySet()) {
            // Node "key" is in "other" but not this
            if (!this.children.containsKey(key)) {
                delta.children.put(key, other.children.get(key).deepClone(NodeState.REMOVED));
            } else {
                Optional.ofNullable(this.children.get(key).delta(other.children.get(key))).ifPresent(node -> {
                    NodeList list = delta.children.put(key, node);
                });
            }
        }
        for (String key : this.children.keySet()) {
            // Node "key" is in this but not "other"
            if (!other.children.containsKey(key)) {
                delta.children.put(key, this.children.get(key).deepClone(NodeState.ADDED));
            }
        }

        // Null means no child differs; a change in this node's own command is not detected here,
        // since both commands must be equal.
        if (delta.children.isEmpty()) {
            return null;
        }
        return delta;
    }

    /**
     * Gives the clone and its whole subtree the same state, as ADDED or REMOVED subtrees need.
     */
    public Node deepClone(NodeState state) {
        Node clone = new Node(this);
        clone.state = state;

        this.children.keySet().forEach(key -> {
            NodeList list = clone.children.put(key, this.children.get(key).deepClone(state));
        });
        return clone;
    }

    public String getCommand() {
        return command;
    }

    public String getNegateCommand() {
        return negateCommand;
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

    public Set<String> getEncryptedSubstrings() {
        return encryptedSubstrings;
    }
}
