/*
 * Builds the deployment data for an access policy from model objects. The Jackson constructor
 * reads fields from an AccessPolicy and passes them, with the other JSON properties, to initAttrs.
 * initAttrs fills three built-in rule sets, a default rule, security intelligence data, HTML block
 * responses and advanced settings. While doing so it gathers the UUIDs of referenced policies into
 * the referred-policy list, checking the policyUuidsAdded set first so that each UUID is added at
 * most once. The inner HtmlResponses class supplies a default HTTP 403 block page and empty bypass
 * content.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.models.AccessDefaultAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.FilePolicyConfiguration;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model for access policy.
 *
 */
public class AccessPolicyEOData extends BasePolicyData implements SqliteObjectData, SnortDeployConsts {

    private static Logger logger = LoggerFactory.getLogger(AccessPolicyEOData.class);
    /**
     * After initAttrs this holds exactly three built-in sets in the order admin, standard, root.
     * Only the standard set receives rule UUIDs.
     */
    private List<RuleSet<String>> ruleSets;
    /**
     * Set at the end of initAttrs from the intrusion defaults of the advanced settings, so it
     * mirrors whatever those defaults held at that point.
     */
    private String ipsPolicy;
    private String varset;
    private HtmlResponses htmlResponses;
    /**
     * Built inside initAttrs from the policy's default action rather than taken from the access
     * rule list.
     */
    private AccessRuleEOData defaultRule;
    private AdvancedSettings advanced;
    private AccessPolicyLogging logging;
    /**
     * initAttrs turns a null input into false, so it is non-null after construction unless the
     * setter later stores null.
     */
    private Boolean certVisibilityEnabled;

    private SecurityIntelligenceEOData securityIntelligence;

    /**
     * The getters of accessPolicy are called directly, so it must be non-null. accessRules is
     * iterated and advancedSettings is dereferenced in initAttrs, so both must be non-null too.
     * The other arguments may be null.
     */
    @JsonCreator
    public AccessPolicyEOData(@JsonProperty("accessPolicy") AccessPolicy accessPolicy,
            @JsonProperty("accessRules") List<AccessRule> accessRules,
            @JsonProperty("objectInfo") List<PolicyExporterBase.ObjectInfo> objectInfo,
            @JsonProperty("netAnalysis") AdvancedSettings.NetworkAnalysis netAnalysis,
            @JsonProperty("logging") AccessPolicyLogging logging,
            @JsonProperty("filePolicyConfiguration") FilePolicyConfiguration filePolicyConfiguration,
            @JsonProperty("advancedSettings") AdvancedSettings advancedSettings) {
        this.initAttrs(accessPolicy.getName(), accessPolicy.getDefaultAction(),
                filePolicyConfiguration, accessRules, accessPolicy.getIdentityPolicy(),
                objectInfo, accessPolicy.getSslPolicy(), accessPolicy.getSecurityIntelligence(),
            netAnalysis,
            logging,
            advancedSettings,
            accessPolicy.getCertVisibilityEnabled());
    }

