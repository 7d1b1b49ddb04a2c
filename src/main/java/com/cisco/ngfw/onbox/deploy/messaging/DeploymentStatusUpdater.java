/*
 * Listens for deployment message events on the event bus and records each one twice: as a message
 * on its deployment status, then as a line in the performance log. Spring calls initialize after
 * injection to register this object, and only then are events delivered.
 * handleDeploymentStatusEvent drops events that have no status id and otherwise runs the
 * repository update before the log write. Both steps log any failure and rethrow it, so a
 * repository failure skips the performance log.
 */
package com.cisco.ngfw.onbox.deploy.messaging;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.MessageDataFormatter;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.MemoryAndGCUtils;
import com.google.common.eventbus.Subscribe;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is an internal class for updating the DeploymentStatus with deploy tasks messages
 *
 */
@Component
public class DeploymentStatusUpdater {
    private static final Logger logger = LoggerFactory.getLogger(DeploymentStatusUpdater.class);
    @Autowired
    NGFWEventBus eventBus;
    @Autowired
    DeploymentRepository deploymentRepository;

    @PostConstruct
    public void initialize() {
        // Registering this instance lets the bus route posted DeploymentMessageEvent objects to
        // the @Subscribe method. Without it, no status updates happen.
        eventBus.register(this);
    }
    
    /**
     * One formatter is shared by all events and renders the localized text written to the
     * performance log.
     */
    MessageDataFormatter messageDataFormatter = new MessageDataFormatter();

    @Subscribe
    public void handleDeploymentStatusEvent(DeploymentMessageEvent event) {
    	// The status id selects which deployment status receives the message, so without it there
    	// is nowhere to store the message.
    	if ( null == event.getStatusId() ) {
    		logger.error("event contains no status id, cannot update deployment status");
    		return;
    	}
    	updateDeploymentStatusWithMessage(event);
        updatePerformanceLogs(event);
    }

	private void updateDeploymentStatusWithMessage(DeploymentMessageEvent event) {
		
		try {
	        DeploymentStatusMessage newMsg = new DeploymentStatusMessage();
	        // The stored message is built from the template and its variables through
	        // Utils.encodeMsgData, not from rendered text.
	        newMsg.setMessage(Utils.encodeMsgData(event.getMessageTemplate(), event.getExpressionVariables()));
	        newMsg.setTaskName(event.getTaskName());
	        newMsg.setTimestamp(event.getTimestamp());
	        newMsg.setTaskState(event.getTaskState());
	        newMsg.setProperties(event.getProperties());
	        deploymentRepository.addMessageToDeploymentStatus(newMsg, event.getStatusId());
        
		} catch (Exception e) {
	        logger.error("hit an exception when trying to add message to deployment status");
			logger.error(e.getMessage());
	        logger.error(ExceptionUtils.getStackTrace(e));

			// Rethrowing here ends handleDeploymentStatusEvent before updatePerformanceLogs runs.
			throw e;
		}

	}
	
	private void updatePerformanceLogs(DeploymentMessageEvent event) {
		
		try {
		    StringBuilder sb = new StringBuilder();
	        // With a task name of Deploy and rendered text of done, the log line reads "Deploy --
	        // done".
	        sb.append(event.getTaskName()).append(" -- ");
		    
	        MessageData msgData = new MessageData(event.getMessageTemplate(), event.getExpressionVariables());
	        sb.append(messageDataFormatter.getLocalizedMessage(msgData));
	        MemoryAndGCUtils.writeToPerfLog(sb.toString());
        
		} catch (Exception e) {
	        logger.error("hit an exception when trying to add message to performance logs");
			logger.error(e.getMessage());
	        logger.error(ExceptionUtils.getStackTrace(e));

			throw e;
		}

	}
	
}
