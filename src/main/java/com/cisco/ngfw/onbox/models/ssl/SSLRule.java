/*
 * Holds the settings of one SSL decryption rule: the action, logging, identity and user matches,
 * URL categories, certificate subject and issuer DN matches, certificate status and four
 * protocol-version flags, on top of the fields kept by FTDRuleBase. Every field has a plain getter
 * and setter with no checks, so rules on values come only from the field annotations when Bean
 * Validation runs. Collections are returned as the live field objects, so changes made through a
 * getter change the rule itself.
 */
package com.cisco.ngfw.onbox.models.ssl;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.DeployMetaInfo;
import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.cisco.ngfw.onbox.models.FTDRuleBase;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficIdentity;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@DeployMetaInfo(requiresFirewallStatusUpdate = true)
@ApiHttpFilterKeys("urlcategory")
public class SSLRule extends FTDRuleBase implements ContainedObject {

    /**
     * Four actions a rule can take; the ruleAction field below starts at DO_NOT_DECRYPT, so a rule
     * built without a setter call carries that action.
     */
    public enum SSLRuleAction implements Serializable {
        DECRYPT_RE_SIGN, DECRYPT_KNOWN_KEY, DO_NOT_DECRYPT, BLOCK
    }

    public enum EventLogActionSSL implements Serializable {
        /**
         * Each constant carries a command token read through getCommandToken; LOG_FLOW_END gives
         * "flow-end". The eventLogAction field starts at LOG_NONE.
         */
        LOG_FLOW_END("flow-end"), LOG_NONE("");

        private String commandToken;

        EventLogActionSSL(String commandToken) {
            this.commandToken = commandToken;
        }

        public String getCommandToken() {
            return commandToken;
        }
    }

    private SSLRuleAction ruleAction = SSLRuleAction.DO_NOT_DECRYPT;
    private EventLogActionSSL eventLogAction = EventLogActionSSL.LOG_NONE;
    /**
     * A TreeSet with no comparator keeps entries in natural order and drops any entry whose
     * compareTo gives zero against one already held; adding an element that is not Comparable
     * throws ClassCastException.
     */
    private SortedSet<TrafficIdentity> identitySources = new TreeSet<>();
    @Valid
    private List<TrafficEntry> users = new LinkedList<>();
    /**
     * Starts as null, unlike the collection fields, so readers of this value must handle null.
     */
    private EmbeddedAppFilter embeddedAppFilter = null;
    @RequiresLicense(needsURLFilter = true, nestedEntityFor = SSLRule.class, alternateName = "Filtering by URL Category")
    private List<URLCategoryMatcher> urlCategories = new ArrayList<>();
    /**
     * The subject and issuer DN sets follow the same TreeSet ordering and duplicate rule as
     * identitySources.
     */
    private SortedSet<DistinguishedNameBase> subjectDNs = new TreeSet<>();
    private SortedSet<DistinguishedNameBase> issuerDNs = new TreeSet<>();
    @NotNull(message = "VAL.SSLRuleNullCertStatus")
    @Valid
    private CertificateStatus certificateStatus = null;
    private SyslogServer syslogServer = null;
    @NotNull
    private Boolean sslv3 = Boolean.TRUE;
    @NotNull
    private Boolean tls10 = Boolean.TRUE;
    @NotNull
    private Boolean tls11 = Boolean.TRUE;
    @NotNull
    private Boolean tls12 = Boolean.TRUE;

    public SSLRuleAction getRuleAction() {
        return ruleAction;
    }

    public void setRuleAction(SSLRuleAction ruleAction) {
        this.ruleAction = ruleAction;
    }

    public EventLogActionSSL getEventLogAction() {
        return eventLogAction;
    }

    public void setEventLogAction(EventLogActionSSL eventLogAction) {
        this.eventLogAction = eventLogAction;
    }

    public SortedSet<TrafficIdentity> getIdentitySources() {
        return identitySources;
    }

    /**
     * Stores the given set itself, not a copy, so later changes the caller makes to it show in the
     * rule.
     */
    public void setIdentitySources(SortedSet<TrafficIdentity> users) {
        this.identitySources = users;
    }

    public EmbeddedAppFilter getEmbeddedAppFilter() {
        return embeddedAppFilter;
    }

    public void setEmbeddedAppFilter(EmbeddedAppFilter embeddedAppFilter) {
        this.embeddedAppFilter = embeddedAppFilter;
    }

    public SyslogServer getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(SyslogServer syslogServer) {
        this.syslogServer = syslogServer;
    }

    public CertificateStatus getCertificateStatus() {
        return certificateStatus;
    }

    public void setCertificateStatus(CertificateStatus certificateStatus) {
        this.certificateStatus = certificateStatus;
    }

    public List<URLCategoryMatcher> getUrlCategories() {
        return urlCategories;
    }

    public void setUrlCategories(List<URLCategoryMatcher> urlCategories) {
        this.urlCategories = urlCategories;
    }

    public SortedSet<DistinguishedNameBase> getSubjectDNs() {
        return subjectDNs;
    }

    public void setSubjectDNs(SortedSet<DistinguishedNameBase> subjectDNs) {
        this.subjectDNs = subjectDNs;
    }

    public SortedSet<DistinguishedNameBase> getIssuerDNs() {
        return issuerDNs;
    }

    public void setIssuerDNs(SortedSet<DistinguishedNameBase> issuerDNs) {
        this.issuerDNs = issuerDNs;
    }

    public Boolean getSslv3() {
        return sslv3;
    }

    public void setSslv3(Boolean sslv3) {
        this.sslv3 = sslv3;
    }

    public Boolean getTls10() {
        return tls10;
    }

    public void setTls10(Boolean tls10) {
        this.tls10 = tls10;
    }

    public Boolean getTls11() {
        return tls11;
    }

    public void setTls11(Boolean tls11) {
        this.tls11 = tls11;
    }

    public Boolean getTls12() {
        return tls12;
    }

    public void setTls12(Boolean tls12) {
        this.tls12 = tls12;
    }

    public List<TrafficEntry> getUsers() { return users; }

    public void setUsers(List<TrafficEntry> users) {
        this.users = users;
    }

    /**
     * Overrides only to attach SupportedNetworkObject naming NETWORK, HOST and RANGE as the
     * allowed types; the value comes unchanged from FTDRuleBase.
     */
    @Override
    @SupportedNetworkObject(allowedTypes = { NetworkObjectType.NETWORK, NetworkObjectType.HOST, NetworkObjectType.RANGE })
    public SortedSet<Network> getSourceNetworks() {
        return super.getSourceNetworks();
    }

    /**
     * Same as getSourceNetworks, for destination networks.
     */
    @Override
    @SupportedNetworkObject(allowedTypes = { NetworkObjectType.NETWORK, NetworkObjectType.HOST, NetworkObjectType.RANGE })
    public SortedSet<Network> getDestinationNetworks() {
        return super.getDestinationNetworks();
    }
}
