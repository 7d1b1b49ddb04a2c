/*
 * Supplies the shared machinery that concrete deployment controllers use to run deployment tasks.
 * Subclasses implement the init, resume, execute and cleanup lifecycle and call doSerially,
 * doInParallel or doInBackground, which build each task from its class through the task factory.
 * Every helper turns a task failure into a DeploymentException. Parallel and background runs go
 * through one static thread pool shared by all controller instances, and their failure callbacks
 * set the context's status to DEPLOY_FAILED and persist it. A future from doInBackground must be
 * handed to waitForBackgroundTask, which also reads the per-instance failure map that the callback
 * fills.
 */
package com.cisco.ngfw.onbox.deploy.controllers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.caches.NgfwEventingCacheHandler;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.LinaDeployCliFileWriter;
import com.cisco.ngfw.onbox.deploy.factories.DeploymentTaskFactory;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentTask;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Base class for all Deployment Controllers.
 */
@Component
public abstract class DeploymentController {

    private static Logger logger = LoggerFactory.getLogger(DeploymentController.class);

    /**
     * At most three tasks run at once, so a fourth task submitted in parallel waits in the pool's
     * queue until a worker frees up.
     */
    protected static final int THREAD_POOL_SIZE = 3;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. It bounds the parallel wait, the background
     * wait and the pool shutdown wait.
     */
    private static final long DEFAULT_TIMEOUT = 30L * 60L * 1000L;

    /**
     * 20 * 1000 = 20,000 ms.
     */
    protected static final long TIMEOUT_20_SECONDS = 20L * 1000L;

    /**
     * 40 * 60 * 1000 = 2,400,000 ms, or 40 minutes.
     */
    protected static final long DEPLOYMENT_TIMEOUT = 40L * 60L * 1000L;

    /**
     * The pool is static, so every controller instance and subclass submits to the same three
     * workers, named deploy-task-worker-0, -1 and -2.
     */
    protected static ListeningExecutorService executorService = MoreExecutors.listeningDecorator(
            Executors.newFixedThreadPool(
                    THREAD_POOL_SIZE,
                    new ThreadFactoryBuilder().setNameFormat("deploy-task-worker-%d").build()));

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected DeploymentTaskFactory deploymentTaskFactory;

    @Autowired
    protected LinaDeployCliFileWriter linaDeployCliFileWriter;

    @Autowired
    protected NgfwEventingCacheHandler ngfwEventingCacheHandler;

    @Autowired
    protected DeploymentUtils deploymentUtils;

    @Autowired
    protected HAStatusRepository haStatusRepository;

    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    protected NGFWCache ngfwCache;

    /**
     * Holds whatever setContext last stored. The helper methods take their context as an argument
     * instead.
     */
    protected DeploymentContext context;

    protected RepositoryParam param = new RepositoryParam();

    /**
     * Maps each future returned by doInBackground to the throwable its task failed with. Entries
     * are written by the failure callback and read by waitForBackgroundTask.
     */
    private Map<ListenableFuture, Throwable> exceptionsFromBackgroundTasks = new HashMap<>(2);

    public DeploymentController() {
        // default constructor
    }

    /**
     * Initializes the deployment flow.
     *
     * @param work work object
     * @throws DeploymentException is thrown with the relevant error message Id in case exception is caught
     */
    public abstract void init(DeploymentWork work) throws DeploymentException;

    /**
     * Resumes the deployment described by the given work.
     *
     * @param work deployment work
     * @return deployment state
     * @throws InterruptedException if interrupted
     */
    public abstract DeploymentState resume(DeploymentWork work) throws InterruptedException;

    /**
     * Executes the deployment flow.
     *
     * @throws DeploymentException is thrown with the relevant error message Id in case exception is caught
     */
    public abstract void execute() throws DeploymentException;

    /**
     * Cleans up the deployment.
     */
    public abstract void cleanup(boolean isSuccess, Throwable ex);

