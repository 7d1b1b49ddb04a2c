/*
 * Works out and caches this node's high-availability status. getEntity rebuilds the cached
 * HAStatus when it is missing, forced, or older than the validity window; the rebuild either fills
 * single-node defaults or reads local and peer states from Lina's show failover output, failover
 * history for a disabled reason, and the peer's config checksum through the messaging client, then
 * merges them into a health value. ConfigImportStatus events, delivered once initialize has
 * registered with the event bus, zero the timestamp so the next read rebuilds. Rebuilds on an
 * HA-configured node also post a PeerStatusEvent.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.antlr.ha.impl.FailoverHistoryListenerImpl;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.cache.CacheFactory;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.messaging.events.PeerStatusEvent;
import com.cisco.ngfw.onbox.messaging.models.messaging.FDMConfigStatus;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ConfigImportStatus;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.ha.HAConfigStatus;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.ha.HAHealthStatus;
import com.cisco.ngfw.onbox.models.ha.HANodeRole;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaCommandResponse;
import com.cisco.ngfw.onbox.utils.LinaCommunicatorUtils;
import com.google.common.eventbus.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Read-only operational repository: HAStatus is computed from device state, so createEntity always
 * throws.
 */
public class HAStatusRepository extends OperationalEntityRepository<HAStatus> {
    /**
     * Cache key read by getHASyncStatus; a Boolean true under this or the delta key means this
     * node is importing config.
     */
    public static final String HA_STANDBY_FULL_IMPORT_IN_PROGRESS = "HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS";
    public static final String HA_STANDBY_DETLA_IMPORT_IN_PROGRESS = "HA_STANDBY_DELTA_IMPORT_IN_PROGRESS";
    @Autowired
    ConfigDispatcherCommunicator cd;
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    ApplicationContextUtils applicationContextUtils;
    @Autowired
    NGFWEventBus ngfwEventBus;
    /**
     * Not injected; getConfigStatus looks it up from the application context on first use.
     */
    HAMessagingClientRepository haMessagingClientRepository;
    /**
     * Passed as the timeout to both Lina command paths, the dispatcher call and
     * linaCommunicatorUtils.
     */
    private final Long TIME_OUT = 20000L;
    // Cache values expiry time in seconds
    @Value("${haStatusRepository.cacheValidityInSeconds:60}")
    long CACHE_VALIDITY_SECONDS;
    /**
     * Fixed system-user param for the checksum lookup, so it does not depend on the caller's
     * param.
     */
    private RepositoryParam repositoryParam = new RepositoryParam().userName("system-user");
    @Autowired
    LinaCommunicatorUtils linaCommunicatorUtils;
    /**
     * Last stored status; getEntity returns it until cacheExpired says otherwise.
     */
    private HAStatus cachedHaStatus;
    /**
     * Epoch seconds of the last rebuild; 0 makes cacheExpired true on the next read.
     */
    private Long cacheTimeStamp = 0L;
    private static Logger logger = LoggerFactory.getLogger(HAStatusRepository.class);

    /**
     * Node states for which failover history is read to explain why the node is down.
     */
    private static List<HANodeState> nodeStateList = new ArrayList<>(Arrays
            .asList(HANodeState.HA_DISABLED_NODE, HANodeState.HA_SUSPENDED_NODE,
                    HANodeState.HA_FAILED_NODE));

    /**
     * Must run before updateHAStatusCache can receive ConfigImportStatus events.
     */
    public void initialize() {
        ngfwEventBus.register(this);
    }

    @Override
    public HAStatus createEntity(@NotNull Class<HAStatus> entityClass, @NotNull HAStatus nwObject, @NotNull RepositoryParam param) {
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    @Override
    public HAStatus getEntity(String uuid, RepositoryParam<?> param) {
        // Checked here without the lock and again inside synchronized setupEntity, so concurrent
        // callers after expiry rebuild only once, though each may fetch the HA configuration.
        if (cacheExpired(param)) {
            HAConfiguration haConfiguration = configurationEntityRepository
                    .getDeployedObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);
            setupEntity(param, haConfiguration);
        }
        // If the rebuild produced HA_UNKNOWN_NODE the previous value is kept, so this can be
        // stale, or null before any good rebuild.
        return cachedHaStatus;
    }

