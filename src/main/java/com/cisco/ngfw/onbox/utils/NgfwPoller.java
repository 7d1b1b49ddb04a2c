/*
 * Runs a supplier repeatedly until a result passes a stop test, or until a fixed number of tries
 * is used up. The result comes back as an Optional. The static factories build a poller, and the
 * fluent setters change its one shared configuration in place. execute() then reads that
 * configuration: an optional first delay, then a loop of call, test and pause. Runtime exceptions
 * end the poll unless their type was registered with ignoring(). An interrupt during any pause
 * ends the poll with an empty result and keeps the thread's interrupt flag set.
 */
package com.cisco.ngfw.onbox.utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls a supplier again and again, with a pause between the calls, until its result is the one
 * awaited or the tries are used up.
 *
 * @param <T> type of the supplier's result
 */
public final class NgfwPoller<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwPoller.class);

    private final Supplier<T> supplier;
    /**
     * By default every result, null included, passes, so a poller with no stopIf ends after its
     * first call.
     */
    private Predicate<T> stopCondition = result -> true;
    /**
     * By default there is one try and no pause, so execute() calls the supplier exactly once.
     */
    private Retries retries = new Retries(1, Duration.ZERO);
    private Duration initialDelay = Duration.ZERO;
    /**
     * Matched with isInstance, so registering a type also covers its subclasses.
     */
    private final List<Class<? extends Exception>> ignoredExceptions = new ArrayList<>();

    private NgfwPoller(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    /**
     * Polls the supplier; without {@link #stopIf(Predicate)} the first result ends the poll.
     */
    public static <T> NgfwPoller<T> poll(Supplier<T> supplier) {
        return new NgfwPoller<>(supplier);
    }

    /**
     * Polls the condition until it is true.
     */
    public static NgfwPoller<Boolean> pollUntil(Supplier<Boolean> condition) {
        // Boolean.TRUE::equals treats a null answer like false, so the poll goes on.
        return poll(condition).stopIf(Boolean.TRUE::equals);
    }

    /**
     * @return true if the condition became true within the retries
     */
    public static boolean pollUntil(Retries retries, Supplier<Boolean> condition) {
        // Condition results are Booleans, so isPresent() is true only when a TRUE answer ends the
        // poll.
        return pollUntil(condition).retryFor(retries).execute().isPresent();
    }

    /**
     * @return the first result that meets the stop condition within the retries, or empty
     */
    public static <T> Optional<T> pollUntilAndReturn(Retries retries, Supplier<T> supplier, Predicate<T> stopCondition) {
        return poll(supplier).stopIf(stopCondition).retryFor(retries).execute();
    }

    public NgfwPoller<T> stopIf(Predicate<T> condition) {
        this.stopCondition = condition;
        return this;
    }

    public NgfwPoller<T> retryFor(Retries retries) {
        this.retries = retries;
        return this;
    }

    public NgfwPoller<T> withInitialDelay(Duration delay) {
        this.initialDelay = delay;
        return this;
    }

    /**
     * An exception of this type counts as a failed try instead of ending the poll.
     */
    public NgfwPoller<T> ignoring(Class<? extends Exception> exceptionType) {
        ignoredExceptions.add(exceptionType);
        return this;
    }

    /**
     * @return the first result that meets the stop condition, or empty if none did within the
     * retries (or the thread was interrupted)
     */
    public Optional<T> execute() {
        // An interrupt during the first delay returns empty before the supplier is ever called.
        if (!sleep(initialDelay)) {
            return Optional.empty();
        }
        // A count of zero or less skips the loop entirely and returns empty without calling the
        // supplier.
        for (int attempt = 1; attempt <= retries.getCount(); attempt++) {
            try {
                T result = supplier.get();
                if (stopCondition.test(result)) {
                    // If the stop test accepts a null result, ofNullable turns it into empty, the
                    // same as running out of tries.
                    return Optional.ofNullable(result);
                }
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are caught; an unregistered type is rethrown at once, and
                // no further tries are made.
                if (ignoredExceptions.stream().noneMatch(type -> type.isInstance(e))) {
                    throw e;
                }
                LOGGER.debug("Poll attempt {} failed: {}", attempt, e.getMessage());
            }
            // The pause happens only when another try follows. For example, Retries(5, 2s) makes
            // at most 5 calls with 4 pauses, about 8s plus call time.
            if (attempt < retries.getCount() && !sleep(retries.getInterval())) {
                break;
            }
        }
        return Optional.empty();
    }

    private static boolean sleep(Duration duration) {
        // A zero or negative duration returns at once, so the zero defaults never touch
        // Thread.sleep.
        if (duration.isZero() || duration.isNegative()) {
            return true;
        }
        try {
            Thread.sleep(duration.toMillis());
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the caller can still see the
            // interrupt; the false result ends the poll.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
