/*
 * Runs deployments one at a time on a single background thread. queueDeploymentWork puts
 * DeploymentWork into an unbounded FIFO queue, and run takes each item, asks the controller
 * factory for a controller matching its type, and drives it through either resume or init, execute
 * and cleanup. The resulting state is mapped to a completion event that is posted on the event
 * bus, and a successful deployment also clears the export config directory. start must be called
 * before queued work is processed, and stop clears the running flag, interrupts the thread and
 * waits briefly for it to end. Spring fills in the dependencies.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.services.ExportConfigFileService;
import com.cisco.ngfw.onbox.deploy.controllers.DeploymentController;
import com.cisco.ngfw.onbox.deploy.factories.DeploymentControllerFactory;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBusConstants;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.smx.eventing.common.ratelimit.TokenFiller;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeploymentRunner implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(DeploymentRunner.class);

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    protected NGFWEventBus eventBus;

    @Autowired
    DeploymentUtils deploymentUtils;

    @Autowired
    private ExportConfigFileService exportConfigFileService;

    @Autowired
    private DeploymentControllerFactory deploymentControllerFactory;

    /**
     * A LinkedBlockingQueue with no capacity limit, so put never waits for space and items run in
     * the order they were queued.
     */
    private BlockingQueue<DeploymentWork> deploymentQueue = new LinkedBlockingQueue<>();

    protected Thread runnerThread = null;
    /**
     * Replaced with a new instance on each start; run keeps its own reference, so each thread
     * watches only the flag it was started with.
     */
    protected AtomicBoolean runThread = new AtomicBoolean(false);

    public synchronized void start() {
        logger.debug("start.");
        if (null == runnerThread) {
            // A fresh flag rather than set(true): a previous thread that outlived stop's 1000 ms
            // join still holds the old flag, which stays false, so that thread exits instead of
            // being revived.
            runThread = new AtomicBoolean(true);
            runnerThread = new Thread(this);
            // This thread could run for a long time so let's give it an explicit name
            runnerThread.setName("DeploymentRunner");

            runnerThread.start();
            logger.info("Started DeploymentRunner thread");
        }
    }

    public void stop() {
        if (null != runnerThread) {
            //stop the runner thread
            logger.info("Stopping DeploymentRunner thread");
            // Cleared before the interrupt so that run's InterruptedException handler sees false
            // and keeps the interrupt flag set, which ends the loop.
            runThread.set(false);
            // interrupt it in case it was blocked
            runnerThread.interrupt();
            // wait for it to die
            try {
                // Waits at most 1000 ms; if a deployment is still running, the method moves on and
                // the thread finishes in the background.
                runnerThread.join(1000);
            } catch (InterruptedException e) {
                logger.info("Thread join interrupted. Exiting anyways.");
            }
            // Clearing the reference lets a later start create a new thread.
            runnerThread = null;
        }
    }

    @Override
    public void run() {
        AtomicBoolean running = runThread;

        while (running.get()) {
            // Reset on each pass, so an exception leaves completionEvent null, which the finally
            // block turns into DEPLOYMENT_FAIL, and a null work skips the forceful cleanup.
            NGFWEventBusConstants.DeploymentCompletionEvents completionEvent = null;
            DeploymentWork work = null;
            try {
                logger.info("Waiting for deployment request...");
                // Blocks until work is available; when the thread is idle, stop's interrupt is
                // what wakes it.
                work = deploymentQueue.take();

                logger.info("Obtained deployment work from the queue: " + work.getDeploymentStatusUuid());
                completionEvent = convertDeploymentStateToEvent(executeDeploymentTask(work));
            } catch (InterruptedException ie) {
                logger.info("Thread interrupted.");
                // Restores the interrupt flag only if stop already cleared runThread, so the loop
                // ends; otherwise the flag stays clear and the next take waits for work.
                if (!running.get()) {
                    Thread.currentThread().interrupt();
                }
            } catch (Exception e) {
                if (null != work) {
                    logger.error("Exception occurred while executing deployment request : " + work.getDeploymentStatusUuid() + "\n" + e.getMessage(), e);
                    logger.warn("Performing forceful cleanup of the deployment request");
                    // Reached when something throws outside executeDeploymentTask's try, such as
                    // getController or reading the work's type, or when a controller cleanup call
                    // inside one of its catch blocks throws.
                    deploymentUtils.forcefulCleanUp(work);
                }
            } finally {
                // Posting is skipped once stop has cleared the flag, so shutdown itself posts no
                // event.
                if (running.get()) {
                    logger.info("Posting onto eventbus to indicate the current status of the deployment");
                    if (null == completionEvent) {
                        completionEvent = NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL;
                    }
                    logger.info("Posting event: " + completionEvent + " onto event bus");
                    deploymentUtils.postOntoEventBus(eventBus, completionEvent);
                    // Runs after the post, and only for DEPLOYMENT_COMPLETE.
                    cleanUpExportConfigDirWhenDeploymentComplete(completionEvent);
                }
            }
        }
    }

    private NGFWEventBusConstants.DeploymentCompletionEvents convertDeploymentStateToEvent(DeploymentStatus.DeploymentState deploymentState) {
        NGFWEventBusConstants.DeploymentCompletionEvents tempCompletionEvent;
        // Null, and every state other than the three listed, map to DEPLOYMENT_FAIL; for example,
        // DEPLOY_TIMEOUT becomes DEPLOYMENT_TIMEOUT and DEPLOYED becomes DEPLOYMENT_COMPLETE.
        if (null == deploymentState) {
            tempCompletionEvent = NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL;
        } else {
            switch (deploymentState) {
                case DEPLOY_FAILED:
                    tempCompletionEvent = NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL;
                    break;
                case DEPLOY_TIMEOUT:
                    tempCompletionEvent = NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_TIMEOUT;
                    break;
                case DEPLOYED:
                    tempCompletionEvent = NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_COMPLETE;
                    break;
                default:
                    tempCompletionEvent = NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_FAIL;
                    break;
            }
        }

        return tempCompletionEvent;
    }


    //This method is being used to handle all the state transitions for either the different types of deployment. Using the information provided on the basis of the deployment type
    // it plays the role of creator, cleaner and poster for the deployment
    /**
     * Sets the event rate to 20% before deployment, and once we are done, sets it back to the original value.
     */
    private DeploymentStatus.DeploymentState executeDeploymentTask(DeploymentWork work) {
        int eventRate = TokenFiller.get_rate();
        // Multiplies before dividing, so integer division truncates only the final result: a rate
        // of 50 becomes 50 * 2 / 10 = 10, while a rate of 4 becomes 8 / 10 = 0.
        TokenFiller.set_rate(eventRate * 2 / 10);
        logger.info("Setting the event rate to :- " + TokenFiller.get_rate());
        String workType = "Deployment[" + work.getDeploymentType().getValue() + "] - ";
        logger.info("Received " + workType + " deployment request: " + work.getDeploymentStatusUuid());

        DeploymentStatus.DeploymentState deploymentStateToReturn = null;

        // Called before the try, so an exception here or on the lines above goes to run's catch
        // and forceful cleanup, not to controller.cleanup.
        DeploymentController controller = deploymentControllerFactory.getController(work.getDeploymentType());

        try {
            // A resumed deployment only calls resume and returns its state, with null treated as
            // DEPLOY_FAILED; init, execute and cleanup are not called, though the finally block
            // still restores the rate.
            if (work.isResumeDeployment()) {
                DeploymentStatus.DeploymentState returnedResumeDeploymentState = controller.resume(work);
                deploymentStateToReturn = (null == returnedResumeDeploymentState ? DeploymentStatus.DeploymentState.DEPLOY_FAILED : returnedResumeDeploymentState);
                return deploymentStateToReturn;
            }

            controller.init(work);
            controller.execute();
            // Set before cleanup(true, null) is called; if that cleanup throws, a catch below
            // overwrites the state with DEPLOY_FAILED and calls cleanup again with false and the
            // exception.
            deploymentStateToReturn = DeploymentStatus.DeploymentState.DEPLOYED;
            controller.cleanup(true, null);
        } catch (DeploymentException e) {
            logger.error("DeploymentException occurred while executing deployment request : {} \n {} ", work.getDeploymentStatusUuid(), e.toString());
            logger.error(ExceptionUtils.getStackTrace(e));
            deploymentStateToReturn = DeploymentStatus.DeploymentState.DEPLOY_FAILED;
            controller.cleanup(false, e);
            return deploymentStateToReturn;
        } catch (Exception e) {
            logger.error("Exception occurred while executing deployment request : {} \n {} ", work.getDeploymentStatusUuid(), e.toString());
            logger.error(ExceptionUtils.getStackTrace(e));
            deploymentStateToReturn = DeploymentStatus.DeploymentState.DEPLOY_FAILED;
            controller.cleanup(false, e);
            // The catch consumed the interrupt, so the flag is set again. In run, the next take
            // then throws at once, and the loop ends only if stop has cleared the running flag.
            if(e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return deploymentStateToReturn;
        } finally {
            // Runs on every exit from the try, including the early returns, so the saved rate is
            // restored whenever the try has been entered.
            TokenFiller.set_rate(eventRate);
            logger.info("Setting the event rate to :- " + eventRate);
        }

        return deploymentStateToReturn;
    }



    public void queueDeploymentWork(DeploymentWork work) {
        try {
            // If interrupted, the work is not queued and only an error is logged; the caller gets
            // no other sign that the request was dropped.
            deploymentQueue.put(work);
            logger.info("Deployment request queued. Transaction ID {}. Type: {}", work.getDeploymentId(), work.getDeploymentType());
        } catch (InterruptedException e) {
            logger.error("InterruptedException occurred");
        }
    }

    private void cleanUpExportConfigDirWhenDeploymentComplete(NGFWEventBusConstants.DeploymentCompletionEvents completionEvent) {
        // Compares enum constants with equals, which matches ==; completionEvent is never null
        // here, because run replaces null with DEPLOYMENT_FAIL before calling.
        if (completionEvent.equals(NGFWEventBusConstants.DeploymentCompletionEvents.DEPLOYMENT_COMPLETE)) {
            exportConfigFileService.cleanUpExportConfigDirectory();
        }
    }
}
