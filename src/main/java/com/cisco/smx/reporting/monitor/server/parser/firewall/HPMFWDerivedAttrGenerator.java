/*
 * Computes derived firewall attributes for one poll from values already in the data-processing
 * cache, returning only the keys it could compute. Throughput and dropped-packet totals are sums
 * over the cached interface table. Device health is set to UNKNOWN when that table exists. The
 * config-modified flag compares the cached modification value with the one held by the device's
 * previous ASA_HEALTH value object in the GUI cache.
 */
package com.cisco.smx.reporting.monitor.server.parser.firewall;

import com.cisco.smx.reporting.monitor.data.processor.HPMDerviedAttrGeneratorIf;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataCacheManager;
import com.cisco.smx.reporting.monitor.server.common.cache.HPMDataProcessingCache;
import com.cisco.smx.reporting.monitor.shared.HPMServerUtil;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;
import com.cisco.smx.reporting.monitor.shared.data.RYGStatus;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWHealthData;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWIFTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMFWDerivedAttrGenerator implements HPMDerviedAttrGeneratorIf {

    private final Class<HPMFWDerivedAttrGenerator> clazz = HPMFWDerivedAttrGenerator.class;
    private static Logger logger = LoggerFactory
            .getLogger(HPMFWDerivedAttrGenerator.class);
    public static int count = 0;
    @Override
    public HashMap<String, Serializable> generateDerivedAttrs(
            String cacheKeyPrefix, Collection<String> remainingDerAttrkeyList) {
        HashMap<String, Serializable> map = new HashMap<String, Serializable>();
        HPMDataProcessingCache cache = HPMDataCacheManager.getInstance().getDataProcessingCache();
        // The device ID is parsed from the poll prefix and used only for the GUI-cache lookup of
        // the previous health object.
        long deviceId = HPMServerUtil.getDeviceIDFromPollPrefix(cacheKeyPrefix);

        for ( String key: remainingDerAttrkeyList) {
            // Either key fills both totals, so requesting both repeats the same computation.
            // Without a cached interface table the key is skipped and neither total appears in the
            // result.
            if (key.equalsIgnoreCase("FW_THROUGHPUT") ||
                    key.equalsIgnoreCase("FW_DROPPED_PKTS") ) {
                ArrayList<HashMap<String,Serializable>> table =
                        (ArrayList<HashMap<String,Serializable>>) cache.readSingleAttr(cacheKeyPrefix, "FW_IF_TABLE");
                if (table == null)
                    continue;
                long totalThroughput  = 0;
                long totalDroppedPkt  = 0;
                for (HashMap<String, Serializable> row: table) {
                    Long tpt =  (Long) row.get("FW_IF_THROUGHPUT");
                    // Each row must hold Long values for both per-interface keys; a missing one is
                    // unboxed from null and throws NullPointerException. Example: rows with
                    // throughput 100 and 250 give FW_THROUGHPUT 350.
                    totalThroughput += tpt;
                    Long drpPkts   = (Long)row.get("FW_IF_DROPPED_PKTS");
                    totalDroppedPkt += drpPkts;
                }

                map.put("FW_THROUGHPUT", new Long(totalThroughput));
                map.put("FW_DROPPED_PKTS", new Long(totalDroppedPkt));
            } else if(key.equalsIgnoreCase("DEV_HEALTH")) {
                Integer cpuUsage = (Integer) cache.readSingleAttr(cacheKeyPrefix, "CPU_USAGE");
                Integer memUsage = (Integer) cache.readSingleAttr(cacheKeyPrefix, "MEM_USAGE");
                ArrayList<HashMap<String,Serializable>> table =
                        (ArrayList<HashMap<String,Serializable>>) cache.readSingleAttr(cacheKeyPrefix, "FW_IF_TABLE");
                // Without the interface table, DEV_HEALTH is left out of the result instead of
                // being set.
                if (table == null){
                    logger.error(clazz.getName(), "Interface Table is null. Aborting device health status calculation...");
                    continue;
                }
                HPMFWIFTable ifTable = new HPMFWIFTable(table);
                // health is not calculated yet; always reported as unknown
                RYGStatus devHealth = RYGStatus.UNKNOWN;
                map.put("DEV_HEALTH", devHealth);
            } else if(key.equalsIgnoreCase("FW_CONFIG_MODIFIED")
                    ) {
                boolean configModified = false;
                HPMFWHealthData health =
                        (HPMFWHealthData)HPMDataCacheManager.getInstance().getGuiValueObjectCache().getValueObject(deviceId, HPMValueObjectKeys.ASA_HEALTH);
                long prevConfModifiedValue = health.getConfigModValue();
                Long configModValue = (Long) cache.readSingleAttr(cacheKeyPrefix, "FW_CONFIG_MODIFIED_VALUE");
                // Example: previous value 7 and current 9 give true; equal values give false.
                if (prevConfModifiedValue != configModValue.longValue())
                    configModified = true;
                map.put("FW_CONFIG_MODIFIED", configModified);
            }
        }

        return map;
    }

}
