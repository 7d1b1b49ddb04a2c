/*
 * Runs one deployment job by handing it to a separate deployment service over the NGFW event bus
 * and blocking until that service reports back. execute registers this object as a subscriber and
 * polls until receiveEvents sees the service-up notice. It then posts a start, easy-setup or
 * recover event carrying the schedule UUID. After that it waits on a one-permit semaphore, which
 * receiveEvents releases when a complete, fail or timeout event arrives. The result code set by
 * receiveEvents picks the job-history status and the audit event logged through
 * AuditDeploymentEventComposer.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryDeployment;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBusConstants;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeploymentManager extends ScheduleHandler<JobExecution, JobHistoryDeployment> {

    protected DeploymentSchedule deployment;

    @Autowired
    NGFWEventBus eventBus;

    @Autowired
    private AuditService auditService;

    @Autowired
    private AuditDeploymentEventComposer auditDeploymentEventComposer;

    protected static final int SUCCESS = 0;
    protected static final int FAILURE = -1;
    protected static final int TIMEOUT = -2;
    /**
     * Written by the event-bus thread in receiveEvents and read by execute after the semaphore
     * wakes it. It stays FAILURE unless a completion event says otherwise.
     */
    protected int returnCode = FAILURE;    // default condition

    protected final Semaphore sem = new Semaphore(1);  // zero or one
    /**
     * Static, so once any instance sees the service-up notice, later deployments in any instance
     * skip the polling loop in execute.
     */
    protected static boolean isServiceUp = false;

    protected static final Logger logger = LoggerFactory.getLogger(DeploymentManager.class);

    /**
     * The job execution passed in must be a DeploymentSchedule, since it is cast and kept as the
     * deployment this manager runs.
     */
    public DeploymentManager(JobExecution deployment) {
        super(deployment, JobHistoryDeployment.class);
        this.deployment = (DeploymentSchedule) deployment;
    }

    public DeploymentManager() {
        super();
    }

    /**
     * Events are matched by prefix on the String source, so an ID made of a known prefix followed
     * by extra text still matches. Each completion kind stores its result code before releasing
     * the semaphore, so execute sees that code once it unblocks.
     */
    @Subscribe
    public void receiveEvents(ChangeEvent e) {
        String eventId = (String) e.getSource();
        if (null == eventId) {
            return;
        }

        if (eventId.startsWith(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_COMPLETE.getValue())) {
            logger.debug("Received a deploymentCompleted event");
            returnCode = SUCCESS;
            sem.release();
        } else if (eventId.startsWith(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue())) {
            logger.debug("Received a deploymentFailed event");
            returnCode = FAILURE;
            sem.release();
        } else if (eventId.startsWith(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_TIMEOUT.getValue())) {
            logger.debug("Received a deploymentTimed-out event");
            returnCode = TIMEOUT;
            sem.release();
        } else if (eventId.startsWith("ngfw.deploy.up")) {
            logger.debug("Received a notification that the DeploymentService is up");
            isServiceUp = true;
        } // else not our event
    }

    @Override
    protected void execute() {
        // Only fills the job history's status UUID when it is not already set.
        if (null == super.getCurrentJobHistory().getDeploymentStatusUuid()) {
            super.getCurrentJobHistory().setDeploymentStatusUuid(deployment.getDeploymentStatusUuid());
        }

        String event = null;
        String name = deployment.getName();

        // Chooses the event to post and a default name when none is set. For example, a regular
        // deployment with UUID abc posts "ngfw.deploy.start,abc" and is named
        // Immediate-Deployment.
        if (deployment.isResumeDeployment()) {
            // Queue the resume deployment.
            logger.info("Recovering deployment type:" + deployment.getDeploymentType());

            event = "ngfw.deploy.recover," + deployment.getUuid();
            if (null == name) {
                name = "Deployment-Cleanup";
                deployment.setName(name);
            }
        } else if (DeploymentType.EASY_SETUP_DEPLOYMENT == deployment.getDeploymentType()) {
            logger.info("Easy-Setup deployment");
            event = "ngfw.first.deploy.start," + deployment.getUuid();
            if (null == name) {
                name = "Easy-Setup-Deployment";
                deployment.setName(name);
            }
        } else {
            logger.info("Starting scheduled deployment");
            event = "ngfw.deploy.start," + deployment.getUuid();
            if (null == name) {
                name = "Immediate-Deployment";
                deployment.setName(name);
            }
        }

        // Taken from the monotonic nanosecond clock, so only its difference from the end reading
        // is meaningful.
        long startTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        String info = "Deployment Task: '" + name + "' Started";
        logger.info(info);
        logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);

        // Subscribe to the events we are interested in
        eventBus.register(this);

        // Asks the service for its status every 500 ms until receiveEvents sets isServiceUp.
        // Registration must come first, or the service-up reply would not reach this object.
        while (false == isServiceUp) {
            // DeploymentService may not be up yet - wait
            eventBus.post(new ChangeEvent("ngfw.deploy.serviceStatus"));
            Thread.yield();
            if (false == isServiceUp) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
            }
        }

        logger.info("Notifying the DeploymentService that a deployment is queued");

        // Have the DeploymentService handle the deployment
        eventBus.post(new ChangeEvent(event));

        logger.debug("Waiting for the DeploymentService to complete the task.");

        // Wait for the deployment completion
        sem.acquireUninterruptibly(); // Grabbed the 1
        sem.acquireUninterruptibly(); // Grab one more - this will cause us to block

        logger.debug("Received a notification from the DeploymentService.");

        // Unsubscribe from the deployment events
        eventBus.unregister(this);

        long endTimeMilliSec = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        // For example, readings of 1000 and 66000 give an elapsed 65000 ms, which DateUtils
        // formats for the messages.
        String deltaTime = DateUtils.deltaTimeToString(endTimeMilliSec - startTimeMilliSec);

        DeploymentSchedule schedule = (DeploymentSchedule) getSchedule();
        String deploymentScheduleUuid = schedule.getUuid();

        DeploymentType type = deployment.getDeploymentType();
        // A resume that is not an HA break or HA join is logged and audited as a successful
        // cleanup whatever returnCode holds. Every other run follows the result code.
        if (deployment.isResumeDeployment() && !DeploymentType.HA_BREAK_DEPLOYMENT.equals(type)
                && !DeploymentType.HA_JOIN_DEPLOYMENT.equals(type)) {
            info = "Deployment Cleanup Task: '" + name + "' Completed in " + deltaTime;
            logger.info(info);
            logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.SUCCESS);
            auditService.log(auditDeploymentEventComposer.composeDeploymentEvent(deployment.getDeploymentStatusUuid(),
                    deploymentScheduleUuid, true, schedule));
        } else if (SUCCESS == returnCode) {
            info = "Deployment Task: '" + name + "' Completed in " + deltaTime;
            logger.info(info);
            logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.SUCCESS);
            auditService.log(auditDeploymentEventComposer.composeDeploymentEvent(deployment.getDeploymentStatusUuid(),
                    deploymentScheduleUuid, true, schedule));
        } else if (FAILURE == returnCode) {
            info = "Deployment Task: '" + name + "' Failed after " + deltaTime;
            logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
            auditService.log(auditDeploymentEventComposer.composeDeploymentEvent(deployment.getDeploymentStatusUuid(),
                    deploymentScheduleUuid, false, schedule));
        } else if (TIMEOUT == returnCode) {
            info = "Deployment Task: '" + name + "' Timed-out after " + deltaTime;
            logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
            auditService.log(auditDeploymentEventComposer.composeDeploymentEvent(deployment.getDeploymentStatusUuid(),
                    deploymentScheduleUuid, false, schedule));
        }
    }

    /**
     * Copies the current status UUID into the job history before the superclass records it.
     */
    @Override
    protected synchronized void updateJobHistory() {
        getCurrentJobHistory().setDeploymentStatusUuid(deployment.getDeploymentStatusUuid());
        super.updateJobHistory();
    }
}
