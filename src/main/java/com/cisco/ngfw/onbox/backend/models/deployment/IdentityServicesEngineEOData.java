/*
 * Converts an IdentityServicesEngine model into a record that carries hostnames, three
 * certificates and subscription flags. The constructor decrypts the stored mnt, pxGrid and ftd
 * certificates, plus the ftd private key, with EncryptionUtil.decrypt. It copies each
 * certificate's UUID, type and name next to its data. All three certificate references on the
 * input must be non-null, because each is used without a check.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.backend.models.utils.IdentityServicesEngineUtils;
import com.cisco.ngfw.onbox.models.IdentityServicesEngine;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IdentityServicesEngineEOData extends BaseObjectEOData {
    public String primary_hostname;
    public String secondary_hostname;
    public String mntCert_UUID;
    public String mntCertData;
    public String mntCertType;
    public String mntCertName;
    public String ftdCertData;
    public String ftdKeyData;
    public String ftdCertType;
    public String ftdCertName;
    public String ftdCert_UUID;
    public String pxGridCertData;
    public String pxGridCertType;
    public String pxGridCert_UUID;
    public String pxGridCertName;
    public Integer enabled;
    public Integer subscribeToSessionDirectoryTopic;
    public Integer subscribeToSxpTopic;

    public String network_filters = "";
    @JsonProperty(value = "type")
    public String type = "Identity Services Engine";

    @JsonCreator
    public IdentityServicesEngineEOData(@JsonProperty("identityservicesengine") IdentityServicesEngine ise) {

        this.primary_hostname = ise.getPrimaryIseServer();
        this.secondary_hostname = ise.getSecondaryIseServer();
        this.ftdCert_UUID = ise.getFtdCertificate().getUuid();
        this.pxGridCert_UUID = ise.getPxGridCertificate().getUuid();
        this.pxGridCertData = EncryptionUtil.decrypt(ise.getPxGridCertificate().getCert().getEncryptedString());
        this.pxGridCertType = ise.getPxGridCertificate().getEoType();
        this.pxGridCertName = ise.getPxGridCertificate().getName();
        this.mntCert_UUID = ise.getMntCertificate().getUuid();
        this.mntCertData = EncryptionUtil.decrypt(ise.getMntCertificate().getCert().getEncryptedString());
        this.mntCertType = ise.getMntCertificate().getEoType();
        this.mntCertName = ise.getMntCertificate().getName();
        this.ftdCertData = EncryptionUtil.decrypt(ise.getFtdCertificate().getCert().getEncryptedString());
        this.ftdKeyData = EncryptionUtil.decrypt(ise.getFtdCertificate().getPrivateKey().getEncryptedString());
        this.ftdCertType = ise.getFtdCertificate().getEoType();
        this.ftdCertName = ise.getFtdCertificate().getName();
        this.type = "Identity Services Engine";
        this.setUuid(ise.getUuid());
        this.setName(ise.getName());
        // Replaces the empty-string initial value with whatever IdentityServicesEngineUtils builds
        // from the ISE network filters.
        this.network_filters = IdentityServicesEngineUtils.getNetworkFilters(ise.getIseNetworkFilters());
        // enabled is stored as 1 when the engine is enabled and 0 otherwise.
        this.enabled = ise.getEnabled() ? 1 : 0;
        // The two subscription flags treat a missing value differently: a null session-directory
        // setting becomes 1 and a null SXP setting becomes 0. Example: both null gives
        // subscribeToSessionDirectoryTopic 1 and subscribeToSxpTopic 0.
        this.subscribeToSessionDirectoryTopic =
                (ise.getSubscribeToSessionDirectoryTopic() == null || ise.getSubscribeToSessionDirectoryTopic())
                        ? 1
                        : 0;
        this.subscribeToSxpTopic =
                (ise.getSubscribeToSxpTopic() == null || !ise.getSubscribeToSxpTopic()) ? 0 : 1;
    }

}
