/*
 * Owns the single live smart licensing agent, rebuilds it on request and turns the agent's
 * asynchronous notifications into calls on registered lifecycle listeners. remake checks that init
 * has supplied a factory, then, on a background thread, tears down any previous agent while
 * telling listeners before and after, installs the new delegate, and stores and enables the new
 * agent. Callers reach the agent through invoke and show on their own thread, and through
 * register, deregister and sync, which each start a new thread. All of these, and onNotify, hold
 * the agent store's monitor, so agent work and notification handling run one at a time. The agent
 * is handed out only after a ready, register-success or reservation-installed notification marks
 * the store ready. Listeners are called in ascending priority, ties in the order they were added,
 * and a listener that throws is logged without stopping the rest.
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
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSmartAgentManager implements SmartAgentManager {
  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

  /**
   * Filled with the current delegate's product instance identifier and searched for in a
   * certificate renewal failure message; package-visible so tests can build a matching message.
   */
  @VisibleForTesting
  static final String INVALID_PID_FORMAT = "ProductInstance '%s' is not valid";
  /**
   * Static, so it is shared by every manager instance in the JVM. The remake worker thread holds
   * it for the whole teardown and build, and remake checks it to reject a second call while a
   * build is running.
   */
  private static final ReentrantLock MAKE_OP = new ReentrantLock();

  private final AgentStore agentStore;
  private final AgentOperations agentOperations;
  /**
   * Kept sorted by PrioritizedListener.compareTo. Each entry gets a distinct position, so two
   * entries never compare equal, and adding the same listener twice keeps both entries.
   */
  private final Set<PrioritizedListener> prioritizedListeners = new TreeSet<>();
  private final RegistrationProcess registrationProcess;

  /**
   * Null until init succeeds; remake refuses to run without it and passes it to the agent
   * provider.
   */
  private SmartAgentFactory smartAgentFactory;
  /**
   * Only createSmartAgent sets this reference. If creation fails, it still holds the delegate that
   * was destroyed.
   */
  private AtomicReference<SmartAgentDelegate> agentDelegateAtomicReference;
  /**
   * Optional. When set, it receives reservation-installed notifications and any notification
   * onNotify has no case for.
   */
  private UnhandledNotificationHandler unhandledNotificationHandler;

  /**
   * The operations helper shares this same store instance, so the monitor it locks is the one
   * onNotify also locks. The registration process gets this manager as a back reference.
   */
  public DefaultSmartAgentManager(RegistrationJobManager registrationJobManager) {
    this.agentStore = new ThreadSafeAgentStore();
    this.agentOperations = new AgentOperations(this.agentStore);
    this.agentDelegateAtomicReference = new AtomicReference<>();
    this.registrationProcess = new RegistrationProcess(registrationJobManager, this);
  }

  @Override
  public void init(SmartAgentFactory factory) throws SmartAgentFactoryAlreadyEnabledException {
    Objects.requireNonNull(
        factory, "Requires a non-null factory to be able to perform any operation");
    if (factory.isAgentEnabled()) {
      throw new SmartAgentFactoryAlreadyEnabledException();
    }
    this.smartAgentFactory = factory;
    this.smartAgentFactory.setAgentListener(this);
  }

  @Override
  public synchronized void addListener(int priority, @NotNull SmartAgentLifecycleListener listener) {
    Objects.requireNonNull(listener, "'null' listener can't be added");
    this.prioritizedListeners.add(new PrioritizedListener(priority, listener));
  }

  @Override
  public synchronized boolean removeListener(@NotNull SmartAgentLifecycleListener listener) {
    // Matches by identity, not equals, and drops every entry holding that listener, so a listener
    // added twice is fully removed. Returns false when nothing matched.
    return this.prioritizedListeners.removeIf(p -> p.getListener() == listener);
  }

  @Override
  public <T> T invoke(Function<ISmartAgent, T> agentFunction) throws SmartAgentNotReadyException {
    return this.agentOperations.syncCall(agentFunction);
  }

  @Override
  public void register(
      SmartAgentOperation<ISmartAgent> registrar, SmartAgentNotReadyCallback callback) {
    this.agentOperations.asyncCall(
        agent -> {
          SmartAgentDelegate delegate = getCurrentSmartAgentDelegate();
          try {
            notifyListeners(listener -> listener.preRegister(delegate));
            registrar.accept(agent);
          } catch (SmartAgentException e) {
            LOGGER.error("Register operation failed", e);
            // Listeners receive a fixed message key here rather than the exception text;
            // deregister passes the exception message instead.
            notifyListeners(
                listener -> listener.onRegistrationFail(delegate, "GENERAL.registrationFail"));
          }
        },
        callback);
  }

  @Override
  public void deregister(
      SmartAgentOperation<ISmartAgent> deregistrar, SmartAgentNotReadyCallback callback) {
    this.agentOperations.asyncCall(
        agent -> {
          SmartAgentDelegate delegate = getCurrentSmartAgentDelegate();
          try {
            notifyListeners(listener -> listener.preDeregister(delegate));
            deregistrar.accept(agent);
          } catch (SmartAgentException e) {
            LOGGER.error("De-registration operation failed", e);
            notifyListeners(listener -> listener.onDeregistrationFail(delegate, e.getMessage()));
          }
        },
        callback);
  }

  @Override
  public void sync(SmartAgentNotReadyCallback callback) {
    this.agentOperations.asyncCall(
        agent -> {
          LOGGER.info("Certificates and authorization renewal is triggered for Smart License.");
          SmartAgentDelegate delegate = getCurrentSmartAgentDelegate();
          try {
            notifyListeners(listener -> listener.preSync(delegate));
            agent.renewIdCert();
            agent.renewAuth();
          } catch (SmartAgentException e) {
            handleSyncFailure(delegate, e);
          }
        },
        callback);
  }

  @Override
  public SmartAgentDelegate getCurrentSmartAgentDelegate() throws SmartAgentNotReadyException {
    return Optional.ofNullable(this.agentDelegateAtomicReference.get())
        .orElseThrow(SmartAgentNotReadyException::new);
  }

  @Override
  public String show(TechSupportInfo.ShowCommandType command) throws SmartAgentNotReadyException {
    return agentOperations.syncCall(agent -> agent.dumpShowCommandOutput(command));
  }

  @Override
  public void remake(
      SmartAgentConnection connection,
      Function<SmartAgentFactory, ISmartAgent> agentProvider,
      SmartAgentDelegate agentDelegate)
      throws SmartAgentManagerUninitializedException, SmartAgentMakingInProgressException {

    Objects.requireNonNull(
        agentDelegate, "A delegate must be provided to be able to assign the provided agent");
    Objects.requireNonNull(
        agentProvider, "An agent provider must be specified to be able to make the agent");
    requireSmartAgentManagerInitialized();

    if (MAKE_OP.isLocked()) {
      throw new SmartAgentMakingInProgressException();
    }

    new Thread(
            () -> {
              try {
                // The lock is acquired inside the worker thread, so that thread owns it and
                // releases it in the finally block.
                MAKE_OP.lock();
                createSmartAgent(connection, agentProvider, agentDelegate);
              } finally {
                MAKE_OP.unlock();
              }
            },
            "default-smart-agent-manger")
        .start();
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
          case NotifyReady:
            // The ready flag must be set before the next line, because getAgent throws until the
            // store is ready. The delegate then holds the agent only through a weak reference.
            this.agentStore.setAgentReady(true);
            currentDelegate.init(new WeakReference<>(this.agentStore.getAgent()));
            notifyListeners(
                listener -> listener.onEnable(this.agentStore.getConnection(), currentDelegate));
            break;
          case NotifyRegisterSuccess:
            this.agentStore.setAgentReady(true);
            // PLR delegates get no registration-success callback here. Other delegates are
            // initialized with the agent only when isPresent reports false, then listeners are
            // told the registration succeeded.
            if (!(currentDelegate instanceof PLRSmartAgentDelegate)) {
              if (!currentDelegate.isPresent()) {
                currentDelegate.init(new WeakReference<>(this.agentStore.getAgent()));
              }
              notifyListeners(listener -> listener.onRegistrationSuccess(currentDelegate));
            }
            break;
          case NotifyRegisterFailed:
            notifyListeners(
                listener ->
                    listener.onRegistrationFail(currentDelegate, notification.getFailMessage()));
            break;
          case NotifyDeRegisterSuccess:
            notifyListeners(listener -> listener.onDeregistrationSuccess(currentDelegate));
            break;
          case NotifyDeRegisterFailed:
            notifyListeners(
                listener ->
                    listener.onDeregistrationFail(currentDelegate, notification.getFailMessage()));
            break;
          case NotifyIdCertExpired:
            // An expired identity certificate is reported to listeners as a completed
            // deregistration.
            notifyListeners(listener -> listener.onDeregistrationSuccess(currentDelegate));
            break;
          case NotifyIdCertRenewFail:
            // A renewal failure with a communication error code, whose message names this product
            // instance as invalid, becomes a cloud-side deregistration. Any other renewal failure
            // is a sync failure.
            if (isDeviceRemovedFromCSSM(notification)) {
              LOGGER.info("Device was de-registered from CSSM side.");
              notifyListeners(
                  listener -> listener.onDeregisteredFromCloudSide(currentDelegate));
            } else {
              notifySyncFailed(notificationType, currentDelegate);
            }
            break;
          case NotifyAuthRenewFailure:
            // When the registration process reports a failed authorization, the registration job
            // is failed instead of reporting a sync failure.
            if (registrationProcess.isAuthorizationFailed()) {
              LOGGER.warn("Failing registration job: registration was successful, but authorization failed.");
              notifyListeners(
                      listener -> listener.onAuthorizationFailedDuringRegistration(currentDelegate));
            } else {
              notifySyncFailed(notificationType, currentDelegate);
            }
          break;
          case NotifyIdCertRenewSuccess:
          case NotifyAuthRenewSuccess:
            // Both renewal successes become onSyncSuccess, with the notification type mapped to
            // its sync notification value.
            notifyListeners(
                listener ->
                    listener.onSyncSuccess(
                        currentDelegate, SmartAgentSyncNotification.fromValue(notificationType)));
            break;
          case NotifyExportControlled:
            notifyListeners(listener -> listener.onExportControlled(currentDelegate));
            break;
          case NotifyDisabled:
            // Only universal PLR connections notify the listeners here; other disables
            // are done synchronously and have already notified them.
            if (this.agentStore
                .getConnection()
                .getConnectionType()
                .equals(ConnectionType.UNIVERSAL_PLR)) {
              notifyListeners(
                  listener -> listener.onDisable(this.agentStore.getConnection(), true));
            }
            // This line is logged for every disabled notification, including the universal PLR
            // case just handled.
            LOGGER.info(
                "Ignoring disabled notification from Nesla, because we do disable"
                    + " synchronously and would have notified the listeners already");
            break;
          case NotifyReservationInstalled:
            // Marks the agent ready, then hands the notification to the unhandled handler if one
            // is set. With no handler, it is dropped without the warning the default case logs.
            this.agentStore.setAgentReady(true);
            if (this.unhandledNotificationHandler != null) {
              // The copy is taken from the sorted set, so the handler sees listeners in priority
              // order.
              List<SmartAgentLifecycleListener> listenersCopy = new ArrayList<>();
              this.prioritizedListeners.forEach(p -> listenersCopy.add(p.listener));
              this.unhandledNotificationHandler.handle(
                  notification, listenersCopy,currentDelegate);
            }
            break;
          default:
            if (this.unhandledNotificationHandler != null) {
              List<SmartAgentLifecycleListener> listenersCopy = new ArrayList<>();
              this.prioritizedListeners.forEach(p -> listenersCopy.add(p.listener));
              this.unhandledNotificationHandler.handle(
                  notification, listenersCopy, currentDelegate);
            } else {
              LOGGER.warn(
                  "Received a notification that we dont track. Ignoring the notification: "
                      + notification.toString());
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
   * Example: for product instance identifier P1, the fail reason code must be ErrorCommResponse
   * and the fail message must contain ProductInstance 'P1' is not valid.
   */
  private boolean isDeviceRemovedFromCSSM(GlobalNotification notification)
      throws SmartAgentNotReadyException {
    String pid = getCurrentSmartAgentDelegate().getProductInstanceIdentifier();
    String invalidPidMessage = String.format(INVALID_PID_FORMAT, pid);
    // Relies on the text of Nesla's error message naming the invalid product instance.
    return notification.getFailReasonCode() == SmartAgentStatusCode.ErrorCommResponse
        && notification.getFailMessage().contains(invalidPidMessage);
  }

  /**
   * Handles exceptions thrown by the renew calls in sync. An ErrorNotRegistered status means the
   * agent is already unregistered, so listeners are told deregistration succeeded. Any other
   * status is reported as a communication failure.
   */
  private void handleSyncFailure(SmartAgentDelegate delegate, SmartAgentException exception) {
    LOGGER.error("Failed to sync with CSSM for IdCerts and Auth renewal", exception);
    if (exception.getStatusCode() == SmartAgentStatusCode.ErrorNotRegistered) {
      LOGGER.warn(
          "Sync should be called only when Smart License is registered,"
              + " but the Nesla state is unregistered.");
      notifyListeners(listener -> listener.onDeregistrationSuccess(delegate));
    } else {
      notifyListeners(
          l -> l.onSyncFail(delegate, SmartAgentSyncNotification.COMMUNICATION_FAILURE));
    }
  }

  private void notifySyncFailed(
      SmartAgentNotification.NotificationType notificationType,
      SmartAgentDelegate currentDelegate) {
    notifyListeners(
        listener ->
            listener.onSyncFail(
                currentDelegate,
                SmartAgentSyncNotification.fromValue(notificationType)));
  }

  /**
   * Runs on the remake thread, holding MAKE_OP but not the store's monitor. Steps: notify
   * preDisable, destroy the old delegate, clear and disable the old agent, and notify onDisable
   * with whether the disable succeeded. Then it publishes the new delegate and creates and enables
   * the agent. Any exception clears the store and destroys whatever delegate the reference holds
   * at that moment, which is the old one if the failure came before the new one was published.
   * Listeners then get onEnableFail with the exception's message.
   */
  private void createSmartAgent(
      SmartAgentConnection connection,
      Function<SmartAgentFactory, ISmartAgent> agentProvider,
      SmartAgentDelegate agentDelegate) {
    try {
      LOGGER.info("In create smart agent");

      if (agentStore.hasAgent()) {
        SmartAgentConnection prevConnection = agentStore.getConnection();
        SmartAgentDelegate prevDelegate = getCurrentSmartAgentDelegate();
        notifyListeners(listener -> listener.preDisable(prevConnection, prevDelegate));
        prevDelegate.destroy();
        // clear returns false when disabling the old agent threw; the store is emptied either way.
        boolean gracefulClear = agentStore.clear();
        notifyListeners(listener -> listener.onDisable(prevConnection, gracefulClear));
      }

      // Published before the agent is created, so any notification handled from here on finds the
      // new delegate.
      agentDelegateAtomicReference.set(agentDelegate);

      // The provider may return null; store then reports that as an enable failure instead of
      // throwing.
      ISmartAgent iSmartAgent = agentProvider.apply(smartAgentFactory);

      // store returns null on success and the failure message otherwise, and on failure leaves the
      // store empty. It never sets the ready flag; that waits for a notification.
      String failureReason = this.agentStore.store(connection, iSmartAgent);
      Optional.ofNullable(failureReason)
          .ifPresent(reason -> notifyListeners(listener -> listener.onEnableFail(connection, reason)));

    } catch (Exception e) {
      this.agentStore.clear();
      if (agentDelegateAtomicReference.get() != null) {
        SmartAgentDelegate delegate = agentDelegateAtomicReference.get();
        delegate.destroy();
      }
      LOGGER.error("Something went wrong while making the agent", e);
      notifyListeners(listener -> listener.onEnableFail(connection, e.getMessage()));
    }
  }

  /**
   * Iterates a copy of the set taken under this manager's monitor. Each call is wrapped, so a
   * Throwable from one listener is logged with its class name and the rest still run. The monitor
   * is held throughout, so addListener and removeListener wait until every listener has been
   * called.
   */
  private synchronized void notifyListeners(Consumer<SmartAgentLifecycleListener> consumer) {
    Set<PrioritizedListener> listeners = new TreeSet<>(this.prioritizedListeners);
    listeners.forEach(
        prioritizedListener -> {
          try {
            consumer.accept(prioritizedListener.getListener());
          } catch (Throwable e) {
            LOGGER.error(
                String.format(
                    "An agent lifecycle listener(%s) failed to fulfill its operation",
                    prioritizedListener.getListener().getClass().getSimpleName()),
                e);
          }
        });
  }

  private void requireSmartAgentManagerInitialized() throws SmartAgentManagerUninitializedException {
    if (!Objects.nonNull(smartAgentFactory)) {
      throw new SmartAgentManagerUninitializedException();
    }
  }

  @Override
  public void setUnhandledNotificationHandler(UnhandledNotificationHandler handler) {
    if (this.unhandledNotificationHandler == null) {
      this.unhandledNotificationHandler = handler;
    } else {
      throw new RuntimeException(
          "A handler is already registered for unhandled notifications");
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
   * Runs operations against the stored agent while holding the store's monitor. syncCall uses the
   * caller's thread; asyncCall starts one new thread per call.
   */
  private static class AgentOperations {
    private final AgentStore agentStore;

    public AgentOperations(AgentStore agentStore) {
      this.agentStore = agentStore;
    }

    <T> T syncCall(Function<ISmartAgent, T> operation) throws SmartAgentNotReadyException {
      synchronized (this.agentStore) {
        return operation.apply(this.agentStore.getAgent());
      }
    }

    /**
     * Returns at once. On the new thread, any NGFWApplicationException from getAgent or the
     * operation runs the callback instead, and any other runtime exception ends the thread
     * uncaught.
     */
    void asyncCall(NgfwConsumer<ISmartAgent> operation, SmartAgentNotReadyCallback callback) {
      new Thread(
              () -> {
                synchronized (this.agentStore) {
                  try {
                    operation.accept(this.agentStore.getAgent());
                  } catch (NGFWApplicationException e) {
                    callback.execute();
                  }
                }
              },
              "smart-agent-operations")
          .start();
    }
  }

  private interface AgentStore {
    boolean hasAgent();

    boolean clear();

    String store(SmartAgentConnection connection, ISmartAgent agent);

    SmartAgentConnection getConnection();

    ISmartAgent getAgent() throws SmartAgentNotReadyException;

    boolean isAgentReady();

    void setAgentReady(boolean agentReady);
  }

  /**
   * Every method synchronizes on the store itself, the same monitor that AgentOperations and
   * onNotify lock, so a thread already holding it can call these reentrantly.
   */
  private static class ThreadSafeAgentStore implements AgentStore {
    private SmartAgentConnection connection;
    private ISmartAgent agent;
    /**
     * Set only through setAgentReady; clear resets it to false, and store leaves it unchanged.
     */
    private boolean agentReady;

    @Override
    public synchronized boolean hasAgent() {
      return this.agent != null;
    }

    @Override
    public synchronized boolean clear() {
      try {
        // Only disables an agent that reports itself enabled. The finally block empties the store
        // even when disable throws, in which case clear returns false.
        if (this.hasAgent() && this.agent.isEnabled()) {
          this.agent.disable();
        }
      } catch (SmartAgentException e) {
        LOGGER.error("Failed to disable the Smart Agent", e);
        return false;
      } finally {
        this.agent = null;
        this.connection = null;
        this.agentReady = false;
      }
      return true;
    }

    @Override
    public synchronized String store(SmartAgentConnection connection, ISmartAgent agent) {
      // The caller must clear first; createSmartAgent clears whenever an agent is stored before
      // calling store.
      if (hasAgent()) {
        throw new IllegalStateException("clear should have been called before storing a new agent");
      }
      this.connection = connection;
      this.agent = agent;
      try {
        if (agent == null) {
          throw new SmartAgentException(
              "Agent could not be enabled because provided value is null");
        }
        agent.enable();
        return null;
      } catch (SmartAgentException e) {
        LOGGER.error("Failed to enable the Smart Agent", e);
        // Resetting both fields leaves the store empty, so a later store call is accepted.
        this.agent = null;
        this.connection = null;
        return e.getMessage();
      }
    }

    @Override
    public synchronized SmartAgentConnection getConnection() {
      return this.connection;
    }

    @Override
    public synchronized ISmartAgent getAgent() throws SmartAgentNotReadyException {
      // Ready requires both a stored agent and the ready flag.
      if (isAgentReady()) {
        return this.agent;
      }
      throw new SmartAgentNotReadyException();
    }

    @Override
    public synchronized boolean isAgentReady() {
      return hasAgent() && this.agentReady;
    }

    @Override
    public synchronized void setAgentReady(boolean agentReady) {
      this.agentReady = agentReady;
    }
  }

  /**
   * Orders by priority ascending, then by a process-wide increasing position, so equal priorities
   * run in the order they were added. Example: adding A with priority 10, then B with 5, then C
   * with 10 gives the order B, A, C.
   */
  private static class PrioritizedListener implements Comparable<PrioritizedListener> {
    private static final AtomicInteger POSITIONER = new AtomicInteger();
    private static Comparator<PrioritizedListener> comparator =
        Comparator.comparingInt(PrioritizedListener::getPriority)
            .thenComparingInt(PrioritizedListener::getPosition);
    private int priority;
    private int position;
    private SmartAgentLifecycleListener listener;

    PrioritizedListener(int priority, SmartAgentLifecycleListener listener) {
      this.priority = priority;
      this.listener = listener;
      this.position = POSITIONER.incrementAndGet();
    }

    public int getPriority() {
      return priority;
    }

    public int getPosition() {
      return position;
    }

    public SmartAgentLifecycleListener getListener() {
      return listener;
    }

    @Override
    public int compareTo(PrioritizedListener o) {
      return comparator.compare(this, o);
    }
  }
}
