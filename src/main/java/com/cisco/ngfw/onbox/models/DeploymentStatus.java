package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiPostPutBodyRequired;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.converters.DeploymentStatusMessageConverter;
import com.cisco.ngfw.onbox.converters.DeploymentTypeConverter;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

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

/**
 * Management object to communicate progress of a '{@link Deployment}' task
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", defaultImpl = DeploymentStatus.class)
@ApiPostPutBodyRequired(false)
public class DeploymentStatus extends ManagementEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentStatus.class);

    /**
     * Properties key: which (if present indicates whether a deployment message should be hidden from the UI)
     * Note: The default value is false unless this prop is present and is of type {@link Boolean} and is set to 'TRUE'
     */
    public static final String HIDE_FROM_UI_PROP = "hideFromUi";

    /**
     * Allowed order: null to QUEUED, QUEUED to DEPLOYING or a completed state, DEPLOYING to a
     * completed state. A completed state cannot be left.
     */
    public static enum DeploymentState {
        QUEUED, DEPLOYING, DEPLOYED, DEPLOY_FAILED, DEPLOY_TIMEOUT
    }

    @Convert(DeploymentStatusMessageConverter.class)
    private SortedSet<DeploymentStatusMessage> deploymentStatusMessages = new TreeSet<>();

    private String cliErrorMessage = null;

    private String[] description = null;

    private DeploymentState state = null;
    /**
     * A value of -1 means the time has not been recorded yet.
     */
    private long queuedTime = -1;
    private long startTime = -1;
    private long endTime = -1;

    //If this is set to true, the deployment data is fetched again
    private boolean forceRefreshDeploymentData;

    /**
     * Set to the queued time when the status enters QUEUED.
     */
    @JsonIgnore
    private long deploymentId = -1;

    @JsonIgnore
    @Convert(DeploymentTypeConverter.class)
    DeploymentType deploymentType;

    @Length(max = 128,
            message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.\\(\\)\\/+-]*[a-zA-Z0-9_\\.\\)+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    public String getStatusMessages() {

        final String[] msgs = getStatusMessagesList();
        if (msgs == null || msgs.length == 0) {
            return null;
        }

        final StringBuilder sb = new StringBuilder(msgs[0]);
        for (int i = 1; i < msgs.length; i++) {
            sb.append('\n').append(msgs[i]);
        }

        return sb.toString();
    }

    public String[] getStatusMessagesList() {
        if (deploymentStatusMessages == null || deploymentStatusMessages.isEmpty()) {
            return null;
        }

        final List<String> msgList = new ArrayList<>(deploymentStatusMessages.size());
        for (DeploymentStatusMessage msg : deploymentStatusMessages) {

            //Check if we need to hide this from the UI
            if (null != msg.getProperties()) {
                // Throws ClassCastException if the property is present but not a Boolean.
                final Boolean doWeHide = (Boolean) msg.getProperties().get(HIDE_FROM_UI_PROP);
                if (null != doWeHide && doWeHide) {
                    continue;
                }
            }

            // Blank messages are skipped; messages that cannot be decoded are logged and dropped,
            // so the list can be shorter than the stored set.
            final String msgTok = msg.getMessage().trim();
            if (msgTok.length() > 0) {
                try {
                    msgList.add(Utils.decodeMsgData(msgTok).getMessage());
                } catch (IllegalArgumentException de) {

                    LOGGER.error("unable to decode status message: {}", de.getMessage());
                }
            }
        }
        // Returns null rather than an empty array when nothing is shown, and getStatusMessages
        // depends on that.
        return msgList.isEmpty() ? null : msgList.toArray(new String[msgList.size()]);
    }

    /**
     * Use {@link #addMessage(String, Long, String, String...)} instead.
     */
    @Deprecated
    public DeploymentStatusMessage addMessage(String messageTemplate, String... expressionVariables) {
        //Encode the message data and add to the set
        final DeploymentStatusMessage msg = new DeploymentStatusMessage("", Utils.encodeMsgData(messageTemplate, expressionVariables), null);
        // The stored text is encoded; readers must decode it, as getStatusMessagesList and
        // getDeploymentStatusMessages do.
        deploymentStatusMessages.add(msg);
        return msg;
    }

    public DeploymentStatusMessage addMessage(String taskName, Long timestamp, String messageTemplate, String... expressionVariables) {
        //Encode the message data and add to the set
        final DeploymentStatusMessage msg = new DeploymentStatusMessage(taskName, Utils.encodeMsgData(messageTemplate, expressionVariables), timestamp);
        deploymentStatusMessages.add(msg);
        return msg;
    }

    public DeploymentStatusMessage addMessage(String taskName, Long timestamp, String messageTemplate, Map<String, Object> properties, String... expressionVariables) {
        //Encode the message data and add to the set
        final DeploymentStatusMessage msg = new DeploymentStatusMessage(taskName, Utils.encodeMsgData(messageTemplate, expressionVariables), timestamp);
        msg.setProperties(properties);
        deploymentStatusMessages.add(msg);
        return msg;
    }

    /**
     * This is destined for the Neo4j persistence layer. It stores the messages in an encoded format.
     *
     * @return the encoded {@link DeploymentStatusMessage}s
     */
    public SortedSet<DeploymentStatusMessage> retrieveEncodedDeploymentStatusMessages() {
        return deploymentStatusMessages;
    }

    /**
     * This is meant for the business logic and the API controller to deliver the deployment messages for this
     * deployment.
     *
     * @return the decoded {@link DeploymentStatusMessage}s
     */
    public SortedSet<DeploymentStatusMessage> getDeploymentStatusMessages() {

        // Returns decoded copies, so changes to the result never reach the stored encoded
        // messages. Undecodable messages keep their raw text.
        final SortedSet<DeploymentStatusMessage> fixedData = new TreeSet<>();
        for (DeploymentStatusMessage msg : deploymentStatusMessages) {

            final DeploymentStatusMessage newMsg = new DeploymentStatusMessage();
            BeanUtils.copyProperties(msg, newMsg);

            String decodedMsg;
            try {
                decodedMsg = Utils.decodeMsgData(msg.getMessage()).getMessage();
            } catch (Throwable e) {

                LOGGER.error("Unable to decode message. Using the raw data: " + msg.getMessage());
                decodedMsg = msg.getMessage();
            }

            newMsg.setMessage(decodedMsg);
            fixedData.add(newMsg);
        }
        return fixedData;
    }

    public String[] getDescription() {

        if (description != null) {
            // Cloned in both directions so callers cannot change the stored array.
            return description.clone();
        }
        return null;
    }

    public void setDescription(String[] description) {
        this.description = (description != null) ? description.clone() : null;
    }

    public DeploymentState getState() {
        return state;
    }

    public void setState(DeploymentState state) {
        this.state = state;
    }

    /**
     * Moves to the given state after checking that the transition is allowed, and records the matching timestamps.
     *
     * @param state the new state to transition to
     */
    public void setStateTransition(DeploymentState state) {

        // Moving to the same non-null state is allowed and only fills in times that are still
        // unset.
        if (state != this.state) {
            //Null-cur-state case --------
            if (((null == this.state) && (DeploymentState.QUEUED != state))
                    //Queued-state-case ----
                    || ((DeploymentState.QUEUED == this.state)
                            && (DeploymentState.DEPLOYING != state)
                            && !isCompletedState(state))
                    //Deployment-state-case
                    || ((DeploymentState.DEPLOYING == this.state) && !isCompletedState(state))) {

                throw new IllegalStateException(
                        "Invalid DeploymentStatus state transition. Cur state: " + this.state
                                + " Requested State: " + state);
            }
        } else if (null == state) {
            return; //Wants to set null when state is null
        }

        switch (state) {
            case QUEUED:
                // Entering QUEUED always resets the queued time, and the deployment id gets the
                // same millisecond value.
                queuedTime = deploymentId = new Date().getTime();
                break;

            case DEPLOYING:
                if (-1 == startTime) {
                    startTime = new Date().getTime();
                }
                break;

            //We simply set the current time unless it has been set already.
            case DEPLOYED:
            case DEPLOY_FAILED:
            case DEPLOY_TIMEOUT:
                // A deploy that skips DEPLOYING gets start and end times that are equal or close
                // together.
                if (-1 == startTime) {
                    startTime = new Date().getTime();
                }
                if (-1 == endTime) {
                    endTime = new Date().getTime();
                }

                break;
            default:
                throw new IllegalStateException("Missing state handling. Fix me !!!");
        }

        this.state = state;
    }

    public long getQueuedTime() {
        return queuedTime;
    }

    public void setQueuedTime(long queuedTime) {
        this.queuedTime = queuedTime;
    }

    public long getStartTime() {
        return startTime;
    }


    @JsonIgnore
    public long getDeploymentId() {
        return deploymentId;
    }

    @JsonIgnore
    public void setDeploymentId(long deploymentId) {
        this.deploymentId = deploymentId;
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

    // ---- Completed states ----
    // --------------------------
    public static boolean isCompletedState(DeploymentState deployState) {
        if (null != deployState) {
            switch (deployState) {
                case DEPLOYED:
                case DEPLOY_FAILED:
                case DEPLOY_TIMEOUT:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Get the deployment type
     *
     * @return deployment type enum
     */

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(DeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    /**
     * Name of the entity
     *
     * @return Name of the entity
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public boolean isDeploymentInProgress() {
        // A null state counts as in progress, just like QUEUED and DEPLOYING.
        return !isCompletedState(state);
    }


    public boolean isForceRefreshDeploymentData() {
        return forceRefreshDeploymentData;
    }

    public void setForceRefreshDeploymentData(boolean forceRefreshDeploymentData) {
        this.forceRefreshDeploymentData = forceRefreshDeploymentData;
    }

    @Override
    public String toString() {

        final char SPACE = ' ';
        final StringBuilder description = new StringBuilder(512);

        description.append(super.toString())
                .append(SPACE)
                //State description
                .append('(');
        if (null != state) {
            description.append(state.toString());
        }
        description.append(')');

        return description.toString();
    }
}
