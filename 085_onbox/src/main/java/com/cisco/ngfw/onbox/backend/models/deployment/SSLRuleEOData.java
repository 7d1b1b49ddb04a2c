/*
 * Converts one SSLRule into its export form. Port, certificate and distinguished-name references
 * become UUID lists. Zones and networks go through EntryUtilities. The rule action becomes a
 * lowercase string that also decides which decryption certificates are listed. Applications from
 * the embedded filter and its referenced filters are merged, and filter conditions are tagged with
 * the SSL application tag and de-duplicated. The inherited action, apps and urls fields are set
 * here alongside this class's own fields. Everything is filled by initAttrs, which the JSON
 * constructor calls once.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class SSLRuleEOData extends BaseRuleEOData implements SqliteObjectData {
    /**
     * Filled in a fixed order by addSSLVersions.
     */
    private List<String> ssl_versions = new ArrayList<>();
    private NetworksEntry src_networks;
    private NetworksEntry dst_networks;
    private List<String> src_zones = new ArrayList<>();
    private List<String> dst_zones = new ArrayList<>();
    private DefaultEntry src_services = null;
    private DefaultEntry dst_services = null;
    /**
     * initAttrs never assigns replace_public_key, external_certs or cipher_suites, so they keep
     * these defaults unless a setter changes them.
     */
    private Integer replace_public_key = 0;
    private DefaultEntry external_certs = new DefaultEntry();
    private Object cipher_suites = null;
    private DefaultEntry decryption_certs = new DefaultEntry();
    private CertificateStatusData cert_statuses = null;
    private DefaultEntry subject_dns = null;
    private DefaultEntry issuer_dns = null;
    private LoggingBase logging;

    /**
     * Leaves networks, services, DNs, statuses and logging null, and leaves the lists and entries
     * empty.
     */
    public SSLRuleEOData() {}

    @JsonCreator
    public SSLRuleEOData(@JsonProperty("sslRule") SSLRule sslRule,
                         @JsonProperty("decryptionCACertificate") InternalCACertificate decryptionCACertificate,
                         @JsonProperty("internalCertificates") Set<InternalCertificateBase> internalCertificates) {
        initAttrs(sslRule, decryptionCACertificate, internalCertificates);
    }

    /**
     * The base fields (id, name, UUID, identity sources and users) are set first. Every later step
     * reads only the rule and the certificates passed in.
     */
    protected void initAttrs(SSLRule sslRule, InternalCACertificate decryptionCACertificate,
                             Iterable<InternalCertificateBase> internalCertificates) {
        super.initAttrs(sslRule.getRuleId(), sslRule.getName(), sslRule.getUuid(), sslRule.getIdentitySources(), sslRule.getUsers());

        // A null port set gives an empty entry rather than null.
        src_services = buildServices(sslRule.getSourcePorts());
        dst_services = buildServices(sslRule.getDestinationPorts());

        src_zones = EntryUtilities.buildZoneEntries(sslRule.getSourceZones());
        dst_zones = EntryUtilities.buildZoneEntries(sslRule.getDestinationZones());
        src_networks = EntryUtilities.buildNetworkEntries(sslRule.getSourceNetworks());
        dst_networks = EntryUtilities.buildNetworkEntries(sslRule.getDestinationNetworks());

        // Any action other than the three listed, DO_NOT_DECRYPT included, is exported as
        // "do_not_decrypt". Block and do-not-decrypt rules keep the empty decryption_certs entry.
        switch (sslRule.getRuleAction()) {
            case BLOCK:
                action = "block";
                break;
            case DECRYPT_KNOWN_KEY:
                action = "decrypt_known_key";
                // A known-key rule lists the UUID of every internal certificate passed in. A null
                // set gives an empty entry.
                decryption_certs = buildDecryptionCerts(internalCertificates);
                break;
            case DECRYPT_RE_SIGN:
                action = "decrypt_resign";
                // A resign rule lists exactly one UUID, that of the CA certificate.
                decryption_certs = buildDecryptionCerts(Collections.singletonList(decryptionCACertificate));
                break;
            default:
                action = "do_not_decrypt";
        }

        // The embedded filter's own applications and conditions are used as given. From each
        // referenced filter, only applications carrying the SSL tag are added, but every condition
        // is added.
        if (sslRule.getEmbeddedAppFilter() != null ) {
            Set<Application> allApplications = new HashSet<>(sslRule.getEmbeddedAppFilter().getApplications());
            List<ApplicationFilterCondition> allConditions = new ArrayList<>(sslRule.getEmbeddedAppFilter().getApplicationFilterConditions());

            if(null != sslRule.getEmbeddedAppFilter().getApplicationFilters() && !sslRule.getEmbeddedAppFilter().getApplicationFilters().isEmpty()) {
                for (ApplicationFilter appFilter: sslRule.getEmbeddedAppFilter().getApplicationFilters()) {

                    if (null != appFilter.getApplications() && !appFilter.getApplications().isEmpty()) {
                        Set<Application> sslFilteredApps = appFilter.getApplications().stream().filter(x -> x.checkForSSLTag()).collect(Collectors.toSet());
                        allApplications.addAll(sslFilteredApps);
                    }

                    if (null != appFilter.getApplicationFilterConditions() && ! appFilter.getApplicationFilterConditions().isEmpty()) {
                        allConditions.addAll(appFilter.getApplicationFilterConditions());
                    }
                }

                //Process all filter conditions and create a new list with SSL tag filter condition and remove duplicates
                Map<ApplicationFilterConditionSignature, ApplicationFilterCondition> conditionMap = new HashMap<>();
                ApplicationTag sslTag = new ApplicationTag();
                sslTag.setAppId(Application.getSslTagId());
                for(ApplicationFilterCondition condition : allConditions) {
                    if(null == condition.getTags()) {
                        // A null tag set is replaced by an empty sorted set, so the SSL tag can be
                        // added.
                        condition.setTags(new TreeSet<>());
                    }
                    // The SSL tag is added only if no tag already has the SSL tag id. The tag sets
                    // belong to the condition objects themselves, not to copies made here.
                    if(!condition.getTags().stream().anyMatch(tag -> (null != tag.getAppId() && Application.getSslTagId() == tag.getAppId())))
                    {
                        condition.getTags().add(sslTag);
                    }
                    ApplicationFilterConditionSignature sig = new ApplicationFilterConditionSignature(condition);
                    conditionMap.put(sig, condition);
                }
                // De-duplication and tagging happen only when referenced filters exist. Otherwise
                // the embedded conditions are exported unchanged.
                allConditions = new ArrayList<>(conditionMap.values());
            }
            apps = exportAppsAndFilterConditions(allApplications, allConditions);
        }

        // urls is always set, even when the rule has no URL categories.
        UrlEntry entry = new UrlEntry();
        entry.getCategories().addAll(exportURLCategories(sslRule.getUrlCategories()));
        urls = entry;

        // Subject and issuer DNs are each split into single-name objects and group references.
        subject_dns = constructDNsData(sslRule.getSubjectDNs());
        issuer_dns = constructDNsData(sslRule.getIssuerDNs());
        cert_statuses = new CertificateStatusData(sslRule.getCertificateStatus());
        addSSLVersions(sslRule);

        logging = EntryUtilities.buildLoggingSSL(sslRule.getEventLogAction(), sslRule.getSyslogServer());
    }

    /**
     * Collects the UUID of each certificate. A null iterable gives an empty entry.
     */
    private DefaultEntry buildDecryptionCerts(Iterable<InternalCertificateBase> decryptionCertificates) {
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
     * Collects port object UUIDs into the objects list, with no groups.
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
     * Single names go into objects and groups into groups. Any other subtype of
     * DistinguishedNameBase is skipped.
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
     * Appends to the current list in the order sslv3, tls10, tls11, tls12. For example, a rule
     * with only TLS 1.1 and 1.2 enabled yields ["tls11", "tls12"]. Each flag is unboxed, so it
     * must be non-null.
     */
    private void addSSLVersions(SSLRule sslRule) {
        // Only versions enabled on the rule are added.
        if (sslRule.getSslv3()) {
            ssl_versions.add("sslv3");
        }

        if (sslRule.getTls10()) {
            ssl_versions.add("tls10");
        }

        if (sslRule.getTls11()) {
            ssl_versions.add("tls11");
        }

        if (sslRule.getTls12()) {
            ssl_versions.add("tls12");
        }
    }

    public List<String> getSsl_versions() {
        return ssl_versions;
    }

    public void setSsl_versions(List<String> ssl_versions) {
        this.ssl_versions = ssl_versions;
    }

    public NetworksEntry getSrc_networks() {
        return src_networks;
    }

    public void setSrc_networks(NetworksEntry src_networks) {
        this.src_networks = src_networks;
    }

    public NetworksEntry getDst_networks() {
        return dst_networks;
    }

    public void setDst_networks(NetworksEntry dst_networks) {
        this.dst_networks = dst_networks;
    }

    public Integer getReplace_public_key() {
        return replace_public_key;
    }

    public void setReplace_public_key(Integer replace_public_key) {
        this.replace_public_key = replace_public_key;
    }

    public Object getCipher_suites() {
        return cipher_suites;
    }

    public void setCipher_suites(Object cipher_suites) {
        this.cipher_suites = cipher_suites;
    }

    public DefaultEntry getDecryption_certs() {
        return decryption_certs;
    }

    public void setDecryption_certs(DefaultEntry decryption_certs) {
        this.decryption_certs = decryption_certs;
    }

    public CertificateStatusData getCert_statuses() {
        return cert_statuses;
    }

    public void setCert_statuses(CertificateStatusData cert_statuses) {
        this.cert_statuses = cert_statuses;
    }

    public DefaultEntry getSubject_dns() {
        return subject_dns;
    }

    public void setSubject_dns(DefaultEntry subject_dns) {
        this.subject_dns = subject_dns;
    }

    public DefaultEntry getIssuer_dns() {
        return issuer_dns;
    }

    public void setIssuer_dns(DefaultEntry issuer_dns) {
        this.issuer_dns = issuer_dns;
    }

    public LoggingBase getLogging() {
        return logging;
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

    public DefaultEntry getExternal_certs() {
        return external_certs;
    }

    public void setExternal_certs(DefaultEntry external_certs) {
        this.external_certs = external_certs;
    }
}
