/*
 * Runs an HA node validation, but only on an on-box device. The validator class is loaded once per
 * JVM from a property, with a default fallback. phaseExecute reads the current transaction id from
 * the archive and passes it to that validator. A failed result stores its details in the
 * deployment context and sets isError. Rollback and abort events handled in handleFtdEvent set the
 * same flag, and phaseExecute returns its negation. getRollbackPhases later reads the stored
 * reason to send an unarchive response when the failure happened on this node.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.BaseValidationResponseType;
import com.cisco.ngfw.configdispatcher.enums.ValidationResponseType;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.validator.DefaultHANodesValidator;
import com.cisco.ngfw.configdispatcher.validator.HANodesValidatorIF;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OnBoxValidators extends AbstractDeploymentPhase {
    /**
     * Context key holding the validator's failure details; written by performOnboxValidations and
     * read back in getRollbackPhases.
     */
    private final static String OnBoxValidationFailureReason = "OnBoxValidationFailureReason";

    private static Logger logger = Logger.getLogger(OnBoxValidators.class);
    /**
     * Shared by every instance and assigned only in the static initializer, whose finally block
     * leaves it non-null.
     */
    private static HANodesValidatorIF haNodesValidator = null;
    /**
     * Set by a failed validation or by a handled rollback or abort event and never cleared in this
     * class, so once true this instance keeps reporting failure.
     */
    private boolean isError = false;

    static {
        // If reading the property, loading the class, casting it to HANodesValidatorIF or
        // instantiating it throws, the exception is logged and the finally block installs
        // DefaultHANodesValidator instead.
        try {
            String validationClass = NgfwMgrPropUtil.getProperty("validation.interceptor.class",
                    "com.cisco.ngfw.configdispatcher.validator.DefaultHANodesValidator");
            Class<HANodesValidatorIF> clazz = (Class<HANodesValidatorIF>) Class.forName(validationClass);
            haNodesValidator = clazz.newInstance();
            logger.info("Successfully instantiated HA Node Validation Class");
        } catch (Exception e) {
            logger.error("HA Node Validation Class cannot be instantiated. Default Validator will be used");
        } finally {
            if (haNodesValidator == null) {
                haNodesValidator = new DefaultHANodesValidator();
            }
        }
    }

    @Override
    public boolean phaseExecute() {
        // In off-box mode no validation runs, so the result depends only on whether an event
        // already set isError.
        if (HelperUtils.isOnBox()) {
            logger.info("Device is in OnBox mode");
            performOnboxValidations();
        } else {
            logger.info("Device is in OffBox mode. Skipping further execution of phase=OnBoxValidators");
        }
        logger.info("OnBoxValidators finished execution with status = " + !isError);
        return !isError;
    }

    private void performOnboxValidations() {
        boolean isAppSync = DeploymentHelper.isAppSyncInProgress();
        // The Long returned here is unboxed to long when passed to invokeValidators, so it must
        // not be null.
        Long currentDeployId = DeploymentHelper.getTransactionIdFromArchive(isAppSync, deploymentContext);
        ValidationResponseType nvrValue = invokeValidators(currentDeployId);
        if (!nvrValue.isSuccess()) {
            String reason = nvrValue.getDetails();
            logger.error("HA Node validation failed with details " + reason);
            // Saved so getRollbackPhases can forward the same reason to the peer.
            deploymentContext.put(OnBoxValidationFailureReason, reason);
            isError = true;
        } else {
            logger.info("HA Node validation Successful " + nvrValue.getDetails());
        }
    }

    @Override
    public void onError(String error, DeploymentContext context) {
        // Not Supported
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.info("Processing event=" + msg.getName() + " in phase=OnBoxValidators");
        // Events the helper marks as ignorable for this phase are dropped before the switch.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.ONBOXVALIDATORS.toString(), msg);
        if (!isIgnorableEvent) {
            // Each of these three names records the message as the rollback trigger and fails the
            // phase; these are the same names that canPhaseProcessEvent accepts.
            switch (msg.getName()) {
            case "Cluster-Ssp-Rollback-Request":
            case "Cluster-App-Conf-Rollback-Request":
            case "ABORT_HA_DEPLOYMENT":
                DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, msg.getName());
                isError = true;
                break;
            default:
                logger.info("Ignoring " + msg.getName() + " in OnBoxValidators Phase");
                break;
            }
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        logger.info("Executing getRollbackPhases for OnBoxValidators Phase");
        // When the failure happened on this node, the peer still needs an unarchive response
        // carrying the stored reason. Otherwise only a generic rollback message is recorded.
        if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
            DeploymentHelper.updateRollbackParamsWithMessage(context,
                    "Cluster-App-UnArchive-Response");
            // This can be null when the failure came from an event rather than from the validator,
            // since only a failed validation stores the key.
            String reason = (String) context.get(OnBoxValidationFailureReason);
            logger.info("Sending Unarchive response to active with reason = " + reason);
            DeploymentHelper.sendClusterAppUnarchiveResponse(context, reason);
        } else {
            logger.info("Failure is not on current node. Not notifying peer as it should have been notified already");
            DeploymentHelper.updateRollbackParamsWithMessage(context, "OnBox validation failed");
        }
        // Both branches end with the default standby rollback plan.
        return DeploymentHelper.getRollbackPhases(context, "DEFAULT_STANDBY_ROLLBACK");
    }

    private ValidationResponseType invokeValidators(long transactionId) {
        // This SUCCESS is always replaced, either by the validator's result or by INTERNAL_ERROR
        // when the validator throws.
        ValidationResponseType validationResponse = BaseValidationResponseType.SUCCESS;
        try {
            validationResponse = haNodesValidator.performValidation(transactionId);
        } catch (Exception exp) {
            validationResponse = BaseValidationResponseType.INTERNAL_ERROR;
            logger.error("Error occurred while performing HA Nodes Validation", exp);
        }
        return validationResponse;
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        // Aborts go through the same ignore check and switch as other events, so
        // ABORT_HA_DEPLOYMENT sets isError here too.
        handleFtdEvent(abortMsg);
    }

    /** {@inheritDoc} */
    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        // An off-box device accepts no events; an on-box device accepts exactly the three names
        // handled in handleFtdEvent.
        if (!HelperUtils.isOnBox()) {
            return false;
        }
        switch (message.getName()) {
        case "Cluster-Ssp-Rollback-Request":
        case "Cluster-App-Conf-Rollback-Request":
        case "ABORT_HA_DEPLOYMENT":
            return true;
        default:
            return false;
        }
    }
}