    /**
     * Executes the given list of deployment tasks in order.
     *
     * @param context             deployment context
     * @param deploymentTaskTypes list of deployment task types
     * @throws DeploymentException thrown on error
     */
    public <T extends DeploymentTask> void doSerially(DeploymentContext context, Class<?>... deploymentTaskTypes) {
        // Tasks run on the caller's thread in array order. The first failure ends the loop, so
        // later tasks are never created.
        for (int i = 0; i < deploymentTaskTypes.length; i++) {
            T task = (T) deploymentTaskFactory.newTask((Class) deploymentTaskTypes[i], context);
            logger.info("executing task " + task.getClass().getSimpleName() + " serially");
            try {
                task.call();
            } catch (Exception e) {
                logger.error("Deployment Error: " + e.getMessage());
                // A DeploymentException is rethrown unchanged so its message ids survive, and
                // anything else is wrapped. Because this method declares no throws clause,
                // DeploymentException must be unchecked.
                if (e instanceof DeploymentException) {
                    throw (DeploymentException) e;
                } else {
                    throw new DeploymentException("Deployment Failed: " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Executes the deployment task in parallel.
     * DeploymentExceptions are thrown for the first failed deployment task
     *
     * @param context             deploymentContext
     * @param deploymentTaskTypes Deployment task to execute
     * @throws DeploymentException Thrown for the first failed task
     */
    @SuppressWarnings("squid:RedundantThrowsDeclarationCheck")
    public <T extends DeploymentTask> void doInParallel(DeploymentContext context, Class<?>... deploymentTaskTypes)
            throws DeploymentException {
        List<Throwable> exceptions = new ArrayList<>();
        List<ListenableFuture<?>> futureList = new ArrayList<>();
        for (int i = 0; i < deploymentTaskTypes.length; i++) {
            T task = (T) deploymentTaskFactory.newTask((Class) deploymentTaskTypes[i], context);
            // Submission returns at once, so all tasks are queued before any waiting starts.
            ListenableFuture<DeploymentStatus> futureTask = executorService.submit(task);
            Futures.addCallback(futureTask, new FutureCallback<DeploymentStatus>() {
                @Override
                public void onSuccess(@Nullable DeploymentStatus result) {
                    logger.debug("DeploymentTask " + futureTask.toString() + " complete");
                }

                // Each failing task repeats these steps: mark the shared status failed, persist
                // it, replace the context's status with the repository's result, and record the
                // throwable.
                public void onFailure(Throwable t) {
                    context.getDeploymentStatus().setState(DeploymentState.DEPLOY_FAILED);
                    context.setDeploymentStatus(
                            deploymentRepository.updateDeploymentStatus(context.getDeploymentStatus()));
                    exceptions.add(t);

                }
            });
            futureList.add(futureTask);
        }
        boolean failures = false;
        // successfulAsList does not fail when a task fails; a failed task's slot becomes null. For
        // example, if the second of three tasks throws, the result is [s1, null, s3].
        ListenableFuture<List<Object>> successfulFuturesList = Futures.successfulAsList(futureList);
        try {
            List<Object> fList = successfulFuturesList.get(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            // A task that finishes normally but returns a null DeploymentStatus also yields null
            // here, so it counts as a failure even though no exception was recorded.
            failures = fList.stream().anyMatch(Objects::isNull);
            if (failures) {
                // The cause is the first throwable the callbacks recorded, which is not
                // necessarily from the first task submitted.
                if (exceptions.size() > 0) {
                    throw new DeploymentException("Deployment Failed", exceptions.get(0));
                } else {
                    throw new DeploymentException("Deployment Failed");
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("Deployment Error: " + e.getMessage());
            throw new DeploymentException("Deployment Failed: " + e.toString(), e);
        }
        logger.info("parallel execution complete");
    }

    /**
     * Executes the deployment task in background.
     * The task can be monitored using the {@link #waitForBackgroundTask} method
     *
     * @param context       deploymentContext
     * @param taskClass     Deployment task to execute
     * @return              DeploymentStatusFuture
     */
    @SuppressWarnings("squid:RedundantThrowsDeclarationCheck")
    public <T extends DeploymentTask> ListenableFuture<DeploymentStatus> doInBackground(
        DeploymentContext context, Class<?> taskClass) {

        // The task is created on the caller's thread and its future is returned immediately. The
        // caller later passes that future to waitForBackgroundTask.
        T task = (T) deploymentTaskFactory.newTask((Class) taskClass, context);
        logger.info("executing task " + taskClass.getSimpleName() + " ");
        ListenableFuture<DeploymentStatus> submittedTask = executorService.submit(task);
        Futures.addCallback(submittedTask, new FutureCallback <DeploymentStatus>() {
            @Override
            public void onSuccess(@Nullable DeploymentStatus deploymentStatus) {
                logger.debug("DeploymentTask " + submittedTask.toString() + " complete");
            }

            public void onFailure(Throwable t) {
                context.getDeploymentStatus().setState(DeploymentState.DEPLOY_FAILED);
                context.setDeploymentStatus(deploymentRepository.updateDeploymentStatus(context.getDeploymentStatus()));
                // The throwable is stored under this exact future so that waitForBackgroundTask
                // can find it with the same reference.
                exceptionsFromBackgroundTasks.put(submittedTask,t);
            }
        });

        return submittedTask;
    }

    /**
     * Waits for Background task to finish and returns the DeploymentStatus
     *
     * @param task listenable future
     * @return DeploymentStatus returned by the Task
     */
    public DeploymentStatus waitForBackgroundTask(ListenableFuture<DeploymentStatus> task) {
        try {
            // If the task threw, get raises an ExecutionException that the catch below handles. A
            // normal return is still checked against the failure map before it is trusted.
            DeploymentStatus deploymentStatus = task.get(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            if  (exceptionsFromBackgroundTasks.containsKey(task)) {
                logger.error("exception found for background task " + task.toString());
                Throwable e = exceptionsFromBackgroundTasks.get(task);
                throw new DeploymentException("Deployment failed: " + e.getMessage(), e);
            }
            return deploymentStatus;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("Deployment Error: " + e.getMessage());
            throw new DeploymentException("Deployment Failed: " + e.toString(), e);
        }
    }

    /**
     * When ex is non-null, messages are added to the status but not persisted here. When ex is
     * null, the status is persisted. Either way the caller's own object is returned, not the
     * repository's result.
     */
    protected DeploymentStatus updateDeploymentStatusWithExceptionMessage(DeploymentStatus status,
                                                                          Throwable ex) {
        if (null != ex) {
            if (ex instanceof DeploymentException) {
                deploymentUtils.addMessagesFromException(status, (DeploymentException) ex);
            } else {
                // Any exception that is not a DeploymentException is replaced by the generic
                // DEPLOY.generalError key, so its own message does not reach the status.
                deploymentUtils.addMessagesFromException(status,
                        new DeploymentException("DEPLOY.generalError"));
            }
        } else {
            deploymentRepository.updateDeploymentStatus(status);
        }
        return status;
    }

    public DeploymentContext getContext() {
        return context;
    }

    public void setContext(DeploymentContext context) {
        this.context = context;
    }

    /**
     * Runs when the container destroys the bean. Since the pool is static, shutting it down stops
     * it for every controller, and later submissions are rejected. It waits up to 30 minutes for
     * running tasks.
     */
    @PreDestroy
    private void destroy() {
        executorService.shutdown();
        try {
            executorService.awaitTermination(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            logger.error("Error occurred when shutting down ExecutorService: " +
                    ex.getMessage());
        }
    }

    protected boolean isHAConfigured() {
        RepositoryParam repositoryParam = new RepositoryParam()
            .userName("").fromClientRequest(false).numRefLevels(0);
        Collection<HAConfiguration> objects =
                configurationEntityRepository.getAllDeployedObjectsOfType(HAConfiguration.class, repositoryParam);

        // HA counts as configured only when at least one deployed HAConfiguration exists and the
        // first one the collection iterates has a non-null node role. Any further entries are not
        // examined.
        return objects != null && objects.size() != 0 && objects.iterator().next().getNodeRole()!=null;
    }
}
