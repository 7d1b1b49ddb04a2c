/*
 * Listens on the event bus for ChangeEvents whose source is a command string and turns deployment
 * start requests into queued work for the DeploymentRunner. receiveEvents picks the command by
 * prefix, takes the text after the prefix and one separator character as the schedule UUID, and
 * calls startQueuedDeployment with first or immediate flags; a status request is answered with an
 * "ngfw.deploy.up" event. startQueuedDeployment reads the schedule and its DeploymentStatus in one
 * hand-managed transaction and, only for a QUEUED status, builds a DeploymentWork in a second one
 * before handing it to the runner. Every failure path posts DEPLOYMENT_FAIL, and register must run
 * so the bus delivers events here.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.BaseDeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.models.DeploymentImmediate;
import com.cisco.ngfw.onbox.models.DeploymentJobExecution;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBusConstants;
import com.google.common.eventbus.Subscribe;

import javax.annotation.PostConstruct;
import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DefaultDeploymentServiceManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultDeploymentServiceManager.class);

    @Autowired
    BaseDeploymentRepository deploymentRepository;

    @Autowired
    DeploymentRunner deploymentRunner;

    @Autowired
    NGFWEventBus eventBus;

    @Autowired
    PlatformTransactionManager txManager;

    @Autowired
    LockManager lockManager;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Subscribe
    public void receiveEvents(ChangeEvent e) {
        // The source must be a String; this cast runs before the try block, so a wrong type is not
        // turned into a failure event.
        String eventId = (String) e.getSource();

        if (null == eventId) {
            return;
        }
        try {
            if (eventId.startsWith("ngfw.deploy.start")) {
                // The +1 skips one separator of any kind: for "ngfw.deploy.start:abc" the prefix
                // is 17 characters, so substring(18) gives "abc". A bare "ngfw.deploy.start" makes
                // substring(18) throw, which the catch below reports as a failed deployment.
                String scheduleUuid =
                        eventId.substring("ngfw.deploy.start".length() + 1);

                logger.info("Received Start of deployment request:" + scheduleUuid);

                startQueuedDeployment(scheduleUuid, false, false);

            } else if (eventId.startsWith("ngfw.immediate.deploy.start")) {

                String scheduleUuid =
                        eventId.substring("ngfw.immediate.deploy.start".length() + 1);

                logger.info("Received Start of immediate deployment request:" + scheduleUuid);
                // The immediate flag makes startQueuedDeployment load a DeploymentImmediate
                // instead of a DeploymentSchedule.
                startQueuedDeployment(scheduleUuid, false, true);

            } else if (eventId.startsWith("ngfw.first.deploy.start")) {

                String scheduleUuid =
                        eventId.substring("ngfw.first.deploy.start".length() + 1);

                logger.info("Received Start of first deployment request:" + scheduleUuid);

                startQueuedDeployment(scheduleUuid, true, false);

            } else if (eventId.startsWith("ngfw.deploy.recover")) {

                String scheduleUuid =
                        eventId.substring("ngfw.deploy.recover".length() + 1);

                logger.info("Received deployment recover request:" + scheduleUuid);

                // In this class recoverDeployment always throws, so a recover request ends in the
                // catch below as a failure event unless a subclass overrides it.
                recoverDeployment(scheduleUuid);

            } else if (eventId.startsWith("ngfw.deploy.serviceStatus")) {
                logger.debug("Received status request");

                // Replies to a status probe so listeners can tell this manager is registered and
                // running.
                eventBus.post(new ChangeEvent("ngfw.deploy.up"));
            }
        } catch (Exception ex) {
            // Exceptions rethrown by startQueuedDeployment also land here; since that method posts
            // DEPLOYMENT_FAIL before rethrowing from its first transaction, such a failure posts
            // the event twice.
            if (ex instanceof InterruptedException) {
                // Since we catch InterruptedException,
                // we must restore the status so
                // it's not lost.
                Thread.currentThread().interrupt();
            }
            logger.error("Unable to start a deployment:" + ex.getMessage(), ex);
            eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
        }

    }

    /**
     * Runs once after injection, when eventBus is set; without it receiveEvents is never called.
     */
    @PostConstruct
    void register() {
        logger.info("Waiting for Deployment requests");
        eventBus.register(this);
    }

    /**
     * Protected so a subclass can supply recovery.
     */
    protected void recoverDeployment(String scheduleUuid) {
        throw new IllegalStateException("recoveryDeployment is not implemented in " + this.getClass().getSimpleName()
                + " and cannot be executed");
    }

    /**
     * Starting a queued deployment.
     * @param  scheduleUuid, {@link String} Unique identifier for the scheduled deployment.
     * @param isFirstDeployment {@link boolean} to denate whether this is the a first deployment for this devcie or not.
     * @param isImmediateDeployment {@link boolean} is an immediate deployment
     */
    @Transactional(propagation = Propagation.NEVER)
    protected synchronized void startQueuedDeployment(String scheduleUuid, boolean isFirstDeployment, boolean isImmediateDeployment) {
        logger.info("Starting a queued Deployment. FirstDeployment: {}", isFirstDeployment);

        // Transactions are opened and ended by hand so the schedule read, the work setup and the
        // runner call can be separated; synchronized makes concurrent start requests on this
        // instance run one after another.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());

        DeploymentJobExecution deployment;
        DeploymentStatus result;

        try {
            RepositoryParam param = new RepositoryParam();
            // Both entity types are read as DeploymentJobExecution, so the rest of the method does
            // not depend on which kind was loaded.
            deployment =  isImmediateDeployment ?
                    managementEntityRepository.getObjectByUuid(DeploymentImmediate.class, scheduleUuid, param):
                    managementEntityRepository.getObjectByUuid(DeploymentSchedule.class, scheduleUuid, param);
            // A missing schedule rolls back, posts a failure and returns without throwing, so
            // receiveEvents posts no second failure.
            if (null == deployment) {
                txManager.rollback(txStatus);
                logger.error("Unable to find the deployment:" + scheduleUuid);
                eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
                return;
            }

            logger.info("Starting a new deployment:" + deployment.getDeploymentType());

            // The status is looked up by the UUID stored on the schedule, and the read transaction
            // is committed before the state is checked.
            result = deploymentRepository.getDeploymentStatusByUuid(deployment.getDeploymentStatusUuid());
            txManager.commit(txStatus);
        }
        catch (Exception e) {
            txManager.rollback(txStatus);
            logger.error("Unable to get DeploymentStatus:" + e.getMessage());
            eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
            throw e;
        }

        // Only a status in QUEUED state goes on; any other state or a missing status posts a
        // failure and queues nothing.
        if (null != result && DeploymentStatus.DeploymentState.QUEUED == result.getState()) {

            long deploymentId = result.getDeploymentId();

            // The work is filled from the loaded deployment inside a fresh transaction, which is
            // committed before the runner is called.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            DeploymentWork work;
            try {
                work = new DeploymentWork();
                work.setForceDeployment(deployment.getForceOperation());
                work.setDeploymentStatusUuid(deployment.getDeploymentStatusUuid());
                work.setDeploymentId(deploymentId);
                work.setDeploymentType(deployment.getDeploymentType());
                txManager.commit(txStatus);
            }
            catch (Exception e) {
                txManager.rollback(txStatus);
                throw e;
            }

            logger.info("Adding new Deployment request to the runner queue.");
            // The hand-off happens after both commits, outside any transaction opened by this
            // method.
            deploymentRunner.queueDeploymentWork(work);
            logger.info("Deployment request queued");

        }
        else if (null != result) {
            logger.error("Queued Deployment not found (Current state is:" + result.getState() + "). Exiting.");
            eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
        }
        else {
            logger.error("Queued Deployment not found. Exiting.");
            eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
        }
    }

}
