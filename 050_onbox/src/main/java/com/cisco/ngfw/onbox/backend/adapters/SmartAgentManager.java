package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.ISmartAgentNotificationListener;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.ngfw.onbox.backend.services.SmartAgentOperation;
import com.cisco.ngfw.onbox.exceptions.SmartAgentFactoryAlreadyEnabledException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentMakingInProgressException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentManagerUninitializedException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentNotReadyException;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import java.util.function.Function;

import javax.validation.constraints.NotNull;

/**
 * Also receives the agent's global notifications, since it extends
 * ISmartAgentNotificationListener.
 */
public interface SmartAgentManager extends ISmartAgentNotificationListener {

    /**
     * Activate Cloud-Services layer. This method should be invoked during application startup.
     * Lifecycle of delegate is managed by manager, hence a new agent will be updated to maingained delegate
     * @param sFactory
     * @throws SmartAgentFactoryAlreadyEnabledException
     */
    void init(final SmartAgentFactory sFactory) throws SmartAgentFactoryAlreadyEnabledException;

    /**
     * Get current agent Delegate, which has acache of metadata and prohibits concurrent invocations on locke agent.
     * @return
     * @throws SmartAgentNotReadyException
     */
    SmartAgentDelegate getCurrentSmartAgentDelegate() throws SmartAgentNotReadyException;

    /**
     * Register a lifecycle listener
     * @param smartAgentLifecycleListener
     */
    void addListener(final int priority, @NotNull SmartAgentLifecycleListener smartAgentLifecycleListener);

    /**
     * Invoke a secured operation on agent
     * @param operation
     * @param <T>
     * @return
     * @throws SmartAgentNotReadyException
     */
    <T> T invoke(Function<ISmartAgent, T> operation) throws SmartAgentNotReadyException;

    /**
     * Deregister a series of operations from agent. Manager will first disable the agent, retry in case of uninitialized agents
     * @param smartAgentOperation
     * @param smartAgentNotReadyCallback
     */
    void deregister(final SmartAgentOperation<ISmartAgent> smartAgentOperation, final SmartAgentNotReadyCallback smartAgentNotReadyCallback);

    /**
     * Safely remake and re-enable the Smart License Agent with a new connection.
     *
     * @param proposedConnection
     * @throws SmartAgentManagerUninitializedException
     */
    void remake(final SmartAgentConnection proposedConnection,
                           final Function<SmartAgentFactory, ISmartAgent> agentCreator,
                           SmartAgentDelegate delegate)
            throws SmartAgentManagerUninitializedException, SmartAgentMakingInProgressException;

    /**
     * Enable Backend Agent using given connection. This may occur during registration or from startup.
     * @param connection
     */
    void resetConnection(final SmartAgentConnection connection);

    /**
     * Sync this verb is distinct from getAgentMetadata in that it also causes the SA to schedule
     * a sync task with cloud side
     * @param smartAgentNotReadyCallback
     */
    void sync(final SmartAgentNotReadyCallback smartAgentNotReadyCallback);

    /**
     * Query a To-box entity
     * @param showCommandType
     * @return
     * @throws SmartAgentNotReadyException
     */
    String show(final TechSupportInfo.ShowCommandType showCommandType) throws SmartAgentNotReadyException;

    /**
     * Register device
     * This method will invoke registration against agent
     */
    void register(final SmartAgentOperation<ISmartAgent> operation, final SmartAgentNotReadyCallback smartAgentNotReadyCallback);

    /**
     * Deregister client  from listening to global notifications
     * @param smartAgentLifecycleListener
     * @return
     */
    boolean removeListener(final SmartAgentLifecycleListener smartAgentLifecycleListener);

    /**
     * Register a converter that will handle unhandled notification types
     *
     * @param unhandledNotificationHandler
     */
    void setUnhandledNotificationHandler(UnhandledNotificationHandler unhandledNotificationHandler);

    /**
     * Unregister a converter that will handle unhandled notification types
     *
     */
    void clearUnhandledNotificationHandler();

    /**
     * Get current converter that will handle unhandled notification types
     *
     * @return UnhandledNotificationHandler
     */
    UnhandledNotificationHandler getUnhandledNotificationHandler();

}
