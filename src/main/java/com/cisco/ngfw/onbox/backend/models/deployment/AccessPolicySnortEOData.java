/*
 * Turns an access policy and its related settings, handed in as JSON properties through Jackson,
 * into the data object that a SQLite exporter writes for Snort deployment. The creator pulls the
 * name, default action, identity, SSL and security intelligence policies out of the AccessPolicy
 * and passes them, with the other properties, to initAttrs, which fills every field in one pass.
 * Along the way it records each referenced policy UUID in the referred policy list and the
 * policyUuidsAdded set, so a later reference to the same UUID is skipped. The getters and setters
 * expose the built state, and HtmlResponses supplies fixed block and bypass page defaults.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.models.AccessDefaultAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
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
 * AccessPolicy Entity Object data
 *
 */
public class AccessPolicySnortEOData extends BasePolicyData implements SqliteObjectData, SnortDeployConsts {
    private static Logger logger = LoggerFactory.getLogger(AccessPolicySnortEOData.class);
    /**
     * Holds three built-in rule sets after initAttrs, added in the order admin, standard, root.
     */
    private List<RuleSet<String>> ruleSets;
    /**
     * Copied from the intrusion defaults of the advanced settings at the end of initAttrs, so it
     * mirrors them until a setter changes either one.
     */
    private String ipsPolicy;
    private String varset;
    private HtmlResponses htmlResponses;
    private AccessRuleEOData defaultRule;
    private AdvancedSettings advanced;
    private AccessPolicyLogging logging;
    private SecurityIntelligenceEOData securityIntelligence;
    /**
     * Never null after initAttrs, which turns a missing value into false; the setter can still
     * store null.
     */
    private Boolean certVisibilityEnabled;

