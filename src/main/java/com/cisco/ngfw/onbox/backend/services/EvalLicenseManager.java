package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.EvaluationAlreadyStartedException;
import com.cisco.ngfw.onbox.exceptions.EvaluationNotStartedException;

import javax.validation.constraints.NotNull;

/**
 * Manage the lifecycle of eval mode.
 */
public interface EvalLicenseManager {

    /**
     * Requires that evaluation is not started, then starts it.
     */
    void startEvalMode(ServiceParam serviceParam) throws EvaluationAlreadyStartedException;

    /**
     * Requires that evaluation is started, then stops it.
     */
    void stopEvalMode(ServiceParam serviceParam) throws EvaluationNotStartedException;

    /**
     * Recompute if eval is expired, if not it will continue and notify listeners
     * with remaining days in Eval Mode
     */
    void recomputeEvalMode(ServiceParam serviceParam) throws EvaluationNotStartedException;

    /**
     * Register a listener to listen for eval manager's lifecycle events.
     */
    void addListener(int priority, @NotNull EvalLicenseManagerLifecycleListener listener);

    /**
     * Remove a listener from eval manager's lifecycle event notification list.
     */
    boolean removeListener(@NotNull EvalLicenseManagerLifecycleListener listener);
}
