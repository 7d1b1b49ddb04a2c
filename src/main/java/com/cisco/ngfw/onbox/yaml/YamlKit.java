/*
 * Maps five custom YAML tags to task objects in both directions: YamlConstructor turns tagged
 * nodes into TaskType, SerialTask, ParallelTask, BackgroundTask and WaitTask, and YamlRepresenter
 * turns those objects back into tagged nodes. Each side exposes single-entry maps pairing a tag or
 * class with its handler. Parsing goes through toMap or toList, which check the node kind via
 * castNode before SnakeYAML builds the children, so nested values reach the task constructs as
 * already-constructed objects. The tag strings must match between the two classes for written
 * output to parse back.
 */
package com.cisco.ngfw.onbox.yaml;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A set of utility classes that help in
 * -> composing/parsing
 */
public class YamlKit {

    public static class YamlConstructor extends Constructor {

        /**
         * Single-entry map from the !task tag to the construct that builds a TaskType; the other
         * four entry methods have the same shape for their own tags.
         */
        protected Map<Tag, AbstractConstruct> taskTypeEntry() {
            return Collections.singletonMap(new Tag("!task"), constructTaskType());
        }

        protected Map<Tag, AbstractConstruct> serialTaskEntry() {
            return Collections.singletonMap(new Tag("!serial"), constructSerialTask());
        }

        protected Map<Tag, AbstractConstruct> parallelTaskEntry() {
            return Collections.singletonMap(new Tag("!parallel"), constructParallelTask());
        }

        protected Map<Tag, AbstractConstruct> backgroundTaskEntry() {
            return Collections.singletonMap(new Tag("!background"), constructBackgroundTask());
        }

        protected Map<Tag, AbstractConstruct> waitTaskEntry() {
            return Collections.singletonMap(new Tag("!wait"), constructWaitTask());
        }

        protected AbstractConstruct constructTaskType() {
            return new AbstractConstruct() {
                @Override
                public Object construct(Node node) {
                    // The node must be a mapping, e.g. !task {type: a.B, failfast: true}; toMap
                    // throws for any other node kind.
                    Map<Object, Object> mapping = toMap(node);
                    Object qualifiedName = mapping.get("type");
                    // A missing or null type value is rejected, since every TaskType needs a
                    // qualified name.
                    if (qualifiedName == null) {
                        throw new IllegalArgumentException("Task type is expected to have a "
                                + "qualified name");
                    }
                    // failfast defaults to false when absent; the value is stringified and then
                    // parsed, so a boolean true or the string "TRUE" gives true and any other
                    // value, such as 1, gives false.
                    return new TaskType(Boolean.parseBoolean(mapping.getOrDefault("failfast",
                            false).toString()),
                            qualifiedName.toString());
                }
            };
        }

        /**
         * Builds the sequence elements and keeps only those constructed as TaskType, dropping the
         * rest; e.g. [!task {type: a}, plain] yields a one-element list. A null result from toList
         * becomes an empty list.
         */
        protected List<TaskType> constructTaskTypes(Node node) {
            return ((List<?>)Optional.ofNullable(toList(node)).orElse(Collections.emptyList()))
                    .stream()
                            .filter(TaskType.class::isInstance)
                            .map(TaskType.class::cast)
                            .collect(Collectors.toList());
        }

        protected AbstractConstruct constructSerialTask() {
            return new AbstractConstruct() {
                @Override
                public Object construct(Node node) {
                    return new SerialTask(constructTaskTypes(node));
                }
            };
        }

        protected AbstractConstruct constructParallelTask() {
            return new AbstractConstruct() {
                @Override
                public Object construct(Node node) {
                    return new ParallelTask(constructTaskTypes(node));
                }
            };
        }

        protected AbstractConstruct constructBackgroundTask() {
            return new AbstractConstruct() {
                @Override
                public Object construct(Node node) {
                    // Expects a mapping such as !background {id: job1, type: !task {type: a.B}}.
                    Map<Object, Object> mapping = toMap(node);

                    Object id = mapping.get("id");
                    // An id that is absent, null or only whitespace is rejected; the id stored is
                    // its untrimmed toString.
                    if (id == null || id.toString().trim().isEmpty()) {
                        throw new IllegalArgumentException("id is required for a background task");
                    }

                    Object taskType = mapping.get("type");

                    // The type value must already have been constructed as a TaskType, so a plain
                    // string or an untagged mapping falls through to the exception below.
                    if (taskType instanceof TaskType) {
                        return new BackgroundTask(id.toString(), (TaskType) taskType);
                    }

                    throw new IllegalArgumentException("Type is expected to be a Task type for "
                            + "background tasks");
                }
            };
        }

