/*
 * Maps a message name to the singleton handler that processes it. Three names,
 * Start-Config-Sequence, Cluster-App-Conf-Apply-Request and Cluster-Ssp-Deploy-Request, share
 * StandbyDeployFlowHandler. An unknown name is logged and raises MessageHandlerException. A null
 * name makes the string switch throw NullPointerException.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.api.IdleMessageHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterHeartBeatHandler;
import com.cisco.ngfw.cd.messagehandlers.DeployFlowHandler;
import com.cisco.ngfw.cd.messagehandlers.NodeStatusHandler;
import com.cisco.ngfw.cd.messagehandlers.StandbyDeployFlowHandler;

import org.apache.log4j.Logger;

public class IdleMessageHandlerFactory
{

    private static final Logger logger = Logger.getLogger( IdleMessageHandlerFactory.class );

    public static IdleMessageHandler getIdleMessageHandler(String messageName) throws MessageHandlerException
    {
        switch (messageName)
        {
            case "StartDeployment":
                return DeployFlowHandler.getInstance();
            case "Cluster-Node-State-Event":
                return NodeStatusHandler.getInstance();
            case "Start-Config-Sequence":
            	return StandbyDeployFlowHandler.getInstance();
            case "Cluster-App-Conf-Apply-Request":
                return StandbyDeployFlowHandler.getInstance();
            case "Cluster-Ssp-Deploy-Request":
                return StandbyDeployFlowHandler.getInstance();
            case "Cluster-Register-Heartbeat":
                return ClusterHeartBeatHandler.getInstance();
            default:
                logger.error("No handlers registered for " + messageName);
                throw new MessageHandlerException("No handlers registered for " + messageName);
        }
    }
}
