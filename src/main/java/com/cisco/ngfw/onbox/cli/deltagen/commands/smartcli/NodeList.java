/*
 * Keeps an ordered run of sibling nodes that share one command and diffs it against another run by
 * position. `add` grows storage in steps: an empty list, then an immutable singleton, then a
 * mutable `ArrayList` once a second node arrives. `delta` pairs nodes by index, keeps each
 * non-null per-node delta, and appends leftover nodes as clones tagged `REMOVED` or `ADDED`.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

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
     * A second node forces the copy into an `ArrayList` because the singleton list rejects `add`;
     * later adds append to that same list.
     */
    public NodeList add(Node node) {
        if (this.nodes.isEmpty()) {
            this.nodes = Collections.singletonList(node);
        } else if (this.nodes.size() == 1) {
            this.nodes = new ArrayList<>(this.nodes);
            this.nodes.add(node);
        } else {
            assert (this.nodes.get(this.nodes.size() -1).getCommand().equals(node.getCommand())) :
                    "Unsupported operation, all nodes are expected to be identical with respect to their command";
            this.nodes.add(node);
        }
        return this;
    }

    public Stream<Node> filter(Predicate<Node> predicate) {
        return this.nodes.stream().filter(predicate);
    }

    /**
     * This list is the new side and the argument the old side. For example, 3 nodes here against 1
     * there compares index 0 with `Node.delta` and clones indexes 1 and 2 as `ADDED`. It returns
     * null when nothing differs, so callers must check.
     */
    public NodeList delta(NodeList thatNodeList) {
        NodeList delta = new NodeList();
        int min = Math.min(this.nodes.size(), thatNodeList.nodes.size());
        IntStream.range(0, min).forEach(i ->
            Optional.ofNullable(this.nodes.get(i).delta(thatNodeList.nodes.get(i))).ifPresent(delta::add));
        // Old-side leftovers are appended before new-side leftovers; at most one of these two
        // ranges is non-empty.
        IntStream.range(min, thatNodeList.nodes.size()).forEach(i -> delta.add(thatNodeList.nodes.get(i).deepClone(NodeState.REMOVED)));
        IntStream.range(min, this.nodes.size()).forEach(i -> delta.add(this.nodes.get(i).deepClone(NodeState.ADDED)));
        return delta.nodes.isEmpty() ? null : delta;
    }

    /**
     * Reads index 0 first, so an empty list would throw; lists built through the public
     * constructor always hold a node.
     */
    public NodeList deepClone(NodeState state) {
        NodeList clone = new NodeList(nodes.get(0).deepClone(state));
        IntStream.range(1, this.nodes.size()).forEach(i -> clone.add(this.nodes.get(i).deepClone(state)));
        return clone;
    }

    /**
     * Returns the live backing list, which may be an immutable singleton.
     */
    public List<Node> getNodes() {
        return nodes;
    }
}
