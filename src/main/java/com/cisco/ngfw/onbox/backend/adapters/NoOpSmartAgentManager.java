/*
 * Stands in as a SmartAgentManager during the bootstrap, when no agent can exist. Listener calls
 * are ignored with a debug log, and removeListener reports true. invoke throws
 * SmartAgentNotReadyException, the same result a real manager gives before its agent is ready.
 * Every other operation, including notification delivery and handler access, throws
 * UnsupportedOperationException.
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

public class NoOpSmartAgentManager implements SmartAgentManager {
  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

  @Override
  public void init(SmartAgentFactory factory) throws SmartAgentFactoryAlreadyEnabledException {
    // Fails for any factory, so no factory can ever be attached to this manager.
    throw new UnsupportedOperationException(
        "SmartAgentManager#init is not allowed during the bootstrap");
  }

  @Override
  public synchronized void addListener(
      int priority, @NotNull SmartAgentLifecycleListener listener) {
    // Nothing is stored, so a listener added here never receives an event from this instance.
    LOGGER.debug("Ignore call of SmartAgentManager#addListener");
  }

  @Override
  public synchronized boolean removeListener(@NotNull SmartAgentLifecycleListener listener) {
    LOGGER.debug("Ignore call of SmartAgentManager#removeListener");
    // Reports success even though no listener was held or removed.
    return true;
  }

  @Override
  public <T> T invoke(Function<ISmartAgent, T> agentFunction) throws SmartAgentNotReadyException {
    LOGGER.debug("SmartAgentManager#invoke is not allowed during the bootstrap");
    // Callers that already handle the not-ready case treat this exactly like a manager whose agent
    // is not ready yet.
    throw new SmartAgentNotReadyException();
  }

  @Override
  public void register(
      SmartAgentOperation<ISmartAgent> registrar, SmartAgentNotReadyCallback callback) {
    throw new UnsupportedOperationException(
        "SmartAgentManager#register is not allowed during the bootstrap");
  }

  @Override
  public void deregister(
      SmartAgentOperation<ISmartAgent> deregistrar, SmartAgentNotReadyCallback callback) {
    throw new UnsupportedOperationException(
        "SmartAgentManager#deregister is not allowed during the bootstrap");
  }

  @Override
  public void sync(SmartAgentNotReadyCallback callback) {
    throw new UnsupportedOperationException(
        "SmartAgentManager#sync is not allowed during the bootstrap");
  }

  @Override
  public SmartAgentDelegate getCurrentSmartAgentDelegate() {
    throw new UnsupportedOperationException(
        "SmartAgentManager#getCurrentSmartAgentDelegate is not allowed during the" + " bootstrap");
  }

  @Override
  public String show(TechSupportInfo.ShowCommandType command) {
    throw new UnsupportedOperationException(
        "SmartAgentManager#show is not allowed during the bootstrap");
  }

  @Override
  public void remake(
      SmartAgentConnection connection,
      Function<SmartAgentFactory, ISmartAgent> agentProvider,
      SmartAgentDelegate agentDelegate) {
    throw new UnsupportedOperationException(
        "SmartAgentManager#remake is not allowed during the bootstrap");
  }

  @Override
  public void onNotify(GlobalNotification notification) {
    // A notification delivered here throws back into whatever code delivered it.
    throw new UnsupportedOperationException(
        "SmartAgentManager#onNotify is not allowed during the bootstrap");
  }

  @Override
  public void clearUnhandledNotificationHandler() {
    // Clearing is rejected rather than ignored, like setting and reading the handler below.
    throw new UnsupportedOperationException(
        "SmartAgentManager#clearUnhandledNotificationHandler is not allowed during the "
            + "bootstrap");
  }

  @Override
  public UnhandledNotificationHandler getUnhandledNotificationHandler() {
    throw new UnsupportedOperationException(
        "SmartAgentManager#getUnhandledNotificationHandler is not allowed during the bootstrap");
  }

  @Override
  public void setUnhandledNotificationHandler(UnhandledNotificationHandler handler) {
    throw new UnsupportedOperationException(
        "SmartAgentManager#setUnhandledNotificationHandler is not allowed during the bootstrap");
  }
}
