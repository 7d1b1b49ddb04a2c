/*
 * Connects the web application to the config dispatcher over its message layer and turns two
 * exchanges into method calls. setupConfigDispatcherCommunication must run first: it opens a
 * CommunicationHandler, maps outgoing message names to the dispatcher's asynchronous server and
 * makes this object the receiver of every answer. startDeployment only sends; the deployment
 * status comes back through handle to whichever ConfigDispatcherMessageHandler is registered for
 * it. runLinaCommand blocks on a future, keyed by message id, that handle completes.
 * pendingLinaCommands and messageHandlers are shared between caller threads and the message
 * layer's thread.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.configdispatcher.EndPointMapper;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherMessageHandler;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherMessages;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web application's channel to the config dispatcher, on the dispatcher's message layer
 * endpoints: requests (StartDeployment, LinaShowCommand) go to its asynchronous server, answers
 * come back on it, and status updates come from its publisher.
 */
public class ConfigDispatcherCommunicator implements MsgHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigDispatcherCommunicator.class);

    /**
     * The channel map and handle key on these names, and handle compares them exactly with equals.
     */
    private static final String START_DEPLOYMENT = "StartDeployment";
    private static final String SENSOR_ROOT = "/ngfw";
    private static final String LINA_SHOW_COMMAND = "LinaShowCommand";
    private static final String LINA_SHOW_RESPONSE = "LinaShowResponse";

    /**
     * Client ids of the dispatcher's routing: the web application (UM) asks, the engine (LINA)
     * answers.
     */
    private static final int UM_CLIENT_ID = 3;
    private static final int LINA_CLIENT_ID = 0;

    public enum LinaCommandType {
        CONFIG, SHOW
    }

    /**
     * How the engine applies the commands (config_action).
     */
    public enum LinaCommandAction {
        /**
         * getValue gives the text sent for the action, for example HA_REPLACE gives "ha-replace".
         */
        MERGE("merge"), HA_REPLACE("ha-replace");

        private final String value;

        LinaCommandAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * What the engine does after a failing command (errors).
     */
    public enum LinaCommandErrorAction {
        STOP("stop"), CONTINUE("continue");

        private final String value;

        LinaCommandErrorAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The EnumMap holds one handler per message kind. It is guarded by its own monitor because
     * registration and handle can run on different threads.
     */
    private final Map<ConfigDispatcherMessages, ConfigDispatcherMessageHandler> messageHandlers =
            new EnumMap<>(ConfigDispatcherMessages.class);

    /**
     * Lina command requests waiting for their answer, by message id.
     */
    private final Map<String, CompletableFuture<String>> pendingLinaCommands = new ConcurrentHashMap<>();

    /**
     * This is null before setup and after disconnectFromCd, and send treats null as not connected.
     */
    private CommunicationHandler communicationHandler;

    /**
     * Connects to the dispatcher's endpoints; the dispatcher must be started.
     */
    public void setupConfigDispatcherCommunication() {
        // The endpoints come from the dispatcher's own EndPointMapper, so both sides use the same
        // addresses.
        EndPointMapper epMapper = EndPointMapper.getEndPointMapper();
        String asyncServerEndpoint = epMapper.getCdAsyncMsgServerEndpoint();

        // Requests and their answers go through the asynchronous server endpoint; status updates
        // arrive from the publisher endpoint.
        Map<MsgLayer.CHANNEL_PROPERTY, String> peer = new HashMap<>();
        peer.put(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, asyncServerEndpoint);
        peer.put(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT, epMapper.getCdPublishServerEndpoint());
        CommunicationHandler handler = new CommunicationHandler(peer, new HashMap<>(), "UMtoCD");

        // Each outgoing name is mapped to the channel it leaves on, and both requests use the
        // asynchronous server.
        HashMap<String, String> msgChannelMap = new HashMap<>();
        msgChannelMap.put(START_DEPLOYMENT, asyncServerEndpoint);
        msgChannelMap.put(LINA_SHOW_COMMAND, asyncServerEndpoint);
        handler.setMsgChannelMap(msgChannelMap);

        // This object is the single receiver: lina answers and every ConfigDispatcherMessages name
        // all land in handle, which sorts them.
        handler.registerHandler(LINA_SHOW_RESPONSE, this);
        for (ConfigDispatcherMessages message : ConfigDispatcherMessages.values()) {
            handler.registerHandler(message.getMessageName(), this);
        }
        // A failed connect is only logged. The handler is still stored, so send does not treat the
        // channel as missing afterwards.
        if (!handler.connect()) {
            LOGGER.error("Unable to connect to the config dispatcher");
        }
        communicationHandler = handler;
        LOGGER.info("Connected to the config dispatcher at {}", asyncServerEndpoint);
    }

    /**
     * Calling this again does nothing. Afterwards sends return false and runLinaCommand stops
     * retrying.
     */
    public void disconnectFromCd() {
        if (communicationHandler != null) {
            communicationHandler.disconnect();
            communicationHandler = null;
        }
    }

    /**
     * Hands the messages of the kind to the handler, in place of the one registered before.
     */
    public void registerConfigDispatcherMessagehandler(ConfigDispatcherMessages messageType,
                                                       ConfigDispatcherMessageHandler handler) {
        // put replaces an earlier handler for the same kind; handle reads the map under the same
        // lock.
        synchronized (messageHandlers) {
            messageHandlers.put(messageType, handler);
        }
    }

    /**
     * Asks the dispatcher to deploy the deployment database; the answer comes as
     * {@link ConfigDispatcherMessages#CD_CMD_DEPLOYMENT_STATUS}. The dispatcher runs below the
     * sensor's root ({@value #SENSOR_ROOT} on the box) and relocates the path it gets, so a path
     * below that root goes to it without the root, as the policy apply script gets it.
     */
    public void startDeployment(Long deploymentId, String deploymentPath, String deploymentDatabase) {
        StartDeployment startDeployment = new StartDeployment();
        startDeployment.setTransactionId(deploymentId);
        // For example, "/var/ngfw/tmp/x" has "/ngfw/" at index 4, and substring(4 + 5) gives
        // "/tmp/x". Only the first occurrence is cut, and a path without "/ngfw/" goes through
        // unchanged.
        int sensorRoot = deploymentPath.indexOf(SENSOR_ROOT + "/");
        startDeployment.setDeploymentPath(sensorRoot < 0 ? deploymentPath : deploymentPath.substring(sensorRoot + SENSOR_ROOT.length()));
        startDeployment.setDeploymentDatabase(deploymentDatabase);

        MessageType message = new MessageType();
        message.setName(START_DEPLOYMENT);
        // The deployment id doubles as the message id, whereas lina commands get fresh UUIDs.
        message.setMessageId(String.valueOf(deploymentId));
        message.setTimestamp(System.currentTimeMillis());
        message.setContent(startDeployment.toJson());
        // A failed send becomes a DeploymentException, so the deployment fails at once instead of
        // waiting for a status that will never come.
        if (!send(message)) {
            throw new DeploymentException("DEPLOY.generalError", "Config dispatcher is not connected");
        }
        LOGGER.info("Sent StartDeployment for deployment {}", deploymentId);
    }

    public List<LinaCommandResponse> runLinaCommand(LinaCommandType cmdType, LinaCommandAction configAction,
            LinaCommandErrorAction errorAction, List<String> cmds, long timeout) throws TimeoutException {
        return runLinaCommand(cmdType, configAction, errorAction, cmds, timeout, 1);
    }

    /**
     * Runs the commands on the engine through the dispatcher and waits for the answer.
     *
     * @param timeout    milliseconds to wait for the answer of one try
     * @param retryCount number of tries
     * @return the answer of each command (or one answer for the whole configuration)
     * @throws TimeoutException if no try got an answer in time, or the dispatcher is not connected
     */
    public List<LinaCommandResponse> runLinaCommand(LinaCommandType cmdType, LinaCommandAction configAction,
            LinaCommandErrorAction errorAction, List<String> cmds, long timeout, int retryCount)
            throws TimeoutException {
        // The content is built once and resent unchanged on every try.
        String content = LinaMessageFormatter.buildLinaCmdContent(cmdType, configAction, errorAction, cmds);
        // A zero or negative retryCount still gives one try.
        int attempts = Math.max(1, retryCount);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            // Each try gets a new id, so a late answer to an earlier try finds no future in handle
            // and is dropped instead of completing this try.
            String messageId = UUID.randomUUID().toString();
            CompletableFuture<String> answer = new CompletableFuture<>();
            // The future is registered before sending, so an answer that arrives at once on the
            // message layer's thread finds it.
            pendingLinaCommands.put(messageId, answer);
            try {
                if (!send(newLinaCommandMessage(messageId, content))) {
                    // This is thrown inside the try so the catch below handles it; with no handler
                    // it rethrows at once instead of retrying.
                    throw new TimeoutException("Config dispatcher is not connected");
                }
                // Each try waits at most timeout milliseconds, so the total wait can reach
                // retryCount times timeout; for example, 5000 and 3 give up to 15 s.
                return LinaMessageFormatter.parseLinaCmdResponse(cmdType, answer.get(timeout, TimeUnit.MILLISECONDS));
            } catch (TimeoutException e) {
                LOGGER.warn("No answer to lina command {} (try {} of {})", cmds, attempt, attempts);
                // Another try is made only while tries remain and a handler still exists.
                if (attempt >= attempts || communicationHandler == null) {
                    throw e;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the interrupt is reported as a timeout, with
                // no further tries.
                Thread.currentThread().interrupt();
                throw new TimeoutException("Interrupted while waiting for the answer to " + cmds);
            } catch (ExecutionException e) {
                // Only handle completes these futures, and only normally, so this path needs an
                // exceptional completion; the cause is rethrown unchecked.
                throw new IllegalStateException(e.getCause());
            } finally {
                // The id is removed on every outcome, so abandoned tries never pile up in the map.
                pendingLinaCommands.remove(messageId);
            }
        }
        throw new TimeoutException("No answer to " + cmds);
    }

    /**
     * The from and to client ids route the request from UM to the engine. The message name is
     * always LinaShowCommand, whatever the command type.
     */
    private MessageType newLinaCommandMessage(String messageId, String content) {
        MessageType message = new MessageType();
        message.setName(LINA_SHOW_COMMAND);
        message.setMessageId(messageId);
        message.setTimestamp(System.currentTimeMillis());
        message.setContent(content);
        AddressType from = new AddressType();
        from.setClientId(UM_CLIENT_ID);
        AddressType to = new AddressType();
        to.setClientId(LINA_CLIENT_ID);
        message.setFrom(from);
        message.setTo(to);
        return message;
    }

    private boolean send(MessageType message) {
        // The field is read once into a local, so a concurrent disconnectFromCd cannot null it
        // between the check and sendMsg.
        CommunicationHandler handler = communicationHandler;
        if (handler == null) {
            LOGGER.error("Not connected to the config dispatcher, dropping {}", message.getName());
            return false;
        }
        return handler.sendMsg(message);
    }

    /**
     * Receives the dispatcher's messages (on the message layer's thread).
     */
    @Override
    public boolean handle(MessageType message) {
        if (LINA_SHOW_RESPONSE.equals(message.getName())) {
            // The answer is looked up by the id its request was sent with. complete does nothing
            // if the future is already done, so a duplicate answer has no effect.
            CompletableFuture<String> answer = pendingLinaCommands.get(message.getMessageId());
            if (answer == null) {
                LOGGER.warn("Dropping lina command answer {} that nobody waits for", message.getMessageId());
            } else {
                // Completing the future wakes the thread blocked in runLinaCommand.
                answer.complete(message.getContent());
            }
            return true;
        }
        // A linear search over the enum by message name; the first match wins.
        for (ConfigDispatcherMessages messageType : ConfigDispatcherMessages.values()) {
            if (messageType.getMessageName().equals(message.getName())) {
                ConfigDispatcherMessageHandler handler;
                // The handler is copied out under the lock and called outside it, so a slow
                // handler does not block registration from other threads.
                synchronized (messageHandlers) {
                    handler = messageHandlers.get(messageType);
                }
                if (handler == null) {
                    LOGGER.warn("No handler for config dispatcher message {}", message.getName());
                } else {
                    handler.onReceivingConfigDispatcherMessage(messageType, message.getContent());
                }
                return true;
            }
        }
        LOGGER.warn("Unknown config dispatcher message {}", message.getName());
        // Every message is reported as handled, including unknown ones and ones without a handler.
        return true;
    }
}