    /**
     * The order of steps matters. advanced must be assigned, and network analysis applied, before
     * the reference checks read from it. securityIntelligence must exist before its DNS policy is
     * read. ipsPolicy and varset are copied last, after every change to advanced. The description
     * passed to the superclass is an empty string.
     */
    protected void initAttrs(String _name, AccessDefaultAction _defaultAction,
            FilePolicyConfiguration _filePolicyConfiguration,
                List<AccessRule> _accessRules,
                IdentityPolicy _identityPolicy,
                List<PolicyExporterBase.ObjectInfo> objectInfo,
                SSLPolicy _sslPolicy,
                SecurityIntelligencePolicy _siPolicy,
                AdvancedSettings.NetworkAnalysis _netAnalysis,
                AccessPolicyLogging logging,
                AdvancedSettings advancedSettings,
                Boolean certificateVisibilityEnabled) {
        super.initAttrs(_name, "", objectInfo);
        // Each built-in set starts with its own empty, mutable list so that rules can be appended
        // later.
        RuleSet<String> admin = new RuleSet<>();
        admin.setName("admin_category");
        admin.setType("built-in");
        admin.setPermission("firewall.modify.admin");
        admin.setRules(new ArrayList<String>(0));

        RuleSet<String> standard = new RuleSet<>();
        standard.setName("standard_category");
        standard.setType("built-in");
        standard.setPermission("firewall.modify");
        standard.setRules(new ArrayList<String>(0));

        RuleSet<String> root = new RuleSet<>();
        root.setName("root_category");
        root.setType("built-in");
        root.setPermission("firewall.modify.root");
        root.setRules(new ArrayList<String>(0));

        this.ruleSets = new ArrayList<>(3);
        this.ruleSets.add(admin);
        this.ruleSets.add(standard);
        this.ruleSets.add(root);

        // This is the same list object held by the standard set, so adding to it fills that set
        // directly. For example, rules with UUIDs a and b give standard [a, b], while admin and
        // root stay empty.
        List<String> rules = standard.getRules();
        for (AccessRule rule : _accessRules) {
            rules.add(rule.getUuid());
        }

        // The default rule always gets id 1 and a fixed name. When _defaultAction is null, no
        // action is set.
        defaultRule = new AccessRuleEOData();
        defaultRule.setName("Default Action");
        defaultRule.setId(1L);
        if (null != _defaultAction) {
            // Any action other than PERMIT or TRUST, including DENY, becomes "block".
            switch (_defaultAction.getAction()) {
            case PERMIT:
                defaultRule.setAction("allow");
                break;
            case TRUST:
                defaultRule.setAction("fast-path");
                break;
            case DENY:
                defaultRule.setAction("block");
                break;
            default:
                defaultRule.setAction("block");
            }
        }
        if (null != _defaultAction && _defaultAction.getIntrusionPolicy() != null) {
            defaultRule.setIpsPolicy(_defaultAction.getIntrusionPolicy().getUuid());
        }

        // The same fixed varset UUID is assigned whether or not a default action exists.
        defaultRule.setVarset("76fa83ea-c972-11e2-8be8-8e45bb1343c0");

        // dc is always 1. Beginning and end are set only when a default action exists and its
        // event log action matches one of the four listed cases. Otherwise they keep the Logging
        // defaults.
        Logging defaultLogging = new Logging();
        defaultLogging.setDc(1);
        if (null != _defaultAction) {
            switch (_defaultAction.getEventLogAction()) {
            case LOG_FLOW_START:
                defaultLogging.setBeginning(1);
                defaultLogging.setEnd(0);
                break;
            case LOG_FLOW_END:
                defaultLogging.setBeginning(0);
                defaultLogging.setEnd(1);
                break;
            case LOG_BOTH:
                defaultLogging.setBeginning(1);
                defaultLogging.setEnd(1);
                break;
            case LOG_NONE:
                defaultLogging.setBeginning(0);
                defaultLogging.setEnd(0);
                break;
            default:
                break;
            }
        }
        if (null != _defaultAction && _defaultAction.getSyslogServer() != null) {
            defaultLogging.setSyslog(_defaultAction.getSyslogServer().getUuid());
        }
        defaultRule.setLogging(defaultLogging);

        // A null SI policy still yields an empty SecurityIntelligenceEOData, so the DNS policy
        // lookup further down needs no null check on the field.
        if (_siPolicy == null) {
            securityIntelligence = new SecurityIntelligenceEOData();
        } else {
            securityIntelligence = new SecurityIntelligenceEOData(_siPolicy);
        }

        htmlResponses = new HtmlResponses();

        // This stores the caller's object itself. setNetworkAnalysis and the file settings below
        // therefore change the instance that was passed in.
        this.advanced = advancedSettings;
        if (null != _netAnalysis) {
            this.advanced.setNetworkAnalysis(_netAnalysis);
        }

        // The IPS policy from the intrusion defaults becomes a referred policy only if its UUID
        // has not been recorded yet.
        if (this.advanced.getIntrusionDefaults().getIpsPolicy() != null &&
            !policyUuidsAdded.contains(this.advanced.getIntrusionDefaults().getIpsPolicy())) {
            this.getReferredPolicyRefList().add(new PolicyRef(this.advanced.getIntrusionDefaults().getIpsPolicy()));
            policyUuidsAdded.add(this.advanced.getIntrusionDefaults().getIpsPolicy());
        }
        // The default NAP UUID is only marked in policyUuidsAdded and no PolicyRef is added. Any
        // later reference with the same UUID, such as an identity or SSL policy, is then skipped
        // as well.
        if (this.advanced.getNetworkAnalysis().getDefault_nap() != null &&
            !policyUuidsAdded.contains(this.advanced.getNetworkAnalysis().getDefault_nap())) {
            policyUuidsAdded.add(this.advanced.getNetworkAnalysis().getDefault_nap());
        }

        // The file policy limits are copied into advanced. getAllowFileTimeout is unboxed with
        // intValue, so this branch needs a non-null timeout.
        if (_filePolicyConfiguration != null) {
            this.advanced.setCloudTimeout(_filePolicyConfiguration.getAllowFileTimeout().intValue());
            this.advanced.setFileTypeLimit(_filePolicyConfiguration.getBytesToBeInspected());
            this.advanced.setFileCaptureSizeMin(_filePolicyConfiguration.getMinFileSizeAdvancedFileInspection());
            this.advanced.setFileCaptureSizeMax(_filePolicyConfiguration.getMaxFileSizeAdvancedFileInspection());
            this.advanced.setMalwareLimit(_filePolicyConfiguration.getDisableSha256ForLargerFiles());
        }

        // The DNS policy from security intelligence is added as a referred policy once. Its UUID
        // is recorded to block duplicates.
        if (this.securityIntelligence.getDnsPolicy() != null && !policyUuidsAdded.contains(this.securityIntelligence.getDnsPolicy())) {
            this.getReferredPolicyRefList().add(new PolicyRef(this.securityIntelligence.getDnsPolicy()));
            policyUuidsAdded.add(this.securityIntelligence.getDnsPolicy());
        }

        // The identity UUID is always written to advanced. The PolicyRef is added only if that
        // UUID is new, so a UUID that matches an earlier reference is not listed twice.
        if (_identityPolicy != null) {
            this.advanced.setIdentityPolicy(_identityPolicy.getUuid());
            if (!policyUuidsAdded.contains(_identityPolicy.getUuid())) {
                this.getReferredPolicyRefList().add(new PolicyRef(_identityPolicy.getUuid()));
                policyUuidsAdded.add(_identityPolicy.getUuid());
            }
        }

        // This uses the same pattern as the identity policy. The SSL UUID always goes into
        // advanced, and a PolicyRef is added only for a UUID not seen before.
        if (_sslPolicy != null) {
            logger.info("SSL policy reference found, adding it to AccessPolicy advanced settings");
            this.advanced.setSslPolicy(_sslPolicy.getUuid());
            if (!policyUuidsAdded.contains(_sslPolicy.getUuid())) {
                this.getReferredPolicyRefList().add(new PolicyRef(_sslPolicy.getUuid()));
                policyUuidsAdded.add(_sslPolicy.getUuid());
            }
        }

        // This is read after all changes to advanced, so it reflects the final intrusion defaults.
        this.ipsPolicy = this.advanced.getIntrusionDefaults().getIpsPolicy();
        this.varset = this.advanced.getIntrusionDefaults().getVarset();
        this.logging = logging;
        // A null input is stored as false. For example, a policy without a certificate visibility
        // flag deploys with false.
        this.certVisibilityEnabled = certificateVisibilityEnabled != null ? certificateVisibilityEnabled : false;
    }

