/*
 * Starts a deployment. A QUEUED status moves to DEPLOYING. The task then refuses to go on if
 * objects are already in DEPLOYING state: it aborts them and throws. Otherwise it moves committed
 * objects to DEPLOYING and counts them. When none were moved, and the deployment is neither forced
 * nor a break-HA deployment, the status is closed as DEPLOYED with the description "No objects".
 * The context chooses which object types are counted and moved: with skipHaObjectsOnStateChange
 * set, the exclude set is used as an exclusion; without it, the include set is used as an
 * inclusion.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ChangeStateToDeployingTask extends FTDDeploymentTask {

    @Override
    public void execute() throws DeploymentException {

        // The transition is saved at once, before any object checks, so a later failure leaves the
        // persisted status at DEPLOYING.
        DeploymentStatus status = context.getDeploymentStatus();
        if (DeploymentStatus.DeploymentState.QUEUED == status.getState()) {
            status.setStateTransition(DeploymentStatus.DeploymentState.DEPLOYING);
            deploymentRepository.updateDeploymentStatus(status);
        }

        // Counted before any object is marked, so a non-zero value means objects were left in
        // DEPLOYING state by something earlier.
        long objsDeploying = getNumberOfDeployingObjects();

        if (0 >= objsDeploying) {
            status.setDescription(null);
            deploymentRepository.updateDeploymentStatus(status);
            // This is not a read-only count: the call moves committed objects to DEPLOYING and
            // returns how many it moved.
            long objsToDeploy = getObjectsToDeployNumber();

            if (0 >= objsToDeploy) {
                if (getContext().isForcedDeployment()) {
                    logger.info("No User's configuration to Deploy. Proceeding as forced deployment was requested.");
                } else if (getContext().getDeploymentStatus() instanceof BreakHAStatus) {
                    logger.info("No objects to deploy, however, we will proceed as we are performing Break HA deployment.");
                } else {
                    logger.warn("Nothing to Deploy. Exiting");
                    // A one-second pause comes before the status is closed. If the wait is
                    // interrupted, the method returns early, so nothingToDeploy is never applied
                    // and the context status is not set here.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ie) {
                        return;
                    }
                    status = nothingToDeploy(status);
                }
            }
            // This is logged even when the count is zero, including forced and break-HA
            // deployments that go on with nothing to deploy.
            logger.info("Number of objects to deploy: {}", objsToDeploy);

            context.setDeploymentStatus(status);
        } else {
            logger.error("Found {} objects already in the deploying state", objsDeploying);
            // The leftover DEPLOYING objects are aborted before the ApplicationException with key
            // "DEPLOY.error" is thrown.
            deploymentRepository.markObjectsForDeploymentAborted();
            throw new ApplicationException("DEPLOY.error");
       }
    }

    /**
     * Worker method calculating number of deploying objects taking in
     * consideration set of object types to (in)exclude and skip boolean.
     *
     * @param objectTypes object types to (in)exclude
     * @param skipObjectTypes skip boolean for including or excluding object types
     *
     * @return number of deploying objects
     */
    public long calculateNumberOfDeployingObjects(Set<Class<? extends ConfigEntity>> objectTypes, boolean skipObjectTypes) {
        // A null type set counts every ConfigEntity in DEPLOYING state and ignores the skip flag.
        // Only that branch logs the count.
        long numberDeployingObjects;
        if (null == objectTypes) {
            numberDeployingObjects = configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYING, null);

            logger.info("Number of objects to deploy: {}", numberDeployingObjects);
        } else {
            if (!skipObjectTypes) {

                numberDeployingObjects = configurationEntityRepository.getCountByStateIncludingObjects(ConfigEntity.class, ObjectState.DEPLOYING, objectTypes, null);
            } else {

                numberDeployingObjects = configurationEntityRepository.getCountByStateExcludingObjects(ConfigEntity.class, ObjectState.DEPLOYING, objectTypes, null);
            }
        }
        return numberDeployingObjects;
    }

    /**
     * Worker method changing the state of objects in COMMITED state to DEPLOYING
     * taking in consideration set of object types to (in)exclude and skip boolean.
     *
     * @param objectTypes object types to (in)exclude
     * @param shouldSkip skip boolean for including or excluding object types
     *
     * @return number of marked for deployment objects
     */
    public int changeObjectStateFromCommittedToDeploying(Set<Class<? extends ConfigEntity>> objectTypes, boolean shouldSkip) {
        // A null type set marks every committed object. Only the inclusion branch also passes the
        // context's skipDeployedConfigChecksum flag; the exclusion branch does not.
        int objToDeploy;
        if (null == objectTypes) {
            logger.info("Changing state of all committed objects to deploying state");
            objToDeploy = deploymentRepository.markObjectsForDeployment();
        } else {
            logger.info("Changing state of specific committed objects to deploying state");
            if (shouldSkip) {
                objToDeploy = deploymentRepository.markObjectsForDeploymentWhileExcludingTypes(objectTypes);
            } else {
                objToDeploy = deploymentRepository.markObjectsForDeployment(objectTypes,
                        context.isSkipDeployedConfigChecksum());
            }
        }
        return objToDeploy;
    }

    /**
     * Returns the instance handed back by the repository update, not the argument, and execute
     * then stores that returned instance in the context.
     */
    public DeploymentStatus nothingToDeploy(DeploymentStatus deploymentStatus) {
        deploymentStatus.setDescription(new String[] { "No objects" });
        deploymentStatus.setStateTransition(DeploymentStatus.DeploymentState.DEPLOYED);
        deploymentStatus = deploymentRepository.updateDeploymentStatus(deploymentStatus);
        logger.debug("DeploymentStatus Description:" + deploymentStatus.getDescription());
        return deploymentStatus;
    }

    /**
     * The same flag picks both the set and its meaning. For example, with the flag true and an
     * exclude set {A}, every committed object except type A is marked; with the flag false and a
     * null include set, every committed object is marked.
     */
    private long getObjectsToDeployNumber() {
        long objsToDeploy;
        if (context.isSkipHaObjectsOnStateChange()) {
            objsToDeploy = changeObjectStateFromCommittedToDeploying(
                    context.getObjectTypesToExcludeFromDeploy(),
                    context.isSkipHaObjectsOnStateChange());
        } else {
            objsToDeploy = changeObjectStateFromCommittedToDeploying(
                    context.getObjectTypesToIncludeInDeploy(),
                    context.isSkipHaObjectsOnStateChange());
        }
        return objsToDeploy;
    }

    /**
     * Mirrors getObjectsToDeployNumber's choice of set and flag, so the pre-check counts the same
     * selection of objects that would later be marked.
     */
    private long getNumberOfDeployingObjects() {
        long numberDeployingObjects;
        if (context.isSkipHaObjectsOnStateChange()) {
            numberDeployingObjects = calculateNumberOfDeployingObjects(
                    context.getObjectTypesToExcludeFromDeploy(),
                    context.isSkipHaObjectsOnStateChange());
        } else {
            numberDeployingObjects = calculateNumberOfDeployingObjects(
                    context.getObjectTypesToIncludeInDeploy(),
                    context.isSkipHaObjectsOnStateChange());
        }
        return numberDeployingObjects;
    }

}
