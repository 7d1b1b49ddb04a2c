/*
 * Holds the advanced deployment settings as a mutable bean: scalar limits with field defaults, two
 * policy identifier strings, and nested setting objects that each carry their own small group of
 * values. The constructors decide which nested objects exist from the start. Intrusion defaults,
 * network analysis and performance statistics come from the caller (or defaults), the app-bypass
 * configuration is always created fresh, and every other nested section begins null until a setter
 * supplies it. Every setter stores exactly what it is given with no validation or cross-checks, so
 * ranges and consistency are up to the caller. Five nested classes are non-static, so creating one
 * of them requires an enclosing AdvancedSettings instance.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSettings implements SqliteObjectData, SnortDeployConsts {
    /**
     * Scalar defaults come from these field initializers, which run before the constructor bodies,
     * so both constructors start from the same values. The Integer fields can later be set to null
     * through their setters, and their getters then return null. The long fields always hold a
     * number.
     */
    private Integer urlLength               = 1024;
    private long fileTypeLimit              = 1460;
    private long malwareLimit               = 10485760;
    private long cloudTimeout               = 2;
    private Integer bypassTime              = 600;
    /**
     * The capture pair and the sandbox pair are each stored as two separate values. No code here
     * compares min with max, so setter calls can leave a pair with min above max.
     */
    private long fileCaptureSizeMin         = 6144;
    private long fileCaptureSizeMax         = 1048576;
    private Integer fileSandboxSizeMin      = 15360;
    private Integer fileSandboxSizeMax      = 2097152;
    /**
     * Both policy strings default to the empty string rather than null, but their setters store
     * whatever is passed, including null.
     */
    private String sslPolicy                = "";
    private String identityPolicy           = "";
    /**
     * The nested sections are held by reference, and each getter returns the stored object itself.
     * Changes made through a returned object therefore show up in this settings object.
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
    /**
     * These two Integers get 1 from the constructor rather than from a field initializer. The
     * Boolean is boxed from the constructor's primitive argument.
     */
    private Integer urlCacheMissEnabled;
    private Integer inspectTrafficDuringApply;
    private Boolean domainNameReputationEnforcement;

    /**
     * Default settings: a fresh IntrusionDefaults and NetworkAnalysis with their fixed default
     * identifiers, no performance statistics (null), and DNS reputation enforcement switched on.
     */
    public AdvancedSettings() {
        this(new IntrusionDefaults(), new NetworkAnalysis(), null, true);
    }

    /**
     * Stores the caller's intrusion defaults, network analysis and performance statistics as
     * given, without copying or null checks, so passing null leaves that section null. The
     * app-bypass section is always a new default IABConfig, whatever the caller passes.
     */
    public AdvancedSettings(IntrusionDefaults intrusionDefaults, NetworkAnalysis networkAnalysis, PerformanceStatistics perfMonitor,
                boolean dnsReputationEnforcementEnabled) {
        this.networkAnalysis = networkAnalysis;
        this.intelligentAppBypass = new IABConfig();
        this.intrusionDefaults = intrusionDefaults;
        // The primitive argument is autoboxed, so this field is non-null after construction. Its
        // setter can still make it null later.
        this.domainNameReputationEnforcement = dnsReputationEnforcementEnabled;
        this.urlCacheMissEnabled = 1;
        this.inspectTrafficDuringApply = 1;
        // These sections start null on every constructor path; code reading them must handle null
        // until the matching setter has run.
        adaptiveProfile = null;
        detection = null;
        streamGlobal = null;
        eventQueue = null;
        this.perfMonitor = perfMonitor;
        pcre = null;
        ruleProcessing = null;
        latencyPacketThreshold = null;
        latencyRuleThreshold = null;
    }

    public Integer getUrlLength() {
        return urlLength;
    }

    /**
     * Accepts null, which getUrlLength then returns in place of the 1024 default.
     */
    public void setUrlLength(Integer urlLength) {
        this.urlLength = urlLength;
    }

    public long getFileTypeLimit() {
        return fileTypeLimit;
    }

    public void setFileTypeLimit(long fileTypeLimit) {
        this.fileTypeLimit = fileTypeLimit;
    }

    public long getMalwareLimit() {
        return malwareLimit;
    }

    public void setMalwareLimit(long malwareLimit) {
        this.malwareLimit = malwareLimit;
    }

    public long getCloudTimeout() {
        return cloudTimeout;
    }

    public void setCloudTimeout(long cloudTimeout) {
        this.cloudTimeout = cloudTimeout;
    }

    public Integer getBypassTime() {
        return bypassTime;
    }

    public void setBypassTime(Integer bypassTime) {
        this.bypassTime = bypassTime;
    }

    public long getFileCaptureSizeMin() {
        return fileCaptureSizeMin;
    }

    public void setFileCaptureSizeMin(long fileCaptureSizeMin) {
        this.fileCaptureSizeMin = fileCaptureSizeMin;
    }

    public long getFileCaptureSizeMax() {
        return fileCaptureSizeMax;
    }

    public void setFileCaptureSizeMax(long fileCaptureSizeMax) {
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

    /**
     * Replaces the whole section. Passing null returns it to the state the constructors leave it
     * in.
     */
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

    /**
     * Returns the boxed flag, which is non-null after construction. After
     * setDomainNameReputationEnforcement(null), though, it returns null, and unboxing that result
     * throws NullPointerException.
     */
    public Boolean getDomainNameReputationEnforcement() {
        return domainNameReputationEnforcement;
    }

    public void setDomainNameReputationEnforcement(Boolean domainNameReputationEnforcement) {
        this.domainNameReputationEnforcement = domainNameReputationEnforcement;
    }

    public Integer getInspectTrafficDuringApply() {
        return inspectTrafficDuringApply;
    }

    public void setInspectTrafficDuringApply(Integer inspectTrafficDuringApply) {
        this.inspectTrafficDuringApply = inspectTrafficDuringApply;
    }

//
//  Inner classes for config settings.
//

    public static class AdaptiveProfile implements SqliteObjectData {
        /**
         * AdaptiveProfile is a static nested class with no defaults, so each of its getters
         * returns null until the matching setter runs. The enclosing settings keep it null unless
         * setAdaptiveProfile supplies one.
         */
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
     * Non-static, package-private inner class, so creating one needs an enclosing instance, as in
     * outer.new Detection() from the same package. Its single value stays null until set.
     */
    class Detection implements SqliteObjectData {
        private Integer vlan_agnostic;

        public Integer getVlan_agnostic() {
            return vlan_agnostic;
        }

        public void setVlan_agnostic(Integer vlan_agnostic) {
            this.vlan_agnostic = vlan_agnostic;
        }
    }

    /**
     * Also a non-static, package-private inner class; both counts start null.
     */
    class EventQueue implements SqliteObjectData {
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
     * Static nested class holding an intrusion policy identifier and a variable set identifier.
     * The enclosing default constructor creates it through the no-argument form.
     */
    public static class IntrusionDefaults implements SqliteObjectData, SnortDeployConsts {
        private String ipsPolicy;
        private String varset;

        /**
         * Delegates with a fixed policy identifier, so both constructors end with the same fixed
         * varset value.
         */
        public IntrusionDefaults() {
            this("abba416e-3127-11da-9f4c-d463d19aa744");
        }

        /**
         * The ips argument is stored as given, including null; only varset is fixed here.
         */
        public IntrusionDefaults(String ips) {
            ipsPolicy = ips;
            varset = "76fa83ea-c972-11e2-8be8-8e45bb1343c0";
        }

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
     * Static nested class for the intelligent app bypass settings. The enclosing constructors
     * always create one, so its defaults are what every new settings object carries.
     */
    public static class IABConfig implements SqliteObjectData {
        private String mode;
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

        /**
         * Starts with mode Off, every numeric limit at 0 and an empty app list, so no field is
         * null right after construction.
         */
        public IABConfig() {
            this.mode = "Off";
            this.performance_sample_rate = 0;
            this.drop_fraction_limit = 0;
            this.processor_utilization_limit = 0;
            this.latency_limit = 0;
            this.bytes_per_second_limit = 0;
            this.total_pkts_per_flow_limit = 0;
            this.flow_duration_limit = 0;
            this.flow_velocity = 0;
            this.flow_rate_per_second_limit = 0;
            this.apps = new ArrayList<String>(0);
        }

        public String getMode() {
            return mode;
        }

        /**
         * Any string is accepted. The constructor default is Off, and no other value is checked
         * here.
         */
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
     * Single nullable maximum with no default, so getMax_pkt_time returns null until it is set.
     */
    public static class LatencyPacketThreshold implements SqliteObjectData {
        private Integer max_pkt_time;

        public Integer getMax_pkt_time() {
            return max_pkt_time;
        }

        public void setMax_pkt_time(Integer max_pkt_time) {
            this.max_pkt_time = max_pkt_time;
        }
    }

    /**
     * Three nullable values with no defaults and no check of one against another.
     */
    public static class LatencyRuleThreshold implements SqliteObjectData {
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

    /**
     * Static nested class for network analysis: a default policy identifier, an ordered rule list
     * and a separate custom rule count.
     */
    public static class NetworkAnalysis implements SqliteObjectData, SnortDeployConsts {
        private String default_nap;
        private List<NetworkAnalysisRule> nap_rules;
        private Integer custom_nap_rule_count;

        /**
         * Defaults to a fixed identifier, an empty mutable list and a count of 0, so none of the
         * three starts null.
         */
        public NetworkAnalysis() {
            this.default_nap = "abba00a0-cf29-425c-9d75-49699aadc898";
            this.nap_rules = new ArrayList<NetworkAnalysisRule>(0);
            this.custom_nap_rule_count = 0;
        }

        public String getDefault_nap() {
            return default_nap;
        }

        public void setDefault_nap(String default_nap) {
            this.default_nap = default_nap;
        }

        public List<NetworkAnalysisRule> getNap_rules() {
            return nap_rules;
        }

        /**
         * Stores the caller's list reference itself, so later changes the caller makes to that
         * list are visible here.
         */
        public void setNap_rules(List<NetworkAnalysisRule> nap_rules) {
            this.nap_rules = nap_rules;
        }

        /**
         * The count is kept separately from nap_rules, and setting the list does not update it.
         * For example, after setNap_rules with a three-rule list this still returns 0 until
         * setCustom_nap_rule_count(3) is called.
         */
        public Integer getCustom_nap_rule_count() {
            return custom_nap_rule_count;
        }

        public void setCustom_nap_rule_count(Integer custom_nap_rule_count) {
            this.custom_nap_rule_count = custom_nap_rule_count;
        }
    }

    /**
     * One network analysis rule. With no declared constructor, its zone lists, network entries,
     * VLAN tags and policy string all start null.
     */
    public static class NetworkAnalysisRule implements SqliteObjectData {
        private List<String> sourceZones;
        private List<String> destZones;
        private DefaultRuleEntry sourceNetworks;
        private DefaultRuleEntry destNetworks;
        private String na_policy;
        private DefaultRuleEntry vlanTags;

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
     * All four values are nullable. The default AdvancedSettings constructor leaves this whole
     * section null.
     */
    public static class PerformanceStatistics implements SqliteObjectData {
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
     * Non-static inner class for regular-expression limits. Both constructors set the enclosing
     * pcre field to null.
     */
    class RegularExpression implements SqliteObjectData {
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
     * Non-static inner class. order_events is a free-form string, and no set of allowed values is
     * enforced here.
     */
    class RuleProcessing implements SqliteObjectData {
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
     * Non-static inner class whose three values start null. The enclosing streamGlobal field also
     * starts null.
     */
    class StreamGlobal implements SqliteObjectData {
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
}
