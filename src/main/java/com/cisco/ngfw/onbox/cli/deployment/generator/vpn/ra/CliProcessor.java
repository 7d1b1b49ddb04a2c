/*
 * Builds a tree of CLI mode commands and flattens it into an ordered list in which every line
 * carries the spec its block is sent with. Callers create a root with its mode command, attach
 * option commands with add or addAll (exit walks back up), then call getClis. Flattening recurses
 * from the leaves. Each subtree becomes groups of lines keyed by spec priority, and a parent
 * lowers a group's priority to its own when its own number is smaller. Groups of equal priority
 * merge, and each group is wrapped in the parent's command plus an exit line, so one parent can
 * head several blocks, one per priority.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;

import java.util.ArrayList;
import java.util.List;

public class CliProcessor {

    /**
     * Pairs a command type with a priority; when specs compete during hoisting, the smaller number
     * wins.
     */
    public static class CommandSpec {
        private final CommandType commandType;
        private final int priority;

        private CommandSpec(CommandType commandType, int priority) {
            this.commandType = commandType;
            this.priority = priority;
        }

        public CommandType getCommandType() {
            return commandType;
        }

        public int getPriority() {
            return priority;
        }

        public static CommandSpec of(CommandType commandType, int priority) {
            return new CommandSpec(commandType, priority);
        }
    }

    /**
     * The copying methods (clone, withCommandSpec, withValue, negatedBy) build new instances that
     * carry over value and negateCli and leave the receiver as it was, so static templates can be
     * shared.
     */
    public static class Cli {
        private final int level;
        private final String cliString;
        private final CommandSpec commandSpec;
        /**
         * Argument later formatted into cliString; it stays null until withValue sets it on a
         * copy.
         */
        private Object value;
        /**
         * Optional Cli whose spec CliBuilder uses when this option is negated.
         */
        private Cli negateCli;

        private Cli(Integer level, String cliString, CommandSpec commandSpec) {
            this.level = level;
            this.cliString = cliString;
            this.commandSpec = commandSpec;
        }

        public static Cli of(Integer level, String cliString, CommandType commandType, int priority) {
            return new Cli(level, cliString, new CommandSpec(commandType, priority));
        }

        public static Cli of(Integer level, String cliString, CommandSpec commandSpec) {
            return new Cli(level, cliString, commandSpec);
        }

        public Integer getLevel() {
            return level;
        }

        public String getCliString() {
            return cliString;
        }

        public CommandType getCommandType() {
            return commandSpec.getCommandType();
        }

        public CommandSpec getCommandSpec() {
            return commandSpec;
        }

        @Override
        public Cli clone() {
            Cli x = new Cli(getLevel(), getCliString(), getCommandSpec());
            x.value = this.value;
            x.negateCli = this.negateCli;
            return x;
        }

        public Cli withCommandSpec(CommandSpec commandSpec) {
            Cli x = new Cli(getLevel(), getCliString(), commandSpec);
            x.value = this.value;
            x.negateCli = this.negateCli;
            return x;
        }

        public Cli withValue(Object value) {
            Cli x = clone();
            x.value = value;
            return x;
        }

        public Cli negatedBy(Cli cli) {
            Cli x = clone();
            x.negateCli = cli;
            return x;
        }

        public Object getValue() {
            return value;
        }

        protected int getPriority() {
            return commandSpec.getPriority();
        }

        public Cli getNegatedBy() {
            return negateCli;
        }
    }

    /**
     * Lines sent together under one spec. Equality is by priority alone, which merge relies on
     * through contains.
     */
    private static class CliGroup {
        private List<Cli> clis = new ArrayList<>();
        private CommandSpec commandSpec;

        protected CliGroup prepend(Cli cli) {
            clis.add(0, cli);
            return this;
        }

        protected CliGroup add(Cli cli) {
            clis.add(cli);
            return this;
        }

        protected CliGroup setCommandSpec(CommandSpec cmdSpec) {
            commandSpec = cmdSpec;
            return this;
        }

        protected CliGroup addAll(CliGroup clis) {
            this.clis.addAll(clis.getClis());
            return this;
        }

        protected List<Cli> getClis() {
            return clis;
        }

        protected CommandSpec getCommandSpec() {
            return commandSpec;
        }

        protected int getPriority() {
            return commandSpec.getPriority();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CliGroup) {
                return this.getPriority() == ((CliGroup)obj).getPriority();
            }
            return false;
        }

        public List<Cli> getHoistedClis() {
            List<Cli> hoisted = new ArrayList<>();
            for (Cli cli : clis) {
                // Every line in the group, including the parent's own line and its exit, takes the
                // group's final spec, and withCommandSpec keeps each line's value.
                hoisted.add(cli.withCommandSpec(commandSpec));
            }
            return hoisted;
        }
    }

    private final Cli cli;
    private final int level;
    private List<CliProcessor> children = new ArrayList<>();
    private CliProcessor parent;

    protected CliProcessor(Cli cli, int level, CliProcessor parent) {
        this.cli = cli;
        this.level = level;
        this.parent = parent;
    }

    public CliProcessor(Cli cli) {
        this(cli, 0, null);
    }

    /**
     * The child sits one level deeper, and it is returned so further options can be nested under
     * it.
     */
    public CliProcessor add(Cli cli) {
        CliProcessor child = new CliProcessor(cli, this.level + 1, this);
        children.add(child);
        return child;
    }

    public List<CliProcessor> addAll(List<Cli> clis) {
        List<CliProcessor> added = new ArrayList<>();
        for (Cli cli : clis) {
            added.add(add(cli));
        }
        return added;
    }

    /**
     * The root has no parent, so it returns itself.
     */
    public CliProcessor exit() {
        if (parent == null) {
            return this;
        } else {
            return parent;
        }
    }

    public List<Cli> getClis() {
        List<Cli> clis = new ArrayList<>();
        for (CliGroup cliGroup : getHoistedCliGroups()) {
            clis.addAll(cliGroup.getHoistedClis());
        }
        return clis;
    }

    protected List<CliGroup> getHoistedCliGroups() {
        List<CliGroup> hoistedGroups = new ArrayList<>();
        // A leaf becomes a single group holding only its own command. A root with no children
        // therefore yields just its mode line, with no exit.
        if (children.isEmpty()) { // base case: leaf processor
            hoistedGroups.add(new CliGroup().add(cli).setCommandSpec(cli.commandSpec));
            return hoistedGroups;
        }
        for (CliProcessor cliBuilder : children) {
            List<CliGroup> hoisted = hoistCliGroups(cliBuilder.getHoistedCliGroups());
            hoistedGroups.addAll(hoisted);
        }
        return wrap(merge(hoistedGroups));
    }

    private List<CliGroup> hoistCliGroups(List<CliGroup> toHoist) {
        for (CliGroup cliGroup : toHoist) {
            // For example, a parent at priority 3 over a group at 2 keeps 2, while a parent at 1
            // over a group at 3 turns the group into 1.
            CommandSpec hoistedSpec = cli.getPriority() < cliGroup.getPriority() ? cli.getCommandSpec()
                    : cliGroup.getCommandSpec();
            cliGroup.setCommandSpec(hoistedSpec);
        }
        return toHoist;
    }

    /**
     * Later groups whose priority was already seen are appended into the first such group, which
     * is changed in place. contains then skips them, since equality is by priority. Output order
     * follows the first appearance of each priority.
     */
    private List<CliGroup> merge(List<CliGroup> cliGroups) {
        List<CliGroup> merged = new ArrayList<>();

        for (int i = 0; i < cliGroups.size(); i++) {
            CliGroup cliGroup = cliGroups.get(i);
            if (!merged.contains(cliGroup)) {
                for (int j = i + 1; j < cliGroups.size(); j++) {
                    if (cliGroup.getPriority() == cliGroups.get(j).getPriority()) {
                        cliGroup.addAll(cliGroups.get(j));
                    }
                }
                merged.add(cliGroup);
            }
        }
        return merged;
    }

    /**
     * For example, a DAP record root at priority 3 with children "no network-acl X" at 2 and
     * "action a" at 3 gives two groups. The first is [record, no network-acl X, exit], sent with
     * the priority 2 spec, and the second is [record, action a, exit], sent with the priority 3
     * spec. Each exit sits at the children's level.
     */
    private List<CliGroup> wrap(List<CliGroup> cliGroups) {
        for (CliGroup cliGroup : cliGroups) {
            cliGroup.prepend(cli);
            if (!children.isEmpty()) {
                cliGroup.add(Cli.of(this.level + 1, "exit", cli.getCommandSpec()));
            }
        }
        return cliGroups;
    }
}
