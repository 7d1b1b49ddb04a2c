/*
 * Builds the systemHealth map of a telemetry JSON document. populateObject first fixes a 24-hour
 * window ending now, then fills CPU, memory, disk, throughput and feature-usage entries, in that
 * order, into an insertion-ordered map and stores it under systemHealth. CPU, memory and
 * throughput come from trending reports and are reduced to averages, peaks and lists of hour
 * ranges; only items whose hour range starts inside the window, as judged by checkTimeRanges,
 * count toward the average and the range list. Disk figures are copied from one disk-usage report.
 * Feature usage counts deployed access rules by running four graph queries inside one manually
 * managed transaction.
 */
package com.cisco.ngfw.onbox.backend.util.telemetry.populator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DiskUsageRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.TrendingReportRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.util.telemetry.utils.TelemetryPopulator;
import com.cisco.ngfw.onbox.models.EmbeddedURLFilter;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.hpm.DiskUsage;
import com.cisco.ngfw.onbox.models.hpm.PercentUsageReportItem;
import com.cisco.ngfw.onbox.models.hpm.ThroughputReportItem;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Populator for SystemHealth section of the domain block of telemetry.json file
 *
 */
public class SystemHealthPopulator implements TelemetryPopulator {
    /**
     * Keys written into the output maps; the JSON field names come straight from these values, so
     * changing one changes the telemetry output.
     */
    private static String START_TIME = "startTime";
    private static String END_TIME = "endTime";
    private static String AVG_PERCENT = "avgPercent";
    private static String PEAK_TIMES = "peakTimes";
    private static String PEAK_PERCENT = "peakPercent";
    private static String CPU_USAGE = "cpuUsage";
    private static String MEMORY_USAGE = "memoryUsage";
    private static String THROUGHPUT_USAGE = "throughputUsage";
    private static String AVG_BPS = "avgBps";
    private static String PEAK_BPS = "peakBps";
    private static String DISK_USAGE = "diskUsage";
    private static String USED_GB = "usedGb";
    private static String FREE_GB = "freeGb";
    private static String TOTAL_GB = "totalGb";
    private static String SYSTEM_HEALTH = "systemHealth";
    private static String ITEMS = "items";
    /**
     * One day in milliseconds (24 × 3600 × 1000), used to place startTime one day before endTime.
     */
    private static Long DAY_IN_MILLIS = 86400000L;
    /**
     * These bounds are reset each time populateObject runs, so every report uses the 24-hour
     * window ending at that time.
     */
    private static Long endTime = System.currentTimeMillis();
    /**
     * Computed once when the class loads; both bounds are static, so every instance, including
     * subclasses, shares them, and checkTimeRanges reads them.
     */
    private static Long startTime = endTime - DAY_IN_MILLIS;

    /**
     * Keys for the featureUsage block built by buildFeatureUsage; unlike the keys above, these are
     * per-instance fields.
     */
    private String FEATURE_USAGE = "featureUsage";

    private String URL_FILTERING = "urlFiltering";

    private String NUM_ACCESS_RULES_WITH_URL_CATEGORIES = "numAccessRulesWithUrlCategories";

    private String NUM_UNIQUE_URL_CATEGORIES_REFERENCED = "numUniqueUrlCategoriesReferenced";

    private String MALWARE = "malware";
    private String NUM_ACCESS_RULES_WITH_MALWARE = "numAccessRulesWithMalware";
    private String MALWARE_PROFILE_NAMES = "malwareProfileNames";

    private String NUM_ACCESS_RULES_WITH_THREAT = "numAccessRulesWithThreat";
    private String THREAT = "threat";
    private String IPS_POLICY_NAMES = "ipsPolicyNames";
    /**
     * Graph query returning the file policy reached from each access rule whose objectState is
     * DEPLOYED and which has no incoming PREDECESSOR relationship with action DEL; its row count
     * becomes the number of rules with malware.
     */
    private final String queryMalware = "MATCH (e:FilePolicy)<-- (a:AccessRule) "
            + "WHERE (a.objectState = 'DEPLOYED') "
            + "AND (NOT (a)<- [:PREDECESSOR {action:'DEL'}] - ()) "
            + "RETURN e";

    /**
     * Same rule filter as queryMalware, but returning intrusion policies; its row count becomes
     * numAccessRulesWithThreat.
     */
    private final String queryIPS =  "MATCH (e:IntrusionPolicy)<-- (a:AccessRule) "
            + "WHERE  (a.objectState = 'DEPLOYED') "
            + "AND (NOT (a)<- [:PREDECESSOR {action:'DEL'}] - ()) "
            + "RETURN e";

