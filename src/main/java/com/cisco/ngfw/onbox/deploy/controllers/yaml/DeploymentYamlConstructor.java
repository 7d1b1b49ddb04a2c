/*
 * Extends SnakeYAML's Constructor so a deployment profile can use five custom tags, each built
 * into a plain holder object that YamlDeployments reads back. !task becomes a TaskType, !serial
 * and !parallel become lists of TaskType, !background becomes a BackgroundTask, and !wait becomes
 * a list of identifiers. Each builder reads its node through toMap or toList, and both go through
 * castNode, so a node of the wrong kind fails with IllegalArgumentException.
 */
package com.cisco.ngfw.onbox.deploy.controllers.yaml;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

public class DeploymentYamlConstructor extends Constructor {
    /**
     * Each tag is bound to its builder here; a node with no custom tag keeps SnakeYAML's default
     * handling.
     */
    public DeploymentYamlConstructor() {
        yamlConstructors.put(new Tag("!task"), constructTaskType());
        yamlConstructors.put(new Tag("!serial"), constructSerialTask());
        yamlConstructors.put(new Tag("!parallel"), constructParallelTask());
        yamlConstructors.put(new Tag("!background"), constructBackgroundTask());
        yamlConstructors.put(new Tag("!wait"), constructWaitTask());
    }

    private AbstractConstruct constructTaskType() {
        return new AbstractConstruct() {
            @Override
            public Object construct(Node node) {
                // The mapping must contain type. failfast is optional and is read through
                // Boolean.valueOf of its text, so failfast: true gives true, while a missing key
                // gives false.
                Map<Object, Object> mapping = toMap(node);
                Object qualifiedName = mapping.get("type");
                if (qualifiedName == null) {
                    throw new IllegalArgumentException("Task type is expected to have a qualified name");
                }
                return new TaskType(Boolean.valueOf(mapping.getOrDefault("failfast", false).toString()), qualifiedName.toString());
            }
        };
    }

    /**
     * Sequence elements that are not TaskType, such as an untagged class-name string, are dropped
     * without error, so !serial [a.B, !task {type: a.C}] keeps only a.C.
     */
    private List<TaskType> constructTaskTypes(Node node) {
        return Optional.ofNullable(toList(node)).orElse(Collections.emptyList()).stream()
                .filter(TaskType.class::isInstance).map(TaskType.class::cast).collect(Collectors.toList());
    }

    private AbstractConstruct constructSerialTask() {
        return new AbstractConstruct() {
            @Override
            public Object construct(Node node) {
                return new SerialTask(constructTaskTypes(node));
            }
        };
    }

    private AbstractConstruct constructParallelTask() {
        return new AbstractConstruct() {
            @Override
            public Object construct(Node node) {
                return new ParallelTask(constructTaskTypes(node));
            }
        };
    }

    private AbstractConstruct constructBackgroundTask() {
        return new AbstractConstruct() {
            @Override
            public Object construct(Node node) {
                Map<Object, Object> mapping = toMap(node);

                // Both id and type are required, and type must itself be a nested !task node,
                // since a bare class-name string fails the TaskType check below.
                Object id = mapping.get("id");
                if (id == null) {
                    throw new IllegalArgumentException("id is required for a background task");
                }
                Object taskType = mapping.get("type");
                if (!(taskType instanceof TaskType)) {
                    throw new IllegalArgumentException("Type is expected to be a Task type for background tasks");
                }

                return new BackgroundTask(id.toString(), (TaskType) taskType);
            }
        };
    }

    private AbstractConstruct constructWaitTask() {
        return new AbstractConstruct() {
            @Override
            public Object construct(Node node) {
                // Each element is turned into its text, so a numeric identifier such as 1 becomes
                // "1" and matches a background id built with id.toString().
                return new WaitTask(Optional.ofNullable(toList(node)).orElse(Collections.emptyList())
                        .stream().map(Object::toString).collect(Collectors.toList()));
            }
        };
    }

    private Map<Object, Object> toMap(Node node) {
        return constructMapping(castNode(MappingNode.class, node));
    }

    private List<?> toList(Node node) {
        return constructSequence(castNode(SequenceNode.class, node));
    }

    /**
     * A null node, or a node of another kind such as a scalar where a mapping is needed, raises
     * IllegalArgumentException naming the expected node class.
     */
    private <T> T castNode(Class<T> castTo, Node node) {
        return Optional.ofNullable(node).filter(castTo::isInstance).map(castTo::cast)
                .orElseThrow(() -> new IllegalArgumentException("Task node is expected to be a " +
                        castTo.getSimpleName()));
    }
}
