/*
 * Static helpers that bring a SmartAgentManager to the enabled state and then run a caller's
 * callback. The asynchronous path registers a one-shot lifecycle listener on the manager and picks
 * a delegate from the Spring context for the connection type. It then calls remake, and the
 * listener removes itself and forwards the enable or failure event to the callbacks. The
 * synchronous path wraps the asynchronous one, with callbacks that only set atomic flags, and
 * checks those flags once per second. "Already enabled" is judged by the current delegate's
 * isEnabled, and any NGFWApplicationException there counts as not enabled.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.backend.adapters.PLRUnhandledNotificationHandler;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.factory.SmartAgentDelegateFactory;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.onbox.utils.Entities;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartAgentManagerAssistant {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Upper bound for the synchronous wait. The loop checks 61 times, for i from 0 through 60,
     * sleeping one second after each unfinished check, so it gives up after about 61 seconds.
     */
    private static final int ENABLE_TIMEOUT = 60;

    /**
     * Ensures that SmartAgentManager is initialized, waiting synchronously for the result.
     *
     * @param smartAgentManager smart agent manager instance
     * @param agentProvider provider of the smart agent instance
     * @throws NGFWApplicationException when the initialization did not succeed
     */
    public static SmartAgentManager initialize(SmartAgentManager smartAgentManager,
            Function<SmartAgentFactory, ISmartAgent> agentProvider)
            throws NGFWApplicationException {
        // An enabled manager is returned untouched. Otherwise the connection stored in the
        // repository is used and a remake is forced.
        if (isAgentInitialized(smartAgentManager)) {
            LOGGER.info("Agent is already Initialized.");
            return smartAgentManager;
        }

        // Written by whichever callback executeSync runs and read after it returns. A failure or
        // timeout leaves it false, which leads to the exception below.
        final AtomicBoolean initializationSuccessful = new AtomicBoolean(false);
        LOGGER.info("SmartAgentManager initialization started.");
        executeSync(smartAgentManager, getConnection(), () -> initializationSuccessful.set(true),
                failReason -> {
                    initializationSuccessful.set(false);
                    LOGGER.error("SmartAgentManager initialization failed: {}", failReason);
                },
                true, agentProvider);

        LOGGER.info("SmartAgentManager initialization finished successfully: {}", initializationSuccessful.get());

        if (!initializationSuccessful.get()) {
            // Failure is reported as a message key with no arguments. The startup listener catches
            // this exception and logs it.
            throw new NGFWApplicationException(new ApplicationException("VAL.smartAgentInitializationError", new String[]{}));
        }
        return smartAgentManager;
    }

    /**
     * Remakes the smart agent and executes the action once it has been enabled.
     *
     * @param manager SmartAgentManager instance
     * @param newConnection connection to remake the smart agent with
     * @param action action to execute at enable completion
     * @param failHandler handler invoked when enabling fails
     * @param agentProvider provider of the smart agent instance
     */
    public static void remakeAndExecuteAsync(SmartAgentManager manager, SmartAgentConnection newConnection,
            SmartAgentEnabledCallback action, SmartAgentEnableFailedCallback failHandler, Function<SmartAgentFactory, ISmartAgent> agentProvider) {
        // Always remakes, even when the agent is already enabled.
        executeAsync(manager, newConnection, action, failHandler, true, agentProvider);
    }

    /**
     * Same as remakeAndExecuteAsync but will not remake Smart Agent if it is already initialized.
     */
    public static void ensureEnabledAndExecuteAsync(SmartAgentManager manager, SmartAgentConnection newConnection,
            SmartAgentEnabledCallback action, SmartAgentEnableFailedCallback failHandler, Function<SmartAgentFactory, ISmartAgent> agentProvider) {
        // When the agent is already enabled, the action runs at once on the calling thread and
        // failHandler is not called.
        executeAsync(manager, newConnection, action, failHandler, false, agentProvider);
    }

    private static void executeAsync(SmartAgentManager manager, SmartAgentConnection connection, SmartAgentEnabledCallback action,
            SmartAgentEnableFailedCallback failHandler, boolean forceRemake, Function<SmartAgentFactory, ISmartAgent> agentProvider) {
        // forceRemake takes priority over the enabled check. Only a non-forced call on an enabled
        // agent skips the remake.
        if (forceRemake || !isAgentInitialized(manager)) {
            initializeAsyncSmartAgentManagerRemake(failHandler, action, manager, connection, agentProvider);
        } else {
            LOGGER.info("SmartAgentManager is already initialized.");
            action.execute();
        }
    }

    private static void initializeAsyncSmartAgentManagerRemake(SmartAgentEnableFailedCallback failHandler, SmartAgentEnabledCallback action,
            SmartAgentManager manager, SmartAgentConnection connection, Function<SmartAgentFactory, ISmartAgent> agentProvider) {
        LOGGER.info("Async SmartAgentManager initialization started.");
        // Registered before remake is called. The listener unregisters on its first enable or
        // failure event, so the callbacks of each remake run once.
        SmartAgentManagerListener listener = new SmartAgentManagerListener(manager, action, failHandler);
        manager.addListener(0, listener);
        try {
            // If the delegate lookup fails, the catch below reports the exception's localized
            // message through failHandler, and remake is not called.
            SmartAgentDelegate delegate = getDelegate(connection.getConnectionType());
            // PLR connections get a default handler for unhandled notifications if none is set
            if (manager.getUnhandledNotificationHandler() == null &&
                    connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
                manager.setUnhandledNotificationHandler(new PLRUnhandledNotificationHandler());
            }
            manager.remake(connection, agentProvider, delegate);
        } catch (NGFWApplicationException e) {
            failHandler.execute(e.getLocalizedMessage());
        }
    }

    /**
     * Turns the asynchronous flow into a blocking call. The inner callbacks only set flags, and
     * the caller's action or failHandler runs on this thread once a flag is seen.
     */
    private static void executeSync(SmartAgentManager manager, SmartAgentConnection connection, SmartAgentEnabledCallback action,
            SmartAgentEnableFailedCallback failHandler, boolean forceRemake, Function<SmartAgentFactory, ISmartAgent> agentProvider) {
        if (forceRemake || !isAgentInitialized(manager)) {
            final AtomicBoolean successFlag = new AtomicBoolean(false);
            final AtomicBoolean failFlag = new AtomicBoolean(false);
            final AtomicReference<String> failReason = new AtomicReference<>();

            executeAsync(manager, connection, () -> successFlag.set(true), message -> {
                failFlag.set(true);
                failReason.set(message);
            }, forceRemake, agentProvider);
            // Example: a success reported after 3.5 seconds is seen at the check where i is 4, so
            // action runs and the method returns. If neither flag is set by the check at i = 60,
            // the loop ends and the generic failure message is sent.
            for (int i = 0; i <= ENABLE_TIMEOUT; i++) {
                try {
                    if (successFlag.get()) {
                        action.execute();
                        return;
                    }
                    if (failFlag.get()) {
                        failHandler.execute(failReason.get());
                        return;
                    }

                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    failHandler.execute("Failed to execute action. " + e.getLocalizedMessage());
                }
            }
            failHandler.execute("Failed to execute action.");
        } else {
            // The agent is already enabled and no remake was requested, so action runs without
            // waiting.
            action.execute();
        }
    }

    private static boolean isAgentInitialized(SmartAgentManager manager) {
        try {
            return manager.getCurrentSmartAgentDelegate().isEnabled();
        } catch (NGFWApplicationException e) {
            return false;
        }
    }

    /**
     * Reads the singleton SmartAgentConnection through the repository bean taken from the
     * application context. Guava's checkState throws IllegalStateException with this text when
     * none is stored, so initialization does not go on without a connection.
     */
    private static SmartAgentConnection getConnection() {
        ManagementEntityRepository entityRepository =
                ApplicationContextUtils.getAppContext().getBean(ManagementEntityRepository.class);
        SmartAgentConnection connection =
                Entities.getSingleton(entityRepository, SmartAgentConnection.class);
        Preconditions.checkState(connection != null, "SmartAgentConnection required to initialize SmartAgentManager.");
        return connection;
    }

    /**
     * The factory bean chooses the delegate by connection type. Its checked exception goes back to
     * the asynchronous caller, which routes it to failHandler.
     */
    private static SmartAgentDelegate getDelegate(ConnectionType connectionType) throws NGFWApplicationException {
        SmartAgentDelegateFactory delegateFactory = ApplicationContextUtils.getAppContext().getBean(SmartAgentDelegateFactory.class);
        return delegateFactory.getDelegate(connectionType);
    }

    /**
     * Bridges the manager's lifecycle events to the two callbacks; it keeps the manager only to
     * unregister itself.
     */
    private static class SmartAgentManagerListener implements SmartAgentLifecycleListener {

        private final SmartAgentManager manager;

        private final SmartAgentEnabledCallback enabledHandler;
        private final SmartAgentEnableFailedCallback enableFailedHandler;

        SmartAgentManagerListener(SmartAgentManager manager, SmartAgentEnabledCallback enabledHandler,
                SmartAgentEnableFailedCallback enableFailedHandler) {
            this.manager = manager;
            this.enabledHandler = enabledHandler;            // callback for success scenario
            this.enableFailedHandler = enableFailedHandler;  // callback for failure scenario
        }

        @Override
        public void onEnable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate delegate) {
            // Unregistering before the callback runs keeps later events from the manager from
            // reaching this caller's handlers.
            manager.removeListener(this);
            enabledHandler.execute();
        }

        @Override
        public void onEnableFail(SmartAgentConnection connection, String failureReason) {
            manager.removeListener(this);
            enableFailedHandler.execute(failureReason);
        }

    }
}
