/*
 * Builds the system-health section of a telemetry message. It gathers CPU, memory and throughput
 * statistics from a trending-report repository, disk usage from a disk-usage repository, and a
 * feature-usage summary from graph queries over deployed access rules, file policies, file rules,
 * intrusion policies and URL categories. populateObject first resets the static one-day window and
 * then calls each builder. Each builder puts its own map under a fixed key into one ordered map,
 * which is then appended to the message builder. Both report repositories are optional injections,
 * so their sections are left out when the repository is null. Feature usage runs inside one
 * explicit transaction, which is committed on success and rolled back and rethrown on an
 * exception.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.filepolicy.FileList;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileRuleActionType;
import com.cisco.ngfw.onbox.models.filepolicy.enums.MalwareAnalysisOptions;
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
import java.util.Map;
import java.util.Set;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Implements TelemetryPopulator through populateObject. checkTimeRanges is protected and every
 * other method is a private helper called from populateObject.
 */
public class SystemHealthPopulator implements TelemetryPopulator {

    /** Field Name. */
    private static final String START_TIME = "startTime";

    /** Field Value. */
    private static final String END_TIME = "endTime";

    /** Field Value. */
    private static final String AVG_PERCENT = "avgPercent";

    /** Field Value. */
    private static final String PEAK_TIMES = "peakTimes";

    /** Field Value. */
    private static final String PEAK_PERCENT = "peakPercent";

    /** Field Value. */
    private static final String CPU_USAGE = "cpuUsage";

    /** Field Value. */
    private static final String MEMORY_USAGE = "memoryUsage";

    /** Field Name. */
    private static final String THROUGHPUT_USAGE = "throughputUsage";

    /** Field Value. */
    private static final String AVG_BPS = "avgBps";

    /** Field Value. */
    private static final String PEAK_BPS = "peakBps";

    /** Field Value. */
    private static final String DISK_USAGE = "diskUsage";

    /** Field Value. */
    private static final String USED_GB = "usedGb";

    /** Field Value. */
    private static final String FREE_GB = "freeGb";

    /** Field Value. */
    private static final String TOTAL_GB = "totalGb";

    /** Field Name. */
    private static final String SYSTEM_HEALTH = "systemHealth";

    /** Field Name. */
    private static final String ITEMS = "items";

    /** Field Name. */
    private static final String TIME_DURATION = "time_duration";

    /** Default Time Duration. */
    private static final String DEFAULT_DURATION = "86400";

    /** Constants. */
    private static final String EQUALS = ":";

    /** Constants. */
    private static final Long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    /** End of the reporting window, reset each time the report is populated. */
    private static Long endTime = System.currentTimeMillis();

    /** Start of the reporting window, one day before the end. */
    private static Long startTime = endTime - DAY_IN_MILLIS;

    /** Constant - Feature Usage. */
    private static final String FEATURE_USAGE = "featureUsage";

    /** Constant - URL Filtering. */
    private static final String URL_FILTERING = "urlFiltering";

    /** Num of access rules with URL categories. */
    private static final String NUM_ACCESS_RULES_WITH_URL_CATEGORIES = "numAccessRulesWithUrlCategories";

    /** Number of unique and referenced URL categories. */
    private static final String NUM_UNIQUE_URL_CATEGORIES_REFERENCED = "numUniqueUrlCategoriesReferenced";

    /** Constant - Malware. */
    private static final String MALWARE = "malware";

    /** Number of access rules which uses File/Malware Policy. */
    private static final String NUM_ACCESS_RULES_WITH_MALWARE = "numAccessRulesWithMalware";

    /** File/Malware Policy names. */
    private static final String MALWARE_PROFILE_NAMES = "malwareProfileNames";

    /** Number of access rules which uses threat (IPS) policy. */
    private static final String NUM_ACCESS_RULES_WITH_THREAT = "numAccessRulesWithThreat";

    /** Number of Policies with Inspect Archive option enabled. */
    private static final String NUM_INSPECT_ARCHIVE_ENABLED_POLICIES = "inspectArchiveEnabledPolicies";

    /** Number of policies with clean list option enabled. */
    private static final String NUM_CLEAN_LIST_ENABLED_POLICIES = "cleanListEnabledPolicies";

    /** Number of hashes present in the Clean List. */
    private static final String NUM_CLEAN_LIST_HASHES = "cleanListHashCount";

    /** Number of policies with custom list option enabled. */
    private static final String NUM_CUSTOM_DETECTION_ENABLED_POLICIES = "customDetectionListEnabledPolicies";

    /** Number of hashes present in the custom list. */
    private static final String NUM_CUSTOM_DETECTION_HASHES = "customDetectionHashCount";

    /** Number of File Rules which have file capture option enabled. */
    private static final String NUM_CAPTURE_FILE_ENABLED_RULES = "captureFileEnabledRules";

