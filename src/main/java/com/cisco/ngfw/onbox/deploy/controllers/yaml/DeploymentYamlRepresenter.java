/*
 * Turns the deployment model objects back into YAML nodes tagged !task, !serial, !parallel,
 * !background and !wait. The constructor registers one represent function per model class in the
 * inherited representers map, which SnakeYAML looks up by the exact class of each object it dumps.
 * List and map values are then represented in turn, so the task types inside them come out as
 * nested !task mappings.
 */
package com.cisco.ngfw.onbox.deploy.controllers.yaml;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Writes the yaml models back out with the same tags that DeploymentYamlConstructor reads, so a
 * profile survives a round trip.
 */
public class DeploymentYamlRepresenter extends Representer {
    public DeploymentYamlRepresenter() {
        // Entries in this map match only the exact class, so a subclass of any of these models is
        // not handled by these functions.
        representers.put(TaskType.class, (Represent) this::representTaskType);
        representers.put(SerialTask.class, (Represent) this::representSerialTask);
        representers.put(ParallelTask.class, (Represent) this::representParallelTask);
        representers.put(BackgroundTask.class, (Represent) this::representBackgroundTask);
        representers.put(WaitTask.class, (Represent) this::representWaitTask);
    }

    private Node representTaskType(Object data) {
        TaskType taskType = (TaskType) data;
        // failfast is written only when it is true, which matches the constructor's default of
        // false.
        return representMapping(
                new Tag("!task"), taskType.isFailFast() ?
                        ImmutableMap.of("failfast", true, "type", taskType.getQualifiedName()) :
                        Collections.singletonMap("type", taskType.getQualifiedName()),
                DumperOptions.FlowStyle.FLOW);
    }

    private Node representSerialTask(Object data) {
        // Block style puts each task on its own line, while each element stays a flow mapping,
        // e.g. - !task {type: a.B}.
        return representSequence(new Tag("!serial"), ((SerialTask)data).getTaskTypes(), DumperOptions.FlowStyle.BLOCK);
    }

    private Node representParallelTask(Object data) {
        return representSequence(new Tag("!parallel"), ((ParallelTask)data).getTaskTypes(), DumperOptions.FlowStyle.BLOCK);
    }

    private Node representBackgroundTask(Object data) {
        BackgroundTask bgTask = (BackgroundTask) data;
        // ImmutableMap keeps insertion order, so id is written before the nested !task type.
        return representMapping(
                new Tag("!background"),
                ImmutableMap.of("id", bgTask.getTaskId(), "type", bgTask.getTaskType()), DumperOptions.FlowStyle.FLOW);
    }

    private Node representWaitTask(Object data) {
        return representSequence(new Tag("!wait"), ((WaitTask)data).getTaskIdentifiers(), DumperOptions.FlowStyle.BLOCK);
    }
}
