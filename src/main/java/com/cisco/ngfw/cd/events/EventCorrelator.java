/*
 * Decides what the deployment flow should do with each incoming lina event. A heartbeat may lead
 * to an abort, a node expulsion or nothing. An info event is wrapped in an InfoEvent. Cluster
 * state, hold-request and app-sync events are matched against the event already being handled. A
 * single shared instance holds the DeploymentContext that callers set through
 * setDeploymentContext; while it is null, only the heartbeat table refresh and info wrapping
 * happen. The constructor fills a table keyed by event name, SELF/PEER/NA origin and deployment
 * mode: a keyed event aborts the deployment when nothing else is under way and is recorded in the
 * context, and later events in its set are ignored.
 */
package com.cisco.ngfw.cd.events;

import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.AbortHaDeployment;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.messages.IgnoreLinaEvent;
import com.cisco.ngfw.cd.messages.InfoEvent;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.cd.utility.NodeJoinContext;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EventCorrelator {
    private static Logger logger = Logger.getLogger(EventCorrelator.class);
    /**
     * Built eagerly when the class loads and returned by getInstance, so every caller shares the
     * same tables and the same deployment context.
     */
    private final static EventCorrelator eventCorrelatorInstance = new EventCorrelator();

    /**
     * Null until setDeploymentContext is called; with null, correlate skips the heartbeat checks
     * and isCorrelationRequired rejects every event. The correlation branches read and write the
     * context's current-event slot, so state carries over from one event to the next.
     */
    private DeploymentContext deploymentContext = null;

    /**
     * Each key is an event that aborts the deployment when it arrives with nothing else under way;
     * its value lists the events that are ignored while that key event is the one being handled.
     * Keys and members are newly built CorrelatorEvent objects, so lookups match only if
     * CorrelatorEvent compares equal by name, origin and mode.
     */
    private Map<CorrelatorEvent, Set<CorrelatorEvent>> abortEventCorrelationMap = new HashMap<CorrelatorEvent, Set<CorrelatorEvent>>();

    /**
     * Names answered with an InfoEvent; this is checked before the deployment context, so these
     * events are wrapped even when no deployment is set.
     */
    private Set<String> infoEventSet = new HashSet<String>();

    /**
     * Event names that pass the name filter in isCorrelationRequired; any other name, including a
     * heartbeat that did not trigger an abort, yields null from correlate.
     */
    private Set<String> correlationRequiredSet = new HashSet<String>();

    /**
     * Fills all three lookup tables once; nothing else in the class adds to them afterwards.
     */
    private EventCorrelator() {
        infoEventSet.add("Cluster-App-Conf-Apply-Status");

        correlationRequiredSet.add("Cluster-Node-State-Event");
        correlationRequiredSet.add("Cluster-App-Sync-Timeout");
        correlationRequiredSet.add("Cluster-Hold-Request-Abort");
        correlationRequiredSet.add("Cluster-Hold-Request-Timeout");

        // These state strings are compared with the raw event name in isCorrelationRequired, but
        // getEventName has no case for them, so an event with such a name passes the filter, then
        // gets a null eventName and no action.
        correlationRequiredSet.add(NodeStatus.State.CLUSTER_STATE_SLAVE.toString());
        correlationRequiredSet.add(NodeStatus.State.CLUSTER_STATE_DISABLED.toString());
        correlationRequiredSet.add(NodeStatus.State.CLUSTER_STATE_MASTER.toString());
        correlationRequiredSet.add(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString());

        // map - states to consider when
        // a. current processing event is 'SLAVE' self on Active Node

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE), getEventsAfterSlaveEventForSelf());

        // map - states to consider when
        //      a. current processing event is 'SLAVE FAILED' event on self on Active

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE), getEventsAfterSlaveFailedEventForSelfOnActive());

        // map - states to consider when
        //      a. current processing event is 'Disabled' event on self on Active
        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_DISABLED.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE), getEventsAfterDisabledEventForSelfOnActive());


        // map - states to consider when
        //      a. current processing event is 'Cluster-App-Sync-Timeout' event on Active Node

        abortEventCorrelationMap.put(new CorrelatorEvent("Cluster-App-Sync-Timeout", "PEER",
                        EnumeratedDeploymentModes.HA_ACTIVE), getEventsAfterClusterAppSyncTimeoutEventOnActive());

        // map - states to consider when
        //      a. current processing event is 'Cluster-Hold-Request-Abort' event on Active Node
        //      b. current processing event is 'Cluster-Hold-Request-Abort' event on Standby Node

        abortEventCorrelationMap.put(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.HA_ACTIVE), getEventsAfterClusterHoldAbortEventOnActive());

        // map - states to consider when
        //      a. current processing event is 'Cluster-Hold-Request-Timeout' event on Active Node
        //      b. current processing event is 'Cluster-Hold-Request-Timeout' event on Standby Node

        abortEventCorrelationMap.put(new CorrelatorEvent("Cluster-Hold-Request-Timeout", "NA",
                        EnumeratedDeploymentModes.HA_ACTIVE), new HashSet<CorrelatorEvent>());

        // map - states to consider when
        //      a. current processing event is 'MASTER' on peer on Active
        //      b. current processing event is 'SLAVE FAILED' on peer on Active
        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_ACTIVE), getEventsAfterMasterEventForPeerOnActive());

        // On Active, once a peer SLAVE_FAILED has started an abort, a later peer SLAVE is ignored.
        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_ACTIVE), getEventsAfterSlaveFailedEventForPeerOnActive());

        // map - states to consider when
        //      a. current processing event is 'SLAVE FAILED' on Self on Standby
        //      b. current processing event is 'MASTER' on Self on Standby

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_STANDBY), getEventsAfterMasterEventForSelfOnStandby());

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString(),
                        "SELF", EnumeratedDeploymentModes.HA_STANDBY), getEventsAfterSlaveFailedForSelfOnStandby());


        // An empty set still lets this event start an abort, but while it is being handled the
        // ignore check never matches, so later events get no ignore action and only have their
        // reason appended to the status log.
        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_DISABLED.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_STANDBY), new HashSet<CorrelatorEvent>());

        // The NA origin matches only events whose clustering message has no node id, because
        // getSelfOrPeerOrNa assigns NA just in that case.
        abortEventCorrelationMap.put(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.HA_STANDBY), new HashSet<CorrelatorEvent>());

        abortEventCorrelationMap.put(new CorrelatorEvent("Cluster-Hold-Request-Timeout", "NA",
                        EnumeratedDeploymentModes.HA_STANDBY), new HashSet<CorrelatorEvent>());

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString(),
                        "PEER", EnumeratedDeploymentModes.HA_STANDBY), getEventsAfterFailedEventForPeerOnStandby());

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_STANDBY), getEventsAfterSlaveEventForPeerOnStandby());


        // Keys for CLUSTER_MASTER mode. getCorrelatorEvent takes the mode from the context, so
        // these keys match only while this node runs as cluster master.
        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.CLUSTER_MASTER), getEventsAfterMasterEventForPeerOnClusterMaster());

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "SELF",
                        EnumeratedDeploymentModes.CLUSTER_MASTER), getEventsAfterSlaveEventForSelfOnMaster());

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_DISABLED.toString(), "SELF",
                        EnumeratedDeploymentModes.CLUSTER_MASTER), getEventsAfterDisabledEventForSelfOnMaster());

        abortEventCorrelationMap.put(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.CLUSTER_MASTER), getEventsAfterClusterHoldAbortEventOnMaster());

        abortEventCorrelationMap.put(new CorrelatorEvent("Cluster-Hold-Request-Timeout", "NA",
                        EnumeratedDeploymentModes.CLUSTER_MASTER), new HashSet<CorrelatorEvent>());

        // Its set holds DISABLED from PEER. The app-sync branch of correlate uses it to ignore a
        // disabled event for the joining node while this timeout is being handled.
        abortEventCorrelationMap.put(new CorrelatorEvent("Cluster-App-Sync-Timeout", "PEER",
                        EnumeratedDeploymentModes.CLUSTER_MASTER), getEventsAfterClusterAppSyncTimeoutEventOnMaster());

        // On a cluster slave, a MASTER event for self or for a peer starts an abort but leaves
        // nothing to ignore afterwards.
        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "SELF",
                        EnumeratedDeploymentModes.CLUSTER_SLAVE), new HashSet<CorrelatorEvent>());

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_DISABLED.toString(), "SELF",
                        EnumeratedDeploymentModes.CLUSTER_SLAVE), getEventsAfterDisabledEventForSelfOnSlave());

        abortEventCorrelationMap.put(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.CLUSTER_SLAVE), new HashSet<CorrelatorEvent>());
    }

    /*
     * this will provide set of CorrelatorEvents to ignore when due to corresponding event ,this event needs to be
     * ignored.
     */
    private Set<CorrelatorEvent> getEventsAfterSlaveEventForSelf() {
        // Each helper builds a new set on every call, and the constructor calls each one once, so
        // no two keys share a set object.
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        // if current event being handed is 'SLAVE' on self , then we dont need to
        // handle

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        // Example: on HA_ACTIVE a self SLAVE starts the abort. While it is recorded, a
        // hold-request abort with no node id, keyed (Cluster-Hold-Request-Abort, NA, HA_ACTIVE),
        // is ignored. A self DISABLED is not in this set and gets no action.
        otherEvents.add(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        return otherEvents;
    }

    /**
     * Shares the hold abort and the peer MASTER with the SLAVE-on-self set, and adds self SLAVE
     * and self DISABLED; these are ignored while a self SLAVE_FAILED is being handled on Active.
     */
    private Set<CorrelatorEvent> getEventsAfterSlaveFailedEventForSelfOnActive() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        otherEvents.add(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_DISABLED.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        return otherEvents;
    }

    // FOR ACTIVE

    private Set<CorrelatorEvent> getEventsAfterSlaveFailedEventForPeerOnActive() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        return otherEvents;
    }

    // on active if disabled event
    private Set<CorrelatorEvent> getEventsAfterDisabledEventForSelfOnActive() {
        // A self DISABLED on Active suppresses only a following hold-request abort.
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        return otherEvents;
    }

    // if we receive a cluster app sync event on active then along with appsync, we
    // need to worry about to ignore some
    // cluster events from peer as well

    private Set<CorrelatorEvent> getEventsAfterClusterAppSyncTimeoutEventOnActive() {
        // The member uses the Active mode, so it matches only while the context still reports
        // HA_ACTIVE when the peer event arrives.
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        return otherEvents;
    }

    /**
     * While a hold-request abort is being handled on Active, these four events would otherwise get
     * no action, since an abort is already under way. Listing them turns each of them into an
     * IgnoreLinaEvent.
     */
    private Set<CorrelatorEvent> getEventsAfterClusterHoldAbortEventOnActive() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_DISABLED.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        return otherEvents;
    }

    /*
     * events to ignore on Active while a 'MASTER' event for the peer is being handled.
     */
    private Set<CorrelatorEvent> getEventsAfterMasterEventForPeerOnActive() {
        // Mirrors the SLAVE-on-self set: a self SLAVE is ignored after a peer MASTER, just as a
        // peer MASTER is ignored after a self SLAVE.
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_ACTIVE));

        return otherEvents;
    }

    // ON STANDBY

    private Set<CorrelatorEvent> getEventsAfterMasterEventForSelfOnStandby() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_STANDBY));


        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "PEER",
                        EnumeratedDeploymentModes.HA_STANDBY));

        return otherEvents;
    }

    private Set<CorrelatorEvent> getEventsAfterSlaveFailedForSelfOnStandby() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_STANDBY));

        return otherEvents;
    }

    /**
     * A peer SLAVE_FAILED or a peer SLAVE being handled suppresses a self MASTER on Standby, and a
     * self MASTER being handled suppresses both of them.
     */
    private Set<CorrelatorEvent> getEventsAfterFailedEventForPeerOnStandby() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_STANDBY));

        return otherEvents;
    }

    // when peer comes up as slave
    private Set<CorrelatorEvent> getEventsAfterSlaveEventForPeerOnStandby() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "SELF",
                        EnumeratedDeploymentModes.HA_STANDBY));

        return otherEvents;
    }

    // ON CLUSTER MASTER

    private Set<CorrelatorEvent> getEventsAfterMasterEventForPeerOnClusterMaster() {
        // Holds the same two events as the Active peer-MASTER set, built for cluster master mode.
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "SELF",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        return otherEvents;
    }

    private Set<CorrelatorEvent> getEventsAfterSlaveEventForSelfOnMaster() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        return otherEvents;
    }

    private Set<CorrelatorEvent> getEventsAfterDisabledEventForSelfOnMaster() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent("Cluster-Hold-Request-Abort", "NA",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        return otherEvents;
    }

    /**
     * Like the Active hold-abort set without SLAVE_FAILED, which has no CLUSTER_MASTER key in this
     * map.
     */
    private Set<CorrelatorEvent> getEventsAfterClusterHoldAbortEventOnMaster() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_SLAVE.toString(), "SELF",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_DISABLED.toString(), "SELF",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        return otherEvents;
    }

    private Set<CorrelatorEvent> getEventsAfterClusterAppSyncTimeoutEventOnMaster() {
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_DISABLED.toString(), "PEER",
                        EnumeratedDeploymentModes.CLUSTER_MASTER));

        return otherEvents;
    }

    // ON CLUSTER SLAVE
    private Set<CorrelatorEvent> getEventsAfterDisabledEventForSelfOnSlave() {
        // On a cluster slave, a peer MASTER that arrives while a self DISABLED is being handled is
        // ignored rather than left without action.
        Set<CorrelatorEvent> otherEvents = new HashSet<CorrelatorEvent>();

        otherEvents.add(new CorrelatorEvent(NodeStatus.State.CLUSTER_STATE_MASTER.toString(), "PEER",
                        EnumeratedDeploymentModes.CLUSTER_SLAVE));

        return otherEvents;
    }

    public static EventCorrelator getInstance() {
        return eventCorrelatorInstance;
    }

    public DeploymentContext getDeploymentContext() {
        return deploymentContext;
    }

    /**
     * Must be called before events are correlated. Replacing the context also drops the record of
     * the event being handled, because that record lives in the context.
     */
    public void setDeploymentContext(DeploymentContext deploymentContext) {
        this.deploymentContext = deploymentContext;
    }

    /**
     * Checks run in a fixed order: heartbeat handling, info events, the correlation filter,
     * parsing and naming, the node state update, and then exactly one of five branches. A null
     * return means the caller takes no action.
     */
    public MessageType correlate(MessageType linaEvent) {

        // Heartbeats always refresh the node details table, even without a context. They produce
        // an action only when a context exists and a restart or a session mismatch is reported;
        // otherwise they fall through and end at the name filter.
        if (linaEvent != null && "Cluster-Register-Heartbeat".equalsIgnoreCase(linaEvent.getName())) {
            // update node Details

            logger.debug("Processing HeartBeat-msg outside phases");
            DeploymentHelper.updateNodeDetailsTblFromHeartbeatMsg(linaEvent);
            ClusteringMessage clusteringMsg = DeploymentHelper.parseclusteringMessage(linaEvent);
            if (deploymentContext != null) {
                boolean isNgfwManagerRestart = clusteringMsg.didNgfwManagerRestart();
                boolean isSessionMismatch = false;
                EnumeratedDeploymentModes dMode = deploymentContext.getDeploymentMode();
                // Session mismatch is checked only on an HA standby; in every other mode it stays
                // false.
                if (dMode == EnumeratedDeploymentModes.HA_STANDBY) {
                    isSessionMismatch = DeploymentHelper.checkSessionMismatchOnStandby(linaEvent, deploymentContext);
                }
                // Flags are stored only when true, so a later heartbeat without them does not
                // clear an earlier entry. processHeartbeatDuringDeployment reads SESSION_MISMATCH
                // back from the context.
                if (isNgfwManagerRestart)
                    deploymentContext.put("NGFW_MANAGER_RESTARTED", isNgfwManagerRestart);
                if (isSessionMismatch)
                    deploymentContext.put("SESSION_MISMATCH", isSessionMismatch);
                if (isNgfwManagerRestart || isSessionMismatch) {
                    return processHeartbeatDuringDeployment(linaEvent);
                } else
                    logger.debug("Received " + linaEvent.getName()
                                    + " during deployment from peer but its not a ngfwManger restart or session mismatch scenario... skipping");
            }

        }

        // Runs before isCorrelationRequired, so info events are wrapped whatever the context or
        // deployment type.
        if (isInfoEvent(linaEvent)) {
            return new InfoEvent(linaEvent);
        }

        // Stops here when there is no context, during the two HA-create deployment types, or when
        // the name is not in correlationRequiredSet.
        if (!isCorrelationRequired(linaEvent)) {
            return null;
        }

        // no action unless one of the cases below applies
        MessageType eventAction = null;

        // parse clustering message;
        ClusteringMessage clusteringMessage = DeploymentHelper.parseclusteringMessage(linaEvent);
        if (null == clusteringMessage)
            return null;
        // prepare correlator event object
        String eventName = getEventName(linaEvent, clusteringMessage);
        // Null for any name that has no case in getEventName.
        if (null == eventName) {
            return null;
        }

        // do some initial activities like
        // a. update the node status ,
        boolean isMessageForMe = DeploymentHelper.isMessageForMe(clusteringMessage);

        // node state is updated and sent to ccm only for own events or on the active node
        if (linaEvent.getName().equalsIgnoreCase("Cluster-Node-State-Event")
                        && (isMessageForMe || isThisActiveNode())) {
            // Node state is persisted and reported for this node's own events on any node, and for
            // every node's events when this node is cluster master or HA active. This happens
            // before, and regardless of, the abort decision.
            logger.debug(String.format("Trying to update HA State file for nodeId: %s and state %s",
                            clusteringMessage.getNodeId(), clusteringMessage.getState()));
            DeploymentHelper.updateNodeStateAndSendMsgToCcm(clusteringMessage);

        }


        // The key combines the event name, the SELF/PEER/NA origin and the mode now in the
        // context. For example, a peer MASTER state on an HA active node becomes (MASTER, PEER,
        // HA_ACTIVE).
        CorrelatorEvent receivedEvent = getCorrelatorEvent(eventName, linaEvent, clusteringMessage);

        // A peer going DISABLED on a cluster master always lands in this branch first. That is why
        // DISABLED/PEER/CLUSTER_MASTER is never looked up as a table key.
        if (receivedEvent.getEventName().equals(NodeStatus.State.CLUSTER_STATE_DISABLED.toString()) &&
                        receivedEvent.getSelfOrPeer().equals("PEER") &&
                        receivedEvent.getCurrentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {

            // During app sync only the node being joined matters. Outside app sync, the disabled
            // node is dropped from response collection and the deployment goes on.
            if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                // If the context is not a NodeJoinContext, no action is chosen and null is
                // returned.
                if (deploymentContext instanceof NodeJoinContext) {
                    NodeJoinContext nodeJoinContext = (NodeJoinContext) deploymentContext;
                    // Example: while node 3 is joining, a DISABLED from node 5 is ignored. One
                    // from node 3 either starts an abort or is checked against the event already
                    // being handled.
                    if (clusteringMessage.getNodeId() != nodeJoinContext.getSlaveNodeId()) {
                        logger.debug(StringUtils.getPrintableMessage(linaEvent, "App sync in progress for node id : " +
                                        nodeJoinContext.getSlaveNodeId() + ", disabled event for node id : "
                                        + clusteringMessage.getNodeId() + ". Ignoring event."));
                        eventAction = new IgnoreLinaEvent(linaEvent);
                    } else if (null != deploymentContext.getCurrentEventBeingHandled()) {
                        // an abort is already under way, so apply the ignore rules of that event
                        Set<CorrelatorEvent> relatedEvents = abortEventCorrelationMap.get(
                                        getCorrelatorEventForEventUnderProcess(deploymentContext.getCurrentEventBeingHandled()));
                        // No second abort starts while another event is under way; a disabled
                        // event that is not in that event's set gets no action.
                        if (null != relatedEvents && relatedEvents.contains(receivedEvent)) {
                            logger.debug(StringUtils.getPrintableMessage(linaEvent,
                                            "Related event is being processed, hence IgnoreLinaEvent action for the event :"));
                            eventAction = new IgnoreLinaEvent(linaEvent);
                        }
                    } else {
                        logger.debug(StringUtils.getPrintableMessage(linaEvent,
                                        "received disabled event for slave,aborting app sync process"));
                        eventAction = new AbortHaDeployment(linaEvent);
                        // Recording the event sends later events through the ignore checks. The
                        // failure flag is set only on this abort path; the generic abort branch
                        // below does not set it.
                        deploymentContext.setCurrentEventBeingHandled(linaEvent);
                        deploymentContext.setLinaEventFailure(true);
                    }
                }
            } else {
                // remove the node from responseAggregator and continue with deployment

                logger.debug(StringUtils.getPrintableMessage(linaEvent,
                                "received disabled event for slave,removing node and continuing deployment"));
                eventAction = new IgnoreLinaEvent(linaEvent);
                int nodeId = clusteringMessage.getNodeId();
                // The node id comes from the clustering message, not from the sender of the lina
                // event.
                ClusteringResponseAggregator.getInstance().removeNodeId(nodeId);
            }
        } else if (receivedEvent.getEventName().equals(NodeStatus.State.CLUSTER_STATE_DISABLED.toString()) &&
                        deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE &&
                        DeploymentHelper.isDisabledDuringAutoNodeRejoin()) {
            // On a cluster slave, a DISABLED event goes to auto node rejoin handling when that
            // check holds. No action is returned, and neither the abort table nor the current
            // event is consulted.
            DeploymentHelper.processDisabledDuringAutoNodeRejoin();
        }

        else if (null == deploymentContext.getCurrentEventBeingHandled() &&
                        abortEventCorrelationMap.containsKey(receivedEvent)) {
            // The first correlated event that has a table key starts the abort and becomes the
            // event that later arrivals are compared with. Example: on HA_ACTIVE with nothing
            // under way, a self SLAVE_FAILED aborts here.
            logger.debug(StringUtils.getPrintableMessage(linaEvent,
                            "Aborting HA deployment based on lina event :"));
            eventAction = new AbortHaDeployment(linaEvent);
            // Stores the raw lina event, not its key; the key is rebuilt from it on each later
            // lookup, using the mode at that time.
            deploymentContext.setCurrentEventBeingHandled(linaEvent);
        }

        else if (null != deploymentContext.getCurrentEventBeingHandled()) {

            // since some event is under process, check whether the event received now needs to be ignored or not

            CorrelatorEvent eventBeingProcessed =
                            getCorrelatorEventForEventUnderProcess(deploymentContext.getCurrentEventBeingHandled());

            // retrieve the corresponding events to be ignored if the current event is received

            Set<CorrelatorEvent> relatedEvents = abortEventCorrelationMap.get(eventBeingProcessed);

            // check if the received event is present to be corresponding to the event under process
            if (null != relatedEvents && !relatedEvents.isEmpty() && relatedEvents.contains(receivedEvent)) {
                // Events not in the set leave eventAction null, so no second abort starts. If the
                // stored event was recorded by the app-sync branch, its key (DISABLED, PEER,
                // CLUSTER_MASTER) is not in the map, the lookup yields null and nothing is
                // ignored.
                logger.debug(StringUtils.getPrintableMessage(linaEvent,
                                "Related event is being processed, hence IgnoreLinaEvent action for the event :"));
                eventAction = new IgnoreLinaEvent(linaEvent);
            }

            // The reason is appended to the deployment status whether or not the event was
            // ignored, except when it is null or carries the marker that points to the peer's
            // event.
            if (clusteringMessage.getEventReason() != null &&
                            !clusteringMessage.getEventReason().contains(
                                            "Not Applicable:Check peer event for reason")) {
                DeploymentStatus deploymentStatus = deploymentContext.getDeploymentStatusMsg();
                deploymentStatus.appendLog(clusteringMessage.getEventReason());
            }
        } else {
            // Reached when nothing is under way and the event has no table key, for example a peer
            // SLAVE on HA_ACTIVE.
            logger.info(StringUtils.getPrintableMessage(linaEvent,
                            "EventCorrelator is not handling the event :"));
        }

        return eventAction;
    }

    private boolean isInfoEvent(MessageType linaEvent) {
        if (infoEventSet.contains(linaEvent.getName())) {
            return true;
        }
        return false;
    }

    /**
     * The null check must come first, because the later checks read the context.
     */
    private boolean isCorrelationRequired(MessageType linaEvent) {
        if (null == deploymentContext) {
            return false;
        }

        // when we are creating HA, event correlation is not required.
        if (isHaCreate(deploymentContext)) {
            logger.trace("Lina event received during HA crate/break");
            return false;
        }

        if (!correlationRequiredSet.contains(linaEvent.getName())) {
            return false;
        }

        return true;
    }


    /**
     * Treats cluster master and HA active alike as the node that records every node's state.
     */
    private boolean isThisActiveNode() {
        return (deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER)
                        || (deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE);
    }

    private boolean isHaCreate(DeploymentContext deploymentContext) {
        EnumeratedDeploymentTypes deploymentType = deploymentContext.getDeploymentType();

        return (deploymentType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY ||
                        deploymentType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY);
    }

    /**
     * Rebuilds the stored event's key from its message and the context's current mode. If the mode
     * has changed since the event was stored, the key differs from the one that started the abort.
     */
    private CorrelatorEvent getCorrelatorEventForEventUnderProcess(MessageType currentEventBeingHandled) {
        // parse clustering message;
        ClusteringMessage clusteringMessage = DeploymentHelper.parseclusteringMessage(currentEventBeingHandled);
        String eventName = getEventName(currentEventBeingHandled, clusteringMessage);
        return getCorrelatorEvent(eventName, currentEventBeingHandled, clusteringMessage);
    }


    /**
     * linaEvent is not read; getEventName must already have resolved the name.
     */
    private CorrelatorEvent getCorrelatorEvent(String eventName, MessageType linaEvent,
                    ClusteringMessage clusteringMessage) {
        String selfOrPeer = getSelfOrPeerOrNa(clusteringMessage);
        return new CorrelatorEvent(eventName, selfOrPeer, deploymentContext.getDeploymentMode());
    }

    /**
     * Node state events are named by the NodeStatus state that getNodeStateFromState maps the
     * message state to, so they match table keys built from NodeStatus.State strings. The three
     * timeout and abort events keep their own name, and any other name returns null.
     */
    private String getEventName(MessageType linaEvent, ClusteringMessage clusteringMessage) {
        String eventName = null;
        switch (linaEvent.getName()) {
            case "Cluster-Node-State-Event":
                // the event name is the node state carried in the message
                eventName =
                                DeploymentHelper.getNodeStateFromState(clusteringMessage.getState())
                                                .toString();
                break;

            case "Cluster-App-Sync-Timeout":
            case "Cluster-Hold-Request-Abort":
            case "Cluster-Hold-Request-Timeout":
                eventName = linaEvent.getName();
                break;
        }
        return eventName;
    }

    /**
     * NA only when the message has no node id. Otherwise the origin is SELF if isMessageForMe
     * holds, and PEER if not.
     */
    private String getSelfOrPeerOrNa(ClusteringMessage clusteringMessage) {
        if (!clusteringMessage.hasNodeId()) {
            return "NA";
        }
        return DeploymentHelper.isMessageForMe(clusteringMessage) ? "SELF" : "PEER";
    }

    /**
     * Returns null when no deployment or app sync is running, and when the expulsion request
     * fails; in both cases the heartbeat causes no action.
     */
    private MessageType processHeartbeatDuringDeployment(MessageType msg) {
        MessageType msgType = null;
        if (DeploymentHelper.isDeploymentInProgress() || DeploymentHelper.isAppSyncInProgress()) {

            // The sender's node id identifies the restarted node; on a cluster master outside app
            // sync, this node is looked up and expelled.
            int failedNodeId = msg.getFrom().getNodeId();
            logger.debug("Received HeartBeat during deployment, from node = " + failedNodeId);
            EnumeratedDeploymentModes dMode = deploymentContext.getDeploymentMode();
            EnumeratedDeploymentTypes dType = deploymentContext.getDeploymentType();

            // Active aborts with the restart tag and records a failure reason in the context.
            if (dMode == EnumeratedDeploymentModes.HA_ACTIVE) {
                logger.debug("Aborting deployment and rolling back only on Active");
                msgType = new AbortHaDeployment(msg, "NGFW_MANAGER_RESTARTED");
                deploymentContext.put("FAILURE_REASON", "ngfwManager restart on peer");
            } else if (dMode == EnumeratedDeploymentModes.CLUSTER_MASTER) {
                // During app sync on a master the abort carries no reason tag, unlike the other
                // abort paths here.
                if (dType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                    logger.debug("Aborting AppSync on Master");
                    msgType = new AbortHaDeployment(msg);
                    deploymentContext.put("FAILURE_REASON", "ngfwManager restart on peer");
                } else {
                    // The name lookup uses the node details table, which correlate refreshed from
                    // this same heartbeat just before.
                    NodeDetails nodeDetails =
                                    NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(failedNodeId);
                    String unitName = nodeDetails.getNodeName();
                    logger.debug("Kicking node=" + failedNodeId + " out of cluster");
                    // The expulsion request is placed in the context under CONFIG_XML before the
                    // handler is called with that context.
                    MessageType message = DeploymentHelper.createNodeExpulsionRequest(unitName);
                    deploymentContext.put("CONFIG_XML", message);
                    CdMessageHandler cdMessageHandler =
                                    CdMessageTypes.LINA_CONFIGURATION_REQ_MESSAGE.getCdMessageHandler();
                    try {
                        cdMessageHandler.sendCommandAndGetResponse(deploymentContext, -1);
                    } catch (Exception e) {
                        // On failure the node stays in the aggregator and the heartbeat gets no
                        // action.
                        logger.error("Exception while sending nodeExpulsionRequest", e);
                        return null;
                    }
                    // The node is removed and the deployment goes on only after a successful send.
                    ClusteringResponseAggregator.getInstance().removeNodeId(failedNodeId);
                    logger.debug("Ignoring the heartbeat and continuing with deploy");
                    msgType = new IgnoreLinaEvent(msg);
                }
            } else {
                // A standby with a stored mismatch flag aborts with the session-mismatch tag and
                // returns at once. Because the flag is read with containsKey, an entry stored by
                // an earlier heartbeat in the same context also counts.
                if (dMode == EnumeratedDeploymentModes.HA_STANDBY &&
                                deploymentContext.containsKey("SESSION_MISMATCH")) {
                    logger.info("Aborting deployment on Standby.A new Deployment/node join has been initiated on Active Node");
                    msgType = new AbortHaDeployment(msg, "SESSION_MISMATCH");
                    deploymentContext.put("FAILURE_REASON", "new deploy/node join initiated on active");
                    return msgType;
                }
                // The remaining modes abort with the restart tag: a standby without a mismatch
                // entry, a cluster slave, or any other mode.
                logger.debug("Aborting deployment on Standby/Slave. Deployment will be re-triggered once CD comes up on Active/Master");
                msgType = new AbortHaDeployment(msg, "NGFW_MANAGER_RESTARTED");
                deploymentContext.put("FAILURE_REASON", "ngfwManager restart on peer");
            }
        }
        return msgType;
    }
}