    @Subscribe
    public void updateHAStatusCache(ConfigImportStatus configImportStatus) {
        logger.info("Config Import Status - " + configImportStatus.getImportStatus());
        String failureReason = configImportStatus.getFailureReason();
        if (failureReason != null) {
            logger.info("peer node import failed due to - " + failureReason);
        }
        updateCache();
    }

    public void updateCache() {
        // Does not drop cachedHaStatus; with the stamp at 0, now > 0 + validity holds, so the next
        // getEntity rebuilds.
        cacheTimeStamp = 0L;
    }

    /**
     * Synchronized and rechecks expiry so a caller that waited for the lock does not redo a
     * rebuild just finished by another thread.
     */
    private synchronized void setupEntity(RepositoryParam<?> param, HAConfiguration haConfiguration) {
        if (cacheExpired(param)) {
            HAStatus haStatus = new HAStatus();
            // No deployed HA configuration, or one without a role, is reported as a healthy single
            // node.
            if (null == haConfiguration || null == haConfiguration.getNodeRole()) {
                //Node running in Single node mode.
                haStatus.setNodeRole(null);
                haStatus.setNodeState(HANodeState.SINGLE_NODE);
                haStatus.setPeerNodeState(HANodeState.HA_UNKNOWN_NODE);
                haStatus.setConfigStatus(HAConfigStatus.UNKNOWN);
                haStatus.setHaHealthStatus(HAHealthStatus.HEALTHY);
            } else {
                //Node is configured for HA
                List<HANodeState> nodeStates = getNodeStateFromLina();
                // Index 0 is this node and index 1 the peer, as built by parseResponse.
                updatePeerPresence(nodeStates.get(0), nodeStates.get(1));
                haStatus.setNodeState(nodeStates.get(0));
                haStatus.setPeerNodeState(nodeStates.get(1));
                // For disabled, suspended or failed nodes the reason comes from the last failover
                // history record; with a reason but no timestamp the timestamp is set empty, and
                // with no history both fields stay unset.
                if (nodeStateList.contains(nodeStates.get(0))) {
                    List<String> failoverData = getFailoverHistoryFromLina();
                    if (null != failoverData && !failoverData.isEmpty()) {
                        haStatus.setDisabledReason(failoverData.get(0));
                        if (failoverData.size() == 2) {
                            haStatus.setDisabledTimestamp(failoverData.get(1));
                        } else {
                            haStatus.setDisabledTimestamp("");
                        }
                    }
                } else {
                    haStatus.setDisabledReason("");
                    haStatus.setDisabledTimestamp("");
                }

                // HA is configured, but Lina's output said failover is not configured, so the node
                // is treated like a single node.
                if (HANodeState.SINGLE_NODE.equals(haStatus.getNodeState())) {
                    //Node is configured for HA, but Lina reports a single node.
                    haStatus.setNodeRole(null);
                    haStatus.setConfigStatus(HAConfigStatus.UNKNOWN);
                    haStatus.setHaHealthStatus(HAHealthStatus.HEALTHY);
                } else {
                    haStatus.setNodeRole(haConfiguration.getNodeRole());
                    // The role decides which side getConfigStatus reports as importing when
                    // checksums differ.
                    haStatus.setConfigStatus(getConfigStatus(haStatus.getNodeRole()));
                    haStatus.setHaHealthStatus(
                            getHAHealthStatus(haStatus.getConfigStatus(), haStatus.getNodeState(), haStatus.getPeerNodeState()));
                }
            }
            // Stamped even when the result is not stored below, so a failed read is not retried
            // until expiry unless nothing is cached yet.
            cacheTimeStamp = Instant.now().getEpochSecond();
            // Only a known local state replaces the cached value.
            if (haStatus.getNodeState() != HANodeState.HA_UNKNOWN_NODE
                    && haStatus.getNodeState() != HANodeState.HA_UNKNOWN_NODE) {
                cachedHaStatus = haStatus;
            }
        }
    }