    /** Number of File Rules which have local malware analysis option enabled. */
    private static final String NUM_LOCAL_MALWARE_ANALYSIS_ENABLED_RULES = "localMalwareAnalysisEnabledRules";

    /** Number of "Malware Block" Rules of Type File Rule. */
    private static final String NUM_MALWARE_BLOCK_RULES = "malwareBlockRules";

    /** Number of "Malware Cloud Lookup" Rules of Type File Rule. */
    private static final String NUM_MALWARE_CLOUD_LOOKUP_RULES = "malwareCloudLookupRules";

    /** Number of "Block File" Rules of Type File Rule. */
    private static final String NUM_BLOCK_FILE_RULES = "blockFileRules";

    /** Number of "Detect File" Rules of Type File Rule. */
    private static final String NUM_DETECT_FILE_RULES = "detectFileRules";

    /** Captured File Disk Usage. */
    private static final String CAPTURED_FILE_DISK_USAGE = "capturedFileDiskUsage";

    /** Constant - Threat. */
    private static final String THREAT = "threat";

    /** IPS- policy names. */
    private static final String IPS_POLICY_NAMES = "ipsPolicyNames";

    /** Fetch all File Policies that are referenced in an Access Rule. */
    private static final String QUERY_FILE_POLICY = "MATCH (e:FilePolicy)<-- (a:AccessRule) WHERE "
            + "(a.objectState = 'DEPLOYED') AND "
            + "(NOT (a)<- [:PREDECESSOR {action:'DEL'}] - ()) "
            + "RETURN e, COUNT(a) as acrulecount";

    /** File rules from NEXT connections. */
    private static final String QUERY_FILE_RULES = "MATCH (f:FileRule)-[rel:NEXT]-()"
            + " WHERE (f.objectState = 'DEPLOYED') AND (NOT (f)<- [:PREDECESSOR" 
            + " {action:'DEL'}] - ())"
            + " MATCH (n:FilePolicy)--(a:AccessRule) WHERE (a.objectState = 'DEPLOYED')"
            + " AND (rel.containerUuid=n.uuid)"
            + " RETURN f UNION ALL MATCH (f:FileRule) "
            + "WHERE (f.objectState = 'DEPLOYED') AND (NOT (f)<- [:PREDECESSOR {action:'DEL'}] - ()) "
            + "MATCH (n:FilePolicy)--(a:AccessRule) WHERE (a.objectState = 'DEPLOYED') "
            + "AND (f.uuid=n.containedTailUuid AND n.containedTailUuid = n.containedHeadUuid) "
            + "RETURN DISTINCT f";

    /** Fetch all Intrusion Policies referenced by deployed Access Rules. */
    private static final String QUERY_IPS = "MATCH (e:IntrusionPolicy)<-- (a:AccessRule) WHERE "
            + " (a.objectState = 'DEPLOYED') AND (NOT (a)<- [:PREDECESSOR {action:'DEL'}] - ()) "
            + "RETURN e";

    /** Fetch all Access Rule reference with EmbeddedURLFilter. */
    private static final String QUERY_ACCESS_WITH_URL = "MATCH (e:URLCategory)<--"
            + "(:URLCategoryMatcher)<--(:EmbeddedURLFilter)<--(a:AccessRule) WHERE "
            + "(e.objectState = 'DEPLOYED') AND (a.objectState = 'DEPLOYED') AND (NOT "
            + "(a)<- [:PREDECESSOR {action:'DEL'}] - ()) "
            + "RETURN a";

    /** Query to fetch the referenced URL Categories. */
    private static final String QUERY_CAT_URL = "MATCH (e:URLCategory)<-[*]- (a:AccessRule) WHERE"
            + " (e.objectState = 'DEPLOYED') AND (a.objectState = 'DEPLOYED') AND "
            + "(NOT (a)<- [:PREDECESSOR "
            + "{action:'DEL'}] - ()) RETURN e";

    /** Logger. */
    private static Logger logger = LoggerFactory.getLogger(SystemHealthPopulator.class);

    /** Trending Report repository. */
    @Autowired(required = false)
    private OperationalEntityRepository<TrendingReport> trendingReportRepository;

    /** DiskUsage Report repository. */
    @Autowired(required = false)
    private OperationalEntityRepository<DiskUsage> diskUsageRepository;

    /** Template. */
    @Autowired
    private NgfwTemplate template;

    /** Transaction manager for initiating neo4j transaction. */
    @Autowired
    private PlatformTransactionManager txManager;

    /** Configuration Entity Repository. */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /** ProcessTaskHelper. */
    @Autowired
    private ProcessTaskHelper processTaskHelper;

