/*
 * Turns one SSLRule model into the flat record a deployment step stores for an SSL policy rule.
 * Each referenced object (ports, zones, networks, certificates, distinguished names, URL
 * categories) becomes lists of identifiers held in snake_case fields. The Jackson creator passes
 * the rule, the re-sign CA certificate and the internal certificates to initAttrs. initAttrs fills
 * the base-class fields first, then maps the rule action, merges the embedded application filter,
 * and builds the URL, DN, certificate status, version and logging data. Each private builder
 * returns an empty DefaultEntry for null input rather than null.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.models.utils.ApplicationFilterConditionSignature;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.ApplicationFilterCondition;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificateBase;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedName;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedNameBase;
import com.cisco.ngfw.onbox.models.ssl.DistinguishedNameGroup;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Custom object data for an ssl policy rule. This class is meant to encompass
 * an ssl policy rule's particular information along with the objects it
 * references (e.g. networks).
 */
public class SSLRuleEOData extends BaseRuleEOData implements SqliteObjectData {
    /**
     * Filled only by addSSLVersions, which appends, so a rule with no version flags set leaves
     * this list empty.
     */
    private List<String> ssl_versions = new ArrayList<>();
    private NetworksEntry src_networks;
    private NetworksEntry dst_networks;
    private List<String> src_zones = new ArrayList<>(); 
    private List<String> dst_zones = new ArrayList<>();
    /**
     * Null until initAttrs runs; buildServices never returns null, so after initAttrs both service
     * fields hold an entry, possibly empty.
     */
    private DefaultEntry src_services = null;
    private DefaultEntry dst_services = null;
    /**
     * initAttrs never touches this, so it stays 0 unless the setter is called.
     */
    private Integer replace_public_key = 0;
    /**
     * Not set by initAttrs; it stays an empty entry unless replaced through the setter.
     */
    private DefaultEntry external_certs = new DefaultEntry();
    /**
     * Typed as Object and never assigned by initAttrs, so it stays null unless set directly.
     */
    private Object cipher_suites = null;
    /**
     * Only the two decrypt actions replace this; for block and do_not_decrypt it stays an empty
     * entry.
     */
    private DefaultEntry decryption_certs = new DefaultEntry();
    private CertificateStatusData cert_statuses = null;
    private DefaultEntry subject_dns = null;
    private DefaultEntry issuer_dns = null;
    private LoggingBase logging;

    /**
     * Leaves the fields at their declared defaults, so the service, DN and certificate-status
     * fields stay null here, unlike after initAttrs.
     */
    public SSLRuleEOData() {}

    /**
     * Jackson builds the object from the keys sslRule, decryptionCACertificate and
     * internalCertificates and delegates all work to initAttrs.
     */
    @JsonCreator
    public SSLRuleEOData(@JsonProperty("sslRule") SSLRule sslRule,
            @JsonProperty("decryptionCACertificate") InternalCACertificate decryptionCACertificate,
            @JsonProperty("internalCertificates") Set<InternalCertificateBase> internalCertificates) {
        this.initAttrs(sslRule, decryptionCACertificate, internalCertificates);
    }

