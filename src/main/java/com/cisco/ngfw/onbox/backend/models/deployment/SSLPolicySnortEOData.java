/*
 * Builds the same SSL policy export data as SSLPolicyEOData, except that the policy's SSL rules
 * arrive as raw JsonNode objects and are appended unchanged. initAttrs creates the three built-in
 * categories and puts generated identity rules, then those JSON nodes, into the standard category.
 * It then derives the undecryptable actions, trusted CA lists and logging from the policy. Because
 * the standard category mixes SSLRuleEOData and JsonNode entries, it is typed with Object and the
 * categories list uses the raw RuleSet type.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.ssl.CertificateStatus;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicyCertificate;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variant of SSLPolicyEOData for SNORT.
 * In SNORT mode, all the rules go into standard_category.
 */
public class SSLPolicySnortEOData extends BasePolicyData implements SqliteObjectData {

    /** Always the three built-in categories: admin, standard and root. */
    public List<RuleSet> categories;

    private static Logger logger = LoggerFactory.getLogger(SSLPolicySnortEOData.class);

    /**
     * The sslRules JSON property binds to the sslUsers parameter, a list of untyped nodes.
     */
    @JsonCreator
    public SSLPolicySnortEOData(@JsonProperty("sslPolicy") SSLPolicy sslPolicy,
                                @JsonProperty("objectInfo") List<PolicyExporterBase.ObjectInfo> objectInfo,
                                @JsonProperty("identityRules") List<IdentityRule> identityRules,
                                @JsonProperty("defaultInternalCACertificate") InternalCACertificate defaultInternalCACertificate,
                                @JsonProperty("sslRules") List<JsonNode> sslUsers) {
        initAttrs(sslPolicy, objectInfo, identityRules, defaultInternalCACertificate, sslUsers);
    }

    /**
     * Although declared below the constructor, this and the next initializers run before the
     * constructor body, so the values set by initAttrs are not reset to null.
     */
    private SSLUndecryptableActionsData policy_actions = null;

    private TrustedCAsData trusted_cas = null;

    private LoggingBase logging;

    /**
     * One shared realm instance is attached to the user entry of every synthetic identity rule.
     */
    private static final SpecialRealm SPECIAL_REALM  = new SpecialRealm();

    /**
     * sslPolicy, its default action and sslUsers must be non-null, since sslUsers goes through
     * addAll, which throws on null; a null or empty identityRules is skipped.
     */
    protected void initAttrs(SSLPolicy sslPolicy, List<PolicyExporterBase.ObjectInfo> objectInfo, List<IdentityRule> identityRules,
                             InternalCACertificate defaultInternalCACertificate, List<JsonNode> sslUsers) {
        super.initAttrs(sslPolicy.getName(), "", objectInfo);
        RuleSet<SSLRuleEOData> admin = new RuleSet<>();
        admin.setName("admin_category");
        admin.setType("built-in");
        admin.setPermission("ssl.modify.admin");
        admin.setRules(new ArrayList<>(0));

        RuleSet<Object> standard = new RuleSet<>(); /* this is the standard user category */
        standard.setName("standard_category");
        standard.setType("built-in");
        standard.setPermission("ssl.modify");
        // The list is kept in a local so identity rules and JSON nodes can be added after the
        // RuleSet is built; admin and root keep empty lists.
        List<Object> standard_rules = new ArrayList<>(0);
        standard.setRules(standard_rules);

        RuleSet<SSLRuleEOData> root = new RuleSet<>();
        root.setName("root_category");
        root.setType("built-in");
        root.setPermission("ssl.modify.root");
        root.setRules(new ArrayList<>(0));

        categories = new ArrayList<>(3);
        categories.add(admin);
        categories.add(standard);
        categories.add(root);

        if (identityRules != null && !identityRules.isEmpty()) {
            logger.info("creating ssl rules for identity - start");
            // Ids count only the rules that are added: with identity rules [ACTIVE, non-ACTIVE,
            // ACTIVE] the generated rules get ids 1 and 2.
            int sslRuleId = 1;
            // The policy's own decryption certificate wins; the default is used only when it is
            // null and is passed through unchecked.
            InternalCACertificate certForIdentityDecryption = sslPolicy.getDecryptionCACertificate();
            if (certForIdentityDecryption == null) {
                logger.info("using default internalCACertificate for identity ssl rules");
                certForIdentityDecryption = defaultInternalCACertificate;
            }
            for (IdentityRule rule : identityRules) {
                // Same ACTIVE-only filter as SSLPolicyEOData.shouldAddSslRule, written inline.
                if (rule.getAction() == AuthAction.ACTIVE) {
                    standard_rules.add(new SSLRuleEOData(createSSLRuleForIdentity(rule, sslRuleId), certForIdentityDecryption,
                            null));
                    sslRuleId++;
                }
            }
            logger.info("creating ssl rules for identity - end");
        }
        // The JSON nodes go after all generated identity rules, in input order, with no conversion
        // and no certificate attached here.
        standard_rules.addAll(sslUsers);
        policy_actions = new SSLUndecryptableActionsData(sslPolicy.getUndecryptableActions(), sslPolicy.getDefaultAction().getPolicyAction());
        trusted_cas    = buildTrustedCAs(sslPolicy.getExternalCACertificates());
        logging        = EntryUtilities.buildLoggingSSL(sslPolicy.getDefaultAction().getEventLogAction(),
                sslPolicy.getDefaultAction().getSyslogServer());
    }