    /**
     * Shared by every instance and used only for the two FileList lookups in fetchMalwareInfo,
     * which run under the user name "system-user".
     */
    private static RepositoryParam repositoryParam = new RepositoryParam().userName("system-user");

    /**
     * The window must be reset before any builder runs, because buildCPUUsage, buildMemoryUsage,
     * buildThroughputUsage and checkTimeRanges all read the static startTime and endTime. Since
     * those fields are static, every instance of this class sees the window set by the most recent
     * call.
     */
    @Override
    public void populateObject(SseMessage.Builder messageBuilder) {
        // Insertion order fixes the key order of the output: cpuUsage, memoryUsage, diskUsage,
        // throughputUsage, then featureUsage, with absent sections skipped.
        LinkedHashMap<String, LinkedHashMap> systemHealth = new LinkedHashMap();
        // Example: if the clock reads 100,000,000 ms, endTime is 100,000,000 and startTime becomes
        // 100,000,000 - 86,400,000 = 13,600,000.
        endTime = System.currentTimeMillis();
        startTime = endTime - DAY_IN_MILLIS;

        // These checks only log and do not stop the method; the same null tests are repeated below
        // to decide which builders run.
        if (trendingReportRepository == null) {
            logger.info("Trending repository not found, perhaps eventing bridge is not included. "
                    + "Statistics such as CPU, Memory, and Throughput will NOT be included in System Health Telemetry Report");
        }

        if (diskUsageRepository == null) {
            logger.info("Disk usage repository not found, perhaps eventing bridge is not included. "
                    + "Disk usage statistics will NOT be included in System Health Telemetry Report");
        }

        // Without this guard, the builders would call getEntity on a null repository and throw
        // NullPointerException.
        if (trendingReportRepository != null) {
            buildCPUUsage(systemHealth);
            buildMemoryUsage(systemHealth);
        }
        if (diskUsageRepository != null) {
            buildDiskUsage(systemHealth);
        }
        if (trendingReportRepository != null) {
            buildThroughputUsage(systemHealth);
        }

        // Feature usage is built whatever the repositories are, and an exception from it
        // propagates out of populateObject after the rollback.
        buildFeatureUsage(systemHealth);
        // The whole ordered map goes under the single key "systemHealth".
        messageBuilder.append(SYSTEM_HEALTH, systemHealth);
    }

    /**
     * Builds cpuUsage JSON.
     *
     * @param systemHealth
     */
    private void buildCPUUsage(LinkedHashMap<String, LinkedHashMap> systemHealth) {
        // setting start time and end time
        LinkedHashMap<String, Object> cpuUsage = new LinkedHashMap<>();
        // Each builder makes its own RepositoryParam with one filter: time_duration compared to
        // "86400" using the operator string held in EQUALS.
        RepositoryParam param = new RepositoryParam();
        List<FilterCriteria> filterCriteria = new ArrayList<>();
        filterCriteria
                .add(new FilterCriteria(TIME_DURATION, DEFAULT_DURATION, EQUALS));
        param.setFilterCriterias(filterCriteria);
        // The report is requested by the id "cpu". The cast on the next line is unchecked, so an
        // unexpected element type would only surface as a ClassCastException when getStatistics
        // reads the items.
        TrendingReport<?> cpuReports = trendingReportRepository.getEntity("cpu", param);
        LinkedHashSet<PercentUsageReportItem> cpuItems = ((TrendingReport<PercentUsageReportItem>) cpuReports).getItems();
        // These are the window timestamps set when populateObject starts, so every report built in
        // one call shares the same window.
        cpuUsage.put(START_TIME, startTime);
        cpuUsage.put(END_TIME, endTime);
        // Appends avgPercent, peakTimes and peakPercent after the two window keys, so every
        // percent section has five keys in that order.
        cpuUsage.putAll(getStatistics(cpuItems));
        systemHealth.put(CPU_USAGE, cpuUsage);
    }

    /**
     * Builds memoryUsage JSON.
     *
     * @param systemHealth
     */
    private void buildMemoryUsage(LinkedHashMap<String, LinkedHashMap> systemHealth) {
        // setting start time and end time
        LinkedHashMap<String, Object> memoryUsage = new LinkedHashMap<>();
        // Same steps as buildCPUUsage, but the report id is "memory" and the map goes under
        // memoryUsage.
        RepositoryParam param = new RepositoryParam();
        List<FilterCriteria> filterCriteria = new ArrayList<>();
        filterCriteria
                .add(new FilterCriteria(TIME_DURATION, DEFAULT_DURATION, EQUALS));
        param.setFilterCriterias(filterCriteria);
        TrendingReport<?> memoryReports = trendingReportRepository.getEntity("memory", param);
        LinkedHashSet<PercentUsageReportItem> memoryItems = ((TrendingReport<PercentUsageReportItem>) memoryReports).getItems();
        memoryUsage.put(START_TIME, startTime);
        memoryUsage.put(END_TIME, endTime);
        memoryUsage.putAll(getStatistics(memoryItems));

        systemHealth.put(MEMORY_USAGE, memoryUsage);
    }

