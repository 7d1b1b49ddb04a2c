/*
 * Wraps a listener with a priority and a creation sequence number. Wrapped listeners sort by
 * ascending priority, and those with equal priority keep the order in which their wrappers were
 * built.
 */
package com.cisco.ngfw.onbox.backend.util;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A wrapper around a listener that stores its prioritization information.
 *
 * @param <T> the type of the listener
 */
public class PrioritizedListener<T> implements Comparable<PrioritizedListener<T>> {
    /**
     * Shared by every wrapper whatever its type parameter; the first wrapper gets position 1, the
     * next 2, and so on.
     */
    private static final AtomicInteger POSITIONER = new AtomicInteger();

    /**
     * Priority decides first and position only breaks ties: wrappers (priority 5, pos 1), (1, pos
     * 2) and (5, pos 3) sort as pos 2, 1, 3.
     */
    private static final Comparator<PrioritizedListener<?>> COMPARATOR =
            Comparator.<PrioritizedListener<?>>comparingInt(PrioritizedListener::getPriority)
            .thenComparingInt(PrioritizedListener::getPosition);

    private final int priority;
    private final int position;
    private final T   listener;

    public PrioritizedListener(int priority, T listener) {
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

    public T getListener() {
        return listener;
    }

    @Override
    public int compareTo(PrioritizedListener<T> other) {
        return COMPARATOR.compare(this, other);
    }
} /* PrioritizedListener */