    /**
     * Returns a new set of the three type names on every call, so callers may modify it without
     * affecting later calls.
     */
    @Override
    public Set<String> getPolicyEoTypes() {
        Set<String> policyEoTypes  = new HashSet<>();
        policyEoTypes.add("DNSPolicy");
        policyEoTypes.add("IntrusionPolicy");
        policyEoTypes.add("FilePolicy");
        return policyEoTypes;
    }

    /**
     * @return the ipsPolicy
     */
    public String getIpsPolicy() {
        return ipsPolicy;
    }

    /**
     * @param ipsPolicy
     *            the ipsPolicy to set
     */
    public void setIpsPolicy(String ipsPolicy) {
        this.ipsPolicy = ipsPolicy;
    }

    /**
     * @return the varset
     */
    public String getVarset() {
        return varset;
    }

    /**
     * @param varset
     *            the varset to set
     */
    public void setVarset(String varset) {
        this.varset = varset;
    }

    /**
     * @return the htmlResponses
     */
    public HtmlResponses getHtmlResponses() {
        return htmlResponses;
    }

    /**
     * @param htmlResponses
     *            the htmlResponses to set
     */
    public void setHtmlResponses(HtmlResponses htmlResponses) {
        this.htmlResponses = htmlResponses;
    }

    /**
     * @return the defaultRule
     */
    public AccessRuleEOData getDefaultRule() {
        return defaultRule;
    }

    /**
     * @param defaultRule
     *            the defaultRule to set
     */
    public void setDefaultRule(AccessRuleEOData defaultRule) {
        this.defaultRule = defaultRule;
    }