    /**
     * Builds diskUsage JSON.
     *
     * @param systemHealth
     */
    private void buildDiskUsage(LinkedHashMap<String, LinkedHashMap> systemHealth) {
        // The values are copied straight from the report's getters without any unit conversion.
        LinkedHashMap<String, Long> diskUsage = new LinkedHashMap<>();
        // need to fetch "used", "total", "free"
        RepositoryParam param = new RepositoryParam();
        List<FilterCriteria> filterCriteria = new ArrayList<>();
        filterCriteria
                .add(new FilterCriteria(TIME_DURATION, DEFAULT_DURATION, EQUALS));
        param.setFilterCriterias(filterCriteria);
        // The disk report is fetched under the id "default" with the same duration filter as the
        // trending reports.
        DiskUsage diskUsageReport = diskUsageRepository.getEntity("default", param);
        diskUsage.put(USED_GB, diskUsageReport.getUsed());
        diskUsage.put(FREE_GB, diskUsageReport.getFree());
        diskUsage.put(TOTAL_GB, diskUsageReport.getTotal());

        systemHealth.put(DISK_USAGE, diskUsage);
    }

    /**
     * Builds Throughput Usage JSON.
     *
     * @param systemHealth
     */
    private void buildThroughputUsage(LinkedHashMap<String, LinkedHashMap> systemHealth) {
        // Throughput is nested one level deeper than CPU and memory: throughputUsage maps to
        // {items: [ {startTime, endTime, avgBps, peakTimes, peakBps} ]}.
        LinkedHashMap<String, Object> throughputUsage = new LinkedHashMap<>();
        ArrayList<HashMap> throughputUsageList = new ArrayList<>();
        LinkedHashMap<String, Object> throughputUsageInfo = new LinkedHashMap<>();
        RepositoryParam param = new RepositoryParam();
        List<FilterCriteria> filterCriteria = new ArrayList<>();
        filterCriteria
                .add(new FilterCriteria(TIME_DURATION, DEFAULT_DURATION, EQUALS));
        param.setFilterCriterias(filterCriteria);
        // The report id is "throughput", and the cast to ThroughputReportItem items is unchecked,
        // as in buildCPUUsage.
        TrendingReport<?> throughputReport = trendingReportRepository.getEntity("throughput", param);
        LinkedHashSet<ThroughputReportItem> throughputItems = ((TrendingReport<ThroughputReportItem>) throughputReport).getItems();
        throughputUsage.put(START_TIME, startTime);
        throughputUsage.put(END_TIME, endTime);
        throughputUsage.putAll(getThroughputStatistics(throughputItems));
        // The items list always holds exactly this one map.
        throughputUsageList.add(throughputUsage);
        throughputUsageInfo.put(ITEMS, throughputUsageList);
        systemHealth.put(THROUGHPUT_USAGE, throughputUsageInfo);
    }

    /**
     * Gets Statistics.
     *
     * @param items
     * @return
     */
    private LinkedHashMap<String, Object> getStatistics(LinkedHashSet<PercentUsageReportItem> items) {
        // The peak is the largest getAvgUsage over every item, and it is taken before the window
        // check, so an item outside the window can still set it. The average and peakTimes include
        // only items whose one-hour range starts inside the window. Example: in-window items with
        // usage 20.0 and 40.0 give sum 60.0, count 2 and avgPercent 30.0.
        int count = 0;
        Double sum = 0.0;
        Double peakPercent = 0.0;
        // 3,600,000 ms, which fits in an int.
        int hourInMillis = 1000 * 60 * 60;
        LinkedHashMap<String, Object> statsInfo = new LinkedHashMap<>();
        StringBuilder peakTimes = new StringBuilder();
        for (PercentUsageReportItem item : items) {
            if (Double.compare(peakPercent, item.getAvgUsage()) < 0) {
                peakPercent = item.getAvgUsage();
            }
            //Get Peak Time with from timestamp - 1 hour and to timestamp
            Long rangeStartTimeStamp = item.getTimestamp() - hourInMillis;
            // The item's timestamp ends its range, and the range starts one hour earlier.
            Long rangeEndTimeStamp = item.getTimestamp();
            // Example: with startTime 13,600,000, an item stamped 17,000,000 has range start
            // 13,400,000, so it is left out of the average and peakTimes but may already have
            // raised peakPercent.
            if (!checkTimeRanges(rangeStartTimeStamp, rangeEndTimeStamp)) {
                continue;
            }
            ArrayList<String> startEndPeaktime = new ArrayList<String>();
            if (startEndPeaktime.contains(rangeEndTimeStamp.toString())) {
                continue;
            }
            startEndPeaktime.add(rangeStartTimeStamp.toString());
            startEndPeaktime.add(rangeEndTimeStamp.toString());
            // The comma goes only between entries, giving "[s1, e1],[s2, e2]" with no trailing
            // separator.
            if (peakTimes.length() != 0) {
                peakTimes.append(',');
            }
            // ArrayList.toString renders the pair as "[start, end]" with a comma and a space.
            peakTimes.append(startEndPeaktime.toString());
            sum = sum + item.getAvgUsage();
            count = count + 1;
        }
        // An empty set, or one with no in-window item, yields 0 instead of dividing by zero.
        float avgPercent = 0;
        if (count != 0) {
            avgPercent = (float) (sum.doubleValue() / count);
        }

        //Float Type
        float peakPercentInFloat = Float.parseFloat(peakPercent.toString());

        // peakTimes is stored as the StringBuilder object itself, not a String, while the two
        // percentages are floats.
        statsInfo.put(AVG_PERCENT, avgPercent);
        statsInfo.put(PEAK_TIMES, peakTimes);
        statsInfo.put(PEAK_PERCENT, peakPercentInFloat);

        return statsInfo;
    }

