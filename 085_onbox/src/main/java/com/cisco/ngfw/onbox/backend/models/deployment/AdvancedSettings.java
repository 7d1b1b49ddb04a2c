/*
 * Holds a tree of deployment settings: top-level limits and policy strings, plus nested setting
 * groups that are each a plain bean of getters and setters. The no-arg constructor supplies the
 * defaults. It fills the scalar limits and the two policy strings, and it builds fresh objects for
 * network analysis, intrusion defaults and intelligentAppBypass. The other nine groups stay null
 * until a setter supplies them. No method reads another's state, so there is no required call
 * order, and every setter stores what it is given without checks. Most nested groups are
 * non-static inner classes and need an enclosing AdvancedSettings instance; only NetworkAnalysis
 * and NetworkAnalysisRule are static.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * Every class in this tree implements SqliteObjectData, and this one, NetworkAnalysis and
 * IntrusionDefaults also implement SnortDeployConsts. Code reaches a nested group only through the
 * getters here, and a null result from any of the nine unset groups means nothing has set it yet,
 * or it was set to null.
 */
public class AdvancedSettings implements SqliteObjectData, SnortDeployConsts {

    /**
     * Java runs field initializers before this body, so the values assigned here are the ones that
     * stand. For example, urlLength is first set to 1024 by its initializer and then to 1024 again
     * here; changing only the initializer would not change what this constructor produces.
     */
    public AdvancedSettings() {
        urlLength = 1024;
        fileTypeLimit = 1460;
        // The size defaults are whole multiples of 1024, which makes them easier to check when
        // edited: 10485760 = 10 × 1048576, 6144 = 6 × 1024, 1048576 = 1024 × 1024, 15360 = 15 ×
        // 1024 and 2097152 = 2 × 1048576.
        malwareLimit = 10485760;
        cloudTimeout = 2;
        bypassTime = 600;
        // The defaults keep each minimum below its maximum: 6144 < 1048576 for capture and 15360 <
        // 2097152 for sandbox. The setters set each side on its own and compare nothing, so
        // separate calls can leave a minimum above its maximum.
        fileCaptureSizeMin = 6144;
        fileCaptureSizeMax = 1048576;
        fileSandboxSizeMin = 15360;
        fileSandboxSizeMax = 2097152;
        // The two policy fields start as empty strings rather than null, so their getters return
        // non-null values until a caller passes null to a setter.
        sslPolicy = "";
        identityPolicy = "";
        // Only these three groups get objects by default. IntrusionDefaults and IABConfig are
        // inner classes, so the two created here are bound to this instance as their enclosing
        // object.
        networkAnalysis = new NetworkAnalysis();
        intelligentAppBypass = new IABConfig();
        intrusionDefaults = new IntrusionDefaults();
        // These two settings are Integer values set to 1, not booleans, so callers compare numbers
        // rather than test truth.
        urlCacheMissEnabled = 1;
        inspectTrafficDuringApply = 1;
        // The nine nested groups assigned null here match what Java would give these uninitialized
        // fields anyway. Any code that walks into one of these groups must check for null first.
        adaptiveProfile = null;
        detection = null;
        streamGlobal = null;
        eventQueue = null;
        perfMonitor = null;
        pcre = null;
        ruleProcessing = null;
        latencyPacketThreshold = null;
        latencyRuleThreshold = null;
    }

    /**
     * This initializer is overwritten by the constructor body, so the constructor is where the
     * default must be changed.
     */
    private Integer urlLength = 1024;
    /**
     * All numeric settings are boxed Integers, so a setter can store null, and unboxing that null
     * into an int throws NullPointerException.
     */
    private Integer fileTypeLimit;
    private Integer malwareLimit;
    private Integer cloudTimeout;
    private Integer bypassTime;
    private Integer fileCaptureSizeMin;
    private Integer fileCaptureSizeMax;
    private Integer fileSandboxSizeMin;
    private Integer fileSandboxSizeMax;
    private String sslPolicy;
    private String identityPolicy;
    /**
     * Each nested group is held by reference, so a getter hands out the live object, and changes
     * made through it change this settings tree.
     */
    private NetworkAnalysis networkAnalysis;
    private IntrusionDefaults intrusionDefaults;
    private IABConfig intelligentAppBypass;
    private AdaptiveProfile adaptiveProfile;
    private Detection detection;
    private StreamGlobal streamGlobal;
    private EventQueue eventQueue;
    private PerformanceStatistics perfMonitor;
    private RegularExpression pcre;
    private RuleProcessing ruleProcessing;
    private LatencyPacketThreshold latencyPacketThreshold;
    private LatencyRuleThreshold latencyRuleThreshold;
    private Integer urlCacheMissEnabled;
    private Integer inspectTrafficDuringApply;