    /**
     * Same rule filter again, returning embedded URL filters; its row count becomes
     * numAccessRulesWithUrlCategories.
     */
    private final String queryURL =  "MATCH (e:EmbeddedURLFilter) <--(a:AccessRule) "
            + "WHERE (a.objectState = 'DEPLOYED') "
            + "AND (NOT (a)<- [:PREDECESSOR {action:'DEL'}] - ()) "
            + "RETURN e";

    /**
     * Follows a path of any length from a qualifying access rule to a URL category and also
     * requires the category itself to be DEPLOYED; results are deduplicated by uuid before
     * counting.
     */
    private final String queryCatURL =  "MATCH (e:URLCategory)<-[*]- (a:AccessRule) "
            + "WHERE (e.objectState = 'DEPLOYED') "
            + "AND (a.objectState = 'DEPLOYED') "
            + "AND (NOT (a)<- [:PREDECESSOR {action:'DEL'}] - ()) "
            + "RETURN e";


    private static Logger logger = LoggerFactory.getLogger(SystemHealthPopulator.class);
    @Autowired
    private TrendingReportRepository trendingReportRepository;

    @Autowired
    private DiskUsageRepository diskUsageRepository;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    /**
     * Runs the four graph queries in buildFeatureUsage.
     */
    @Autowired
    NgfwTemplate template;

    /**
     * Opens and ends the transaction that wraps those queries.
     */
    @Autowired
    protected PlatformTransactionManager txManager;

    /**
     * The bounds must be reset before any builder runs, because checkTimeRanges reads them. Keys
     * appear in systemHealth in call order, and if any builder throws, nothing is put into
     * jsonToFill.
     */
    @Override
    public void populateObject(LinkedHashMap<String,Object> jsonToFill) {

        LinkedHashMap<String, LinkedHashMap> systemHealth = new LinkedHashMap<>();
        endTime = System.currentTimeMillis();
        startTime = endTime - DAY_IN_MILLIS;
        buildCPUUsage(systemHealth);
        buildMemoryUsage(systemHealth);
        buildDiskUsage(systemHealth);
        buildThroughputUsage(systemHealth);
        buildFeatureUsage(systemHealth);
        jsonToFill.put(SYSTEM_HEALTH,systemHealth);

    }
    private void buildCPUUsage(LinkedHashMap<String,LinkedHashMap> systemHealth){
        LinkedHashMap<String, Object> cpuUsage = new LinkedHashMap<>();
        RepositoryParam param = new RepositoryParam();
        List<FilterCriteria> filterCriteria = new ArrayList<>();
        // The repository filter asks for 86400 seconds, the same day as DAY_IN_MILLIS;
        // checkTimeRanges further limits the returned items to the window set in populateObject.
        filterCriteria.add(new FilterCriteria("time_duration", "86400", ":"));
        param.setFilterCriterias(filterCriteria);
        TrendingReport<?> cpuReports = trendingReportRepository.getEntity("cpu", param);
        LinkedHashSet<PercentUsageReportItem> cpuItems = (LinkedHashSet)cpuReports.getItems();
        cpuUsage.put(START_TIME, startTime);
        cpuUsage.put(END_TIME, endTime);
        // putAll appends avgPercent, peakTimes and peakPercent after the two bounds, which fixes
        // that key order in the output.
        cpuUsage.putAll(getStatistics(cpuItems));
        systemHealth.put(CPU_USAGE, cpuUsage);
    }

    private void buildMemoryUsage(LinkedHashMap<String,LinkedHashMap> systemHealth){
        LinkedHashMap<String, Object> memoryUsage = new LinkedHashMap<>();
        RepositoryParam param = new RepositoryParam();
        List<FilterCriteria> filterCriteria = new ArrayList<>();
        filterCriteria.add(new FilterCriteria("time_duration", "86400", ":"));
        param.setFilterCriterias(filterCriteria);
        // Identical to buildCPUUsage except for the memory report key and the memoryUsage output
        // key.
        TrendingReport<?> memoryReports = trendingReportRepository.getEntity("memory", param);
        LinkedHashSet<PercentUsageReportItem> memoryItems = (LinkedHashSet)memoryReports.getItems();
        memoryUsage.put(START_TIME, startTime);
        memoryUsage.put(END_TIME, endTime);
        memoryUsage.putAll(getStatistics(memoryItems));
        systemHealth.put(MEMORY_USAGE, memoryUsage);
    }