    /*
     * check peakTimes are between given start time and end time
     */
    protected boolean checkTimeRanges(Long rangeStartTimeStamp, Long rangeEndTimeStamp) {
        // True when the range start lies inside the reporting window, both ends inclusive; the
        // range end is never compared. Example: with endTime 90,000,000 and startTime 3,600,000, a
        // start of 3,600,000 passes and a start of 3,599,999 fails.
        if (rangeStartTimeStamp >= startTime && rangeStartTimeStamp <= endTime) {
            return true;
        }
        return false;
    }

    /**
     * Gets Through put Statistics.
     *
     * @param items
     * @return
     */
    private LinkedHashMap<String, Object> getThroughputStatistics(LinkedHashSet<ThroughputReportItem> items) {
        // Follows the same pattern as getStatistics, using Long sums and a Long peak over
        // getInterfaceThroughput. As there, the peak is taken over all items, while the average
        // and peakTimes use only in-window items.
        int count = 0;
        Long sum = 0L;
        Long peakBps = 0L;
        // The L suffix makes the product a long; the value is 3,600,000.
        Long hourInMillis = 1000 * 60 * 60L;
        LinkedHashMap<String, Object> throughputStatsInfo = new LinkedHashMap<>();
        StringBuilder peakTimes = new StringBuilder();
        for (ThroughputReportItem item : items) {
            // Double.compare widens both values to double, and peakBps stays 0 if no item is above
            // zero.
            if (Double.compare(peakBps, item.getInterfaceThroughput()) < 0) {
                peakBps = item.getInterfaceThroughput();
            }
            //Get Peak Time with from timestamp - 1 hour and to timestamp
            Long rangeStartTimeStamp = item.getTimestamp() - hourInMillis;
            Long rangeEndTimeStamp = item.getTimestamp();
            if (!checkTimeRanges(rangeStartTimeStamp, rangeEndTimeStamp)) {
                continue;
            }
            ArrayList<String> startEndPeaktime = new ArrayList<String>();
            startEndPeaktime.add(rangeStartTimeStamp.toString());
            startEndPeaktime.add(rangeEndTimeStamp.toString());
            if (peakTimes.length() != 0) {
                peakTimes.append(',');
            }
            peakTimes.append(startEndPeaktime.toString());
            sum = sum + item.getInterfaceThroughput();
            count = count + 1;
        }
        // The sum is cast to double before dividing, so the fraction is kept. Example: 1000 and
        // 3001 give 4001 / 2 = 2000.5, where integer division would give 2000.
        double avgBps = 0;
        if (count != 0) {
            avgBps = (double) sum / count;
        }

        throughputStatsInfo.put(AVG_BPS, avgBps);
        throughputStatsInfo.put(PEAK_TIMES, peakTimes);
        // peakBps is stored as a Long, whereas avgBps is a double.
        throughputStatsInfo.put(PEAK_BPS, peakBps);
        return throughputStatsInfo;
    }

