/*
 * Model of an Identity Services Engine connection. It holds a primary and an optional secondary
 * server, a description, one internal and two external CA certificates, a set of network filters,
 * an enabled flag and two topic subscription flags. Bean validation requires the primary server,
 * the certificates, the enabled flag and the name. Server names must pass the host check and
 * contain no HTML. The constructor only creates an empty filter set. The accessors spell "Ise" in
 * mixed case while the server fields use "ISE".
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.Host;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

@EOTypeInfo(eoType = "ISEObject")
public class IdentityServicesEngine extends ConfigEntity implements ExportToSqlite {

    @NotNull
    @Host
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String primaryISEServer;
    private static final int MAX_DESCRIPTION_LENGTH = 200;
    /**
     * At most 200 characters, with no HTML and no semicolon. The pattern tests every character in
     * turn, and "." does not match line breaks by default, so a multi-line description is rejected
     * too.
     */
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String description;
    @Host
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String secondaryISEServer;
    /**
     * All three certificate references must be set before the entity validates.
     */
    @NotNull
    private InternalCertificate ftdCertificate;
    @NotNull
    private ExternalCACertificate pxGridCertificate;
    @NotNull
    private ExternalCACertificate mntCertificate;

    /**
     * A HashSet, so it has no order and duplicates are detected through the equals and hashCode of
     * NetworkObjectBase.
     */
    private Set<NetworkObjectBase> iseNetworkFilters;
    /**
     * Required but not set by the constructor, so a new instance fails validation until setEnabled
     * is called.
     */
    @NotNull
    private Boolean enabled;

    @NotNull
    private Boolean subscribeToSessionDirectoryTopic = true;

    @NotNull
    private Boolean subscribeToSxpTopic = false;

    public IdentityServicesEngine() {
        iseNetworkFilters = new HashSet<NetworkObjectBase>();
    }

    public String getPrimaryIseServer() {
        return primaryISEServer;
    }

    public void setPrimaryIseServer(String primaryISEServer) {
        this.primaryISEServer = primaryISEServer;
    }

    public String getSecondaryIseServer() {
        return secondaryISEServer;
    }

    public void setSecondaryIseServer(String secondaryISEServer) {
        this.secondaryISEServer = secondaryISEServer;
    }

    public InternalCertificate getFtdCertificate() {
        return ftdCertificate;
    }

    public void setFtdCertificate(InternalCertificate ftdCertificate) {
        this.ftdCertificate = ftdCertificate;
    }

    public ExternalCACertificate getPxGridCertificate() {
        return pxGridCertificate;
    }

    public void setPxGridCertificate(ExternalCACertificate pxGridCertificate) {
        this.pxGridCertificate = pxGridCertificate;
    }

    public ExternalCACertificate getMntCertificate() {
        return mntCertificate;
    }

    public void setMntCertificate(ExternalCACertificate mntCertificate) {
        this.mntCertificate = mntCertificate;
    }

    /**
     * Same character rules as realm names but up to 128 characters; setName is public here so the
     * name can be assigned directly.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*",
            message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the description associated with the ISE instance.
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description associated with the ISE instance.
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public Set<NetworkObjectBase> getIseNetworkFilters() {
        return iseNetworkFilters;
    }

    public void setIseNetworkFilters(Set<NetworkObjectBase> iseNetworkFilters) {
        this.iseNetworkFilters = iseNetworkFilters;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getSubscribeToSxpTopic() {
        return subscribeToSxpTopic;
    }

    public void setSubscribeToSxpTopic(Boolean subscribeToSxpTopic) {
        this.subscribeToSxpTopic = subscribeToSxpTopic;
    }

    public Boolean getSubscribeToSessionDirectoryTopic() {
        return subscribeToSessionDirectoryTopic;
    }

    public void setSubscribeToSessionDirectoryTopic(Boolean subscribeToSessionDirectoryTopic) {
        this.subscribeToSessionDirectoryTopic = subscribeToSessionDirectoryTopic;
    }
}