    /**
     * Constructor-helper method.
     *
     * @param sslRule
     */
    protected void initAttrs(SSLRule sslRule, InternalCACertificate decryptionCACertificate,
            Iterable<InternalCertificateBase> internalCertificates) {
        // The base class receives the rule id, name, uuid, identity sources and users before any
        // SSL-specific field is set.
        super.initAttrs(sslRule.getRuleId(), sslRule.getName(), sslRule.getUuid(), sslRule.getIdentitySources(),
                sslRule.getUsers());

        this.src_services = buildServices(sslRule.getSourcePorts());
        this.dst_services = buildServices(sslRule.getDestinationPorts());
        this.src_zones = EntryUtilities.buildZoneEntries(sslRule.getSourceZones());
        this.dst_zones = EntryUtilities.buildZoneEntries(sslRule.getDestinationZones());
        this.src_networks = EntryUtilities.buildNetworkEntries(sslRule.getSourceNetworks());
        this.dst_networks = EntryUtilities.buildNetworkEntries(sslRule.getDestinationNetworks());

        // Turns the rule action enum into its string form; any action other than the three listed
        // falls to do_not_decrypt.
        switch (sslRule.getRuleAction()) {

            case BLOCK:
                this.action = "block";
                break;

            case DECRYPT_KNOWN_KEY:
                this.action = "decrypt_known_key";
                // Known-key decryption lists the UUID of every supplied internal certificate; a
                // null collection yields an empty entry.
                this.decryption_certs = buildDecryptionCerts(internalCertificates);
                break;

            case DECRYPT_RE_SIGN:

                this.action = "decrypt_resign";
                // Re-sign decryption refers to just the one CA certificate, wrapped in a
                // one-element list so the same builder can be reused.
                this.decryption_certs = buildDecryptionCerts(Collections.singletonList(decryptionCACertificate));
                break;
            default:
                this.action = "do_not_decrypt";
                break;
        }
     // Populate apps and filterConditions in SSLRuleEOData
            if (sslRule.getEmbeddedAppFilter()!= null )
            {
                // Create a set of apps to resolve into multiple apps fields
                Set<Application> allApplications = new HashSet<>(sslRule.getEmbeddedAppFilter().getApplications());
                
                //The embedded filter might have no applications and instead have filters in it
                // So combine applications and applications from filters
                List<ApplicationFilterCondition> allConditions = new ArrayList<>(sslRule.getEmbeddedAppFilter().getApplicationFilterConditions());
                // Merging and deduplication happen only when the embedded filter holds filters;
                // otherwise its own applications and conditions pass through unchanged and get no
                // SSL tag added.
                if ( null != sslRule.getEmbeddedAppFilter().getApplicationFilters() && ! sslRule.getEmbeddedAppFilter().getApplicationFilters().isEmpty() ) 
                {
                    for (ApplicationFilter appFilter : sslRule.getEmbeddedAppFilter().getApplicationFilters())
                    {
                        if (null != appFilter.getApplications() && ! appFilter.getApplications().isEmpty() )
                        {
                            // From each filter only applications whose checkForSSLTag is true are
                            // kept, while the embedded filter's direct applications are kept
                            // unfiltered; the HashSet drops repeats.
                            Set<Application> sslFilteredApps = appFilter.getApplications().stream().filter(x -> x.checkForSSLTag()).collect(Collectors.toSet());
                            allApplications.addAll(sslFilteredApps);
                        }
                        
                        // Filter conditions are taken as they are; the SSL tag is added to them in
                        // the loop below.
                        if (null != appFilter.getApplicationFilterConditions() && ! appFilter.getApplicationFilterConditions().isEmpty() )
                            allConditions.addAll(appFilter.getApplicationFilterConditions());
                    }
                    //Remove duplicates which could appear from combining application filter conditions
                    // Map is signature and condition
                    // LinkedHashMap preserves insertion order
                    Map<ApplicationFilterConditionSignature, ApplicationFilterCondition> conditionMap = new LinkedHashMap<>();
                    //add SSL tag
                    ApplicationTag sslTag = new ApplicationTag();
                    // A single tag instance is shared by every condition that lacks the SSL tag,
                    // and the conditions of the incoming rule are changed in place.
                    sslTag.setAppId(Application.getSslTagId());
                    // Each condition gets the SSL tag before being keyed, and a condition with
                    // null tags first gets an empty TreeSet so the tag can be added.
                    for (ApplicationFilterCondition condition : allConditions)
                    {
                     // Ensure every filter condition contains the ssl tag, since this group of filters represents SSL rule's app filter
                        if (null == condition.getTags() )
                            condition.setTags(new TreeSet<>());
                        //add SSL tag only if not present
                        if (! condition.getTags().stream().anyMatch(tag 
                                    -> (tag.getAppId() != null && 
                                    Application.getSslTagId() == tag.getAppId())))
                        {  
                            condition.getTags().add(sslTag);
                        }
                        // The signature is built from the condition after the tag has been added,
                        // so it reflects the final tag set.
                        ApplicationFilterConditionSignature sig = new ApplicationFilterConditionSignature(condition);
                        // this will override the duplicate conditions
                        conditionMap.put(sig, condition);
                    }
                    // A later duplicate replaces the stored condition but keeps the key's first
                    // position; for conditions [A, B, A2] where A2 matches A, the result is [A2,
                    // B].
                    allConditions= new ArrayList<>(conditionMap.values());
                }
                // Writes the inherited apps field; when the rule has no embedded filter, apps is
                // left as it was.
                apps = exportAppsAndFilterConditions(allApplications, allConditions );
            }

        // urls
        UrlEntry entry = new UrlEntry();
        // A fresh UrlEntry replaces any previous urls value, holding only this rule's exported
        // categories.
        entry.getCategories().addAll(exportURLCategories(sslRule.getUrlCategories()));
        this.urls = entry;

        // Subject and issuer DNs are split the same way: single names go to objects, groups go to
        // groups.
        this.subject_dns = constructDNsData(sslRule.getSubjectDNs());
        this.issuer_dns = constructDNsData(sslRule.getIssuerDNs());
        // Always replaced with a new wrapper built from the rule's certificate status, even when
        // that status is null.
        this.cert_statuses = new CertificateStatusData(sslRule.getCertificateStatus());
        addSSLVersions(sslRule);

        // Logging settings come from the rule's event log action together with its syslog server.
        this.logging = EntryUtilities.buildLoggingSSL(sslRule.getEventLogAction(),
                sslRule.getSyslogServer());
    }

    /**
     * Collects each certificate's UUID in iteration order; null input gives an empty entry, not
     * null.
     */
    private DefaultEntry buildDecryptionCerts(
            Iterable<InternalCertificateBase> decryptionCertificates) {
        DefaultEntry objectData = new DefaultEntry();
        if (decryptionCertificates == null) {
            return objectData;
        }
        for (InternalCertificateBase certificate : decryptionCertificates) {
            objectData.getObjects().add(certificate.getUuid());
        }
        return objectData;
    }