    /**
     * Opens one transaction with Spring's default definition, then runs all feature queries inside
     * it, including those in fetchMalwareInfo. It commits after the featureUsage map is stored, or
     * rolls back and rethrows on any exception.
     */
    private void buildFeatureUsage(final LinkedHashMap<String, LinkedHashMap> systemHealth) {

        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        LinkedHashMap<String, Object> featureUsageInfo = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> urlFilteringInfo = new LinkedHashMap<>();
        LinkedHashMap<String, Object> threatInfo = new LinkedHashMap<>();

        // These counters are placed in the maps only inside the try, so a failure leaves no
        // featureUsage key in systemHealth.
        int numAccessRulesWithUrlCategories = 0;
        int numUrlFilterCategoriesReferenced = 0;
        int numAccessRulesWithThreat = 0;
        String ipsBasePolicyType = null;
        try {
            // Get all Intrusion Policies
            List<IntrusionPolicy> intrusionPolicies = Lists.newArrayList(template.query(IntrusionPolicy.class, QUERY_IPS,
                    Collections.<String, Object> emptyMap()));

            // Intrusion policy names are de-duplicated by name with List.contains, keeping the
            // first-seen order of the query results.
            List<String> IPSPolicyNames = new ArrayList(intrusionPolicies.size());

            for (IntrusionPolicy intrusionPolicy : intrusionPolicies) {
                // Used only as a scratch variable holding the current policy's name.
                ipsBasePolicyType = intrusionPolicy.getName();
                if (!IPSPolicyNames.contains(ipsBasePolicyType)) {
                    IPSPolicyNames.add(ipsBasePolicyType);
                }
            }
            // The count is taken before name de-duplication, so it is the number of policies the
            // query returned, not the number of distinct names.
            numAccessRulesWithThreat = intrusionPolicies.size();
            logger.debug("Retrieved : " + numAccessRulesWithThreat + " threat rules");

            // Get Embedded URL filters.
            List<AccessRule> listAccessRulewithURLCategories = Lists.newArrayList(template.query(AccessRule.class, QUERY_ACCESS_WITH_URL,
                    Collections.<String, Object> emptyMap()));
            // Counts access rules that reach a deployed URL category through a URLCategoryMatcher
            // and an EmbeddedURLFilter. The rule must be deployed and have no PREDECESSOR edge
            // with action DEL.
            numAccessRulesWithUrlCategories = listAccessRulewithURLCategories.size();
            logger.info("Retrieved : " + numAccessRulesWithUrlCategories + " embeddedURL filters");

            // Get Referenced url filters.
            List<URLCategory> referencedURLFilters = Lists.newArrayList(template.query(URLCategory.class, QUERY_CAT_URL,
                    Collections.<String, Object> emptyMap()));
            // QUERY_CAT_URL follows a variable-length path, so a category reached at any depth
            // from a deployed rule is counted, once per distinct uuid.
            List<String> referencedUrlFilterCategories = new ArrayList<>(referencedURLFilters.size());
            for (URLCategory urlCategory : referencedURLFilters) {
                String uuid = urlCategory.getUuid();
                if (!referencedUrlFilterCategories.contains(uuid)) {
                    referencedUrlFilterCategories.add(uuid);
                }
            }
            numUrlFilterCategoriesReferenced = referencedUrlFilterCategories.size();
            logger.info("Retrieved : " + numUrlFilterCategoriesReferenced + " referenced URL catatory");

            // The urlFiltering section holds exactly these two integer entries.
            urlFilteringInfo.put(NUM_ACCESS_RULES_WITH_URL_CATEGORIES, numAccessRulesWithUrlCategories);
            urlFilteringInfo.put(NUM_UNIQUE_URL_CATEGORIES_REFERENCED, numUrlFilterCategoriesReferenced);
            featureUsageInfo.put(URL_FILTERING, urlFilteringInfo);

            // Any exception thrown while building the malware section falls into the catch below
            // and rolls back the transaction.
            featureUsageInfo.put(MALWARE, fetchMalwareInfo());

            threatInfo.put(NUM_ACCESS_RULES_WITH_THREAT, numAccessRulesWithThreat);
            threatInfo.put(IPS_POLICY_NAMES, IPSPolicyNames);
            featureUsageInfo.put(THREAT, threatInfo);
            // featureUsage is added only after all three subsections are filled: urlFiltering,
            // malware and threat.
            systemHealth.put(FEATURE_USAGE, featureUsageInfo);
            txManager.commit(txStatus);

        } catch (Exception e) {
            // Logs only the exception message. The rethrow of the caught Exception compiles
            // because of precise rethrow, meaning only unchecked exceptions can leave the try
            // block.
            logger.error("Unable to build the feature list  " + e.getMessage());
            txManager.rollback(txStatus);
            throw e;
        }
    }

