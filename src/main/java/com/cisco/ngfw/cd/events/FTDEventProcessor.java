/*
 * Queues events arriving from the FTD node and delivers them, one at a time, on a single
 * background thread to whichever deployment phases are registered, or to the Idle phase when none
 * are. Producers call processEvent, which pushes onto the head of a deque. The worker peeks at the
 * head and passes it to processQueue without taking it. Each branch of processQueue removes the
 * event once handled; a branch that cannot handle it sleeps and leaves it at the head to be tried
 * again. Cluster rejoin, AppSync and deployment-failure cases are handled before listeners are
 * consulted, and the worker thread can be stopped and replaced through a stop/start pair.
 */
package com.cisco.ngfw.cd.events;

import com.cisco.ngfw.cd.api.EventListener;
import com.cisco.ngfw.cd.messages.IgnoreLinaEvent;
import com.cisco.ngfw.cd.phases.AppSyncTimeoutListener;
import com.cisco.ngfw.cd.phases.Idle;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.NodeAutoRejoinState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.StartDeployment;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

/**
 * Handler for Event Processing for the FTD.
 */
public class FTDEventProcessor {

    private static Logger logger = Logger.getLogger(FTDEventProcessor.class);
    /**
     * Phases currently listening for FTD events; when the set is empty, processQueue offers events
     * to the Idle phase instead.
     */
    private Set<EventListener> eventRegister = new HashSet<EventListener>();
    /**
     * Unbounded deque shared by producers and the worker thread; new events go to the head, and
     * the worker always reads the head.
     */
    private BlockingDeque<MessageType> messagesFromLinaQueue = new LinkedBlockingDeque<>();
    /**
     * Created in the static block, so getInstance never returns null once the class is loaded.
     */
    private static FTDEventProcessor instance = null;
    private Idle idleInstance = null;
    /**
     * Holds the running worker, or after stopEventThread an unstarted replacement waiting for
     * startEventThread.
     */
    private static Thread eventHandlerThread;

    static {
        /*
         * Instantiate Event Handler for FTD.
         */
        instance = new FTDEventProcessor();
        // The inner Runnable needs the outer instance, hence instance.new; the worker starts
        // during class initialization, so events are drained as soon as the class is first used.
        eventHandlerThread = new Thread(instance.new LinaEventQueueHandler(), "FTDEventHndlrTh");
        eventHandlerThread.start();
    }

    private FTDEventProcessor() {
        logger.info("FTDEventProcessor is instantiated");
        // Fallback phase used when no EventListener is registered.
        idleInstance = Idle.getInstance();
    }

    public static FTDEventProcessor getInstance() {
        return instance;
    }

    /**
     * Process Event from FTD asynchronously.
     * @param msg from FTD
     */
    public void processEvent(MessageType msg) {
        /*
         * Adding the events to the eventQueue from FTD to process them asynchronously.
         */
        try {
            // putFirst places the newest event at the head, so it is processed before older events
            // still waiting. The deque is unbounded, so an interrupt is the only way to reach the
            // catch, and the event is then lost.
            this.messagesFromLinaQueue.putFirst(msg);
            logger.info("Added " + msg.getName() + " Event to LinaEventQueue.");
        } catch (InterruptedException e) {
            logger.error("Error while adding event to Queue", e);
        }
    }

    /**
     * When deployment is in progress it registers the Deployment process to
     * listen for any events coming from FTD.
     * @param phase
     */
    public void register(EventListener phase) {
        this.eventRegister.add(phase);
    }

    /**
     * On the deployment process completion unregister associated with the event
     * Handler.
     * @param phase
     */
    public void unregister(EventListener phase) {
        this.eventRegister.remove(phase);
    }

