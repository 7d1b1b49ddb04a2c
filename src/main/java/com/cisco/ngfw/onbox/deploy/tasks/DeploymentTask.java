package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.messaging.DeploymentMessageEvent;
import com.cisco.ngfw.onbox.deploy.messaging.DeploymentStatusUpdater;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the abstract base class for any tasks that operate with a Deployment Runner
 */
public abstract class DeploymentTask<T extends DeploymentContext> implements Callable<DeploymentStatus> {
  /**
   * Lock retry counts applied to every lock acquired on the running thread while a task runs.
   */
  private static final int READ_LOCK_TRIES = 6;
  private static final int WRITE_LOCK_TRIES = 6;

  protected Logger logger = LoggerFactory.getLogger(this.getClass());

  protected T context = null;

  private Long startTime = null;
  private Long stopTime = null;
  
  @Autowired DeploymentStatusUpdater deploymentStatusUpdater;
  @Autowired LockManager lockManager;

  /**
   * Initialization should be done in pre-execute and all of the logic should be done in execute.
   * Clean up should be done in post execute.
   */
  @Override
  public DeploymentStatus call() throws DeploymentException {
    // Steps run in order; only a DeploymentException triggers postFailure, so any other runtime
    // exception skips it and the thread lock options are not reset.
    try {
      preExecute();
      execute();
      postExecute();
      // The returned status is read from the context, so setContext must have been called
      // beforehand.
      return getContext().getDeploymentStatus();
    } catch (DeploymentException ex) {
      logger.error("Deployment Task ({}) failed: {} ", getTaskName(), ex.getMessage());
      postFailure(ex);
      throw ex;
    }
  }

  /**
   * Override this method to perform any functionality that needs to be executed before starting the
   * task. If you do override this method, make sure to include a super.preExecute(); call in case
   * the base functionality is skipped.
   */
  protected void preExecute() {
    logger.info("Starting {}", getTaskName());

    if (lockManager != null) {
      LockManager.AcquireLockOptions lockOptions = new LockManager.AcquireLockOptions();
      lockOptions.setReadLockTries(READ_LOCK_TRIES);
      lockOptions.setWriteLockTries(WRITE_LOCK_TRIES);
      // Options are stored per thread, so the task must run pre and post steps on one thread;
      // postExecute or postFailure clear them.
      lockManager.setThreadLockOptions(lockOptions);
    }    
    
    // startTime is set here, so an override that skips super.preExecute() leaves it null and the
    // duration subtraction in postExecute or postFailure throws.
    startTime = System.currentTimeMillis();
    postDeploymentEvent("Task begin", true, DeploymentStatusMessage.DeploymentTaskState.STARTED, startTime);
  }

  /**
   * Doing the real business of this task.
   */
  protected abstract void execute();

  /**
   * This is base class implementation where NO failure has occurred.
   */
  protected void postExecute() {
    try {
    	stopTime = System.currentTimeMillis();
        // Duration is wall-clock milliseconds, e.g. start 1000 and stop 1450 logs 450 ms.
        logger.info("\nCompleted {} in {} ms\n", getTaskName(), (stopTime - startTime));
        postDeploymentEvent("Task complete in " + (stopTime - startTime) + "ms", true,
            DeploymentStatusMessage.DeploymentTaskState.FINISHED, stopTime);
    } finally {
    	// Cleared in finally so a failing event post still releases the per-thread lock options.
    	if (lockManager != null) {
    		lockManager.setThreadLockOptions(null);
    	}
    }
  }

  /**
   * This is base class implementation where failure has occurred. The error messaging should have
   * already handled by the subclasses.
   */
  protected void postFailure(Throwable ex) {
    try {
    	stopTime = System.currentTimeMillis();
        logger.info("Failed {} in {} ms", getTaskName(), (stopTime - startTime));
        postDeploymentEvent("Task failed in " + (stopTime - startTime) + "ms - " + ex.getMessage(), true,
            DeploymentStatusMessage.DeploymentTaskState.FAILED, stopTime);
    } finally {
    	// Same reset as postExecute, so the options never outlive the task on a pooled thread.
    	if (lockManager != null) {
    		lockManager.setThreadLockOptions(null);
    	}
    }
  }

  /**
   * Sends the event to the updater directly on this thread, not through the bus, so exceptions
   * from persisting reach the task; hideFromUi true marks internal progress messages.
   */
  protected void postDeploymentEvent(String messageTemplate, boolean hideFromUi, DeploymentStatusMessage.DeploymentTaskState taskState, Long timestamp, String... expressionVariables) {
    DeploymentMessageEvent newEvent =
        new DeploymentMessageEvent(context.getDeploymentStatus().getNodeId(), messageTemplate,
            getTaskName(),timestamp, expressionVariables);
    if (hideFromUi) {
      newEvent.getProperties().put("hideFromUi", true);
    }
    newEvent.setTaskState(taskState);
    deploymentStatusUpdater.handleDeploymentStatusEvent(newEvent);
  }

  /*
   * Getters & Setters
   */

  public T getContext() {
    return context;
  }

  public void setContext(T context) {
    this.context = context;
  }

  public String getTaskName() {
    return  this.getClass().getSimpleName();
  }
}
