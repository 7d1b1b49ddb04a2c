/*
 * Runs the four HA operator actions (suspend, resume, failover trigger and reset) as one sequence.
 * Each reads the current HA status with a system-user, forced service param, rejects the request
 * while a deployment is in progress, and validates the local and peer node states. It then calls
 * the HA action repository, writes an audit event and re-reads status to return it. A failed check
 * throws NGFWApplicationException wrapping an HAActionException with a message key, so nothing is
 * executed or audited. Resume differs: its deployment check applies only to REST client requests,
 * and it can skip the repository call when no resume is needed.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAActionRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.HAActionException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.audit.AuditHaActionEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditHAActionData;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HAActionService {

    @Autowired
    HAStatusRepository haStatusRepository;

    @Autowired
    HAActionRepository haActionRepository;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    DeploymentUtils deploymentUtils;

    @Autowired
    AuditService auditService;

    private static Logger logger = LoggerFactory.getLogger(HAActionService.class);
    /**
     * Fixed param for status reads, which run as system-user with forceOperation set whatever the
     * caller passed; the caller's serviceParam only feeds the audit record.
     */
    private final ServiceParam param = new ServiceParam().userName("system-user").forceOperation(true);

    public HAStatus suspendHA(ServiceParam serviceParam) throws NGFWApplicationException {
        HAStatus haStatus = getHAStatus();
        isDeploymentInProgress();
        validateSuspend(haStatus);
        haActionRepository.suspendHA(haStatus);
        auditLogAction("suspend", serviceParam);
        // Status is re-read so the returned value reflects the node after the action rather than
        // the pre-action snapshot.
        return getHAStatus();
    }

    public HAStatus resumeHA(ServiceParam serviceParam) throws NGFWApplicationException {
        HAStatus haStatus = getHAStatus();
        boolean deamonRestartRequired = true;
        // Requests from any other source skip the deployment check and go straight to validation.
        if(serviceParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
            // If REST Client sent resume request, we check for deployment
            isDeploymentInProgress();
        }
        // The initial true is always overwritten here; validateResume either returns the decision
        // or throws.
        deamonRestartRequired = validateResume(haStatus);
        if(deamonRestartRequired) {
            haActionRepository.resumeHA(haStatus);
            auditLogAction("resume", serviceParam);
            return getHAStatus();
        }else {
            // Nothing to resume: the event is still audited, and the status read earlier is
            // returned without a second read.
            auditLogAction("resume", serviceParam);
            return haStatus;
        }
    }

    public HAStatus triggerFailover(ServiceParam serviceParam) throws NGFWApplicationException  {
        HAStatus haStatus = getHAStatus();
        isDeploymentInProgress();
        validateTriggerFailover(haStatus);
        haActionRepository.triggerFailoverHA(haStatus);
        auditLogAction("triggerFailover", serviceParam);
        return getHAStatus();
    }

    public HAStatus resetHA(ServiceParam serviceParam) throws NGFWApplicationException {
        HAStatus haStatus = getHAStatus();
        isDeploymentInProgress();
        validateReset(haStatus);
        haActionRepository.resetHA(haStatus);
        auditLogAction("reset", serviceParam);
        return getHAStatus();
    }

    void isDeploymentInProgress() throws NGFWApplicationException {
        // Thrown before any state validation or repository call, so a running deployment blocks
        // suspend, failover and reset in every node state.
        if (deploymentUtils.deploymentInProgress()) {
            throw new NGFWApplicationException(new HAActionException("VAL.haActionDuringDeployment", new String[]{""}));
        }
    }

    // Checks performed by all actions
    void validateCommon(String haAction, HAStatus haStatus) throws NGFWApplicationException {
        HANodeState currentNodeState = haStatus.getNodeState();
        HANodeState peerNodeState = haStatus.getPeerNodeState();

        // Rejects when this node is standalone or either node is syncing configuration; a peer in
        // SINGLE_NODE is not checked here. The exception carries the local state and the action
        // name.
        if(currentNodeState == HANodeState.SINGLE_NODE ||
                currentNodeState == HANodeState.HA_CONFIGURATION_SYNC ||
                peerNodeState == HANodeState.HA_CONFIGURATION_SYNC) {
            logger.error(String.format("HA Action not allowed with given HA status. currentNode: %s  peerNode: %s", currentNodeState.toString(), peerNodeState.toString()));
            throw new NGFWApplicationException(new HAActionException("VAL.haActionOnInvalidState", new String[]{currentNodeState.toString(), haAction}));
        }
    }

    /**
     * Suspend needs only the common checks, so any state that passes them is accepted, including
     * an already suspended node.
     */
    void validateSuspend(HAStatus haStatus) throws NGFWApplicationException {
        validateCommon("suspend", haStatus);
        logger.debug("HA Suspend validation passed.");
    }

    // Return value - true : resume is run on the repository and status is re-read.
    // Return value - false : resume is not run, current status is returned
    boolean validateResume(HAStatus haStatus)throws NGFWApplicationException {
        HANodeState currentNodeState = haStatus.getNodeState();
        HANodeState peerNodeState = haStatus.getPeerNodeState();
        boolean runCli = true;

        validateCommon("resume", haStatus);

        // Branch order matters: ACTIVE with a FAILED peer must be tested before the generic ACTIVE
        // case, which would otherwise skip the resume. For example, ACTIVE/FAILED returns true,
        // ACTIVE/STANDBY returns false, SUSPENDED returns true whatever the peer is, and any other
        // local state such as FAILED throws.
        if(currentNodeState == HANodeState.HA_ACTIVE_NODE && peerNodeState == HANodeState.HA_FAILED_NODE) {
            // Resume has to run in this scenario
            runCli = true;
        }else if(currentNodeState == HANodeState.HA_STANDBY_NODE ||
                currentNodeState == HANodeState.HA_ACTIVE_NODE ||
                currentNodeState == HANodeState.HA_NEGOTIATING_NODE) {
            // Resume does not have to run in this scenario
            runCli = false;
        }else if(currentNodeState == HANodeState.HA_SUSPENDED_NODE) {
            runCli = true;
        }else{
            logger.error(String.format("HA Resume not allowed with given HA status. currentNode: %s  peerNode: %s", currentNodeState.toString(), peerNodeState.toString()));
            throw new NGFWApplicationException(new HAActionException("VAL.haActionOnInvalidState", new String[]{currentNodeState.toString(), "resume"}));
        }

        logger.debug("HA Resume validation passed.");
        return runCli;
    }

    void validateTriggerFailover(HAStatus haStatus) throws NGFWApplicationException {
        HANodeState currentNodeState = haStatus.getNodeState();
        HANodeState peerNodeState = haStatus.getPeerNodeState();

        validateCommon("triggerFailover", haStatus);

        // Only the two symmetric pairs active/standby and standby/active pass; for example, ACTIVE
        // with a FAILED or NEGOTIATING peer throws.
        if((currentNodeState == HANodeState.HA_ACTIVE_NODE && peerNodeState == HANodeState.HA_STANDBY_NODE) ||
                (currentNodeState == HANodeState.HA_STANDBY_NODE && peerNodeState == HANodeState.HA_ACTIVE_NODE)) {
            logger.debug("HA Trigger Failover validation passed.");
        }else {
            logger.error(String.format("HA Trigger Failover not allowed with given HA status. currentNode: %s  peerNode: %s", currentNodeState.toString(), peerNodeState.toString()));
            throw new NGFWApplicationException(new HAActionException("VAL.haActionOnInvalidState", new String[]{currentNodeState.toString(), "triggerFailover"}));
        }
    }

    void validateReset(HAStatus haStatus) throws NGFWApplicationException {
        HANodeState currentNodeState = haStatus.getNodeState();
        HANodeState peerNodeState = haStatus.getPeerNodeState();

        validateCommon("reset", haStatus);

        // Passes when either side is FAILED, for example a STANDBY local node with a FAILED peer;
        // two healthy nodes throw.
        if(currentNodeState == HANodeState.HA_FAILED_NODE || peerNodeState == HANodeState.HA_FAILED_NODE) {
            logger.debug("HA Reset validation passed");
        }else {
            logger.error(String.format("HA Reset not allowed with given HA status. currentNode: %s  peerNode: %s", currentNodeState.toString(), peerNodeState.toString()));
            throw new NGFWApplicationException(new HAActionException("VAL.haActionOnInvalidState", new String[]{currentNodeState.toString(), "reset"}));
        }
    }

    private HAStatus getHAStatus() {
        return haStatusRepository.getEntity(null, param);
    }

    private void auditLogAction(String haAction, ServiceParam serviceParam) {
        AuditHAActionData data = new AuditHAActionData(haAction);
        // The audit records the caller's IP address and user name from serviceParam, with the
        // action name string as event data.
        AuditHaActionEvent auditEvent = new AuditHaActionEvent(serviceParam.getIpAddress(), serviceParam.getUserName(), data);
        auditService.log(auditEvent);
    }
}