    /**
     * Jackson calls this with the named JSON properties; accessPolicy must be non-null because its
     * getters run first, and advancedSettings must be non-null because initAttrs dereferences it.
     */
    @JsonCreator
    public AccessPolicySnortEOData(
        @JsonProperty("accessPolicy") AccessPolicy accessPolicy,
        @JsonProperty("accessRuleUuids") List<String> accessRuleUuids,
        @JsonProperty("objectInfo") List<PolicyExporterBase.ObjectInfo> objectInfo,
        @JsonProperty("netAnalysis") AdvancedSettings.NetworkAnalysis netAnalysis,
        @JsonProperty("logging") AccessPolicyLogging logging,
        @JsonProperty("filePolicyConfiguration") FilePolicyConfiguration filePolicyConfiguration,
        @JsonProperty("hasFilePolicy") boolean hasFilePolicy,
        @JsonProperty("advancedSettings") AdvancedSettings advancedSettings
        ) {

        initAttrs(accessPolicy.getName(), accessPolicy.getDefaultAction(), filePolicyConfiguration, accessRuleUuids, accessPolicy.getIdentityPolicy(),
            objectInfo, accessPolicy.getSslPolicy(), accessPolicy.getSecurityIntelligence(), netAnalysis, logging, hasFilePolicy, advancedSettings,accessPolicy.getCertVisibilityEnabled());
    }
    /**
     * The underscore-prefixed parameters are pieces of the access policy; the passed
     * AdvancedSettings object is mutated in place and kept as the advanced field rather than
     * copied.
     */
    protected void initAttrs(String _name,AccessDefaultAction _defaultAction, FilePolicyConfiguration _filePolicyConfiguration ,
                             List<String> _accessRuleUuids,IdentityPolicy _identityPolicy,List<PolicyExporterBase.ObjectInfo> objectInfo,SSLPolicy _sslPolicy,
                             SecurityIntelligencePolicy _siPolicy, AdvancedSettings.NetworkAnalysis _netAnalysis, AccessPolicyLogging logging,boolean _hasFilePolicy,
                             AdvancedSettings advancedSettings,Boolean certVisibilityEnabled) {
        // The base initializer gets the policy name, an empty string and the object info list.
        super.initAttrs(_name, "", objectInfo);

        RuleSet<String> admin = new RuleSet<>();
        admin.setName("admin_category");
        admin.setType("built-in");
        admin.setPermission("firewall.modify.admin");
        admin.setRules(new ArrayList<>(0));

        RuleSet<String> standard = new RuleSet<>();
        standard.setName("standard_category");
        standard.setType("built-in");
        standard.setPermission("firewall.modify");
        // Only the standard category carries the access rule UUIDs; admin and root get empty
        // lists.
        standard.setRules(_accessRuleUuids);

        RuleSet<String> root = new RuleSet<>();
        root.setName("root_category");
        root.setType("built-in");
        root.setPermission("firewall.modify.root");
        root.setRules(new ArrayList<>(0));

        ruleSets = new ArrayList<>(3);
        ruleSets.add(admin);
        ruleSets.add(standard);
        ruleSets.add(root);

        defaultRule = new AccessRuleEOData();
        defaultRule.setName("Default Action");
        // The default rule always gets id 1 and the name Default Action, whether or not a default
        // action was supplied.
        defaultRule.setId(1L);
        // With no default action the rule's action stays unset; a present action whose getAction()
        // is null would throw from the switch. PERMIT maps to allow, TRUST to fast-path, and DENY
        // or any other value to block.
        if(null != _defaultAction) {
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
        }
        // The default rule's IPS policy is the UUID of the default action's intrusion policy, left
        // unset when either is missing.
        if(null != _defaultAction && _defaultAction.getIntrusionPolicy() != null) {
            defaultRule.setIpsPolicy(_defaultAction.getIntrusionPolicy().getUuid());
        }
        // Hardcoded default varset UUID for the default rule
        defaultRule.setVarset("76fa83ea-c972-11e2-8be8-8e45bb1343c0");

        // dc is 1 for every default rule; beginning and end are set as a flag pair, for example
        // LOG_FLOW_END gives beginning 0 and end 1.
        Logging defaultLogging = new Logging();
        defaultLogging.setDc(1);
        if(null != _defaultAction) {
            // This switch has no default branch, so an event log action outside these four leaves
            // beginning and end unset, and a null value throws.
            switch (_defaultAction.getEventLogAction()) {
                case LOG_FLOW_START:
                    defaultLogging.setBeginning(1);defaultLogging.setEnd(0);
                    break;
                case LOG_FLOW_END:
                    defaultLogging.setBeginning(0);defaultLogging.setEnd(1);
                    break;
                case LOG_BOTH:
                    defaultLogging.setBeginning(1);defaultLogging.setEnd(1);
                    break;
                case LOG_NONE:
                    defaultLogging.setBeginning(0);defaultLogging.setEnd(0);
                    break;
            }
        }
        // The syslog field gets the server UUID only when both the default action and its syslog
        // server are present.
        if(null != _defaultAction && _defaultAction.getSyslogServer() != null) {
            defaultLogging.setSyslog(_defaultAction.getSyslogServer().getUuid());
        }
        defaultRule.setLogging(defaultLogging);

        // Without an SI policy a no-argument SecurityIntelligenceEOData is used, so
        // securityIntelligence is never null after this step and the DNS check below can call it.
        if (_siPolicy == null) {
            //Creating a dummy SI policy of FTD.
            securityIntelligence = new SecurityIntelligenceEOData();
        } else {
            securityIntelligence = new SecurityIntelligenceEOData(_siPolicy);
        };
        htmlResponses = new HtmlResponses();

        advanced = advancedSettings;
        // A null network analysis keeps whatever the passed advanced settings already hold, and
        // the default NAP check below then needs that value to be non-null.
        if (null != _netAnalysis)
            advanced.setNetworkAnalysis(_netAnalysis);
        // Each referenced policy UUID goes through the same check: add a PolicyRef and mark it in
        // policyUuidsAdded only if not already marked. Example: if the identity and SSL policies
        // shared UUID X, the identity step would add the reference and the SSL step would skip it.
        if(advanced.getIntrusionDefaults().getIpsPolicy()!=null && !policyUuidsAdded.contains(advanced.getIntrusionDefaults().getIpsPolicy())) {
            getReferredPolicyRefList().add(new PolicyRef(advanced.getIntrusionDefaults().getIpsPolicy()));
            policyUuidsAdded.add(advanced.getIntrusionDefaults().getIpsPolicy());
        }

        // The default NAP UUID is only marked in policyUuidsAdded, with no PolicyRef added, so a
        // later reference with the same UUID is skipped too.
        if(advanced.getNetworkAnalysis().getDefault_nap() != null && !policyUuidsAdded.contains(advanced.getNetworkAnalysis().getDefault_nap())) {
            policyUuidsAdded.add(advanced.getNetworkAnalysis().getDefault_nap());
        }

        // File settings are copied only when a file policy configuration exists;
        // getAllowFileTimeout is unboxed with intValue, so a null timeout throws.
        if (_filePolicyConfiguration != null) {
            advanced.setCloudTimeout(_filePolicyConfiguration.getAllowFileTimeout().intValue());
            advanced.setFileTypeLimit(_filePolicyConfiguration.getBytesToBeInspected());
            advanced.setFileCaptureSizeMin(_filePolicyConfiguration.getMinFileSizeAdvancedFileInspection());
            advanced.setFileCaptureSizeMax(_filePolicyConfiguration.getMaxFileSizeAdvancedFileInspection());
            advanced.setMalwareLimit(_filePolicyConfiguration.getDisableSha256ForLargerFiles());
        }
        if (securityIntelligence.getDnsPolicy()!=null && !policyUuidsAdded.contains(securityIntelligence.getDnsPolicy())) {
            getReferredPolicyRefList().add(new PolicyRef(securityIntelligence.getDnsPolicy()));
            policyUuidsAdded.add(securityIntelligence.getDnsPolicy());
        }

        if (_identityPolicy != null)
        {
            // The identity UUID is stored in advanced even when its reference was already
            // recorded; only the PolicyRef is deduplicated.
            advanced.setIdentityPolicy(_identityPolicy.getUuid());
            if (!policyUuidsAdded.contains(_identityPolicy.getUuid()))
            {
                getReferredPolicyRefList().add(new PolicyRef(_identityPolicy.getUuid()));
                policyUuidsAdded.add(_identityPolicy.getUuid());
            }
        }

        if(_sslPolicy != null)
        {
            logger.info("SSL policy reference found, adding it to AccessPolicy advanced settings");
            // As with identity, the SSL UUID always goes into advanced, while its PolicyRef is
            // added only on first sight.
            advanced.setSslPolicy(_sslPolicy.getUuid());
            if (!policyUuidsAdded.contains(_sslPolicy.getUuid()))
            {
                getReferredPolicyRefList().add(new PolicyRef(_sslPolicy.getUuid()));
                policyUuidsAdded.add(_sslPolicy.getUuid());
            }
        }
        // Read last, after the advanced settings were updated; the intrusion defaults themselves
        // are not changed in this method.
        ipsPolicy = advanced.getIntrusionDefaults().getIpsPolicy();
        varset = advanced.getIntrusionDefaults().getVarset();
        this.logging = logging;
        this.certVisibilityEnabled=certVisibilityEnabled==null?Boolean.FALSE:certVisibilityEnabled;
    }

