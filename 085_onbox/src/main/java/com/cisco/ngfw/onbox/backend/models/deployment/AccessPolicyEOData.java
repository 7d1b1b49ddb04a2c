/*
 * Builds the deployment form of an access policy from its JSON-created model parts. The output
 * holds built-in rule sets, a default rule derived from the policy's default action, security
 * intelligence data, static HTML block and bypass responses, and advanced settings. The Jackson
 * creator hands everything to initAttrs. initAttrs initializes the base policy data, then fills
 * the rule sets, builds the default rule and registers referenced policy uuids. Each registration
 * branch skips a uuid already recorded in the inherited policyUuidsAdded collection. The intrusion
 * policy and varset are copied to top-level fields last, once the advanced settings exist.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.models.AccessDefaultAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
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

public class AccessPolicyEOData extends BasePolicyData implements SqliteObjectData, SnortDeployConsts {
    private static Logger logger = LoggerFactory.getLogger(AccessPolicyEOData.class);
    /**
     * Three built-in rule sets in the order admin, standard, root; only the standard set receives
     * rule uuids.
     */
    private List<RuleSet<String>> ruleSets;
    private String ipsPolicy;
    private String varset;
    private HtmlResponses htmlResponses;
    /**
     * Synthetic rule with id 1 and name "Default Action" that carries the policy's default action,
     * IPS policy and logging.
     */
    private AccessRuleEOData defaultRule;
    private AdvancedSettings advanced;
    private AccessPolicyLogging logging;

    private SecurityIntelligenceEOData securityIntelligence;

    /**
     * accessPolicy must be non-null, because its name, default action, identity, SSL and
     * security-intelligence references are read from it directly; the rules, object info, network
     * analysis and logging arrive as separate JSON properties.
     */
    @JsonCreator
    public AccessPolicyEOData(@JsonProperty("accessPolicy") AccessPolicy accessPolicy,
            @JsonProperty("accessRules") List<AccessRule> accessRules,
            @JsonProperty("objectInfo") List<PolicyExporterBase.ObjectInfo> objectInfo,
            @JsonProperty("netAnalysis") AdvancedSettings.NetworkAnalysis netAnalysis,
            @JsonProperty("logging") AccessPolicyLogging logging) {
        initAttrs(accessPolicy.getName(), accessPolicy.getDefaultAction(), accessRules, accessPolicy.getIdentityPolicy(),
                objectInfo, accessPolicy.getSslPolicy(), accessPolicy.getSecurityIntelligence(), netAnalysis, logging);
    }

    protected void initAttrs(String _name, AccessDefaultAction _defaultAction, List<AccessRule> _accessRules,
            IdentityPolicy _identityPolicy, List<PolicyExporterBase.ObjectInfo> objectInfo, SSLPolicy _sslPolicy,
            SecurityIntelligencePolicy _siPolicy, AdvancedSettings.NetworkAnalysis _netAnalysis,
            AccessPolicyLogging logging) {
        // Initializes the inherited base attributes with the policy name and object info before
        // any policy-specific field is built.
        super.initAttrs(_name, "", objectInfo);
        RuleSet<String> admin = new RuleSet<String>();
        admin.setName("admin_category");
        admin.setType("built-in");
        admin.setPermission("firewall.modify.admin");
        admin.setRules(new ArrayList<String>(0));
        RuleSet<String> standard = new RuleSet<String>();
        standard.setName("standard_category");
        standard.setType("built-in");
        standard.setPermission("firewall.modify");
        standard.setRules(new ArrayList<String>(0));
        RuleSet<String> root = new RuleSet<String>();
        root.setName("root_category");
        root.setType("built-in");
        root.setPermission("firewall.modify.root");
        root.setRules(new ArrayList<String>(0));
        // Capacity 3 matches the three built-in sets, which keep the order admin, standard, root.
        ruleSets = new ArrayList<RuleSet<String>>(3);
        ruleSets.add(admin);
        ruleSets.add(standard);
        ruleSets.add(root);
        // Every access rule uuid goes into the standard category in input order, while admin and
        // root stay empty. Example: rules with uuids a and b give standard rules [a, b]. A null
        // accessRules list makes the for-each loop throw NullPointerException.
        List<String> rules = standard.getRules();
        for (AccessRule rule : _accessRules) {
            rules.add(rule.getUuid());
        }
        defaultRule = new AccessRuleEOData();
        defaultRule.setName("Default Action");
        defaultRule.setId(1L);
        // PERMIT maps to allow, TRUST to fast-path, and DENY and any other action to block. A null
        // action throws NullPointerException from the switch.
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
            break;
        }
        // Set only when the default action names an intrusion policy; otherwise the default rule's
        // ipsPolicy stays null.
        if (_defaultAction.getIntrusionPolicy() != null) {
            defaultRule.setIpsPolicy(_defaultAction.getIntrusionPolicy().getUuid());
        }
        defaultRule.setVarset("76fa83ea-c972-11e2-8be8-8e45bb1343c0");
        // dc is always 1 for the default rule. Rule-level logging in AccessRuleEOData leaves it
        // unset when no event log action is given.
        Logging defaultLogging = new Logging();
        defaultLogging.setDc(1);
        // Beginning/end flags are 1/0 for LOG_FLOW_START, 0/1 for LOG_FLOW_END, 1/1 for LOG_BOTH
        // and 0/0 for LOG_NONE. Any other value leaves both untouched, and a null value throws
        // NullPointerException.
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
        }
        if (_defaultAction.getSyslogServer() != null) {
            defaultLogging.setSyslog(_defaultAction.getSyslogServer().getUuid());
        }
        defaultRule.setLogging(defaultLogging);

        // A missing security-intelligence policy still yields an object, so the getDnsPolicy check
        // further down never dereferences null.
        if (_siPolicy == null) {
            securityIntelligence = new SecurityIntelligenceEOData();
        } else {
            securityIntelligence = new SecurityIntelligenceEOData(_siPolicy);
        }
        // create static html responses
        this.htmlResponses = new HtmlResponses();
        // create advanced settings
        this.advanced = new AdvancedSettings();
        // Network analysis from JSON replaces the settings' own value only when present; otherwise
        // whatever a new AdvancedSettings holds is kept.
        if (null != _netAnalysis) {
            this.advanced.setNetworkAnalysis(_netAnalysis);
        }

        // register the policies referenced by the advanced settings and security intelligence
        if (this.advanced.getIntrusionDefaults().getIpsPolicy() != null
                && !policyUuidsAdded.contains(this.advanced.getIntrusionDefaults().getIpsPolicy())) {
            // The intrusion default policy becomes a PolicyRef and is recorded as seen, so the
            // same uuid in a later branch is not listed again.
            this.getReferredPolicyRefList().add(new PolicyRef(this.advanced.getIntrusionDefaults().getIpsPolicy()));
            policyUuidsAdded.add(this.advanced.getIntrusionDefaults().getIpsPolicy());
        }
        if (this.advanced.getNetworkAnalysis().getDefault_nap() != null
                && !policyUuidsAdded.contains(this.advanced.getNetworkAnalysis().getDefault_nap())) {
            // Only marks the default network analysis policy uuid as seen; this branch appends no
            // PolicyRef.
            policyUuidsAdded.add(this.advanced.getNetworkAnalysis().getDefault_nap());
        }

        if (this.securityIntelligence.getDnsPolicy() != null
                && !policyUuidsAdded.contains(this.securityIntelligence.getDnsPolicy())) {
            // The DNS policy from security intelligence is referenced under the same seen-check.
            this.getReferredPolicyRefList().add(new PolicyRef(securityIntelligence.getDnsPolicy()));
            policyUuidsAdded.add(this.securityIntelligence.getDnsPolicy());
        }

        if (_identityPolicy != null) {
            // The identity policy uuid is always written into the advanced settings; only the
            // PolicyRef is guarded by the seen-check.
            this.advanced.setIdentityPolicy(_identityPolicy.getUuid());
            if (!policyUuidsAdded.contains(_identityPolicy.getUuid())) {
                this.getReferredPolicyRefList().add(new PolicyRef(_identityPolicy.getUuid()));
                policyUuidsAdded.add(_identityPolicy.getUuid());
            }
        }
        if (_sslPolicy != null) {
            logger.info("SSL policy reference found, adding it to AccessPolicy advanced settings");
            // As with identity, the SSL uuid always goes into the advanced settings, and only the
            // reference is de-duplicated.
            this.advanced.setSslPolicy(_sslPolicy.getUuid());
            if (!policyUuidsAdded.contains(_sslPolicy.getUuid())) {
                this.getReferredPolicyRefList().add(new PolicyRef(_sslPolicy.getUuid()));
                policyUuidsAdded.add(_sslPolicy.getUuid());
            }
        }

        // duplicate to top-level
        this.ipsPolicy = this.advanced.getIntrusionDefaults().getIpsPolicy();
        // Copied after the advanced settings are complete, so these top-level values mirror the
        // intrusion defaults at this point. A later setAdvanced does not update them.
        this.varset = this.advanced.getIntrusionDefaults().getVarset();

        // Stored as given; it is null when the JSON omits the logging property.
        this.logging = logging;
    }

    @Override
    public Set<String> getPolicyEoTypes() {
        // Returns a new set on each call holding DNSPolicy, IntrusionPolicy and FilePolicy, so a
        // caller's changes do not affect other calls.
        Set<String> policyEoTypes = new HashSet<>();
        policyEoTypes.add("DNSPolicy");
        policyEoTypes.add("IntrusionPolicy");
        policyEoTypes.add("FilePolicy");
        return policyEoTypes;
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

    public HtmlResponses getHtmlResponses() {
        return htmlResponses;
    }

    public void setHtmlResponses(HtmlResponses htmlResponses) {
        this.htmlResponses = htmlResponses;
    }

    public AccessRuleEOData getDefaultRule() {
        return defaultRule;
    }

    public void setDefaultRule(AccessRuleEOData defaultRule) {
        this.defaultRule = defaultRule;
    }

    public AdvancedSettings getAdvanced() {
        return advanced;
    }

    public void setAdvanced(AdvancedSettings advanced) {
        this.advanced = advanced;
    }

    public SecurityIntelligenceEOData getSecurityIntelligence() {
        return securityIntelligence;
    }

    public void setSecurityIntelligence(SecurityIntelligenceEOData securityIntelligenceEOData) {
        this.securityIntelligence = securityIntelligenceEOData;
    }

    public List<RuleSet<String>> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(List<RuleSet<String>> ruleSets) {
        this.ruleSets = ruleSets;
    }

    /**
     * @return logging settings
     */
    public AccessPolicyLogging getLogging() {
        return logging;
    }

    /**
     * @param logging the logging to set
     */
    public void setLogging(AccessPolicyLogging logging) {
        this.logging = logging;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing AccessPolicyEOData; it
     * holds the block and bypass response types and bodies.
     */
    class HtmlResponses implements SqliteObjectData {
        private String blockType;
        private String blockHtml;
        private String bypassType;
        private String bypassHtml;

        public HtmlResponses() {
            this.blockType = "default";
            // A complete raw HTTP response: status line, headers, a blank line, then the HTML
            // body, separated by newlines. The declared Content-Length has to stay in step with
            // the body whenever the markup changes.
            this.blockHtml = "HTTP/1.1 403 Forbidden\n"
                    + "Connection: close\n"
                    + "Content-Length: 506\n"
                    + "Content-Type: text/html; charset=UTF-8\n"
                    + "\n"
                    + "<!DOCTYPE html>\n"
                    + "<html>\n"
                    + "<head>\n"
                    + "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" />\n"
                    + "<title>Access Denied</title>\n"
                    + "<style type=\"text/css\">body {margin:0;font-family:verdana,sans-serif;} h1 {margin:0;"
                    + "padding:12px 25px;background-color:#343434;color:#ddd} p {margin:12px 25px;} "
                    + "strong {color:#E0042D;}</style>\n"
                    + "</head>\n"
                    + "<body>\n"
                    + "<h1>Access Denied</h1>\n"
                    + "<p>\n"
                    + "<strong>You are attempting to access a forbidden site.</strong><br/><br/>\n"
                    + "Consult your system administrator for details.\n"
                    + "</p>\n"
                    + "</body>\n"
                    + "</html>\n";
            this.bypassType = "default";
            this.bypassHtml = "";
        }

        public String getBlockType() {
            return blockType;
        }

        public void setBlockType(String blockType) {
            this.blockType = blockType;
        }

        public String getBlockHtml() {
            return blockHtml;
        }

        public void setBlockHtml(String blockHtml) {
            this.blockHtml = blockHtml;
        }

        public String getBypassType() {
            return bypassType;
        }

        public void setBypassType(String bypassType) {
            this.bypassType = bypassType;
        }

        public String getBypassHtml() {
            return bypassHtml;
        }

        public void setBypassHtml(String bypassHtml) {
            this.bypassHtml = bypassHtml;
        }
    }
}