    /**
     * Publish the Events From FTD Node to the Current Phase.
     *
     * @param msg to process
     */
    private void processQueue(MessageType msg) {
        // Set only by the aggregation step inside the listener loop.
        ClusteringMessage clusteringMessage = null;
        Future<DeploymentContext> slaveRejoinFutureObj = null;
        ClusteringMessage clusteringmsg = null;
        try {
            String printableMsg = "";
            try {
                if (null != msg) {
                    // The printable form is only used for logging; a failure here does not stop
                    // processing.
                    printableMsg = StringUtils.getPrintableMessage(msg, "message ");
                }
            } catch (Exception e) {
                logger.info("Could not get printable message");
            }
            try {
                if (null != msg && "End-Config-Sequence".equalsIgnoreCase(msg.getName())) {
                    // Parsing sits in its own try so a malformed End-Config-Sequence falls through
                    // to the later branches instead of the outer catch.
                    clusteringmsg = DeploymentHelper.parseclusteringMessage(msg);
                }
            } catch (Exception e) {
                logger.error("Could not get parse End-Config-Seq");
            }
            // Both retry fields must be non-null because submitSlaveAutoRejoinJob unboxes them to
            // int; if either is missing, the event falls through to the later branches.
            if ((msg != null) && ("End-Config-Sequence".equalsIgnoreCase(msg.getName())) && (clusteringmsg != null) && (clusteringmsg.getSlaveNodeRejoinRetryCount() != null)
                    && (clusteringmsg.getSlaveNodeRejoinRetryWaitTime() != null)) {
                // Got EndcfgSeq msg, then call removefromqueue and submit rejoin
                // job so that there is no memory leak
                if (this.messagesFromLinaQueue.remove(msg)) {
                    logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                }
                submitSlaveAutoRejoinJob(clusteringmsg);
            } else if ((msg != null) && ("Cluster-Node-State-Event".equalsIgnoreCase(msg.getName()))
                    && (DeploymentHelper.parseclusteringMessage(msg) != null)
                    && (DeploymentHelper.getNodeStateFromState(DeploymentHelper.parseclusteringMessage(msg).getState()) == NodeStatus.State.CLUSTER_STATE_SLAVE_APPSYNC)
                    && (DeploymentHelper.isDeploymentInProgress())) {

                // AppSync node-state events never reach listeners while a deployment runs; they
                // are either dropped or moved to the tail.
                DelayOrDropAppSyncDuringDeployment(msg);
            } else if ((msg != null) && ("Cluster-App-Sync-Timeout".equalsIgnoreCase(msg.getName())) && (DeploymentHelper.isDeploymentInProgress())) {
                logger.debug("processing " + printableMsg);
                if (this.messagesFromLinaQueue.remove(msg)) {
                    logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                }
                /*
                 * An app-sync timeout during a deployment drops every pending AppSync event from the queue.
                 */
                logger.debug("Received app-sync-timeout during a non AppSync deploy. Need to cleanup all pending AppSync requests");
                // Purges queued AppSync node-state events so they do not run after the timeout has
                // already been reported.
                removeAllAppSyncEventsFromLinaQueue();
            } else if (this.eventRegister.size() > 0) {

                /*
                 * returns the TransactionId and phase using eventcorrelation
                 */
                MessageType cdAction = EventCorrelator.getInstance().correlate(msg);

                // When the only listener is an AppSyncTimeoutListener, heartbeats are discarded
                // unhandled; correlate has already been called on them by this point.
                if ((msg != null) && ("Cluster-Register-Heartbeat".equals(msg.getName()))
                    && (this.eventRegister.size() == 1) && ((this.eventRegister.toArray()[0]) instanceof AppSyncTimeoutListener)) {
                    logger.debug("Heartbeat event received when waiting for AppSyncTimeout, removing the Heartbeat msg ");
                    this.messagesFromLinaQueue.remove(msg);
                } else if ((null != cdAction) && (cdAction instanceof IgnoreLinaEvent)) {
                    if (this.messagesFromLinaQueue.remove(msg)) {
                        logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                    }
                    logger.debug("Ignoring Event:" + printableMsg);
                } else {
                    // Every registered listener is visited in set order, even after an earlier one
                    // has consumed the event.
                    for (EventListener eventListener : this.eventRegister) {

                        /*
                         * if cdAction is not null and equals to "ABORT_HA_DEPLOYMENT"
                         * then call handleAbortHaDeployment also pass the cdAction
                         */
                        if ((null != cdAction) && (cdAction.getName().equalsIgnoreCase("ABORT_HA_DEPLOYMENT"))) {
                            logger.debug("Abort HA deployment message received");
                            if (this.messagesFromLinaQueue.remove(msg)) {
                                logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                            }
                            // Runs once per listener, so with two listeners the aggregator is told
                            // to abort twice for one event.
                            ClusteringResponseAggregator.getInstance().abortDeployment();
                            eventListener.handleAbortHaDeployment(cdAction);
                        } else if ((null != cdAction) && (cdAction.getName().equalsIgnoreCase("INFO_EVENT"))) {
                            logger.debug("Info event received");
                            if (this.messagesFromLinaQueue.remove(msg)) {
                                logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                            }
                            eventListener.handleInfoEvent(msg);

                        } else if (eventListener.canPhaseProcessEvent(msg)) {
                            logger.debug("processing " + printableMsg);

                            boolean isAggregated = false;
                            // Only some message names are aggregated; for those, a true result
                            // means the response was folded into the aggregate and the phase is
                            // not fired.
                            if (ClusteringResponseAggregator.isTypeSupportedForAggregation(msg.getName())) {
                                clusteringMessage = DeploymentHelper.parseclusteringMessage(msg);
                                if (null != clusteringMessage) {
                                    //Aggregate all deployment responses and check if all are received
                                    isAggregated = ClusteringResponseAggregator.getInstance()
                                            .aggregateClusteringResponse(msg.getName(), clusteringMessage, msg.getFrom().getNodeId());
                                }
                                else
                                {
                                    logger.info("ClusteringMessage is null. Skipping aggregation.");
                                }
                            }

                            // The event leaves the queue before the listener runs, so an exception
                            // thrown by the handler does not cause a retry.
                            if (this.messagesFromLinaQueue.remove(msg)) {
                                logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                            }

                            /*
                             * Updating the Event from FTD with new TansactionId, Phase for CCM.
                             */
                            if (null != cdAction) {
                                // Listeners receive the correlated message in place of the raw FTD
                                // event whenever correlation produced one.
                                msg = cdAction;
                            }

                            // Deployment status is updated even for aggregated responses, which
                            // are the ones not fired below.
                            eventListener.updateDeploymentStatusMsgOnFTDEvent(msg);
                            if (!isAggregated) {
                                logger.info("Firing Event:" + msg.getName() + " over " + eventListener.getClass());
                                eventListener.handleFtdEvent(msg);
                            } else {
                                logger.info("Event: " + msg.getName() + " with msg-id=" + msg.getMessageId() + " is already aggregated. Not firing on phase");
                            }
                        } else {
                            // A listener that cannot take the event leaves it at the head; each
                            // such listener adds 500 ms, so two refusing listeners give a
                            // one-second wait before the next peek.
                            Thread.sleep(500);
                        }
                    }
                }
            } else {
                //See if idle can handle any events from FTD.
                if (this.idleInstance.canPhaseProcessEvent(msg)) {
                    // Idle accepted the event, so it is consumed here just as a phase would
                    // consume it.
                    logger.debug("processing " + printableMsg);
                    if (this.messagesFromLinaQueue.remove(msg)) {
                        logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                    }
                    logger.info("Firing Event:" + msg.getName() + " over " + Idle.class.getName());
                    this.idleInstance.handleFtdEvent(msg);
                } else {
                    logger.debug("processing " + printableMsg);
                    if (logger.isTraceEnabled()) {
                        logger.trace("There is no eventRegister, waiting for event Register to pass the message");
                    }
                    // Nobody can take the event yet, so it stays at the head and is offered again
                    // after 500 ms.
                    Thread.sleep(500);
                }
            }
        } catch (final Exception exp) {
            logger.error("processQueue:Error while publishing the event to Phase:", exp);
            if (exp instanceof InterruptedException) {
                // Restoring the interrupt flag makes the while loop in LinaEventQueueHandler exit
                // on its next check.
                Thread.currentThread().interrupt();
                return;
            }

            // A failed StartDeployment is reported as a failure, so the other side is not left
            // waiting on a deployment that never started.
            if ("StartDeployment".equalsIgnoreCase(msg.getName())) {
                // Stays 0 when the content cannot be parsed, and the failure status is then sent
                // with transaction id 0.
                long tid = 0;
                try {
                    tid = StartDeployment.fromJson(msg.getContent()).getTransactionId();
                } catch (IOException e) {
                    logger.error("Failed to get tid from StartDeploymentMessage, while trying to send failure to UM");
                }
                sendFailedDeploymentStatus(tid);
            }
        }
    }


