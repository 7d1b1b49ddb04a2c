/*
 * Wraps another NgfwAuthenticationManager and refuses logins for a username, for a set time, after
 * repeated bad-credential failures. authenticate finds or creates a per-username tracker in a
 * concurrent map. If that tracker is locked, the call pauses two seconds and throws
 * LockedException; otherwise it delegates to the wrapped manager. A successful result clears the
 * tracker, a BadCredentialsException counts one failure, and NoSuchUserFoundException drops the
 * tracker. The limit and the lock time default to 3 attempts and five minutes, and the chained
 * with... setters change them for every tracker, because the inner class reads the outer fields on
 * each check.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NoSuchUserFoundException;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;

/**
 * Simple decorator that tracks the number of failed attempts for usernames
 * and locks out the corresponding account when a threshold is crossed for a configured amount of time.
 */
public class SimpleLoginProtectionDecorator implements NgfwAuthenticationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleLoginProtectionDecorator.class);

    private static final int DEFAULT_MAX_ALLOWED_FAILED_ATTEMPTS = 3;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long DEFAULT_ACCOUNT_LOCK_DURATION = 5 * 60 * 1000;

    private NgfwAuthenticationManager authenticationManager;
    /**
     * Holds one tracker per username string, created on the first attempt. An entry is removed
     * only when the wrapped manager reports an unknown user.
     */
    private Map<String, AccountStatusTracker> loginTracker;
    private int maxAllowedFailureAttempts;
    private long accountLockDurationInMillis;

    public SimpleLoginProtectionDecorator(NgfwAuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
        this.loginTracker = new ConcurrentHashMap<>();
        this.maxAllowedFailureAttempts = DEFAULT_MAX_ALLOWED_FAILED_ATTEMPTS;
        this.accountLockDurationInMillis = DEFAULT_ACCOUNT_LOCK_DURATION;
    }

    /**
     * Fluent setter. The new limit also applies to trackers already in the map, because they read
     * this field on each failure.
     */
    public SimpleLoginProtectionDecorator withMaxAllowedFailureAttempts(int maxAllowedFailureAttempts) {
        this.maxAllowedFailureAttempts = maxAllowedFailureAttempts;

        return this;
    }

    /**
     * Returns this unchanged, so configuration can read as
     * withMaxAllowedFailureAttempts(5).and().withAccountLockDurationInMillis(60000).
     */
    public SimpleLoginProtectionDecorator and() {
        return this;
    }

    public SimpleLoginProtectionDecorator withAccountLockDurationInMillis(long accountLockDurationInMillis) {
        this.accountLockDurationInMillis = accountLockDurationInMillis;

        return this;
    }

    @Override
    public AuthenticationContext authenticate(AuthenticationContext authenticationContext) throws BadCredentialsException {
        // computeIfAbsent creates the tracker at most once per username, even under concurrent
        // calls. The get that follows fetches that shared instance.
        loginTracker.computeIfAbsent(authenticationContext.getUsername(), u -> new AccountStatusTracker());
        AccountStatusTracker userAccountStatus = loginTracker.get(authenticationContext.getUsername());

        // The lock check runs before delegation, so while the account is locked even a correct
        // password is rejected and the failure count is left alone.
        if (userAccountStatus.isAccountLocked()) {
            // Sleep for a couple of seconds to slow down attempts against a locked account
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                LOGGER.error("Thread interrupted while waiting for locked account timer to expire", e);

                // Restores the interrupt flag so callers up the stack can still see the
                // interruption. The LockedException below is thrown either way.
                Thread.currentThread().interrupt();
            }

            throw new LockedException(new MessageData("AAA.tooManyFailedAttempts").getMessage());
        }

        try {
            AuthenticationContext updatedContext = authenticationManager.authenticate(authenticationContext);

            // Only a SUCCESSFUL status resets the tracker. A returned context with any other
            // status leaves the count and the lock as they were.
            if (updatedContext.getAuthenticationStatus() == AuthenticationStatus.SUCCESSFUL) {
                userAccountStatus.resetAccount();
            }

            return updatedContext;
        } catch (NoSuchUserFoundException e) {
            // If the user does not exist, there is no point keeping track of them
            loginTracker.remove(authenticationContext.getUsername());

            throw e;
        } catch (BadCredentialsException e) {
            // Counts the failure, then rethrows the same exception so the caller sees the wrapped
            // manager's original error.
            userAccountStatus.incrementNumFailedAttempts();

            throw e;
        }
    }

    /**
     * Provider configuration passes straight through to the wrapped manager; the decorator keeps
     * none of its own.
     */
    @Override
    public void setProviders(List<NgfwAuthenticationProvider> providers) {
        authenticationManager.setProviders(providers);
    }

    /**
     * Non-static inner class, so it can read the outer maxAllowedFailureAttempts and
     * accountLockDurationInMillis fields. The atomics let concurrent logins for the same name
     * update the counter and the timestamp without locking.
     */
    private class AccountStatusTracker {
        private AtomicInteger numFailedAttempts;
        private AtomicLong accountLockedTimestamp;

        AccountStatusTracker() {
            numFailedAttempts = new AtomicInteger();
            accountLockedTimestamp = new AtomicLong();
        }

        /**
         * With the default limit of 3, the third failure stamps the lock time. The count is not
         * cleared when the lock expires, so each later failure re-stamps the lock at once, until a
         * success calls resetAccount.
         */
        void incrementNumFailedAttempts() {
            int currentFailedAttempts = numFailedAttempts.incrementAndGet();

            if (currentFailedAttempts >= maxAllowedFailureAttempts) {
                accountLockedTimestamp.set(System.currentTimeMillis());
            }
        }

        boolean isAccountLocked() {
            // A zero timestamp means never locked, because the elapsed time is then the whole
            // current epoch millis, far above any realistic duration. Example: an account locked
            // at t=1000 with a 300000 ms duration stays locked up to and including t=301000.
            return (System.currentTimeMillis() - accountLockedTimestamp.get()) <= accountLockDurationInMillis;
        }

        /**
         * Zeroing the timestamp, and not just the count, is what makes isAccountLocked false again
         * straight away.
         */
        void resetAccount() {
            numFailedAttempts.set(0);
            accountLockedTimestamp.set(0);
        }
    }
}