    /**
     * Runs one filtered show failover through the dispatcher and returns [local, peer]. Timeout,
     * an empty response list or parse failure leave both as HA_UNKNOWN_NODE.
     */
    public List<HANodeState> getNodeStateFromLina() {
        logger.info("Getting node states from Lina");
        List<HANodeState> nodeStates = new ArrayList<>();
        nodeStates.add(HANodeState.HA_UNKNOWN_NODE);
        nodeStates.add(HANodeState.HA_UNKNOWN_NODE);
        List<String> linaCommands = new ArrayList<>();
        // The grep keeps the Failover On/Off line, the LAN interface line and the This host /
        // Other host lines, which parseResponse expects as two or four lines.
        linaCommands.add("show failover | grep (^Failover (On|Off))|(^Failover LAN Interface:)|(This host: |Other host: )(Primary|Secondary)");

        try {
            List<LinaCommandResponse> responseList = cd.runLinaCommand(ConfigDispatcherCommunicator.LinaCommandType.SHOW,
                    ConfigDispatcherCommunicator.LinaCommandAction.MERGE,
                    ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE, linaCommands, TIME_OUT);
            List<String> linaOutput = new ArrayList<>();
            if (!responseList.isEmpty()) {
                LinaCommandResponse linaResponse = responseList.get(0);
                try (Scanner scanner = new Scanner(linaResponse.getResponse())) {
                    while (scanner.hasNext()) {
                        linaOutput.add(scanner.nextLine());
                    }
                    logger.info("linaOutput is " + linaOutput);
                    nodeStates = parseResponse(linaOutput);
                } catch (IllegalStateException ie) {
                    logger.error("Error in parsing show failover command:" + linaResponse.getResponse() + ". Continuing");
                }
            } else {
                // An empty response list is thrown so the outer catch logs it and the unknown
                // defaults are returned.
                throw new IllegalStateException();
            }
        } catch (TimeoutException e) {
            logger.error("Error in parsing show failover, runLinaCommand timed out");
        } catch (IllegalStateException ie) {
            logger.error("Error in executing show failover command. Continuing...");
        }
        return nodeStates;
    }

    /**
     * Maps line count to states: two lines means failover is off, SINGLE_NODE if the second line
     * says "not Configured", else HA_SUSPENDED_NODE, with the peer left unknown; four lines parse
     * the third and fourth (This host, Other host). For example, a third line containing "Active"
     * and a fourth containing "Standby Ready" give [HA_ACTIVE_NODE, HA_STANDBY_NODE]. Any other
     * count leaves both unknown.
     */
    List<HANodeState> parseResponse(List<String> linaOutput) {
        List<HANodeState> haNodeStates = new ArrayList<>();
        haNodeStates.add(HANodeState.HA_UNKNOWN_NODE);
        haNodeStates.add(HANodeState.HA_UNKNOWN_NODE);
        try {
            if (linaOutput.size() == 2) {
                if (linaOutput.get(1).contains("not Configured")) {
                    haNodeStates.set(0, HANodeState.SINGLE_NODE);
                } else {
                    haNodeStates.set(0, HANodeState.HA_SUSPENDED_NODE); // weird state
                }
            } else if (linaOutput.size() == 4) {
                haNodeStates.set(0, parseNodeStateString(linaOutput.get(2)));
                haNodeStates.set(1, parseNodeStateString(linaOutput.get(3)));
            } else {
                throw new IllegalStateException();
            }
        } catch (IllegalStateException ie) {
            logger.error("Error in parsing show failover command's output. Continuing...");
        }
        return haNodeStates;
    }

    /**
     * Checks keywords in a fixed order and the first match wins, so a line containing both
     * "Active" and "Standby" maps to active; no match gives HA_UNKNOWN_NODE.
     */
    private HANodeState parseNodeStateString(String line) {
        HANodeState nodeState = HANodeState.HA_UNKNOWN_NODE;
        if (line.contains("Active")) {
            nodeState = HANodeState.HA_ACTIVE_NODE;
        } else if (line.contains("Standby")) {
            nodeState = HANodeState.HA_STANDBY_NODE;
        } else if (line.contains("Failed")) {
            nodeState = HANodeState.HA_FAILED_NODE;
        } else if (line.contains("Sync")) {
            nodeState = HANodeState.HA_CONFIGURATION_SYNC;
        } else if (line.contains("Disabled")) {
            nodeState = HANodeState.HA_DISABLED_NODE;
        } else if (line.contains("Negotiation")) {
            nodeState = HANodeState.HA_NEGOTIATING_NODE;
        }
        return nodeState;
    }

