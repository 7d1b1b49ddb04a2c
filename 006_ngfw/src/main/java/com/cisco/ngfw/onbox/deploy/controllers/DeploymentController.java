package com.cisco.ngfw.onbox.deploy.controllers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.DeploymentWork;
import com.cisco.ngfw.onbox.deploy.factories.DeploymentTaskFactory;
import com.cisco.ngfw.onbox.deploy.tasks.DeploymentTask;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * DeploymentController defines an interface for the DeploymentControllers subclasses to implement
 * their own control flow, using built in methods to:
 *      doSerially - execute a set of deployment tasks in the caller thread.
 *                   by default, aborts execution and throws DeploymentException if any task fails.
 *      doInParallel - execute a set of deployment tasks in separate threads.
 *                   by default, aborts execution and throws DeploymentException if any task fails.
 *      doInBackground - execute a deployment task in a separate thread.
 *                   does not abort execution if the background task fails.
 *      waitForBackgroundTask - waits for completion of the deployment task executing in background
 *                   aborts execution and throws DeploymentException if the task fails.
 *
 *      The methods above can be divided in to two categories - the first three above allow for
 *      complete separation of deployment data and deployment task classes. no other data is shared
 *      between the tasks. Additionally, these three methods do complete task execution on their:
 *      doSerially and doParallel will execute tasks to completion before returning control to
 *      the caller; doInBackground launches the task in the executorService's thread pool.
 *      waitForBackgroundTask allows the caller to yield control of execution until completion of
 *      the background deployment task. This method can throw a DeploymentException - which must be
 *      handled by the caller.
 *
 * Subclasses must implement init, resume, cleanup, and execute.
 *
 */