        protected AbstractConstruct constructWaitTask() {
            return new AbstractConstruct() {
                @Override
                public Object construct(Node node) {
                    // Each sequence element is stringified, so [job1, 42] becomes the identifiers
                    // "job1" and "42"; a null list becomes an empty one.
                    return new WaitTask(((List<?>)Optional.ofNullable(toList(node))
                            .orElse(Collections.emptyList()))
                            .stream().map(Object::toString).collect(Collectors.toList()));
                }
            };
        }

        @SuppressWarnings("unchecked")
        protected Map<Object, Object> toMap(Node node) {
            // constructMapping builds both keys and values, so nested tagged nodes are already
            // converted when callers read the map.
            return constructMapping(castNode(MappingNode.class, node));
        }

        protected List<?> toList(Node node) {
            return (List<?>) constructSequence(castNode(SequenceNode.class, node));
        }

        /**
         * Returns the node as castTo, or throws IllegalArgumentException naming the expected kind,
         * e.g. "Task node is expected to be a SequenceNode" when !wait is put on a mapping; a null
         * node takes the same path.
         */
        protected <T> T castNode(Class<T> castTo, Node node) {
            return Optional.ofNullable(node)
                    .filter(castTo::isInstance)
                    .map(castTo::cast)
                    .orElseThrow(() -> new IllegalArgumentException("Task node is expected to be a "
                            + castTo.getSimpleName()));
        }
    }

    public static class YamlRepresenter extends Representer {

        /**
         * Single-entry map binding TaskType to representTaskType; the other four representer
         * methods do the same for their own classes.
         */
        protected Map<Class<?>, Represent> taskTypeRepresenter() {
            return Collections.singletonMap(TaskType.class, this::representTaskType);
        }

        protected Map<Class<?>, Represent> serialTaskRepresenter() {
            return Collections.singletonMap(SerialTask.class, this::representSerialTask);
        }

        protected Map<Class<?>, Represent> parallelTaskRepresenter() {
            return Collections.singletonMap(ParallelTask.class, this::representParallelTask);
        }

        protected Map<Class<?>, Represent> backgroundTaskRepresenter() {
            return Collections.singletonMap(BackgroundTask.class, this::representBackgroundTask);
        }

        protected Map<Class<?>, Represent> waitTaskRepresenter() {
            return Collections.singletonMap(WaitTask.class, this::representWaitTask);
        }

        protected Node representTaskType(Object data) {
            TaskType taskType = (TaskType) data;
            // failfast is written only when true, in flow style, e.g. !task {failfast: true, type:
            // a.B} or !task {type: a.B}; an absent key reads back as false, so both cases
            // round-trip.
            return representMapping(new Tag("!task"),
                    taskType.isFailFast()
                            ? ImmutableMap.of("failfast", true, "type", taskType.getQualifiedName())
                            : Collections.singletonMap("type", taskType.getQualifiedName()),
                    DumperOptions.FlowStyle.FLOW);
        }

        protected Node representSerialTask(Object data) {
            // Each TaskType element is represented through whatever representer is bound to its
            // class, giving a block sequence under !serial.
            return representSequence(new Tag("!serial"), ((SerialTask) data).getTaskTypes(), DumperOptions.FlowStyle.BLOCK);
        }

        protected Node representParallelTask(Object data) {
            return representSequence(new Tag("!parallel"), ((ParallelTask) data).getTaskTypes(),
                    DumperOptions.FlowStyle.BLOCK);
        }

        protected Node representBackgroundTask(Object data) {
            BackgroundTask bgTask = (BackgroundTask) data;
            // id is written before type; the TaskType value is represented recursively, so its
            // !task form nests inside this flow mapping.
            return representMapping(new Tag("!background"),
                    ImmutableMap.of("id", bgTask.getTaskId(), "type", bgTask.getTaskType()),
                    DumperOptions.FlowStyle.FLOW);
        }

        protected Node representWaitTask(Object data) {
            // Identifiers are written as a block sequence of plain strings, the shape
            // constructWaitTask reads back.
            return representSequence(new Tag("!wait"), ((WaitTask) data).getTaskIdentifiers(),
                    DumperOptions.FlowStyle.BLOCK);
        }
    }
}