    /**
     * A timeout becomes an ApplicationException, which setupEntity does not catch, so it reaches
     * the getEntity caller.
     */
    private String getLinaResponse(String command) {
        //Get Lina Response
        try {
            String linaResponse = linaCommunicatorUtils.runLinaCommand(command, TIME_OUT.longValue());
            return linaResponse;
        } catch (TimeoutException te) {
            logger.error("Unable to communicate with Lina for command" + command, te);
            throw new ApplicationException("VAL.linaResponseTimedOut",
                    new String[]{"Failover History command failed to get response"});
        }
    }

    /**
     * Returns the reason and, when parseable, an ISO timestamp; null when the history has no
     * records.
     */
    private List<String> getFailoverHistoryFromLina() {
        List<String> failureData = new ArrayList<>();
        // The begin filter makes the output start at the first line containing a digit, the input
        // FailoverHistoryListenerImpl parses.
        String linaResponse = getLinaResponse("show failover history | begin [0-9]");
        logger.debug("failover history command output: " + linaResponse);
        failureData = getFailureReasonData(linaResponse);
        if (null != failureData) {
            return failureData;
        }
        return null;
    }

    /**
     * Uses only the last parsed record. Returns [reason] or [reason, isoTime], or null when no
     * records were parsed.
     */
    List<String> getFailureReasonData(String historyOutput) {
        List<String> failureData = new ArrayList<>();
        String isoTime = "";
        List<FailoverHistoryListenerImpl.FailureData> records = new ArrayList<FailoverHistoryListenerImpl.FailureData>();
        records = new FailoverHistoryListenerImpl(historyOutput).getRecords();
        logger.info("number of records of command output after antlr parsing: " + records.size());
        if (!records.isEmpty()) {
            String reason = records.get(records.size() - 1).getReason();
            logger.info("Reason for Failed/Suspended/Disabled state is " + reason);
            failureData.add(reason);
            String timestamp = records.get(records.size() - 1).getTimestamp();
            // Removing "UTC" leaves two spaces between the time and the month, which the pattern
            // below expects; line breaks are stripped so the whole string parses.
            timestamp = timestamp.replaceAll("UTC", "");
            timestamp = timestamp.replaceAll("(\\r|\\n)", "");
            SimpleDateFormat formatter;
            // Parsing and formatting both use the JVM default time zone and the 'Z' is a literal,
            // so the clock fields carry over unchanged.
            formatter = new SimpleDateFormat("HH:mm:ss  MMM dd yyyy");
            Date date;

            try {
                date = formatter.parse(timestamp);
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                isoTime = df.format(date);
                logger.debug("Date in ISO format is " + isoTime);
            } catch (ParseException e) {
                logger.error("Parsing ecxeption in converting date/time to ISO format" + e.getMessage());
            }
            logger.info("timestamp when Failed/Suspended/Disabled state happened: " + isoTime);
            // After a parse failure only the reason is returned, which setupEntity turns into an
            // empty timestamp.
            if (!isoTime.isEmpty()) {
                failureData.add(isoTime);
            }
            return failureData;
        }
        return null;
    }

    /**
     * Combines config sync and Lina state by returning the status with the larger getValue(),
     * Lina's on a tie.
     */
    private HAHealthStatus getHAHealthStatus(HAConfigStatus haConfigStatus, HANodeState currentNodeState,
                                             HANodeState peerNodeState) {
        HAHealthStatus fdmHealth = getFDMHealthStatus(haConfigStatus);
        HAHealthStatus linaHealth = getLinaHealthStatus(currentNodeState, peerNodeState);
        return (linaHealth.getValue() >= fdmHealth.getValue()) ? linaHealth : fdmHealth;
    }

