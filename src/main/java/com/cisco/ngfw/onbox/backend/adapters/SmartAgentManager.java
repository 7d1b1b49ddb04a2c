/*
 * Owns access to the SmartAgentFactory and the agent it makes, and also receives the agent's
 * notifications. init hands over the factory once; register, deregister and sync take a callback
 * for when no agent is ready, while invoke, show and getCurrentSmartAgentDelegate throw
 * SmartAgentNotReadyException instead. Lifecycle listeners are kept with priorities, and
 * notifications that nothing else handles go to the handler set here.
 */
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
 * SmartAgentFactory Manager - manages access to the SmartAgentFactory/SmartAgent
 */
public interface SmartAgentManager extends ISmartAgentNotificationListener {

    void init(SmartAgentFactory smartAgentFactory) throws SmartAgentFactoryAlreadyEnabledException;

    /**
     * The delegate returned here is the one lifecycle callbacks and the unhandled-notification
     * handler receive.
     */
    SmartAgentDelegate getCurrentSmartAgentDelegate() throws SmartAgentNotReadyException;

    void addListener(int listenerPriority, @NotNull SmartAgentLifecycleListener smartAgentLifecycleListener);

    <T> T invoke(Function<ISmartAgent, T> operation) throws SmartAgentNotReadyException;

    void deregister(SmartAgentOperation<ISmartAgent> operation, SmartAgentNotReadyCallback callback);

    /**
     * Builds a new agent from the factory with the given function and binds it to agentDelegate;
     * it throws when init has not run or a build is already under way.
     */
    void remake(SmartAgentConnection smartAgentConnection, Function<SmartAgentFactory, ISmartAgent> smartAgentFactoryFunction,
                SmartAgentDelegate agentDelegate) throws SmartAgentManagerUninitializedException, SmartAgentMakingInProgressException;

    void sync(SmartAgentNotReadyCallback cb);

    String show(TechSupportInfo.ShowCommandType commandType) throws SmartAgentNotReadyException;

    void register(SmartAgentOperation<ISmartAgent> operation, SmartAgentNotReadyCallback callback);

    boolean removeListener(SmartAgentLifecycleListener smartAgentLifecycleListener);

    /**
     * The handler set here receives the notifications no other path handles, along with the
     * listener list and the current delegate.
     */
    void setUnhandledNotificationHandler(UnhandledNotificationHandler handler);

    void clearUnhandledNotificationHandler();

    UnhandledNotificationHandler getUnhandledNotificationHandler();

}