    /** File Policy Related Attributes. */
    private Map<String, Object> fetchMalwareInfo() {
        // Gathers policy-level flags and hash counts, rule-level action counts, and the du size of
        // the file-capture directory. Every count starts at 0, and the disk usage starts as an
        // empty string.
        LinkedHashMap<String, Object> malwareInfo = new LinkedHashMap<>();
        String filePolicyNames = null;

        //Declaring with default values;
        Integer inspectArchiveEnabledPoliciesCount = 0;
        Integer cleanListEnabledPoliciesCount = 0;
        Integer cleanListHashCount = 0;
        Integer customListEnabledPoliciesCount = 0;
        Integer customDetectionListHashCount = 0;
        Integer captureFileEnabledRulesCount = 0;
        Integer localMalwareEnabledRulesCount = 0;
        Integer malwareBlockRulesCount = 0;
        Integer malwareCloudLookupRulesCount = 0;
        Integer detectFileRulesCount = 0;
        Integer blockFileRulesCount = 0;
        String capturedFileDiskUsage = "";

        logger.info("{} BEGIN: Started fetching Telemetry data for File Policy configuration", DateUtils.getCurrentDateTimeString());
        // Get all File Policies referenced by access rules
        Result defaultSet;
        // Each row holds a FilePolicy under "e" and, under "acrulecount", the number of deployed,
        // non-deleted access rules pointing at it.
        defaultSet = template.query(QUERY_FILE_POLICY, Collections.<String, Object> emptyMap());

        List<String> malwareProfileNames = new ArrayList<>();
        List<String> filePoliciesUuids = new ArrayList<>();
        int accessRulesWithMalwareCount = 0;

        // A row's rule count is added before the uuid check, so a repeated policy row still adds
        // to the total. Example: rows (P1, 2) and (P2, 1) give accessRulesWithMalwareCount 3 and
        // two profile names.
        for (Map<String, Object> row : defaultSet) {
            FilePolicy filePolicy = (FilePolicy) row.get("e");
            // The Cypher COUNT value comes back as a boxed Long and is unboxed here.
            long accessRuleRefCount = (long) row.get("acrulecount");
            accessRulesWithMalwareCount += accessRuleRefCount;
            // The uuid check makes each policy count once toward the inspect-archive, clean-list
            // and custom-list tallies.
            if (filePoliciesUuids.contains(filePolicy.getUuid())) {
                continue;
            }
            filePoliciesUuids.add(filePolicy.getUuid());
            // Names are de-duplicated separately from uuids, so two policies with the same name
            // add one entry to malwareProfileNames but are both counted in the flag tallies.
            filePolicyNames = filePolicy.getName();
            if (!malwareProfileNames.contains(filePolicyNames)) {
                malwareProfileNames.add(filePolicyNames);
            }

            if (filePolicy.getInspectArchives()) {
                inspectArchiveEnabledPoliciesCount++;
            }

            if (filePolicy.getEnableCleanList()) {
                cleanListEnabledPoliciesCount++;
            }

            if (filePolicy.getEnableCustomDetectionList()) {
                customListEnabledPoliciesCount++;
            }
        }

        // The clean list is looked up by a fixed uuid only when at least one policy enables it. If
        // no deployed object is found, the hash count stays 0.
        if (cleanListEnabledPoliciesCount > 0) {
            FileList cleanList =
                    configurationEntityRepository.getDeployedObjectByUuid(FileList.class,
                            "00000008-0000-0000-0000-000000000001", repositoryParam);
            cleanListHashCount = (null != cleanList) ? cleanList.getFileListCount() : 0;
        }

        // The custom detection list follows the same rule: it is looked up by its own fixed uuid
        // only when some policy enables it, and a missing object gives 0.
        if (customListEnabledPoliciesCount > 0) {
            FileList customList =
                    configurationEntityRepository.getDeployedObjectByUuid(FileList.class,
                            "00000009-0000-0000-0000-000000000001", repositoryParam);
            customDetectionListHashCount = (null != customList) ? customList.getFileListCount() : 0;
        }

        // The five policy-level entries go in first. The rule-level entries, disk usage, rule
        // total and names are appended later in this order.
        malwareInfo.put(NUM_INSPECT_ARCHIVE_ENABLED_POLICIES, inspectArchiveEnabledPoliciesCount);
        malwareInfo.put(NUM_CLEAN_LIST_ENABLED_POLICIES, cleanListEnabledPoliciesCount);
        malwareInfo.put(NUM_CLEAN_LIST_HASHES, cleanListHashCount);
        malwareInfo.put(NUM_CUSTOM_DETECTION_ENABLED_POLICIES, customListEnabledPoliciesCount);
        malwareInfo
                .put(NUM_CUSTOM_DETECTION_HASHES, customDetectionListHashCount);

        // Fetching all deployed FileRules
        List<FileRule> fileRules =
                Lists.newArrayList(template.query(FileRule.class, QUERY_FILE_RULES, Collections
                        .<String, Object> emptyMap()));

        // QUERY_FILE_RULES joins two result sets. One holds rules linked by NEXT edges inside a
        // policy used by a deployed access rule. The other holds the single rule of such a policy
        // whose head and tail uuids match. UNION ALL keeps duplicates across the two parts, and
        // only the second part uses DISTINCT. A rule can add to the capture and local-analysis
        // counters as well as to at most one action counter.
        for (FileRule fileRule : fileRules) {
            // Enable file Capture
            if (!fileRule.getStoreFiles().isEmpty()) {
                captureFileEnabledRulesCount++;
            }

            // A rule counts toward local malware analysis only when its option set contains
            // LOCAL_MALWARE_ANALYSIS.
            Set<MalwareAnalysisOptions> configuredMalwareAnalysisOptions =
                    fileRule.getMalwareAnalysisOptions();
            if ((!configuredMalwareAnalysisOptions.isEmpty())
                    && (configuredMalwareAnalysisOptions
                            .contains(MalwareAnalysisOptions.LOCAL_MALWARE_ANALYSIS))) {
                localMalwareEnabledRulesCount++;
            }

            // Malware Block Rules
            if (FileRuleActionType.MALWARE_BLOCK.equals(fileRule.getRuleAction())) {
                // The constant is on the left of equals, so a rule with a null action matches none
                // of the four action checks.
                malwareBlockRulesCount++;
            }

            // Malware Cloud Lookup Rules
            if (FileRuleActionType.MALWARE_CLOUD_LOOKUP.equals(fileRule.getRuleAction())) {
                malwareCloudLookupRulesCount++;
            }

            // Detect File Rules
            if (FileRuleActionType.DETECT_FILES.equals(fileRule.getRuleAction())) {
                detectFileRulesCount++;
            }

            // Block File Rules
            if (FileRuleActionType.BLOCK_FILES.equals(fileRule.getRuleAction())) {
                blockFileRulesCount++;
            }
        }
        // Runs du -sh on the capture directory through bash, with a timeout of 8000 passed to
        // executeWithTimeout.
        final String[] findCommand = new String[] {"bash", "-c", "du -sh /ngfw/var/sf/fileCapture"};
        final ProcessResponse response = processTaskHelper.executeWithTimeout(findCommand, 8000L, true);
        // A non-zero exit logs the process output and leaves capturedFileDiskUsage as the empty
        // string.
        final int exitCode = response.getExitCode();
        if (exitCode != 0) {
            logger.error("Execution of command du -sh /ngfw/var/sf/fileCapture to fetch the capturedFileDiskUsage has failed " + response.getResult().toString());
        } else {
            final List<String> resultsList = response.getResult();
            if (null != resultsList && resultsList.size() > 0) {

                final String output = resultsList.get(0);
                // The first whitespace-separated token of the du output is the size
                if (null != output && !output.isEmpty()) {
                    // du -sh prints "<size><tab><path>", so "1.5G\t/ngfw/var/sf/fileCapture"
                    // splits into "1.5G" and the path, and "1.5G" is kept. Only the first output
                    // line is read.
                    final String[] diskUsageValue = output.trim().split("\\s+");
                    capturedFileDiskUsage =
                            (null != diskUsageValue && diskUsageValue.length > 0) ? diskUsageValue[0] : null;
                }
            }
        }

        // capturedFileDiskUsage is stored as the raw du size string, or "" when the command failed
        // or printed nothing.
        malwareInfo.put(NUM_CAPTURE_FILE_ENABLED_RULES, captureFileEnabledRulesCount);
        malwareInfo.put(NUM_LOCAL_MALWARE_ANALYSIS_ENABLED_RULES, localMalwareEnabledRulesCount);
        malwareInfo.put(NUM_MALWARE_BLOCK_RULES, malwareBlockRulesCount);
        malwareInfo.put(NUM_MALWARE_CLOUD_LOOKUP_RULES, malwareCloudLookupRulesCount);
        malwareInfo.put(NUM_BLOCK_FILE_RULES, blockFileRulesCount);
        malwareInfo.put(NUM_DETECT_FILE_RULES, detectFileRulesCount);
        malwareInfo.put(CAPTURED_FILE_DISK_USAGE, capturedFileDiskUsage);
        malwareInfo.put(NUM_ACCESS_RULES_WITH_MALWARE, accessRulesWithMalwareCount);
        malwareInfo.put(MALWARE_PROFILE_NAMES, malwareProfileNames);

        // The per-key dump is built only when debug logging is on, which avoids concatenating
        // strings otherwise.
        if (logger.isDebugEnabled()) {
            logger.debug("BEGIN - File And Malware Telemetry data: ");
            for (String key : malwareInfo.keySet()) {
                logger.debug(key + " : " + malwareInfo.get(key));
            }
            logger.debug("END - File And Malware Telemetry data ");
        }

        logger.info("{} END: Completed fetching Telemetry data for File Policy configuration",
                DateUtils.getCurrentDateTimeString());
        // The map returned here becomes the "malware" entry of featureUsage.
        return malwareInfo;
    }
}