    public Integer getUrlLength() {
        return urlLength;
    }

    public void setUrlLength(Integer urlLength) {
        this.urlLength = urlLength;
    }

    public Integer getFileTypeLimit() {
        return fileTypeLimit;
    }

    public void setFileTypeLimit(Integer fileTypeLimit) {
        this.fileTypeLimit = fileTypeLimit;
    }

    public Integer getMalwareLimit() {
        return malwareLimit;
    }

    public void setMalwareLimit(Integer malwareLimit) {
        this.malwareLimit = malwareLimit;
    }

    public Integer getCloudTimeout() {
        return cloudTimeout;
    }

    public void setCloudTimeout(Integer cloudTimeout) {
        this.cloudTimeout = cloudTimeout;
    }

    public Integer getBypassTime() {
        return bypassTime;
    }

    public void setBypassTime(Integer bypassTime) {
        this.bypassTime = bypassTime;
    }

    public Integer getFileCaptureSizeMin() {
        return fileCaptureSizeMin;
    }

    public void setFileCaptureSizeMin(Integer fileCaptureSizeMin) {
        this.fileCaptureSizeMin = fileCaptureSizeMin;
    }

    public Integer getFileCaptureSizeMax() {
        return fileCaptureSizeMax;
    }

    public void setFileCaptureSizeMax(Integer fileCaptureSizeMax) {
        this.fileCaptureSizeMax = fileCaptureSizeMax;
    }

    public Integer getFileSandboxSizeMin() {
        return fileSandboxSizeMin;
    }

    public void setFileSandboxSizeMin(Integer fileSandboxSizeMin) {
        this.fileSandboxSizeMin = fileSandboxSizeMin;
    }

    public Integer getFileSandboxSizeMax() {
        return fileSandboxSizeMax;
    }

    public void setFileSandboxSizeMax(Integer fileSandboxSizeMax) {
        this.fileSandboxSizeMax = fileSandboxSizeMax;
    }

    public String getSslPolicy() {
        return sslPolicy;
    }

    public void setSslPolicy(String sslPolicy) {
        this.sslPolicy = sslPolicy;
    }

    public String getIdentityPolicy() {
        return identityPolicy;
    }

    public void setIdentityPolicy(String identityPolicy) {
        this.identityPolicy = identityPolicy;
    }

    public NetworkAnalysis getNetworkAnalysis() {
        return networkAnalysis;
    }

    /**
     * The group setters replace the whole group at once and accept null, which turns a defaulted
     * group back into an absent one.
     */
    public void setNetworkAnalysis(NetworkAnalysis networkAnalysis) {
        this.networkAnalysis = networkAnalysis;
    }

    public IntrusionDefaults getIntrusionDefaults() {
        return intrusionDefaults;
    }

    public void setIntrusionDefaults(IntrusionDefaults intrusionDefaults) {
        this.intrusionDefaults = intrusionDefaults;
    }

    public IABConfig getIntelligentAppBypass() {
        return intelligentAppBypass;
    }

    public void setIntelligentAppBypass(IABConfig intelligentAppBypass) {
        this.intelligentAppBypass = intelligentAppBypass;
    }

    public AdaptiveProfile getAdaptiveProfile() {
        return adaptiveProfile;
    }

    public void setAdaptiveProfile(AdaptiveProfile adaptiveProfile) {
        this.adaptiveProfile = adaptiveProfile;
    }

    public Detection getDetection() {
        return detection;
    }

    public void setDetection(Detection detection) {
        this.detection = detection;
    }

    public StreamGlobal getStreamGlobal() {
        return streamGlobal;
    }