    private void buildDiskUsage(LinkedHashMap<String,LinkedHashMap> systemHealth){
        LinkedHashMap<String, Long> diskUsage = new LinkedHashMap<>();
        RepositoryParam param = new RepositoryParam();
        List<FilterCriteria> filterCriteria = new ArrayList<>();
        filterCriteria.add(new FilterCriteria("time_duration", "86400", ":"));
        param.setFilterCriterias(filterCriteria);
        // Disk figures are copied as returned from the default entity, with no window check on
        // them.
        DiskUsage diskUsageReport = diskUsageRepository.getEntity("default", param);
        diskUsage.put(USED_GB, diskUsageReport.getUsed());
        diskUsage.put(FREE_GB, diskUsageReport.getFree());
        diskUsage.put(TOTAL_GB, diskUsageReport.getTotal());
        systemHealth.put(DISK_USAGE, diskUsage);
    }

    private void buildThroughputUsage(LinkedHashMap<String,LinkedHashMap> systemHealth){
        LinkedHashMap<String, Object> throughputUsage = new LinkedHashMap<>();
        ArrayList<HashMap> throughputUsageList = new ArrayList<>();
        LinkedHashMap<String, Object> throughputUsageInfo = new LinkedHashMap<>();
        RepositoryParam param = new RepositoryParam();
        List<FilterCriteria> filterCriteria = new ArrayList<>();
        filterCriteria.add(new FilterCriteria("time_duration", "86400", ":"));
        param.setFilterCriterias(filterCriteria);
        TrendingReport<?> throughputReport = trendingReportRepository.getEntity("throughput", param);
        LinkedHashSet<ThroughputReportItem> throughputItems = (LinkedHashSet)throughputReport.getItems();
        throughputUsage.put(START_TIME, startTime);
        throughputUsage.put(END_TIME, endTime);
        throughputUsage.putAll(getThroughputStatistics(throughputItems));
        // Unlike CPU and memory, the throughput statistics are wrapped in a one-element list under
        // items, giving the shape {items:[{startTime, endTime, avgBps, peakTimes, peakBps}]}.
        throughputUsageList.add(throughputUsage);
        throughputUsageInfo.put(ITEMS, throughputUsageList);
        systemHealth.put(THROUGHPUT_USAGE, throughputUsageInfo);
    }

    /**
     * Reduces hourly percent items to an average, a peak and a comma-separated list of hour
     * ranges. Example: in-window items with avgUsage 20.0 and 40.0 give avgPercent 30.0 and
     * peakPercent 40.0.
     */
    private LinkedHashMap<String, Object> getStatistics(LinkedHashSet<PercentUsageReportItem> items) {
        int count = 0;
        Double sum = 0D;
        Double peakPercent = 0D;
        int hourInMillis = 3600000;
        LinkedHashMap<String, Object> statsInfo = new LinkedHashMap<>();
        StringBuilder peakTimes = new StringBuilder();

        for (PercentUsageReportItem item : items) {
            // The peak is updated before the window check, so it covers every item in the report,
            // not only those counted in the average; starting at 0 means an empty report gives a
            // peak of 0.
            if (Double.compare(peakPercent, item.getAvgUsage()) < 0) {
                peakPercent = item.getAvgUsage();
            }
            // the item timestamp is taken as the end of an hour-long range
            Long rangeStartTimeStamp = item.getTimestamp() - hourInMillis;
            Long rangeEndTimeStamp = item.getTimestamp();
            // Items whose range start falls outside the window are left out of the sum, the count
            // and peakTimes.
            if (!checkTimeRanges(rangeStartTimeStamp, rangeEndTimeStamp)) {
                continue;
            }
            ArrayList<String> startEndPeaktime = new ArrayList<>();
            if (startEndPeaktime.contains(rangeEndTimeStamp.toString())) {
                continue;
            } else {
                startEndPeaktime.add(rangeStartTimeStamp.toString());
                startEndPeaktime.add(rangeEndTimeStamp.toString());
                if (peakTimes.length() != 0 ) {
                    peakTimes.append(",");
                }
                // ArrayList.toString renders the pair in brackets, so an item stamped 7200000 adds
                // "[3600000, 7200000]"; entries are joined by commas with no outer brackets.
                peakTimes.append(startEndPeaktime.toString());
                sum = sum + item.getAvgUsage();
                count++;
            }

        }

        float avgPercent = 0;
        if (count != 0) {
            // A count of 0 leaves avgPercent at 0 instead of dividing by zero; the double quotient
            // is narrowed to float.
            avgPercent = (float)(sum / count);
        }
        // Converts the double peak to float through its decimal string, so the float keeps about
        // seven significant digits.
        float peakPercentInFloat = Float.parseFloat(peakPercent.toString());
        statsInfo.put(AVG_PERCENT, avgPercent);
        // The StringBuilder object itself is stored, not a String made from it.
        statsInfo.put(PEAK_TIMES, peakTimes);
        statsInfo.put(PEAK_PERCENT, peakPercentInFloat);
        return statsInfo;
    }

