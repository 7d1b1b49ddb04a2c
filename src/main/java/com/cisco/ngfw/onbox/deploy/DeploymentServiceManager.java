/*
 * Recovers and starts configuration deployments. Each one loads a schedule or immediate-deployment
 * record and its DeploymentStatus, then turns them into a DeploymentWork item on the deployment
 * runner queue. recoverDeployment and startQueuedDeployment both do their reads inside a short
 * programmatic transaction from txManager, which is committed or rolled back before any work is
 * queued. On a missing record or a failed read they post a DEPLOYMENT_FAIL ChangeEvent on the
 * event bus. Recovery resumes only a status still in progress, while starting proceeds only from
 * QUEUED and picks the deployment type from the status name for the two device-setup steps. A
 * third method ends a status with no objects deployed under a write lock, and clears the
 * restored-from-backup flag when the final state is DEPLOYED.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.DeploymentService;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeploymentImmediate;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentJobExecution;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBusConstants;

import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
public class DeploymentServiceManager extends DefaultDeploymentServiceManager
{
    /** Logger. */
    private static final Logger logger
            = LoggerFactory.getLogger(DeploymentServiceManager.class);

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Value("${updates.deployment.wait}")
    private int DEPLOY_WAIT_BEFORE_RETRY;

    @Value("${updates.deployment.retries}")
    private int MAX_DEPLOY_RETRIES;

    /**
     * Used only by isEasySetupDeploymentOngoing, to ask whether device setup is still running.
     */
    @Autowired
    private DeploymentService deploymentService;

    /**
     * Resumes a deployment whose status still reports it in progress. It copies the id, type,
     * resume flag, force flag and both UUIDs from the schedule and status into a DeploymentWork,
     * so the runner can continue it. A missing schedule posts DEPLOYMENT_FAIL, but a missing
     * status or one no longer in progress only logs and returns.
     */
    @Override
    protected void recoverDeployment(String scheduleUuid)
    {
    	logger.info("Starting a Deployment recovery.");

        // Detect if there exists a deployment that was still running or not begun
        TransactionDefinition txDefintion = new DefaultTransactionDefinition();
        // The transaction covers only the two reads, and each path through the try ends it with a
        // commit or a rollback before anything is queued.
        TransactionStatus txStatus = txManager.getTransaction(txDefintion);

        // Declared outside the try so the values read there are still usable after the commit.
        DeploymentSchedule schedule;
        DeploymentStatus deploymentStatus;
        try
        {
            RepositoryParam param = new RepositoryParam();

            schedule = managementEntityRepository.getObjectByUuid(DeploymentSchedule.class, scheduleUuid, param);
            // The rollback ends the transaction before the early return; a return is not an
            // exception, so the catch block does not run a second rollback.
            if (null == schedule)
            {
            	txManager.rollback(txStatus);
                logger.error("Unable to find the schedule:" + scheduleUuid);
                eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
                return;
            }

            deploymentStatus = deploymentRepository.getDeploymentStatusByUuid(schedule.getDeploymentStatusUuid());
            txManager.commit(txStatus);
        }
        catch (Exception e)
        {
            // Read errors end the transaction, signal failure to listeners and then propagate
            // unchanged to the caller.
            txManager.rollback(txStatus);
            eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
            throw e;
        }

        // Only a deployment that is still in progress gets resumed; otherwise there is nothing to do.
        if (null == deploymentStatus || !deploymentStatus.isDeploymentInProgress())
        {
            // Only the log text differs between a null status and one in another state, and
            // neither case posts a failure event here, unlike startQueuedDeployment.
            if (null != deploymentStatus)
            {
                logger.info("Queued Deployment not found (Current state is:" + deploymentStatus.getState() + "). Exiting.");
            }

            else
            {
                logger.info("Queued Deployment not found. Exiting.");
            }

            return;
        }

        logger.info("On-going deployment found. Type: {} Deployment ID: {}", schedule.getDeploymentType(), deploymentStatus.getDeploymentId());
        DeploymentWork  work = new DeploymentWork();

        work.setDeploymentId(deploymentStatus.getDeploymentId());
        work.setDeploymentType(schedule.getDeploymentType());
        // Unlike startQueuedDeployment, this sets the resume flag and the schedule UUID, so the
        // queued work records which schedule it came from.
        work.setResumeDeployment(schedule.isResumeDeployment());
        work.setForceDeployment(schedule.getForceOperation());
        work.setDeploymentStatusUuid(schedule.getDeploymentStatusUuid());
        work.setDeploymentScheduleUuid(schedule.getUuid());

        deploymentRunner.queueDeploymentWork(work);
        logger.info("Deployment resume request queued. DeploymentType:" + schedule.getDeploymentType());
    }

    /**
     * Starts a queued configuration deployment. The deployment itself is handed to the deployment runner queue.
     *
     * @param scheduleUuid UUID of the deployment schedule or immediate deployment.
     * @param isFirstDeployment If this is the first deployment.
     * @param isImmediateDeployment If the UUID refers to an immediate deployment.
     */
    @Override
    @Transactional(propagation=Propagation.NEVER)
    protected synchronized void startQueuedDeployment(String scheduleUuid, boolean isFirstDeployment, boolean isImmediateDeployment)
    {
        // The method is synchronized, so concurrent calls on this bean run one at a time and two
        // callers cannot both pass the QUEUED check for the same status at once.
        logger.info("Starting a queued Deployment. FirstDeployment: {}", isFirstDeployment);

        // DeploymentInfo is read before any transaction starts. Without it the method posts a
        // failure event and throws DeploymentException, the only path here that raises a new
        // exception.
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        if (null == deploymentInfo)
        {
            logger.error("DeploymentInfo is missing.");
            eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
            throw new DeploymentException("DEPLOY.error", new String[]{});
        }

        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        DeploymentJobExecution deployment;
        DeploymentStatus deploymentStatus;
        try
        {
            RepositoryParam param = new RepositoryParam();

            // The flag picks which entity class the UUID is resolved against, and both results are
            // handled as DeploymentJobExecution so the rest of the method is shared. A result of
            // another type fails the cast, and the catch below handles that like any other read
            // error.
            if (isImmediateDeployment) {
                deployment = (DeploymentJobExecution) managementEntityRepository.getObjectByUuid(DeploymentImmediate.class, scheduleUuid, param);
            } else {
                deployment = (DeploymentJobExecution) managementEntityRepository.getObjectByUuid(DeploymentSchedule.class, scheduleUuid, param);
            }

            // A missing record ends the transaction and signals failure without throwing.
            if (null == deployment) {
                txManager.rollback(txStatus);
                logger.error("Unable to find the deployment:" + scheduleUuid);
                eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
                return;
            }

            logger.info("Starting a new deployment:" + deployment.getDeploymentType());
            deploymentStatus = deploymentRepository.getDeploymentStatusByUuid(deployment.getDeploymentStatusUuid());
            txManager.commit(txStatus);
        }
        catch (Exception e)
        {
            // Read errors are logged with their message, reported as DEPLOYMENT_FAIL, and rethrown
            // after the rollback.
            txManager.rollback(txStatus);
            logger.error("Unable to get DeploymentStatus:" + e.getMessage());
            eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
            throw e;
        }

        // Only a QUEUED status proceeds. A status already in DEPLOYED state, for example, goes to
        // the else branch, which logs that state and posts DEPLOYMENT_FAIL.
        if (null != deploymentStatus && DeploymentStatus.DeploymentState.QUEUED == deploymentStatus.getState())
        {
            long deploymentId = deploymentStatus.getDeploymentId();
            String deploymentName = deploymentStatus.getName();

            // The work gets the force flag, status UUID and id here and its type below. The resume
            // flag and schedule UUID are left unset.
            DeploymentWork work = new DeploymentWork();
            work.setForceDeployment(deployment.getForceOperation());
            work.setDeploymentStatusUuid(deployment.getDeploymentStatusUuid());
            work.setDeploymentId(deploymentId);

            // A second transaction spans the easy-setup check and the type selection, and it is
            // committed before the work is queued.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            try {
                // The value from getForceDeployment is treated as the first-deployment indicator
                // but only feeds the log lines below; nothing here clears it.
                boolean deploymentInfoFirstDeployment = deploymentInfo.getForceDeployment();
                boolean isEasySetupDeploymentOngoing = isEasySetupDeploymentOngoing(deploymentInfo);

                logger.debug("Is first deployment:" + deploymentInfoFirstDeployment);
                if(!isEasySetupDeploymentOngoing && deploymentInfoFirstDeployment) {
                    logger.info("EasySetup first deployment was completed, forceDeployment flag will be cleared when this deploymentJob is completed successfully");
                }
                // The type is chosen by the exact, case-sensitive status name. "Device Setup
                // Automatic Deployment" gives EASY_SETUP_DEPLOYMENT, the "(Final Step)" name gives
                // NEW, and any other name, including null, keeps the record's own type.
                if ("Device Setup Automatic Deployment".equals(deploymentName)) {
                    logger.info("Configuring partial deployment for easy setup step 1");
                    work.setDeploymentType(DeploymentType.EASY_SETUP_DEPLOYMENT);
                } else if ("Device Setup Automatic Deployment (Final Step)".equals(deploymentName)) {
                    logger.info("Configuring deployment for easy setup step 2");
                    work.setDeploymentType(DeploymentType.NEW);
                } else {
                    logger.info("Configuring new deployment");
                    work.setDeploymentType(deployment.getDeploymentType());
                }
                txManager.commit(txStatus);
            } catch (Exception e) {
                txManager.rollback(txStatus);
                throw e;
            }

            logger.info("Adding new Deployment request to the runner queue.");
            // Queued only after the second transaction has committed.
            deploymentRunner.queueDeploymentWork(work);
            logger.info("Deployment request queued");
        }

        else
        {
            if (null != deploymentStatus)
            {
                logger.error("Queued Deployment not found (Current state is:" + deploymentStatus.getState() + "). Exiting.");
            }

            else
            {
                logger.error("Queued Deployment not found. Exiting.");
            }

            // A non-QUEUED or missing status is reported through the event bus, but no exception
            // reaches the caller.
            eventBus.post(new ChangeEvent(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL.getValue()));
        }
    }

    /**
     * Marks a deployment as ended without any objects being deployed.
     *
     * @param deploymentStatus The deployment status to mark as ended.
     * @param state The final state of the job we're completing (could be a failure).
     */
    @Deprecated
    @Transactional(propagation=Propagation.MANDATORY)
    public void setDeploymentStatusNoObjectsDeployed(DeploymentStatus deploymentStatus, DeploymentStatus.DeploymentState state)
    {
        logger.debug("Marking Deployment Status as ended without performing a deployment:"
            + deploymentStatus.getDeploymentId() + " " + state);

        // Asks for the write lock with a timeout argument of 15 * 1000. A null result is only
        // logged, the status update below still runs, and the finally block then skips the
        // release.
        Object lock = lockManager.acquireWriteLock(15 * 1000);
        if (null == lock)
        {
            logger.error("Unable to obtain a lock. The system may lock.");
        }

        try
        {
            logger.info("Acquired markQuickEndOfDeployment write lock");
            // Only DEPLOYED touches DatabaseInfo. Every other state is logged as a failure but
            // still recorded on the status below.
            if (DeploymentStatus.DeploymentState.DEPLOYED == state)
            {
                // Clear the restored-from-backup flag after a successful deployment.
                logger.info("Deployment completed");
                RepositoryParam param = new RepositoryParam();
                // DatabaseInfo is fetched by a fixed UUID. The update is written only when the
                // backup state is not already NONE, so a repeat call makes no write.
                DatabaseInfo databaseInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
                if(databaseInfo.getRestoredFromBackup() != BackupStateType.NONE)
                {
                    logger.info("Deployment after restore flag found, setting it back to false");
                    databaseInfo.setRestoredFromBackup(BackupStateType.NONE);
                    managementEntityRepository.update(DatabaseInfo.class, databaseInfo, param);
                    logger.info("successfully updated DatabaseInfo object");
                }
            }

            else
            {
                logger.error("Deployment failed:" + state);
            }

            // The state transition and the "No objects deployed" description are written for every
            // state, failures included.
            deploymentStatus.setStateTransition(state);
            deploymentStatus.setDescription(new String[]{"No objects deployed: \"\""});
            deploymentRepository.updateDeploymentStatus(deploymentStatus);
        }

        finally
        {
            // The release is paired with a successful acquire, so a lock that was never obtained
            // is never released.
            if (null != lock)
            {
                lockManager.releaseWriteLock(lock);
                logger.info("Released markQuickEndOfDeployment write lock");
            }
        }
    }

    /**
     * Returns true only when the deployment service reports easy setup ongoing and deploymentInfo
     * marks an easy-setup deployment; any other combination returns false.
     */
    private boolean isEasySetupDeploymentOngoing (DeploymentInfo deploymentInfo)
    {
        if (deploymentService.isEasySetupOngoing())
        {
            logger.info("EasySetup is ongoing");
            if (deploymentInfo.getIsEasySetupDeployment())
            {
                logger.info("A partial Deployment will be necessary");
                return true;
            }
        }
        else
        {
            logger.debug("EasySetup is not ongoing");
        }

        logger.info("A partial Deployment will not be necessary");
        return false;
    }

}
