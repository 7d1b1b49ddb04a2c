/*
 * Runs queued deployments one at a time on a single background thread. queueDeploymentWork adds
 * DeploymentWork to a FIFO queue, and start() must be called to create the thread. The run loop
 * takes each item and runs it through the DeploymentController chosen by its type. It then maps
 * the final state to a completion event, posts it on the event bus and notifies
 * DeploymentStatusListeners. A failure escaping the controller handling triggers forcefulCleanUp,
 * which marks the status failed in a transaction under a write lock; stop() clears the run flag,
 * interrupts the thread and waits up to five seconds.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.BaseDeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentStatusListener;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.deploy.controllers.DeploymentController;
import com.cisco.ngfw.onbox.deploy.factories.DeploymentControllerFactory;
import com.cisco.ngfw.onbox.deploy.listeners.DeploymentRunnerEventListener;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBusConstants;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.ChangeEvent;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Queue that runs deployment tasks.
 *
 * Functionally, the deployment queue allows for queuing up
 * deployments in a first-come first-served manner and essentially hands
 * deployments off to a single deployment thread to run which
 * processes deployments one deployment at a time.
 *
 */
public class DeploymentRunner implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(DeploymentRunner.class);

    public static final String LOG_MSG_FOR_END_OF_DEPLOYMENT = "Sending notification of end of deployment:";

    @Autowired
    protected NGFWEventBus eventBus;

    @Autowired
    private DeploymentControllerFactory deploymentControllerFactory;

    @Autowired
    private PlatformTransactionManager txManager;

    @Autowired
    private LockManager lockManager;

    @Autowired
    private BaseDeploymentRepository deploymentRepository;

    /**
     * Starts empty so forEach in forcefulCleanUp works when no listener beans exist and the
     * optional setter is never called.
     */
    private List<DeploymentRunnerEventListener> runnerEventListeners = Collections.emptyList();

    @Autowired(required = false)
    public void setRunnerEventListeners(List<DeploymentRunnerEventListener> runnerEventListeners) {
        this.runnerEventListeners = runnerEventListeners;
    }

    /**
     * Same empty default for the status listeners used by notifyListeners.
     */
    private List<DeploymentStatusListener> actionListeners = Collections.emptyList();

    @Autowired(required = false)
    public void setActionListeners(List<DeploymentStatusListener> actionListeners) {
        this.actionListeners = actionListeners;
    }

    /**
     * A LinkedBlockingQueue with no capacity bound, so put in queueDeploymentWork does not wait
     * for space while take in run blocks until work arrives.
     */
    private BlockingQueue<DeploymentWork> deploymentQueue = new LinkedBlockingQueue<>();

    protected Thread runnerThread = null;
    /**
     * Flag read by the run loop; start() replaces it with a fresh instance each time it creates a
     * thread.
     */
    protected AtomicBoolean runThread = new AtomicBoolean(false);

    public synchronized void start() {
        logger.debug("start.");
        // A second start() while a thread exists does nothing; after stop() sets runnerThread to
        // null, a new thread and flag are created.
        if (null == runnerThread) {
            runThread = new AtomicBoolean(true);
            runnerThread =  new Thread(this);
            runnerThread.setName("DeploymentRunner");
            runnerThread.start();
            logger.info("Started DeploymentRunner thread");
        }
    }

    public synchronized void stop() {
        if (null != runnerThread) {
            logger.info("Stopping DeploymentRunner thread");

            // The flag is cleared before the interrupt, so the loop, woken from take() or a
            // deployment, sees it off and exits instead of waiting again.
            runThread.set(false);
            runnerThread.interrupt();

            try {
                // Waits at most 5000 ms; the reference is dropped whether or not the thread ended
                // within that time.
                runnerThread.join(5000);

            } catch(InterruptedException e) {
                logger.info("Thread join interrupted. Exiting anyways.");
            }
            runnerThread = null;
        }
    }

    /**
     * Deploys all DeploymentWork items posted to the deployment queue in the background
     * by fetching new work from the queue as and when it arrives.
     */
    @Override
    public void run() {
        // The loop keeps the flag instance current when it started, so a later start() that
        // replaces runThread gives the new thread its own flag and leaves this loop bound to the
        // one stop() cleared.
        AtomicBoolean running = runThread;

        while (running.get()) {
            NGFWEventBusConstants.DeploymentCompletionEvents completionEvent = null;
            DeploymentWork work = null;
            try {
                logger.info("Waiting for deployment request...");
                // Blocks until work arrives; an interrupt here lands in the InterruptedException
                // catch with work still null.
                work = deploymentQueue.take();
                logger.info("Obtained deployment work from the queue: " + work.getDeploymentStatusUuid());

                // executeDeploymentTask catches controller failures itself, so an exception
                // reaching the generic catch comes from outside its try, such as a missing
                // deployment type or the factory call.
                completionEvent = convertDeploymentStateToEvent(executeDeploymentTask(work));
                // An interrupted deployment restores the flag; while still running it is cleared,
                // so the next take() waits for work instead of failing at once.
                if (running.get()) {
                    Thread.interrupted();
                }

            } catch (InterruptedException ie) {
                logger.info("Thread interrupted.");
                // Restores the interrupt flag only when stopping. The loop then re-checks its flag,
                // which stop() has already cleared.
                if (!running.get()) {
                    Thread.currentThread().interrupt();
                }

            } catch (Exception e) {
                // Work is null only when take() itself failed, leaving nothing to clean up.
                if (null != work) {
                    logger.error("Exception occurred while executing deployment request : "
                            + work.getDeploymentStatusUuid() + "\n" + e.getMessage(), e);

                    logger.warn("Performing forceful cleanup of the deployment request");
                    forcefulCleanUp(work);
                }

            } finally {
                // An event is posted only while running; a missing one, as after forcefulCleanUp
                // or an interrupt in take(), is posted as DEPLOYMENT_FAIL.
                if (running.get()) {
                    logger.info("Posting onto eventbus to indicate the current status of the deployment");
                    if (null == completionEvent) {
                        completionEvent = NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL;
                    }

                    logger.info("Posting event: " + completionEvent + " onto event bus");
                    try {
                        postOntoEventBus(completionEvent);
                    } catch (Exception ex) {
                        logger.error("Unable to post event: " + completionEvent + " onto event bus", ex);
                    }
                }
                // Listeners are notified whenever an event exists, including a defaulted
                // DEPLOYMENT_FAIL. A deployment that finishes after stop() therefore still
                // notifies listeners but posts nothing.
                Optional.ofNullable(completionEvent).ifPresent(this::notifyListeners);
            }
        }
    }

    private void notifyListeners(NGFWEventBusConstants.DeploymentCompletionEvents completionEvent) {
        // Each listener is called in its own try, so one that throws, even an Error, does not keep
        // the rest from being notified.
        actionListeners.forEach(listener -> {
            logger.info("Notifying " + listener.getClass().getSimpleName() + " about the event " + completionEvent.name());
            try {
                switch (completionEvent) {
                case DEPLOYMENT_FAIL:
                    listener.onDeploymentAbort();
                    break;

                case DEPLOYMENT_TIMEOUT:
                    listener.onDeploymentTimeout();
                    break;

                case DEPLOYMENT_COMPLETE:
                    listener.onDeploymentComplete();
                    break;

                // Any other completion event notifies no listener.
                default:break;
                }
            } catch (Throwable e) {
                logger.error("Listener failed to fulfill the notification", e);
            }
        });
    }

    private NGFWEventBusConstants.DeploymentCompletionEvents convertDeploymentStateToEvent(DeploymentStatus.DeploymentState deploymentState) {
        // A null state counts as DEPLOY_FAILED and any unlisted state maps to DEPLOYMENT_FAIL, so
        // the result is never null.
        switch (Optional.ofNullable(deploymentState).orElse(DeploymentStatus.DeploymentState.DEPLOY_FAILED)){
        case DEPLOY_FAILED:
            return NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL;

        case DEPLOY_TIMEOUT:
            return NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_TIMEOUT;

        case DEPLOYED:
            return NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_COMPLETE;

        default: return NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL;
        }
    }

    private DeploymentStatus.DeploymentState executeDeploymentTask(DeploymentWork work) {
        // The deployment type is dereferenced before the try, so a missing type throws straight to
        // run's generic catch and forcefulCleanUp.
        String workType = "Deployment["+ work.getDeploymentType().getValue() +"] - ";
        logger.info("Received " + workType + " deployment request: " + work.getDeploymentStatusUuid());

        DeploymentStatus.DeploymentState deploymentStateToReturn = null;
        // The factory call is also outside the try; its exceptions likewise reach run rather than
        // the cleanup calls here.
        DeploymentController controller = deploymentControllerFactory.getController(work.getDeploymentType());
        try {
            // A resumed deployment skips init, execute and cleanup, and a null state from resume
            // counts as DEPLOY_FAILED. Exceptions from resume still reach the catches below and
            // call cleanup(false, e).
            if (work.isResumeDeployment()) {
                DeploymentStatus.DeploymentState returnedResumeDeploymentState = controller.resume(work);
                deploymentStateToReturn = (null == returnedResumeDeploymentState)?DeploymentStatus.DeploymentState.DEPLOY_FAILED:returnedResumeDeploymentState;
                return deploymentStateToReturn;
            }

            controller.init(work);
            controller.execute();
            // The state is set before cleanup(true, null); if that cleanup throws, a catch resets
            // it to DEPLOY_FAILED and calls cleanup again with false.
            deploymentStateToReturn = DeploymentStatus.DeploymentState.DEPLOYED;
            controller.cleanup(true, null);

        } catch (DeploymentException e) {
            logger.error("DeploymentException occurred while executing deployment request : {} \n {} ", work.getDeploymentStatusUuid(), e.toString());
            logger.error(ExceptionUtils.getStackTrace(e));
            deploymentStateToReturn = DeploymentStatus.DeploymentState.DEPLOY_FAILED;
            // If cleanup itself throws here, the exception leaves this method and run falls back
            // to forcefulCleanUp.
            controller.cleanup(false, e);

        } catch (Exception e) {
            logger.error("Exception occurred while executing deployment request : {} \n {} ", work.getDeploymentStatusUuid(), e.toString());
            logger.error(ExceptionUtils.getStackTrace(e));
            deploymentStateToReturn = DeploymentStatus.DeploymentState.DEPLOY_FAILED;
            controller.cleanup(false, e);
            // Restores the interrupt flag for run, which clears it again unless the runner is
            // stopping.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return deploymentStateToReturn;
    }

    public void queueDeploymentWork(DeploymentWork work) {
        try {
            // On interrupt the item is not queued and only an error is logged.
            deploymentQueue.put(work);
            logger.info("Deployment request queued. Transaction ID {}. Type: {}", work.getDeploymentId(),
                    work.getDeploymentType());
        } catch (InterruptedException e) {
            logger.error("InterruptedException occurred");
        }
    }

    private void forcefulCleanUp(DeploymentWork work) {
        // Passes 15000L as the wait for the write lock; a null result means none was obtained.
        Object lock = lockManager.acquireWriteLock(15000L);
        if (null == lock) {
            // Cleanup continues without the lock in that case, and the finally block then releases
            // nothing.
            logger.error("forcefulCleanUp .... Unable to obtain a lock to perform forceful cleanup of deployment. The system may lock.");
        }

        logger.info("Acquired forcefulCleanUp write lock");

        TransactionStatus txStatus = null;
        try {
            // All repository changes below share one transaction, so any exception rolls back the
            // added message, the abort marking and the failed state together.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            DeploymentStatus deploymentStatus = deploymentRepository.getDeploymentStatusByUuid(work.getDeploymentStatusUuid());
            deploymentStatus.addMessage(new MessageData("DEPLOY.failedUnknownReason").getMessage(), new String());
            deploymentRepository.updateDeploymentStatus(deploymentStatus);

            // Runs after the message is saved and before listeners do their own cleanup.
            deploymentRepository.markObjectsForDeploymentAborted();

            runnerEventListeners.forEach(listener -> {
                try {
                    listener.forcefulCleanUp();
                } catch (Throwable e1) {
                                logger.error("Listener " + listener.getClass().getSimpleName()
                                                + " failed to perform force clean up", e1);
                            }
                        });

            // The failed state is set last, after the listeners run, and saved in the same
            // transaction before the commit.
            deploymentStatus.setStateTransition(DeploymentStatus.DeploymentState.DEPLOY_FAILED);
            deploymentRepository.updateDeploymentStatus(deploymentStatus);

            txManager.commit(txStatus);

        } catch (Exception e) {
            if (null != txStatus) {
                txManager.rollback(txStatus);
            }
            logger.error("Cannot forcefully clean up the deployment:" + e.getMessage(), e);
            if (e instanceof InterruptedException) {
                logger.info("Thread interrupted.");
                Thread.currentThread().interrupt();
            }

        } finally {
            if (null != lock) {
                lockManager.releaseWriteLock(lock);
                logger.info("Released markEndOfDeployment write lock");
            }
        }
    }

    /**
     * Wraps a failure to post as a DeploymentException. The run loop catches and logs this
     * exception.
     */
    private void postOntoEventBus(NGFWEventBusConstants.DeploymentCompletionEvents completionEvent) throws DeploymentException {
        try {
            if (null != completionEvent) {
                logger.info(LOG_MSG_FOR_END_OF_DEPLOYMENT + completionEvent.getValue());
                // Posts a ChangeEvent whose source is the completion event's value; a null event
                // posts nothing.
                eventBus.post(new ChangeEvent(completionEvent.getValue()));
            }
        } catch (Exception ex) {
            logger.error("Got an exception during eventBus post.", ex);
            throw new DeploymentException("DEPLOY.generalError", ex.getMessage());
        }
    }
}
