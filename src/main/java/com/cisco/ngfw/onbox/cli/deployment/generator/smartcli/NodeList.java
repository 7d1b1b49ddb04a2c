/*
 * Groups the nodes that share one command under one parent, in insertion order, and diffs two such
 * groups position by position. Tree builds one group per command for its roots and for each node's
 * children, and delta pairs nodes by index and marks leftovers as added or removed.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NodeList {
    private List<Node> nodes;

    private NodeList() {
        this.nodes = Collections.emptyList();
    }

    public NodeList(Node node) {
        this.nodes = Collections.singletonList(node);
    }

    /**
     * Storage moves from an unmodifiable singleton to a mutable ArrayList when the second node
     * arrives. The command check runs only from the third node on, and only when assertions are
     * enabled.
     */
    public NodeList add(Node node) {
        if (this.nodes.isEmpty()) {
            this.nodes = Collections.singletonList(node);
        } else if (this.nodes.size() == 1) {
            this.nodes = new ArrayList<>(this.nodes);
            this.nodes.add(node);
        } else {
            assert nodes.get(nodes.size() - 1).getCommand().equals(node.getCommand())
                : "Unsupported operation, all nodes are expected to be identical with respect to their command";

            this.nodes.add(node);
        }

        return this;
    }

    public Stream<Node> filter(Predicate<Node> predicate) {
        return nodes.stream().filter(predicate);
    }

    /**
     * this is the new side and other the old one. With 3 nodes here and 2 there, indexes 0 and 1
     * go through Node.delta and null results are dropped, while index 2 is cloned as ADDED.
     * Returns null when nothing is collected.
     */
    public NodeList delta(NodeList other) {
        NodeList delta = new NodeList();

        int min = Math.min(nodes.size(), other.nodes.size());

        IntStream.range(0, min).forEach(i -> {
            Optional.ofNullable(
                this.nodes.get(i).delta(other.nodes.get(i))
            ).ifPresent(delta::add);
        });

        // nodes beyond the common length are either removed or added
        IntStream.range(min, other.nodes.size()).forEach(i -> delta.add(other.nodes.get(i).deepClone(NodeState.REMOVED)));
        IntStream.range(min, this.nodes.size()).forEach(i -> delta.add(this.nodes.get(i).deepClone(NodeState.ADDED)));

        return !delta.nodes.isEmpty() ? delta : null;
    }

    /**
     * Needs at least one node, and every cloned node gets the given state.
     */
    public NodeList deepClone(NodeState state) {
        NodeList clone = new NodeList(nodes.get(0).deepClone(state));
        IntStream.range(1, nodes.size()).forEach(i -> clone.add(nodes.get(i).deepClone(state)));

        return clone;
    }

    public List<Node> getNodes() {
        return nodes;
    }
}