    public void setStreamGlobal(StreamGlobal streamGlobal) {
        this.streamGlobal = streamGlobal;
    }

    public EventQueue getEventQueue() {
        return eventQueue;
    }

    public void setEventQueue(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public PerformanceStatistics getPerfMonitor() {
        return perfMonitor;
    }

    public void setPerfMonitor(PerformanceStatistics perfMonitor) {
        this.perfMonitor = perfMonitor;
    }

    public RegularExpression getPcre() {
        return pcre;
    }

    public void setPcre(RegularExpression pcre) {
        this.pcre = pcre;
    }

    public RuleProcessing getRuleProcessing() {
        return ruleProcessing;
    }

    public void setRuleProcessing(RuleProcessing ruleProcessing) {
        this.ruleProcessing = ruleProcessing;
    }

    public LatencyPacketThreshold getLatencyPacketThreshold() {
        return latencyPacketThreshold;
    }

    public void setLatencyPacketThreshold(LatencyPacketThreshold latencyPacketThreshold) {
        this.latencyPacketThreshold = latencyPacketThreshold;
    }

    public LatencyRuleThreshold getLatencyRuleThreshold() {
        return latencyRuleThreshold;
    }

    public void setLatencyRuleThreshold(LatencyRuleThreshold latencyRuleThreshold) {
        this.latencyRuleThreshold = latencyRuleThreshold;
    }

    public Integer getUrlCacheMissEnabled() {
        return urlCacheMissEnabled;
    }

    public void setUrlCacheMissEnabled(Integer urlCacheMissEnabled) {
        this.urlCacheMissEnabled = urlCacheMissEnabled;
    }

    public Integer getInspectTrafficDuringApply() {
        return inspectTrafficDuringApply;
    }

    public void setInspectTrafficDuringApply(Integer inspectTrafficDuringApply) {
        this.inspectTrafficDuringApply = inspectTrafficDuringApply;
    }

    /**
     * NetworkAnalysis is static, so it can be built without an enclosing AdvancedSettings. Its
     * defaults are a fixed identifier string for default_nap, an empty rule list and a custom rule
     * count of zero.
     */
    public static class NetworkAnalysis implements SqliteObjectData, SnortDeployConsts {
        public NetworkAnalysis() {
            default_nap = "abba00a0-cf29-425c-9d75-49699aadc898";
            // The list starts empty with capacity 0 and grows on the first add, so a fresh object
            // never has a null rule list.
            nap_rules = new ArrayList<NetworkAnalysisRule>(0);
            custom_nap_rule_count = 0;
        }

        private String default_nap;
        private List<NetworkAnalysisRule> nap_rules;
        /**
         * The count is stored apart from nap_rules. Nothing here recomputes it, so adding rules
         * through getNap_rules() leaves it at its old value until setCustom_nap_rule_count is
         * called.
         */
        private Integer custom_nap_rule_count;

        public String getDefault_nap() {
            return default_nap;
        }

        public void setDefault_nap(String default_nap) {
            this.default_nap = default_nap;
        }

        /**
         * This returns the stored list itself, not a copy, so adding to or removing from the
         * result edits this object's rules.
         */
        public List<NetworkAnalysisRule> getNap_rules() {
            return nap_rules;
        }

        /**
         * The reference is stored as given, so later changes to the caller's list show up here,
         * and a null argument leaves the rule list null.
         */
        public void setNap_rules(List<NetworkAnalysisRule> nap_rules) {
            this.nap_rules = nap_rules;
        }

        public Integer getCustom_nap_rule_count() {
            return custom_nap_rule_count;
        }

        public void setCustom_nap_rule_count(Integer custom_nap_rule_count) {
            this.custom_nap_rule_count = custom_nap_rule_count;
        }
    }

    /**
     * NetworkAnalysisRule is static, and its no-arg constructor assigns nothing. A rule built this
     * way has null zone lists, null network and VLAN entries and a null na_policy until each is
     * set.
     */
    public static class NetworkAnalysisRule implements SqliteObjectData {
        private List<String> sourceZones;
        private List<String> destZones;
        private DefaultRuleEntry sourceNetworks;
        private DefaultRuleEntry destNetworks;
        private String na_policy;
        private DefaultRuleEntry vlanTags;

        public NetworkAnalysisRule() {
        }

        public List<String> getSourceZones() {
            return sourceZones;
        }

        public void setSourceZones(List<String> sourceZones) {
            this.sourceZones = sourceZones;
        }

        public List<String> getDestZones() {
            return destZones;
        }

        public void setDestZones(List<String> destZones) {
            this.destZones = destZones;
        }

        public DefaultRuleEntry getSourceNetworks() {
            return sourceNetworks;
        }

        public void setSourceNetworks(DefaultRuleEntry sourceNetworks) {
            this.sourceNetworks = sourceNetworks;
        }

        public DefaultRuleEntry getDestNetworks() {
            return destNetworks;
        }

        public void setDestNetworks(DefaultRuleEntry destNetworks) {
            this.destNetworks = destNetworks;
        }

        public String getNa_policy() {
            return na_policy;
        }

        public void setNa_policy(String na_policy) {
            this.na_policy = na_policy;
        }

        public DefaultRuleEntry getVlanTags() {
            return vlanTags;
        }

        public void setVlanTags(DefaultRuleEntry vlanTags) {
            this.vlanTags = vlanTags;
        }
    }

    /**
     * IntrusionDefaults is a package-private, non-static inner class. Code outside an
     * AdvancedSettings instance must create it as outer.new IntrusionDefaults(). Its constructor
     * fills both fields with fixed identifier strings.
     */
    class IntrusionDefaults implements SqliteObjectData, SnortDeployConsts {
        public IntrusionDefaults() {
            ipsPolicy = "abba416e-3127-11da-9f4c-d463d19aa744";
            varset = "76fa83ea-c972-11e2-8be8-8e45bb1343c0";
        }

        private String ipsPolicy;
        private String varset;

        public String getIpsPolicy() {
            return ipsPolicy;
        }

        public void setIpsPolicy(String ipsPolicy) {
            this.ipsPolicy = ipsPolicy;
        }

        public String getVarset() {
            return varset;
        }

        public void setVarset(String varset) {
            this.varset = varset;
        }
    }

    /**
     * IABConfig is also a non-static inner class. Its constructor sets mode to "Off", sets every
     * numeric limit to zero and gives apps an empty list of capacity 0.
     */
    class IABConfig implements SqliteObjectData {
        public IABConfig() {
            mode = "Off";
            performance_sample_rate = 0;
            drop_fraction_limit = 0;
            processor_utilization_limit = 0;
            latency_limit = 0;
            bytes_per_second_limit = 0;
            total_pkts_per_flow_limit = 0;
            flow_duration_limit = 0;
            flow_velocity = 0;
            flow_rate_per_second_limit = 0;
            apps = new ArrayList<String>(0);
        }

        /**
         * mode is free text: setMode stores any string, and nothing checks it against the "Off"
         * default or any other fixed set.
         */
        private String mode;
        /**
         * Each limit is an Integer that starts at zero but can be set to null or to a negative
         * value, because the setters check nothing.
         */
        private Integer performance_sample_rate;
        private Integer drop_fraction_limit;
        private Integer processor_utilization_limit;
        private Integer latency_limit;
        private Integer bytes_per_second_limit;
        private Integer total_pkts_per_flow_limit;
        private Integer flow_duration_limit;
        private Integer flow_velocity;
        private Integer flow_rate_per_second_limit;
        private List<String> apps;

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public Integer getPerformance_sample_rate() {
            return performance_sample_rate;
        }

        public void setPerformance_sample_rate(Integer performance_sample_rate) {
            this.performance_sample_rate = performance_sample_rate;
        }

        public Integer getDrop_fraction_limit() {
            return drop_fraction_limit;
        }

        public void setDrop_fraction_limit(Integer drop_fraction_limit) {
            this.drop_fraction_limit = drop_fraction_limit;
        }

        public Integer getProcessor_utilization_limit() {
            return processor_utilization_limit;
        }

        public void setProcessor_utilization_limit(Integer processor_utilization_limit) {
            this.processor_utilization_limit = processor_utilization_limit;
        }

        public Integer getLatency_limit() {
            return latency_limit;
        }

        public void setLatency_limit(Integer latency_limit) {
            this.latency_limit = latency_limit;
        }

        public Integer getBytes_per_second_limit() {
            return bytes_per_second_limit;
        }

        public void setBytes_per_second_limit(Integer bytes_per_second_limit) {
            this.bytes_per_second_limit = bytes_per_second_limit;
        }

        public Integer getTotal_pkts_per_flow_limit() {
            return total_pkts_per_flow_limit;
        }

        public void setTotal_pkts_per_flow_limit(Integer total_pkts_per_flow_limit) {
            this.total_pkts_per_flow_limit = total_pkts_per_flow_limit;
        }

        public Integer getFlow_duration_limit() {
            return flow_duration_limit;
        }

        public void setFlow_duration_limit(Integer flow_duration_limit) {
            this.flow_duration_limit = flow_duration_limit;
        }

        public Integer getFlow_velocity() {
            return flow_velocity;
        }

        public void setFlow_velocity(Integer flow_velocity) {
            this.flow_velocity = flow_velocity;
        }

        public Integer getFlow_rate_per_second_limit() {
            return flow_rate_per_second_limit;
        }

        public void setFlow_rate_per_second_limit(Integer flow_rate_per_second_limit) {
            this.flow_rate_per_second_limit = flow_rate_per_second_limit;
        }
    }

    /**
     * AdaptiveProfile assigns nothing in its constructor, so all three fields stay null until set.
     * networks is a single String here, not a list.
     */
    class AdaptiveProfile implements SqliteObjectData {
        public AdaptiveProfile() {
        }

        private Integer attribute_update_interval;
        private String networks;
        private Integer state;

        public Integer getAttribute_update_interval() {
            return attribute_update_interval;
        }

        public void setAttribute_update_interval(Integer attribute_update_interval) {
            this.attribute_update_interval = attribute_update_interval;
        }

        public String getNetworks() {
            return networks;
        }

        public void setNetworks(String networks) {
            this.networks = networks;
        }

        public Integer getState() {
            return state;
        }

        public void setState(Integer state) {
            this.state = state;
        }
    }

    /**
     * Detection carries one Integer, vlan_agnostic, which is null until setVlan_agnostic is
     * called.
     */
    class Detection implements SqliteObjectData {
        public Detection() {
        }

        private Integer vlan_agnostic;

        public Integer getVlan_agnostic() {
            return vlan_agnostic;
        }

        public void setVlan_agnostic(Integer vlan_agnostic) {
            this.vlan_agnostic = vlan_agnostic;
        }
    }

    /**
     * StreamGlobal has an empty constructor, so none of its three Integer values has a default and
     * each reads as null until set.
     */
    class StreamGlobal implements SqliteObjectData {
        public StreamGlobal() {
        }

        private Integer max_active_responses;
        private Integer min_response_seconds;
        private Integer prune_log_max;

        public Integer getMax_active_responses() {
            return max_active_responses;
        }

        public void setMax_active_responses(Integer max_active_responses) {
            this.max_active_responses = max_active_responses;
        }

        public Integer getMin_response_seconds() {
            return min_response_seconds;
        }

        public void setMin_response_seconds(Integer min_response_seconds) {
            this.min_response_seconds = min_response_seconds;
        }

        public Integer getPrune_log_max() {
            return prune_log_max;
        }

        public void setPrune_log_max(Integer prune_log_max) {
            this.prune_log_max = prune_log_max;
        }
    }

    /**
     * EventQueue holds two Integers that start null. no_stream_inserts is numeric like the rest,
     * not a boolean.
     */
    class EventQueue implements SqliteObjectData {
        public EventQueue() {
        }

        private Integer max_queue_events;
        private Integer no_stream_inserts;

        public Integer getMax_queue_events() {
            return max_queue_events;
        }

        public void setMax_queue_events(Integer max_queue_events) {
            this.max_queue_events = max_queue_events;
        }

        public Integer getNo_stream_inserts() {
            return no_stream_inserts;
        }

        public void setNo_stream_inserts(Integer no_stream_inserts) {
            this.no_stream_inserts = no_stream_inserts;
        }
    }

    /**
     * The outer object holds this class in the field perfMonitor, read through getPerfMonitor. Its
     * four Integer fields all start null.
     */
    class PerformanceStatistics implements SqliteObjectData {
        public PerformanceStatistics() {
        }

        private Integer console_flow;
        private Integer pktcnt;
        private Integer summary;
        private Integer time;

        public Integer getConsole_flow() {
            return console_flow;
        }

        public void setConsole_flow(Integer console_flow) {
            this.console_flow = console_flow;
        }

        public Integer getPktcnt() {
            return pktcnt;
        }

        public void setPktcnt(Integer pktcnt) {
            this.pktcnt = pktcnt;
        }

        public Integer getSummary() {
            return summary;
        }

        public void setSummary(Integer summary) {
            this.summary = summary;
        }

        public Integer getTime() {
            return time;
        }

        public void setTime(Integer time) {
            this.time = time;
        }
    }

    /**
     * The outer object stores this class in the pcre field. Its three Integer limits get no
     * defaults and read as null until set.
     */
    class RegularExpression implements SqliteObjectData {
        public RegularExpression() {
        }

        private Integer pcre_match_limit;
        private Integer pcre_match_recursion_limit;
        private Integer pcre_match_recursion_limit_state;

        public Integer getPcre_match_limit() {
            return pcre_match_limit;
        }

        public void setPcre_match_limit(Integer pcre_match_limit) {
            this.pcre_match_limit = pcre_match_limit;
        }

        public Integer getPcre_match_recursion_limit() {
            return pcre_match_recursion_limit;
        }

        public void setPcre_match_recursion_limit(Integer pcre_match_recursion_limit) {
            this.pcre_match_recursion_limit = pcre_match_recursion_limit;
        }

        public Integer getPcre_match_recursion_limit_state() {
            return pcre_match_recursion_limit_state;
        }

        public void setPcre_match_recursion_limit_state(Integer pcre_match_recursion_limit_state) {
            this.pcre_match_recursion_limit_state = pcre_match_recursion_limit_state;
        }
    }

    /**
     * RuleProcessing mixes types: log and max_queue are Integers, while order_events is a String
     * that setOrder_events stores unchecked.
     */
    class RuleProcessing implements SqliteObjectData {
        public RuleProcessing() {
        }

        private Integer log;
        private Integer max_queue;
        private String order_events;

        public Integer getLog() {
            return log;
        }

        public void setLog(Integer log) {
            this.log = log;
        }

        public Integer getMax_queue() {
            return max_queue;
        }

        public void setMax_queue(Integer max_queue) {
            this.max_queue = max_queue;
        }

        public String getOrder_events() {
            return order_events;
        }

        public void setOrder_events(String order_events) {
            this.order_events = order_events;
        }
    }

    /**
     * LatencyPacketThreshold holds one Integer, max_pkt_time, which is null until set.
     */
    class LatencyPacketThreshold implements SqliteObjectData {
        public LatencyPacketThreshold() {
        }

        private Integer max_pkt_time;

        public Integer getMax_pkt_time() {
            return max_pkt_time;
        }

        public void setMax_pkt_time(Integer max_pkt_time) {
            this.max_pkt_time = max_pkt_time;
        }
    }

    /**
     * LatencyRuleThreshold's three Integers start null, and the setters do not relate threshold,
     * max_rule_time and suspend_timeout to each other.
     */
    class LatencyRuleThreshold implements SqliteObjectData {
        public LatencyRuleThreshold() {
        }

        private Integer threshold;
        private Integer max_rule_time;
        private Integer suspend_timeout;

        public Integer getThreshold() {
            return threshold;
        }

        public void setThreshold(Integer threshold) {
            this.threshold = threshold;
        }

        public Integer getMax_rule_time() {
            return max_rule_time;
        }

        public void setMax_rule_time(Integer max_rule_time) {
            this.max_rule_time = max_rule_time;
        }

        public Integer getSuspend_timeout() {
            return suspend_timeout;
        }

        public void setSuspend_timeout(Integer suspend_timeout) {
            this.suspend_timeout = suspend_timeout;
        }
    }
}
