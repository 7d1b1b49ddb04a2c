/*
 * Provides the template that deployment tasks run through. call() stamps a start time and
 * publishes a STARTED status event, runs the subclass's execute(), then stamps a stop time and
 * publishes FINISHED with the elapsed milliseconds, and returns the context's deployment status. A
 * DeploymentException from any of those three steps instead triggers a FAILED event and is
 * rethrown. The context must be set before call(), because every event reads the node id from it.
 * The deploy DB location is a static value shared by all tasks.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.messaging.DeploymentMessageEvent;
import com.cisco.ngfw.onbox.deploy.messaging.DeploymentStatusUpdater;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS) // Only the proxy is injected, and the actual bean is looked up on each method invocation.
public abstract class DeploymentTask implements Callable<DeploymentStatus> {

    private static Logger logger = LoggerFactory.getLogger(DeploymentTask.class);
    protected static final long TIMEOUT_20_SECONDS = 20_000L;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    
    @Autowired
    protected ContainerEntityRepository containerEntityRepository;
    
    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    DeploymentStatusUpdater deploymentStatusUpdater;

    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    protected String deployArchiveDir;

    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    public String deployDbDir;

    /**
     * Null until setContext is called; preExecute dereferences it through postDeploymentEvent, so
     * a task run without a context fails before execute().
     */
    protected DeploymentContext context = null;

    /**
     * Static, so one value is shared by every DeploymentTask instance and subclass.
     */
    protected static String deployDBLocation = null;

    // Stats

    protected Long startTime = null;

    /**
     * Both hold epoch milliseconds from System.currentTimeMillis(); the reported duration is
     * stopTime - startTime, so 1000 and 1450 give 450 ms.
     */
    protected Long stopTime = null;

    // The call() method template implements a good amount of 'boilerplate' before and after the task actually gets
    // executed via the execute() method.
    @Override
    public DeploymentStatus call() throws DeploymentException {

        try {
            preExecute();
            execute();
            postExecute();

            return getContext().getDeploymentStatus();
        } catch (DeploymentException ex) {
            // Only DeploymentException is caught here; any other runtime exception leaves call()
            // without a FAILED event being published.
            logger.error("Deployment Task ({}) failed: ", getTaskName());

            postFailure(ex);
            // Rethrown after the FAILED event so the caller still sees the failure.
            throw ex;
        }
    }

    // Some pre-execution logic - publishing a deployment event
    protected void preExecute() {
        // Recorded before the STARTED event so that postExecute and postFailure can compute the
        // elapsed time from it.
        startTime = System.currentTimeMillis();
        postDeploymentEvent("Task begin", true, DeploymentStatusMessage.DeploymentTaskState.STARTED, startTime);
    }

    // Tasks will implement this method to execute the actual task
    protected abstract void execute();

    // Publish an event when a task completes (post execution)
    protected void postExecute() {
        stopTime = System.currentTimeMillis();
        logger.info("Completed {} in {} ms", getTaskName(), (stopTime - startTime));
        postDeploymentEvent("Task complete in " + (stopTime - startTime) + "ms", true, DeploymentStatusMessage.DeploymentTaskState.FINISHED, stopTime);
    }

    // Publish an event when a task fails
    protected void postFailure(Throwable ex) {
        // Failure duration is measured from the startTime set in preExecute, the same way
        // postExecute measures a success.
        stopTime = System.currentTimeMillis();

        logger.info("Failed {} in {} ms", getTaskName(), (stopTime - startTime));

        // The exception message is appended, so a task failing 450 ms in reads "Task failed in
        // 450ms - " followed by ex.getMessage().
        postDeploymentEvent("Task failed in " + (stopTime - startTime) + "ms - " + ex.getMessage(), true, DeploymentStatusMessage.DeploymentTaskState.FAILED, stopTime);
    }

    protected void postDeploymentEvent(final String messageTemplate, final boolean hideFromUi, final DeploymentStatusMessage.DeploymentTaskState taskState,
            final Long timestamp, final String... expressionVariables) {
        // The event is keyed to the node id from the context's DeploymentStatus and labelled with
        // the task's simple class name; expressionVariables are passed through unchanged.
        DeploymentMessageEvent newEvent = new DeploymentMessageEvent(context.getDeploymentStatus().getNodeId(), messageTemplate, getTaskName(), timestamp, expressionVariables);
        // Every call in this class passes true, so the task-level begin, complete and failed
        // events all carry the hideFromUi property.
        if (hideFromUi) {
            newEvent.getProperties().put("hideFromUi", Boolean.TRUE);
        }
        newEvent.setTaskState(taskState);
        deploymentStatusUpdater.handleDeploymentStatusEvent(newEvent);
    }

    // Accessors/Mutators
    public DeploymentContext getContext() {
        return context;
    }

    public void setContext(final DeploymentContext context) {
        this.context = context;
    }

    public String getDeployDBLocation() {
        return deployDBLocation;
    }

    public void setDeployDBLocation(final String deployDBLocation) {
        // Although this is an instance method, it writes the static field through the class name,
        // so calling it on any one task changes the value every task sees.
        DeploymentTask.deployDBLocation = deployDBLocation;
    }

    public String getTaskName() {
        // Uses the runtime class, so each subclass reports its own simple name, e.g.
        // EventingCacheRefreshTask.
        return this.getClass().getSimpleName();
    }

}
