/*
 * Broadcasts entitlement request and release successes to registered listeners in priority order.
 * Listeners are kept in a sorted set of wrappers ordered by ascending priority number and then by
 * registration sequence. A lower number runs first, and equal numbers run in the order they were
 * added. Each notification walks the set while holding this object's lock. A listener that throws
 * is logged and skipped without stopping the others.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.smartlicensing.License;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultEntitlementStateManager implements EntitlementStateManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Sorted by PrioritizedListener's ordering; because every wrapper gets a distinct position,
     * adding the same listener twice keeps both entries and it is notified twice.
     */
    private final Set<PrioritizedListener> prioritizedListeners = new TreeSet<>();

    @Override
    public void requestSuccessState(License license) {
        notifyListeners(listener -> listener.onRequestSuccess(license));
    }

    @Override
    public void releaseSuccessState(final License license) {
        notifyListeners(listener -> listener.onReleaseSuccess(license));
    }

    @Override
    public void addListener(int priority, @NotNull final EntitlementStateListener listener) {
        Objects.requireNonNull(listener, "'null' listener can't be added");
        prioritizedListeners.add(new PrioritizedListener(priority, listener));
    }


    @Override
    public boolean removeListener(@NotNull final EntitlementStateListener listener) {
        // Matches by identity rather than equals and removes every entry wrapping that listener;
        // returns false when none was registered.
        return prioritizedListeners.removeIf(p -> p.getListener() == listener);
    }

    private synchronized void notifyListeners(final Consumer<EntitlementStateListener> consumer) {
        prioritizedListeners.forEach(prioritizedListener -> {
            try {
                consumer.accept(prioritizedListener.getListener());
            } catch (Throwable e) {
                LOGGER.warn(
                        String.format(
                                "An eval license manager lifecycle listener(%s) failed to fulfill its operation",
                                prioritizedListener.getListener().getClass().getSimpleName()));
            }
        });
    }

    private static class PrioritizedListener implements Comparable<PrioritizedListener> {
        /**
         * Shared by all wrappers of this class; e.g. adding (5, A), (0, B), (5, C) gives positions
         * 1, 2, 3 and notification order B, A, C.
         */
        private static final AtomicInteger POSITIONER = new AtomicInteger();
        private static final Comparator<PrioritizedListener> COMPARATOR = Comparator.comparingInt(
                PrioritizedListener::getPriority).thenComparingInt(PrioritizedListener::getPosition);

        private int priority;
        private int position;

        private EntitlementStateListener listener;

        PrioritizedListener(int priority, EntitlementStateListener listener) {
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

        public EntitlementStateListener getListener() {
            return listener;
        }

        @Override
        public int compareTo(final PrioritizedListener o) {
            return COMPARATOR.compare(this, o);
        }
    }
}