public abstract class DeploymentController {
    /**
     * The logger is shared by every subclass, so log lines from any controller are reported under
     * this class name.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeploymentController.class);
    /**
     * At most three tasks run at once across every controller instance, because the pool is
     * static; extra parallel or background tasks queue until a worker is free.
     */
    protected static final int THREAD_POOL_SIZE = 3;
    /**
     * Thirty minutes, or 1,800,000 ms, is the limit for each parallel batch, each background wait,
     * and for pool shutdown.
     */
    protected static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(30);;
    protected static final long TIMEOUT_20_SECONDS = TimeUnit.SECONDS.toMillis(20);;
    protected static final long DEPLOYMENT_TIMEOUT = TimeUnit.MINUTES.toMillis(40);;
    /**
     * Each controller starts with an empty RepositoryParam, which init is expected to fill in.
     */
    protected RepositoryParam param = new RepositoryParam();
    /**
     * Nothing in this class adds entries to this map, so waitForBackgroundTask throws on it only
     * if a subclass records a throwable against that future.
     */
    private Map<ListenableFuture, Throwable> exceptionsFromBackgroundTasks = new HashMap<>(2);
    /**
     * The executor is static, so the pool outlives any one controller; it uses non-daemon threads
     * named deploy-task-worker-0, -1 and -2.
     */
    protected static ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(
                            THREAD_POOL_SIZE, new ThreadFactoryBuilder().setNameFormat("deploy-task-worker-%d").build()));

    /**
     * Every task class passed to the do methods is built through this factory with the shared
     * DeploymentContext.
     */
    @Autowired
    protected DeploymentTaskFactory deploymentTaskFactory;

    /**
     * Subclasses must implement init to provide a context for the derived controller, either
     * through initializing a model (and initialFingerprint), or by providing the information
     * necessary to retrieve the model (and initialFingerprint) in resume.
     *
     * init must provide at a minimum RepositoryParam and currentStatus. A subclass must provide
     * an override Deployment Context using the getter setter methods if not using the default
     * deployment context.
     *
     * @param work
     *              Consists of
     *              repositoryParam (converter, model class, (nullable), and id for the data)
     *              historyDescription an optional description to associate deployment history
     *                  entry, with this deployment.
     *              (optional) InputStream for the initial deployment content. The exact type and
     *                  content of this input stream is undefined, except that it will be passed
     *                  into the controllerFactor to obtain the appropriate DeploymentController.
     *                  (in case a different parser is needed)
     * @throws DeploymentException on failure to initialize the repository
     */
    public abstract void init(DeploymentWork work) throws DeploymentException;

    /**
     * Resumes a deployment process at the reboot point, returning the current status of the
     * deployment.
     *
     * @param work
     *              Consists of
     *              repositoryParam with the converter, model class, see init
     *              the common object (that must be set in resume from the repository to the super
     *                  class)
     *              historyDescription the description to associate deployment history entry, with
     *                  this deployment.
     * @return Deployment status
     * @throws InterruptedException
     */
    public abstract DeploymentStatus.DeploymentState resume(DeploymentWork work) throws InterruptedException;

    /**
     * Executes the deployment process.
     * @throws DeploymentException on failure.
     */
    public abstract void execute() throws DeploymentException;

    /**
     * This is called after the deployment execution is complete. To allow for any optional cleanup
     * process by any subclasses that need it.
     * On failure, this is called as part of exception handling, a subclass should safely attempt to
     * recover appropriate resources used in the failed execution.
     *
     * @param isFailure Indicates whether the deployment flow ended in error.
     * @param t Cause for the deployment failure.
     */
    public abstract void cleanup(boolean isFailure, Throwable t);

    /**
     * Serially execute a set of tasks in one call.
     * This method will finish execution before return.
     *
     * Fails on exception. Calls optionalSerialFailureBehavior after a task fails.
     * Calls optionalSerialSuccessBehavior after each task completes.
     *
     * @param deploymentContext
     * @param taskClazzVarargs
     * @throws DeploymentException on failure
     */
    public void doSerially(DeploymentContext deploymentContext,
                           Class<?>... taskClazzVarargs) {

        // Tasks run in array order on the caller thread; a failure stops the loop, so later tasks
        // never start.
        for (int i = 0; i < taskClazzVarargs.length; i++) {
            // asSubclass throws ClassCastException here, before any task runs, if a class is not a
            // DeploymentTask.
            DeploymentTask task = deploymentTaskFactory.newTask(taskClazzVarargs[i].asSubclass(DeploymentTask.class),
                    deploymentContext);
            logger.info("executing task " + task.getClass().getSimpleName() + " serially");
            try {
                task.call();
            } catch (Exception e) {
                logger.error("Deployment Error: " + e.getMessage());
                // The failure hook runs before the rethrow, so the subclass sees every failure,
                // including DeploymentExceptions.
                optionalSerialFailureBehavior(e);
                if (e instanceof DeploymentException){
                    //rethrow original DeploymentExceptions caught from the task
                    throw e;
                }
                // Any other exception is wrapped so that callers only ever see a
                // DeploymentException.
                throw new DeploymentException("Deployment Failed: " + e.toString(), e);
            }
            // The success hook runs once after each task, not once after the whole batch.
            optionalSerialSuccessBehavior();
        }
    }

    /**
     * Executes the tasks concurrently. Method returns when the tasks execute and complete.
     * Strict behavior on return: if the tasks do not complete in DEFAULT_TIMEOUT ms, this
     * will throw an exception.
     *
     * Fails on exception.
     *
     * @param deploymentContext
     * @param taskClazzVarargs tasks to execute, matching the signature of
     *                         doInBackground, which is encouraged.
     * @throws DeploymentException
     */
    public void doInParallel(DeploymentContext deploymentContext,
                             Class<?>... taskClazzVarargs) throws DeploymentException {
        // Arrays.asList only wraps the varargs array; the list overload does the work.
        doInParallel(deploymentContext, Arrays.asList(taskClazzVarargs));
    }

    public void doInParallel(DeploymentContext deploymentContext,
                             List<Class<?>> taskClazzVarargs) {

        // All tasks are submitted before any waiting starts, so up to THREAD_POOL_SIZE of them run
        // together.
        List<ListenableFuture<?>> futureList = new ArrayList<>();
        for (Class<?> taskClass : taskClazzVarargs){
            DeploymentTask task = deploymentTaskFactory.newTask(taskClass.asSubclass(DeploymentTask.class),
                    deploymentContext);
            // The optional parallel hooks are never registered on these futures, so overriding
            // them has no effect here.
            final ListenableFuture<DeploymentStatus> futureTask = executorService.submit(task);

            futureList.add(futureTask);
        }

        // allAsList fails as soon as any one future fails, even while the others keep running.
        ListenableFuture<List<Object>> successfulFuturesList = Futures.allAsList(futureList);
        try {
            // A single timeout covers the whole batch, not each task; on timeout the tasks are not
            // cancelled.
            List list = successfulFuturesList.get(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            //rethrow original DeploymentExceptions caught from task
            Throwable cause = (Throwable)ex.getCause();
            // The task's own DeploymentException is rethrown unwrapped so that its message and
            // type reach the caller.
            if (cause instanceof DeploymentException) {
                throw (DeploymentException)cause;
            }
            throw new DeploymentException("Deployment Failed", ex);
        } catch (InterruptedException | TimeoutException e) {
            logger.error("Deployment Error: {}", e.getMessage());
            // An interrupt is turned into a DeploymentException without restoring the thread's
            // interrupt flag.
            throw new DeploymentException("Deployment Failed: " + e.toString(), e);
        }

        logger.info("parallel execution complete");
    }

    /**
     * Executes task in background.
     * Subclass may implement optionalBackgroundFailureBehavior to define additional
     * failure profile (e.g. send a message to the user that a long running task failed).
     *
     * optionalBackgroundSuccessBehavior is optionally called on success with the task's future.
     *
     * The DeploymentTask constructor must take one argument implementing DeploymentContext
     * (default or subtype).
     * All other tasks should match this method's signature.
     *
     * All tasks should limit state modifications to the repository state record (DeploymentStatus)
     * Tasks should be built as conditional components, with individual model components
     * coordinated by the DeploymentController (which can not access it's own member variables
     * directly).
     *
     * If a task depends directly on state variables, these should be set before the task is
     * started.
     *
     * return is the future corresponding to the task to execute. It can be ignored, or passed to
     * waitForBackgroundTask to await the completion of the task.
     *
     * @param deploymentContext
     * @param taskClazz the single task to execute.
     * @return future to check status of the background task. optional.
     */
    public ListenableFuture<DeploymentStatus> doInBackground(DeploymentContext deploymentContext,
                                                             Class<? extends DeploymentTask> taskClazz) {
        // The task is built on the caller thread, so a constructor failure throws here rather than
        // in the callback.
        DeploymentTask task = deploymentTaskFactory.newTask(taskClazz, deploymentContext);
        logger.info("executing task " + taskClazz.getSimpleName() + " ");

        final ListenableFuture<DeploymentStatus> submittedTask = executorService.submit(task);

        // The callbacks run on whichever thread completes the future, because no executor is
        // given. The overrides must therefore be thread-safe and must not throw.
        Futures.addCallback(submittedTask, new FutureCallback<DeploymentStatus>() {
            @Override
            public void onSuccess(@Nullable DeploymentStatus result) {
                logger.debug("DeploymentTask " + submittedTask.toString() + " complete");
                optionalBackgroundSuccessBehavior(submittedTask);
            }

            @Override
            public void onFailure(Throwable t) {
                logger.error("DeploymentTask " + submittedTask.toString() + " failed");
                optionalBackgroundFailureBehavior(submittedTask, t);
            }
        });
        // Callers may drop the returned future; a failure is then seen only by
        // optionalBackgroundFailureBehavior.
        return submittedTask;
    }

    /**
     * Await the completion of the background task. The task must have been submitted to
     * executorService by the subclass to waitFor
     *
     * If the subclass wants a return status, it must extract or derive status from the repository.
     *
     * However, if the controller implements optionalBackgroundFailureBehavior or optionalBackgroundSuccessBehavior
     * these methods should be called on the completion of the task, therefore, work of this nature
     * could be executed in parallel to the deployment of the ParsedConfig and not during the normal
     * flow control. This could allow long running tasks to finish in the background, such as caching
     * statistics information, to coincide with the user, or other automatic actions to continue.
     *
     * throws exception if the background task failed. The parent thread must fail the deployment,
     * or rethrow the exception up the stack.
     *
     * return the value of the background task, or null.
     */
    public DeploymentStatus waitForBackgroundTask(ListenableFuture<DeploymentStatus> submittedTask) {
        // A null future means nothing was started, so there is nothing to wait for.
        if (null == submittedTask) {
            return null;
        }

        try {
            // Waiting blocks the caller for up to DEFAULT_TIMEOUT; a task failure arrives as an
            // ExecutionException.
            DeploymentStatus deploymentStatus = submittedTask.get(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            // A task can finish normally and still fail the deployment if a throwable was recorded
            // against its future.
            if (exceptionsFromBackgroundTasks.containsKey(submittedTask)){
                logger.error("exception found for background task " + submittedTask.toString() );
                Throwable t = exceptionsFromBackgroundTasks.get(submittedTask);
                throw new DeploymentException(String.format("Deployment failed: %s", t.getMessage()), t);
            }
            return deploymentStatus;

        } catch ( InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("Deployment Error: " + e.getMessage());
            throw new DeploymentException("Deployment Failed: " + e.toString(), e);
        }
    }

    /**
     * Override this method to implement any desired failure logic after failure of any parallel task.
     *
     * Implementations of this method should not throw!
     *
     * @param futureTask
     * @param t
     */
    protected void optionalParallelFailureBehavior(ListenableFuture<DeploymentStatus> futureTask, Throwable t){
        return;
    }

    /**
     * Override this method to implement any desired failure logic after failure of any background
     * task.
     *
     * If DeploymentController.waitForBackgroundTask is called internally or externally on the
     * same future, a DeploymentException will be thrown.
     *
     * Implementations of this method should not throw!
     *
     * @param submittedTask
     * @param t
     */
    protected void optionalBackgroundFailureBehavior(ListenableFuture<DeploymentStatus> submittedTask, Throwable t) {
        return;
    }

    /**
     * Override this method to implement any desired failure logic after failure of any serial task.
     * @param t the throwable captured from the task.
     */
    protected void optionalSerialFailureBehavior(Throwable t) {
        return;
    }

    /**
     *
     * @param futureTask the task returned from doInParallel after success.
     */
    protected void optionalParallelSuccessBehavior(ListenableFuture<DeploymentStatus> futureTask) {
        return;
    }


    /**
     *
     * @param submittedTask the task returned from doInBackground after success.
     */
    protected void optionalBackgroundSuccessBehavior(ListenableFuture<DeploymentStatus> submittedTask) {
        return;
    }

    /**
     * An optional behavior to override after a serial task ends on success.
     */
    protected void optionalSerialSuccessBehavior() {
        return;
    }

    @PreDestroy
    private void destroy() {
        // shutdown lets queued tasks finish. Because the pool is static, destroying one controller
        // stops the pool for every other controller.
        executorService.shutdown();
        try {
            // The awaitTermination result is ignored, so tasks still running after 30 minutes are
            // left running.
            executorService.awaitTermination(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex) {
            logger.error("Error occurred when shutting down ExecutorService: " + ex.getMessage());
        }
    }
}
