/*
 * Runs "write memory" on LINA as a deployment phase and decides pass or fail from the CLI reply.
 * sendWriteMem builds a one-command configuration message, passes it to the request handler
 * through the shared deployment context under CONFIG_XML, waits up to the default command timeout,
 * then tries to read the reply as ConfigDataType and, if that cast fails, as an ErrorListType
 * whose error entries fail the phase. handleFtdEvent forwards cluster messages to the shared
 * helper and records rollback details when a node-state event reports HA disabled.
 * getRollbackPhases notifies the standby side first and then returns the STANDBY_CLEAN phases.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.ConfigXmlRequestHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.communicators.LinaCommunicatorImplSupportingInterfaceUpdates;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.ErrorListType;
import com.cisco.ngfw.messages.ErrorType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Deployment phase that sends "write memory" to LINA.
 */
public class WaitForLinaApply extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(WaitForLinaApply.class);

    @Override
    public void onError(String error, DeploymentContext context){
        // nothing to do here
    }

    /**
     * Send write memory to lina
     * @return false if sending the command failed or LINA reported errors
     */
    @Override
    public boolean phaseExecute() {

        // The phase result is exactly the result of sendWriteMem.
        if(!sendWriteMem(getDeploymentContext())){
            return false;
        }

        return true;
    }

    //Handle Ftd Lina events.
    @Override
    public void handleFtdEvent(MessageType msg) {
        // The ignore check guards only this first call; the switch below runs for every event,
        // ignorable or not.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.WAITFORLINAAPPLY.toString(), msg);
        if (!isIgnorableEvent) {
            //process common events
            DeploymentHelper.processClusterConfigMessage(deploymentContext,
                    msg, Phases.WAITFORLINAAPPLY);
        }
        switch (msg.getName()) {
            case "Cluster-Node-State-Event":
                // Only a node-state event reporting HA_STATE_DISABLED records rollback parameters;
                // other states need no action here.
                if (DeploymentHelper.getStateFromNSE(msg) == HaNodeState.HA_STATE_DISABLED) {
                    DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,
                            msg.getName());
                }
                break;
            default:
                DeploymentHelper.processClusterConfigMessage(deploymentContext,
                        msg, Phases.WAITFORLINAAPPLY);
                break;
        }
    }

    /**
     * Handles failures on the standby and sends End-Config-Sequence,
     * then returns the STANDBY_CLEAN rollback phases.
     * @param context
     * @return
     */
    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Standby failures are handled and End-Config-Sequence is sent before the rollback phases
        // are looked up and returned.
        DeploymentHelper.handleNJFailuresOnStandbyAndSendEndConfigSeq(context);
        return DeploymentHelper.getRollbackPhases(context, "STANDBY_CLEAN");
    }

    /**
     * A write memory command is sent to Lina for copying run to start
     */
    private boolean sendWriteMem(DeploymentContext context) {
        List<String> commands = new ArrayList<>();
        commands.add("write memory");
        MessageType configXmlMsg = LinaCommunicatorImplSupportingInterfaceUpdates.getInstance()
                .prepareConfigurationMsg(commands, false, true);
        Map<String, Object> configXmlResponseMap = null;
        // sending write mem command to lina.
        ConfigXmlRequestHandler configXmlReqMsgHandler =
                (ConfigXmlRequestHandler) CdMessageTypes.LINA_CONFIGURATION_REQ_MESSAGE.getCdMessageHandler();
        // The request handler reads the outgoing message from this context key, so it must be put
        // before the send.
        context.put("CONFIG_XML", configXmlMsg);
        try {
            configXmlResponseMap = configXmlReqMsgHandler
                    .sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
        } catch (Exception e) {
            logger.error("Failed to send 'write mempry' to lina", e);
            // The key is removed on both the exception path and the response path so the message
            // does not remain in the shared context.
            context.remove("CONFIG_XML");
            return false;
        }
        context.remove("CONFIG_XML");
        // Collects problems found in the reply; error-info entries are keyed by their index in the
        // list.
        HashMap<String, String> errorDict = new HashMap<String, String>();
        // Handling errors in CLI level
        MessageType response = (MessageType) configXmlResponseMap.get("CONFIG_XML_RESPONSE");
        // If the reply is not a configuration-data document, the cast to ConfigDataType throws
        // ClassCastException and control moves to the error-list handling in the catch block.
        try {
            ConfigDataType configResponse = (ConfigDataType)
                    JibxXMLUtility.unmarshallMessage(response.getContent(), ConfigDataType.class);
            // A null result means the content could not be unmarshalled; the raw content is
            // recorded under a descriptive key.
            if (configResponse == null) {
                logger.error("Unparseable response from LINA: " + response.getContent());
                errorDict.put("Unparseable response from LINA", response.getContent());
            } else {
                logger.debug("LINA Config reponse interpreted correctly");
            }
        } catch (ClassCastException e) {
            logger.trace("Control reached in ErrorList Block");
            // The same content is unmarshalled a second time, now as an error list.
            ErrorListType errorList = (ErrorListType)
                    JibxXMLUtility.unmarshallMessage(response.getContent(), ErrorListType.class);
            // A non-empty ErrorType list is logged and the method returns false; the text built in
            // sb is not used.
            if (errorList.getErrorTypeList() != null
                    && errorList.getErrorTypeList().size() > 0) { // ErrorType failed
                StringBuilder sb = new StringBuilder();
                for (ErrorType error : errorList.getErrorTypeList()) {
                    sb.append(error.getCode() + "\n" + error.getDescription().getString() + "\n");
                }
                logger.error("Config System Error reponse from LINA: " + response.getContent());
                return false;
            } else { // ConfigFailure scenario/or success
                logger.debug("LINA error-info response received. Checking if they are actual errors.");
                // Example: entries (type "warning", text "x") and (type "error", text "bad") give
                // errorDict {"1": "bad"} and a false result; an "error" entry with null or empty
                // text is skipped.
                for (int i = 0; i < errorList.getConfigFailure().getErrorInfoList().size(); i++) {
                    CliType responseCliType = errorList.getConfigFailure().getErrorInfoList().get(i);
                    if ((responseCliType.getType().compareTo("error") == 0)
                            && responseCliType.getString() != null && !responseCliType.getString().isEmpty()) {
                        errorDict.put(String.valueOf(i), responseCliType.getString());
                    }
                }
                // Error-info entries of type "error" make the method return false.
                if (errorDict.size() != 0) {
                    return false;
                } else {
                    logger.info("No errors detected in LINA Config response.");
                }
            }
        }

        // Reached when the reply parsed as configuration data, or when the error list held no
        // ErrorType entries and no error-info entries of type "error".
        return true;
    }
}
