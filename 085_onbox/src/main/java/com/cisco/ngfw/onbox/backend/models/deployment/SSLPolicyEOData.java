/*
 * Builds the deployment export form of an SSL decryption policy from its model objects, as
 * received through Jackson. Three built-in rule categories are created, and only the standard one
 * is filled: first with decrypt-and-resign rules derived from the active identity rules, then with
 * the policy's own SSL rules. The policy's default action supplies the undecryptable-traffic
 * actions and the logging settings. The optional external CA group becomes the trusted CA list.
 * All of this happens once, in the constructor; the setters only replace the finished parts.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.ssl.CertificateStatus;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLPolicyEOData extends BasePolicyData implements SqliteObjectData {
    /**
     * Holds the admin, standard and root categories in that order. The constructor fills only the
     * standard one.
     */
    public List<RuleSet<SSLRuleEOData>> categories;

    private static Logger logger = LoggerFactory.getLogger(SSLPolicyEOData.class);

    /**
     * Each argument is bound to the JSON property of the same name. All the work is in initAttrs,
     * so the object is complete as soon as it is built.
     */
    @JsonCreator
    public SSLPolicyEOData(@JsonProperty("sslPolicy") SSLPolicy sslPolicy,
                           @JsonProperty("objectInfo") List<PolicyExporterBase.ObjectInfo> objectInfo,
                           @JsonProperty("certGroup") ExternalCACertificateGroup certGroup,
                           @JsonProperty("identityRules") List<IdentityRule> identityRules,
                           @JsonProperty("defaultInternalCACertificate") InternalCACertificate defaultInternalCACertificate,
                           @JsonProperty("sslRules") List<SSLRule> sslRules) {
        initAttrs(sslPolicy, objectInfo, certGroup, identityRules, defaultInternalCACertificate, sslRules);
    }

    private SSLUndecryptableActionsData policy_actions = null;
    private TrustedCAsData trusted_cas = null;
    private LoggingBase logging;
    private static final SpecialRealm SPECIAL_REALM = new SpecialRealm();

    /**
     * sslPolicy and its default action are dereferenced without null checks, and sslRules is
     * iterated directly, so none of these may be null. identityRules and certGroup may be null or
     * empty.
     */
    protected void initAttrs(SSLPolicy sslPolicy, List<PolicyExporterBase.ObjectInfo> objectInfo,
                             ExternalCACertificateGroup certGroup, List<IdentityRule> identityRules,
                             InternalCACertificate defaultInternalCACertificate, List<SSLRule> sslRules) {
        // The policy name becomes the base name, with an empty description.
        super.initAttrs(sslPolicy.getName(), "", objectInfo);

        // build rules
        RuleSet<SSLRuleEOData> admin = new RuleSet<>();
        admin.setName("admin_category");
        admin.setType("built-in");
        admin.setPermission("ssl.modify.admin");
        // Each category starts with an empty mutable list, so that later adds work. The admin and
        // root lists stay empty.
        admin.setRules(new ArrayList<>(0));
        RuleSet<SSLRuleEOData> standard = new RuleSet<>();
        standard.setName("standard_category");
        standard.setType("built-in");
        standard.setPermission("ssl.modify");
        standard.setRules(new ArrayList<>(0));
        RuleSet<SSLRuleEOData> root = new RuleSet<>();
        root.setName("root_category");
        root.setType("built-in");
        root.setPermission("ssl.modify.root");
        root.setRules(new ArrayList<>(0));

        categories = new ArrayList<>(3);
        categories.add(admin);
        categories.add(standard);
        categories.add(root);

        // This is the standard category's own list, not a copy, so adding to it fills that
        // category.
        List<SSLRuleEOData> rules = standard.getRules();
        if (identityRules != null && !identityRules.isEmpty()) {
            logger.info("creating ssl rules for identity - start");
            // Ids count only the ACTIVE identity rules. For example, rules [ACTIVE, other, ACTIVE]
            // produce synthesized rules with ids 1 and 2.
            int sslRuleId = 1;
            InternalCACertificate certForIdentityDecryption = sslPolicy.getDecryptionCACertificate();
            // When the policy has no decryption CA of its own, the caller-supplied default CA is
            // used for the identity rules only.
            if (certForIdentityDecryption == null) {
                logger.info("using default internalCACertificate for identity ssl rules");
                certForIdentityDecryption = defaultInternalCACertificate;
            }

            for (IdentityRule rule : identityRules) {
                if (rule.getAction() == AuthAction.ACTIVE) {
                    // Passing null for the internal certificates is enough here, because the
                    // synthesized rules are always DECRYPT_RE_SIGN, which uses only the CA
                    // certificate.
                    rules.add(new SSLRuleEOData(createSSLRuleForIdentity(rule, sslRuleId), certForIdentityDecryption, null));
                    sslRuleId++;
                }
            }
            logger.info("creating ssl rules for identity - end");
        }

        // The policy's rules go after the identity rules, so the identity-derived rules always
        // come first in the category. These rules get the policy's decryption CA directly, with no
        // fallback to the default.
        for(SSLRule rule : sslRules) {
            rules.add(new SSLRuleEOData(rule, sslPolicy.getDecryptionCACertificate(), sslPolicy.getInternalCertificates()));
        }

        // build undecryptable actions
        policy_actions = new SSLUndecryptableActionsData(sslPolicy.getUndecryptableActions(), sslPolicy.getDefaultAction().getPolicyAction());

        // build trusted CAs
        trusted_cas = buildTrustedCAs(certGroup);
        // Policy-level logging is taken from the default action's event log setting and syslog
        // server.
        logging = EntryUtilities.buildLoggingSSL(sslPolicy.getDefaultAction().getEventLogAction(),
                sslPolicy.getDefaultAction().getSyslogServer());
    }

    /**
     * Returns an empty TrustedCAsData when there is no group. Otherwise the result holds the
     * single group's UUID.
     */
    private TrustedCAsData buildTrustedCAs(ExternalCACertificateGroup certGroup) {
        TrustedCAsData trustedCAs = new TrustedCAsData();

        if (certGroup == null) {
            return trustedCAs;
        }
        trustedCAs.getGroups().add(certGroup.getUuid());

        return trustedCAs;
    }

    /**
     * Builds an in-memory SSLRule that re-signs traffic matched by an identity rule. It has a new
     * certificate status and all four protocol versions enabled.
     */
    private SSLRule createSSLRuleForIdentity(IdentityRule identityRule, int sslRuleId) {
        SSLRule sslRule = new SSLRule();
        sslRule.setName(identityRule.getName());
        sslRule.setRuleAction(SSLRule.SSLRuleAction.DECRYPT_RE_SIGN);
        sslRule.setCertificateStatus(new CertificateStatus());
        sslRule.setTls10(Boolean.TRUE);
        sslRule.setTls11(Boolean.TRUE);
        sslRule.setTls12(Boolean.TRUE);
        sslRule.setSslv3(Boolean.TRUE);

        TrafficUserEntry tu = new TrafficUserEntry();
        // The user entry is named with the decimal string of this constant, and its identity
        // source is the shared SpecialRealm instance.
        String pendingUserId = Integer.toString(9999995);
        tu.setName(pendingUserId);
        tu.setIdentitySource(SPECIAL_REALM);
        sslRule.getUsers().add(tu);

        // Only networks and zones are copied from the identity rule. Ports, URLs and applications
        // keep whatever a new SSLRule holds.
        sslRule.getSourceNetworks().addAll(identityRule.getSourceNetworks());
        sslRule.getDestinationNetworks().addAll(identityRule.getDestinationNetworks());
        sslRule.getSourceZones().addAll(identityRule.getSourceZones());
        sslRule.getDestinationZones().addAll(identityRule.getDestinationZones());
        sslRule.setRuleId((long)sslRuleId);
        return sslRule;
    }

    /**
     * Returns a new empty set on every call, so this policy contributes no EO types.
     */
    @Override
    public Set<String> getPolicyEoTypes() { return new HashSet<String>(); }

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

    public List<RuleSet<SSLRuleEOData>> getCategories() {
        return categories;
    }

    public void setCategories(List<RuleSet<SSLRuleEOData>> categories) {
        this.categories = categories;
    }

    public LoggingBase getLogging() {
        return logging;
    }

    public void setLogging(LoggingBase logging) {
        this.logging = logging;
    }
}
