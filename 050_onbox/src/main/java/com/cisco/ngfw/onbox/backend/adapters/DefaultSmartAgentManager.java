/*
 * Owns a single smart agent built from a SmartAgentFactory and passes its lifecycle events to
 * prioritized listeners. init must run first: it stores the factory and registers this manager as
 * the agent listener, so notifications reach onNotify. remake then builds the agent on a
 * background thread under a class-wide lock, installing the delegate and enabling the agent
 * through the store. Agent calls go through AgentOperations, which locks the store and hands out
 * the agent only after a notification has marked it ready. onNotify, holding the same store lock,
 * maps each notification to listener calls and resets the agent after registration failure or any
 * de-registration outcome.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.RegistrationJobManager;
import com.cisco.ngfw.onbox.backend.services.NgfwConsumer;
import com.cisco.ngfw.onbox.backend.services.RegistrationProcess;
import com.cisco.ngfw.onbox.backend.services.SmartAgentOperation;
import com.cisco.ngfw.onbox.backend.util.PrioritizedListener;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentFactoryAlreadyEnabledException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentMakingInProgressException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentManagerUninitializedException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentNotReadyException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.google.common.annotations.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a way to communicate with the smart agent. Holds the smart agent instance
 * which is built through the smart agent factory.
 */
public class DefaultSmartAgentManager implements SmartAgentManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Filled with the current delegate's product instance identifier; isDeviceRemovedFromCSSM
     * searches the failure message for the result.
     */
    @VisibleForTesting
    static final String INVALID_PID_FORMAT = "ProductInstance '%s' is not valid";
    /**
     * Second failure-message fragment that isDeviceRemovedFromCSSM accepts as a sign of removal,
     * alongside the invalid product instance text.
     */
    static final String DATA_AND_SIGNATURE_DOES_NOT_MATCH = "Data and signature do not match";
    /**
     * Static, so it is shared by every manager instance: at most one agent creation runs at a
     * time, and remake rejects new requests while it is held.
     */
    private static final ReentrantLock MAKE_OP = new ReentrantLock();

    /**
     * Holds the agent, its connection and the ready flag; its monitor is also taken by onNotify
     * and AgentOperations so that agent calls and state changes never interleave.
     */
    private final AgentStore agentStore;
    private final AgentOperations agentOperations;
    /**
     * Ordered by PrioritizedListener's ordering and guarded by this object's monitor through
     * addListener, removeListener and notifyListeners; as a TreeSet, entries that compare equal
     * are kept once.
     */
    private final Set<PrioritizedListener<SmartAgentLifecycleListener>> prioritizedListeners = new TreeSet<>();
    private final RegistrationProcess registrationProcess;
    /**
     * Null until init runs; remake refuses to start while it is null.
     */
    private SmartAgentFactory smartAgentFactory;
    /**
     * Delegate of the agent being made or in use; null before the first remake and after
     * resetSmartAgent, and getCurrentSmartAgentDelegate throws while it is null.
     */
    private final AtomicReference<SmartAgentDelegate> agentDelegateAtomicReference;
    /**
     * Receives NotifyReservationInstalled and every notification type the switch in onNotify does
     * not handle itself; it can be set only once until cleared.
     */
    private UnhandledNotificationHandler unhandledNotificationHandler;

    /**
     * The store is shared with AgentOperations, and the registration process is given this manager
     * so it can reach the agent.
     */
    public DefaultSmartAgentManager(RegistrationJobManager registrationJobManager) {
        this.agentStore = new ThreadSafeAgentStore();
        this.agentOperations = new AgentOperations(agentStore);
        agentDelegateAtomicReference = new AtomicReference<>();
        registrationProcess = new RegistrationProcess(registrationJobManager, this);
    }

    @Override
    public void init(SmartAgentFactory factory) throws SmartAgentFactoryAlreadyEnabledException {
        // A factory whose agent is already enabled is rejected; calling init again with another
        // factory that is not enabled replaces the first.
        Objects.requireNonNull(factory, "Requires a non-null factory to be able to perform any operation");

        if (factory.isAgentEnabled()) {
            throw new SmartAgentFactoryAlreadyEnabledException();
        }
        this.smartAgentFactory = factory;
        this.smartAgentFactory.setAgentListener(this);
    }

    @Override
    public synchronized void addListener(int priority, @NotNull SmartAgentLifecycleListener listener) {
        Objects.requireNonNull(listener, "'null' listener can't be added");
        prioritizedListeners.add(new PrioritizedListener<>(priority, listener));
    }

    @Override
    public synchronized boolean removeListener(@NotNull SmartAgentLifecycleListener listener) {
        // Matches by identity, so every entry wrapping this exact listener instance is removed,
        // whatever its priority; returns false when none matched.
        return prioritizedListeners.removeIf(p -> p.getListener() == listener);
    }

    @Override
    public <T> T invoke(Function<ISmartAgent, T> agentFunction) throws SmartAgentNotReadyException {
        // Runs on the caller's thread while holding the store lock, and throws
        // SmartAgentNotReadyException unless an agent is stored and marked ready.
        return agentOperations.syncCall(agentFunction);
    }

    @Override
    public void register(SmartAgentOperation<ISmartAgent> registrar, SmartAgentNotReadyCallback callback) {
        agentOperations.asyncCall(agent -> {
            SmartAgentDelegate delegate = getCurrentSmartAgentDelegate();
            try {
                notifyListeners(listener -> listener.preRegister(delegate));
                registrar.accept(agent);
            } catch (SmartAgentException e) {
                LOGGER.error("Register operation failed", e);
                // Passes a fixed message key rather than the exception text; deregister, by
                // contrast, forwards e.getMessage().
                notifyListeners(listener -> listener.onRegistrationFail(delegate, "GENERAL.registrationFail"));
            }
        }, callback);
    }

    @Override
    public void deregister(SmartAgentOperation<ISmartAgent> deregistrar, SmartAgentNotReadyCallback callback) {
        agentOperations.asyncCall(agent -> {
            SmartAgentDelegate delegate = getCurrentSmartAgentDelegate();
            try {
                notifyListeners(listener -> listener.preDeregister(delegate));
                deregistrar.accept(agent);
            } catch (SmartAgentException e) {
                LOGGER.error("De-registration operation failed", e);
                notifyListeners(listener -> listener.onDeregistrationFail(delegate,
                        e.getMessage()));
            }
        }, callback);
    }

    @Override
    public void sync(SmartAgentNotReadyCallback callback) {
        agentOperations.asyncCall(agent -> {
            LOGGER.info("Certificates and authorization renewal is triggered for Smart License.");
            SmartAgentDelegate delegate = getCurrentSmartAgentDelegate();
            try {
                notifyListeners(listener -> listener.preSync(delegate));
                agent.renewAuth();
            } catch (SmartAgentException e) {
                handleSyncFailure(delegate, e);
            }
        }, callback);
    }

    @Override
    public SmartAgentDelegate getCurrentSmartAgentDelegate() throws SmartAgentNotReadyException {
        return Optional.ofNullable(agentDelegateAtomicReference.get()).orElseThrow(SmartAgentNotReadyException::new);
    }

    @Override
    public String show(TechSupportInfo.ShowCommandType command) throws SmartAgentNotReadyException {
        // Synchronous under the store lock, so it needs a ready agent.
        return agentOperations.syncCall(agent -> agent.dumpShowCommandOutput(command));
    }

    @Override
    public void remake(SmartAgentConnection connection, Function<SmartAgentFactory, ISmartAgent> agentProvider,
                       SmartAgentDelegate agentDelegate)
            throws SmartAgentManagerUninitializedException, SmartAgentMakingInProgressException {

        Objects.requireNonNull(agentDelegate, "A delegate must be provided to be able to assign the provided agent");
        Objects.requireNonNull(agentProvider, "An agent provider must be specified to be able to make the agent");
        requireSmartAgentManagerInitialized();

        // Rejects the call while a previous make still holds the lock, rather than queueing it.
        if (MAKE_OP.isLocked()) {
            throw new SmartAgentMakingInProgressException();
        }

        new Thread(() -> {
            try {
                MAKE_OP.lock();
                createSmartAgent(connection, agentProvider, agentDelegate);
            } finally {
                MAKE_OP.unlock();
            }
        }, "default-smart-agent-manger").start();
    }

    @Override
    public void resetConnection(SmartAgentConnection connection) {
        this.agentStore.setConnection(connection);
        notifyListeners(listener -> listener.onConnectionUpdate(connection));
    }

    @Override
    public void onNotify(GlobalNotification notification) {
        SmartAgentNotification.NotificationType notificationType = notification.getNotificationType();
        LOGGER.info("Received notification from Nesla: '{}'.", notificationType);
        LOGGER.info("Notification details: {}", notification);
        synchronized (agentStore) {
            try {
                SmartAgentDelegate currentDelegate = getCurrentSmartAgentDelegate();
                switch (notificationType) {
                    // Ready must be set before the agent is read, because the store's getAgent
                    // throws until then.
                    case NotifyReady:
                        agentStore.setAgentReady(true);
                        // The delegate gets only a weak reference, so it does not keep the agent
                        // alive once the store drops it.
                        currentDelegate.init(new WeakReference<>(agentStore.getAgent()));
                        notifyListeners((listener) -> listener.onEnable(agentStore.getConnection(), currentDelegate));
                        break;
                    // For a PLR delegate, this only marks the agent ready. Other delegates are
                    // initialised here when NotifyReady has not done so yet, and listeners then
                    // get onRegistrationSuccess.
                    case NotifyRegisterSuccess:
                        agentStore.setAgentReady(true);
                        if (!(currentDelegate instanceof PLRSmartAgentDelegate)) {
                            if (!currentDelegate.isPresent()) {
                                currentDelegate.init(new WeakReference<>(agentStore.getAgent()));
                            }
                            notifyListeners((listener) ->
                                    listener.onRegistrationSuccess(agentStore.getConnection(), currentDelegate));
                        }
                        break;
                    // Listeners are told of the failure while the delegate is still set;
                    // resetSmartAgent then fires preDisable and onDisable, destroys the delegate
                    // and clears the store.
                    case NotifyRegisterFailed:
                        notifyListeners(
                                listener -> listener.onRegistrationFail(currentDelegate, notification.getFailMessage()));
                        resetSmartAgent();
                        break;
                    case NotifyDeRegisterSuccess:
                        notifyListeners(listener -> listener.onDeregistrationSuccess(currentDelegate));
                        resetSmartAgent();
                        break;
                    case NotifyDeRegisterFailed:
                        notifyListeners(listener ->
                                listener.onDeregistrationFail(currentDelegate, notification.getFailMessage()));
                        resetSmartAgent();
                        break;
                    // An expired id certificate is reported to the listeners as a de-registration
                    case NotifyIdCertExpired:
                        notifyListeners(listener -> listener.onDeregistrationSuccess(currentDelegate));
                        break;
                    // A failed id certificate renewal reaches listeners only when the message
                    // shows the device was removed; otherwise it is dropped.
                    case NotifyIdCertRenewFail:
                        if (isDeviceRemovedFromCSSM(notification)) {
                            LOGGER.info("Device was de-registered from CSSM side.");
                            notifyListeners(listener -> listener.onDeregisteredFromCloudSide(currentDelegate));
                        }
                        break;
                    // Checked in order: a registration job whose authorization failed wins; then
                    // removal from the cloud side; any other failure becomes onSyncFail, with its
                    // kind mapped from the notification type.
                    case NotifyAuthRenewFailure:
                        if (registrationProcess.isAuthorizationFailed()) {
                            LOGGER.warn("Failing registration job: registration was successful, but authorization failed.");
                            notifyListeners(listener -> listener.onAuthorizationFailedDuringRegistration(currentDelegate));
                        } else if (isDeviceRemovedFromCSSM(notification)) {
                            LOGGER.info("Device was de-registered from CSSM side.");
                            notifyListeners(listener -> listener.onDeregisteredFromCloudSide(currentDelegate));
                        } else {
                            notifySyncFailed(notificationType, currentDelegate);
                        }
                        break;
                    case NotifyAuthRenewSuccess:
                        notifyListeners((listener) -> listener.onSyncSuccess(agentStore.getConnection(), currentDelegate,
                                SmartAgentSyncNotification.fromValue(notificationType)));
                        break;
                    case NotifyExportControlled:
                        notifyListeners(l -> l.onExportControlled(currentDelegate));
                        break;
                    // Listeners get onDisable, with graceful set to true, only for a UNIVERSAL_PLR
                    // connection; for other types nothing is sent, since disabling is reported
                    // when the store is cleared.
                    case NotifyDisabled:
                        if (agentStore.getConnection().getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
                            notifyListeners(l -> l.onDisable(agentStore.getConnection(), true));
                        }
                        LOGGER.info("Ignoring disabled notification from Nesla, because we do disable synchronously and" +
                                " would have notified the listeners already");
                        break;
                    // Marks the agent ready, then leaves all further handling to the
                    // unhandled-notification handler; with no handler set, nothing else happens.
                    case NotifyReservationInstalled:
                        agentStore.setAgentReady(true);
                        if (unhandledNotificationHandler != null) {
                            // The handler gets a plain list of the listeners in set order rather
                            // than the live set.
                            List<SmartAgentLifecycleListener> listenersCopy = new ArrayList<>();
                            this.prioritizedListeners.forEach(p -> listenersCopy.add(p.getListener()));
                            unhandledNotificationHandler.handle(notification, listenersCopy, currentDelegate);
                        }
                        break;
                    default:
                        if (unhandledNotificationHandler != null) {
                            // Same snapshot as for reservation installs; without a handler, the
                            // notification is only logged.
                            List<SmartAgentLifecycleListener> listenersCopy = new ArrayList<>();
                            this.prioritizedListeners.forEach(p -> listenersCopy.add(p.getListener()));
                            unhandledNotificationHandler.handle(notification, listenersCopy, currentDelegate);
                        } else {
                            LOGGER.warn("Received a notification that we dont track. Ignoring the notification: " +
                                notification.toString());
                        }
                        break;
                }
            } catch (SmartAgentNotReadyException e) {
                LOGGER.error("Something strange has happened so throwing a runtime exception", e);
                throw e.getApplicationException();
            }
        }
    }

    /**
     * True only when the reason code is ErrorCommResponse and the message contains either text.
     * For example, with identifier "ABC" it looks for "ProductInstance 'ABC' is not valid" or the
     * data-and-signature text; any other code returns false regardless of the message.
     */
    private boolean isDeviceRemovedFromCSSM(GlobalNotification notification) throws SmartAgentNotReadyException {
        String pid = this.getCurrentSmartAgentDelegate().getProductInstanceIdentifier();
        String invalidPidMessage = String.format(INVALID_PID_FORMAT, pid);
        LOGGER.info(" Notification message " + notification.getFailMessage());
        return notification.getFailReasonCode() == SmartAgentStatusCode.ErrorCommResponse &&
                (notification.getFailMessage().contains(invalidPidMessage)
                        || notification.getFailMessage().contains(DATA_AND_SIGNATURE_DOES_NOT_MATCH));
    }

    /**
     * ErrorNotRegistered means the agent is already unregistered, so listeners are told
     * de-registration succeeded; any other status code is reported as a communication failure.
     */
    private void handleSyncFailure(SmartAgentDelegate delegate, SmartAgentException exception) {
        LOGGER.error("Failed to sync with CSSM for IdCerts and Auth renewal", exception);
        if (exception.getStatusCode() == SmartAgentStatusCode.ErrorNotRegistered) {
            LOGGER.warn("Sync should be called only when Smart License is registered, but the " +
                    "Nesla state is unregistered.");
            notifyListeners(listener -> listener.onDeregistrationSuccess(delegate));
        } else {
            // It might be a bit strange to have onSyncFail as the correct one
            // we might need to add a new signal in the SmartAgentLifecycleListener
            notifyListeners(
                    l -> l.onSyncFail(delegate, SmartAgentSyncNotification.COMMUNICATION_FAILURE)
            );
        }
    }

    private void notifySyncFailed(SmartAgentNotification.NotificationType notificationType, SmartAgentDelegate currentDelegate) {
        // The sync failure kind is derived from the notification type through
        // SmartAgentSyncNotification.fromValue.
        notifyListeners((listener) -> listener.onSyncFail(currentDelegate, SmartAgentSyncNotification.fromValue(notificationType)));
    }

    @VisibleForTesting
    protected void createSmartAgent(SmartAgentConnection connection, Function<SmartAgentFactory, ISmartAgent> agentProvider, SmartAgentDelegate agentDelegate) {
        try {
            LOGGER.info("In create smart agent");
            if (agentStore.hasAgent()) {
                // Throws when a stored agent has no delegate; the catch below then clears the
                // store and reports onEnableFail.
                resetSmartAgent();
            }

            agentDelegateAtomicReference.set(agentDelegate);
            ISmartAgent iSmartAgent = agentProvider.apply(this.smartAgentFactory);
            String failureReason = agentStore.store(connection, iSmartAgent);

            Optional.ofNullable(failureReason)
                    .ifPresent(reason -> notifyListeners(l -> l.onEnableFail(connection, reason)));
        } catch (Exception e) {
            agentStore.clear();
            if (agentDelegateAtomicReference.get() != null) {
                SmartAgentDelegate delegate = agentDelegateAtomicReference.get();
                delegate.destroy();
            }
            LOGGER.error("Something went wrong while making the agent", e);
            notifyListeners((listener) -> listener.onEnableFail(connection, e.getMessage()));
        }
    }

    private void resetSmartAgent() throws SmartAgentNotReadyException {
        LOGGER.info("Resetting Smart Agent");
        // Connection and delegate are captured before clear, which nulls the connection, so both
        // listener calls still see the old values.
        SmartAgentConnection prevConnection = agentStore.getConnection();
        SmartAgentDelegate prevDelegate = getCurrentSmartAgentDelegate();
        notifyListeners(l -> l.preDisable(prevConnection, prevDelegate));
        // Listeners see preDisable before the delegate is destroyed; onDisable's flag is false
        // only when disabling the agent threw.
        prevDelegate.destroy();
        boolean gracefulClear = agentStore.clear();
        notifyListeners((listener) -> listener.onDisable(prevConnection, gracefulClear));

        // Cleared last, so getCurrentSmartAgentDelegate throws until the next remake sets a new
        // one.
        agentDelegateAtomicReference.set(null);
    }

    /**
     * Synchronized with addListener and removeListener. The copy lets a callback add or remove
     * listeners on the same thread without breaking the loop. Each listener's Throwable is logged
     * and swallowed, so later listeners still run.
     */
    private synchronized void notifyListeners(Consumer<SmartAgentLifecycleListener> consumer) {
        // Iterate over a copy of the listeners
        Set<PrioritizedListener<SmartAgentLifecycleListener>> listeners = new TreeSet<>(this.prioritizedListeners);
        listeners.forEach(prioritizedListener -> {
            try {
                consumer.accept(prioritizedListener.getListener());
            } catch (Throwable e) {
                LOGGER.error(String.format("An agent lifecycle listener(%s) failed to fulfill its operation",
                        prioritizedListener.getListener().getClass().getSimpleName()), e);
            }
        });
    }

    private void requireSmartAgentManagerInitialized() throws SmartAgentManagerUninitializedException {
        // Only the factory set by init counts as initialised.
        if (!Objects.nonNull(smartAgentFactory)) {
            throw new SmartAgentManagerUninitializedException();
        }
    }

    @Override
    public void setUnhandledNotificationHandler(UnhandledNotificationHandler handler) {
        if (this.unhandledNotificationHandler == null) {
            this.unhandledNotificationHandler = handler;
        } else {
            throw new RuntimeException("A handler is already registered for unhandled notifications");
        }
    }

    @Override
    public void clearUnhandledNotificationHandler() {
        LOGGER.info("Clearing the Unhandled Notification Handler to PLR Unhandled NotificationHandler");
        this.unhandledNotificationHandler = null;
    }

    @Override
    public UnhandledNotificationHandler getUnhandledNotificationHandler() {
        return this.unhandledNotificationHandler;
    }

    /**
     * Storage of the agent, its connection and the ready flag; the manager touches the agent only
     * through this contract.
     */
    private interface AgentStore {

        boolean hasAgent();
        boolean clear();
        String store(SmartAgentConnection connection, ISmartAgent agent);
        SmartAgentConnection getConnection();
        void setConnection(SmartAgentConnection connection);
        ISmartAgent getAgent() throws SmartAgentNotReadyException;
        boolean isAgentReady();
        void setAgentReady(boolean agentReady);
    }

    /**
     * Thread safe agent store
     */
    private static class ThreadSafeAgentStore implements AgentStore {

        private SmartAgentConnection connection;
        private ISmartAgent agent;
        /**
         * Set only by notifications; an agent is handed out only when it is both stored and marked
         * ready.
         */
        private boolean agentReady;

        @Override
        public synchronized boolean hasAgent() {
            return this.agent != null;
        }

        @Override
        public synchronized boolean clear() {
            try {
                if (this.hasAgent() && this.agent.isEnabled()) {
                    this.agent.disable();
                }
            }
            catch (SmartAgentException e) {
                LOGGER.error("Failed to disable the Smart Agent", e);
                // We cannot go disabled, we should let the consumer know
                return false;
            } finally {
                this.agent = null;
                this.connection = null;
                agentReady = false;
            }
            return true;
        }

        @Override
        public synchronized String store(SmartAgentConnection connection, ISmartAgent agent) {
            if (hasAgent()) {
                throw new IllegalStateException("clear should have been called before storing a new agent");
            }
            this.connection = connection;
            this.agent = agent;

            try {
                if (agent == null) {
                    throw new SmartAgentException("Agent could not be enabled because provided value is null");
                }
                agent.enable();
            }
            catch (SmartAgentException e) {
                LOGGER.error("Failed to enable the Smart Agent", e);
                this.agent = null;
                this.connection = null;
                // as we know we can't enable, we must let the consumer
                // know we failed as it needs to be more careful when overwriting/clearing the agent
                return e.getMessage();
            }

            return null;
        }

        @Override
        public synchronized SmartAgentConnection getConnection() {
            return connection;
        }

        @Override
        public void setConnection(SmartAgentConnection connection) {
            if (this.connection != null && !this.connection.getConnectionType().equals(connection.getConnectionType())) {
                throw new IllegalArgumentException("Unable to set connection with different connection type");
            }
            this.connection = connection;
        }

        @Override
        public synchronized ISmartAgent getAgent() throws SmartAgentNotReadyException {
            // Throws SmartAgentNotReadyException when no agent is stored or none has been marked
            // ready.
            if (isAgentReady()) {
                return this.agent;
            } else {
                throw new SmartAgentNotReadyException();
            }
        }

        @Override
        public synchronized boolean isAgentReady() {
            return hasAgent() && agentReady;
        }

        @Override
        public synchronized void setAgentReady(boolean agentReady) {
            this.agentReady = agentReady;
        }
    }

    private static class AgentOperations {
        private final AgentStore agentStore;

        public AgentOperations(AgentStore agentStore) {
            this.agentStore = agentStore;
        }

        <T> T syncCall(Function<ISmartAgent, T> operation) throws SmartAgentNotReadyException {
            // The store lock is held while the operation runs, so onNotify cannot reset the agent
            // mid-call.
            synchronized (agentStore) {
                return operation.apply(agentStore.getAgent());
            }
        }

        /**
         * Each call starts its own thread, which holds the store lock for the whole operation,
         * including any listener notifications it triggers. The callback runs when looking up the
         * agent or running the operation throws an NGFWApplicationException.
         */
        void asyncCall(NgfwConsumer<ISmartAgent> operation, SmartAgentNotReadyCallback callback) {
            new Thread(() -> {
                synchronized (agentStore) {
                    try {
                        operation.accept(agentStore.getAgent());
                    } catch (NGFWApplicationException e) {
                        callback.execute();
                    }
                }
            }, "smart-agent-operations").start();
        }
    }
}