    /**
     * @return the advanced
     */
    public AdvancedSettings getAdvanced() {
        return advanced;
    }

    /**
     * @param advanced
     *            the advanced to set
     */
    public void setAdvanced(AdvancedSettings advanced) {
        this.advanced = advanced;
    }

    /**
     * @return the securityIntelligence
     */
    public SecurityIntelligenceEOData getSecurityIntelligence() {
        return securityIntelligence;
    }

    /**
     * @param securityIntelligenceEOData
     *            the securityIntelligence to set
     */
    public void setSecurityIntelligence(SecurityIntelligenceEOData securityIntelligenceEOData) {
        this.securityIntelligence = securityIntelligenceEOData;
    }

    /**
     * @return the ruleSets
     */
    public List<RuleSet<String>> getRuleSets() {
        // Returns the live list, so changes made by callers alter the rule sets held here.
        return ruleSets;
    }

    /**
     * @param ruleSets
     *         the ruleSets to set
     */
    public void setRuleSets(List<RuleSet<String>> ruleSets) {
        // Replaces all three built-in sets. Nothing here re-checks the admin, standard, root
        // order.
        this.ruleSets = ruleSets;
    }

    /**
     * @return the logging
     */
    public AccessPolicyLogging getLogging() {
        return logging;
    }

    /**
     * @param logging
     *         the logging to set
     */
    public void setLogging(AccessPolicyLogging logging) {
        this.logging = logging;
    }

    public Boolean getCertVisibilityEnabled() {
        return certVisibilityEnabled;
    }

    /**
     * Unlike initAttrs, this setter does not turn null into false.
     */
    public void setCertVisibilityEnabled(Boolean certVisibilityEnabled) {
        this.certVisibilityEnabled = certVisibilityEnabled;
    }


    //////// INNER CLASS

    class HtmlResponses implements SqliteObjectData {

        /**
         * The "default" type, combined with the HTML below, gives the response used for blocked
         * traffic unless a setter replaces it.
         */
        private String blockType = "default";
        /**
         * This is a complete raw HTTP response: a status line, headers, a blank line, then an HTML
         * body titled "Access Denied". If the body is edited, the Content-Length header must be
         * kept consistent with it.
         */
        private String blockHtml = "HTTP/1.1 403 Forbidden\nConnection: close\nContent-Length: 506"
            + "\nContent-Type: text/html; charset=UTF-8\n\n<!DOCTYPE html>\n<html>\n<head>\n<meta http"
            + "-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" />\n<title>Access Denied</t"
            + "itle>\n<style type=\"text/css\">body {margin:0;font-family:verdana,sans-serif;} h1 {margin"
            + ":0;padding:12px 25px;background-color:#343434;color:#ddd} p {margin:12px 25px;} strong {"
            + "color:#E0042D;}</style>\n</head>\n<body>\n<h1>Access Denied</h1>\n<p>\n<strong>You are att"
            + "empting to access a forbidden site.</strong><br/><br/>\nConsult your system administrator "
            + "for details.\n</p>\n</body>\n</html>\n";
        /**
         * The bypass type starts as "default" and its HTML as an empty string. Only the block page
         * carries content by default.
         */
        private String bypassType = "default";
        private String bypassHtml = "";

        /**
         * Being a non-static inner class, each instance is tied to an enclosing
         * AccessPolicyEOData. initAttrs creates it with all default field values.
         */
        public HtmlResponses() {
        }

        /**
         * @return the blockType
         */
        public String getBlockType() {
            return blockType;
        }

        /**
         * @param blockType
         *            the blockType to set
         */
        public void setBlockType(String blockType) {
            this.blockType = blockType;
        }

        /**
         * @return the blockHtml
         */
        public String getBlockHtml() {
            return blockHtml;
        }

        /**
         * @param blockHtml
         *            the blockHtml to set
         */
        public void setBlockHtml(String blockHtml) {
            this.blockHtml = blockHtml;
        }

        /**
         * @return the bypassType
         */
        public String getBypassType() {
            return bypassType;
        }

        /**
         * @param bypassType
         *            the bypassType to set
         */
        public void setBypassType(String bypassType) {
            this.bypassType = bypassType;
        }

        /**
         * @return the bypassHtml
         */
        public String getBypassHtml() {
            return bypassHtml;
        }

        /**
         * @param bypassHtml
         *            the bypassHtml to set
         */
        public void setBypassHtml(String bypassHtml) {
            this.bypassHtml = bypassHtml;
        }

    }
}
