/*
 * Base for Quartz deployment jobs that hand the real work to a deployment service over the Guava
 * event bus and block until it answers. run chooses the start event and a default job name, then
 * executeDeployment registers this object on the bus, waits until the service has announced it is
 * up, posts the start event, and blocks on a semaphore. receiveEvents, called on the bus thread,
 * stores a completion, failure or timeout code and releases the semaphore. run then maps that code
 * to a history message, an audit event and a boolean result. The semaphore and result code belong
 * to each instance, while the service-up flag is static and shared by all instances.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.models.DeploymentJobExecution;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryDeployment;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBusConstants;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class DeploymentJob<T extends JobExecution<JobHistoryDeployment>> extends NgfwJob<T, JobHistoryDeployment> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DeploymentJob.class);

    @Autowired
    private AuditService auditService;

    @Autowired
    private AuditDeploymentEventComposer auditDeploymentEventComposer;
    
    @Autowired
    private NGFWEventBus eventBus;
    /**
     * Starts with one permit so that executeDeployment's first acquire always succeeds and the
     * second waits for a release from receiveEvents.
     */
    private final Semaphore sem = new Semaphore(1);

    protected static final int SUCCESS = 0;
    protected static final int FAILURE = -1;
    protected static final int TIMEOUT = -2;
    /**
     * Written by receiveEvents just before the release, and read by run after executeDeployment
     * returns; the release/acquire pair makes that write visible to the waiting thread. It is not
     * reset between runs.
     */
    private int returnCode = FAILURE;
    /**
     * Static, so once any instance hears that the service is up, every later deployment skips the
     * polling loop.
     */
    private static boolean isServiceUp = false;

    /**
     * Receiver of event messages
     */
    @Subscribe
    public void receiveEvents(ChangeEvent e) {
        String eventId = (String) e.getSource();
        if(null == eventId) {
            return;
        } else if (eventId.startsWith(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_COMPLETE.getValue())) {
            LOGGER.debug("Received a deploymentCompleted event");
            returnCode = SUCCESS;
            sem.release();
        } else if (eventId.startsWith(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue())) {
            LOGGER.debug("Received a deploymentFailed event");
            returnCode = FAILURE;
            sem.release();
        } else if (eventId.startsWith(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_TIMEOUT.getValue())) {
            LOGGER.debug("Received a deploymentTimed-out event");
            returnCode = TIMEOUT;
            sem.release();
        } else if(eventId.startsWith("ngfw.deploy.up")) {
            LOGGER.debug("Received a notification that the DeploymentService is up");
            isServiceUp = true;
        }
    }

    /**
     * The three start-event branches always assign event, and default names are filled in only
     * when the job has none.
     */
    public boolean run(T jobExecution, DeploymentJobExecution deploymentJob, JobHistoryDeployment jobHistory) throws JobExecutionException {
        boolean deploymentJobStatus = false;
        // An existing deployment status UUID on the history is kept; only a missing one is copied
        // from the job.
        if (null == jobHistory.getDeploymentStatusUuid()) {
            jobHistory.setDeploymentStatusUuid(deploymentJob.getDeploymentStatusUuid());
        }

        String name = deploymentJob.getName();
        String event;
        if (deploymentJob.isResumeDeployment()) {
            LOGGER.info("Recovering deploymentJob type:" + deploymentJob.getDeploymentType());
            event = "ngfw.deploy.recover," + deploymentJob.getUuid();
            if (null == name) {
                name="Deployment-Cleanup";
                deploymentJob.setName(name);
            }
        } else if (DeploymentType.EASY_SETUP_DEPLOYMENT.equals(deploymentJob.getDeploymentType())) {
            LOGGER.info("Easy-Setup deploymentJob");
            event = "ngfw.first.deploy.start," + deploymentJob.getUuid();
            if (null == name) {
                name="Easy-Setup-Deployment";
                deploymentJob.setName(name);
            }
        } else {
            LOGGER.info("Starting scheduled deploymentJob");
            event = getDeploymentEventType() + "," + deploymentJob.getUuid();
            if (null == name) {
                name="Immediate-Deployment";
                deploymentJob.setName(name);
            }
        }

        // Blocks until the deployment service reports back; only after that is returnCode
        // meaningful.
        String deltaTime = executeDeployment(event, deploymentJob);
        String deploymentScheduleUuid = deploymentJob.getUuid();
        DeploymentType type = deploymentJob.getDeploymentType();

        // Resumed deployments, other than HA join and HA break, are reported as completed cleanup
        // with success, whatever returnCode holds.
        if (deploymentJob.isResumeDeployment() && !DeploymentType.HA_JOIN_DEPLOYMENT.equals(type) &&
                !DeploymentType.HA_BREAK_DEPLOYMENT.equals(type)) {
            String info = "Deployment Cleanup Task: '" + name + "' Completed in " + deltaTime;
            LOGGER.info(info);
            updateJobHistoryMessage(info);
            deploymentJobStatus = true;
            auditService.log(auditDeploymentEventComposer.composeDeploymentEvent(deploymentJob.getDeploymentStatusUuid(),
                                                                                 deploymentScheduleUuid,
                                                                                 jobExecution.getKind(),
                                                                                 true,
                                                                                 jobExecution));
        } else if (SUCCESS == returnCode) {
            // returnCode only ever takes SUCCESS, FAILURE or TIMEOUT, so one of these three
            // branches always runs for non-cleanup jobs. Only success and cleanup are also logged
            // here.
            String info = "Deployment Task: '" + name + "' Completed in " + deltaTime;
            LOGGER.info(info);
            updateJobHistoryMessage(info);
            deploymentJobStatus = true;
            auditService.log(auditDeploymentEventComposer.composeDeploymentEvent(deploymentJob.getDeploymentStatusUuid(),
                                                                                 deploymentScheduleUuid,
                                                                                 jobExecution.getKind(),
                                                                                 true,
                                                                                 jobExecution));
        } else if (FAILURE == returnCode) {
            String info = "Deployment Task: '" + name + "' Failed after " + deltaTime;
            updateJobHistoryMessage(info);
            deploymentJobStatus = false;
            auditService.log(auditDeploymentEventComposer.composeDeploymentEvent(deploymentJob.getDeploymentStatusUuid(),
                                                                                 deploymentScheduleUuid,
                                                                                 jobExecution.getKind(),
                                                                                 false,
                                                                                 jobExecution));
        } else if (TIMEOUT == returnCode) {
            String info = "Deployment Task: '" + name + "' Timed-out after " + deltaTime;
            updateJobHistoryMessage(info);
            deploymentJobStatus = false;
            auditService.log(auditDeploymentEventComposer.composeDeploymentEvent(deploymentJob.getDeploymentStatusUuid(),
                                                                                 deploymentScheduleUuid,
                                                                                 jobExecution.getKind(),
                                                                                 false,
                                                                                 jobExecution));
        }

        return deploymentJobStatus;
    }

    private String executeDeployment(String event, DeploymentJobExecution deploymentJob) {

        // run always passes a built event, so this fallback only matters to other callers; it
        // rebuilds the same form the default branch of run uses.
        if (StringUtils.isEmpty(event)) {
            LOGGER.warn("event was empty, filling in default");
            event = getDeploymentEventType() + "," + deploymentJob.getUuid();
        }
        // Based on System.nanoTime, which is monotonic, so wall-clock changes during a long
        // deployment do not skew the elapsed time.
        long startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

        // Optional.of throws NullPointerException on a null name, so the job name must be set
        // first, as run does.
        String info = "Deployment Task: '" + Optional.of(deploymentJob.getName()).orElse("") + "' Started";
        LOGGER.info(info);
        updateJobHistoryMessage(info);

        // Registering before anything is posted ensures the service-up reply and the completion
        // event reach receiveEvents.
        eventBus.register(this);

        // Do not allow deploy events to go out to the DeploymentService until we know it is up.
        while(!isServiceUp) {
            eventBus.post(new ChangeEvent("ngfw.deploy.serviceStatus"));
            Thread.yield();

            if(!isServiceUp) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
        LOGGER.info("Notifying the DeploymentService that a deployment is queued");
        eventBus.post(new ChangeEvent(event));
        LOGGER.debug("Waiting for the DeploymentService to complete the task.");
        // The second acquire blocks until a completion event releases the semaphore
        sem.acquireUninterruptibly();
        sem.acquireUninterruptibly();
        LOGGER.debug("Received a notification from the DeploymentService.");
        // Unregistering stops later deployment events from changing this instance's returnCode.
        eventBus.unregister(this);

        // The elapsed milliseconds, for example 95000 for a 95-second deployment, are turned into
        // the text used in the history messages.
        long endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        return DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);

    }

    /**
     * Gives the prefix of the start event for deployments that are neither resumed nor easy setup;
     * run and the empty-event fallback append ",<uuid>".
     */
    protected abstract String getDeploymentEventType();
}
