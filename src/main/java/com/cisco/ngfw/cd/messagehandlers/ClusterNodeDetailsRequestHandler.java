/*
 * Answers another node's request for this unit's chassis details. handleMessage runs "show chassis
 * detail" through the LINA show-command handler and parses the output for the chassis URL. It then
 * fetches the chassis details as a JSON string and hands the request and JSON to the cluster node
 * info response handler, all through one IdleContext. A failure at any step is logged, and no
 * response is sent.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.ShowParserException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.api.IdleMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.parsers.ShowChassisDetailOutput;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.IdleContext;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterNodeDetailsRequestHandler extends IdleMessageHandler {

    private static Logger logger = Logger.getLogger(ClusterNodeDetailsRequestHandler.class);
    /**
     * A single instance is created eagerly and is reachable only through getInstance, because the
     * constructor is private.
     */
    private static final ClusterNodeDetailsRequestHandler instance = new ClusterNodeDetailsRequestHandler();

    private ClusterNodeDetailsRequestHandler() {

    }

    public static ClusterNodeDetailsRequestHandler getInstance() {
        return instance;
    }

    @Override
    public void handleMessage(MessageType messageType) {

        logger.info("Received ClusterNofeInfoRequest message from other CD : "
                + messageType.getFrom().getNodeId());

        CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();

        // getChassisDetailOutput later reads the command output from the result map under this
        // same command string.
        String[] chassisDetails = { "show chassis detail" };
        IdleContext context = new IdleContext();
        context.put("SHOW_COMMANDS", chassisDetails);

        Map<String, Object> showResponseMap = null;
        try {
            
            // This call blocks up to the default command timeout. A timeout, an interruption or a
            // send failure lands in the catch blocks below and ends handling without a reply.
            showResponseMap = msgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
            context.put("SHOW_COMMANDS_RESPONSE_MAP", showResponseMap);

            ShowChassisDetailOutput showChassisDetailOutput = getChassisDetailOutput(showResponseMap);
            // The chassis URL from the parsed output is passed to HelperUtils, and the JSON string
            // it returns becomes the response body.
            String jsonString = HelperUtils.getChassisDetails(showChassisDetailOutput.getChassisUrl());
            
            sendClusterNodeDetailsResponse(context, messageType, jsonString);

        } catch (ShowParserException e) {
            logger.error("Error while processing show commands", e);
        } catch (MessageHandlerException e) {
            logger.error("Error while sending show commands", e);
        } catch (TimeoutException e) {
            logger.error("Timeout waiting for 'show chassis detail' response", e);
        } catch (InterruptedException e) {
            logger.error("Exception while processing 'show chassis detail'", e);
        }

    }

    private void sendClusterNodeDetailsResponse(Context context, MessageType requestMsg,
            String jsonString) {

        // The original request and the JSON go into the context under these keys, because the
        // response handler receives only the context and a timeout.
        context.put("Cluster-Node-Info-Request", requestMsg);
        context.put("Cluster-Node-Info-Response", jsonString);
        SendClusterNodeDetailsResponse sendClusterNodeDetailsResponse = (SendClusterNodeDetailsResponse) CdMessageTypes.CLUSTER_NODE_INFO_RESPONSE
                .getCdMessageHandler();
        try {
            // Any exception from sending is logged and swallowed, so a failed reply never reaches
            // the caller of handleMessage.
            sendClusterNodeDetailsResponse.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
        } catch (Exception exp) {
            logger.error("Error while sending Cluster-App-Conf-Apply-Response ", exp);
        }

    }

    /**
     * Return the ShowChassisDetailOutput.
     *
     * @param showResponseMap map containing the response
     * @return parsed output of 'show chassis detail'
     * @throws ShowParserException if the map is null or empty, or parsing fails
     */
    private ShowChassisDetailOutput getChassisDetailOutput(
            Map<String, Object> showResponseMap) throws ShowParserException {

        // A null or empty map fails with ShowParserException, which handleMessage logs as a
        // processing error.
        if (null == showResponseMap || showResponseMap.isEmpty()) {
            throw new ShowParserException("showResponseMap is null or empty");
        }

        ShowParser showParser = ShowParser
                .getParser("show chassis detail");
        return (ShowChassisDetailOutput) showParser
                .parse((String) showResponseMap
                        .get("show chassis detail"));
    }

}
