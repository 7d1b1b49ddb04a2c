/*
 * Implements SmartAgentManager so that almost every operation is refused. The two listener methods
 * log at debug level and ignore their arguments, and invoke fails with the checked
 * SmartAgentNotReadyException. Every other method throws an unchecked
 * UnsupportedOperationException whose message says the call is not allowed during the bootstrap.
 * No state is kept, so there is no call order to respect and nothing survives between calls.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.ngfw.onbox.backend.services.SmartAgentOperation;
import com.cisco.ngfw.onbox.exceptions.SmartAgentFactoryAlreadyEnabledException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentNotReadyException;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import java.util.function.Function;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state; every method either ignores its arguments or throws before using them.
 */
public class NoOpSmartAgentManager implements SmartAgentManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Throws the unchecked UnsupportedOperationException, never the declared
     * SmartAgentFactoryAlreadyEnabledException, so the factory is never used.
     */
    @Override
    public void init(SmartAgentFactory smartAgentFactory) throws SmartAgentFactoryAlreadyEnabledException {
        throw new UnsupportedOperationException("SmartAgentManager#init is not allowed during the bootstrap");
    }

    /**
     * Synchronized but touches no shared state; the listener is dropped and receives no lifecycle
     * events from this manager.
     */
    @Override
    public synchronized void addListener(int priority, @NotNull SmartAgentLifecycleListener listener) {
        LOGGER.debug("Ignore call of SmartAgentManager#addListener");
    }

    /**
     * Reports success even though no listener was ever stored, so a caller that checks the result
     * sees the same outcome as a real removal.
     */
    @Override
    public synchronized boolean removeListener(@NotNull SmartAgentLifecycleListener listener) {
        LOGGER.debug("Ignore call of SmartAgentManager#removeListener");
        return true;
    }

    /**
     * agentFunction is never applied. Unlike the other operations, this throws the checked
     * SmartAgentNotReadyException, which callers of invoke must already handle, after a debug log.
     */
    @Override
    public <T> T invoke(Function<ISmartAgent, T> agentFunction) throws SmartAgentNotReadyException {
        LOGGER.debug("SmartAgentManager#invoke is not allowed during the bootstrap");
        throw new SmartAgentNotReadyException();
    }

    /**
     * The callback is not invoked, because the call fails with UnsupportedOperationException
     * before either argument is used; deregister and sync behave the same way.
     */
    @Override
    public void register(SmartAgentOperation<ISmartAgent> registrar, SmartAgentNotReadyCallback callback) {
        throw new UnsupportedOperationException("SmartAgentManager#register is not allowed during the bootstrap");
    }

    @Override
    public void deregister(SmartAgentOperation<ISmartAgent> deregistrar, SmartAgentNotReadyCallback callback) {
        throw new UnsupportedOperationException("SmartAgentManager#deregister is not allowed during the bootstrap");
    }

    @Override
    public void sync(SmartAgentNotReadyCallback callback) {
        throw new UnsupportedOperationException("SmartAgentManager#sync is not allowed during the bootstrap");
    }

    /**
     * Throws instead of returning a delegate, so this manager never exposes one.
     */
    @Override
    public SmartAgentDelegate getCurrentSmartAgentDelegate() {
        throw new UnsupportedOperationException("SmartAgentManager#getCurrentSmartAgentDelegate is not allowed during the bootstrap");
    }

    @Override
    public String show(TechSupportInfo.ShowCommandType showCommandType) {
        throw new UnsupportedOperationException("SmartAgentManager#show is not allowed during the bootstrap");
    }

    @Override
    public void remake(SmartAgentConnection connection,
                       Function<SmartAgentFactory, ISmartAgent> remakeFunction,
                       SmartAgentDelegate delegate) {
        throw new UnsupportedOperationException("SmartAgentManager#remake is not allowed during the bootstrap");
    }

    @Override
    public void resetConnection(SmartAgentConnection connection) {
        throw new UnsupportedOperationException("SmartAgentManager#resetConnection is not allowed during the bootstrap");
    }

    /**
     * A notification passed here raises UnsupportedOperationException in the caller rather than
     * being dropped.
     */
    @Override
    public void onNotify(GlobalNotification globalNotification) {
        throw new UnsupportedOperationException("SmartAgentManager#onNotify is not allowed during the bootstrap");
    }

    /**
     * This accessor and the two unhandled-notification handler accessors below all throw, so no
     * handler can be set, read or cleared.
     */
    @Override
    public void clearUnhandledNotificationHandler() {
        throw new UnsupportedOperationException("SmartAgentManager#clearUnhandledNotificationHandler is not allowed during the bootstrap");
    }

    @Override
    public UnhandledNotificationHandler getUnhandledNotificationHandler() {
        throw new UnsupportedOperationException("SmartAgentManager#getUnhandledNotificationHandler is not allowed during the bootstrap");
    }

    @Override
    public void setUnhandledNotificationHandler(UnhandledNotificationHandler handler) {
        throw new UnsupportedOperationException("SmartAgentManager#setUnhandledNotificationHandler is not allowed during the bootstrap");
    }
}