    /**
     * Schedules an automatic rejoin of this slave node, resuming retry progress persisted in the
     * state store or starting a fresh record at try 1.
     */
    private void submitSlaveAutoRejoinJob(ClusteringMessage clusteringmsg) {
        if(clusteringmsg == null ) {
            logger.error("clusteringmsg is null");
            return;
        }
        // Unboxing here relies on processQueue having checked both values for null.
        final int slaveNodeRejoinRetryCount = clusteringmsg.getSlaveNodeRejoinRetryCount();
        final int slaveNodeRejoinRetryWaitTime = clusteringmsg.getSlaveNodeRejoinRetryWaitTime();
        int currentRetry = 1;
        boolean isRestart = false;
        boolean isClusterEnabled = false;
        NodeAutoRejoinState stateFile = (StateStore.getStateStoreInstance()).loadNodeAutoRejoinState();
        // Saved progress is used only when currentRetry is positive; for example, a stored try 3
        // with isRestart true schedules try 3 as a restart.
        if (stateFile != null && stateFile.getCurrentRetry() > 0 ) {
            currentRetry = stateFile.getCurrentRetry();
            isRestart = stateFile.isRestart();
            isClusterEnabled = stateFile.isClusterEnabled();
        }
        else {
            logger.info("NodeAutoRejoinState not created yet. Creating now");
            // A fresh record starts at try 1 with both flags false and is saved so a later call
            // can resume from it.
            stateFile = new NodeAutoRejoinState(slaveNodeRejoinRetryCount,slaveNodeRejoinRetryWaitTime,
            currentRetry, isRestart, isClusterEnabled);
        (StateStore.getStateStoreInstance()).saveNodeAutoRejoinState(stateFile);
        }
        logger.info("Scheduling auto rejoin on current slave node after " + slaveNodeRejoinRetryWaitTime + " sec, try:" + currentRetry + ", isRestart=" + isRestart );

        // The actual waiting and retrying happen in the registry scheduler, not on this worker
        // thread.
        RegistryUtil.getInstance().scheduleNodeAutoRejoin(slaveNodeRejoinRetryCount, slaveNodeRejoinRetryWaitTime, currentRetry, isRestart, isClusterEnabled);
    }

