/*
 * Subscribes itself to the event bus once injection is done, then turns each deployment message
 * event that carries a status id into a status message. That message is appended to the stored
 * deployment status with that id, and a "task name -- localized text" line is then written to the
 * performance log. Events without a status id are logged and dropped. Each step logs and rethrows
 * its own failure, so a failed store skips the performance log line.
 */
package com.cisco.ngfw.onbox.deploy.messaging;

import com.cisco.ngfw.onbox.backend.repositories.BaseDeploymentRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.MessageDataFormatter;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.MemoryAndGCUtils;
import com.google.common.eventbus.Subscribe;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Primary handler responsible for listening to DeploymentEvent objects and adding them to the
 * specified DeploymentStatus.
 */

@Component
public class DeploymentStatusUpdater {
  private static final Logger logger = LoggerFactory.getLogger(DeploymentStatusUpdater.class);

  @Autowired NGFWEventBus eventBus;
  /**
   * Optional dependency: the field stays null when the context has no such bean.
   */
  @Autowired(required = false) BaseDeploymentRepository deploymentRepository;

  @PostConstruct
  public void initialize() {
    // Registration is what routes bus events to the @Subscribe method; it runs in @PostConstruct
    // so the injected eventBus is already set.
    eventBus.register(this);
  }

  MessageDataFormatter messageDataFormatter=new MessageDataFormatter();

  /**
   * Function that handles any DeploymentMessageEvents emitted over EventBus and persists
   * information into a specified DeploymentStatus.
   */
  @Subscribe
  public void handleDeploymentStatusEvent(DeploymentMessageEvent event) {
    // With no status id there is no status to append to, so returning here skips both the store
    // and the performance log.
    if (null == event.getStatusId()) {
      logger.error("event contains no status id, cannot update deployment status");
      return;
    }

    // Storing comes first; if it throws, the exception propagates and no performance log line is
    // written.
    updateDeploymentStatusWithMessage(event);
    updatePerformanceLogs(event);
  }

  private void updateDeploymentStatusWithMessage(DeploymentMessageEvent event) {
    try {
      DeploymentStatusMessage newMsg = new DeploymentStatusMessage();
      // The stored text is encoded from template plus variables by Utils.encodeMsgData, while the
      // performance log below writes the localized text instead.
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
      // Rethrowing a caught Exception compiles without a throws clause because the try block can
      // only raise unchecked exceptions (precise rethrow).
      throw e;
    }
  }

  private void updatePerformanceLogs(DeploymentMessageEvent event) {
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(event.getTaskName()).append(" -- ");
      MessageData msgData = new MessageData(event.getMessageTemplate(), event.getExpressionVariables());
      sb.append(MessageDataFormatter.getLocalizedMessage(msgData));
      // With a task name "A", the line written has the form "A -- " followed by the localized
      // message.
      MemoryAndGCUtils.writeToPerfLog(sb.toString());
    } catch (Exception e) {
      logger.error("hit an exception when trying to add message to performance logs");
      logger.error(e.getMessage());
      logger.error(ExceptionUtils.getStackTrace(e));
      throw e;
    }
  }
}