    /**
     * Accepts a range when its start lies in [startTime, endTime], both ends inclusive; the range
     * end is not checked. Example: with startTime S, an item stamped S + 3600000 has range start S
     * and is kept, while one stamped S + 1000 has range start S − 3599000 and is dropped.
     * SystemHealthPopulatorMock overrides this to accept every range.
     */
    protected boolean checkTimeRanges(Long rangeStartTimeStamp, Long rangeEndTimeStamp) {
        if ((rangeStartTimeStamp >= startTime) && (rangeStartTimeStamp <= endTime)) {
            return true;
        }
        return false;
    }

    /**
     * Follows the same scheme as getStatistics for throughput values. avgBps is the double mean of
     * the in-window items, and peakBps is the largest throughput over all items, or 0 if none
     * exceeds 0. Example: in-window values 100 and 200 give avgBps 150.0 and peakBps 200.
     */
    private LinkedHashMap<String, Object> getThroughputStatistics(LinkedHashSet<ThroughputReportItem> items){
        int count = 0;
        Long sum = 0L;
        Long peakBps = 0L;
        Long hourInMillis = 3600000L;
        LinkedHashMap<String, Object> throughputStatsInfo = new LinkedHashMap<>();
        StringBuilder peakTimes = new StringBuilder();

        for (ThroughputReportItem item : items) {
            // Double.compare widens both values to double for the comparison.
            if(Double.compare(peakBps, item.getInterfaceThroughput()) < 0) {
                peakBps = item.getInterfaceThroughput();
            }

            // the item timestamp is taken as the end of an hour-long range
            Long rangeStartTimeStamp = item.getTimestamp() - hourInMillis;
            Long rangeEndTimeStamp = item.getTimestamp();
            if (!checkTimeRanges(rangeStartTimeStamp, rangeEndTimeStamp)) {
                continue;
            }
            ArrayList<String> startEndPeaktime = new ArrayList<>();
            startEndPeaktime.add(rangeStartTimeStamp.toString());
            startEndPeaktime.add(rangeEndTimeStamp.toString());
            if (peakTimes.length() != 0 ) {
                peakTimes.append(",");
            }
            peakTimes.append(startEndPeaktime.toString());
            sum = sum + item.getInterfaceThroughput();
            count++;
        }

        Double avgBps = 0D;

        if(count != 0) {
            // Casting count to double makes this a floating-point division, so a sum of 301 over 2
            // items gives 150.5 instead of 150.
            avgBps = sum / (double) count;
        }

        throughputStatsInfo.put(AVG_BPS, avgBps);
        throughputStatsInfo.put(PEAK_TIMES, peakTimes);
        throughputStatsInfo.put(PEAK_BPS, peakBps);
        return throughputStatsInfo;
    }

