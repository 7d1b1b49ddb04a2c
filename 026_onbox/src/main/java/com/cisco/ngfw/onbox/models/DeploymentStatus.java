/*
 * Records one deployment's lifecycle: its state, its queue, start and end times in epoch
 * milliseconds, and a sorted set of status messages kept in encoded form. Messages enter through
 * addMessage, which encodes a template with its variables. They leave through
 * getStatusMessagesList or getDeploymentStatusMessages, which decode them for readers; the list
 * form also drops hidden, blank and undecodable entries. setStateTransition checks a requested
 * state against the allowed order and stamps the matching times, while setState and the time
 * setters write fields with no checks.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.converters.DeploymentStatusMessageConverter;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.typeconversion.Convert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class DeploymentStatus extends ManagementEntity {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentStatus.class);
  public static final String HIDE_FROM_UI_PROP = "hideFromUi";
  /**
   * The TreeSet orders and deduplicates messages by the element type's natural ordering, so a
   * message that compares equal to a stored one is not added.
   */
  @Convert(DeploymentStatusMessageConverter.class)
  private SortedSet<DeploymentStatusMessage> deploymentStatusMessages = new TreeSet<>();
  private String cliErrorMessage = null; // The CLI return message, if there's any.
  private String[] description = null;
  private DeploymentState state = null;
  /**
   * -1 marks a time not yet recorded; setStateTransition fills start and end times only while they
   * still hold -1.
   */
  private long queuedTime = -1L;
  private long startTime = -1L;
  private long endTime = -1L;
  @JsonIgnore
  private DeploymentInfo deploymentInfo;
  @JsonIgnore
  private long deploymentId = -1L;

  /** The deployment type this status is for. */
  @JsonIgnore
  DeploymentSchedule.DeploymentType deploymentType;

  /* Human-readable name of deployment */
  @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
  @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.\\(\\)+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
  @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  private String name;

  /**
   * Joins the visible decoded messages with newlines, so ["a", "b"] becomes a, a newline, then b;
   * returns null rather than an empty string when nothing is visible.
   */
  public String getStatusMessages() {
    String msgs[] = getStatusMessagesList();
    if (msgs != null && msgs.length != 0) {
      StringBuilder sb = new StringBuilder(msgs[0]);
      for (int i = 1; i < msgs.length; i++) {
        sb.append('\n').append(msgs[i]);
      }
      return sb.toString();
    }

    return null;
  }

  public String[] getStatusMessagesList() {
    if (deploymentStatusMessages != null && !deploymentStatusMessages.isEmpty()) {
      final List<String> msgList = new ArrayList<>(deploymentStatusMessages.size());
      for (final DeploymentStatusMessage msg : deploymentStatusMessages) {
        if (null != msg.getProperties() ) {
          // If the property is present it must hold a Boolean; a missing or false value keeps the
          // message.
          final Boolean doWeHide = (Boolean) msg.getProperties().get(HIDE_FROM_UI_PROP);
          if (null != doWeHide && doWeHide) {
            continue; //Do not add this message to the user facing list.
          }
        }
        // Blank messages are dropped after trimming, before any decode is tried.
        final String msgTok = msg.getMessage().trim();
        if (msgTok.length() > 0) {
          try {
            msgList.add(Utils.decodeMsgData(msgTok).getMessage());
          } catch (IllegalArgumentException de) {
            LOGGER.error("unable to decode status message: {}", de.getMessage());
          }
        }
      }

      // Returns null rather than an empty array when every message was hidden, blank or
      // undecodable.
      return msgList.isEmpty() ? null : msgList.toArray(new String[msgList.size()]);
    } else {
      return null;
    }
  }

  /**
   * Adds a message to this deployment status.
   * @param messageTemplate Message template, encoded into the stored message.
   * @param expressionVariables Expression variables, encoded into the stored message.
   * @return The actual message that was stored.
   * @deprecated Use the version that takes a task name instead.
   */
  @Deprecated
  public DeploymentStatusMessage addMessage(final String messageTemplate, final String... expressionVariables) {
    // Stores an empty task name and a null timestamp.
    final DeploymentStatusMessage msg = new DeploymentStatusMessage("", Utils.encodeMsgData(messageTemplate, expressionVariables), null);
    deploymentStatusMessages.add(msg);
    return msg;
  }

  public DeploymentStatusMessage addMessage(final String taskName, final Long timestamp, final String messageTemplate, final String... expressionVariables) {
    final DeploymentStatusMessage msg = new DeploymentStatusMessage(taskName, Utils.encodeMsgData(messageTemplate, expressionVariables), timestamp);
    deploymentStatusMessages.add(msg);
    return msg;
  }

  public DeploymentStatusMessage addMessage(final String taskName, final Long timestamp, final String messageTemplate,
                                            final Map<String, Object> properties, final String... expressionVariables) {
    final DeploymentStatusMessage msg = new DeploymentStatusMessage(taskName, Utils.encodeMsgData(messageTemplate, expressionVariables), timestamp);
    // Properties such as HIDE_FROM_UI_PROP mapped to true keep the message out of
    // getStatusMessagesList.
    msg.setProperties(properties);
    deploymentStatusMessages.add(msg);
    return msg;
  }

  /* Returns the stored messages without decoding them. */
  public SortedSet<DeploymentStatusMessage> retrieveEncodedDeploymentStatusMessages() {
    // Returns the live set, so a caller's changes alter this status directly.
    return deploymentStatusMessages;
  }

  /**
   * Builds a new set of copies with decoded text; unlike getStatusMessagesList, it keeps hidden
   * messages and does not catch decode failures.
   */
  public SortedSet<DeploymentStatusMessage> getDeploymentStatusMessages() {
    final SortedSet<DeploymentStatusMessage> fixedData = new TreeSet<>();
    for (final DeploymentStatusMessage msg : deploymentStatusMessages) {
      final DeploymentStatusMessage newMsg = new DeploymentStatusMessage();
      // Copies every property first and then overwrites only the message, so the stored set keeps
      // its encoded text.
      BeanUtils.copyProperties(msg, newMsg);
      newMsg.setMessage(Utils.decodeMsgData(msg.getMessage()).getMessage());
      fixedData.add(newMsg);
    }

    return fixedData;
  }

  public String[] getDescription() {
    if (description != null) {
      // Returns a copy so callers cannot change the stored array.
      return description.clone();
    } else {
      return null;
    }
  }

  public void setDescription(String[] description) {
    this.description = (description != null) ? description.clone() : null;
  }

  public enum DeploymentState {
    QUEUED,
    DEPLOYING,
    DEPLOYED,
    DEPLOY_FAILED,
    DEPLOY_TIMEOUT
  }

  public DeploymentState getState() {
    return state;
  }

  public void setState(DeploymentState state) {
    this.state = state;
  }

  /**
   * Allowed moves are null to QUEUED, QUEUED to DEPLOYING or any completed state, DEPLOYING to a
   * completed state, and a completed state to any state. Any other move throws
   * IllegalStateException before a field changes. Repeating the current non-null state skips the
   * check and runs the stamping again.
   */
  public void setStateTransition(DeploymentState state) {
    if (state != this.state) {
      Boolean onValidTransitionPath = (null == this.state && DeploymentState.QUEUED == state)
              || (DeploymentState.QUEUED == this.state &&
                    (DeploymentState.DEPLOYING == state || isCompletedState(state)))
              || (DeploymentState.DEPLOYING == this.state &&
                    ( isCompletedState(state)))
              || isCompletedState(this.state);
      if ( !onValidTransitionPath) {
        throw new IllegalStateException("Invalid DeploymentStatus state transition. Cur state: " + this.state + " Requested State: " + state);
      }
    } else if (null == state) {
      return; //null->null transition. This is a no-op.
    }

    switch (state) {
      case QUEUED:
        // Each QUEUED entry stamps a new queue time and id, including a re-queue from a completed
        // state; start and end times from an earlier run are kept because they no longer hold -1.
        queuedTime = new Date().getTime();
        deploymentId = queuedTime;
        break;
      case DEPLOYING:
        // Keeps the first start time when DEPLOYING is repeated.
        if (-1L == startTime) {
          startTime = new Date().getTime();
        }
        break;
      case DEPLOYED:
      case DEPLOY_FAILED:
      case DEPLOY_TIMEOUT:
        if (-1L == startTime) {
          startTime = new Date().getTime(); //For cases where we're never asked to "start" (e.g., some validation failures)
        }
        // Completion fills any unset time, so going from QUEUED straight to DEPLOY_FAILED records
        // both a start and an end stamp taken at that moment.
        if (-1L == endTime) {
          endTime = new Date().getTime();
        }
        break;
      default:
        throw new IllegalStateException("Missing state handling. Fix me !!!");
    }

    // Written after stamping; a rejected transition has already thrown and changed nothing.
    this.state = state;
  }

  public long getQueuedTime() {
    return queuedTime;
  }

  /**
   * These setters bypass the transition rules and the -1 checks.
   */
  public void setQueuedTime(long queuedTime) {
    this.queuedTime = queuedTime;
  }

  public long getStartTime() {
    return startTime;
  }

  @JsonIgnore
  public long getDeploymentId() {
    return this.deploymentId;
  }

  @JsonIgnore
  public void setDeploymentId(long deplId) {
    this.deploymentId = deplId;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public String getCliErrorMessage() {
    return cliErrorMessage;
  }

  public void setCliErrorMessage(String cliErrorMessage) {
    this.cliErrorMessage = cliErrorMessage;
  }

  public static boolean isCompletedState(DeploymentState deployState) {
    // A null state counts as not completed.
    if (null != deployState) {
      switch (deployState) {
        case DEPLOYED:
        case DEPLOY_FAILED:
        case DEPLOY_TIMEOUT:
          return true;
        default:
          return false;
      }
    } else {
      return false;
    }
  }

  public DeploymentInfo getDeploymentInfo() {
    return deploymentInfo;
  }

  public void setDeploymentInfo(DeploymentInfo deploymentInfo) {
    this.deploymentInfo = deploymentInfo;
  }

  public DeploymentSchedule.DeploymentType getDeploymentType() {
    return deploymentType;
  }

  public void setDeploymentType(DeploymentSchedule.DeploymentType deploymentType) {
    this.deploymentType = deploymentType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @JsonIgnore
  public boolean isDeploymentInProgress() {
    // A null state, as before any QUEUED transition, also counts as in progress.
    return !isCompletedState(state);
  }

  @Override
  public String toString() {
    final char SPACE = ' ';
    final StringBuilder description =  new StringBuilder(512);
    // Output is the parent's text, a space, then the state in parentheses, or empty parentheses
    // when the state is null.
    description.append(super.toString()).append(SPACE).append('(');

    if (null != state) {
      description.append(state.toString());
    }

    description.append(')');

    return description.toString();
  }

}