    /**
     * Standby or sync nodes are judged from the peer's side by swapping the arguments: local
     * standby with peer active becomes active with peer standby, giving HEALTHY. The swap recurses
     * once at most, because both-standby/sync returns CRITICAL first.
     */
    private HAHealthStatus getLinaHealthStatus(HANodeState currentNodeState, HANodeState peerNodeState) {
        switch (currentNodeState) {
            case HA_STANDBY_NODE:
            case HA_CONFIGURATION_SYNC: // evaluate from the peer's side
                // Neither node is active: swapping again would never end.
                if (peerNodeState == HANodeState.HA_STANDBY_NODE || peerNodeState == HANodeState.HA_CONFIGURATION_SYNC) {
                    return HAHealthStatus.CRITICAL;
                }
                return getLinaHealthStatus(peerNodeState, currentNodeState);
            case HA_NEGOTIATING_NODE:
                return HAHealthStatus.PROCESSING;
            case HA_DISABLED_NODE:
            case HA_FAILED_NODE:
            case HA_UNKNOWN_NODE:
            case HA_SUSPENDED_NODE:
                return HAHealthStatus.CRITICAL;
            case SINGLE_NODE:
                return HAHealthStatus.HEALTHY;
            case HA_ACTIVE_NODE: // if this node is active consider the peer lina state
                // An active node is healthy only with a standby peer; a negotiating or syncing
                // peer is still processing, and any other peer state is critical.
                switch (peerNodeState) {
                    case HA_STANDBY_NODE:
                        return HAHealthStatus.HEALTHY;
                    case HA_NEGOTIATING_NODE:
                    case HA_CONFIGURATION_SYNC:
                        return HAHealthStatus.PROCESSING;
                    default:
                        return HAHealthStatus.CRITICAL;
                }
            default:
                return HAHealthStatus.CRITICAL;
        }
    }

    /**
     * Maps the FDM config comparison to a health level; UNKNOWN, including a peer that could not
     * be queried, counts as critical.
     */
    private HAHealthStatus getFDMHealthStatus(HAConfigStatus haConfigStatus) {
        switch (haConfigStatus) {
            case IN_SYNC:
                return HAHealthStatus.HEALTHY;
            case PRIMARY_IMPORTING_CONFIG:
            case SECONDARY_IMPORTING_CONFIG:
                return HAHealthStatus.PROCESSING;
            case OUT_OF_SYNC:
                return HAHealthStatus.UNHEALTHY;
            case UNKNOWN:
                return HAHealthStatus.CRITICAL;
            default:
                return null;
        }
    }

    /**
     * UNKNOWN when the peer query returns null. Otherwise matching deployment checksums mean
     * IN_SYNC; if they differ, a local import names this node's role as importing, a peer import
     * names the other role, and neither means OUT_OF_SYNC. Example: a secondary node with
     * differing checksums, no local import and the peer importing gives PRIMARY_IMPORTING_CONFIG.
     */
    private HAConfigStatus getConfigStatus(HANodeRole haNodeRole) {
        HAConfigStatus configStatus = HAConfigStatus.UNKNOWN;

        if (this.haMessagingClientRepository == null) {
            ApplicationContextUtils applicationContextUtils = this.applicationContextUtils;
            this.haMessagingClientRepository = ApplicationContextUtils.getAppContext().getBean(HAMessagingClientRepository.class);
        }
        FDMConfigStatus peerFDMConfig = this.haMessagingClientRepository.queryPeerFDMConfigStatus();
        if (peerFDMConfig != null) {
            String deploymentChecksum = getDeploymentChecksum();
            boolean haSyncStatus = getHASyncStatus();
            logger.info("current node FDM Config Status : { deploymentChecksum : " + deploymentChecksum + ", isImportGoingOn : "
                    + haSyncStatus + " }");
            if (deploymentChecksum.equals(peerFDMConfig.getDeploymentChecksum())) {
                configStatus = HAConfigStatus.IN_SYNC;
            } else if (haSyncStatus) {
                if (haNodeRole.equals(HANodeRole.HA_PRIMARY)) {
                    configStatus = HAConfigStatus.PRIMARY_IMPORTING_CONFIG;
                } else {
                    configStatus = HAConfigStatus.SECONDARY_IMPORTING_CONFIG;
                }
            } else if (peerFDMConfig.isHAImportInProgress()) {
                if (haNodeRole.equals(HANodeRole.HA_PRIMARY)) {
                    configStatus = HAConfigStatus.SECONDARY_IMPORTING_CONFIG;
                } else {
                    configStatus = HAConfigStatus.PRIMARY_IMPORTING_CONFIG;
                }
            } else {
                configStatus = HAConfigStatus.OUT_OF_SYNC;
            }
        }
        return configStatus;
    }

