/*
 * Builds and caches an HAStatus snapshot for this device from three sources: the deployed HA
 * configuration, failover states parsed from a LINA "show failover" command, and a comparison of
 * this node's deployed checksum with the status the peer reports. getEntity returns the cached
 * snapshot and rebuilds it through the synchronized setupEntity only when there is none, when the
 * param forces it, or when it is older than CACHE_VALIDITY_SECONDS. updateCache and incoming
 * ConfigImportStatus events expire it by zeroing the timestamp. Each HA rebuild also posts a
 * PeerStatusEvent. The health rating is whichever of the LINA-derived and config-derived ratings
 * has the higher numeric value.
 */
package com.cisco.ngfw.onbox.backend.repositories;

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
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class HAStatusRepository extends OperationalEntityRepository<HAStatus>
{


    @Autowired
    ConfigDispatcherCommunicator cd;

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ApplicationContextUtils applicationContextUtils;

    @Autowired
    NGFWEventBus ngfwEventBus;

    HAMessagingClientRepository haMessagingClientRepository;

    /**
     * Timeout passed to every runLinaCommand call. If it expires, the TimeoutException is logged
     * and both node states stay HA_UNKNOWN_NODE.
     */
    private final Long TIME_OUT = 20000L;


    /**
     * Cache lifetime in seconds, 60 when the property is absent. It is compared against epoch
     * seconds in cacheExpired.
     */
    @Value("${haStatusRepository.cacheValidityInSeconds:60}")
    long CACHE_VALIDITY_SECONDS;

    /**
     * Fixed system-user param used only to read the deployed checksum, independent of whatever
     * param the caller passed.
     */
    private RepositoryParam repositoryParam = new RepositoryParam<>().userName("system-user");

    /**
     * Null means no snapshot has been built yet, which makes cacheExpired report true.
     */
    private HAStatus cachedHaStatus;
    /**
     * Epoch second of the last rebuild. Zero makes the snapshot count as expired, because any
     * current epoch second exceeds 0 plus the validity period.
     */
    private Long cacheTimeStamp = 0L;

    private static Logger logger = LoggerFactory.getLogger(HAStatusRepository.class);

    /**
     * Must be called before updateHAStatusCache can receive events, since the event bus only
     * delivers to registered objects.
     */
    public void initialize() {
        ngfwEventBus.register(this);
    }

    @Override
    public HAStatus createEntity(@NotNull Class<HAStatus> entityClass, @NotNull HAStatus nwObject, @NotNull RepositoryParam param) {
        // HA status is only derived, never created, so any create attempt fails with a generic
        // error.
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    @Override
    public HAStatus getEntity(String uuid, RepositoryParam<?> param) {
        // Unlocked pre-check so that reads of a fresh snapshot skip the lock. The uuid is not
        // consulted, because there is only one snapshot.
        if (cacheExpired(param)) {
            setupEntity(param);
        }
        return cachedHaStatus;
    }

    @Subscribe
    public void updateHAStatusCache(ConfigImportStatus configImportStatus) {
        logger.info("Config Import Status - " + configImportStatus.getImportStatus());
        String failureReason = configImportStatus.getFailureReason();
        if (failureReason != null)
            logger.info("peer node import failed due to - " + failureReason);
        updateCache();
    }

    public void updateCache() {
        cacheTimeStamp = 0L;
    }

    private synchronized void setupEntity(RepositoryParam<?> param) {
        // Checked again under the lock because another thread may have rebuilt the snapshot while
        // this one was waiting.
        if (cacheExpired(param)) {
            HAStatus haStatus = new HAStatus();
            // The node role on the deployed configuration decides between the HA branch and the
            // single-node branch.
            HAConfiguration haConfiguration = configurationEntityRepository.getDeployedObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);

            if ((null != haConfiguration) && (null != haConfiguration.getNodeRole()))
            {
                haStatus.setNodeRole(haConfiguration.getNodeRole());

                // This code fetches current node and peer node states from LINA.
                List<HANodeState> nodeStates =  getNodeStateFromLina();
                // getNodeStateFromLina always returns two entries: index 0 is this node and index
                // 1 is the peer. The peer presence event is posted before the snapshot is stored.
                updatePeerPresence(nodeStates.get(0), nodeStates.get(1));
                haStatus.setNodeState(nodeStates.get(0));
                haStatus.setPeerNodeState(nodeStates.get(1));

                // Config status needs the role, and health needs the config status plus both node
                // states, so these two steps must run in this order.
                haStatus.setConfigStatus(getConfigStatus(haStatus.getNodeRole()));
                haStatus.setHaHealthStatus(getHAHealthStatus(haStatus.getConfigStatus(), haStatus.getNodeState(), haStatus.getPeerNodeState()));
            } else {
                // No deployed HA configuration with a node role, treat as a single node
                haStatus.setNodeRole(null);
                haStatus.setNodeState(HANodeState.SINGLE_NODE);
                haStatus.setPeerNodeState(HANodeState.HA_UNKNOWN_NODE);
                haStatus.setConfigStatus(HAConfigStatus.UNKNOWN);
                haStatus.setHaHealthStatus(HAHealthStatus.HEALTHY);
            }
            // The timestamp and snapshot are written last, inside the lock, so a rebuild that
            // throws leaves the previous snapshot and timestamp untouched.
            cacheTimeStamp = Instant.now().getEpochSecond();
            cachedHaStatus = haStatus;
        }
    }

    /**
     * Both states start as HA_UNKNOWN_NODE, so a timeout, an empty response list or a parse
     * failure returns [HA_UNKNOWN_NODE, HA_UNKNOWN_NODE]. The grep keeps the "Failover On/Off"
     * line, the "Failover LAN Interface:" line, and the "This host:" or "Other host:" lines that
     * mention Primary or Secondary.
     */
    public List<HANodeState> getNodeStateFromLina() {
        logger.info("Getting node states from Lina");
        List<HANodeState> nodeStates = new ArrayList<>();
        nodeStates.add(HANodeState.HA_UNKNOWN_NODE);
        nodeStates.add(HANodeState.HA_UNKNOWN_NODE);
        List<String> linaCommands = new ArrayList<>();
        linaCommands.add("show failover | grep (^Failover (On|Off))|(^Failover LAN Interface:)|" +
                "(This host: |Other host: )(Primary|Secondary)");
        try {
            List<LinaCommandResponse> responseList = cd.runLinaCommand(
                    ConfigDispatcherCommunicator.LinaCommandType.SHOW, ConfigDispatcherCommunicator.LinaCommandAction.MERGE, ConfigDispatcherCommunicator.LinaCommandErrorAction.CONTINUE,
                    linaCommands, TIME_OUT);
            List<String> linaOutput = new ArrayList<>();
            if (responseList.isEmpty())
            {
                // Caught by the outer IllegalStateException handler, which logs the error and
                // returns the unknown defaults.
                throw new IllegalStateException();
            }
            LinaCommandResponse linaResponse = responseList.get(0);
            // Splits the merged response into lines. hasNext stops once only whitespace remains,
            // so trailing blank lines are not counted toward the line totals that parseResponse
            // checks.
            try (Scanner scanner = new Scanner(linaResponse.getResponse())) {
                while (scanner.hasNext()) {
                    linaOutput.add(scanner.nextLine());
                }
                nodeStates = parseResponse(linaOutput);
            } catch (IllegalStateException ie) {
                logger.error("Error in parsing show failover command:" + linaResponse.getResponse() + ". Continuing");
            }
        } catch (TimeoutException e) {
            logger.error("Error in parsing show failover, runLinaCommand timed out");
        } catch (IllegalStateException ie) {
            logger.error("Error in executing show failover command. Continuing...");
        }

        return nodeStates;
    }

    /**
     * Interprets the filtered output by line count. With two lines, a second line containing "not
     * Configured" gives SINGLE_NODE, and anything else gives HA_SUSPENDED_NODE, with the peer left
     * unknown. With four lines, the lines at index 2 and 3 are parsed for self and peer; for
     * example, lines containing "Active" and then "Standby" give [HA_ACTIVE_NODE,
     * HA_STANDBY_NODE]. Any other count is logged and both entries stay unknown.
     */
    List<HANodeState> parseResponse(List<String> linaOutput)
    {
        List<HANodeState> haNodeStates = new ArrayList<>();
        haNodeStates.add(HANodeState.HA_UNKNOWN_NODE);
        haNodeStates.add(HANodeState.HA_UNKNOWN_NODE);
        try {
            if (linaOutput.size() == 2) {
                if (linaOutput.get(1).contains("not Configured"))
                {
                    haNodeStates.set(0, HANodeState.SINGLE_NODE);
                }
                else {
                    haNodeStates.set(0, HANodeState.HA_SUSPENDED_NODE);
                }
            } else {

                if ((linaOutput.size() == 4)) {
                    haNodeStates.set(0, parseNodeStateString(linaOutput.get(2)));
                    haNodeStates.set(1, parseNodeStateString(linaOutput.get(3)));
                } else {
                    throw new IllegalStateException();
                }
            }

        } catch (IllegalStateException ie) {
            logger.error("Error in parsing show failover command's output. Continuing...");
        }
        return haNodeStates;
    }

    /**
     * Keywords are tested case-sensitively in a fixed order and the first match wins, so a line
     * containing both "Active" and "Sync" maps to HA_ACTIVE_NODE. A line with no keyword maps to
     * HA_UNKNOWN_NODE.
     */
    private HANodeState parseNodeStateString(String line)
    {
        HANodeState nodeState = HANodeState.HA_UNKNOWN_NODE;
        if (line.contains("Active"))
        {
            nodeState = HANodeState.HA_ACTIVE_NODE;
        }
        else if (line.contains("Standby"))
        {
            nodeState = HANodeState.HA_STANDBY_NODE;
        }
        else if (line.contains("Failed"))
        {
            nodeState = HANodeState.HA_FAILED_NODE;
        }
        else if (line.contains("Sync"))
        {
            nodeState = HANodeState.HA_CONFIGURATION_SYNC;
        }
        else if (line.contains("Disabled"))
        {
            nodeState = HANodeState.HA_DISABLED_NODE;
        }
        else if (line.contains("Negotiation"))
        {
            nodeState = HANodeState.HA_NEGOTIATING_NODE;
        }
        return nodeState;
    }

    private HAHealthStatus getHAHealthStatus(HAConfigStatus haConfigStatus, HANodeState currentNodeState, HANodeState peerNodeState) {
        HAHealthStatus fdmHealth = getFDMHealthStatus(haConfigStatus);
        HAHealthStatus linaHealth = getLinaHealthStatus(currentNodeState, peerNodeState);

        // On a tie the LINA rating is returned.
        return (linaHealth.getValue() >= fdmHealth.getValue()) ?  linaHealth: fdmHealth; // Return the status with the higher value
    }


    /**
     * Ratings are judged from the active node's point of view: an active node is HEALTHY only when
     * paired with a standby peer, and is PROCESSING while the peer is negotiating or syncing.
     */
    private HAHealthStatus getLinaHealthStatus(HANodeState currentNodeState, HANodeState peerNodeState) {
        switch (currentNodeState) {
            case HA_ACTIVE_NODE: {
                switch (peerNodeState) {
                    case HA_STANDBY_NODE:
                        return HAHealthStatus.HEALTHY;
                    case HA_NEGOTIATING_NODE:
                    case HA_CONFIGURATION_SYNC:
                        return HAHealthStatus.PROCESSING;
                    default:
                         return HAHealthStatus.CRITICAL;
                }
            }

            case HA_STANDBY_NODE:
            case HA_CONFIGURATION_SYNC: {
                // Neither node is active, evaluating from the peer's side would never end
                if (peerNodeState == HANodeState.HA_STANDBY_NODE || peerNodeState == HANodeState.HA_CONFIGURATION_SYNC) {
                    return HAHealthStatus.CRITICAL;
                }
                // The arguments are swapped so the peer's state drives the result. For example,
                // this node standby with an active peer becomes (active, standby) and gives
                // HEALTHY; this node syncing with an active peer becomes (active, sync) and gives
                // PROCESSING; a failed peer gives CRITICAL.
                return getLinaHealthStatus(peerNodeState, currentNodeState);
            }

            case HA_DISABLED_NODE: {
                return HAHealthStatus.CRITICAL;
            }

            case HA_NEGOTIATING_NODE: {
                return HAHealthStatus.PROCESSING;
            }

            case SINGLE_NODE: {
                return HAHealthStatus.HEALTHY;
            }

            case HA_SUSPENDED_NODE:
            case HA_UNKNOWN_NODE:
            case HA_FAILED_NODE: {
                return HAHealthStatus.CRITICAL;
            }

            default:
                return HAHealthStatus.CRITICAL;
        }
    }

    /**
     * An import on either node counts as PROCESSING. UNKNOWN, which getConfigStatus also returns
     * when the peer does not answer, maps to CRITICAL.
     */
    private HAHealthStatus getFDMHealthStatus(HAConfigStatus haConfigStatus) {
        switch (haConfigStatus) {
            case PRIMARY_IMPORTING_CONFIG:
            case SECONDARY_IMPORTING_CONFIG: {
                return HAHealthStatus.PROCESSING;
            }
            case OUT_OF_SYNC: {
                return HAHealthStatus.UNHEALTHY;
            }
            case IN_SYNC: {
                return HAHealthStatus.HEALTHY;
            }
            case UNKNOWN: {
                return HAHealthStatus.CRITICAL;
            }
        }
        return null;
    }

    /**
     * Starts as UNKNOWN, which is kept when the peer returns no status. The messaging repository
     * is looked up from the application context on first use and then reused.
     */
    private HAConfigStatus getConfigStatus(HANodeRole haNodeRole) {
        HAConfigStatus configStatus = HAConfigStatus.UNKNOWN;

        if (haMessagingClientRepository == null)
        {
            // Fetched lazily from the static application context rather than injected.
            haMessagingClientRepository = ApplicationContextUtils.getAppContext().getBean(HAMessagingClientRepository.class);
        }

        FDMConfigStatus peerFDMConfig = haMessagingClientRepository.queryPeerFDMConfigStatus();

        if (peerFDMConfig != null ) {
            // Returns an empty string rather than null, so the equals call below always has a
            // receiver.
            String deploymentChecksum = getDeploymentChecksum();
            boolean haSyncStatus = getHASyncStatus();
            logger.info("current node FDM Config Status : { deploymentChecksum : " + deploymentChecksum + ", " + "isImportGoingOn : " + haSyncStatus + " }");

            // logic to determine the config status of the HA pair.

            if (deploymentChecksum.equals(peerFDMConfig.getDeploymentChecksum())) {
                // Checksum is matching, so both nodes are in sync.
                configStatus = HAConfigStatus.IN_SYNC;
            } else {
                // Checksums differ, so check the import status of this node and then of the peer.
                if (haSyncStatus) {
                    // peer nodes checksum did not match, hence without worrying whether peer import is going on or not, we will first check that import is going on on this node.
                    if (haNodeRole.equals(HANodeRole.HA_PRIMARY)) {
                        configStatus = HAConfigStatus.PRIMARY_IMPORTING_CONFIG;
                    } else {
                        configStatus = HAConfigStatus.SECONDARY_IMPORTING_CONFIG;
                    }
                } else if (peerFDMConfig.isHAImportInProgress()) {
                    //If we are not in an import process but our peer is, the peer is importing
                    if (haNodeRole.equals(HANodeRole.HA_PRIMARY)) {
                        // Roles are mirrored here: if this node is primary, the importing peer is
                        // the secondary, and the other way round.
                        configStatus = HAConfigStatus.SECONDARY_IMPORTING_CONFIG;
                    } else {
                        configStatus = HAConfigStatus.PRIMARY_IMPORTING_CONFIG;
                    }
                } else {
                    configStatus = HAConfigStatus.OUT_OF_SYNC;
                }
            }
        }
        return configStatus;
    }

    /**
     * Reads the checksum of the deployed configuration with the fixed system-user param. When
     * nothing is deployed it returns an empty string instead of null.
     */
    public String getDeploymentChecksum() {
        DeployedConfigChecksum deployedConfig = configurationEntityRepository.getDeployedObjectByUuid(DeployedConfigChecksum.class, "7eeefb4b-f5f8-4a63-962e-de12edf5e4e6", repositoryParam);
        if (deployedConfig == null) {
            return "";
        } else {
            return deployedConfig.getChecksum();
        }
    }

    /**
     * Returns true when either the full-import or the delta-import flag in the shared cache is
     * Boolean true. Missing keys or false values give false. The stored values are cast to
     * Boolean, so any other type there would throw ClassCastException.
     */
    public boolean getHASyncStatus() {
        NGFWCache ngfwCache;
        try {
            ngfwCache = CacheFactory.getInstance().getCache();
        } catch (NullPointerException e) {
            logger.warn("ngfw cache has not been initialized yet, HA should not be"
                    + "in the middle of syncing anything during application startup");
            return false;
        }
        Object fullImport = ngfwCache.getKey("HA_STANDBY_FULL_FDM_IMPORT_IN_PROGRESS");
        Object deltaImport = ngfwCache.getKey("HA_STANDBY_DELTA_IMPORT_IN_PROGRESS");

        if (fullImport != null && ((Boolean) fullImport).compareTo(true) == 0) {
            return true;
        }

        if (deltaImport != null && ((Boolean) deltaImport).compareTo(true) == 0) {
            return true;
        }

        return false;
    }


    /**
     * The comparison is strict. With a timestamp T and validity 60, the snapshot is still fresh at
     * T+60 and expired at T+61.
     */
    private boolean cacheExpired(RepositoryParam param) {
        if ((null == cachedHaStatus) || param.isForceOperation()) {
            return true;
        }
        return (Instant.now().getEpochSecond() > (cacheTimeStamp + CACHE_VALIDITY_SECONDS));
    }

    public Long getCacheTimeStamp() {
        return cacheTimeStamp;
    }


    /**
     * Every node state other than SINGLE_NODE counts as being in HA, including unknown, suspended
     * and failed states.
     */
    public static boolean inHA (HAStatus haStatus) throws IllegalArgumentException {
        if (null == haStatus) {
            throw new IllegalArgumentException("HAStatus cannot be null");
        }

        if (haStatus.getNodeState() == HANodeState.SINGLE_NODE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The peer counts as up only in an active/standby pairing: this node active with the peer
     * standby or syncing, or this node standby or syncing with the peer active. The event is
     * posted on every call, whether the result is true or false.
     */
    private void updatePeerPresence(HANodeState nodeState, HANodeState peerNodeState)
    {
        boolean isPeerUp = false;
        switch (nodeState)
        {
            case HA_ACTIVE_NODE: {
                switch (peerNodeState) {
                    case HA_STANDBY_NODE:
                    case HA_CONFIGURATION_SYNC:
                        isPeerUp = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            case HA_STANDBY_NODE:
            case HA_CONFIGURATION_SYNC: {
                switch (peerNodeState) {
                    case HA_ACTIVE_NODE:
                        isPeerUp = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                isPeerUp = false;
                break;
        }
        PeerStatusEvent peerStatusEvent = new PeerStatusEvent();
        peerStatusEvent.setPeerRunning(isPeerUp);
        ngfwEventBus.post(peerStatusEvent);
    }
}
