/*
 * Forwards entitlement requests and releases to the current smart agent delegate and then tells
 * the registered listeners. The agent is called only when the connection is of type REGISTER. A
 * request also needs a stored SmartAgentStatus that has a virtual account. Otherwise the agent
 * call is skipped with an info log, and listeners are still notified. If the agent call throws,
 * the exception propagates and no listener hears about it.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.EntitlementInfo;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.util.PrioritizedListener;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultEntitlementStateManager implements EntitlementStateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final ManagementEntityRepository managementEntityRepository;
    private final SmartAgentManager smartAgentManager;

    /**
     * Kept in the TreeSet ordering of PrioritizedListener, so the wrapper must be Comparable. A
     * wrapper that compares equal to one already present is not added.
     */
    private final Set<PrioritizedListener<EntitlementStateListener>> prioritizedListeners = new TreeSet<>();

    @Autowired
    public DefaultEntitlementStateManager(ManagementEntityRepository managementEntityRepository,
                                          SmartAgentManager smartAgentManager) {
        this.managementEntityRepository = managementEntityRepository;
        this.smartAgentManager = smartAgentManager;
    }

    @Override
    public void requestEntitlement(EntitlementStateManager.EntitlementType requestType,
                                   EntitlementInfo entitlementInfo, SmartAgentConnection connection) {

        // A null connection counts as unregistered, and the null test must come first so the
        // connection is never dereferenced when null.
        if (connection == null || connection.getConnectionType() != ConnectionType.REGISTER) {
            LOGGER.info("Device is not registered. So skipping request entitlement.");
        } else {
            SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
            if (Objects.isNull(status) || Objects.isNull(status.getVirtualAccount())) {
                LOGGER.info("Smart agent status is null. So skipping request entitlement.");
            } else {
                // Asks the agent for exactly one unit of the entitlement. A failure here surfaces
                // as an unchecked exception and skips the notification below.
                ensureSmartAgentDelegateExists(smartAgentDelegate -> smartAgentDelegate.requestEntitlement(entitlementInfo, 1));
            }
        }
        notifyListeners(listener -> listener.onRequestSuccess(requestType, entitlementInfo));
    }

    @Override
    public void releaseEntitlement(EntitlementStateManager.EntitlementType requestType,
                                   EntitlementInfo entitlementInfo, SmartAgentConnection connection) {
        // Release needs only a REGISTER connection and, unlike requestEntitlement, does not
        // consult SmartAgentStatus.
        if (connection != null && connection.getConnectionType() == ConnectionType.REGISTER) {
            ensureSmartAgentDelegateExists(smartAgentDelegate -> smartAgentDelegate.releaseEntitlement(entitlementInfo, 1));
        }
        notifyListeners(listener -> listener.onReleaseSuccess(requestType, entitlementInfo));
    }

    @Override
    public void addListener(int priority, @NotNull EntitlementStateListener listener) {
        Objects.requireNonNull(listener, "'null' listener can't be added");
        prioritizedListeners.add(new PrioritizedListener<>(priority, listener));

    }

    @Override
    public boolean removeListener(@NotNull EntitlementStateListener listener) {
        // Matches by identity, not equals, and removes every wrapper holding this instance. For
        // example, one listener added at priorities 1 and 5 loses both entries. Returns true if at
        // least one entry was removed.
        return prioritizedListeners.removeIf(p -> p.getListener() == listener);
    }

    /**
     * Fetches the current delegate and hands it to the consumer. An NGFWApplicationException from
     * either step is logged, and its inner application exception is rethrown; the signature
     * requires that exception to be unchecked.
     */
    private void ensureSmartAgentDelegateExists(NgfwConsumer<SmartAgentDelegate> consumer)
    {
        try
        {
            SmartAgentDelegate smartAgentDelegate = smartAgentManager.getCurrentSmartAgentDelegate();
            consumer.accept(smartAgentDelegate);
        }
        catch (NGFWApplicationException exception)
        {
            LOGGER.warn("SmartAgentDelegate is not initialized.", exception);
            throw exception.getApplicationException();
        }
    }

    /**
     * Listeners run one after another in set order under this object's lock. A throwable from one
     * is logged by listener class name and swallowed, so the rest still run.
     */
    private synchronized void notifyListeners(Consumer<EntitlementStateListener> consumer)
    {
        prioritizedListeners.forEach(prioritizedListener -> {
            try
            {
                consumer.accept(prioritizedListener.getListener());
            }
            catch (Throwable e)
            {
                LOGGER.warn(String.format("An entitlement state lifecycle listener(%s) failed to fulfill its operation",
                        prioritizedListener.getListener().getClass().getSimpleName()));
            }
        });
    }

}