    /**
     * Empty string when no checksum object is deployed.
     */
    public String getDeploymentChecksum() {
        DeployedConfigChecksum deployedConfig = configurationEntityRepository.getDeployedObjectByUuid(DeployedConfigChecksum.class,
                "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", repositoryParam);
        if (deployedConfig == null) {
            return "";
        }
        return deployedConfig.getChecksum();
    }

    /**
     * True when either import key holds true in the shared cache; a NullPointerException while
     * getting the cache is taken to mean it is not initialized and yields false.
     */
    public boolean getHASyncStatus() {
        NGFWCache ngfwCache;
        try {
            ngfwCache = CacheFactory.getInstance().getCache();
        }
        catch (NullPointerException e) {
            logger.warn("ngfw cache has not been initialized yet, HA should not be"
                   + "in the middle of syncing anything during application startup");
            return false;
        }
        Object fullImport = ngfwCache.getKey(HA_STANDBY_FULL_IMPORT_IN_PROGRESS);
        Object deltaImport = ngfwCache.getKey(HA_STANDBY_DETLA_IMPORT_IN_PROGRESS);
        // compareTo(true) == 0 holds only for Boolean.TRUE; an absent key counts as false.
        if (fullImport != null && ((Boolean) fullImport).compareTo(true) == 0) {
            return true;
        } else if (deltaImport != null && ((Boolean) deltaImport).compareTo(true) == 0) {
            return true;
        }
        return false;
    }

    /**
     * True when nothing is cached or the caller forces it; otherwise the entry lasts
     * CACHE_VALIDITY_SECONDS. With 60 and a stamp of 1000 it expires at 1061, since the check is
     * strictly greater.
     */
    private boolean cacheExpired(RepositoryParam param) {
        if (null == cachedHaStatus || param.isForceOperation()) {
            return true;
        } else {
            return Instant.now().getEpochSecond() > cacheTimeStamp + CACHE_VALIDITY_SECONDS;
        }
    }

    public Long getCacheTimeStamp() {
        return cacheTimeStamp;
    }

    /**
     * Any state other than SINGLE_NODE, including HA_UNKNOWN_NODE, counts as HA; null throws.
     */
    public static boolean inHA(HAStatus haStatus) throws IllegalArgumentException {
        if (null == haStatus) {
            throw new IllegalArgumentException("HAStatus cannot be null");
        } else if (haStatus.getNodeState() == HANodeState.SINGLE_NODE) {
            return false;
        }
        return true;
    }

    /**
     * The peer counts as up only when one node is active and the other is standby or syncing. An
     * event is posted on every call, so subscribers also learn when the peer goes down.
     */
    void updatePeerPresence(HANodeState nodeState, HANodeState peerNodeState) {
        boolean isPeerUp = false;

        logger.info("node states from lina : " + nodeState.name() + " - " + peerNodeState.name());
        switch(nodeState) {
            case HA_STANDBY_NODE:
            case HA_CONFIGURATION_SYNC:
                switch(peerNodeState) {
                    case HA_ACTIVE_NODE:
                        isPeerUp = true;
                        break;
                }
                break;
            case HA_ACTIVE_NODE:
                switch(peerNodeState) {
                    case HA_STANDBY_NODE:
                    case HA_CONFIGURATION_SYNC:
                        isPeerUp = true;
                        break;
                }
                break;
            default:
                isPeerUp = false;
                break;
        }
        PeerStatusEvent peerStatusEvent = new PeerStatusEvent();
        peerStatusEvent.setPeerRunning(isPeerUp);
        ngfwEventBus.post(peerStatusEvent);
    }
}