    private void buildFeatureUsage(LinkedHashMap<String, LinkedHashMap> systemHealth) {
        // Opens a transaction with default settings; the try block ends by committing it, and the
        // catch rolls it back.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        LinkedHashMap<String, Object> featureUsageInfo = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> urlFilteringInfo = new LinkedHashMap<>();
        LinkedHashMap<String, Object> malwareInfo = new LinkedHashMap<>();
        LinkedHashMap<String, Object> threatInfo = new LinkedHashMap<>();

        int numAccessRulesWithUrlCategories = 0;
        int numUrlFilterCategoriesReferenced = 0;

        int numAccessRulesWithMalware = 0;
        int numAccessRulesWithThreat = 0;

        // These hold the last value read in each loop; only the name lists built from them reach
        // the output.
        String cannedFilePolicy = null;
        String ipsBasePolicyType = null;

        try {
            List<FilePolicy> filePolicies = Lists.newArrayList(
                template.query(FilePolicy.class, queryMalware, Collections.emptyMap()));
            List<String> malwareProfileNames = new ArrayList<>(filePolicies.size());
            for (FilePolicy filePolicy : filePolicies) {
                // toString is called directly on getCannedFilePolicy, so every returned policy
                // needs a non-null value here.
                cannedFilePolicy = filePolicy.getCannedFilePolicy().toString();
                // The list-based dedupe keeps names in first-seen order, while the count below
                // counts all returned rows, so three rules sharing one policy give a count of 3
                // and one name.
                if (malwareProfileNames.contains(cannedFilePolicy) == false)
                    malwareProfileNames.add(cannedFilePolicy);
            }
            numAccessRulesWithMalware = filePolicies.size();
            logger.debug("Retrieved  " + numAccessRulesWithMalware + " malware rules.");
            List<IntrusionPolicy> intrusionPolicies = Lists.newArrayList(
                template.query(IntrusionPolicy.class, queryIPS, Collections.emptyMap()));
            List<String> IPSPolicyNames = new ArrayList<>(intrusionPolicies.size());
            for (IntrusionPolicy intrusionPolicy : intrusionPolicies) {
                ipsBasePolicyType = intrusionPolicy.getName();
                // IPS policies are deduplicated by name in the same way, and their count also uses
                // the full row total.
                if (IPSPolicyNames.contains(ipsBasePolicyType) == false)
                    IPSPolicyNames.add(ipsBasePolicyType);
            }
            numAccessRulesWithThreat = intrusionPolicies.size();
            logger.debug("Retrieved : " + numAccessRulesWithThreat + " threat rules");

            List<EmbeddedURLFilter> embeddedURLFilters = Lists.newArrayList(
                template.query(EmbeddedURLFilter.class, queryURL, Collections.emptyMap()));
            // No dedupe here: every returned URL filter row adds to the rule count.
            numAccessRulesWithUrlCategories = embeddedURLFilters.size();
            logger.debug("Retrieved : " + numAccessRulesWithUrlCategories+ " embeddedURL filters");

            List<URLCategory> referencedURLFilters = Lists.newArrayList(
                template.query(URLCategory.class, queryCatURL, Collections.emptyMap()));
            List<String> referencedUrlFilterCategories = new ArrayList<>(referencedURLFilters.size());
            for (URLCategory urlCategory : referencedURLFilters) {
                String uuid = urlCategory.getUuid();
                // Categories are deduplicated by uuid, so the reported figure counts distinct
                // categories, not matched paths.
                if(referencedUrlFilterCategories.contains(uuid) == false) {
                    referencedUrlFilterCategories.add(uuid);
                }
            }
            numUrlFilterCategoriesReferenced = referencedUrlFilterCategories.size();
            logger.debug("Retrieved : " + numUrlFilterCategoriesReferenced + " referenced URL catatory");

            // The output maps are filled only after all four queries succeed, so a failed query
            // leaves featureUsage out of systemHealth.
            urlFilteringInfo.put(NUM_ACCESS_RULES_WITH_URL_CATEGORIES, numAccessRulesWithUrlCategories);
            urlFilteringInfo.put(NUM_UNIQUE_URL_CATEGORIES_REFERENCED, numUrlFilterCategoriesReferenced);
            featureUsageInfo.put(URL_FILTERING, urlFilteringInfo);

            malwareInfo.put(NUM_ACCESS_RULES_WITH_MALWARE, numAccessRulesWithMalware);
            malwareInfo.put(MALWARE_PROFILE_NAMES, malwareProfileNames);
            featureUsageInfo.put(MALWARE, malwareInfo);

            threatInfo.put(NUM_ACCESS_RULES_WITH_THREAT, numAccessRulesWithThreat);
            threatInfo.put(IPS_POLICY_NAMES, IPSPolicyNames);
            featureUsageInfo.put(THREAT, threatInfo);
            systemHealth.put(FEATURE_USAGE, featureUsageInfo);
            // The commit comes last, after the results have been copied into plain maps and lists.
            txManager.commit(txStatus);
        } catch (Exception e) {
            logger.error("Unable to build the feature list  " + e.getMessage());
            txManager.rollback(txStatus);
            // Rethrowing propagates out of populateObject, so jsonToFill gets no systemHealth
            // entry. The compiler accepts rethrowing Exception here because the try block throws
            // only unchecked exceptions.
            throw e;
        }
    }
}