    public Boolean getCertVisibilityEnabled() {
        return certVisibilityEnabled;
    }

    public void setCertVisibilityEnabled(Boolean certVisibilityEnabled) {
        this.certVisibilityEnabled = certVisibilityEnabled;
    }

    @Override
    public Set<String> getPolicyEoTypes() {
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
        securityIntelligence = securityIntelligenceEOData;
    }

    public List<RuleSet<String>> getRuleSets() {
        return ruleSets;
    }

    public void setRuleSets(List<RuleSet<String>> ruleSets) {
        this.ruleSets = ruleSets;
    }

    public AccessPolicyLogging getLogging() {
        return logging;
    }

    public void setLogging(AccessPolicyLogging logging) {
        this.logging = logging;
    }

    /**
     * An inner class, so each instance keeps a reference to the enclosing AccessPolicySnortEOData;
     * like the outer class it implements SqliteObjectData.
     */
    class HtmlResponses implements SqliteObjectData {
        private String blockType;
        private String blockHtml;
        private String bypassType;
        private String bypassHtml;

        public HtmlResponses() {
            this.blockType = "default";
            // The default block page is a complete raw HTTP 403 response: status line and headers,
            // a blank line, then the HTML body; the Content-Length header is a fixed figure, so
            // edits to the body must keep the two consistent.
            this.blockHtml = "HTTP/1.1 403 Forbidden\n" +
                    "Connection: close\n" +
                    "Content-Length: 506\n" +
                    "Content-Type: text/html; charset=UTF-8\n\n" +
                    "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" />\n" +
                    "<title>Access Denied</title>\n" +
                    "<style type=\"text/css\">body {margin:0;font-family:verdana,sans-serif;} h1 {margin:0;padding:12px 25px;background-color:#343434;color:#ddd} p {margin:12px 25px;} strong {color:#E0042D;}</style>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "<h1>Access Denied</h1>\n" +
                    "<p>\n" +
                    "<strong>You are attempting to access a forbidden site.</strong><br/><br/>\n" +
                    "Consult your system administrator for details.\n" +
                    "</p>\n" +
                    "</body>\n" +
                    "</html>\n";
            // Both response types start as default, and the bypass page starts empty.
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