    /**
     * Null input yields an empty TrustedCAsData. Entries are walked in the set's sort order; the
     * group test comes first, certificates go to the objects list, and an entry of neither type is
     * logged and skipped.
     */
    private TrustedCAsData buildTrustedCAs(SortedSet<SSLPolicyCertificate> policyExternalCACertificates) {
        TrustedCAsData trustedCAs = new TrustedCAsData();

        List trustedCasGroups  = trustedCAs.getGroups();
        List trustedCasObjects = trustedCAs.getObjects();

        if (policyExternalCACertificates == null) {
            return trustedCAs;
        }

        for(SSLPolicyCertificate cert : policyExternalCACertificates) {
            if (cert instanceof ExternalCACertificateGroup) {
                trustedCasGroups.add(((ExternalCACertificateGroup)cert).getUuid());
            } else if (cert instanceof ExternalCACertificate) {
                trustedCasObjects.add(((ExternalCACertificate)cert).getUuid());
            } else {
                logger.error("invalid certificate or certificate group found on the ssl policy");
            }
        }

        return trustedCAs;
    }

    /**
     * Builds a decrypt-and-resign rule with a fresh CertificateStatus and the TLS 1.0, 1.1, 1.2
     * and SSLv3 flags set to true, copying the identity rule's name, networks and zones. Its only
     * user is an entry named by a fixed number string, with the shared special realm as identity
     * source.
     */
    private SSLRule createSSLRuleForIdentity(IdentityRule identityRule, int sslRuleId){
        SSLRule sslRule = new SSLRule();
        sslRule.setName(identityRule.getName());
        sslRule.setRuleAction(SSLRule.SSLRuleAction.DECRYPT_RE_SIGN);
        sslRule.setCertificateStatus(new CertificateStatus());
        sslRule.setTls10(Boolean.TRUE);
        sslRule.setTls11(Boolean.TRUE);
        sslRule.setTls12(Boolean.TRUE);
        sslRule.setSslv3(Boolean.TRUE);
        TrafficUserEntry tu = new TrafficUserEntry();
        String pendingUserId = Integer.toString(9999995);
        tu.setName(pendingUserId);
        tu.setIdentitySource(SPECIAL_REALM);
        sslRule.getUsers().add(tu);
        sslRule.getSourceNetworks().addAll(identityRule.getSourceNetworks());
        sslRule.getDestinationNetworks().addAll(identityRule.getDestinationNetworks());
        sslRule.getSourceZones().addAll(identityRule.getSourceZones());
        sslRule.getDestinationZones().addAll(identityRule.getDestinationZones());
        sslRule.setRuleId((long) sslRuleId);
        return sslRule;
    }

    @Override
    public Set<String> getPolicyEoTypes() {
        return new HashSet<String>();
    }

    public SSLUndecryptableActionsData getPolicy_actions() {
        return policy_actions;
    }

    public void setPolicy_actions(SSLUndecryptableActionsData policy_actions) {
        this.policy_actions = policy_actions;
    }

    public TrustedCAsData getTrusted_cas() {
        return trusted_cas;
    }

    public void setTrusted_cas(TrustedCAsData trusted_cas) {
        this.trusted_cas = trusted_cas;
    }

    public List<RuleSet> getCategories() {
        return this.categories;
    }

    public void setCategories(List<RuleSet> categories) {
        this.categories = categories;
    }

    public LoggingBase getLogging() {
        return logging;
    }

    public void setLogging(LoggingBase logging) {
        this.logging = logging;
    }
}
