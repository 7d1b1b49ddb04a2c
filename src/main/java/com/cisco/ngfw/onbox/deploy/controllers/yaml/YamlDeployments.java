/*
 * Loads a YAML deployment profile, checks it, and drives a DeploymentController through it.
 * deserialize reads a classpath resource and passes the text to deserializeString, which parses it
 * with DeploymentYamlConstructor, validates every entry and gathers all violations before failing
 * once with ApplicationException. execute walks the checked list in order, mapping !serial,
 * !parallel, !background and !wait onto doSerially, doInParallel, doInBackground and
 * waitForBackgroundTask, and keeps background futures by id so later waits can find them.
 */
package com.cisco.ngfw.onbox.deploy.controllers.yaml;

import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.controllers.DeploymentController;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentTask;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

public class YamlDeployments {
    private static final Logger LOGGER = Logger.getLogger(YamlDeployments.class);

    /**
     * Returns null instead of throwing when the class is absent, so validate can turn a missing
     * class into a violation or an info log, and execute can skip it.
     */
    private static Class<?> taskLoader(String taskName) {
        try {
            return Class.forName(taskName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A class that loads must be a DeploymentTask subtype, and a class that does not load is a
     * violation only when failFast is set. For example, !task {type: x.Missing} yields no
     * violation, but adding failfast: true yields one.
     */
    private static List<String> validate(List<TaskType> taskTypes) {
        List<String> violations = new ArrayList<>();
        Consumer<String> chain = chainConsumers(LOGGER::error, violations::add);
        taskTypes.forEach(t -> {
            Class<?> taskType = taskLoader(t.getQualifiedName());
            if (taskType != null) {
                if (!DeploymentTask.class.isAssignableFrom(taskType)) {
                    chain.accept("Task specified in the deployment profile is not a deployment task: " +
                            t.getQualifiedName());
                }
            } else {
                if (t.isFailFast()) {
                    chain.accept("A required task(" + t.getQualifiedName() + ") is not found in the classpath");
                } else {
                    LOGGER.info("SAFE-IGNORE: No deployment task found by name " + t.getQualifiedName());
                }
            }
        });

        return violations;
    }

    /**
     * The ids passed in are only those of background tasks met earlier in the profile, so a !wait
     * placed before its !background entry is reported here.
     */
    private static List<String> validate(WaitTask waitTask, List<String> bgTaskIdentifiers) {
        List<String> violations = new ArrayList<>();
        Consumer<String> chain = chainConsumers(LOGGER::error, violations::add);
        Set<String> bgIdentifiersSet = new HashSet<>(bgTaskIdentifiers);
        if (bgTaskIdentifiers.size() != bgIdentifiersSet.size()) {
            chain.accept("Duplicate task identifiers found for the background tasks");
        }
        waitTask.getTaskIdentifiers().forEach(identifier -> {
            if (!bgIdentifiersSet.contains(identifier)) {
                chain.accept("Deployment yaml specified a wait call for the identifier " + identifier +
                        ", but no such identifier is tagged for any background task");
            }
        });

        return violations;
    }

    /**
     * Deserialize the YAML deployment
     *
     * @param yamlResourcePath Classpath resource for the deployment profile
     * @return List of deployment tasks
     * @throws ApplicationException If the profile is not in the expected format
     */
    public static List<?> deserialize(String yamlResourcePath) {
        try {
            String yamlContent = Resources.asCharSource(Resources.getResource(yamlResourcePath),
                    StandardCharsets.UTF_8).read();
            return deserializeString(yamlContent);
        } catch (IOException e) {
            LOGGER.error("Failed to load deployment profile for execution. Reason: ", e);
            throw new ApplicationException("DEPLOY.generalIOError");
        }
    }

    public static List<?> deserializeString(String yamlContent) {
        List<String> violations = new ArrayList<>();
        Consumer<String> chain = chainConsumers(LOGGER::error, violations::add);

        LinkedList<Object> tasks = new LinkedList<>();
        Yaml reader = new Yaml(new DeploymentYamlConstructor());
        // load returns whatever the document root is; a mapping or scalar root, or an empty
        // document giving null, is recorded as a violation so it joins the summary below.
        Object data = reader.load(yamlContent);
        if (!(data instanceof List)) {
            chain.accept("Malformed deployment profile, expected a sequence of tasks but found type " +
                    (data == null ? "null" : data.getClass().getSimpleName()));
        } else {
            List<BackgroundTask> bgTasks = new ArrayList<>();
            //noinspection unchecked
            ((List<Object>) data).forEach(type -> {
                // For error reporting reasons, we will add the object to the tasks list and remove it
                // later if it turns out to be an unknown task
                tasks.add(type);
                // At most one branch is expected to match. Background tasks are appended to
                // bgTasks as they are met, which is why a later !wait sees only earlier ids.
                given(type)
                .whenInstanceOf(SerialTask.class, s -> violations.addAll(validate(s.getTaskTypes())))
                .whenInstanceOf(ParallelTask.class, p -> violations.addAll(validate(p.getTaskTypes())))
                .whenInstanceOf(BackgroundTask.class, b -> {
                    violations.addAll(validate(Collections.singletonList(b.getTaskType())));
                    bgTasks.add(b);
                })
                .whenInstanceOf(WaitTask.class, w -> violations
                        .addAll(validate(w, bgTasks.stream().map(BackgroundTask::getTaskId).collect(Collectors.toList()))))
                .orElse(o -> {
                    // Undoes the add made just above, so the returned list holds only entries of
                    // the four known kinds.
                    tasks.removeLast();
                    chain.accept("Unknown task type specified: " + type.getClass().getSimpleName() +
                            ", must be !serial, !parallel, !background, or !wait");
                });
            });
        }

        // Every problem found in the profile is logged together before one failure is thrown.
        if (!violations.isEmpty()) {
            LOGGER.error("Summary of violations:\n" + String.join("\n", violations));
            throw new ApplicationException("DEPLOY.generalIOError");
        }

        return tasks;
    }

    /**
     * Executes deployment from the YAML resource
     *
     * @param controller           Deployment controller
     * @param context              Deployment context
     * @param yamlResourcePath     Classpath resource for the deployment profile
     */
    public static void execute(DeploymentController controller, DeploymentContext context,
                               String yamlResourcePath) {
        // A later put with the same id replaces the earlier future.
        Map<String, ListenableFuture<DeploymentStatus>> backgroundTasks = new HashMap<>();

        List<?> tasks = deserialize(yamlResourcePath);

        LOGGER.info("======== YAML Deployment Execution - Begin ========");
        // Entries run in profile order on the calling thread. Only !background returns before its
        // task ends, and an exception from any controller call stops the remaining entries.
        tasks.forEach(task -> given(task)
        .whenInstanceOf(SerialTask.class,
                s -> s.getTaskTypes().stream().map(t -> taskLoader(t.getQualifiedName())).filter(Objects::nonNull)
                        .forEach(taskType -> {
                            LOGGER.info("doSerially(context, " + taskType.getSimpleName() + ")");
                            controller.doSerially(context, taskType.asSubclass(DeploymentTask.class));
                        }))
        .whenInstanceOf(ParallelTask.class, p -> {
            // Classes that did not load are dropped; if none remain, doInParallel receives an
            // empty array, and Guava's allAsList completes at once without running anything.
            List<Class<?>> taskTypes = p.getTaskTypes().stream().map(t -> taskLoader(t.getQualifiedName()))
                    .filter(Objects::nonNull).collect(Collectors.toList());
            LOGGER.info("doInParallel(context, " + taskTypes.stream().map(Class::getSimpleName)
                    .collect(Collectors.joining(",\n")) + ")");
            controller.doInParallel(context, taskTypes.toArray(new Class<?>[0]));
        })
        .whenInstanceOf(BackgroundTask.class, b -> Optional.ofNullable(taskLoader(b.getTaskType().getQualifiedName()))
                .ifPresent(t -> {
                    LOGGER.info("doInBackground(" + b.getTaskId() + ", " + t.getSimpleName() + ")");
                    // The future is stored whether or not any !wait names it; a task that is never
                    // waited on keeps running on the shared executor after execute returns.
                    backgroundTasks.put(b.getTaskId(), controller.doInBackground(context, t.asSubclass(DeploymentTask.class)));
                }))
        .whenInstanceOf(WaitTask.class, w ->
                w.getTaskIdentifiers().forEach(id -> Optional.ofNullable(backgroundTasks.get(id))
                        .ifPresent(t -> {
                            LOGGER.info("waitForBackgroundTask(" + id + ")");
                            // Ids without a stored future, for example because their class did not
                            // load, are skipped. A stored future blocks for up to the controller's
                            // thirty-minute timeout, and a task failure comes back as
                            // DeploymentException.
                            controller.waitForBackgroundTask(t);
                        }))
        ));
        LOGGER.info("======== YAML Deployment Execution - End ========");
    }

    /**
     * Every whenInstanceOf whose type matches runs, not just the first, and orElse fires only when
     * none has matched.
     */
    private static class Given {
        final Object object;
        private boolean matchFound;

        Given(Object type) {
            this.object = type;
            this.matchFound = false;
        }

        <T> Given whenInstanceOf(Class<T> instanceType, Consumer<T> runConsumer) {
            if (instanceType.isInstance(object)) {
                matchFound = true;
                runConsumer.accept(instanceType.cast(object));
            }
            return this;
        }

        void orElse(Consumer<Object> runConsumer) {
            if (!matchFound) {
                runConsumer.accept(object);
            }
        }
    }

    private static Given given(Object object) {
        return new Given(object);
    }

    /**
     * With the single next consumer that every caller here passes, the result sends each message
     * first to initConsumer and then to the next one, so a message is logged and then recorded as
     * a violation.
     */
    @SafeVarargs
    private static Consumer<String> chainConsumers(Consumer<String> initConsumer,
                                                   Consumer<String>... nextConsumers) {
        Consumer<String> chainedConsumer = initConsumer;
        for (Consumer<String> nextConsumer : nextConsumers) {
            chainedConsumer = initConsumer.andThen(nextConsumer);
        }

        return chainedConsumer;
    }
}
