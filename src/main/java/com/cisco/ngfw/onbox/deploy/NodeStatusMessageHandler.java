/*
 * Reacts to NODE_STATUS messages from the config dispatcher by refreshing the HA status repository
 * cache. After Spring injects the communicator, registerForCDMessages subscribes this bean to that
 * message type. The communicator then calls onReceivingConfigDispatcherMessage with the raw JSON,
 * which is parsed into a NodeStatus with the shared Jackson mapper. The parsed fields are only
 * logged. Content that cannot be parsed is logged and otherwise ignored, so the cache is not
 * refreshed for it.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherMessageHandler;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherMessages;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class listens to the NODE_STATUS message that notifies a change in state
 * of the node. It updates the HA status cache on each invocation.
 *
 */
@Component
public class NodeStatusMessageHandler implements ConfigDispatcherMessageHandler {
  private static Logger logger = LoggerFactory.getLogger(NodeStatusMessageHandler.class);
  @Autowired
  protected ConfigDispatcherCommunicator configDispatcherCommunicator;
  @Autowired
  private HAStatusRepository haStatusRepository;
  ObjectMapper objectMapper = ObjectMapperFactory.getInstance();

  /**
   * Runs after injection, so configDispatcherCommunicator is set by the time this registration
   * happens.
   */
  @PostConstruct
  public void registerForCDMessages() {
    configDispatcherCommunicator.registerConfigDispatcherMessagehandler(
        ConfigDispatcherMessages.NODE_STATUS, this);
  }

  @Override
  public void onReceivingConfigDispatcherMessage(ConfigDispatcherMessages messageType,
      String rawMessageContent) {
    logger.info("NodeStatusMessageHandler received message:" + messageType + " from CD. \n"
        + "MessageContents: " + rawMessageContent);
    try {
      NodeStatus nodeStatus = objectMapper.readValue(rawMessageContent, NodeStatus.class);
      // Jackson returns null when the content is the JSON literal null; in that case nothing is
      // refreshed or logged.
      if (null != nodeStatus) {
        // Update the HAStatus Cache once the state change is received
        logger.info("Updating HAStatusRepository cache");
        // The refresh uses none of the NodeStatus fields; any successfully parsed message triggers
        // it.
        haStatusRepository.updateCache();
        logger.info("Node Name:" + nodeStatus.getName());
        logger.info("Node State:" + nodeStatus.getState());
        logger.info("Node Event Reason:" + nodeStatus.getEventReason());
      }
    } catch (IOException e) {
      logger.error("Cannot convert raw message into NodeStatus object", e);
    }
  }
}