    /**
     * Worker loop: it peeks without removing, so an event stays at the head until a processQueue
     * branch takes it out.
     */
    private class LinaEventQueueHandler implements Runnable {

        @Override
        public void run() {

            MessageType msg;

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // peek does not block, so an empty queue is handled by the sleep below rather
                    // than by waiting on the deque.
                    msg = FTDEventProcessor.this.messagesFromLinaQueue.peek();
                    if (null != msg) {
                        processQueue(msg);
                    } else {
                        // An interrupt during this sleep ends the loop through the catch; an
                        // interrupt restored inside processQueue ends it through the while
                        // condition.
                        Thread.sleep(500);
                    }
                }
            } catch (InterruptedException e) {
                logger.error("Error while publishing the event to Phase:", e);
            }
        }
    }

    /*
     * Stop the Queue handler thread; the next start of the dispatcher starts a new one.
     */
    public void stopEventThread() {
        // Interrupting ends the current worker at its next sleep or loop check; the replacement is
        // created unstarted, and startEventThread must be called to run it.
        eventHandlerThread.interrupt();
        eventHandlerThread = new Thread(new LinaEventQueueHandler(), "FTDEventHndlrTh");
    }

    /*
     * Start the Queue handler thread that stopEventThread left for a new start of the dispatcher.
     */
    public void startEventThread() {
        // Only a thread that has not been started is started, so repeated calls, or a call before
        // any stopEventThread, do nothing.
        if (eventHandlerThread.getState() == Thread.State.NEW) {
            eventHandlerThread.start();
        }
    }

    /**
     * Sends a FAILURE status stamped with the current time and empty phase, output and log fields.
     */
    private static void sendFailedDeploymentStatus(Long tid) {
        DeploymentStatus newStatus = new DeploymentStatus();
        newStatus.setTransactionId(tid);
        newStatus.setTimestamp(new Date().getTime());
        newStatus.setStatus(DeploymentStatus.Status.FAILURE);
        newStatus.setPhase("");
        newStatus.setLinaOutput("");
        newStatus.setLog("");

        DeploymentHelper.getMsgRouter().getCcmCommunicator().sendFailedDeploymentStatus(newStatus);

    }

    /**
     * When an AppSync event is received while a deployment is in progress and the
     * current deployment context is known:
     * 1.For BREAK deployments, the event is dropped
     * 2.Else, the event is moved to the end of the queue
     * @param msg
     * @throws InterruptedException
     */
    private void DelayOrDropAppSyncDuringDeployment(MessageType msg) throws InterruptedException {
        EnumeratedDeploymentTypes deploymentType = null;
        // With no context, nothing is removed and the event stays at the head to be checked again
        // on the next pass.
        DeploymentContext context = DeploymentHelper.getDeployContextOfCurrentDeploymentFromDb();
        if (context != null) {
            deploymentType = context.getDeploymentType();
            /*
             * If deploymentType is Break/ForceBreak, it is invalid to have any AppSync during BREAK
             * Drop the AppSync event received during BREAK deployment
             */
            if ((deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE) ||
                    (deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) {
                logger.error("AppSync event is received during break/forcebreak. Dropping the event as it is invalid during break");
                if (this.messagesFromLinaQueue.remove(msg)) {
                    logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                }
            }
            /*
             * Otherwise move the AppSync event to the end of the queue
             */
            else {
                if (this.messagesFromLinaQueue.remove(msg)) {
                    logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                }
                 // Moving the event to the tail lets events queued behind it run first; on this
                 // unbounded deque the put does not block.
                 this.messagesFromLinaQueue.putLast(msg);
                 logger.info("Added " + msg.getName() + " Event to LinaEventQueue.");
            }
        }
    }

    /**
     * Walks the whole queue and removes each node-state event whose state is SLAVE_APPSYNC,
     * leaving all other events in place.
     */
    private void removeAllAppSyncEventsFromLinaQueue() {
        // The deque's iterator is weakly consistent, so producers may keep adding while this loop
        // removes entries.
        Iterator<MessageType> it = this.messagesFromLinaQueue.iterator();
        while (it.hasNext()) {
            MessageType msg = it.next();
            if ("Cluster-Node-State-Event".equalsIgnoreCase(msg.getName())) {
                ClusteringMessage clusteringMessage = DeploymentHelper.parseclusteringMessage(msg);
                // Events whose clustering content cannot be parsed are kept.
                if (null != clusteringMessage && DeploymentHelper.getNodeStateFromState(clusteringMessage.getState()) == NodeStatus.State.CLUSTER_STATE_SLAVE_APPSYNC) {
                    logger.info("Found an AppSync-event in lina event queue to remove");
                    it.remove();
                    logger.debug("Removed " + msg.getName() + " from LinaEventQueue.");
                }
            }
        }
    }

}
