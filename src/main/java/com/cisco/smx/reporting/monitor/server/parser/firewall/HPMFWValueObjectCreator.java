/*
 * Builds the ASA_HEALTH value object for a firewall poll from attributes collected in the
 * data-processing cache. creteValueObjects runs only for the failover and ASDM commands outside
 * end-of-poll. It also waits, via canCreateHealthVO, until both commands' data are cached when
 * both are in the poll. addHealthVO copies the cached values into an HPMFWHealthData. It decides
 * whether a failover occurred by comparing host and peer failover data with the previous health
 * object in the GUI cache. The object is added only if the interface table is cached.
 */
package com.cisco.smx.reporting.monitor.server.parser.firewall;

import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.data.processor.HPMValueObjectCreatorIf;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataProcessingCache;
import com.cisco.smx.reporting.monitor.shared.data.HPMDataIf;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;
import com.cisco.smx.reporting.monitor.shared.data.RYGStatus;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWHealthData;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWIFTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMFWValueObjectCreator implements HPMValueObjectCreatorIf {

    private final Class<HPMFWValueObjectCreator> clazz = HPMFWValueObjectCreator.class;
    private static Logger logger = LoggerFactory
            .getLogger(HPMFWValueObjectCreator.class);

    private static final Integer FOVER_COMMAND = 5020;
    private static final Integer ASDM_COMMAND = 2000;
    private static final Integer[] cmds = {
        FOVER_COMMAND,
        ASDM_COMMAND
    };

    /**
     * Both command IDs must be in a poll's command list before the cache-readiness check in
     * canCreateHealthVO applies.
     */
    private static List<Integer> checkForCmds = new ArrayList<Integer>(Arrays.asList(cmds));

    // failover states
    private static final String STATE_ACTIVE = "Active";
    private static final String STATE_STANDBY_READY = "Standby Ready";
    private static final String STATE_FAILED = "Failed";
    private static final String STATE_DISABLED = "Disabled";

    /**
     * Only these two states count when a change in host status is taken as a failover.
     */
    private static final List<String> STABLE_STATES =
            Arrays.asList(STATE_ACTIVE, STATE_STANDBY_READY);

    @Override
    public Collection<HPMDataIf> creteValueObjects(HPMDataCollectionObj dataCollectionObj,
            Collection<HPMValueObjectKeys> valueObjectsKeyList) {

        Collection<HPMDataIf> valueLIst = new ArrayList<HPMDataIf>();

        // An empty list is returned at the end of the poll cycle or for any other command, so only
        // results of these two commands trigger a build.
        if (dataCollectionObj.isEndOfPollCycle() ||
                (!dataCollectionObj.getCommandID().equals(ASDM_COMMAND) &&
                !dataCollectionObj.getCommandID().equals(FOVER_COMMAND))) {
            return valueLIst;
        }

        // there is only health value object

        if(!canCreateHealthVO(dataCollectionObj))
            return valueLIst;

        // Only ASA_HEALTH produces an object; each occurrence of it in the key list adds another
        // one.
        for (HPMValueObjectKeys key: valueObjectsKeyList) {
            switch (key) {
            case ASA_HEALTH:
                addHealthVO(valueLIst, dataCollectionObj);
                break;
            default:
                break;
            }
        }

        return valueLIst;
    }

    /**
     * When the poll runs both commands, true only once FW_FOVER_HOST_REASON and MEM_USAGE are both
     * cached. Otherwise it returns true without checking. Example: list [2000] gives true; [2000,
     * 5020] with only MEM_USAGE cached gives false.
     */
    private boolean canCreateHealthVO(HPMDataCollectionObj dataCollectionObj) {
        List<Integer> commandList = dataCollectionObj.getCommandList();

        if (commandList.containsAll(checkForCmds)) {
            // we should have data for some specific attributes till now
            // check those attributes in the cache
            HPMDataProcessingCache cache = HPMDataCacheManager.getInstance().getDataProcessingCache();
            String foverSpecificAttr = (String) cache.readSingleAttr(dataCollectionObj.getPollKey(), "FW_FOVER_HOST_REASON");
            Integer hdataSpecificAttr = (Integer) cache.readSingleAttr(dataCollectionObj.getPollKey(),"MEM_USAGE");
            if (foverSpecificAttr != null && hdataSpecificAttr != null) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private void addHealthVO(Collection<HPMDataIf> valueList,
            HPMDataCollectionObj dataCollectionObj) {

        HPMDataProcessingCache cache = HPMDataCacheManager.getInstance().getDataProcessingCache();

        // Any of these reads may be null; most are passed to the setters unchanged.
        String mode = (String)cache.readSingleAttr(dataCollectionObj.getPollKey(),"MODE");
        String swVersion = (String)cache.readSingleAttr(dataCollectionObj.getPollKey(),"SW_VERSION");
        String contextMode = (String)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_CONTEXT_MODE");
        RYGStatus devHealth = (RYGStatus)cache.readSingleAttr(dataCollectionObj.getPollKey(),"DEV_HEALTH");
        Integer cpuUsage = (Integer)cache.readSingleAttr(dataCollectionObj.getPollKey(),"CPU_USAGE");
        Integer memUsage = (Integer)cache.readSingleAttr(dataCollectionObj.getPollKey(),"MEM_USAGE");
        Long memUsed = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"MEM_USED");
        Long memFree = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"MEM_FREE");

        Long conns = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_CONNS");
        Long maxConns = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_CONNS_MAX");

        Long xlates = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_TRANSLATIONS");
        Long maxXlates = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_TRANSLATIONS_MAX");

        Long connRate = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_CONNS_RATE");
        Long xlateRate = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_TRANSLATION_RATE");

        String foverStatus = (String) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_STATUS");

        Long totalThroughput = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_THROUGHPUT");
        Long totalDroppedPkts = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_DROPPED_PKTS");

        Long uptime = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_UPTIME");

        // status of the configuration modified
        Boolean configModified = (Boolean)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_CONFIG_MODIFIED");
        Long configModifiedValue = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_CONFIG_MODIFIED_VALUE");
        Long configSavedValue = (Long)cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_CONFIG_SAVED_VALUE");

        String pollKey = dataCollectionObj.getPollKey();
        // Drop counts are read as Integer and set only when present, leaving the health object's
        // own values otherwise.
        Integer aclDropCount = (Integer)cache.readSingleAttr(pollKey,"dropped_pkts_acl_drop");
        Integer scanningThreatCount = (Integer)cache.readSingleAttr(pollKey,"dropped_pkts_scanning_threat");
        Integer inspectionDropCount = (Integer)cache.readSingleAttr(pollKey,"dropped_pkts_insp_drop");
        Integer synAttackDropCount = (Integer)cache.readSingleAttr(pollKey,"dropped_pkts_syn_attack");


        HPMFWHealthData healthData = new HPMFWHealthData(dataCollectionObj.getDeviceID(), 
                dataCollectionObj.getPolledTime(), HPMValueObjectKeys.ASA_HEALTH);

        // set all the attributes in health data
        healthData.setMode(mode);
        healthData.setContextMode(contextMode);
        healthData.setDevHealth(devHealth);
        healthData.setSwVersion(swVersion);
        healthData.setCpuUsage(cpuUsage);
        healthData.setMemUsage(memUsage);
        healthData.setMemUsed(memUsed);
        healthData.setMemFree(memFree);
        healthData.setConns(conns);
        healthData.setMaxConns(maxConns);
        healthData.setXlates(xlates);
        healthData.setMaxXlates(maxXlates);
        healthData.setConnRate(connRate);
        healthData.setXlationRate(xlateRate);
        healthData.setTotalThroughput(totalThroughput);
        healthData.setTotalDroppedPkts(totalDroppedPkts);

        if (aclDropCount != null)
            healthData.setAclDropPackets(aclDropCount);
        if (scanningThreatCount != null)
            healthData.setScanningThreatDropPackets(scanningThreatCount);
        if (inspectionDropCount !=null)
            healthData.setInspectionDropPackets(inspectionDropCount);
        if (synAttackDropCount !=null)
            healthData.setSynAttackDropPackets(synAttackDropCount);

        healthData.setFailoverStatus(foverStatus);

        // check failover from 2000 or 5020 commands
        if ( foverStatus != null &&
                !foverStatus.equalsIgnoreCase("NOT_CONFIGURED") &&
                !foverStatus.equalsIgnoreCase("Not Available") ) {

            // failover is present.
            // find out which of host and peer date is the latest
            // to infer that failover occurred or not

            long deviceId = dataCollectionObj.getDeviceID();
            // On the first poll there is no previous object, so all last values stay null. Each
            // check below then needs a non-null last value and fails, and no failover is reported.
            HPMFWHealthData lastHealthVO =
                    (HPMFWHealthData)HPMDataCacheManager.getInstance().getGuiValueObjectCache().getValueObject(deviceId, HPMValueObjectKeys.ASA_HEALTH);

            Long lastFailoverDate = null;
            String lastFailoverHostStatus = null;
            String lastFailOverReason = null;
            String lastFailoverHostRole = null;

            if (lastHealthVO != null) {
                lastFailoverDate = lastHealthVO.getFailoverDate();
                lastFailoverHostStatus = lastHealthVO.getHostStatus();
                lastFailoverHostRole = lastHealthVO.getHostRole();
                lastFailOverReason = lastHealthVO.getFailoverReason();
            }

            // set the current host and peer states also
            String foverHostRole = (String) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_HOST_ROLE");
            String foverHostStatus = (String) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_HOST_STATUS");

            String foverPeerRole = (String) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_PEER_ROLE");
            String foverPeerStatus = (String) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_PEER_STATUS");

            Long foverHostDate = (Long) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_HOST_DATE");
            String foverHostReason = (String) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_HOST_REASON");

            Long foverPeerDate = (Long) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_PEER_DATE");
            String foverPeerReason = (String) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_FOVER_PEER_REASON");

            healthData.setHostRole(foverHostRole);
            healthData.setHostStatus(foverHostStatus);
            healthData.setPeerRole(foverPeerRole);
            healthData.setPeerStatus(foverPeerStatus);

            boolean setPeerDateAndReason = false;
            boolean setHostDateAndReason = false;
            long currentFailoverDate = 0;

            // The later of host and peer failover dates wins; on a tie the peer is chosen because
            // the host needs a strictly greater date. Example: host 200, peer 100 picks host; host
            // 100, peer 100 picks peer.
            if (foverHostDate != null && foverPeerDate != null) {
                if (foverHostDate.compareTo(foverPeerDate) > 0) {
                    setHostDateAndReason = true;
                }
                else {
                    setPeerDateAndReason = true;
                }
            } else if ( foverHostDate != null && foverPeerDate == null) {
                setHostDateAndReason = true;
            } else if (foverHostDate == null && foverPeerDate != null) {
                setPeerDateAndReason = true;
            }

            if (setPeerDateAndReason) {
                healthData.setFailoverDate(foverPeerDate);
                healthData.setFailoverReason(foverPeerReason);
                currentFailoverDate = foverPeerDate;
            }
            else if (setHostDateAndReason) {
                healthData.setFailoverDate(foverHostDate);
                healthData.setFailoverReason(foverHostReason);
                currentFailoverDate = foverHostDate;
            } else {
                // With neither date known, the failover date is stored as 0 and
                // currentFailoverDate stays 0, which the reset check below relies on.
                healthData.setFailoverDate((long)0);
                healthData.setFailoverReason(null);
            }

            // if the date is more than the last date/reason date
            // then failover has occurred
            int hasFailedover = 0;

            //Failover occurred because Host_Role is changed.
            if (foverHostRole != null && lastFailoverHostRole !=null && !foverHostRole.equals(lastFailoverHostRole) ) {
                hasFailedover = 1;
            }

            //Failover occurred because Host_Status is changed.
            if (foverHostStatus != null && lastFailoverHostStatus != null && STABLE_STATES.contains(foverHostStatus) && !foverHostStatus.equals(lastFailoverHostStatus)) {
                hasFailedover = 1;
            }

            // Date-based checks run only when neither role nor status change was detected.
            if (hasFailedover == 0 ) {
                // Example: last date 100 and current 150 count as a failover; equal dates do not.
                if ( lastFailoverDate != null && currentFailoverDate > lastFailoverDate ) {
                    hasFailedover = 1;
                }
                //Failover occurred because failover date is reset.
                if (lastFailoverDate != null && lastFailoverDate != 0 && currentFailoverDate == 0 ) {
                    hasFailedover = 1;
                }
                //Failover occurred because a date appears where only a reason was known before.
                if ((lastFailoverDate == null || lastFailoverDate == 0 ) && lastFailOverReason !=null && currentFailoverDate != 0 ) {
                    hasFailedover = 1;
                }
            }

            // check if there's failover occurred
            healthData.setFailoverOccurred(hasFailedover);

        } else {
            // Without a usable failover status the role, status, date and occurred fields are left
            // unset.
            logger.info(clazz.getName(), "Failover Status check from ASDM failed");
        }

        // Uptime and config fields are set whether or not failover data was available.
        healthData.setUptime(uptime);
        healthData.setConfigModified(configModified);
        healthData.setConfigModValue(configModifiedValue);
        healthData.setConfigSavedValue(configSavedValue);

        logger.debug(clazz.getName(), healthData.toString());

        ArrayList<HashMap<String,Serializable>> tableData = (ArrayList<HashMap<String,Serializable>>) cache.readSingleAttr(dataCollectionObj.getPollKey(),"FW_IF_TABLE");
        // Without the interface table the built object is discarded, so creteValueObjects returns
        // an empty list for this poll.
        if (tableData == null){
            logger.error(clazz.getName(), "Interface Table is null. Aborting device health status calculation...");
            return ;
        }
        HPMFWIFTable ifTable = new HPMFWIFTable(tableData);
        healthData.setIfTable(ifTable);
        valueList.add(healthData);

        logger.debug(clazz.getName(), valueList.toString());
    }

}