    /**
     * Shared by the source and destination port lists; each port contributes its UUID, and null
     * input gives an empty entry.
     */
    private DefaultEntry buildServices(Iterable<PortObjectBase> ports) {
        DefaultEntry entry = new DefaultEntry();
        if (ports == null) {
            return entry;
        }
        for (PortObjectBase port : ports) {
            entry.getObjects().add(port.getUuid());
        }
        return entry;
    }

    /**
     * DistinguishedName UUIDs go to objects and DistinguishedNameGroup UUIDs to groups; any other
     * DistinguishedNameBase subtype is skipped without notice.
     */
    private DefaultEntry constructDNsData(Iterable<DistinguishedNameBase> dns) {
        DefaultEntry dnData = new DefaultEntry();
        if (dns == null) {
            return dnData;
        }
        for (DistinguishedNameBase dn : dns) {
            if (dn instanceof DistinguishedName) {
                dnData.getObjects().add(dn.getUuid());
            } else if (dn instanceof DistinguishedNameGroup) {
                dnData.getGroups().add(dn.getUuid());
            }
        }
        return dnData;
    }

    /**
     * Appends in a fixed order, so a rule with only tls11 and tls12 enabled gives ["tls11",
     * "tls12"]; running it again on the same object would append the entries a second time.
     */
    private void addSSLVersions(SSLRule sslRule) {
        if (sslRule.getSslv3()) {
            this.ssl_versions.add("sslv3");
        }
        if (sslRule.getTls10()) {
            this.ssl_versions.add("tls10");
        }
        if (sslRule.getTls11()) {
            this.ssl_versions.add("tls11");
        }
        if (sslRule.getTls12()) {
            this.ssl_versions.add("tls12");
        }
    }

    /**
     * Returns the field itself, so a caller that edits this list changes the object's data.
     */
    public List<String> getSsl_versions() {
        return this.ssl_versions;
    }

    public void setSsl_versions(List<String> ssl_versions) {
        this.ssl_versions = ssl_versions;
    }

    public NetworksEntry getSrc_networks() {
        return this.src_networks;
    }

    public void setSrc_networks(NetworksEntry src_networks) {
        this.src_networks = src_networks;
    }

    public NetworksEntry getDst_networks() {
        return this.dst_networks;
    }

    public void setDst_networks(NetworksEntry dst_networks) {
        this.dst_networks = dst_networks;
    }

    public Integer getReplace_public_key() {
        return this.replace_public_key;
    }

    public void setReplace_public_key(Integer replace_public_key) {
        this.replace_public_key = replace_public_key;
    }

    /**
     * The value is passed through untyped, as whatever was stored by the setter.
     */
    public Object getCipher_suites() {
        return this.cipher_suites;
    }

    public void setCipher_suites(Object cipher_suites) {
        this.cipher_suites = cipher_suites;
    }

    public DefaultEntry getDecryption_certs() {
        return this.decryption_certs;
    }

    public void setDecryption_certs(DefaultEntry decryption_certs) {
        this.decryption_certs = decryption_certs;
    }

    public CertificateStatusData getCert_statuses() {
        return this.cert_statuses;
    }

    public void setCert_statuses(CertificateStatusData cert_statuses) {
        this.cert_statuses = cert_statuses;
    }

    public DefaultEntry getSubject_dns() {
        return this.subject_dns;
    }

    public void setSubject_dns(DefaultEntry subject_dns) {
        this.subject_dns = subject_dns;
    }

    public DefaultEntry getIssuer_dns() {
        return this.issuer_dns;
    }

    public void setIssuer_dns(DefaultEntry issuer_dns) {
        this.issuer_dns = issuer_dns;
    }

    public LoggingBase getLogging() {
        return this.logging;
    }

    public void setLogging(LoggingBase logging) {
        this.logging = logging;
    }

    public List<String> getSrc_zones() {
        return src_zones;
    }

    public void setSrc_zones(List<String> src_zones) {
        this.src_zones = src_zones;
    }

    public List<String> getDst_zones() {
        return dst_zones;
    }

    public void setDst_zones(List<String> dst_zones) {
        this.dst_zones = dst_zones;
    }

    public DefaultEntry getSrc_services() {
        return src_services;
    }

    public void setSrc_services(DefaultEntry src_services) {
        this.src_services = src_services;
    }

    public DefaultEntry getDst_services() {
        return dst_services;
    }

    public void setDst_services(DefaultEntry dst_services) {
        this.dst_services = dst_services;
    }

    /**
     * Returns the stored entry itself; a new object has an empty one because initAttrs never sets
     * it.
     */
    public DefaultEntry getExternal_certs() {
        return external_certs;
    }

    public void setExternal_certs(DefaultEntry external_certs) {
        this.external_certs = external_certs;
    }
}
